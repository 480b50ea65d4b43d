/*
 * Builds the pages of a ViewPager from a list of MultiPhotoSelectItem. Each item gets one of four
 * pages by its type: a zoomable still image, a GIF thumbnail, a video thumbnail with a play
 * button, or a page that plays the video inline. instantiateItem builds each page and stores it in
 * viewMap by position, and the video methods later find their page through getViewAtPosition.
 * Every image page shares one set of matrices, a gesture mode and the last touched view, and
 * setmaxrixReset clears them. Load results go on each page's state_flag tag and out through
 * IOnMultiPhotoSelectListener. Error code -2 marks an item "expired".
 */
package com.melrevik.dontalk2.multiphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.file.ImageDownloadManager;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.tools.CustomVideoView;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.ImgViewTouch;
import com.melrevik.dontalk2.tools.VideoDownLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiPhotoSelectViewPagerApapter extends PagerAdapter{

	/**
	 * Values held in mode. DOUBLECLICK is set only while onDoubleTap runs, so that matrixTurning
	 * takes its zoom-toggle branch; after the tap, mode goes back to NONE.
	 */
	private static final int ZOOM = 2;
	private static final int DRAG = 1;
	private static final int NONE = 0;
	private static final int DOUBLECLICK = 3;

	/**
	 * Load states written as the tag of each page's state_flag view, so code holding the page can
	 * read whether its content finished loading or expired.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_COMPLETE = 2;
	public static final int STATE_EXPIRE = 3;
	
	/**
	 * Picks the builder that item type 1 uses in instantiateItem. startVideo, stopVideo and
	 * pauseVideo act only when the value is ADAPTER_TYPE_INCLUDE_VIDEOVIEW.
	 */
	public static final int ADAPTER_TYPE_NOT_INCLUDE_VIDEOVIEW = 0;
	public static final int ADAPTER_TYPE_INCLUDE_VIDEOVIEW = 1;
	
	private ArrayList<String> mExpireContentList = null;
    /**
     * Receives per-position load updates, errors, and play or download requests from every page
     * builder and loader in this adapter.
     */
    IOnMultiPhotoSelectListener mCallback;

	/**
	 * 비디오가 포함된 어뎁터 기준 
	 * 0 : 비디오가 포함되지 않음
	 * 1 : 비디오가 포함됨
     */
	private int adapterType = ADAPTER_TYPE_NOT_INCLUDE_VIDEOVIEW;

	private ArrayList<MultiPhotoSelectItem> mMultiPhotoSelectItemList;
	private Context context;
	private LayoutInflater mInflater;
	private MultiPhotoSelectViewPagerApapterCallBack callBack;
	
	/**
	 * matrix is the working transform during a gesture, and savedMatrix is its snapshot at
	 * finger-down or second-finger-down. savedMatrix2 is the last transform that matrixTurning
	 * accepted, and it is the fallback when a zoom overshoots. All image pages share these
	 * matrices.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix savedMatrix2 = new Matrix();
	private Matrix orgmatrix = new Matrix(); //최초 비트맵 매트릭스(iamgeView의 maxtrix)

	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing at ACTION_POINTER_DOWN, and the divisor for the pinch scale; resetting it to
	 * 1 keeps that division away from zero.
	 */
	private float oldDist = 1f;
	private boolean initOrgMatrix = true; //최초 비트맵 매트릭스(iamgeView의 maxtrix)를 저장하는 값
    /**
     * X scale of savedMatrix2 taken at the first touch after a reset. matrixTurning reverts any
     * zoom past ten times this value.
     */
    private float magnification;
	/**
	 * The image view touched last. setmaxrixReset reads it, and so does the double-tap handler,
	 * whichever page built that handler.
	 */
	protected ImageView mImgView;
	private final static int WIDTH = 0;
	private final static int HEIGHT = 1;
    /**
     * Position passed to the latest instantiateItem call. onError, loadImage and the catch blocks
     * of the load methods report errors against this value.
     */
    private int position;
    /**
     * Set on every instantiateItem. It is used to turn paging on and off during gestures and to
     * read the current item when a play button is pressed.
     */
    MultiPhotoSelectViewPager viewpager = null;
    /**
     * Page views keyed by position. instantiateItem fills it after each builder returns, and
     * destroyItem removes the entry, so a position has a view only while the pager holds that
     * page.
     */
    HashMap<Integer, View> viewMap = null;
    /**
     * Position whose media should start once its thumbnail arrives, or -1 for none. It is cleared
     * after one use, so auto-play happens at most once per setting.
     */
    int selectedPosition = -1;
    
	/**
	 * No auto-play position; selectedPosition starts at -1.
	 */
	public MultiPhotoSelectViewPagerApapter(Context _context, ArrayList<MultiPhotoSelectItem> multiPhotoSelectItemList, int adapterType) {
		context = _context;
		mInflater = LayoutInflater.from(_context);
		mMultiPhotoSelectItemList = multiPhotoSelectItemList;
        this.adapterType = adapterType;
        selectedPosition = -1;
	}

    /**
     * position names the page to auto-play once its thumbnail has loaded. That applies only to
     * video and GIF pages, since instantiateItem clears it for an image page.
     */
    public MultiPhotoSelectViewPagerApapter(Context _context, ArrayList<MultiPhotoSelectItem> multiPhotoSelectItemList, int adapterType, int position) {
        context = _context;
        mInflater = LayoutInflater.from(_context);
        mMultiPhotoSelectItemList = multiPhotoSelectItemList;
        this.adapterType = adapterType;
        selectedPosition = position;
    }


    public void setOnMultiPhotoSelectListener(IOnMultiPhotoSelectListener callback) {
        mCallback = callback;
    }
    
    /**
     * 아이템을 클릭 할때 호출되는 메소드를 연결한다.
     * @param listener
     */
    public void setCallBack(MultiPhotoSelectViewPagerApapterCallBack listener){
    	callBack = listener;
    }

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public int getCount() {
    	if(mMultiPhotoSelectItemList!=null){
    		return mMultiPhotoSelectItemList.size();
    		
    	}else{
    		return 0;
    	}
	}

    /**
     * Maps the item's type to a page kind: 0 image, 1 video, 2 GIF. Any value of 3 or more falls
     * back to 0, so an item of type 5 gets an image page.
     */
    public int getItemType(int position) {
        int type=0;
        if(mMultiPhotoSelectItemList != null && mMultiPhotoSelectItemList.get(position) != null && mMultiPhotoSelectItemList.size() > 0){
            type = mMultiPhotoSelectItemList.get(position).getItemType();
        }
        if(type >= 3){
            type = 0;
        }
        return type;
    }

    /**
     * Returns null when the list or the entry at that position is null.
     */
    public MultiPhotoSelectItem getItem(int position){
        if(mMultiPhotoSelectItemList != null && mMultiPhotoSelectItemList.get(position) != null && mMultiPhotoSelectItemList.size() > 0){
            return mMultiPhotoSelectItemList.get(position);
        }
        return null;
    }

	@Override
	public Object instantiateItem(View arg0, int position) {
        viewpager = (MultiPhotoSelectViewPager) arg0;
        this.position = position;
        if(viewMap == null) {
            viewMap = new HashMap<Integer, View>();
        }
        int itemType = getItemType(position);

        // An image page has nothing to play, so reaching the selected position with an image
        // clears the pending auto-play.
        if(itemType == 0 && position == selectedPosition){
            selectedPosition = -1;
        }
        View view=null;
        if (itemType==0) {
            view = getViewWithImage(arg0, position);
            viewMap.put(position, view);
        }else if (itemType==1){
            if(adapterType == ADAPTER_TYPE_NOT_INCLUDE_VIDEOVIEW) {
                view = getViewWithVideo(arg0, position);
                viewMap.put(position, view);
            }else if(adapterType == ADAPTER_TYPE_INCLUDE_VIDEOVIEW){
                view = getViewWithVideoIncludeVideoView(arg0, position);
                viewMap.put(position, view);
            }
        }else if (itemType==2){
			view = getViewWithGif(arg0, position);
			viewMap.put(position, view);
		}
        // Only weak references are kept, so this list does not keep pages alive after the pager
        // drops them.
        mRecycleList.add(new WeakReference<View>(view));
        return view;
	}

    private View getViewWithImage(View arg0, final int position){
        View view;
        view = mInflater.inflate(R.layout.multiphoto_viewpager_row, null);
        // The zoomable view that shows the full image; the thumbnail view below it stays visible
        // until the full image replaces it.
        final ImgViewTouch imgViewTouch = (ImgViewTouch)view.findViewById(R.id.img_gallery_pager);

        View llExpire = view.findViewById(R.id.ll_multiphoto_viwpager_row_expire);
        View defaultView = view.findViewById(R.id.view_multiphoto_viewpager_default);

        final View stateFlagView = view.findViewById(R.id.state_flag);

        // The thumbnail view starts visible as a placeholder and forwards taps as item clicks.
        final ImageView ivThumb = (ImageView)view.findViewById(R.id.iv_multiphoto_viewpager_row_thumb);
        ivThumb.setVisibility(View.VISIBLE);
        ivThumb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(callBack != null){
                    callBack.onItemClicked(position);
                }
            }
        });

        // Pinch-zoom and drag for the image. Each event updates the shared matrix, matrixTurning
        // clamps it, and the result is written back to the view. Returning true keeps the rest of
        // the gesture coming here.
        imgViewTouch.setOnTouchListener(new View.OnTouchListener() {
            ImgViewTouch imgTemp = imgViewTouch;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mImgView = (ImageView)v;

                // On the first touch after a reset, captures the view's current matrix as the
                // original and reads the zoom baseline from the view's own saved matrix.
                if(initOrgMatrix){
                    orgmatrix.set(imgTemp.getImageMatrix());
                    savedMatrix2 = imgTemp.getSavedMatrix2();

                    float[] f = new float[9];
                    savedMatrix2.getValues(f);
                    magnification = f[Matrix.MSCALE_X];

                    initOrgMatrix = false;
                }
                // The double-tap detector sees every event first. When it reports a gesture, the
                // pan and zoom code below is skipped for that event.
                if(mDoubleTapGesture.onTouchEvent(event)){
                    return false;
                }
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:    // 첫 번째 손가락이 스크린에 닿았을 때.
                        matrix.set(mImgView.getImageMatrix());
                        savedMatrix.set(matrix);
                        start.set(event.getX(), event.getY());
                        mode = DRAG;  // 1 = 드래그중 처리시작
                        break;
                    case MotionEvent.ACTION_UP:  // 손가락이 스크린에서 떨어질 때,
                        mode = NONE;  // 0 = 기본
                        break;
                    case MotionEvent.ACTION_POINTER_UP:   // 멀티 터치모드를 빠져 나올때.
                        mode = NONE;  // 원래상태 0
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN: // 멀티 터치모드.

                        // Paging is turned off as soon as a second finger lands, so that a pinch
                        // is not read as a swipe to the next page.
                        viewpager.setPagingEnabled(false);

                        oldDist = spacing(event);
                        // Zoom starts only when the fingers are more than 10 px apart. This keeps
                        // the scale divisor from getting near zero.
                        if (oldDist > 10f) {
                            savedMatrix.set(matrix);
                            midPoint(mid, event);
                            mode = ZOOM;   // 2
                        }
                        break;
                    case MotionEvent.ACTION_MOVE: // 터치&모션,
                        viewpager.setPagingEnabled(false);
                        // Drag replays the total offset from the finger-down point onto the saved
                        // matrix each time, rather than adding up small steps.
                        if (mode == DRAG) {   // 드래깅.

                            matrix.set(savedMatrix);
                            matrix.postTranslate(event.getX() - start.x,
                                    event.getY() - start.y);
                        } else if (mode == ZOOM) { //멀티터치일때.
                            float newDist = spacing(event);    // 두개의 손가락 사이의 거리 구하기.

                            if (newDist > 10f) {
                                matrix.set(savedMatrix);   // 위에 저장된 기존 셋팅값으로 셋팅.
                                // The scale is the ratio to the starting spacing; fingers moving
                                // from 100 px to 150 px apart give 1.5 around the midpoint.
                                float scale = newDist / oldDist;   // 기본 길이 에 대한 비율 구하기.

                                matrix.postScale(scale, scale, mid.x, mid.y);
                            }
                        }
                        break;
                }
                // Clamping runs after every event, even ACTION_UP, so the image is always snapped
                // back inside the view bounds.
                matrixTurning(matrix, mImgView);

                mImgView.setImageMatrix(matrix);  // 아미지뷰 메트릭스 셋팅.

                return true;
            }
        });

        // A layout change makes the saved original matrix stale, so the next touch captures it
        // again.
        imgViewTouch.setOnlayoutChangedListener(new ImgViewTouch.setOnLayoutChangedListener() {
            @Override
            public void onChange(boolean changed, int left, int top, int right, int bottom) {
                if(changed){
                    oldDist = 1f;
                    initOrgMatrix = true;
                }
            }
        });

        // A confirmed single tap is reported as an item click. A double tap calls matrixTurning in
        // DOUBLECLICK mode, which toggles between the original scale and double zoom.
        GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
            public boolean onSingleTapConfirmed(MotionEvent event) {
                Log.d("d", "mDoubleTapListener onSingleTapConfirmed");
                if(callBack != null){
                    callBack.onItemClicked(position);
                }
                return false;
            }
            public boolean onDoubleTapEvent(MotionEvent event) {
                Log.d("d", "mDoubleTapListener onDoubleTapEvent");
                return false;
            }
            public boolean onDoubleTap(MotionEvent event) {
                Log.d("d", "mDoubleTapListener onDoubleTap");
                mode = DOUBLECLICK;
                // Starts from savedMatrix, the matrix saved at the last finger-down, so the toggle
                // ignores any drag that happened in between.
                matrix.set(savedMatrix);
                matrixTurning(matrix, mImgView);
                mImgView.setImageMatrix(matrix);
                mode = NONE;
                return false;
            }
        };
        // The detector is a field, so each page build replaces it, and every image page's touch
        // listener uses the detector from the latest build.
        mDoubleTapGesture = new GestureDetector(context, mNullListener);
        mDoubleTapGesture.setOnDoubleTapListener(mDoubleTapListener);

        MultiPhotoSelectItem multiPhotoSelectItem = mMultiPhotoSelectItemList.get(position);

        if("expired".equals(multiPhotoSelectItem.getImageUrl())){
            llExpire.setVisibility(View.VISIBLE);
            defaultView.setVisibility(View.GONE);
            imgViewTouch.setVisibility(View.GONE);
        }else{
            String thumbKey = multiPhotoSelectItem.getThumbKey();
            if("expired".equals(thumbKey)){
                llExpire.setVisibility(View.VISIBLE);
                ivThumb.setVisibility(View.GONE);
                stateFlagView.setTag(STATE_EXPIRE);

                if(mCallback != null){
                    mCallback.onUpdate(position);
                }
            }else if(multiPhotoSelectItem.getImageUrl() != null && multiPhotoSelectItem.getImageUrl().startsWith("file://")){
                URI uri = URI.create(multiPhotoSelectItem.getImageUrl());
                File file = new File(uri);
                if(file.exists()){
                    Bitmap temp = ImageUtils.getBitmapFromFilePath(context, file.getAbsolutePath());
                    if(temp != null){
                        imgViewTouch.setImageBitmap(temp);
                    }else {
                        llExpire.setVisibility(View.VISIBLE);
                        stateFlagView.setTag(STATE_EXPIRE);
                    }
                }else{
                    llExpire.setVisibility(View.VISIBLE);
                    stateFlagView.setTag(STATE_EXPIRE);
                }
            }else if (thumbKey == null) {
                loadOriginalImage(view, multiPhotoSelectItem);
            } else {
                loadThumbnailImage(view, multiPhotoSelectItem);
            }
        }

        // Taps on the expiry panel are still reported as item clicks.
        llExpire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callBack != null) {
                    callBack.onItemClicked(position);
                }
            }
        });

		((ViewPager)arg0).addView(view, 0);
		// The view has already been added to the pager at index 0; instantiateItem stores it in
		// viewMap.
		return view;
    }

    /**
     * A GIF item shows only a still thumbnail, at most 2048 x 2048, with a spinner. The image
     * comes from the S3 key when there is one, otherwise from the thumbnail URL.
     */
    private View getViewWithGif(View arg0, final int position){
		View view;
		view = mInflater.inflate(R.layout.multiphoto_viewpager_row, null);

		View llExpire = view.findViewById(R.id.ll_multiphoto_viwpager_row_expire);
		View defaultView = view.findViewById(R.id.view_multiphoto_viewpager_default);

		final ImageView ivThumb = (ImageView)view.findViewById(R.id.iv_multiphoto_viewpager_row_thumb);
		final View progressBar = view.findViewById(R.id.multiphoto_progress);
		final View stateFlagView = view.findViewById(R.id.state_flag);

		ivThumb.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		MultiPhotoSelectItem multiPhotoSelectItem = mMultiPhotoSelectItemList.get(position);
		String thumbKey = multiPhotoSelectItem.getThumbKey();
		// An item marked expired by an earlier -2 failure goes straight to the expiry panel, with
		// no network request.
		if("expired".equals(thumbKey)){
			progressBar.setVisibility(View.GONE);
			llExpire.setVisibility(View.VISIBLE);
			ivThumb.setVisibility(View.GONE);
			stateFlagView.setTag(STATE_EXPIRE);

			if(mCallback != null){
				mCallback.onUpdate(position);
			}
		} else {

			ImageWorker.IDownloadDrawableCallback callback = new ImageWorker.IDownloadDrawableCallback() {
				@Override
				public void onSuccess(BitmapDrawable bitmapDrawable, boolean bLoadedFromFile) {
					progressBar.setVisibility(View.GONE);
					if(bitmapDrawable != null){
						ivThumb.setImageDrawable(bitmapDrawable);
					}

					// If this page was chosen for auto-play, the listener is asked to play it once
					// the thumbnail is ready; the request has no file path.
					if(selectedPosition != -1) {
						if (position == selectedPosition) {
							if (mCallback != null) {
								mCallback.onPlay(view, position, null);
							}
							selectedPosition = -1;
						}
					}

					stateFlagView.setTag(STATE_COMPLETE);

					if(mCallback != null){
						mCallback.onUpdate(position);
					}
				}

				@Override
				public void onCacheHitFailed() {

				}

				@Override
				public void onFailure(int errorCode) {
					progressBar.setVisibility(View.GONE);

					// Error -2 marks the thumbnail key "expired", so a rebuild of this page goes
					// straight to the expiry panel. Other errors show the default view and a
					// network toast. onError is reported in both cases.
					if(errorCode == -2){

						llExpire.setVisibility(View.VISIBLE);
						ivThumb.setVisibility(View.GONE);
						stateFlagView.setTag(STATE_EXPIRE);

						mMultiPhotoSelectItemList.get(position).setThumbKey("expired");

						if(mCallback != null){
							mCallback.onUpdate(position);
						}
					}else{
						stateFlagView.setTag(STATE_COMPLETE);
						defaultView.setVisibility(View.VISIBLE);
						Toast.makeText(context, context.getString(R.string.check_network_content_2), Toast.LENGTH_SHORT).show();
					}
					if(mCallback != null){
						mCallback.onError(position, errorCode);
					}
				}
			};

			// "no_thumbnail" counts as having no key and falls through to the URL. When neither
			// source exists, no load starts and the spinner stays visible.
			if (thumbKey != null && !"no_thumbnail".equals(thumbKey)) {
				ImageFetcher.loadImageWithS3Key(ivThumb, thumbKey, 2048, 2048, callback);
			}else {
				String thumbUrl = mMultiPhotoSelectItemList.get(position).getThumbUrl();
				if (thumbUrl != null) {
					ImageFetcher.loadImageWithUrl(ivThumb, thumbUrl, 2048, 2048, callback);
				}
			}
		}


		ivThumb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(callBack != null){
					callBack.onItemClicked(position);
				}
			}
		});

		llExpire.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(callBack != null){
					callBack.onItemClicked(position);
				}
			}
		});

		((ViewPager)arg0).addView(view, 0);
		return view;
	}

    /**
     * Video page for pagers that do not play inline. The play button stays hidden until the
     * thumbnail settles. Then it hands playback or download to the listener, depending on whether
     * the video is already in the file cache.
     */
    private View getViewWithVideo(View arg0, int position){
        final View view = mInflater.inflate(R.layout.dontalk_multiphoto_viewpager_video, null);

        View llExpire = view.findViewById(R.id.ll_multiphoto_viwpager_video_row_expire);
        View defaultView = view.findViewById(R.id.view_multiphoto_viewpager_video_default);
        final View playBtn = view.findViewById(R.id.play);
        final View stateFlagView = view.findViewById(R.id.state_flag);

        playBtn.setVisibility(View.GONE);

        playBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The video URL is the cache key. A cached file goes to onPlay with its path;
                // otherwise onDownload gets the key and the path the file would have, so the
                // listener can download and play it.
                String key = mMultiPhotoSelectItemList.get(position).getVideoUrl();
                File file = FileDownloader.getFileFromCache(context, key);
                if (file.exists()) {
                    if(mCallback != null){
                        mCallback.onPlay(v,position,file.getAbsolutePath());
                    }
                } else {
                    if(mCallback != null){
                        mCallback.onDownload(position, key, file.getAbsolutePath());
                    }
                }
            }
        });

        ImageView img = (ImageView) view.findViewById(R.id.thumbnail);

        String thumbKey = mMultiPhotoSelectItemList.get(position).getThumbKey();
        String thumbUrl = mMultiPhotoSelectItemList.get(position).getThumbUrl();

        // With neither a thumbnail key nor a URL there is nothing to load, so the page is marked
        // complete at once and shows a disabled play icon.
        if(thumbKey != null || thumbUrl != null){

            ImageWorker.IDownloadDrawableCallback callback = new ImageWorker.IDownloadDrawableCallback() {
                @Override
                public void onSuccess(BitmapDrawable bitmapDrawable, boolean bLoadedFromFile) {
                    defaultView.setVisibility(View.GONE);
                    playBtn.setVisibility(View.VISIBLE);
                    if(img != null){
                        img.setImageDrawable(bitmapDrawable);
                    }
                    stateFlagView.setTag(STATE_COMPLETE);
                }

                @Override
                public void onCacheHitFailed() {

                }

                @Override
                public void onFailure(int errorCode) {

                    // Error -2 shows only the expiry panel. Any other failure keeps the page
                    // usable, showing a disabled-style play button that still carries the click
                    // listener set above.
                    if(errorCode == -2){
                        stateFlagView.setTag(STATE_EXPIRE);
                        llExpire.setVisibility(View.VISIBLE);
                        img.setVisibility(View.GONE);
                        playBtn.setVisibility(View.GONE);
                        defaultView.setVisibility(View.GONE);

                        if(mCallback != null){
                            mCallback.onUpdate(position);
                        }
                    }else {
                        stateFlagView.setTag(STATE_COMPLETE);
                        playBtn.setBackgroundResource(R.drawable.viewall_video_icon_disable);
                        playBtn.setVisibility(View.VISIBLE);
                    }
                    if(mCallback != null){
                        mCallback.onError(position, errorCode);
                    }
                }
            };

            if (thumbKey != null && !"no_thumbnail".equals(thumbKey)) {
                // Size -1 x -1 is passed here, whereas the image and GIF pages ask for 2048.
                ImageFetcher.loadImageWithS3Key(img, thumbKey, -1, -1, callback);
            }else if(thumbUrl != null){
                ImageFetcher.loadImageWithUrl(img, thumbUrl, -1, -1, callback);
            }

        } else {
            stateFlagView.setTag(STATE_COMPLETE);
            playBtn.setBackgroundResource(R.drawable.viewall_video_icon_disable);
            playBtn.setVisibility(View.VISIBLE);
        }

        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(callBack != null){
                    callBack.onItemClicked(position);
                }
            }
        });

        llExpire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callBack != null){
                    callBack.onItemClicked(position);
                }
            }
        });
        ((ViewPager)arg0).addView(view, 0);

        return view;
	}

	/**
	 * The pending 600 ms reveal posted after an inline video prepares; stopVideo cancels it if the
	 * page is stopped first.
	 */
	Handler mHandler;
	Runnable mRunnable;
    /**
     * Video page that plays inside the pager. Whether the play button shows, and whether the video
     * starts without a tap, depend on the auto-play and auto-download settings that ManageSetting
     * reports.
     */
    private View getViewWithVideoIncludeVideoView(View arg0, int position){
        LayoutInflater mInflater = this.mInflater;
        final View view = mInflater.inflate(R.layout.dontalk_multiphoto_viewpager_video, null);

        final View playBtn = view.findViewById(R.id.play);
        final ImageView thumb = (ImageView) view.findViewById(R.id.thumbnail);

        // With auto-play off, the play button is visible from the start; with it on, the button
        // stays hidden unless a start cannot go ahead.
        if(!ManageSetting.isAvailableProfileVideoAutoPlay(context)){
            playBtn.setVisibility(View.VISIBLE);
        }

        String thumbKey = mMultiPhotoSelectItemList.get(position).getThumbKey();
        String thumbUrl = mMultiPhotoSelectItemList.get(position).getThumbUrl();

        if(thumbKey != null || thumbUrl != null){

            ImageWorker.IDownloadDrawableCallback callback = new ImageWorker.IDownloadDrawableCallback() {
                @Override
                public void onSuccess(BitmapDrawable bitmapDrawable, boolean bLoadedFromFile) {
                    if(thumb != null){
                        thumb.setImageDrawable(bitmapDrawable);
                        thumb.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if(callBack != null){
                                    callBack.onItemClicked(position);
                                }
                            }
                        });
                    }

                    File file = null;
                    // For the selected page, the start is posted to the main loop rather than run
                    // now. If onSuccess runs during this build, instantiateItem has not yet put
                    // the page in viewMap, and startVideo needs that entry. The posted check
                    // starts a cached video, or starts one that startVideo will download when
                    // downloads are allowed. Otherwise it shows the play button.
                    if(selectedPosition != -1) {
                       file = VideoDownLoader.getInstance(context).getVideoFileFromDiskCache(ManageSetting.s3urlForKey(context, mMultiPhotoSelectItemList.get(selectedPosition).getVideoUrl()));
                        if (position == selectedPosition) {
                             new Handler().post(new Runnable() {
                                 @Override
                                 public void run() {
                                     if(ManageSetting.isAvailableProfileVideoAutoPlay(context)) {
                                         File file = VideoDownLoader.getInstance(context).getVideoFileFromDiskCache(ManageSetting.s3urlForKey(context, mMultiPhotoSelectItemList.get(position).getVideoUrl()));
                                         if (file != null && file.exists()) {
                                            startVideo(position);
                                         }else{
                                            if(ManageSetting.isAvailableProfileVideoDownload(context)){
                                                startVideo(position);
                                            }else{
                                                playBtn.setVisibility(View.VISIBLE);
                                            }
                                         }
                                     }
                                 }
                             });
                            selectedPosition = -1;
                        }
                    }
                    // The play button starts whatever page is current, not the page it was built
                    // for. It is wired when auto-play is off, or when auto-play is on but the
                    // selected video is not cached and downloads are off.
                    if(!ManageSetting.isAvailableProfileVideoAutoPlay(context)){
                        playBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startVideo(viewpager.getCurrentItem());
                            }
                        });
                    }else{
                        if (file == null || !file.exists()) {
                            if(!ManageSetting.isAvailableProfileVideoDownload(context)) {
                                playBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startVideo(viewpager.getCurrentItem());
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void onCacheHitFailed() {

                }

                @Override
                public void onFailure(int errorCode) {

                }
            };

            // Same source order as the other pages: an S3 key unless it is "no_thumbnail", then
            // the URL.
            if (thumbKey != null && !"no_thumbnail".equals(thumbKey)) {
                ImageFetcher.loadImageWithS3Key(thumb, thumbKey, 2048, 2048, callback);
            }else if(thumbUrl != null){
                ImageFetcher.loadImageWithUrl(thumb, thumbUrl, 2048, 2048, callback);
            }

        } else {
            // No thumbnail source: a default movie icon is shown, and the same auto-play and
            // button wiring runs immediately instead of after a load.
            thumb.setImageResource(R.drawable.profile_default_movie_icon);
            thumb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(callBack != null){
                        callBack.onItemClicked(position);
                    }
                }
            });

            File file = null;
            if(selectedPosition != -1) {
                file = VideoDownLoader.getInstance(context).getVideoFileFromDiskCache(ManageSetting.s3urlForKey(context, mMultiPhotoSelectItemList.get(selectedPosition).getVideoUrl()));
                if (position == selectedPosition) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if(ManageSetting.isAvailableProfileVideoAutoPlay(context)) {
                                File file = VideoDownLoader.getInstance(context).getVideoFileFromDiskCache(ManageSetting.s3urlForKey(context, mMultiPhotoSelectItemList.get(position).getVideoUrl()));
                                if (file != null && file.exists()) {
                                    startVideo(position);
                                }else{
                                    if(ManageSetting.isAvailableProfileVideoDownload(context)){
                                        startVideo(position);
                                    }else{
                                        playBtn.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    });
                    selectedPosition = -1;
                }
            }
            if(!ManageSetting.isAvailableProfileVideoAutoPlay(context)){
                playBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startVideo(viewpager.getCurrentItem());
                    }
                });
            }else{
                if (file == null || !file.exists()) {
                    if(!ManageSetting.isAvailableProfileVideoDownload(context)) {
                        playBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startVideo(viewpager.getCurrentItem());
                            }
                        });
                    }
                }
            }
        }

        ((ViewPager)arg0).addView(view, 0);
        return view;
	}

    public String getImgUri(int position){
        return mMultiPhotoSelectItemList.get(position).getImageUrl();
    }

    /**
     * Distance between the first two pointers; points (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);
    }

    /** 멀티터치시 가운데 좌표값 구해 냅니다. */
    private void midPoint(PointF point, MotionEvent event) {
        // Points (0,0) and (30,40) give a midpoint of (15,20).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private GestureDetector mDoubleTapGesture;
    /**
     * Every callback returns false, so this listener never claims an event; the detector exists
     * only for its double-tap listener.
     */
    private GestureDetector.OnGestureListener mNullListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("d", "mDoubleTapListener onSingleTapUp");
            return false;
        }
        @Override
        public void onShowPress(MotionEvent e) {}
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return false;
        }
        @Override
        public void onLongPress(MotionEvent e) {}
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    };

    /**
     * 현재 이미지에 대한 값을 정의한다.
     * 가로, 세로 셋팅
     * 사진 원본이 매트릭스보다 작으면, 매트릭스 크기로 셋팅
     * 사진 원본이 매트릭스보다 크면, 매트릭스 크기보다 크게 되면 매트릭스 크기로 셋팅
     * @param matrix
     * @param iv
     */
    private void matrixTurning(Matrix matrix, ImageView iv){
        // f holds the proposed transform and matrixValue the last accepted one. The steps clamp
        // translation to the view edges, cap the zoom, enforce a minimum scale, center a small
        // image, and then store the result as the new accepted matrix.
        float[] f = new float[9];
        matrix.getValues(f);
        float[] matrixValue = new float[9];
        savedMatrix2.getValues(matrixValue);

        float matrixWidth;
        float matrixHeight;
        float imgWidth;
        float imgHeight;


        // Double-tap toggle. If both scales differ from the original, the original is restored.
        // Otherwise the matrix is zoomed 2x around the last finger-down point. For example, with
        // an original scale of 0.5, one double tap gives 1.0 and the next restores 0.5.
        if(mode == DOUBLECLICK ){
            float[] orgF = new float[9];
            orgmatrix.getValues(orgF);

            if(f[Matrix.MSCALE_X] != orgF[Matrix.MSCALE_X] && f[Matrix.MSCALE_Y] != orgF[Matrix.MSCALE_Y]){
                matrix.setValues(orgF);
                savedMatrix2.set(matrix);
                return;
            }

            matrix.postScale(2, 2, start.x, start.y);
            matrix.getValues(f);
            savedMatrix2.set(matrix);
            savedMatrix2.getValues(matrixValue);
        }

        matrixWidth = iv.getWidth();
        matrixHeight = iv.getHeight();

        Drawable d = iv.getDrawable();
        // With no drawable there is nothing to measure, so the matrix is returned unchanged. The
        // caller still applies it.
        if(d == null)return;
        imgWidth = d.getIntrinsicWidth();
        imgHeight = d.getIntrinsicHeight();

        // Size of the image on screen: a 2000 px wide image at scale 0.5 covers 1000 px.
        int currentWidth = (int)(f[Matrix.MSCALE_X] * imgWidth);
        int currentHeight = (int)(f[Matrix.MSCALE_Y] * imgHeight);

        // Stops the image's right edge from moving left of the view's right edge. For a 1080 px
        // view and a 2000 px image, the lowest allowed translation is -920. Reaching that edge
        // while dragging turns paging back on, so the swipe can move to the next page.
        if(f[Matrix.MTRANS_X] < (matrixWidth - currentWidth)){
            f[Matrix.MTRANS_X] = (matrixWidth - currentWidth);
            if(mode == DRAG){
                viewpager.setPagingEnabled(true);
            }
            matrix.set(iv.getImageMatrix());
            iv.setImageMatrix(matrix);
        }

        // Same bound for the bottom edge; paging is not affected vertically.
        if(f[Matrix.MTRANS_Y] < (matrixHeight - currentHeight)){
            f[Matrix.MTRANS_Y] = (matrixHeight - currentHeight);
        }

        // Stops the left edge from moving right of the view's left edge; at this edge a drag also
        // hands control back to the pager.
        if (f[Matrix.MTRANS_X] > 0) {
			f[Matrix.MTRANS_X] = 0;
			if(mode == DRAG){
				viewpager.setPagingEnabled(true);
			}
			matrix.set(iv.getImageMatrix());
			iv.setImageMatrix(matrix);
		}

        if (f[Matrix.MTRANS_Y] > 0)
            f[Matrix.MTRANS_Y] = 0;

		// Zoom past ten times the baseline is undone. With a baseline of 0.5, any scale above 5
		// restores the last accepted scale and position.
		if (f[Matrix.MSCALE_X] > magnification * 10 || f[Matrix.MSCALE_Y] > magnification * 10) {
			f[Matrix.MSCALE_X] = matrixValue[Matrix.MSCALE_X];
			f[Matrix.MSCALE_Y] = matrixValue[Matrix.MSCALE_Y];

			f[Matrix.MTRANS_X] = matrixValue[Matrix.MTRANS_X];
			f[Matrix.MTRANS_Y] = matrixValue[Matrix.MTRANS_Y];
		}

        // An image that fits the view at its natural size may not shrink below scale 1.
        if (imgWidth <= matrixWidth && imgHeight <= matrixHeight ) {
            if (f[Matrix.MSCALE_X] < 1)
                f[Matrix.MSCALE_X] = 1;
            if (f[Matrix.MSCALE_Y] < 1)
                f[Matrix.MSCALE_Y] = 1;

        }else if(currentWidth < matrixWidth && currentHeight < matrixHeight){
            boolean fitWidth = (imgWidth < imgHeight) ? true : false;
            if(!fitWidth){
                float scale = matrixWidth/imgWidth;
                f[Matrix.MSCALE_Y] = f[Matrix.MSCALE_X] = scale;
            }

            if(fitWidth){
                float scale = matrixHeight/imgHeight;
                f[Matrix.MSCALE_Y] = f[Matrix.MSCALE_X] = scale;
            }

            currentWidth = (int)(f[Matrix.MSCALE_X] * imgWidth);
            currentHeight = (int)(f[Matrix.MSCALE_Y] * imgHeight);

            if(currentWidth > matrixWidth){
                float scale = matrixWidth/imgWidth;
                f[Matrix.MSCALE_Y] = f[Matrix.MSCALE_X] = scale;
            }

            if(currentHeight > matrixHeight){
                float scale = matrixHeight/imgHeight;
                f[Matrix.MSCALE_Y] = f[Matrix.MSCALE_X] = scale;
            }
        }

        // Any side shorter than the view is centered; a 960 px width in a 1080 px view gets a
        // translation of 60.
        currentWidth = (int)(f[Matrix.MSCALE_X] * imgWidth);
        currentHeight = (int)(f[Matrix.MSCALE_Y] * imgHeight);
        if(currentWidth < matrixWidth){
            float scale = matrixWidth/2 - currentWidth/2f;
            f[Matrix.MTRANS_X] = scale;
        }

        if(currentHeight < matrixHeight){
            float scale = matrixHeight/2 - currentHeight/2f;
            f[Matrix.MTRANS_Y] = scale;
        }
        // The clamped result becomes the next overshoot fallback.
        matrix.setValues(f);
        savedMatrix2.set(matrix);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        Log.d("d", "destroyItem position " + position);
        viewMap.remove(position);

        View v = (View) object;
        removeVideoView(v);
        ((ViewPager) container).removeView((View) object); // 뷰페이저에서 object를 삭제하는 소스코드
    }

    /**
     * Throws away the shared gesture state. If the last touched image carries a URL tag, its image
     * is loaded again from the S3-key tag or the URL tag that loadImage set. The next touch then
     * captures a fresh original matrix.
     */
    public void setmaxrixReset(){
        oldDist = 1f;
        savedMatrix = new Matrix();
        matrix = new Matrix();
        savedMatrix2 = new Matrix();

        if(mImgView != null && mImgView.getTag() != null){
            final ImageView imageView = mImgView;
            imageView.clearAnimation();

            final String imageKey = (String) imageView.getTag(R.string.dontalk_image_s3key_tag);
            final String uri = (String) imageView.getTag();

            ImageWorker.IDownloadDrawableCallback downloadDrawableCallback = new ImageWorker.IDownloadDrawableCallback() {
                @Override
                public void onSuccess(BitmapDrawable bitmapDrawable, boolean bLoadedFromFile) {
                    imageView.setImageDrawable(bitmapDrawable);
                }

                @Override
                public void onCacheHitFailed() {
                }

                @Override
                public void onFailure(int errorCode) {

                }
            };

            if (imageKey != null && !"no_thumbnail".equals(imageKey)) {
                ImageFetcher.loadImageWithS3Key(imageView, imageKey, -1, -1, false, true, downloadDrawableCallback);
            } else if (uri != null) {
                ImageFetcher.loadImageWithUrl(imageView, uri, -1, -1, false, downloadDrawableCallback);
            }
        }
        initOrgMatrix = true;
    }

	/**
	 * onItemClicked receives taps on thumbnails, expiry panels and the zoomable image.
	 */
	public interface MultiPhotoSelectViewPagerApapterCallBack{
		public void onItemClicked(int position);
		public void onfail();
	}

    private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
    /**
     * Puts a page back to its thumbnail state: thumbnail shown, play button set by the auto-play
     * setting, and video frame hidden. Any pending reveal is cancelled first, so it cannot hide
     * the thumbnail again. Players are stopped and removed on a later loop pass.
     */
    public void stopVideo(final int position){
        if(this.adapterType == ADAPTER_TYPE_INCLUDE_VIDEOVIEW){
            View view = getViewAtPosition(position);
            if(view != null) {
                final ImageView ivThumb = (ImageView)view.findViewById(R.id.thumbnail);
                final View ivPlay = view.findViewById(R.id.play);
                final View videoContainer = view.findViewById(R.id.video_frame);
                if (ivThumb != null) {
                    ivThumb.setVisibility(View.VISIBLE);
                }
                if (ivPlay != null) {
                    if (ManageSetting.isAvailableProfileVideoAutoPlay(context)) {
                        ivPlay.setVisibility(View.GONE);
                    }else{
                        ivPlay.setVisibility(View.VISIBLE);
                    }
                    ivPlay.setEnabled(true);
                }
                if(videoContainer != null){
                    videoContainer.setVisibility(View.GONE);
                    if(videoContainer != null && videoContainer instanceof RelativeLayout){
                        final RelativeLayout rvContainer = (RelativeLayout)videoContainer;
                        if(rvContainer.getChildCount()>0) {

                            // Both fields are cleared, so a later stop call skips this block
                            // unless a new video has prepared in the meantime.
                            if(mHandler != null && mRunnable != null){
                                synchronized(mHandler){
                                    mHandler.removeCallbacks(mRunnable);
                                    mHandler = null;
                                }
                                synchronized(mRunnable) {
                                    mRunnable = null;
                                }
                            }

                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < rvContainer.getChildCount(); i++) {
                                        CustomVideoView vv = (CustomVideoView) rvContainer.getChildAt(i);
                                        if (vv.isPlaying()) {
                                            vv.stop();
                                        }
                                    }
                                    removeVideoView(view);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses every playing player on the page and returns true if any was playing. A value other
     * than -1 also seeks each player to that millisecond. A tap on the video frame uses the return
     * value: false means nothing was playing, and the tap becomes an item click.
     */
    public boolean pauseVideo(int position, int milliseconds){

        boolean isPause = false;
        if(this.adapterType == ADAPTER_TYPE_INCLUDE_VIDEOVIEW){
            View view = getViewAtPosition(position);
            if(view != null) {
                View videoContainer = view.findViewById(R.id.video_frame);
                if(videoContainer != null && videoContainer instanceof RelativeLayout){
                    View ivPlay = view.findViewById(R.id.play);
                    RelativeLayout rvContainer = (RelativeLayout)videoContainer;

                    for (int i = 0; i < rvContainer.getChildCount(); i++) {
                        CustomVideoView vv = (CustomVideoView)rvContainer.getChildAt(i);
                        if(vv.isPlaying()){
                            vv.pause();
                            isPause = true;
                        }
                        if(milliseconds != -1){
                            vv.seekTo(milliseconds);
                        }
                        ivPlay.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        return isPause;
    }

    /**
     * Resumes a page's existing players, or creates a player for the cached file, or starts a
     * download. Every path returns false, so callers cannot learn from the result whether playback
     * began.
     */
    public boolean startVideo(final int position) {
        if (this.adapterType == ADAPTER_TYPE_INCLUDE_VIDEOVIEW) {
            View view = getViewAtPosition(position);
            if(view != null) {
                final RelativeLayout videoContainer = (RelativeLayout)view.findViewById(R.id.video_frame);
                final ImageView ivThumb = (ImageView)view.findViewById(R.id.thumbnail);
                final View ivPlay = view.findViewById(R.id.play);
                if(videoContainer != null) {
                    if (videoContainer.getChildCount() > 0) {
                        for (int i = 0; i < videoContainer.getChildCount(); i++) {
                            CustomVideoView vv = (CustomVideoView)videoContainer.getChildAt(i);
                            vv.start();
                            videoContainer.setVisibility(View.VISIBLE);
                            ivThumb.setVisibility(View.GONE);
                            ivPlay.setVisibility(View.GONE);
                        }
                    } else {
                        // Frame and play button stay disabled until the 600 ms reveal after
                        // prepare, which blocks taps during startup.
                        if (videoContainer != null) {
                            videoContainer.setEnabled(false);
                        }
                        if (ivPlay != null) {
                            ivPlay.setEnabled(false);
                        }
                        String key = mMultiPhotoSelectItemList.get(position).getVideoUrl();
                        if(key == null){
                            return false;
                        }

                        File file = VideoDownLoader.getInstance(context).getVideoFileFromDiskCache(ManageSetting.s3urlForKey(context, key));
                        if (file != null && file.exists()) {
                            videoContainer.setVisibility(View.VISIBLE);
                            Uri videoUri = Uri.parse(file.getAbsolutePath());
                            final CustomVideoView videoView = new CustomVideoView(context);

                            int width = videoContainer.getMeasuredWidth();
                            int height = videoContainer.getMeasuredHeight();

                            videoView.setVisibility(View.VISIBLE);
                            videoView.setDataSource(videoUri);
                            // The player is square, with the shorter side of the frame as its
                            // edge: a 1080 x 1500 frame gives 1080 x 1080.
                            int size = width > height ? height : width;
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                            videoContainer.addView(videoView, lp);

                            videoResize(position, videoView);
                            videoView.setIOnVideoViewListener(new CustomVideoView.OnVideoViewListener() {


                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    // Looping is turned on, and the thumbnail is hidden only 600
                                    // ms after start. That delay hands the reveal to mRunnable so
                                    // that stopVideo can cancel it.
                                    mp.setLooping(true);
                                    videoView.start();
                                    videoContainer.setVisibility(View.VISIBLE);
                                    videoView.setVisibility(View.VISIBLE);

                                    mHandler = new Handler();

                                    mRunnable = new Runnable() {
                                        public void run() {
                                            //Image view 숨김처리
                                            ivThumb.setVisibility(View.GONE);
                                            ivPlay.setVisibility(View.GONE);
                                            if (videoContainer != null) {
                                                videoContainer.setEnabled(true);
                                                videoContainer.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if(!pauseVideo(position, -1)){

                                                            if(callBack != null){
                                                                callBack.onItemClicked(position);
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                            if (ivPlay != null) {
                                                ivPlay.setEnabled(true);
                                                ivPlay.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        ivPlay.setVisibility(View.GONE);
                                                        startVideo(position);
                                                    }
                                                });
                                            }
                                        }
                                    };
                                    mHandler.postDelayed(mRunnable, 600);
                                }

                                @Override
                                public void onStop() {
                                }

                                @Override
                                public void onComplete(MediaPlayer mp) {

                                }
                            });

                        } else {
                            // Not cached: videoDownLoad plays the file once it arrives, and only
                            // if this page is still current.
                            videoDownLoad(view, key, position);
                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }

    public void setVisiblePlayBtn(int position, boolean flv){
        // Positions at or past the count are ignored.
        if(!(getCount() > position)){
            return;
        }
        View view = getViewAtPosition(position);
        if(view != null){
            View ivPlay = view.findViewById(R.id.play);
            if(ivPlay != null){
                if(flv){
                    ivPlay.setVisibility(View.VISIBLE);
                }else{
                    ivPlay.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Image and GIF pages have no video frame, so the method returns at once for them. On video
     * pages it stops players, restores the thumbnail and play button, and empties the frame, so
     * the next startVideo builds a new player.
     */
    public void removeVideoView(View v) {
        View videoContainer = v.findViewById(R.id.video_frame);
        final ImageView ivThumb = (ImageView)v.findViewById(R.id.thumbnail);
        final View ivPlay = v.findViewById(R.id.play);

        if(videoContainer == null){
            return;
        }
        RelativeLayout rvContainer = (RelativeLayout)videoContainer;
        for (int i = 0; i < rvContainer.getChildCount(); i++) {

            View vv = rvContainer.getChildAt(i);
            if(vv instanceof CustomVideoView){
                CustomVideoView vvv = (CustomVideoView)vv;
                if(vvv.isPlaying()){
                    vvv.stop();
                }
            }
        }

        ivThumb.setVisibility(View.VISIBLE);
        if(ManageSetting.isAvailableProfileVideoAutoPlay(context)){
            ivPlay.setVisibility(View.GONE);
        }else{
            ivPlay.setVisibility(View.VISIBLE);
        }

        rvContainer.removeAllViews();
        rvContainer.setVisibility(View.GONE);
    }

    /**
     * On each layout change, sets the video surface to a square with the frame's shorter side as
     * its edge, matching the square layout params given when the player was added.
     */
    public void videoResize(final int position, final CustomVideoView videoView){
        videoView.setIOnVideoViewLayoutChangedListener(new CustomVideoView.OnVideoViewLayoutChangedListener() {
            @Override
            public void onLayout(SurfaceHolder holder, boolean changed, int left, int top, int right, int bottom) {
                Log.d("d", "onLayout ");
                if(changed){
                    View view = getViewAtPosition(position);
                    RelativeLayout videoFrame = (RelativeLayout)view.findViewById(R.id.video_frame);
                    if(videoFrame == null){
                        Log.d("d", "onLayout videoFrame null");
                        return;
                    }
                    int parentWidth = videoFrame.getMeasuredWidth();
                    int parentHeight = videoFrame.getMeasuredHeight();
                    Log.d("d", "onLayout videoFrame parentWidth " + parentWidth + " parentHeight " + parentHeight);

                    int size = parentWidth > parentHeight ? parentHeight : parentWidth;
                    Log.d("d", "onLayout videoFrame size " + size);
                    videoView.getHolder().setFixedSize(size, size);
                    Log.d("d","onLayout video video.getWidth() " + videoView.getWidth() + " video.getHeight() " + videoView.getHeight());
                }
            }
        });
    }

    /**
     * Downloads the video with a spinner, then plays it looping in a square the size of the
     * screen's shorter side. If the pager has moved to another page by then, the file is kept in
     * the cache but not played.
     */
    private void videoDownLoad(View view, String key,  final int position){
        if(view == null || key == null){
            return;
        }

		final RelativeLayout videoContainer = (RelativeLayout)view.findViewById(R.id.video_frame);
        final ImageView ivThumb = (ImageView)view.findViewById(R.id.thumbnail);
		final View ivPlay = view.findViewById(R.id.play);
		final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.pb);

		progressBar.setVisibility(View.VISIBLE);
        VideoDownLoader.downLoad(context, key, new VideoDownLoader.VideoDownLoaderCompleteListener() {
            @Override
            public void onResult(boolean result) {

				progressBar.setVisibility(View.GONE);
                if(!result) {
					return;
				}

                File file = VideoDownLoader.getInstance(context).getVideoFileFromDiskCache(ManageSetting.s3urlForKey(context, key));
                if (file != null&&file.exists()) {

					if(position != viewpager.getCurrentItem()){
						return;
					}
					videoContainer.setVisibility(View.VISIBLE);
                    Uri videoUri = Uri.parse(file.getAbsolutePath());
					final CustomVideoView videoView = new CustomVideoView(context);

					int width = context.getResources().getDisplayMetrics().widthPixels;
					int height = context.getResources().getDisplayMetrics().heightPixels;

					videoView.setVisibility(View.VISIBLE);
					videoView.setDataSource(videoUri);
					int size = width > height ? height : width;
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);
					videoContainer.addView(videoView, lp);

					videoView.setIOnVideoViewListener(new CustomVideoView.OnVideoViewListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.setLooping(true);
							videoView.start();
							videoContainer.setVisibility(View.VISIBLE);
							videoView.setVisibility(View.VISIBLE);
							videoContainer.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(!pauseVideo(position, -1)){

										if(callBack != null){
											callBack.onItemClicked(position);
										}
									}
								}
							});
							ivPlay.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ivPlay.setVisibility(View.GONE);
									startVideo(position);
								}
							});

                            // Frame and play button are disabled until the 600 ms reveal below
                            // turns them on again.
                            videoContainer.setEnabled(false);
                            ivPlay.setEnabled(false);

                            mHandler = new Handler();

                            mRunnable = new Runnable() {
                                public void run() {
                                    ivThumb.setVisibility(View.GONE);
                                    ivPlay.setVisibility(View.GONE);
                                    videoContainer.setEnabled(true);
                                    ivPlay.setEnabled(true);

                                }
                            };
                            mHandler.postDelayed(mRunnable, 600);
						}

						@Override
						public void onStop() {

						}

						@Override
						public void onComplete(MediaPlayer mp) {

						}
					});
                }
            }

			@Override
			public void onCancel() {
				progressBar.setVisibility(View.GONE);
			}
		});
    }

	/**
	 * Returns null for positions the pager has not built or has destroyed.
	 */
	public View getViewAtPosition(int position) {
        if(viewMap != null && viewMap.containsKey(position)){
            return viewMap.get(position);
        }else{
            return null;
        }
	}

    public int getAdapterType(){
        return adapterType;
    }

    /**
     * Since getItemPosition returns POSITION_NONE, the notify rebuilds every page. The builder for
     * this position then sees the new value and auto-plays.
     */
    public void setSelectedPosition(int position){
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Shared failure handling in the same form as the GIF page's. Error -2 marks the item at the
     * field position expired; other codes show the default view and a network toast. onError is
     * reported in both cases.
     */
    void onError(View llExpire, View ivThumb, View defaultView, View stateFlagView, int errorCode) {
        if(errorCode == -2){
            llExpire.setVisibility(View.VISIBLE);
            ivThumb.setVisibility(View.GONE);
            stateFlagView.setTag(STATE_EXPIRE);
            mMultiPhotoSelectItemList.get(position).setThumbKey("expired");
            if(mCallback != null){
                mCallback.onUpdate(position);
            }
        }else{
            stateFlagView.setTag(STATE_COMPLETE);
            defaultView.setVisibility(View.VISIBLE);
            Toast.makeText(context, context.getString(R.string.check_network_content_2), Toast.LENGTH_SHORT).show();
        }
        if(mCallback != null){
            mCallback.onError(position, errorCode);
        }
    }

    /**
     * Dismisses the percent dialog. The button listener is cleared first, so cancel cannot fire
     * twice. When hasAnimation is false, the icon fades out, switches to a check mark and fades
     * in, then the box disappears. When it is true, only the box disappears. Both paths end with
     * the view GONE.
     */
    void dismissWithAnimation(final View view, final boolean hasAnimation) {
        final Context context = view.getContext();
        View button = view.findViewById(R.id.view_dontalk_small_download_dialog_button);
        button.setOnClickListener(null);

        final View icon = view.findViewById(R.id.view_dontalk_small_download_dialog_icon);

        if (!hasAnimation) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.dontalk_image_fade_out_with_scale);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    icon.setBackgroundResource(R.drawable.loading_download_check_icon);

                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.dontalk_image_fade_in_with_scale);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Animation a = AnimationUtils.loadAnimation(context, R.anim.dontalk_box_interpolator_disappear);
                            final View d = view.findViewById(R.id.ll_dontalk_small_download_dialog_body);
                            a.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {}

                                @Override
                                public void onAnimationRepeat(Animation animation) {}

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    view.setVisibility(View.GONE);
                                }
                            });
                            d.startAnimation(a);
                        }
                    });
                    icon.startAnimation(anim);
                }
            });
            icon.startAnimation(anim);
        } else {
            Animation a = AnimationUtils.loadAnimation(context, R.anim.dontalk_box_interpolator_disappear);
            final View d = view.findViewById(R.id.ll_dontalk_small_download_dialog_body);
            a.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
            d.startAnimation(a);
        }
    }

	/**
	 * Shows the thumbnail, then loads the original over it. The original is loaded after a failure
	 * as well as after success. itemPosition comes from indexOf, which finds the first equal item.
	 */
	void loadThumbnailImage(final View view, final MultiPhotoSelectItem item) {
		String thumbKey = item.getThumbKey();
		final ImageView ivThumb = (ImageView) view.findViewById(R.id.iv_multiphoto_viewpager_row_thumb);

		View llExpire = view.findViewById(R.id.ll_multiphoto_viwpager_video_row_expire);
		View defaultView = view.findViewById(R.id.view_multiphoto_viewpager_default);

		final View stateFlagView = view.findViewById(R.id.state_flag);
		final int itemPosition = mMultiPhotoSelectItemList.indexOf(item);

		// With no thumbnail key, the method goes straight to the original.
		if (thumbKey == null) {
			loadOriginalImage(view, item);
			return;
		}

		try {
			final View progressBar = view.findViewById(R.id.multiphoto_progress);

			progressBar.setVisibility(android.view.View.VISIBLE);

			String imageUrl = mMultiPhotoSelectItemList.get(position).getImageUrl();
			// The URL comes from the item's image URL, or failing that from the S3 URL of the
			// thumbnail key; a filter image URL overrides both.
			if (imageUrl == null && thumbKey != null && !"no_thumbnail".equals(thumbKey)) {
				imageUrl = ManageSetting.s3urlForKey(context, thumbKey);
			}

			String filterImageUrl = mMultiPhotoSelectItemList.get(position).getFilterImageUrl();
			if(filterImageUrl != null) {
				imageUrl = filterImageUrl;
			}

			ImageWorker.IDownloadDrawableCallback callback = new ImageWorker.IDownloadDrawableCallback() {
				@Override
				public void onSuccess(BitmapDrawable bitmapDrawable, boolean bLoadedFromFile) {
					progressBar.setVisibility(android.view.View.GONE);
					ivThumb.setImageDrawable(bitmapDrawable);
					stateFlagView.setTag(STATE_COMPLETE);

					loadOriginalImage(view, item);
					if (mCallback != null) {
						mCallback.onUpdate(itemPosition);
					}
				}

				@Override
				public void onCacheHitFailed() {
				}

				@Override
				public void onFailure(int errorCode) {
					progressBar.setVisibility(android.view.View.GONE);

					// Error -2 marks both the image and thumbnail keys "expired", so a rebuilt
					// page shows the expiry panel.
					if (errorCode == -2) {
						mMultiPhotoSelectItemList.get(itemPosition).setImageKey("expired");
						llExpire.setVisibility(View.VISIBLE);
						stateFlagView.setTag(STATE_EXPIRE);
						mMultiPhotoSelectItemList.get(itemPosition).setImageKey("expired");
						mMultiPhotoSelectItemList.get(itemPosition).setThumbKey("expired");
						if (mCallback != null) {
							mCallback.onUpdate(itemPosition);
						}
					} else {
						stateFlagView.setTag(STATE_COMPLETE);
					}
					loadOriginalImage(view, item);
					if (mCallback != null) {
						mCallback.onError(itemPosition, errorCode);
					}
				}
			};

			// Tagging the thumbnail view with the URL lets setmaxrixReset reload it from that tag.
			ivThumb.setTag(imageUrl);
			loadImage(view, ivThumb, thumbKey, imageUrl, callback);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();

			if (mCallback != null) {
				mCallback.onError(position, -1);
			}
		}
	}
    /**
     * Loads the full image into the zoomable view. A cached image key goes through loadImage. An
     * image key that is not cached goes through downloadImage, which shows percent progress. With
     * no image key, the URL is used. On success the thumbnail is hidden.
     */
    void loadOriginalImage(View view, MultiPhotoSelectItem item) {
    	final ImgViewTouch image = (ImgViewTouch) view.findViewById(R.id.img_gallery_pager);

		final ImageView ivThumb = (ImageView) view.findViewById(R.id.iv_multiphoto_viewpager_row_thumb);

    	View llExpire = view.findViewById(R.id.ll_multiphoto_viwpager_video_row_expire);
    	final int itemPosition = mMultiPhotoSelectItemList.indexOf(item);

    	final View stateFlagView = view.findViewById(R.id.state_flag);
        final View progressBar = view.findViewById(R.id.multiphoto_progress);

    	ImageWorker.IDownloadDrawableCallback downloadDrawableCallback = new ImageWorker.IDownloadDrawableCallback() {

			@Override
			public void onSuccess(BitmapDrawable bitmap, boolean bLoadedFromFile) {
                progressBar.setVisibility(View.GONE);
				image.setImageDrawable(bitmap);
				ivThumb.setVisibility(View.GONE);
				stateFlagView.setTag(STATE_COMPLETE);
				if(mCallback != null){
					mCallback.onUpdate(itemPosition);
				}
			}

			@Override
			public void onCacheHitFailed() {

			}

			@Override
			public void onFailure(int errorCode) {
                progressBar.setVisibility(View.GONE);
				ivThumb.setVisibility(View.GONE);

	            if(errorCode == -2){

	            	mMultiPhotoSelectItemList.get(itemPosition).setImageKey("expired");

	            	llExpire.setVisibility(View.VISIBLE);
	                stateFlagView.setTag(STATE_EXPIRE);
	                
	                mMultiPhotoSelectItemList.get(itemPosition).setImageKey("expired");
	                mMultiPhotoSelectItemList.get(itemPosition).setThumbKey("expired");
	                
	            	if(mCallback != null){
	            		mCallback.onUpdate(itemPosition);
	            	}
	            }else{
					stateFlagView.setTag(STATE_COMPLETE);
	            }

	            if(mCallback != null){
	        		mCallback.onError(itemPosition, errorCode);
	        	}
			}
		};


        String imageKey = item.getImageKey();
        String imageUrl = item.getImageUrl();
        
        // The URL falls back to the image key's S3 URL, and a filter image URL overrides it, in
        // the same order as for the thumbnail.
        if (imageUrl == null && imageKey != null && !"no_thumbnail".equals(imageKey)) {
            imageUrl = ManageSetting.s3urlForKey(context, imageKey);
        }

		String filterImageUrl = item.getFilterImageUrl();
		
		if(filterImageUrl != null){
			imageUrl = filterImageUrl;
		}

        try{
            if(imageKey != null){
            	if(ImageFetcher.existFileFromImageCache(context, imageKey)){
					loadImage(view, image, imageKey, imageUrl, downloadDrawableCallback);
	            }else{
	            	downloadImage(view, image, item, null);
	            }
            }else{
                loadImage(view, image, imageKey, imageUrl, downloadDrawableCallback);
            }
        }catch(IllegalArgumentException e){
        	e.printStackTrace();
        	
        	if(mCallback != null){
        		mCallback.onError(position, -1);
        	}
        }
    }

	/**
	 * Prefers the S3 key, unless it is "no_thumbnail", and tags the view with it under
	 * dontalk_image_s3key_tag. Otherwise it loads by the second string, named thumbKey, which both
	 * callers fill with a URL, and tags the view with that. With neither, it hides the spinner and
	 * reports error -1.
	 */
	void loadImage(View view, ImageView iv, String imageKey, String thumbKey, ImageWorker.IDownloadDrawableCallback downloadDrawableCallback) {
        final View progressBar = view.findViewById(R.id.multiphoto_progress);
        progressBar.setVisibility(View.VISIBLE);

        if (imageKey != null && !"no_thumbnail".equals(imageKey)) {
            iv.setTag(R.string.dontalk_image_s3key_tag, imageKey);

            ImageFetcher.loadImageWithS3Key(iv, imageKey, -1, -1, false, true, downloadDrawableCallback);

        } else if (thumbKey != null) {
            iv.setTag(thumbKey);
            ImageFetcher.loadImageWithUrl(iv, thumbKey, -1, -1, false, downloadDrawableCallback);

        } else {
            progressBar.setVisibility(View.GONE);
            if(mCallback != null){
                mCallback.onError(position, -1);
            }
        }

	}

  /**
   * Downloads the original image through ImageDownloadManager and shows a percent dialog. Its
   * cancel button stops the download by image key. The result is decoded from the file path, and
   * onUpdate runs after every completion.
   */
  void downloadImage(View view, final ImgViewTouch image, final MultiPhotoSelectItem item, View.OnTouchListener touchListener) {

    	View llExpire = view.findViewById(R.id.ll_multiphoto_viwpager_row_expire);
    	View defaultView = view.findViewById(R.id.view_multiphoto_viewpager_default);

    	final View stateFlagView = view.findViewById(R.id.state_flag);
    	final int itemPosition = mMultiPhotoSelectItemList.indexOf(item);
    	final ImageView ivThumb = (ImageView)view.findViewById(R.id.iv_multiphoto_viewpager_row_thumb);
        final View percentProgressBarLayout = view.findViewById(R.id.dontalk_small_download_dialog_body);
        final ProgressBar percentProgressBar = (ProgressBar)percentProgressBarLayout.findViewById(R.id.progress_dontalk_small_download_dialog_progressbar);
        percentProgressBar.setMax(100);
        percentProgressBar.setProgress(0);
        final TextView percentTextView = (TextView)percentProgressBarLayout.findViewById(R.id.tv_dontalk_small_download_dialog_percent);

        percentProgressBarLayout.findViewById(R.id.view_dontalk_small_download_dialog_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = item.getImageKey();
                ImageDownloadManager.inst().stop(key);
                dismissWithAnimation(percentProgressBarLayout, true);
            }
        });

        String key = item.getImageKey();
        percentProgressBarLayout.setVisibility(View.VISIBLE);

        ImageDownloadManager.inst().start(context, key, new FileDownloader.IOnFileDownLoaderCallback() {
            @Override
            public void onProgress(float percent) {

				// The percent arrives as a fraction and is truncated: 0.427 shows as 42%.
				int temp = (int) (percent * 100);

			    percentProgressBar.setIndeterminate(false);
                percentProgressBar.setMax(100);
			    percentProgressBar.setProgress(temp);
			    percentTextView.setText(temp + "%");
            }

            @Override
            public void onError(int i) {
                // Error and cancel both drop the thumbnail and show the default view; the page is
                // not marked expired.
                dismissWithAnimation(percentProgressBarLayout, true);
                ivThumb.setVisibility(View.GONE);
                defaultView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled() {
                dismissWithAnimation(percentProgressBarLayout, true);
                ivThumb.setVisibility(View.GONE);
                defaultView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete(String filePath) {

                dismissWithAnimation(percentProgressBarLayout, false);

                // A missing path, a missing file or a failed decode each mark the page expired;
                // only a decoded bitmap marks it complete.
                if(filePath == null){
                    llExpire.setVisibility(View.VISIBLE);
                    stateFlagView.setTag(STATE_EXPIRE);
                }else{

                    File file = new File(filePath);
                    if(file.exists()){
                        Bitmap temp = ImageUtils.getBitmapFromFilePath(context, file.getAbsolutePath());

                        if(temp != null){
                            ivThumb.setVisibility(View.GONE);
                            stateFlagView.setTag(STATE_COMPLETE);
                            image.setImageBitmap(temp);
                        }else {
                            llExpire.setVisibility(View.VISIBLE);
                            stateFlagView.setTag(STATE_EXPIRE);
                        }
                    }else{
                        llExpire.setVisibility(View.VISIBLE);
                        stateFlagView.setTag(STATE_EXPIRE);
                    }
                }

                if(mCallback != null){
                    mCallback.onUpdate(itemPosition);
                }

            }
        });
    }

    /**
     * Listener for page-level events. onError and onUpdate carry the item position. onPlay and
     * onDownload carry a file path, which is null when a GIF page is auto-played.
     */
    public interface IOnMultiPhotoSelectListener{
        void onError(int pos, int errorCode);
        void onUpdate(int pos);
        void onPlay(View view, int pos, String thumbPath);
        void onStop(View view, int pos);
        void onDownload(int pos, String key, String thumbPath);
    }
}
