/*
 * Shows the chosen photos in a swipeable pager and lets each still image be cropped or filtered
 * before the edited list is handed back. setData must be called before the view is created,
 * because setting() builds one MultiPhotoSelectItem per model at the same index as allPath. Crop
 * and filter results are written as PNG files into a temp directory in the disk cache, named after
 * the page index, and their paths are stored on the items. The send button copies changed paths
 * back into allPath and delivers them through the edit-complete callback or as an activity result.
 * GIF pages have editing disabled and play in a separate overlay frame: playback starts when a
 * swipe settles and stops when dragging begins.
 */
package com.melrevik.dontalk2.multiphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.CropImageFragment;
import com.melrevik.dontalk2.CropImageView;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageResizer;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.imagefilter.GPUImageFilterTools;
import com.melrevik.dontalk2.imagefilter.ImageFilterItemView;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.ImgViewTouch;
import com.melrevik.dontalk2.tools.Utils;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class MultiPhotoSelectViewPagerMainFragment extends Fragment {
	private MultiPhotoSelectViewPager viewpager;
	private MultiPhotoSelectViewPagerApapter adapter;
	/**
	 * When false, GIFs are typed as still images (0), so crop and filter stay available and
	 * playGif is never triggered.
	 */
	private boolean isGifable = true;

	private TextView txv_MulitGallery;
	/**
	 * Per-page edit state, index-aligned with allPath: the image path (replaced by a temp file
	 * after cropping), the filter output path, the filter name and the item type.
	 */
	private ArrayList<MultiPhotoSelectItem> mImageInfomation;
	/**
	 * Set by setData and mutated in place on send. It must be non-empty before onCreateView,
	 * because setting() reads element 0.
	 */
	private ArrayList<MultiPhotoSelectModel> allPath;
	private View imageEditCrop, imageEditFilter;
	private View cropBtn, filterBtn;
	View mProgressView;
	View mBlockView;
	RelativeLayout gifFrame;
	/**
	 * Set in onDetach; the crop save task checks it so it does not touch views after the fragment
	 * has left its activity.
	 */
	boolean mDetatched = false;
	Handler mHandler;

	/**
	 * Last page the pager settled on, so the zoom matrix is reset only when the settled page
	 * actually changed.
	 */
	int mLastPage = 0;

	/**
	 * Stored as the filter button's tag to remember that the strip was opened by the user;
	 * updateFilterLayoutIfVisible only reopens and rebuilds the strip while this tag is set.
	 */
	public static String IMAGE_EDIT_FILTER_LIST_OPEN = "imageEditFilterListOpen";
	public static String IMAGE_EDIT_FILTER_LIST_CLOSED = "imageEditFilterListClosed";

	/**
	 * Subdirectory of the image disk cache that holds crop and filter outputs; it is emptied every
	 * time the view is created.
	 */
	static final String IMAGE_EDIT_TEMP_DIRECTORY = "imageEditTemp";
	private File mTempImageDir;

	/**
	 * Only one crop save runs at a time: a new crop cancels the previous task, and onPause cancels
	 * it too.
	 */
	private AsyncTask<Void, Void, MultiPhotoSelectItem> mCropImageSaveTask = null;
	/**
	 * Preview-rendering task for the filter strip; it is cancelled whenever the strip is rebuilt,
	 * so thumbnails for a previous page are dropped.
	 */
	AsyncTask<Void, FilterProgressValue, Void> mLastFilterTask = null;
	/**
	 * Filter names and filter types share indices; index 0 is handled by the click code as
	 * removing the filter.
	 */
	GPUImageFilterTools.FilterList mFilterList;

	/**
	 * Not used for any decision here; it is only copied into the result intent when there is no
	 * edit-complete callback.
	 */
	private int definitonMode;

	/**
	 * Carries one rendered preview from doInBackground to onProgressUpdate. index locates the item
	 * view in the strip, and filterList is reused when the full-size image is filtered.
	 */
	class FilterProgressValue {
		public List<GPUImageFilter> filterList;
		public Bitmap bitmap;
		public String filterName;
		public int index;
	}

	public interface IOnFragmentCanceled {
		void onFragmentCanceled();
	}

	IOnFragmentCanceled mFragmentCanceledCallback;

	public interface IOnPhotoEditComplete {
		void onPhotoEditComplete(ArrayList<MultiPhotoSelectModel> editedPhotoList);
	};

	IOnPhotoEditComplete mPhotoEditCompleteCallback;

	/**
	 * 36dp converted to pixels; previews are decoded at twice this size and then cropped to a
	 * square of this size.
	 */
	int thumbnailSize;

	/**
	 * The send button waits, polling every 200 ms, until this list is empty before writing results
	 * back.
	 */
	ArrayList<AsyncTask<Void, Void, Void>> mImageAsyncTaskList;

	public void setPhotoEditCompleteCallback(IOnPhotoEditComplete callback) {
		mPhotoEditCompleteCallback = callback;
	}

	/**
	 * Must be called before the view is created; the list is later modified in place and returned.
	 */
	public void setData(ArrayList<MultiPhotoSelectModel> data) {
		allPath = data;
	}

	public void setGifable(boolean gifable) {
		isGifable = gifable;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.multiphoto_viewpager_mian, container, false);
		// Passing a null listener still makes the root clickable, so taps are consumed and do not
		// reach views beneath this fragment.
		view.setOnClickListener(null);
		setting(view);

		mProgressView = view.findViewById(R.id.progress_dontalk_multiphoto_viewpager_filter_progress);
		mHandler = new Handler();
		mBlockView = (View) view.findViewById(R.id.rl_dontalk_image_edit_blockview);
		// Same trick as the root view: while visible, this overlay swallows taps during a filter
		// apply or a pending send.
		mBlockView.setOnClickListener(null);
		gifFrame = (RelativeLayout) view.findViewById(R.id.rl_multiphoto_viewpager_main_gif_frame);

		String cacheDir = ImageFetcher.getDiskCachepath(getActivity());

		mImageAsyncTaskList = new ArrayList<AsyncTask<Void, Void, Void>>();

		mTempImageDir = new File(cacheDir, IMAGE_EDIT_TEMP_DIRECTORY);
		// Clearing old files matters because names are reused per page index; a stale "0" or
		// "0_filter" from an earlier session could otherwise be mistaken for this session's
		// output. Only direct children are deleted.
		if (!mTempImageDir.exists()) {
			mTempImageDir.mkdirs();
		} else {
			if (mTempImageDir.isDirectory()) {
				String[] children = mTempImageDir.list();
				for (String child : children) {
					new File(mTempImageDir, child).delete();
				}
			}
		}

		thumbnailSize = Global.getPixels(getActivity(), 36);
		mFilterList = GPUImageFilterTools.Filter(getActivity());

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
	};

	@Override
	public void onPause() {
		if (mCropImageSaveTask != null) {
			// Cancels a crop save still in progress so it does not finish in the background after
			// the user leaves.
			mCropImageSaveTask.cancel(true);
		}
		super.onPause();
	}

	public void onDestroyView() {
		super.onDestroyView();
		if (getView() != null) {
			Utils.recursiveRecycle(getView());
		}
	}

	public void setFragmentCanceledCallback(IOnFragmentCanceled callback) {
		mFragmentCanceledCallback = callback;
	}

	public void fragmentCancel() {
		// Called by the back button before it pops the back stack, so the listener hears about the
		// cancel first.
		if (mFragmentCanceledCallback != null) {
			mFragmentCanceledCallback.onFragmentCanceled();
		}
	}

	/** OnViewCreate時呼叫去做初始化設定 */
	private void setting(View view) {

		viewpager = (MultiPhotoSelectViewPager) view.findViewById(R.id.pager);

		mImageInfomation = new ArrayList<MultiPhotoSelectItem>();
		// One item per model, in the same order, so that index i on the pager always maps to
		// allPath.get(i) on send. The thumbnail path comes from a MediaStore lookup by the model's
		// thumbnail id.
		for (int i = 0; i < allPath.size(); i++) {
			MultiPhotoSelectItem item = new MultiPhotoSelectItem();
			String path = allPath.get(i).getPath();
			item.setImageUrl(path);
			item.setThumbUrl(getThumbnailPathForLocalFile(allPath.get(i).getThumbnailsid()));

			// item type 2: GIF, 0: still image
			if (isGifable && ImageResizer.isGifFormat(getActivity(), Uri.parse(path))) {
				item.setItemType(2);
			} else {
				item.setItemType(0);
			}
			mImageInfomation.add(item);
		}

		adapter = new MultiPhotoSelectViewPagerApapter(getActivity(), mImageInfomation, 0, 0);

		adapter.setOnMultiPhotoSelectListener(new MultiPhotoSelectViewPagerApapter.IOnMultiPhotoSelectListener() {
			@Override
			public void onUpdate(int position) {
			}

			@Override
			public void onStop(View v, int position) {

			}

			@Override
			public void onPlay(View v, int position, String url) {
				// Only GIF pages (type 2) respond to play requests from the adapter.
				if (adapter.getItemType(position) == 2) {
					playGif(v, position);
				}

			}

			@Override
			public void onError(int position, int code) {

			}

			@Override
			public void onDownload(int position, String url, String thumbUrl) {
			}
		});

		viewpager.setAdapter(adapter);

		viewpager.setPageMargin(Global.getPixels(getActivity(), 10));

		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Title shows a 1-based position, e.g. page index 2 of 5 gives "(3/5)". A GIF page
				// closes the filter strip; a still page refreshes it for the new image. The edit
				// buttons are then updated for the page type.
				setTxvimgCount(txv_MulitGallery, position + 1, allPath.size());
				if (mImageInfomation.get(position).getItemType() == 2) {
					closeFilterLayoutIfVisible();
				} else {
					updateFilterLayoutIfVisible();
				}
				setGifFile(mImageInfomation.get(position).getItemType());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Stops the GIF as soon as a drag starts, so the overlay frame does not stay over
				// a page that is moving away.
				if (state == ViewPager.SCROLL_STATE_DRAGGING && null != mImageInfomation) {
					if (mImageInfomation.get(viewpager.getCurrentItem()).getItemType() == 2) {
						stopGif(viewpager.getCurrentItem());
					}
				}
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// Zoom is reset only on a real page change: settling from 2 to 3 resets it,
					// while a bounce back to 2 does not.
					if (mLastPage != viewpager.getCurrentItem()) {
						adapter.setmaxrixReset();
						mLastPage = viewpager.getCurrentItem();
					}
					// When a swipe settles, the landing page either starts its GIF in the overlay
					// or has any GIF state cleared.
					if (null != mImageInfomation && mImageInfomation.get(viewpager.getCurrentItem()).getItemType() == 2) {
						playGif(adapter.getViewAtPosition(viewpager.getCurrentItem()), viewpager.getCurrentItem());
					} else {
						stopGif(viewpager.getCurrentItem());
					}
				}

			}
		});

		// back
		View viewbackbtn = (View) view.findViewById(R.id.view_dontalk_title_bar_back);

		viewbackbtn.setVisibility(View.VISIBLE);
		viewbackbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragmentCancel();
				getFragmentManager().popBackStack();
			}
		});

		// title
		txv_MulitGallery = (TextView) view.findViewById(R.id.tv_dontalk_title_bar_text);
		txv_MulitGallery.setClickable(false);

		txv_MulitGallery.setText(getString(R.string.multiphoto_album));
		// Initial title is "(1/N)", since the pager starts on the first page.
		setTxvimgCount(txv_MulitGallery, 1, allPath.size());

		TextView sendBtn = (TextView) view.findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		sendBtn.setVisibility(View.VISIBLE);
		sendBtn.setText(getString(R.string.chats_room_send));
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 此頁面不做網路上傳,要做回傳
				if (mImageAsyncTaskList.size() > 0) {
					mBlockView.setVisibility(View.VISIBLE);
					// While tasks are pending, the block view stays up and this runnable re-posts
					// itself every 200 ms; once the list is empty it performs the same write-back
					// as the immediate branch below.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (mImageAsyncTaskList.size() > 0) {
								mHandler.postDelayed(this, 200);
							} else {
								for (int i = 0; i < mImageInfomation.size(); i++) {
									MultiPhotoSelectItem item = mImageInfomation.get(i);

									// A filter output wins over a crop, because a crop on a
									// filtered page also re-saves the filtered image cropped. Only
									// pages whose image path differs from the model's path are
									// otherwise marked edited; untouched pages keep both their
									// path and their edited flag.
									if (item.getFilterImageUrl() != null) {
										allPath.get(i).setPath(item.getFilterImageUrl());
										allPath.get(i).setEdited(true);
									} else if (item.getImageUrl() != null && !(item.getImageUrl().equals(allPath.get(i).getPath()))) {
										allPath.get(i).setPath(item.getImageUrl());
										allPath.get(i).setEdited(true);
									}
								}


								// The callback takes precedence. Without it, the list and
								// definitonMode go back as extras on the activity's own intent
								// with RESULT_OK, and the activity finishes.
								if (mPhotoEditCompleteCallback != null) {
									mPhotoEditCompleteCallback.onPhotoEditComplete(allPath);
								} else {
									Intent intent = getActivity().getIntent();
									intent.putExtra("multiPhotoInfoList", allPath);
									intent.putExtra("multiPhotoInfoListDefinitonMode", definitonMode);
									getActivity().setResult(Activity.RESULT_OK, intent);
									getActivity().finish();
								}
							}
						}
					}, 200);
				} else {
					for (int i = 0; i < mImageInfomation.size(); i++) {
						MultiPhotoSelectItem item = mImageInfomation.get(i);

						if (item.getFilterImageUrl() != null) {
							allPath.get(i).setPath(item.getFilterImageUrl());
							allPath.get(i).setEdited(true);
						} else if (item.getImageUrl() != null && !(item.getImageUrl().equals(allPath.get(i).getPath()))) {
							allPath.get(i).setPath(item.getImageUrl());
							allPath.get(i).setEdited(true);
						}
					}

					if (mPhotoEditCompleteCallback != null) {
						mPhotoEditCompleteCallback.onPhotoEditComplete(allPath);
					} else {
						Intent intent = getActivity().getIntent();
						intent.putExtra("multiPhotoInfoList", allPath);
						intent.putExtra("multiPhotoInfoListDefinitonMode", definitonMode);
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					}
				}
			}
		});

		cropBtn = (View) view.findViewById(R.id.ll_dontalk_image_edit_crop);
		cropBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Global.canClick()) {
					return;
				}

				// Only one crop screen may be open; an existing fragment with the "cropFragment"
				// tag blocks a second tap.
				if (getFragmentManager().findFragmentByTag("cropFragment") != null) {
					return;
				}

				final int currentIndex = viewpager.getCurrentItem();

				// GIF pages cannot be cropped; this repeats the check made when the items were
				// built.
				if (isGifable && ImageResizer.isGifFormat(getActivity(), Uri.parse(adapter.getImgUri(currentIndex)))) {
					return;
				}

				// The filter strip is closed first so it is not left open under the crop screen.
				closeFilterLayoutIfVisible();

				final CropImageFragment cropFragment = new CropImageFragment();
				cropFragment.setMode(CropImageView.EDIT_MODE.FREE);
				cropFragment.setLastFlow(true);

				cropFragment.setCallBack(new CropImageFragment.CropCallBack() {

					@Override
					public void callbackMethod(final Bitmap bitmap) {
						// A null bitmap means nothing to save, so the crop screen is simply closed
						// and the page is left unchanged.
						if (bitmap == null) {
							cropFragment.finish();
							return;
						}

						mProgressView.setVisibility(View.VISIBLE);

						// 在背景儲存裁切後的影像為暫存檔
						if (mCropImageSaveTask != null) {
							mCropImageSaveTask.cancel(true);
						}
						mCropImageSaveTask = null;
						mCropImageSaveTask = new AsyncTask<Void, Void, MultiPhotoSelectItem>() {

							@Override
							protected MultiPhotoSelectItem doInBackground(Void... params) {
								MultiPhotoSelectItem item = null;
								// Works on a clone so the live item is only replaced in
								// onPostExecute; if the save is cancelled, the page keeps its
								// previous state.
								try {
									item = (MultiPhotoSelectItem) mImageInfomation.get(currentIndex).clone();
								} catch (CloneNotSupportedException e1) {
									e1.printStackTrace();
								}
								if (item == null) {
									onCancelled(null);
								}

								// On a filtered page the crop screen was given the filter output,
								// so that result becomes "<index>_filter". The same crop is
								// applied to the unfiltered image and saved as "<index>", so
								// removing the filter later still shows the cropped version. Page
								// 3, for example, gets both "3_filter" and "3".
								if (item.getFilterImageUrl() != null) {
									File tempFile = saveTempImageToFile(bitmap, currentIndex, true);
									item.setFilterImageUrl(tempFile.getAbsolutePath());

									Bitmap originalBitmap = CropImageView.getBitmapFromFilePath(item.getImageUrl(), true, true);
									Bitmap cropBitmap = cropFragment.getBitmapFromCropImage(originalBitmap);
									tempFile = saveTempImageToFile(cropBitmap, currentIndex, false);
									item.setImageUrl(tempFile.getAbsolutePath());

								} else {
									// Without a filter only "<index>" is written, and the item's
									// image path points to it.
									File tempFile = saveTempImageToFile(bitmap, currentIndex, false);
									item.setImageUrl(tempFile.getAbsolutePath());
								}

								return item;
							}

							@Override
							protected void onPostExecute(MultiPhotoSelectItem result) {
								// Once detached, the result is dropped without touching views.
								if (mDetatched == true) {
									return;
								}
								mProgressView.setVisibility(View.GONE);
								if (result == null) {
									onCancelled();
									return;
								}

								cropFragment.finish();

								// A result of at most 1x1 pixel disables further cropping,
								// matching the bounds check in setGifFile.
								if (bitmap.getWidth() <= 1 && bitmap.getHeight() <= 1) {
									cropBtn.setEnabled(false);
									imageEditCrop.setEnabled(false);
								}

								// The cloned item with the new temp paths replaces the page's
								// entry only now, on the UI thread.
								mImageInfomation.set(currentIndex, result);

								View currentView = adapter.getViewAtPosition(currentIndex);
								// If the page view is on screen it shows the cropped bitmap right
								// away; the tag is set to the path now displayed, which is the
								// filter output when one exists.
								if (currentView != null) {
									ImgViewTouch imageview = (ImgViewTouch) currentView.findViewById(R.id.img_gallery_pager);
									String tag;
									String imageurl = result.getImageUrl();
									if (result.getFilterImageUrl() != null) {
										tag = result.getFilterImageUrl();
									} else {
										tag = imageurl;
									}
									imageview.setTag(tag);
									imageview.setImageBitmap(bitmap);
								}
							}

							@Override
							protected void onCancelled(MultiPhotoSelectItem result) {
								if (mDetatched == true) {
									return;
								}
								mProgressView.setVisibility(View.GONE);
								if (cropFragment != null)
									cropFragment.setClickable(true);
								if (result != null) {
									removeTempImageFile(result.getImageUrl());
								}
							}
						};
						mCropImageSaveTask.execute();

						if (adapter != null) {
							// Reset straight after starting the save, so the page is not left
							// zoomed to the pre-crop geometry.
							adapter.setmaxrixReset();
						}
					}

					@Override
					public void onFinish() {
					}
				});

				// The crop source is the filter output if one exists, otherwise the current image
				// path, which may already be a cropped temp file.
				String imageurl = mImageInfomation.get(currentIndex).getImageUrl();
				String path = null;
				if (mImageInfomation.get(currentIndex).getFilterImageUrl() != null) {
					path = mImageInfomation.get(currentIndex).getFilterImageUrl();
				} else {
					path = imageurl;
				}

				cropFragment.setPath(Uri.fromFile(new File(path)));
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.fade_in_fast, R.anim.fade_out_fast);
				// Added over android.R.id.content with a back-stack entry so Back closes the crop
				// screen; commitAllowingStateLoss avoids an exception if state was already saved.
				transaction.add(android.R.id.content, cropFragment, "cropFragment").addToBackStack("cropFragment").commitAllowingStateLoss();
				return;
			}
		});

		filterBtn = (View) view.findViewById(R.id.ll_dontalk_image_edit_filter);

		filterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Global.canClick()) {
					return;
				}
				toggleFilterLayout();
			}
		});
		imageEditCrop = (View) view.findViewById(R.id.image_dontalk_edit_crop);
		imageEditFilter = (View) view.findViewById(R.id.image_dontalk_edit_filter);

		// Sets the initial button state from the first page, since onPageSelected is not fired for
		// it.
		setGifFile(mImageInfomation.get(0).getItemType());
	};

	/**
	 * Enables or disables the crop and filter buttons for a page type. If GIFs are not allowed,
	 * everything is treated as editable. Type 2 disables all four views; type 0 enables them. In
	 * both editable cases, crop is then disabled again when the current page's image bounds are at
	 * most 1x1. Other type values leave the buttons unchanged.
	 */
	private void setGifFile(final int itemType) {
		if (!isGifable) {
			imageEditCrop.setEnabled(true);
			imageEditFilter.setEnabled(true);
			cropBtn.setEnabled(true);
			filterBtn.setEnabled(true);

			if (viewpager != null) {
				int index = viewpager.getCurrentItem();
				if (mImageInfomation != null && mImageInfomation.size() > index) {
					String imageurl = mImageInfomation.get(index).getImageUrl();
					String path = null;
					if (mImageInfomation.get(index).getFilterImageUrl() != null) {
						path = mImageInfomation.get(index).getFilterImageUrl();
					} else {
						path = imageurl;
					}
					if (path != null) {
						// Uses the filter output's bounds when present, the same file the crop
						// screen would open.
						BitmapFactory.Options options = ImageUtils.getBitmapSize(path);
						if (options != null && options.outWidth <= 1 && options.outHeight <= 1) {
							imageEditCrop.setEnabled(false);
							cropBtn.setEnabled(false);
						}
					}
				}
			}
		} else {
			if (2 == itemType) {
				imageEditCrop.setEnabled(false);
				imageEditFilter.setEnabled(false);
				cropBtn.setEnabled(false);
				filterBtn.setEnabled(false);

			} else if (itemType == 0) {
				imageEditCrop.setEnabled(true);
				imageEditFilter.setEnabled(true);
				cropBtn.setEnabled(true);
				filterBtn.setEnabled(true);

				if (viewpager != null) {
					int index = viewpager.getCurrentItem();
					if (mImageInfomation != null && mImageInfomation.size() > index) {
						String imageurl = mImageInfomation.get(index).getImageUrl();
						String path = null;
						if (mImageInfomation.get(index).getFilterImageUrl() != null) {
							path = mImageInfomation.get(index).getFilterImageUrl();
						} else {
							path = imageurl;
						}
						if (path != null) {
							BitmapFactory.Options options = ImageUtils.getBitmapSize(path);
							if (options != null && options.outWidth <= 1 && options.outHeight <= 1) {
								imageEditCrop.setEnabled(false);
								cropBtn.setEnabled(false);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Queries the MediaStore images table for the row whose _ID equals id and returns its DATA
	 * column (a file path) from the first row. It returns null when no row matches. The cursor is
	 * closed in every case.
	 */
	String getThumbnailPathForLocalFile(long id) {
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = " + id,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToNext()) {
					String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					return path;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Files are named after the page index, with "_filter" for filter output, so repeated edits of
	 * a page overwrite the same file. Written as PNG, where the quality value has no effect. A
	 * write failure is only logged and the File is still returned.
	 */
	public File saveTempImageToFile(Bitmap bitmap, int id, boolean isFilterImage) {
		File targetFile;
		if (isFilterImage) {
			targetFile = new File(mTempImageDir, String.valueOf(id) + "_filter");
		} else {
			targetFile = new File(mTempImageDir, String.valueOf(id));
		}

		OutputStream out = null;

		try {
			targetFile.createNewFile();
			out = new FileOutputStream(targetFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return targetFile;
	}

	/**
	 * Does nothing for a null path or a file that does not exist.
	 */
	public void removeTempImageFile(String filePath) {
		if (filePath == null) {
			return;
		}
		File targetFile = new File(filePath);
		if (targetFile != null && targetFile.exists()) {
			targetFile.delete();
		}
	}

	private void setTxvimgCount(TextView TxvImgCuntView, int currentCount, int totalCount) {
		// For example, currentCount 2 and totalCount 7 give "(2/7)".
		String text = "(" + currentCount + "/" + totalCount + ")";
		TxvImgCuntView.setText(text);
	}

	/**
	 * Acts only when the strip is visible. INVISIBLE keeps its space in the layout. The tag is
	 * reset so a later page change does not reopen the strip.
	 */
	private void closeFilterLayoutIfVisible() {
		View imageEditFilterLayout = getView().findViewById(R.id.ll_dontalk_multiphoto_viewpager_filter_layout);
		if (imageEditFilterLayout.getVisibility() == View.VISIBLE) {
			imageEditFilterLayout.setVisibility(View.INVISIBLE);
			View imageEditFilterView = (View) getView().findViewById(R.id.ll_dontalk_image_edit_filter);
			imageEditFilterView.setSelected(false);
			imageEditFilterView.setTag(IMAGE_EDIT_FILTER_LIST_CLOSED);
		}
	}

	/**
	 * Reopens and rebuilds the strip only if the user had opened it via toggleFilterLayout and
	 * nothing has closed it since.
	 */
	private void updateFilterLayoutIfVisible() {
		View imageEditFilterLayout = getView().findViewById(R.id.ll_dontalk_multiphoto_viewpager_filter_layout);

		View imageEditFilterView = (View) getView().findViewById(R.id.ll_dontalk_image_edit_filter);
		if (imageEditFilterView.getTag() != null && imageEditFilterView.getTag().equals(IMAGE_EDIT_FILTER_LIST_OPEN)) {
			imageEditFilterLayout.setVisibility(View.VISIBLE);
			imageEditFilterView.setSelected(true);
			updateFilterLayoutWithCurrentItem();
		}
	}

	/**
	 * Opening records the OPEN tag and rebuilds the previews for the current page; closing records
	 * CLOSED.
	 */
	private void toggleFilterLayout() {
		View imageEditFilterLayout = getView().findViewById(R.id.ll_dontalk_multiphoto_viewpager_filter_layout);
		View imageEditFilterView = (View) getView().findViewById(R.id.ll_dontalk_image_edit_filter);
		if (imageEditFilterLayout.getVisibility() == View.VISIBLE) {
			imageEditFilterLayout.setVisibility(View.INVISIBLE);
			imageEditFilterView.setSelected(false);
			imageEditFilterView.setTag(IMAGE_EDIT_FILTER_LIST_CLOSED);
		} else {
			imageEditFilterLayout.setVisibility(View.VISIBLE);
			imageEditFilterView.setSelected(true);
			imageEditFilterView.setTag(IMAGE_EDIT_FILTER_LIST_OPEN);
			updateFilterLayoutWithCurrentItem();
		}

	}

	/**
	 * Rebuilds the filter strip for the current page. Old item views are removed and the previous
	 * preview task is cancelled. onPreExecute creates one view per filter on the UI thread.
	 * doInBackground renders a preview per filter from the page's image path, not its filter
	 * output, and publishes each one to fill the matching view.
	 */
	void updateFilterLayoutWithCurrentItem() {
		final HorizontalScrollView scrollView = (HorizontalScrollView) getView().findViewById(R.id.hsv_dontalk_multiphoto_viewpager_filter_horizontal_scrollview);

		final LinearLayout filterParent = (LinearLayout) getView().findViewById(R.id.ll_dontalk_multiphoto_viewpager_filter_parent);

		filterParent.removeAllViews();

		final String path = mImageInfomation.get(viewpager.getCurrentItem()).getImageUrl();
		final String currentFilterName = mImageInfomation.get(viewpager.getCurrentItem()).getFilterName();

		if (mLastFilterTask != null) {
			mLastFilterTask.cancel(true);
		}
		final ArrayList<ImageFilterItemView> filterItemViewList = new ArrayList<ImageFilterItemView>();
		mLastFilterTask = new AsyncTask<Void, FilterProgressValue, Void>() {
			@Override
			protected void onPreExecute() {
				// 先建立好所有方鏡的UI
				int offset = 0;
				for (int i = 0; i < mFilterList.names.size(); i++) {
					ImageFilterItemView itemview = new ImageFilterItemView(getActivity());
					String filterName = mFilterList.names.get(i);
					itemview.setFilterName(filterName);
					filterParent.addView(itemview);
					filterItemViewList.add(itemview);
					if (filterName.equals(currentFilterName)) {
						offset = i;
					}
				}

				// Scroll distance is offset times one item's full width; for example, a 60px item
				// with 5px padding at offset 3 scrolls 3 * (60 + 20) = 240px.
				int itemWidth = getResources().getDimensionPixelSize(R.dimen.dontalk_image_filter_item_width)
						+ getResources().getDimensionPixelSize(R.dimen.dontalk_image_filter_item_padding) * 4;
				scrollView.smoothScrollTo(itemWidth * offset, 0);
			};

			@Override
			protected Void doInBackground(Void... params) {
				if (isCancelled()) {
					return null;
				}
				// Decodes at twice thumbnailSize and then crops to a thumbnailSize square, so each
				// filter runs on a small bitmap.
				Bitmap bitmap = ThumbnailUtils.extractThumbnail(CropImageView.getScaledBitmapFromFilePath(path, thumbnailSize * 2, thumbnailSize * 2, true),
						thumbnailSize, thumbnailSize, 1);

				for (int i = 0; i < mFilterList.names.size(); i++) {
					final List<GPUImageFilter> filterTempList = new ArrayList<GPUImageFilter>();
					// Each filter gets a fresh instance in a one-element list; that same list is
					// later applied to the full-size image if this preview is tapped.
					filterTempList.add(GPUImageFilterTools.createFilterForType(getActivity(), mFilterList.filters.get(i)));
					final String filterName = mFilterList.names.get(i);
					// If the thumbnail cannot be decoded, nothing is published and the item views
					// stay empty.
					if (bitmap != null) {
						final int finalI = i;
						GPUImage.getBitmapForMultipleFilters(bitmap, filterTempList, new GPUImage.ResponseListener<Bitmap>() {
							@Override
							public void response(Bitmap result) {

								FilterProgressValue v = new FilterProgressValue();
								v.filterList = filterTempList;
								v.bitmap = result;
								v.filterName = filterName;
								v.index = finalI;
								publishProgress(v);
							}
						});
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(FilterProgressValue... values) {
				if (isCancelled()) {
					return;
				}
				final FilterProgressValue v = values[0];
				final String filterName = v.filterName;
				ImageFilterItemView itemView = filterItemViewList.get(v.index);
				final ImageView filterImageView = itemView.getFilterImageView();
				final int filterSelected = v.index;
				// Highlight rule: with no filter applied, index 0 is highlighted; otherwise the
				// item whose name equals the applied filter name is highlighted.
				if (currentFilterName == null) {
					if (filterSelected == 0) {
						itemView.setFilterImageBackgroundColor("#ee2222");
						itemView.setFilterNameColor("#ffffff");
					}
				} else if (currentFilterName.equals(filterName)) {
					itemView.setFilterImageBackgroundColor("#ee2222");
					itemView.setFilterNameColor("#ffffff");
				}

				filterImageView.setImageBitmap(v.bitmap);
				filterImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (!Global.canClick()) {
							return;
						}
						// Taps are ignored while a crop save shows the progress view.
						if (mProgressView.getVisibility() == View.VISIBLE) {
							return;
						}
						// Recolors the whole strip so that only the tapped item stays highlighted.
						for (int j = 0; j < filterItemViewList.size(); j++) {
							ImageFilterItemView itemView = filterItemViewList.get(j);
							if (view.equals(itemView.getFilterImageView())) {
								itemView.setFilterImageBackgroundColor("#ffee2222");
								itemView.setFilterNameColor("#ffffffff");
							} else {
								itemView.setFilterImageBackgroundColor("#00ee2222");
								itemView.setFilterNameColor("#ff969696");
							}
						}

						// The page is read at tap time, so the filter applies to whichever page is
						// showing then.
						final int current = viewpager.getCurrentItem();
						final MultiPhotoSelectItem currentItem = mImageInfomation.get(current);

						// Index 0 removes the filter: "<page>_filter" is deleted, the item's
						// filter fields are cleared, and the visible page is redrawn from its
						// image path (which may be a cropped file).
						if (filterSelected == 0) {
							File file = new File(mTempImageDir, String.valueOf(current) + "_filter");
							if (file.exists()) {
								file.delete();
							}

							currentItem.setFilterImageUrl(null);
							currentItem.setFilterName(null);
							final View currentView = adapter.getViewAtPosition(current);
							if (currentView != null) {
								ImgViewTouch mImage = (ImgViewTouch) currentView.findViewById(R.id.img_gallery_pager);
								String imageURL = currentItem.getImageUrl();
								Bitmap bitmap = CropImageView.getBitmapFromFilePath(imageURL, true, true);
								String tag = imageURL;
								mImage.setTag(tag);
								mImage.setImageBitmap(bitmap);
								if (adapter != null) {
									adapter.setmaxrixReset();
								}
							}
							return;
						}

						// The block view stays up until the posted runnable below runs, so other
						// taps cannot interfere with the apply.
						mBlockView.setVisibility(View.VISIBLE);

						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								String imgeUrl = currentItem.getImageUrl();
								// The full-size image is decoded from the image path, so a filter
								// is always applied to the unfiltered (possibly cropped) image and
								// never stacked on a previous filter.
								Bitmap bitmap = CropImageView.getBitmapFromFilePath(imgeUrl, true, true);

								GPUImage.getBitmapForMultipleFilters(bitmap, v.filterList, new GPUImage.ResponseListener<Bitmap>() {
									@Override
									public void response(Bitmap bitmap) {
										// Saving and updating the item happen in the filter
										// callback, off the UI thread; only the view refresh is
										// posted to the main thread through mHandler.
										final File file = saveTempImageToFile(bitmap, current, true);
										mImageInfomation.get(current).setFilterImageUrl(file.getAbsolutePath());
										mImageInfomation.get(current).setFilterName(filterName);
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												if (adapter == null) {
													return;
												}
												View currentView = adapter.getViewAtPosition(current);
												if (currentView != null) {
													ImgViewTouch mImage = (ImgViewTouch) currentView.findViewById(R.id.img_gallery_pager);
													if (mImage != null) {
														// Clearing the tag before notifyDataSetChanged lets
														// the adapter treat the page as needing a reload, so
														// it shows the new filter output.
														mImage.setTag(null);
													}

													adapter.notifyDataSetChanged();
												}
												mBlockView.setVisibility(View.GONE);
											}
										});
									}
								});
								return null;
							};
						}.execute();
					}
				});
			};

		}.execute();
	}

	/** 撥放GIF動畫 **/
	void playGif(final View parentView, final int index) {
		final Context context = getActivity();
		final ImageView contentView = (ImageView) gifFrame.findViewById(R.id.iv_gif_content);
		if (null == mImageInfomation || mImageInfomation.size() <= index) {
			return;
		}
		if (mImageInfomation.get(index).getImageUrl() != null) {
			String url = mImageInfomation.get(index).getImageUrl();

			if (gifFrame.getChildCount() > 0) {
				// Clears the previous drawable first so the last GIF does not flash before the new
				// one loads.
				contentView.setImageDrawable(null);
			}
			// The spinner belongs to the page view passed in, not to the overlay frame.
			final View progress = (View) parentView.findViewById(R.id.multiphoto_progress);

			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}

			if (url.startsWith("https://") || url.startsWith("http://")) {
				final String key = mImageInfomation.get(index).getImageKey();
				final String imgUrl = mImageInfomation.get(index).getImageUrl();
				ImageWorker.IDownloadGifCallback callback = new ImageWorker.IDownloadGifCallback() {
					public void onSuccess(byte[] gifBytes, boolean isFromCache) {
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}
						try {
							Glide.with(context).asGif().load(gifBytes).into(contentView);
						}catch (Exception e) {
						}
					};

					public void onFailure(int statusCode) {
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}
						// A failed download hides the overlay, so the still page view shows
						// through.
						gifFrame.setVisibility(View.GONE);
					};
				};

				if (key == null || "no_thumbnail".equals(key)) {
					if (imgUrl != null) {
						ImageFetcher.loadGifImageWithUrl(contentView, imgUrl, -1, -1, callback);
					}
				} else {
					ImageFetcher.loadGifImageWithS3Key(contentView, key, -1, -1, callback);
				}
			} else {
				AsyncTask<String, Void, byte[]> task = new AsyncTask<String, Void, byte[]>() {

					@Override
					protected byte[] doInBackground(String... args) {
						byte[] bFile = null;
						RandomAccessFile f = null;
						try {
							f = new RandomAccessFile(args[0], "r");
							// Reads the whole file into one array sized from its length. Any
							// exception yields null, which skips playback.
							bFile = new byte[(int) f.length()];
							f.read(bFile);
						} catch (Exception e) {
							e.printStackTrace();
							bFile = null;
						} finally {
							if (f != null) {
								try {
									f.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						return bFile;
					}

					@Override
					protected void onPostExecute(byte[] data) {
						super.onPostExecute(data);
						if (null != data) {
							try {
								Glide.with(context).asGif().load(data).into(contentView);
							}catch (Exception e) {
							}
						}
						// The spinner is hidden and the frame shown even when reading failed.
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}
						gifFrame.setVisibility(View.VISIBLE);
					}

				};
				task.execute(url);
			}
		}
	}

	/** 停止GIF動畫並清除資源 **/
	void stopGif(int index) {
		ImageView contentView = (ImageView) gifFrame.findViewById(R.id.iv_gif_content);
		if (adapter != null) {
			View progress = (View) adapter.getViewAtPosition(index).findViewById(R.id.multiphoto_progress);
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
		}
		gifFrame.setVisibility(View.GONE);
		adapter.getViewAtPosition(index).findViewById(R.id.multiphoto_progress).setVisibility(View.GONE);
		Glide.with(this).clear(contentView);
		ImageFetcher.cancelLoadGif(contentView);
	}

	/**
	 * Stored only to be returned unchanged in the result intent when the activity finishes.
	 */
	public void setDefinitonMode(int definitonMode) {
		this.definitonMode = definitonMode;
	}

}
