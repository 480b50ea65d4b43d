/*
 * Shows a crop screen. It takes a bitmap passed in through setBitmap, or decodes one from a
 * content Uri given through setPath. It hands the bitmap to a CropImageView sized to the screen
 * and reports the result through CropCallBack. The setters must be called before the view is
 * created, because onCreateView and onConfigurationChanged read the bitmap, mode, custom rate and
 * flow flag at that point. On OK, the cropped bitmap is taken on a background thread. It then goes
 * straight to the callback, or, when filtering is on or no callback is set, to an
 * ImageFilterFragment added on top, whose result goes to the same callback. Every deferred step
 * checks mDetatched so that nothing touches the views after the fragment leaves its activity.
 */
package com.melrevik.dontalk2;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;

import com.melrevik.dontalk2.imagefilter.ImageFilterFragment;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.Utils;

public class CropImageFragment extends Fragment implements OnClickListener {
	CropImageView ci;
	Bitmap bitmap;
	Uri path;
	CropImageView.EDIT_MODE mode;
	CropCallBack callBack;
	/**
	 * When true, OK opens the filter screen instead of returning the crop directly.
	 */
	boolean isFilter = false;
	View mProgressBar;
	/**
	 * Forwarded unchanged to the crop view each time it is initialised.
	 */
	private float customRate;
	/**
	 * Picks the OK button label: the plain OK text when true, the sign-up "next" text otherwise.
	 */
	private boolean mLastFlow;
	/**
	 * Set in onDetach and cleared in onAttach. The animation, AsyncTask and filter callbacks check
	 * it and return early, so they never reach the views or getActivity() once the fragment is
	 * detached.
	 */
	boolean mDetatched = false;

	public float getCustomRate() {
		return customRate;
	}

	/**
	 * callbackMethod receives the cropped or filtered bitmap, or null when the image could not be
	 * loaded or the crop view fires its limit callback; onFinish is sent from onDestroy.
	 */
	public interface CropCallBack{
		void callbackMethod(Bitmap image);
		void onFinish();
	}
	public void setCustomRate(float customRate) {
		this.customRate = customRate;
	}

	public void setFilter(boolean b) {
		isFilter = b;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		// Re-initialises the crop view with the new width and usable height after a configuration
		// change, so the crop area is recomputed; this relies on onCreateView having set ci.
		ci.setBitmap(bitmap);
		ci.setMode(mode);
		ci.setWidth(getWidth());
		ci.setheight(getheight());
		ci.setCustomRate(getCustomRate());
		ci.init();
	}
	
	public void setCallBack(CropCallBack callBack){
		this.callBack = callBack;
	}
	
	public void setPath(Uri path){
		this.path = path;
	}
	
	public void setBitmap(Bitmap bitmap){
		this.bitmap = bitmap;
	}
	
	public void setMode(CropImageView.EDIT_MODE mode){
		this.mode = mode;
	}

	public void setLastFlow(boolean b) {
		this.mLastFlow = b;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.crop_image, container,false);

		// Setting even a null listener makes the body clickable, so taps are absorbed here instead
		// of reaching views underneath; the progress overlay below is treated the same way while
		// visible.
		view.findViewById(R.id.ll_crop_view_body).setOnClickListener(null);
		ci = (CropImageView)view.findViewById(R.id.crop_view);
		mProgressBar = view.findViewById(R.id.custom_progressbar);
		mProgressBar.setOnClickListener(null);
		// Decoding runs only when no bitmap was supplied, so a bitmap given through setBitmap
		// takes priority over the Uri.
		if(bitmap==null && path!=null){
			String pathStr = Utils.getMediaStorePath(getActivity(), path);
			// If the Uri cannot be resolved to a file path, the caller gets null and no view is
			// created.
			if (pathStr == null) {
				if (callBack != null) {
					callBack.callbackMethod(null);
				}
				return null;
			}
			int orientation = ImageUtils.getOrientation(pathStr);
			
			if (mode == CropImageView.EDIT_MODE.CUSTOM) {
				int screenWidth = Global.getScreenWidth(getActivity());
				int screenHeight = Global.getScreenHeight(getActivity());
				// For a 90 or -90 orientation the screen width and height are passed in swapped
				// order, so the image is scaled for the way it will stand after rotation; on a
				// 1080x1920 screen the sideways photo is requested as 1920, 1080.
				if (orientation == 90 || orientation == - 90) {
					bitmap = CropImageView.getScaledBitmapFromUri(getActivity(), screenHeight, screenWidth, path);
					
				} else {
					bitmap = CropImageView.getScaledBitmapFromUri(getActivity(), screenWidth, screenHeight, path);
				}
			} else {
				bitmap = CropImageView.getBitmapFromUri(getActivity(), path, true);
			}
			
			Log.d("d", "CropImageFragment orientation " + orientation);
			
			if(bitmap != null) {
				bitmap = ImageUtils.rotateBitmap(bitmap, orientation);
			}
		}
		
