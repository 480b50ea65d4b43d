/*
 * Shows a picture passed to setCropBitmap and lets the user pick one of the GPUImageFilterTools
 * looks from a row of filtered thumbnails. The result goes to an ImageFilterCallBack. onCreateView
 * only inflates the layout and registers a global layout listener. That listener waits until the
 * main ImageView has a measured size, scales the source to fit it, then builds the thumbnail row.
 * Thumbnails render one by one in an AsyncTask and appear on the UI thread. Tapping one previews
 * its filter on the scaled copy and records the position in filterNum. Save applies that filter to
 * the full-size source, or returns the source unchanged for position 0.
 */
package com.melrevik.dontalk2.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.tools.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImage.ResponseListener;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class ImageFilterFragment extends Fragment implements OnClickListener {

	/**
	 * callbackMethod receives the saved bitmap, or orgBitmap as it is when setup is skipped.
	 * onFinish is called from onDestroy.
	 */
	public interface ImageFilterCallBack {
		public void callbackMethod(Bitmap result);

		public void onFinish();
	}

	/**
	 * returnBitmap calls onVisable with View.VISIBLE so the host can show its own progress view
	 * while the result is made.
	 */
	public interface UnderFragmentProgressVisableCallBack {
		public void onVisable(int visable);
	}

	ImageFilterCallBack callBack;
	UnderFragmentProgressVisableCallBack underFragmentProgressVisableCallBack;
	/**
	 * One entry per thumbnail, in filter order, so a position here matches the FilterList position
	 * and the view's tag.
	 */
	ArrayList<FilterViewData> filterViewDataList = new ArrayList<FilterViewData>();
	/**
	 * Position of the filter last shown in the main view; 0 means the unfiltered source. It is set
	 * when a preview result arrives, not when the thumbnail is tapped.
	 */
	int filterNum = 0;
	GPUImageFilterTools.FilterList filters;
	Bitmap orgBitmap;
	/**
	 * The source scaled to the main ImageView; it is used for previews. Because onGlobalLayout
	 * checks it for null, setup can run only while it is still unset.
	 */
	Bitmap reSizeBitmap;
	private View filterMainView;
	private ImageView filterMainImageView;
	/**
	 * Starts as 60 and is converted once to pixels in onGlobalLayout. The thumbnail, column and
	 * row sizes are all derived from it.
	 */
	int thumbnailSize = 60;
	/**
	 * Busy flag for previews. A runnable is added when a render starts and removed when its result
	 * arrives, and thumbnail taps are ignored while the list is not empty.
	 */
	ArrayList<Runnable> runnableList = new ArrayList<Runnable>();

	/**
	 * Runs on each layout pass until it removes itself. If a source bitmap exists, the view exists
	 * and nothing is built yet, it waits for a measured size and then builds everything. Otherwise
	 * it pops the fragment when there is no callback, or passes orgBitmap straight to the
	 * callback.
	 */
	ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {

			if (orgBitmap != null && filterMainImageView != null
					&& reSizeBitmap == null) {
				if (filterMainImageView.getMeasuredWidth() != 0
						&& filterMainImageView.getMeasuredHeight() != 0) {
					// Previews use this view-sized copy to keep rendering small; the full-size
					// orgBitmap is kept for Save.
					reSizeBitmap = ImageUtils.setBitmapResizeImg(orgBitmap,
							filterMainImageView.getMeasuredWidth(),
							filterMainImageView.getMeasuredHeight());

					filterMainImageView.setImageBitmap(reSizeBitmap);

					filters = GPUImageFilterTools
							.Filter(getActivity());

					// getdp multiplies by screen density, so at density 2.0 the thumbnail size
					// goes from 60 to 120 pixels. This runs once because the listener is removed
					// below.
					thumbnailSize = (int) getdp(thumbnailSize);

					// A single center-cropped square, thumnailW_H pixels on each side, is the
					// shared input for every filtered thumbnail.
					int thumnailW_H = Global.getPixels(getActivity(), 36);
					Bitmap reSizeBitmapThumnail = ThumbnailUtils
							.extractThumbnail(reSizeBitmap, thumnailW_H,
									thumnailW_H, 1);
					setFilterThumbnail(filterMainView, reSizeBitmapThumnail);

				} else {
					// The view is not measured yet. Returning here keeps the listener registered,
					// so a later layout pass tries again.
					return;
				}
			} else {
				// No popBackStack here means the fragment stays open; instead the callback gets
				// orgBitmap as it stands, which may be null.
				if(callBack == null){
					
					getActivity().getSupportFragmentManager().popBackStack();
					
				}else{
					if (orgBitmap != null) {
						callBack.callbackMethod(orgBitmap);
					} else {
						callBack.callbackMethod(null);
					}
				}
			}
			// Removing the listener stops setup from running twice. The method was renamed at
			// JELLY_BEAN, so older releases need the deprecated name.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				filterMainImageView.getViewTreeObserver()
						.removeOnGlobalLayoutListener(this);
			} else {
				filterMainImageView
						.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
			}

		}
	};

	public void setCallBack(ImageFilterCallBack callBack) {
		this.callBack = callBack;
	}

	public void setUnderFragmentProgressVisableCallBack(
			UnderFragmentProgressVisableCallBack underFragmentProgressVisableCallBack) {
		this.underFragmentProgressVisableCallBack = underFragmentProgressVisableCallBack;
	}

	/**
	 * Must be called before the first layout pass, because setup reads orgBitmap there.
	 */
	public void setCropBitmap(Bitmap bitmap) {
		this.orgBitmap = bitmap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		filterMainView = inflater.inflate(R.layout.imagefilter, container,
				false);
		// setOnClickListener marks the root clickable even with a null listener, so taps on empty
		// areas do not reach views underneath.
		filterMainView.setOnClickListener(null);

		filterMainView.findViewById(R.id.button_save).setOnClickListener(this);
		filterMainView.findViewById(R.id.btnFilterCancel).setOnClickListener(this);
		filterMainImageView = (ImageView) filterMainView
				.findViewById(R.id.filterMainImageView);

		// Setup is deferred to this listener because the ImageView has no size until it has been
		// measured.
		filterMainImageView.getViewTreeObserver().addOnGlobalLayoutListener(
				onGlobalLayoutListener);
 
		return filterMainView;
	}

	/**
	 * Converts a dp value to pixels by multiplying by display density; for example, 60 at density
	 * 1.5 gives 90.
	 */
	public float getdp(float px) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(
				metrics);
		float dpi = metrics.density;
		return px * dpi;
	}

	/**
	 * Builds one column per filter, a thumbnail above its name, in filters order. Every thumbnail
	 * starts hidden with the unfiltered square, then an AsyncTask renders each filtered version.
	 * Needs filters and thumbnailSize to be set first, as onGlobalLayout does.
	 */
	public void setFilterThumbnail(View imageFilterView, final Bitmap filterBitmap) {

		LinearLayout filterLayout = (LinearLayout) imageFilterView
				.findViewById(R.id.thumbnail_HorizontalScrollView_layout);
		// The row is twice the thumbnail size tall to fit the image and its label; 120 px
		// thumbnails give a 240 px row.
		LayoutParams temp = new LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, thumbnailSize * 2);
		filterLayout.setLayoutParams(temp);

		LinearLayout filterParentLayout = (LinearLayout) imageFilterView
				.findViewById(R.id.filter_layout);
		
		final ArrayList<FilterTool> filterTempList = new ArrayList<FilterTool>();
		
		for (int i = 0; i < filters.names.size(); i++) {
			FilterTool filterTemp = new FilterTool();
		    // Each entry gets its own filter instance, used both for its thumbnail and for its
		    // full preview.
		    List<GPUImageFilter> filterT = new ArrayList<GPUImageFilter>();
		    filterT.add(GPUImageFilterTools
					.createFilterForType(getActivity(),
							filters.filters.get(i)));
			
		
			LinearLayout filter_layout_low = filter_layout_low();
			filterParentLayout.addView(filter_layout_low);

			ImageView gpuImageView = filterImageView(i,
					null, filterT);
			
			TextView filter_text_low = filterNameTextView(i);
			LinearLayout imageButtonLayout = imageButton_layout();
			filter_layout_low.addView(imageButtonLayout);
			imageButtonLayout.addView(gpuImageView);
			filter_layout_low.addView(filter_text_low);
    	
			FilterViewData filterViewDataTemp = new FilterViewData();
			filterViewDataTemp.setFilterListLowLayout(imageButtonLayout);
			filterViewDataTemp.setFilternameTextViewList(filter_text_low);
			filterViewDataTemp.setImgbuttonList(gpuImageView);
			filterViewDataList.add(filterViewDataTemp);
			// Position 0 is the original, so it starts selected with a red background and white
			// text, and the main view shows the unfiltered scaled image.
			if(i == 0){
				filterViewDataList.get(i).getImgbuttonList().setBackgroundColor(Color.rgb(238, 34, 34));
				filterViewDataList.get(i).getFilternameTextViewList().setTextColor(Color.rgb(255, 255, 255));
				filterNum = i;
				filterMainImageView.setImageBitmap(reSizeBitmap);
			}
			
			// The view stays hidden until onProgressUpdate fills it with the filtered version and
			// attaches its click handler, so an entry cannot be tapped before it is rendered.
			gpuImageView.setImageBitmap(filterBitmap);
			gpuImageView.setVisibility(View.INVISIBLE);
			
			filterTemp.index = i;
			filterTemp.imageView = gpuImageView;
			filterTemp.filterTemp = filterT;
			filterTempList.add(filterTemp);
		}
	
		 // doInBackground renders the thumbnails in order and publishes each result with its
		 // FilterTool. onProgressUpdate runs on the UI thread, so all view changes happen there.
		 new AsyncTask<ArrayList<FilterTool>, Object, Void>(){
			
		        protected void onProgressUpdate(Object ... progress) {
		             if (isCancelled()) return;
		        
		             super.onProgressUpdate(progress);
		             Bitmap bitmapTempThumbnail = (Bitmap) progress[0];
		             final FilterTool temp = (FilterTool) progress[1];
		             
		             temp.imageView.setImageBitmap(bitmapTempThumbnail);
		             temp.imageView.setVisibility(View.VISIBLE);
		             // The tag holds the position. The click handler and the preview result read
		             // it to choose the highlight and the new filterNum.
		             temp.imageView.setTag(temp.index);
		 			temp.imageView.setOnClickListener(new OnClickListener() {

		 				@Override
		 				public void onClick(final View v) {
		 					if(!Global.canClick()){
		 						return;
		 					}
		 					
		 					// A preview is still rendering, so the tap is dropped. This keeps one
		 					// render at a time and keeps runnableList.remove(0) paired with its
		 					// own entry.
		 					if(runnableList.size() > 0){
		 						return;
		 					}
		 					
		 					int key;
		 					// Matches views by identity: the tapped entry gets the red and white
		 					// highlight, and every other entry is reset to transparent with gray
		 					// text.
		 					for(key = 0; key<filterViewDataList.size(); key++){
		 						if(v.equals(filterViewDataList.get(key).getImgbuttonList())){
		 							filterViewDataList.get(key).getImgbuttonList().setBackgroundColor(Color.rgb(238, 34, 34));
		 							filterViewDataList.get(key).getFilternameTextViewList().setTextColor(Color.rgb(255, 255, 255));
		 						}else{
		 							filterViewDataList.get(key).getImgbuttonList().setBackgroundColor(Color.argb(0, 238, 34, 34));
		 							filterViewDataList.get(key).getFilternameTextViewList().setTextColor(Color.rgb(150, 150, 150));
		 						}
		 					}
		 					
		 					// Position 0 needs no rendering: the scaled source is shown at once
		 					// and the busy flag is never set.
		 					if ((Integer) v.getTag() == 0) {
		 						filterNum = (Integer) 0;
		 						filterMainImageView.setImageBitmap(reSizeBitmap);
		 						return;
		 					}

		 					final LinearLayout progressBarLayout = (LinearLayout) filterMainView
		 							.findViewById(R.id.progressBarLayout);
		 					final ProgressBar progressBar = (ProgressBar) filterMainView
		 							.findViewById(R.id.progressBar1);
		 					progressBar.setVisibility(View.VISIBLE);
		 					progressBarLayout.setVisibility(View.VISIBLE);
		 					// Swallow clicks while the filter is being applied
		 					progressBarLayout.setOnClickListener(new OnClickListener() {

		 						@Override
		 						public void onClick(View v) {

		 						}
		 					});

		 					// This Handler is created on the UI thread, so the render runs as a
		 					// later message there, after the progress overlay has been shown.
		 					Handler handler = new Handler();
		 					Runnable runnable = new Runnable() {
		 						@Override
		 						public void run() {

		 							// Renders from reSizeBitmap, not orgBitmap, so the preview
		 							// matches the view size.
		 							GPUImage.getBitmapForMultipleFilters(reSizeBitmap,
		 									temp.filterTemp,
		 									new ResponseListener<Bitmap>() {
		 										@Override
		 										public void response(Bitmap result) {

		 											// filterNum changes only once the result arrives, so
		 											// Save uses the filter that was last shown.
		 											filterNum = (Integer) v.getTag();

		 											filterMainImageView
		 													.setImageBitmap(result);
		 											progressBar.setVisibility(View.GONE);
		 											progressBarLayout
		 													.setVisibility(View.GONE);
		 											
		 											// Clears the busy flag so the next thumbnail tap is
		 											// accepted.
		 											runnableList.remove(0);
		 											
		 										}
		 									});
		 						}
		 					};
		 					
		 					runnableList.add(runnable);
		 					handler.post(runnable);

		 				}
		 			});
		        }
		        
				@Override
				protected Void doInBackground(final ArrayList<FilterTool>... params) {
					final ArrayList<FilterTool> filterToolList =  params[0];
					
					for(int i=0;i<filterToolList.size();i++){
						// Stops between thumbnails once the task is cancelled; onProgressUpdate
						// checks this too.
						if (isCancelled()) return null;
						final int index = i;
						
						GPUImage.getBitmapForMultipleFilters(filterBitmap,
								filterToolList.get(i).filterTemp,
								new ResponseListener<Bitmap>() {
									@Override
									public void response(Bitmap result) {
                                        			// Publishing the FilterTool with its bitmap tells
                                        			// onProgressUpdate which view to fill.
                                        			publishProgress(result,filterToolList.get(index));
									}
								});
					}
					return null;
				}
		        
		    }.execute(filterTempList);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(reSizeBitmap != null){
			reSizeBitmap = null;
		}
		if(orgBitmap != null){
			orgBitmap = null;
		}
		if(callBack != null){
			callBack.onFinish();
		}
		System.gc();
	}

	/**
	 * Column for one entry: thumbnailSize + 10 wide, twice thumbnailSize tall, with a 10 px left
	 * margin. A size of 120 gives a 130 by 240 px column.
	 */
	public LinearLayout filter_layout_low() {

		LinearLayout filter_layout_low = new LinearLayout(getActivity());
		LinearLayout.LayoutParams filter_layout_low_params = 
				new LinearLayout.LayoutParams(thumbnailSize + 10, thumbnailSize*2);

				filter_layout_low_params.setMargins(10, 0, 0, 0);

		

		filter_layout_low.setOrientation(LinearLayout.VERTICAL);

		filter_layout_low.setLayoutParams(filter_layout_low_params);
		return filter_layout_low;
	}
	
	public LinearLayout imageButton_layout() {

		LinearLayout imageButtonLayout = new LinearLayout(getActivity());
		LinearLayout.LayoutParams iamgeButtonParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

				

		imageButtonLayout.setOrientation(LinearLayout.VERTICAL);

		imageButtonLayout.setLayoutParams(iamgeButtonParams);
		return imageButtonLayout;
	}

	public TextView filterNameTextView(int index) {
		TextView filter_text_low = new TextView(getActivity());
			 
			 filter_text_low.setSingleLine(true);
			 // Gravity 17 is Gravity.CENTER, that is CENTER_HORIZONTAL (1) combined with
			 // CENTER_VERTICAL (16).
			 filter_text_low.setGravity(17);
			filter_text_low.setTextColor(Color.rgb(150, 150, 150));
			filter_text_low.setText(filters.names.get(index));
		return filter_text_low;
	}

	/**
	 * Creates a square view, thumbnailSize on each side, with a transparent background and 5 px
	 * padding; its bitmap is set later by the caller.
	 */
	public ImageView filterImageView(int index, Bitmap filterImage,
			List<GPUImageFilter> el) {
		ImageView tempImageView = new ImageView(getActivity());
		LinearLayout.LayoutParams tempImageViewParams = new LinearLayout.LayoutParams(
				thumbnailSize, thumbnailSize);

		tempImageView.setLayoutParams(tempImageViewParams);

		tempImageView.setBackgroundColor(Color.TRANSPARENT);
		tempImageView.setPadding(5, 5, 5, 5);
		return tempImageView;
	}

	@Override
	public void onClick(View v) {
		// Global.canClick gates both buttons. Cancel pops this fragment, and Save hands the result
		// back through returnBitmap.
		if(Global.canClick()){
			switch (v.getId()) {
			case R.id.btnFilterCancel:
				
				getFragmentManager().popBackStack();
				
				break;
			case R.id.button_save:
				returnBitmap();
				break;
			}
		}
	}

	boolean returnBitmapClicked = false;

	/**
	 * The host progress callback fires on every Save tap while the network is available, repeated
	 * taps included. After that, returnBitmapClicked lets only the first tap make a result until
	 * completeBtnRelase clears it. callBack is used without a null check, so setCallBack must come
	 * first. Position 0 returns orgBitmap unchanged. Any other position applies a new filter of
	 * that type to the full-size orgBitmap, so the output keeps the source resolution.
	 */
	private void returnBitmap() {
        if(underFragmentProgressVisableCallBack != null){
            if(Global.isNetworkAvailable(getActivity())){
	           underFragmentProgressVisableCallBack.onVisable(View.VISIBLE);
            }
        }
		if (returnBitmapClicked) {
			return;
		}
		returnBitmapClicked = true;

		if (filterNum == 0) {
			callBack.callbackMethod(orgBitmap);
		} else {
			List<GPUImageFilter> tempList = new ArrayList<GPUImageFilter>();
			tempList.add(GPUImageFilterTools.createFilterForType(
					getActivity(), filters.filters.get(filterNum)));

			GPUImage.getBitmapForMultipleFilters(orgBitmap, tempList,
					new ResponseListener<Bitmap>() {

						@Override
						public void response(Bitmap result) {

							callBack.callbackMethod(result);

						}
					});
		}

	}

	/**
	 * Lets the host allow another Save after it has handled the previous result.
	 */
	public void completeBtnRelase() {
		returnBitmapClicked = false;

	}

	/**
	 * Carries one thumbnail's position, view and filter list from setFilterThumbnail, through the
	 * AsyncTask, to that thumbnail's click handler.
	 */
	class FilterTool {
		int index;
		ImageView imageView;
		List<GPUImageFilter> filterTemp;
	}
}
