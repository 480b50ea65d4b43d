/*
 * Shows one row per group of photo models, using each group's first item for the thumbnail and
 * name and the group's size as a count. The group list can start null and be swapped later through
 * addAll, which redraws the rows. Thumbnails load asynchronously through ImageFetcher. A load
 * still pending on a recycled drop-down row is cancelled before the row is rebound.
 */
package com.melrevik.dontalk2.multiphoto;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;

import java.util.ArrayList;

public class ImageFolderAdapter extends BaseAdapter {

	Context context;
	ArrayList<ArrayList<MultiPhotoSelectModel>> list;

	public ImageFolderAdapter(Context context, ArrayList<ArrayList<MultiPhotoSelectModel>> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the adapter can be built before data arrives and filled
		// later by addAll.
		if (list == null) {
			return 0;
		}else {
			return list.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.multiphotofolder_low, null);
		}

		ImageView img_imagefolder = (ImageView) convertView.findViewById(R.id.img_imagefolder);

		TextView txvImageFolder = (TextView) convertView.findViewById(R.id.txv_imagefolder);
		TextView txvImageFolderSize = (TextView) convertView.findViewById(R.id.txv_imagefoldersize);

		// Each group must hold at least one item, because its first element supplies the path, the
		// thumbnail and the display name.
		final String path = list.get(position).get(0).getPath();
		// The placeholder goes in first so a recycled row does not keep showing the previous
		// group's thumbnail while the new one loads.
		img_imagefolder.setImageResource(R.drawable.bg_default_photo);
		ImageFetcher.loadThumbnailImage(img_imagefolder, list.get(position).get(0),
				img_imagefolder.getWidth(), img_imagefolder.getHeight(),
				new ImageWorker.IDownloadDrawableCallback() {

			@Override
			public void onSuccess(BitmapDrawable mDrawable, boolean isLocalFile) {
				// The callback can arrive after addAll has swapped the list, so the captured path
				// is compared with the current first path at this position, and a stale result is
				// dropped.
				if (path != null && path.equals(list.get(position).get(0).getPath())) {
					img_imagefolder.setImageDrawable(mDrawable);
				}
			}

			@Override
			public void onFailure(int failureReason) {
			}

			@Override
			public void onCacheHitFailed() {
			}
		});


		txvImageFolder.setText(list.get(position).get(0).getBucketDisplayName());
		// The count is the number of items in the group, so a group of 12 photos shows "12".
		txvImageFolderSize.setText(list.get(position).size() + "");

		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// BaseAdapter's drop-down view delegates to getView, so any pending thumbnail load on the
		// recycled view is cancelled before getView rebinds it.
		if (convertView != null) {
			ImageView img_imagefolder = (ImageView) convertView.findViewById(R.id.img_imagefolder);
			ImageFetcher.cancelLoadImage(img_imagefolder);
		}
		return super.getDropDownView(position, convertView, parent);
	}
	/**
	 * The stored list is replaced rather than appended to.
	 */
	public void addAll(ArrayList<ArrayList<MultiPhotoSelectModel>> list){
		this.list = list;
		notifyDataSetChanged();
	}
}
