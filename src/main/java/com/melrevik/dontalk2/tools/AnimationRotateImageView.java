/*
 * Builds a combined rotate-and-scale animation for an ImageView that turns its picture by a
 * quarter turn. Callers first set a rotate and a scale animation, or let the view build defaults,
 * and may supply the decode options of the current and rotated bitmaps beforehand. addAnimationSet
 * then merges them into one linear 200 ms set that keeps its end state. animationClear cancels and
 * drops all of it so the view can be reused.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class AnimationRotateImageView extends ImageView{

	/**
	 * Created lazily by addAnimationSet and discarded by animationClear; reached through the
	 * getter and setter.
	 */
	private AnimationSet animationSet;
	private ScaleAnimation scaleAnimation;
	private RotateAnimation rotateAnimation;
	/**
	 * Decode options of the bitmap now shown and of the bitmap after rotation; only their outWidth
	 * is read, to size the default scale animation.
	 */
	private BitmapFactory.Options nowBitmapOptions;
	private BitmapFactory.Options rotateBitmapOpttions;
	/**
	 * Duration in milliseconds for every animation the view builds, and forced onto the whole set.
	 */
	public final int ANIMATION_DURATION_TIME = 200;
	
	
	public AnimationRotateImageView(Context context) {
		super(context);
		
	}
	
	public AnimationRotateImageView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public AnimationRotateImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	/**
	 * Call after addRotateAnimation and/or addScaleAnimation: only the ones already set are added,
	 * so with neither set the returned set is empty. Calling it again before animationClear adds
	 * the current animations to the existing set once more.
	 */
	public AnimationSet addAnimationSet(){
		if(getAnimationSet() == null){
			// The true argument makes the children share the set's interpolator, so the linear
			// interpolator below applies to both.
			setAnimationSet(new AnimationSet(true));
		}
		if(rotateAnimation != null){
			getAnimationSet().addAnimation(rotateAnimation);
		}
		if(scaleAnimation != null ){
			getAnimationSet().addAnimation(scaleAnimation);
		}
		//회전만을 할때가 아닐때 애니메이션의 속도가 일정해야한다.
		getAnimationSet().setInterpolator(new LinearInterpolator());
		getAnimationSet().setDuration(ANIMATION_DURATION_TIME); //진행 시간은 동일하다. 이미지의 크기가 변하는 부분에 대해서도 고려를 해야한다
		getAnimationSet().setFillAfter(true);
		return getAnimationSet();
	}
	
	public void setNowBitmapOptions(BitmapFactory.Options options){
		this.nowBitmapOptions = options;
	}
	
	public void setRotateBitmapOpts(BitmapFactory.Options options){
		this.rotateBitmapOpttions = options;
	}
	
	/**
	 * A null argument builds the default, a 0 to 90 degree turn about the view's center; any other
	 * argument is stored as given.
	 */
	public void addRotateAnimation(RotateAnimation animation){
		if(animation == null){
			RotateAnimation rotateAnimation = new RotateAnimation(0, 90,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setInterpolator(new LinearInterpolator()); // 인터폴레이터가 없다면 애니메이션은 가속되거나 감속된다.
			rotateAnimation.setDuration(ANIMATION_DURATION_TIME); //진행 시간은 동일하다. 이미지의 크기가 변하는 부분에 대해서도 고려를 해야한다
			rotateAnimation.setFillAfter(true);
			this.rotateAnimation = rotateAnimation;
		}else{
			this.rotateAnimation = animation;
		}
	}
	
	public void addScaleAnimation(ScaleAnimation animation){
		// 회전 후 비트맵 너비와 현재 비트맵 너비의 비율로 크기를 조절한다.
		if(animation == null){
			// With neither size option set, the scale stays at 1.0 on both axes, so the set only
			// rotates. On the other path, setNowBitmapOptions and setRotateBitmapOpts must both
			// have been called first.
			if(nowBitmapOptions == null && rotateBitmapOpttions == null){
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setInterpolator(new LinearInterpolator());
				scaleAnimation.setDuration(ANIMATION_DURATION_TIME);
				scaleAnimation.setFillAfter(true);
				this.scaleAnimation = scaleAnimation;
			}else{
				// For example, a rotated width of 300 and a current width of 600 give 0.5, so the
				// view shrinks from full size to half on both axes about its center.
				float ratio = (float)rotateBitmapOpttions.outWidth /(float)nowBitmapOptions.outWidth;
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, ratio, 1.0f, ratio, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setInterpolator(new LinearInterpolator());
				scaleAnimation.setDuration(ANIMATION_DURATION_TIME);
				scaleAnimation.setFillAfter(true);
				this.scaleAnimation = scaleAnimation;
			}
		}else{
			this.scaleAnimation = animation;
		}
	}
	
	
	//이미지뷰는 재사용이 가능함으로 사용후 초기화 하는 메소드를 만든다.
	public void animationClear(){
		// Each animation is cancelled and reset before being dropped, and the bitmap options are
		// cleared too, so the next rotation starts fresh and not from a stale scale ratio.
		if(rotateAnimation != null){
			rotateAnimation.cancel();
			rotateAnimation.reset();
			rotateAnimation = null;
		}
		if(scaleAnimation != null){
			scaleAnimation.cancel();
			scaleAnimation.reset();
			scaleAnimation = null;
		}
		if(getAnimationSet() != null){
			getAnimationSet().cancel();
			getAnimationSet().reset();
			setAnimationSet(null);
		}
		this.nowBitmapOptions = null;
		this.rotateBitmapOpttions = null;
	}
	
	public AnimationSet getAnimationSet() {
		return animationSet;
	}

	public void setAnimationSet(AnimationSet animationSet) {
		this.animationSet = animationSet;
	}
	
	/**
	 * Steps an angle a quarter turn forward: 0 to 90, 90 to 180, 180 to 270, 270 to 0. Any other
	 * value, such as 45 or 360, is returned unchanged.
	 */
	public int getChangeRotate(int rotate){
		if(rotate == 0)
			rotate = 90;
		else if(rotate == 90)
			rotate = 180;
		else if(rotate == 180)
			rotate = 270;
		else if(rotate == 270)
			rotate = 0;
		return rotate;
	}
	
	
		
}
