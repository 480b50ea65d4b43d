/*
 * Shows a grid of photos from a caller-supplied list, lets the user pick a definition mode (normal
 * or original), and then opens a preview pager or returns the selection to the hosting activity.
 * Callers set the list, selection limit, GIF flag and image mode before the view is created, since
 * init reads mImageMode. onCreateView runs init to wire the title bar, definition menu and
 * buttons; onStart and onConfigurationChanged run adapterSetting to size the grid. Selection lives
 * in the adapter, while the definition mode is stored in the "dontalk" preferences and read back
 * after every tap. Before any hand-off, checkInvalidFiles drops selected files that no longer
 * exist on disk.
 */
package com.melrevik.dontalk2.multiphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.imagecache.ImageResizer;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.Utils;

import java.io.File;
import java.util.ArrayList;

public class MultiPhotoSelectFragment extends Fragment {

	/**
	 * ARGB text colours: white for the unselected definition menu item, red for the selected one.
	 */
	public static final int		PHOTO_DEFINITION_MENU_NOT_SELECT_COLOR	= 0xffffffff;
	public static final int		PHOTO_DEFINITION_MENU_SELECT_COLOR		= 0xffd73737;

	/**
	 * Preference key in "dontalk" holding the last chosen definition mode, so the choice carries
	 * across screens.
	 */
	public static final String	PHOTO_DEFINITION_KEY					= "photo_definition_mode";
	public static final int		PHOTO_DEFINITION_NORMAL_MODE_MAXSIZE = 960;
	/**
	 * setDefinitonMode maps any stored value other than ORIGINAL to the normal item, which also
	 * writes NORMAL back, so a stored FORWARD_MODE comes back as normal.
	 */
	public static final int		PHOTO_DEFINITION_NORMAL_MODE			= 0;
	public static final int		PHOTO_DEFINITION_ORIGINAL_MODE			= 1;
	public static final int		PHOTO_DEFINITION_FORWARD_MODE			= 2;

	/**
	 * Root view from onCreateView; adapterSetting finds the grid through it, so adapterSetting
	 * must not run before the view exists.
	 */
	private View				v;
	final float					GALLERY_PHOTO_DEFAULT_WIDTH_DP			= 100.f;						// DP기준
	final int					GALLERY_PHOTO_DEFAULT_PADDING_DP		= 5;							// DP기준
	private MultiPhotoSelectAdapter adapter;
	/**
	 * Set in onDestroy; the click handlers check it and return early once the fragment is being
	 * torn down.
	 */
	private boolean				isDestroy								= false;
	/**
	 * Cell width in pixels computed by setGridGallerySetting and handed to the adapter.
	 */
	private int					photoWidth;
	private Button				btnDetail;
	private boolean				isGifable								= true;
	/**
	 * Replaced by setList. checkInvalidFiles indexes this list with adapter positions, so it must
	 * stay in the same order as the list given to the adapter.
	 */
	ArrayList<MultiPhotoSelectModel> data								= new ArrayList<MultiPhotoSelectModel>();
	private GridView			gridGallery;
	private int					maxSelectCount;
	/**
	 * 0 selects in place with the GIF check and definition menu; 1 returns the result as soon as
	 * an item is tapped and hides the bottom layout and send button.
	 */
	private int					mImageMode;
	/**
	 * Only a starting value; init calls setDefinitonMode, which overwrites it from preferences.
	 */
	private int					definitonMode							= PHOTO_DEFINITION_ORIGINAL_MODE;

	private Button mPhotoDefinitionMenuOriginal;
	private Button mPhotoDefinitionMenuNormal;
	private LinearLayout mPhotoDefinitionMenuBg;
	private ImageView mImageViewDefinitionSelecterOnOff;
	private LinearLayout mPhotoDefinitionSelecter;
	private TextView mTextViewPhotoSelectMode = null;
	
