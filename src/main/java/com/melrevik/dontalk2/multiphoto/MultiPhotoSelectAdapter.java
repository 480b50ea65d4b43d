/*
 * Binds photo models to square grid cells and keeps the selected positions in mSelected, in the
 * order they were picked. multiSelection toggles one position within the limit set by
 * setMaxiumImgCount. oneSelection replaces the whole selection with a single position. Both refuse
 * models whose enable flag was cleared by the thumbnail callbacks in getView. getView sizes each
 * cell to photo_width and checks each model for GIF format once. It loads the thumbnail and, for a
 * selected cell, shows either a check mark or the cell's 1-based pick order.
 */
package com.melrevik.dontalk2.multiphoto;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageResizer;
import com.melrevik.dontalk2.imagecache.ImageWorker;

import java.util.ArrayList;
import java.util.Iterator;

public class MultiPhotoSelectAdapter extends ArrayAdapter<MultiPhotoSelectModel> {

	private Context mContext;

	/**
	 * This is the side length in pixels of each square cell, applied on every getView call. A
	 * change through setPhotoWith therefore affects rows drawn afterwards.
	 */
	private int photo_width;
	/**
	 * This must be set through setMaxiumImgCount before multiSelection can add anything. At 0, the
	 * limit check 0 > -1 rejects every new pick.
	 */
	int maxSelectCount = 0;
	/**
	 * When false, getView skips GIF detection and leaves the GIF flag's visibility as it was.
	 */
	private boolean isGifable = true;
	// 선택된 사진의 위치 (선택 순서대로)
	ArrayList<Integer> mSelected = new ArrayList<Integer>();

	public MultiPhotoSelectAdapter(Context context, int photo_width, ArrayList<MultiPhotoSelectModel> list) {
		super(context, android.R.id.text1, list);
		this.mContext = context;
		this.photo_width = photo_width;
		mSelected.clear();
	}
	
	public void setPhotoWith(int photo_width) {
		this.photo_width = photo_width;
	}

	public int getImgSeletedClickTotalCount() {
		return mSelected.size();
	}

	public int getMaximumImgSelectCount() {
		return maxSelectCount;
	}

	public void setMaxiumImgCount(int maxSelectCount) {
		this.maxSelectCount = maxSelectCount;
	}

	public ArrayList<MultiPhotoSelectModel> getSelected() {
		ArrayList<MultiPhotoSelectModel> list = new ArrayList<MultiPhotoSelectModel>();
		// Each stored position is resolved through getItem, so the returned list follows pick
		// order and is empty when nothing is selected.
		if (mSelected != null && mSelected.size() > 0) {
			Iterator<Integer> i = mSelected.iterator();
			while (i.hasNext()) {
				list.add(getItem(i.next()));
			}
		}
		return list;
	}
	
	public ArrayList<Integer> getSelectedPosition(){
		// This returns the adapter's own list, so changes by the caller alter the selection
		// directly.
		return mSelected;
	}

	/**
	 * 图片被多选点击事件
	 */
	public void multiSelection(View v, int position) {
		// 是否可以点击该图片
		MultiPhotoSelectModel multiPhotoSelectModel = getItem(position);
		// A model whose load callback cleared its enable flag can be neither selected nor
		// deselected.
		if (!multiPhotoSelectModel.isEnable()) {
			return;
		}
		if (mSelected.contains(position)) {
			multiPhotoSelectModel.setSeleted(false);
			// Boxing the position makes this remove(Object), which removes the value rather than
			// the element at that index.
			mSelected.remove(new Integer(position));
		} else {
			// With a limit of 3 and 3 already picked, 3 > 2 holds, so the toast shows the limit
			// and nothing is added.
			if (mSelected.size() > getMaximumImgSelectCount() - 1) {
				Toast.makeText(mContext,
				String.format(mContext.getString(R.string.dontalk_multiphoto_limlitchoice), getMaximumImgSelectCount()), 0).show();
				return;
			}
			multiPhotoSelectModel.setSeleted(true);
			mSelected.add(new Integer(position));
		}
		// Redrawing renumbers the badges: removing the first of three picks turns badges 2 and 3
		// into 1 and 2.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			// 改方法初始化的item里的根的layout_width属性此时为match_parent，需要在代码里修改
			convertView = layoutInflater.inflate(R.layout.multiphotoselectgallery_item, parent, false);
			convertView.findViewById(R.id.rl_multiphotoselectgallery_item_body).setLayoutParams(
					getRelativeParams(photo_width, photo_width));
		} else {
			// Recycled views also get new params so they pick up any change to photo_width.
			convertView.findViewById(R.id.rl_multiphotoselectgallery_item_body).setLayoutParams(
					getRelativeParams(photo_width, photo_width));
		}

