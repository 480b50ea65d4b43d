package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melrevik.dontalk2.Log;

// 드래그, 핀치 줌, 더블탭 확대를 지원하는 이미지 뷰
public class ImgViewTouch extends AnimationRotateImageView implements View.OnTouchListener {
	private static final String 	TAG = "ViewTouchImage";
	private static final boolean 	D = false;

	public interface setOnLayoutChangedListener{
		void onChange( boolean changed, int l, int t, int r, int b );
	}
	
	private ImageView view;
	private float magnification;
	
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int DOUBLECLICK = 3;
	
	private static final int WIDTH = 0;
	private static final int HEIGHT = 1;

	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix savedMatrix2 = new Matrix();
	private Matrix orgmatrix = new Matrix();

	// Mode를 Drag, Zoom 및 None으로 나타나게 int 값을 저장할 변수
	private int mode = NONE;
	
	private PointF start = new PointF();
	private PointF mid = new PointF();

	private float oldDist = 1f;
	// 비례 변화량을 저장할 변수

	private int viewScreenWidth = 0;
	private int viewScreenHeight = 0;
	
	private GestureDetector mDoubleTapGesture;
	
	public setOnLayoutChangedListener setOnLayoutChangedListener = null;
	
	public void setOnlayoutChangedListener(setOnLayoutChangedListener listener)
	{
		this.setOnLayoutChangedListener = listener;
	}
	
	public int getViewScreenWidth() {
		return viewScreenWidth;
	}

	public void setViewScreenWidth(int viewScreenWidth) {
		this.viewScreenWidth = viewScreenWidth;
	}

	public int getViewScreenHeight() {
		return viewScreenHeight;
	}

	public void setViewScreenHeight(int viewScreenHeight) {
		this.viewScreenHeight = viewScreenHeight;
	}

	public ImgViewTouch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImgViewTouch(Context context) {
		this(context, null);
	}

	public ImgViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setOnTouchListener(this);
		
		mDoubleTapGesture = new GestureDetector( context, mNullListener );
		mDoubleTapGesture.setOnDoubleTapListener(mDoubleTapListener);
		
