/*
 * A view that draws one drawable stretched to its measured size and spins itself around its centre
 * with a RotateAnimation. Attributes read in init set the rotation angles, the repeat settings and
 * the drawable. Attaching to a window, becoming visible or calling setVisibility with VISIBLE
 * starts the spin. Detaching or hiding stops it and clears the view's animation.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.melrevik.dontalk2.R;

public class CustomCircleProgressBar extends View {
	final String TAG = "CustomCircleProgressBar";

    /**
     * Drawn in onDraw. When it is null, nothing is drawn and AT_MOST measuring yields 0.
     */
    Drawable mBackground;
	Context mContext;
	int mDuration = 1000;
	int mDelay = 0;
	int mFromDegrees = 0;
	int mToDegrees = 360;
	boolean mRepeat = true;
	int mRepeatCount = 1;
	
	public CustomCircleProgressBar(Context context) {
		this(context, null);
		this.mContext = context;

	}
	public CustomCircleProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 6);
		this.mContext = context;
	}
	public CustomCircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		// init reads attributes through mContext, so the field must be set before this call.
		init(attrs, defStyle);
	}
	
	void init(AttributeSet attrs, int defStyle)
	{
	    final TypedArray a = mContext.obtainStyledAttributes(
	            attrs, R.styleable.CustomCircleProgressBar, defStyle, R.style.CustomCircleProgressBar);
	    
	    // The first argument of each call is an index into the styleable array; the second is the
	    // default used when the attribute is absent.
	    mDuration = a.getInteger(2, 1000);
	    mDelay = a.getInteger(1, 0);
	    mFromDegrees = a.getInteger(3, 0);
	    mToDegrees = a.getInteger(7, 360);
	    mRepeat = a.getBoolean(4, true);
	    mRepeatCount = a.getInteger(5, 1);
	    
	    // The drawable attribute must resolve to a BitmapDrawable, or the cast throws
	    // ClassCastException.
	    if( a.getDrawable(0) != null )
	    	mBackground = (BitmapDrawable)a.getDrawable(0);

	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int mWidth = 0, mHeight = 0;
        
        // Case 0 is the value of MeasureSpec.UNSPECIFIED. Under AT_MOST the drawable's intrinsic
        // size is used even if it exceeds the limit; for example, a 48-pixel bitmap in a 100-pixel
        // limit measures 48.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
        case MeasureSpec.EXACTLY:
            mWidth = MeasureSpec.getSize(widthMeasureSpec);
            break;
        case MeasureSpec.AT_MOST:
        	if( mBackground != null )
        		mWidth = mBackground.getIntrinsicWidth();
            break;
        case 0:
            mWidth = MeasureSpec.getSize(widthMeasureSpec);
            break;
        }
        
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
        case MeasureSpec.EXACTLY:
            mHeight = MeasureSpec.getSize(heightMeasureSpec);
            break;
        case MeasureSpec.AT_MOST:
        	if( mBackground != null )
        		mHeight = mBackground.getIntrinsicHeight();
            break;
        case 0:
            mHeight = MeasureSpec.getSize(heightMeasureSpec);
            break;
        }
        
        setMeasuredDimension(mWidth, mHeight);
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw background
        super.onDraw(canvas);
        if( mBackground != null )
        {
    		// Bounds are reset on every draw to the measured size, so the drawable is scaled to
    		// fill the whole view.
    		Rect bound = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
    		mBackground.setBounds(bound);
    		mBackground.draw(canvas);
        }
    }
    
	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
		animationStop();
		
		// Clearing the callback removes the drawable's link back to this view once it leaves the
		// window.
		if( mBackground != null ) mBackground.setCallback(null);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		animationStart();
	}
	
    Animation getRotateAnimation()
    {
    	// Pivot values of 0.5 relative to self put the rotation centre in the middle of the view.
    	// By default it turns from 0 to 360 degrees.
    	RotateAnimation animation = new RotateAnimation(mFromDegrees,  mToDegrees,
    		       Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	// With mRepeat set, the rotation repeats forever. Otherwise it repeats mRepeatCount extra
    	// times, so the default of 1 plays two turns in total.
    	if( mRepeat )
        	animation.setRepeatCount(Animation.INFINITE);
    	else
    		animation.setRepeatCount(mRepeatCount);
    	
    	animation.setRepeatMode(Animation.RESTART);
    	// Each turn lasts a fixed 1000 ms, and the linear interpolator keeps the speed constant.
    	animation.setDuration(1000);
    	animation.setInterpolator(mContext, android.R.anim.linear_interpolator);

    	return animation;
    }
    
	void animationStop()
	{
    	// Cancelling and then detaching the animation lets invalidate redraw the view unrotated.
    	if( getAnimation() != null )
    	{
    		getAnimation().cancel();
    		setAnimation(null);
    	}
			
		invalidate();
	}
	
	void animationStart()
	{
		// A hidden or gone view does not start spinning; the visibility hooks below start it once
		// it is shown.
		if ( getVisibility() != VISIBLE ) return;
		
		// 기존 애니메이션을 정리한 뒤 새로 시작한다.
    	if( getAnimation() != null )
    	{
    		animationStop();
    		setAnimation(null);
    	}
    	
    	// A new animation object is built on every start, so the current attribute values are
    	// always the ones applied.
    	setAnimation(getRotateAnimation());
    	getAnimation().start();
	}

	@Override
    public void setVisibility(int visibility) {

        // Acts only on a real change, so setting the same visibility again does not restart the
        // rotation.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (visibility != VISIBLE) {
    			animationStop();
            } else {

    			animationStart();
            }
        }
    }
    

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE) {
			animationStop();
        } else {
			animationStart();
        }
    }

    @Override
    public void setBackground(Drawable background) {
    	// Only stores the drawable; it triggers no relayout or redraw, so the change shows at the
    	// next measure or draw.
    	mBackground = background;
    }
}