		final MultiPhotoSelectModel model = getItem(position);
		if(isGifable){
			boolean isgif = model.isGif();
			// The GIF result is stored on the model with gifChecked set, so later binds of the
			// same model reuse it instead of rechecking the file.
			if(!model.isGifChecked()){
				String path = model.getPath();
				model.setGif(ImageResizer.isGifFormat(mContext, Uri.parse(path)));
				model.setGifChecked(true);
				isgif = model.isGif();
			}
			if (isgif) {
				convertView.findViewById(R.id.image_gif_flag).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.image_gif_flag).setVisibility(View.INVISIBLE);
			}
		}

		
		final ImageView imageView = (ImageView) convertView.findViewById(R.id.imgQueue);
		final TextView txvMultiImgCount = (TextView) convertView.findViewById(R.id.txv_multi_img_count);
		final View photoSelectCheck = convertView.findViewById(R.id.photo_select_check);

		try {
			if (model.isExpired()) {
				imageView.setImageResource(R.drawable.chat_ic_photo_expired_04);
			} else {
				// The tag holds the model last bound to this view, so the placeholder is set only
				// when the view switches to a different model. Rebinding after a selection change
				// therefore does not flash.
				if(imageView.getTag() == null || (!imageView.getTag().equals(model))) {
					imageView.setImageResource(R.drawable.chat_ic_photo_default_04);
				}

				imageView.setTag(model);
				ImageFetcher.loadThumbnailImage(imageView, model, imageView.getWidth(), imageView.getHeight(),
						new ImageWorker.IDownloadDrawableCallback() {
							@Override
							public void onSuccess(BitmapDrawable mDrawable, boolean isLocalFile) {
								// A successful load makes the model selectable again.
								model.setEnable(true);
								imageView.setImageDrawable(mDrawable);
							}

							@Override
							public void onCacheHitFailed() {
								model.setEnable(false);
								imageView.setImageResource(R.drawable.chat_ic_photo_default_04);
							}

							@Override
							public void onFailure(int failureReason) {
								model.setEnable(false);
								// Code -6 keeps the default image and leaves the model unexpired,
								// so a later bind tries the load again. Any other code marks it
								// expired, so later binds show the expired icon and skip loading.
								if (failureReason == -6) {
									imageView.setImageResource(R.drawable.chat_ic_photo_default_04);
								} else {
									imageView.setImageResource(R.drawable.chat_ic_photo_expired_04);
									model.setExpired(true);
								}
							}
						});
			}

			// 是否选中，显示不同样式
			if (mSelected.contains(position)) {
				// A limit of 1 or less is single-pick mode and shows only a check mark. Otherwise
				// the cell shows its pick order, so the second position in mSelected shows "2".
				if (getMaximumImgSelectCount() <= 1) {
					photoSelectCheck.setVisibility(View.VISIBLE);
					txvMultiImgCount.setVisibility(View.INVISIBLE);
				} else {
					photoSelectCheck.setVisibility(View.INVISIBLE);
					txvMultiImgCount.setVisibility(View.VISIBLE);
					txvMultiImgCount.setText(String.valueOf(mSelected.indexOf(position) + 1));
				}
			} else {
				photoSelectCheck.setVisibility(View.INVISIBLE);
				txvMultiImgCount.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			// Any exception is printed and the partly bound view is still returned.
			e.printStackTrace();
		}
		return convertView;
	}

	public RelativeLayout.LayoutParams getRelativeParams(int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		return params;
	}

	/**
	 * 图片单选事件
	 */
	public void oneSelection(View v, int position) {

		MultiPhotoSelectModel model = getItem(position);
		if (!model.isEnable()) {
			return;
		}

		// 每次点击之前清掉上一次的tag
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).isSeleted()) {
				getItem(i).setSeleted(false);
			}
		}

		mSelected.clear();
		model.setSeleted(true);
		mSelected.add(new Integer(position));
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The item's position in the list doubles as its id.
		return position;
	}
	
	/**
	 * Call this before rows are bound, because it only changes how later getView calls treat the
	 * GIF flag.
	 */
	public void isGifable(boolean isGifable){
		this.isGifable = isGifable;
	}

}