		// setImageMatrix only takes effect with ScaleType.MATRIX.
		setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	
	//실제 이 View 크기가 정해졌을 때
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);
        
        if( changed ) {
        	//이미지 처리를 계산한다.
        	init();
        }	

        //데이터 리턴을 위해 감싸놓음
		if( setOnLayoutChangedListener != null )
			setOnLayoutChangedListener.onChange( changed, l, t, r, b );
	}
	
	 @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	        init();
	    }


	@Override
	public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        init();
        requestLayout();
	}

	@Override
	public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if( uri != null )
        	init();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        init();
	}

	@Override
	public void setImageResource(int resId) {
        super.setImageResource(resId);
        init();
	}

	private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener()
	{
		public boolean onDoubleTap(MotionEvent e) {
			if( view == null ) return false;

			Log.d( "d", "DOUBLECLICK" );			
			
			mode = DOUBLECLICK;
			
			// The detector reports the double tap before the switch runs, so savedMatrix still
			// holds the matrix from the first tap's ACTION_DOWN.
			matrix.set( savedMatrix );
			matrixTurning( matrix, ImgViewTouch.this );
			
			setImageMatrix( matrix );
			mode = NONE;

			return true;
		}
	
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
	
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
	};

	/**
	 * GestureDetector needs an OnGestureListener. Only the double tap callbacks are used here.
	 */
	private GestureDetector.OnGestureListener mNullListener = new GestureDetector.OnGestureListener()
	{
		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	};

	/**
	 * Runs on measure, on changed layout and on every new image, so the fit follows the current
	 * view size and drawable.
	 */
	protected void init() {

		//이미지 처리를 계산한다.
		matrixTurning( matrix, this );

		setImageMatrix(matrix);
		
		//이미지 사이즈에 따른 변화량 계산
		setImagePit();

		// The fitted matrix is kept as the baseline that a double tap returns to. It must be
		// captured after setImagePit.
		orgmatrix.set( getImageMatrix() );
	}
	
	// ImageView에 이미지를 설정하게 되면 이미지의 크기에 따라 임시 변수를 활용하여 
	// ImageView의 크기를 조절하고 일정한 크기 이상으로 커지는 것을 방지하기 위한 조건문이다.
	public void setImagePit() {
		// 먼저 이미지의 원본 크기를 얻어 온 뒤 scale 값과 곱해 실제 이미지의 크기를 구한다.
		float values[] = new float[9];
		matrix.getValues(values);

		// 배율 적용 후 이미지 크기를 저장할 변수 intTX, intTY 
		int intTX, intTY;
		// Image view 영역의 width, Height를 구한다. 
		//--------------------------------------------------------------
		// width
		int viewWidth = getWidth();
		// height
		int viewHeight = getHeight();
		// 이미지 뷰에 보이는 원본 이미지 정보를 구한다.
		Drawable d = getDrawable(); //get Source
		
		if( d == null )
			return;
		
		int dWidth = d.getIntrinsicWidth(); 	// width
		int dHeight = d.getIntrinsicHeight();   // height

		// 실제 이미지의 현 넓이와 높이를 구한다.
		int imageWidth = (int) (dWidth * values[matrix.MSCALE_X]);
		int imageHeight = (int) (dHeight * values[matrix.MSCALE_Y]);
		
		// The stored size uses the scale from before this fit.
		setViewScreenWidth(imageWidth);
		setViewScreenHeight(imageHeight);

		values[matrix.MTRANS_X] = 0; // 시작 위치는 0
		values[matrix.MTRANS_Y] = 0;
		
		////////////////////////////////////////////////////
		// 초기 이미지의 시작 Point를 지정한다.
		
		int whereFull = (dWidth<dHeight)?HEIGHT:WIDTH;
		//width가 더크면 width, dHeight가 더크면 height

		//// 실제 이미지의 크기에 따라 ImageView의 크기를 변경해 준다. ////////
		//가로 사이즈에 맞춤
		if (whereFull == WIDTH)
			values[matrix.MSCALE_X] = values[matrix.MSCALE_Y] = (float)viewWidth/(float)dWidth;
		//세로사이즈에 맞춤
		if (whereFull == HEIGHT)
			values[matrix.MSCALE_X] = values[matrix.MSCALE_Y] = (float)viewHeight/(float)dHeight;

		// 실제 이미지의 현 넓이와 높이를 구한다.
		intTX = (int) (dWidth * values[matrix.MSCALE_X]); 
		intTY = (int) (dHeight * values[matrix.MSCALE_Y]);

		if (intTX > viewWidth) // 이미지 넓이가 화면 넓이보다 큰 경우
		{
			values[matrix.MSCALE_X] = values[matrix.MSCALE_Y] = (float)viewWidth/(float)dWidth;
		}			
		
		if (intTY > viewHeight) // 이미지 높이가 화면높이 보다 큰 경우
		{
			values[matrix.MSCALE_X] = values[matrix.MSCALE_Y] = (float)viewHeight/(float)dHeight;
		}

		intTX = (int) (dWidth * values[matrix.MSCALE_X]); 
		intTY = (int) (dHeight * values[matrix.MSCALE_Y]);
		
		//// 시작 위치의 Point를 지정해 준다. ///////////////
		// MTRANS_X, MTRANS_Y는 이미지의 시작 위치 Point.
		// 화면 넓이보다 작으면 이미지를 가로, 세로 기준으로 센터 정렬을 해준다.
		// 즉, MTRANS_X를 기준으로 왼쪽 부분의 시작위치를 변경해 준다.
		if (intTX < viewWidth)  // 이미지 넓이가 화면넓이 보다 작은 경우 가로로 센터 정렬 작업
			values[matrix.MTRANS_X] = (float)viewWidth/2 - (float)intTX/2;

		// MTRANS_Y를 기준으로 위쪽 부분의 시작위치를 변경해 준다.
		if (intTY < viewHeight) // 이미지 높이가 화면 높이 보다 작은 경우 세로로 센터 정렬 작업
			values[matrix.MTRANS_Y] = (float)viewHeight/2 - (float) intTY/2;

		//결과 적용
		matrix.setValues(values);
		savedMatrix2.setValues( values );

		Log.d( "D", "magnification " + magnification );
		
		magnification = values[matrix.MSCALE_X];		
		
		setImageMatrix(matrix);
	}
	
	public boolean onTouch(View v, MotionEvent event) {

		view = (ImageView) v;

		// When the detector handles a double tap, onDoubleTap has already set the matrix. The
		// drag/zoom handling and clamping below are skipped for this event.
		if( mDoubleTapGesture.onTouchEvent(event) )
			return false;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);

				// 현재 이벤트 좌표를 저장

				start.set(event.getX(), event.getY());
				mode = DRAG;

				break;

			case MotionEvent.ACTION_POINTER_DOWN:

				oldDist = spacing(event);
				// Below 10px, oldDist could be near zero and newDist / oldDist would jump. Such a
				// second finger is not treated as a pinch.
				if( oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}

				break;

			// Lifting one of two fingers ends the gesture. The finger that stays does not drag
			// until a new ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_UP:

			case MotionEvent.ACTION_UP:
				mode = NONE;
				break;

			case MotionEvent.ACTION_MOVE:

				if (mode == DRAG) {
					// Each move starts again from the matrix saved at gesture start, so changes do
					// not pile up. Fingers 100px apart that move to 250px give scale 2.5.
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY()
							- start.y);
				}

				else if (mode == ZOOM) {
					float newDist = spacing(event);

					if (newDist > 10f) {

						// 핀치 투 줌 상태일 때

						matrix.set(savedMatrix);
						float scale = newDist / oldDist;
						matrix.postScale(scale, scale, mid.x, mid.y); // Zoom

					}
					
				}

				break;
		}

		// Clamping runs after every event, including down and up, and reads the current mode.
		matrixTurning( matrix, view );
		view.setImageMatrix(matrix);

		return true;
	}
	
	/**
	 * Reads pointers 0 and 1. It is only called while two fingers are down.
	 */
	private float spacing(MotionEvent event) {

		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		return (float) Math.sqrt(x * x + y * y);
	}
	// 터치 간격을 반환한다. 확대나 축소할 때의 간격을 구할 때 필요

	private void midPoint(PointF point, MotionEvent event) {

		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);

		point.set(x / 2, y / 2);
	}
	// event 두개의 중간 값을 구한다.
	
	// ImageViewTouch를 하고난 결과 값의 Matrix를 저장
	public Matrix getSavedMatrix2()
	{
		return	savedMatrix2;
	}
		
	//ImageViewTouch의 실제 matrix 작업을 진행	
	private void matrixTurning( Matrix matrix, ImageView view )
	{
		//히스토리의 Values값을 구한다.
		float values1[] = new float[9];
		matrix.getValues(values1);

		float values2[] = new float[9];
		savedMatrix2.getValues(values2);
				
		// A double tap toggles the zoom. If both scales differ from orgmatrix, the image is
		// already zoomed, so the fitted matrix is restored and the method returns before any
		// clamping. Otherwise the image is scaled ×2 around start, which is where the last
		// ACTION_DOWN landed, and the result goes through the clamps below.
		if( mode == DOUBLECLICK )
		{
			Log.d( "d", "Double Click" );
			
				float xxx[] = new float[9];
				orgmatrix.getValues(xxx);
				if (values1[matrix.MSCALE_X] != xxx[matrix.MSCALE_X] && values1[matrix.MSCALE_Y] != xxx[matrix.MSCALE_Y])
				{
						matrix.setValues(xxx);
						savedMatrix2.set( matrix );
						return;
				}
				else
				{
					matrix.postScale(2.0f, 2.0f, start.x, start.y);
					matrix.getValues(values1);
				}
		}
		
		// 이미지 뷰 영역의 길이를 구한다.
		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();
		
		// 이미지 뷰에 보이는 원본 이미지 정보를 구한다(이게 setImageView)
		Drawable d = view.getDrawable();
		
		//null일경우 처리종료
		if( d == null )
			return;
		
		int dWidth = d.getIntrinsicWidth(); 
		int dHeight = d.getIntrinsicHeight();

		// 실제 이미지의 현 넓이와 높이를 구한다.		
		int intTX1 = (int) (dWidth * values1[matrix.MSCALE_X]);
		int intTY1 = (int) (dHeight * values1[matrix.MSCALE_Y]);

		// 이미지가 화면 밖으로 벗어나지 않도록 이동값을 제한
		if ((float) values1[matrix.MTRANS_X] < (float) viewWidth - intTX1)
			values1[matrix.MTRANS_X] = (float) viewWidth - intTX1;
		if ((float) values1[matrix.MTRANS_Y] < (float) viewHeight - intTY1)
			values1[matrix.MTRANS_Y] = (float) viewHeight - intTY1;
		
		if (values1[matrix.MTRANS_X] > 0)
			values1[matrix.MTRANS_X] = 0;
		if (values1[matrix.MTRANS_Y] > 0)
			values1[matrix.MTRANS_Y] = 0;
		
		//10배 배율이상일경우 그전값으로 적용함
		if ( (values1[matrix.MSCALE_X] > magnification * 10) || (values1[matrix.MSCALE_Y] > magnification * 10) )
		{
			values1[matrix.MSCALE_X] = values2[matrix.MSCALE_X];
			values1[matrix.MSCALE_Y] = values2[matrix.MSCALE_Y];
			values1[matrix.MTRANS_X] = values2[matrix.MTRANS_X];
			values1[matrix.MTRANS_Y] = values2[matrix.MTRANS_Y];
		}

		// 원본 이미지가 화면보다 작으면 배율을 1 이상으로 유지하고,
		// 아니면 화면보다 작아졌을 때 화면 크기에 맞춘다.
		if( ((dWidth <= viewWidth) && (dHeight <= viewHeight)) )
		{
			//넓이,높이가 이미지보다 작을 경우 원래값으로 설정
			if( values1[matrix.MSCALE_X] < 1 )
				values1[matrix.MSCALE_X] = 1;
			if( values1[matrix.MSCALE_Y] < 1 )
				values1[matrix.MSCALE_Y] = 1;
			
		// 이미지 크기가 화면보다 작을 경우 setImagePit()함수와 동일한 조건문 적용
		}else
		if( ((intTX1 < viewWidth) && (intTY1 < viewHeight)) )
		{
			int whereFull = dWidth<dHeight?HEIGHT:WIDTH;

			//// 실제 이미지의 크기에 따라 ImageView의 크기를 변경해 준다. ////////
			if( whereFull == WIDTH )
				values1[matrix.MSCALE_X] = values1[matrix.MSCALE_Y] = (float)viewWidth / (float)dWidth;

			if( whereFull == HEIGHT )
				values1[matrix.MSCALE_X] = values1[matrix.MSCALE_Y] = (float)viewHeight / (float)dHeight;
			
			// 실제 이미지의 현 넓이와 높이를 구한다.
			intTX1 = (int) (dWidth * values1[matrix.MSCALE_X]); 
			intTY1 = (int) (dHeight * values1[matrix.MSCALE_Y]);
			
			if( intTX1 > viewWidth ) // 이미지 넓이가 화면 넓이보다 큰 경우
				values1[matrix.MSCALE_X] = values1[matrix.MSCALE_Y] = (float)viewWidth / (float)dWidth;

			if( intTY1 > viewHeight ) // 이미지 높이가 화면높이 보다 큰 경우
				values1[matrix.MSCALE_X] = values1[matrix.MSCALE_Y] = (float)viewHeight / (float)dHeight;
		}

		// 실제 이미지의 현 넓이와 높이를 구한다.
		intTX1 = (int) (dWidth * values1[matrix.MSCALE_X]);
		intTY1 = (int) (dHeight * values1[matrix.MSCALE_Y]);

		// 그림보다 화면 영역이 큰 경우에 가로, 세로 기준으로 가운데 를 변경해 준다.
		if( intTX1 < viewWidth ) // 가로 기준 센터 정렬
			values1[matrix.MTRANS_X] = (float)viewWidth/2 - (float)intTX1/2;

		if( intTY1 < viewHeight ) // 세로 기준 센터 정렬
			values1[matrix.MTRANS_Y] = (float)viewHeight/2 - (float)intTY1/2;
				
		//결과 적용
		matrix.setValues(values1);
		savedMatrix2.set( matrix );
	}
}