	/**
	 * Becomes true the first time the GIF warning is shown and is never reset, so each fragment
	 * instance warns at most once.
	 */
	private boolean mGifALertPopupOpend = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.multiphotoselectgallery, container, false);
		// Setting a listener, even a null one, makes the root clickable, so touches are consumed
		// here instead of reaching views underneath.
		v.setOnClickListener(null);
		((TextView) v.findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.multiphoto_album));
		init(v);
		return v;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the column count and cell width for the new screen width.
		adapterSetting();
	}

	@Override
	public void onDestroy() {
		isDestroy = true;

		// With the reference cleared, any later adapterSetting call builds a fresh adapter.
		if (adapter != null) adapter = null;

		super.onDestroy();
	}
	
	/**
	 * Reads the stored mode (default normal) and runs setDefininionSelect on the matching button.
	 * That call also refreshes the detail button from the current selection, which is why item
	 * taps call this method after each selection change.
	 */
	private void setDefinitonMode() {
		SharedPreferences sharePreferences = this.getActivity().getSharedPreferences("dontalk",
				android.content.Context.MODE_PRIVATE);
        definitonMode = sharePreferences.getInt(PHOTO_DEFINITION_KEY, PHOTO_DEFINITION_NORMAL_MODE);	
        if (definitonMode == PHOTO_DEFINITION_NORMAL_MODE ) {
        	setDefininionSelect(this.mPhotoDefinitionMenuNormal);
        } else if(PHOTO_DEFINITION_ORIGINAL_MODE == definitonMode) {
        	setDefininionSelect(this.mPhotoDefinitionMenuOriginal);
        }else{
        	setDefininionSelect(this.mPhotoDefinitionMenuNormal);
        }
	}
	
	/**
	 * Sets the mode from whichever menu button is passed, recolours both items, enables the detail
	 * button only when the adapter has at least one selection, saves the mode and copies the
	 * button's label into the selector text. During init the adapter is still null, so the detail
	 * button starts disabled.
	 */
	private void setDefininionSelect(Button button) {
		
		ArrayList<MultiPhotoSelectModel> selected=null;
		if(button.equals(this.mPhotoDefinitionMenuOriginal)){
			definitonMode = PHOTO_DEFINITION_ORIGINAL_MODE;
			button.setTextColor(PHOTO_DEFINITION_MENU_SELECT_COLOR);
			this.mPhotoDefinitionMenuNormal.setTextColor(PHOTO_DEFINITION_MENU_NOT_SELECT_COLOR);
			if(this.adapter!=null){
				selected = this.adapter.getSelected();
			}
			if(selected == null||selected.size()<1){
				btnDetail.setEnabled(false);
				btnDetail.setTextColor(Color.parseColor("#62676b"));
			} else {
				btnDetail.setEnabled(true);
				btnDetail.setTextColor(Color.parseColor("#ffffff"));
			}
		}else if(button.equals(mPhotoDefinitionMenuNormal)){
			definitonMode = PHOTO_DEFINITION_NORMAL_MODE;
			if(this.adapter!=null){
				selected = this.adapter.getSelected();
			}
			button.setTextColor(PHOTO_DEFINITION_MENU_SELECT_COLOR);
			this.mPhotoDefinitionMenuOriginal.setTextColor(PHOTO_DEFINITION_MENU_NOT_SELECT_COLOR);
			if(selected ==null || selected.size()<1){
				btnDetail.setEnabled(false);
				btnDetail.setTextColor(Color.parseColor("#62676b"));
			} else {
				btnDetail.setEnabled(true);
				btnDetail.setTextColor(Color.parseColor("#ffffff"));
			}
		} 
		SharedPreferences sharePreferences = this.getActivity()
				.getSharedPreferences("dontalk",
						android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePreferences.edit();
		editor.putInt(PHOTO_DEFINITION_KEY, definitonMode);
		// commit writes synchronously, so the next read in setDefinitonMode sees this value.
		editor.commit();
		mTextViewPhotoSelectMode.setText(button.getText());
	}
	
	/**
	 * Needs a non-null adapter, which exists once onStart has run.
	 */
	private void showMultiPhotoSelectViewPagerMainFragment(){
		final ArrayList<MultiPhotoSelectModel> selected = adapter.getSelected();
		if (selected.size() >=1 ) {										
			// When any file is missing, checkInvalidFiles has already shown a dialog and updated
			// the selection, so the preview opens only when every selected file exists.
			final boolean isInvalid=checkInvalidFiles(selected);
			if(!(isInvalid)){
				System.gc();
				MultiPhotoSelectViewPagerMainFragment multiPhotoSelectViewPagerMainFragment = new MultiPhotoSelectViewPagerMainFragment();
				multiPhotoSelectViewPagerMainFragment.setData(selected);
				multiPhotoSelectViewPagerMainFragment.setGifable(isGifable);
				multiPhotoSelectViewPagerMainFragment.setDefinitonMode(definitonMode);
				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				// Added over the whole content area and placed on the back stack, so Back returns
				// to this grid. commitAllowingStateLoss avoids an exception if the state has
				// already been saved.
				fragmentTransaction.add(android.R.id.content,multiPhotoSelectViewPagerMainFragment);
				fragmentTransaction.addToBackStack("CustomGalleryViewPager");
				fragmentTransaction.commitAllowingStateLoss();
			}	
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.multiphoto_notchoice), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void init(View parent) {
		btnDetail = (Button) parent.findViewById(R.id.btn_detail);
		btnDetail.setTextColor(Color.parseColor("#62676b"));
		btnDetail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isDestroy) return;
				
				// In original mode a confirmation dialog appears first and the preview opens from
				// its positive button. The dialog is skipped only when the
				// "edit_original_size_image_alert_popup_open" preference is true, and this class
				// never writes that preference.
				if(definitonMode == PHOTO_DEFINITION_ORIGINAL_MODE){
					SharedPreferences sharedPreferences = MultiPhotoSelectFragment.this.getActivity().getSharedPreferences("dontalk", android.content.Context.MODE_PRIVATE);
					boolean originale_size_alert_check = sharedPreferences.getBoolean("edit_original_size_image_alert_popup_open", false);
					if(!originale_size_alert_check){
						final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(MultiPhotoSelectFragment.this.getActivity());
						dialog.makeType8(getString(R.string.dontalk_edit_original_size_image_alert_message)
								, null
								, 1
								, null
								, new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
									
									@Override
									public void onClick(View view) {
										if (dialog != null) {
											dialog.dismiss();
										}
										showMultiPhotoSelectViewPagerMainFragment();
									}
								});
						dialog.show();
					}else{
						showMultiPhotoSelectViewPagerMainFragment();
					}
				}else{
					showMultiPhotoSelectViewPagerMainFragment();
				}
			}
		});

		
		mImageViewDefinitionSelecterOnOff = (ImageView)parent.findViewById(R.id.image_photo_definition_selecter_on_off);
		mPhotoDefinitionMenuBg = (LinearLayout)parent.findViewById(R.id.photo_definition_menu_bg);
		mPhotoDefinitionMenuBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPhotoDefinitionMenuBg.setVisibility(View.GONE);
				mImageViewDefinitionSelecterOnOff.setImageResource(R.drawable.icon_chat_album_up);
			}
		});
		// The definition menu starts closed; tapping its background closes it again and resets the
		// arrow icon.
		mPhotoDefinitionMenuBg.setVisibility(View.GONE);
		
		mPhotoDefinitionSelecter = (LinearLayout)parent.findViewById(R.id.photo_definition_selecter);
		mPhotoDefinitionSelecter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the menu, with the arrow icon pointing down while it is open and up
				// while it is closed.
				if (mPhotoDefinitionMenuBg.getVisibility() == View.GONE) {
					mPhotoDefinitionMenuBg.setVisibility(View.VISIBLE);
					mImageViewDefinitionSelecterOnOff.setImageResource(R.drawable.icon_chat_album_down);
			    } else if (mPhotoDefinitionMenuBg.getVisibility() == View.VISIBLE) {
			    	mPhotoDefinitionMenuBg.setVisibility(View.GONE);
			    	mImageViewDefinitionSelecterOnOff.setImageResource(R.drawable.icon_chat_album_up);
			    }
			}
		});
		
		mTextViewPhotoSelectMode = (TextView)parent.findViewById(R.id.textview_photo_definition_selecter);
		mPhotoDefinitionMenuOriginal = (Button)parent.findViewById(R.id.photo_definition_menu_original);
		mPhotoDefinitionMenuNormal = (Button)parent.findViewById(R.id.photo_definition_menu_normal);
		mPhotoDefinitionMenuOriginal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDefininionSelect((Button)v);
				mPhotoDefinitionMenuBg.setVisibility(View.GONE);
				mImageViewDefinitionSelecterOnOff.setImageResource(R.drawable.icon_chat_album_up);
			}
		});
		mPhotoDefinitionMenuNormal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setDefininionSelect((Button)v);
				mPhotoDefinitionMenuBg.setVisibility(View.GONE);
				mImageViewDefinitionSelecterOnOff.setImageResource(R.drawable.icon_chat_album_up);
			}
		});
		// The definition selector only applies in image mode 0.
		if (mImageMode!= PHOTO_DEFINITION_NORMAL_MODE) {
			mPhotoDefinitionSelecter.setVisibility(View.GONE);
		}
		
		
		
		// The send action in the title bar returns the selection and the definition mode as the
		// activity result and finishes the activity, but only when at least one selected file
		// still exists.
		TextView tvDontalkRightTitleBarRightTextButton=(TextView)parent.findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		tvDontalkRightTitleBarRightTextButton.setVisibility(View.VISIBLE);
		tvDontalkRightTitleBarRightTextButton.setText(this.getString(R.string.chats_room_send));
		tvDontalkRightTitleBarRightTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isDestroy) return;
				
				final ArrayList<MultiPhotoSelectModel> selected = adapter.getSelected();

				if (selected.size() <1 ) {										
					Toast.makeText(getActivity(), getResources().getString(R.string.multiphoto_notchoice), Toast.LENGTH_SHORT).show();
				} else {

					final boolean isInvalid=checkInvalidFiles(selected);
					if(!(isInvalid)){
						// Reusing the activity's launching intent means the result also carries
						// whatever extras that intent already had.
						Intent i = getActivity().getIntent();
						i.putExtra("multiPhotoInfoList", selected);
						i.putExtra("multiPhotoInfoListDefinitonMode", definitonMode);
						getActivity().setResult(Activity.RESULT_OK, i);	
						getActivity().finish();
					}		
				}								
			}
		});

		final View btnBack=parent.findViewById(R.id.view_dontalk_title_bar_back);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back pops the fragment back stack.
				MultiPhotoSelectFragment.this.getFragmentManager().popBackStack();
			}
		});
		
		// Must run after btnDetail, both menu buttons and mTextViewPhotoSelectMode are looked up,
		// because it dereferences all of them.
		setDefinitonMode();
		
		if(this.mImageMode == 1){
			// 이 모드에서는 하단 레이아웃을 숨김
			View bottomView = parent.findViewById(R.id.photo_detail_bottom_layout);
			bottomView.setVisibility(View.GONE);
			// 상단 전송 텍스트버튼도 숨김
			final TextView tvTitleBarRightTextBtn = (TextView) parent.findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
			tvTitleBarRightTextBtn.setVisibility(View.GONE);
		
				
		}
	} 

	public MultiPhotoSelectFragment() {

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		// Runs before super.onStart so the grid has its columns and adapter by the time the
		// fragment starts.
		adapterSetting();		
		super.onStart();
	}

	/**
	 * Looks the grid up again on each call and recomputes the layout. The adapter is created only
	 * once, so the maximum count and GIF flag are applied only then; later calls just pass the new
	 * cell width. The title is set to the bucket name of the first item when the list is not
	 * empty.
	 */
	private void adapterSetting() {
		gridGallery = (GridView) v.findViewById(R.id.gridGallery);
		if (Utils.hasHoneycomb()) {
			gridGallery.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		gridGallery.setOnItemClickListener(mItemMulClickListener);

		setGridGallerySetting(gridGallery);

		if (adapter == null) {
			adapter = new MultiPhotoSelectAdapter(getActivity(), photoWidth, data);
			adapter.setMaxiumImgCount(maxSelectCount);
			adapter.isGifable(isGifable);
			gridGallery.setAdapter(adapter);
		} else
			adapter.setPhotoWith(photoWidth);

		TextView tvTitle = (TextView) v.findViewById(R.id.tv_dontalk_title_bar_text);
		if (data != null && data.size() > 0)tvTitle.setText(data.get(0).getBucketDisplayName());
	}

	/**
	 * Fits as many default-width cells as the screen allows after one padding on each side. For
	 * example, with 10 px padding, 200 px cells and a 1080 px screen: screenWidth = 1080 - 20 =
	 * 1060, countPerRow = 1060 / 200 = 5, gaps = 10 × 4 = 40, photoWidth = (1060 - 40) / 5 = 204.
	 */
	private void setGridGallerySetting(GridView gridGallery) {	
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final int horizontalSpace = Global.getPixels(this.getActivity(), GALLERY_PHOTO_DEFAULT_PADDING_DP);
		final int horizontalSpaces=horizontalSpace*2;
		final int screenWidth = metrics.widthPixels-horizontalSpaces;
		final int countPerRow = screenWidth / Global.getPixels(this.getActivity(), GALLERY_PHOTO_DEFAULT_WIDTH_DP);
		gridGallery.setNumColumns(countPerRow);

		// To find out how much spaces we have to add
		final int widthOfAllSpaceBetweenImage = horizontalSpace * (countPerRow - 1);
		final int photoWidth = (screenWidth - widthOfAllSpaceBetweenImage) / countPerRow;
		gridGallery.setNumColumns(countPerRow);
		setphotoWidth(photoWidth);
		gridGallery.setVerticalSpacing(horizontalSpace);
		gridGallery.setHorizontalSpacing(horizontalSpace);
	}

	private void setphotoWidth(int with) {
		photoWidth = with;
	}

	public void setList(ArrayList<MultiPhotoSelectModel> data) {
		this.data = data;
	}

	public void setMaxSelectCount(int cnt) {
		maxSelectCount = cnt;
	}

	public void setGifEnable(boolean isGifable) {
		this.isGifable = isGifable;
	}

	public void setImageMode(int mode) {
		mImageMode = mode;
	}

	AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
			// Taps are ignored after teardown and for positions beyond the adapter's count.
			if (isDestroy) return;
			if (adapter.getCount() > position) {
				MultiPhotoSelectModel model = (MultiPhotoSelectModel) adapter.getItem(position);
				if (model == null) return;
				if(mImageMode == 0 ){	
					boolean isGif = false;
					if (model != null) {
						isGif = model.isGif();
						// GIF detection runs once per model and the result is cached on the model,
						// so later taps skip the format check.
						if (model.isGifChecked() == false) {
							String path = model.getPath();
							isGif = ImageResizer.isGifFormat(getActivity(), Uri.parse(path));
							model.setGif(isGif);
							model.setGifChecked(true);
							isGif = model.isGif();
						}
					}
					final MultiPhotoSelectModel finalModel = model;
					
					// Only the first tap that would select a GIF shows the warning, and only while
					// the "gif_alert_popup_open" preference is false. That tap is not applied; the
					// selection happens in the dialog's positive handler instead.
					if (mGifALertPopupOpend == false) {
						if (finalModel != null && false == finalModel.isSeleted() && isGif) {
							SharedPreferences sharedPreferences = MultiPhotoSelectFragment.this.getActivity().getSharedPreferences("dontalk", android.content.Context.MODE_PRIVATE);
							boolean gif_alert_check = sharedPreferences.getBoolean("gif_alert_popup_open", false);
							if (gif_alert_check == false) {
								final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(MultiPhotoSelectFragment.this.getActivity());
								dialog.makeType8(getString(R.string.dontalk_chattingroom_picture_selected_gif_alert_message)
										, null
										, 0
										, null
										, new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
									
											@Override
											public void onClick(View dialogView) {
												if (dialog != null) {
													dialog.dismiss();
												}
												// A maximum of 1 means single selection, which
												// replaces the current choice; otherwise the tap
												// goes to multiSelection.
												if (adapter.getMaximumImgSelectCount() == 1) {
													adapter.oneSelection(view, position);
												} else {
													adapter.multiSelection(view, position);
												}
												// Refreshes the detail button's enabled state after
												// the selection has changed.
												setDefinitonMode();
											}
										});
								dialog.show();
								mGifALertPopupOpend = true;
								return;
							}
						}
					}
					
					if (adapter.getMaximumImgSelectCount() == 1) {
						adapter.oneSelection(view, position);
					} else {
						adapter.multiSelection(view, position);
					}
					setDefinitonMode();
				}
				else if(mImageMode == 1){
					// Mode 1 applies the tap and returns right away. If the tap left nothing
					// selected, a toast is shown and the screen stays open.
					if (adapter.getMaximumImgSelectCount() == 1) {
						adapter.oneSelection(view, position);
					} else {
						adapter.multiSelection(view, position);
					}	
					final ArrayList<MultiPhotoSelectModel> selected = adapter.getSelected();
					if (selected.size() <1 ) {
						Toast.makeText(getActivity(), getResources().getString(R.string.multiphoto_notchoice), Toast.LENGTH_SHORT).show();
						return ;
					}	
					// Unlike the send button, this path adds no definition-mode extra.
					Intent i = getActivity().getIntent();
					i.putExtra("multiPhotoInfoList", selected);				
					getActivity().setResult(Activity.RESULT_OK, i);	
					getActivity().finish();
				}
			}
		}

	};

	/**
	 * Doubles the sample size until the halved bounds fit within imgWidth × imgHeight. For
	 * example, 4000×3000 into 960×960 goes 2000×1500, 1000×750, 500×375, giving inSampleSize 8. On
	 * OutOfMemoryError it retries at 16, then 32, and returns null if that fails too. If the
	 * bounds decode fails, outWidth and outHeight are -1, so the sample size stays 1.
	 */
	public static Bitmap getBitmap(Context context, String imgPath,int imgWidth, int imgHeight){
		
		//Find out the dimensions of the image without actually loading it in memory
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, options);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;

		//Find the factor by which the image has to be scaled down to fit into the given size
		int scaleFactor = 1;
		while ((imageWidth > imgWidth) || (imageHeight > imgHeight)) {
			imageWidth = imageWidth / 2;
			imageHeight = imageHeight / 2;
			scaleFactor = scaleFactor * 2;
		}

		options.inSampleSize = scaleFactor;
		options.inJustDecodeBounds = false;
		Bitmap imgBitmap = null;
		
		try {
			imgBitmap = BitmapFactory.decodeFile(imgPath, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			
			try {
				options.inSampleSize = options.inSampleSize*2;
				imgBitmap = BitmapFactory.decodeFile(imgPath, options);
			}catch (OutOfMemoryError e1) {
				e1.printStackTrace();
				System.gc();
				
				try {
					options.inSampleSize = options.inSampleSize*2;
					imgBitmap = BitmapFactory.decodeFile(imgPath, options);
				}catch (OutOfMemoryError e2) {
					e2.printStackTrace();
					imgBitmap = null;
					System.gc();
				}
			}
		} 
		
		return imgBitmap;
	}
	
	
	/**
	 * Collects the non-null paths whose file is missing, then finds each one among the selected
	 * positions. Each match is marked expired, passed to multiSelection with a null view, and
	 * disabled. One damage dialog is shown for the whole batch, and the method returns true
	 * whenever anything was missing.
	 */
	public boolean checkInvalidFiles(ArrayList<MultiPhotoSelectModel> selected){		
				
		ArrayList<String> expiredFiles = new ArrayList<String>();
												
		for(MultiPhotoSelectModel model:selected){			
			String path=model.getPath();
			
			if(path!= null){
				File file=new File(path);
				if(file==null || !file.exists()){
					expiredFiles.add(path);
				}
		
			}
					
		}
		
		boolean isExpired = false;
		if(expiredFiles.size()>0){			
			isExpired = true;
			for(String expiredFileUri : expiredFiles){	
				// The selected positions are copied for each path because multiSelection may
				// change the adapter's selection during the loop.
				ArrayList<Integer> positions=new ArrayList<Integer>(adapter.getSelectedPosition());
				for(int position : positions){								
					if(expiredFileUri != null && expiredFileUri.equals(adapter.getItem(position).getPath())){									
						data.get(position).setExpired(true);
						adapter.multiSelection(null, position);
						data.get(position).setEnable(false);						
					}
				}
			}
			
			DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
			dialog.makeType5(getString(R.string.dontalk_file_demeage_notification), null, null);
			dialog.show();
		}
		return isExpired;		
	}
	

	
}