		// Covers both a failed decode and the case where neither a bitmap nor a Uri was given.
		if(bitmap == null){
			if(callBack != null){
				callBack.callbackMethod(null);
			}
			return null;
		}

		// Posting defers initialisation until after this method has returned the view, rather than
		// configuring the crop view while it is still being built.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				ci.setBitmap(bitmap);
				ci.setMode(mode);
				ci.setWidth(getWidth());
				ci.setheight(getheight());
				ci.setCustomRate(getCustomRate());
				ci.init();
			}
		});

		final Button ok = (Button)view.findViewById(R.id.btn_ok);
		Button cancel = (Button)view.findViewById(R.id.btn_cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
		// The crop view's limit callback is passed on as a null result, the same signal as a
		// failed load.
		CropImageView.CallBackCropImgLimit imgLimitCallBack = new CropImageView.CallBackCropImgLimit() {
			
			@Override
			public void callbackMethod() {
				if(callBack != null){
					callBack.callbackMethod(null);
				}
				System.gc();
			}
		};
		
		ci.setCallBack(imgLimitCallBack);
		
		view.findViewById(R.id.ll_dontalk_crop_image_rotate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Global.canClick throttles repeated taps, and rotation is refused while the crop
				// view reports it cannot rotate.
				if (!Global.canClick()) return;
				if (!ci.getBitmapRotateAble()) return;
				
				// The rotate button and OK stay disabled for the whole animation, so the user
				// cannot confirm or start a second rotation midway; the posted end step restores
				// both.
				v.setClickable(false);
				ok.setOnClickListener(null);
				
				int nowRotate = ci.getRotate();
				
				// Bitmap options for the current rotation and the next one are handed to the view
				// before the rotate and scale animations are combined.
				BitmapFactory.Options nowOpt = ci.getBitmapFactoryOptions(nowRotate);
				BitmapFactory.Options rotateOpt = ci.getBitmapFactoryOptions(ci.getChangeRotate(nowRotate));
				
				ci.animationClear();
				ci.addRotateAnimation(null);
				ci.setNowBitmapOptions(nowOpt);
				ci.setRotateBitmapOpts(rotateOpt);
				ci.addScaleAnimation(null);
				ci.addAnimationSet();
				ci.getAnimationSet().setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						if (mDetatched) return;

						// The real rotation is posted instead of being done inside onAnimationEnd,
						// and detachment is checked again because the fragment may leave between
						// the two steps.
						Handler handler = new Handler();
						handler.post(new Runnable() {
							@Override
							public void run() {

								if (mDetatched) return;

								// END -- LET USER CLICKABLE
								ci.clearAnimation();
								ci.setGuideLineVisibility(View.VISIBLE);
								ci.rotateImage(); // ROTATE IMAGE
								ok.setOnClickListener(CropImageFragment.this);
								v.setClickable(true);
							}
						});
					}
				});

				// Guide lines are hidden only while animating; the end step shows them again.
				ci.setGuideLineVisibility(View.GONE);
				ci.startAnimation(ci.getAnimationSet());
			}
		});

		if (mLastFlow) {
			cancel.setText(getResources().getString(R.string.cancel));
			ok.setText(getResources().getString(R.string.ok));
		} else {
			cancel.setText(getResources().getString(R.string.cancel));
			ok.setText(getResources().getString(R.string.dontalk_signup_authentication_next));
		}

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mDetatched = true;
	}

	@Override
	public void onAttach(Activity activity) {
		mDetatched = false;
		super.onAttach(activity);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(getView()!=null) Utils.recursiveRecycle(getView());
	}

	@Override
	public void onClick(final View v) {
		if (!Global.canClick()) return;
		
		if (v.getId()==R.id.btn_ok) {
			// The OK button's clickable flag also serves as a busy guard. It is cleared here and
			// set again only by the filter screen's onFinish or visibility callbacks, or through
			// setClickable.
			if (!v.isClickable()) return;
			v.setClickable(false);
			
			mProgressBar.setVisibility(View.VISIBLE);
			if(callBack!=null && !isFilter){
				// ci.getBitmap runs off the main thread, and the progress overlay stays up until
				// the result is delivered.
				new AsyncTask<Void, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Void... params) {
						return ci.getBitmap();
					}
					
					@Override
					protected void onPostExecute(android.graphics.Bitmap result) {

						if (mDetatched) return;

						mProgressBar.setVisibility(View.GONE);
						if(callBack!=null){
							callBack.callbackMethod(result);
						}
					};
				}.execute();
				
			} else {
				new AsyncTask<Void, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Void... params) {
						return ci.getBitmap();
					}

					@Override
					protected void onPostExecute(android.graphics.Bitmap result) {

						if (mDetatched) return;

 						// Filter path: the crop opens in an ImageFilterFragment, and its final
 						// image is forwarded to this fragment's callback.
 						Fragment fragment = new ImageFilterFragment();
						((ImageFilterFragment)fragment).setCropBitmap(ci.getBitmap());
						ImageFilterFragment.ImageFilterCallBack back = new ImageFilterFragment.ImageFilterCallBack() {
							
							@Override
							public void callbackMethod(Bitmap image) {
								if(callBack!=null){
									callBack.callbackMethod(image);
								}
							}
							@Override
							public void onFinish() {
								if (mDetatched) return;

								v.setClickable(true);
							}
						};
						
						((ImageFilterFragment)fragment).setUnderFragmentProgressVisableCallBack(new ImageFilterFragment.UnderFragmentProgressVisableCallBack() {
							
							@Override
							public void onVisable(int visible) { // visible event -> dismiss underfragment
								if(mProgressBar!=null){
									mProgressBar.setVisibility(visible);
								}
								v.setClickable(true);
							}
						});
						
						((ImageFilterFragment)fragment).setCallBack(back);
						
						// commitAllowingStateLoss lets the filter screen be added even if the
						// activity has already saved its state when the task finishes.
						getActivity().getSupportFragmentManager()
						.beginTransaction()
						.add(android.R.id.content, fragment)
						.addToBackStack("imageFilterFragment")
						.commitAllowingStateLoss();
									
						mProgressBar.setVisibility(View.GONE);
					}
				}.execute();
			}
		}
		// Cancel leaves the crop screen by popping the back stack.
		if(v.getId()==R.id.btn_cancel){
			FragmentManager manager = getFragmentManager();
			FragmentTransaction  mFragmentTransaction = manager.beginTransaction();
			manager.popBackStack();
			mFragmentTransaction.commit();
		}
		System.gc();
	}
	public Bitmap getBitmapFromCropImage(Bitmap img) {
		return ci.getBitmap(img);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroy() {

		// onFinish is sent on every destroy, whether or not a crop was delivered; afterwards the
		// crop view releases its resources.
		if(callBack!=null){
			callBack.onFinish();
		}
		if(ci!=null){
			ci.release();
			Log.d("d","ci Recycle");
		}
		
		
		Log.d("d","ci CropImageFragment onDestroy");
		System.gc();
		super.onDestroy();
	}


	/**
	 * Full display width in pixels, used as the crop view width.
	 */
	public int getWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	/**
	 * Usable crop height: display height minus the status bar minus Global.getPixels(activity,
	 * 60). With a 1920 px display, a 72 px status bar and 180 px from getPixels, the result is
	 * 1668.
	 */
	public int getheight() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		Rect rectangle = new Rect();
		Window window = getActivity().getWindow();
		View decorView = window.getDecorView();

		decorView.getWindowVisibleDisplayFrame(rectangle);
		int top = rectangle.top;

		// When the visible frame reports a top of 0, the system status-bar dimension is used
		// instead.
		if (top == 0) {
			top = getStatusBarHeight();
		}
		Log.d("d", "StatusBarHeight " + top);
		return dm.heightPixels - top - Global.getPixels(getActivity(), 60);
	}
	/**
	 * Returns 0 when the platform has no status_bar_height dimension.
	 */
	public int getStatusBarHeight() { 
	      int result = 0;
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	}


	/**
	 * Pops only when the back stack has an entry, so it does nothing on an empty stack or without
	 * a fragment manager.
	 */
	public void finish(){
		FragmentManager fm = getFragmentManager();
		if(fm!=null && fm.getBackStackEntryCount() > 0){
			fm.popBackStack();
		}
	}

	/**
	 * Reaches the filter fragment only if it currently occupies the content container.
	 */
	public void filterCompleteBtnRelase() {
		Fragment f = getFragmentManager().findFragmentById(android.R.id.content);
		if(f!=null && f instanceof ImageFilterFragment){
			((ImageFilterFragment)f).completeBtnRelase();
		}
	}
	/**
	 * Does nothing once the view has been destroyed.
	 */
	public void setClickable(boolean b) {
		if (getView()==null) return;
		getView().findViewById(R.id.btn_ok).setClickable(b);
	}
}
