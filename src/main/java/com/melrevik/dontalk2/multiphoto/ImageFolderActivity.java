/*
 * Lists the device's image folders so the user can pick photos from one. On each resume it builds
 * a fresh empty list and adapter. An AsyncTask then reads the MediaStore, groups images by bucket,
 * puts a group of every image first and publishes the result to the adapter. Tapping a row clears
 * selection in that group and opens MultiPhotoSelectFragment over the content, with the max count,
 * GIF flag and mode taken from the launching intent. Every task stage checks isDestroy, so results
 * that arrive after destruction are dropped.
 */
package com.melrevik.dontalk2.multiphoto;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImageFolderActivity extends BaseFragmentActivity {

	private ImageFolderAdapter adapter;

	private boolean isDestroy;

	private ArrayList<ArrayList<MultiPhotoSelectModel>> galleryList;

    /**
     * These limits are what callers pass as the max select count extra.
     */
    public static final int SELECT_PHOTO_PROFILE_MAX_COUNT = 1;
    public static final int SELECT_PHOTO_CHATTING_NORMAL_MAX_COUNT = 20;
    public static final int SELECT_PHOTO_CHATTING_CAPSULE_MAX_COUNT = 1;

    public static final String IMAGE_FOLDER_LIST_INTENT_EXTRA_NAME_MAX_SELECT_COUNT = "maxSelectCount";
    public static final String IMAGE_FOLDER_LIST_INTENT_EXTRA_NAME_GIF_ENABLE = "isGifEnable";
    public static final String INAGE_FOLDER_LIST_INTENT_EXTRA_NAME_CONTROL_MODE = "mImageMode";
    
    public static final int IMAGE_FOLDER_LIST_INTENT_EXTRA_VALUE_CHATTINGROOM_MODE = 0;
    /**
     * The mode values are 0 and 1. The profile value reuses SELECT_PHOTO_PROFILE_MAX_COUNT, so
     * changing that count also changes the mode value callers must send.
     */
    public static final int IMAGE_FOLDER_LIST_INTENT_EXTRA_VALUE_PORFILE_MODE
    			= SELECT_PHOTO_PROFILE_MAX_COUNT;
    
    private boolean isGifable = true;
    int mMaxSelectCount = SELECT_PHOTO_CHATTING_NORMAL_MAX_COUNT;
    int mImageMode =  IMAGE_FOLDER_LIST_INTENT_EXTRA_VALUE_CHATTINGROOM_MODE;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiphotofolder);
		
		Intent intent = getIntent();

	    // Missing extras keep the defaults: 20 photos, GIFs allowed and chat mode.
	    mMaxSelectCount = intent.getIntExtra(IMAGE_FOLDER_LIST_INTENT_EXTRA_NAME_MAX_SELECT_COUNT, SELECT_PHOTO_CHATTING_NORMAL_MAX_COUNT);
	    isGifable = intent.getBooleanExtra(IMAGE_FOLDER_LIST_INTENT_EXTRA_NAME_GIF_ENABLE, isGifable);
	    mImageMode = intent.getIntExtra(INAGE_FOLDER_LIST_INTENT_EXTRA_NAME_CONTROL_MODE, IMAGE_FOLDER_LIST_INTENT_EXTRA_VALUE_CHATTINGROOM_MODE);

		ListView lv = (ListView) findViewById(R.id.imagefolder_listView);
		// onResume always follows onCreate and replaces this list and adapter before anything is
		// loaded.
		galleryList = new ArrayList<ArrayList<MultiPhotoSelectModel>>();
		adapter = new ImageFolderAdapter(this, galleryList);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(mItemMulClickListener);
		
		TextView tv_title = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
		tv_title.setText(getString(R.string.multiphoto_album));
		
		DontalkTheme.setBackground(this, findViewById(R.id.view_multiphotofolder_no_contents)
				, "chat_album_icon_default");
		
		View backView = findViewById(R.id.view_dontalk_title_bar_back);
		backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on each resume so the folders reflect images added or removed while paused.
		// Without this, addAll would append the folders a second time.
		galleryList = new ArrayList<>();
		adapter = new ImageFolderAdapter(this, galleryList);
		((ListView) findViewById(R.id.imagefolder_listView)).setAdapter(adapter);

		imageLoading();
	}
	
	@Override
	public void onDestroy() {
		// Set before super, so task stages still running see it and stop.
		isDestroy = true;
		if(adapter != null)	adapter = null;
		System.gc();
		super.onDestroy();
	}
	
	AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MultiPhotoSelectFragment multi = new MultiPhotoSelectFragment();
			// Selection flags are reset so the fragment opens with nothing selected, even for a
			// group picked earlier.
			for (int i = 0; i < galleryList.get(position).size(); i++) {
				Log.d("d", "galleryList.get(" + position + ").get(" + i + ").isSeleted() " + galleryList.get(position).get(i).isSeleted());
				galleryList.get(position).get(i).setSeleted(false);
			}
			// position indexes galleryList, which onProgressUpdate made the same list the adapter
			// shows, so row 0 is the all-images group.
			multi.setList(galleryList.get(position));
			multi.setMaxSelectCount(mMaxSelectCount);
			multi.setGifEnable(isGifable);
			multi.setImageMode(mImageMode);
			// Placed over android.R.id.content and put on the back stack, so Back returns to the
			// folder list. commitAllowingStateLoss lets the commit go through even after state is
			// saved.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, multi)
					.addToBackStack("multiPhotoSelectFragment").commitAllowingStateLoss();
		}
	};

	private final Comparator<ArrayList<MultiPhotoSelectModel>> myFolderComparator = new Comparator<ArrayList<MultiPhotoSelectModel>>() {
		@Override
		public int compare(ArrayList<MultiPhotoSelectModel> object1, ArrayList<MultiPhotoSelectModel> object2) {
			// Each group has at least one item, because a group is only created with its first
			// image. Bucket ids compare as strings, so "10" sorts before "9".
			String entry1 = object1.get(0).getBucketDisplayId();
			String entry2 = object2.get(0).getBucketDisplayId();

			return entry1.compareTo(entry2);
		}
	};

	private final Comparator<MultiPhotoSelectModel> myFileDateComparator = new Comparator<MultiPhotoSelectModel>() {
		@Override
		public int compare(MultiPhotoSelectModel object1, MultiPhotoSelectModel object2) {
			// Newest first: dates 200 and 100 give -1, so 200 comes first.
			return (object1.getFileDate() > object2.getFileDate() ? -1 : (object1.getFileDate() < object2.getFileDate() ? 1 : 0));
		}
	};

	private void imageLoading() {
		AsyncTask<Void, ArrayList<ArrayList<MultiPhotoSelectModel>>, Void> at = new AsyncTask<Void, ArrayList<ArrayList<MultiPhotoSelectModel>>, Void>() {

			@Override
			protected void onPostExecute(Void result) {
				// With no images, or after a failed query, galleryList is still the empty list
				// from onResume, so the no-photo layout shows.
				if (isDestroy) {
					Log.d("d", "isDestroy");
					return;
				}

				Log.d("d", "galleryList.size() " + galleryList.size());
				ListView lv = (ListView) findViewById(R.id.imagefolder_listView);
				LinearLayout layout = (LinearLayout) findViewById(R.id.ll_items_list_no_photo);
				if (galleryList.size() == 0) {
					lv.setVisibility(View.INVISIBLE);
					layout.setVisibility(View.VISIBLE);
				} else {
					lv.setVisibility(View.VISIBLE);
					layout.setVisibility(View.INVISIBLE);
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onProgressUpdate(ArrayList<ArrayList<MultiPhotoSelectModel>>... values) {
				if (isDestroy) {
					Log.d("d", "isDestroy");
					return;
				}

				// The adapter was created empty in onResume, so its positions line up with
				// values[0], which becomes galleryList.
				adapter.addAll(values[0]);
				galleryList = values[0];
				super.onProgressUpdate(values);
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				if (isDestroy) {
					Log.d("d", "isDestroy");
					return null;
				}

				ArrayList<ArrayList<MultiPhotoSelectModel>> allList = new ArrayList<ArrayList<MultiPhotoSelectModel>>();
				ArrayList<MultiPhotoSelectModel> groupList = new ArrayList<MultiPhotoSelectModel>();
				ArrayList<MultiPhotoSelectModel> allGroupList = new ArrayList<MultiPhotoSelectModel>();  //-- every include
				
				try {
					final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATE_ADDED };

					// Ordered by bucket and then by date ascending, so all rows of one folder are
					// next to each other.
					final String orderBy = MediaStore.Images.Media.BUCKET_ID + "," + MediaStore.Images.Media.DATE_ADDED;
					Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);

					String everyon_name = getString(R.string.dontalk_chatroom_message_show_all); //-- every include
					
					if (c != null && (c.getCount() > 0)) {
						// Walking back from the last row puts each folder's images newest first;
						// the folder order is fixed by the sort afterwards.
						c.moveToLast();
						int n = 0;

						int idColumn = c.getColumnIndex(MediaStore.Images.Media._ID);
						int dataColumn = c.getColumnIndex(MediaStore.Images.Media.DATA);
						int bucketIdColumn = c.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
						int bucketDisplayColumn = c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
						int modifyDateColumn = c.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
						// If the column is missing this throws; the catch below logs it, nothing
						// is published and the empty view shows.
						int orientationColumn = c.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);

						do {
							MultiPhotoSelectModel media = new MultiPhotoSelectModel();

							long imgId = c.getLong(idColumn);

							String bukectId = c.getString(bucketIdColumn);

							long m_date = c.getLong(modifyDateColumn);
							Log.d("d", "file date Before " + m_date);

							String bucketDis = c.getString(bucketDisplayColumn);

							media.setBucketDisplayId(bukectId);
							media.setBucketDisplayName(bucketDis);
							media.setThumbnailsid(imgId);
							media.setPath(c.getString(dataColumn));
							media.setFileDate(m_date);
							media.setOrientation(c.getInt(orientationColumn));

							// A new group starts whenever the bucket id differs from the previous
							// image's, so each contiguous bucket becomes one group.
							if (groupList.size() != 0) {
								if (!media.getBucketDisplayId().equals(groupList.get(groupList.size() - 1).getBucketDisplayId())) {
									allList.add(groupList);
									groupList = new ArrayList<MultiPhotoSelectModel>();
									groupList.add(media);
								} else {
									groupList.add(media);
								}
							} else {
								groupList.add(media);
							}
							
							//-- every include folder----------------- 
							MultiPhotoSelectModel medi = new MultiPhotoSelectModel();
							// A separate model object carrying the "show all" label as its folder
							// name, so the all-images group does not share flags with the folder's
							// item.
							medi.setBucketDisplayId(media.getBucketDisplayId());
							medi.setBucketDisplayName(everyon_name);
							medi.setThumbnailsid(media.getThumbnailsid());
							medi.setPath(media.getPath());
							medi.setOrientation(media.getOrientation());
							medi.setFileDate(media.getFileDate());
							allGroupList.add(medi);
							//------------------------------------

							if (allList.size() == 0 || allList.size() != n) {
								n = allList.size();
								Log.d("d", "bucjet_ 저장 ");
							}
						} while (c.moveToPrevious());
						c.close();

						// The last group is added here because no later bucket change flushed it
						// inside the loop.
						allList.add(groupList);
						Collections.sort(allList, myFolderComparator);

						Collections.sort(allGroupList, myFileDateComparator);
						// Sorted by date, then inserted at index 0 after the folder sort, so it
						// always stays first.
						allList.add(0, allGroupList);
						
						// Delivered to onProgressUpdate on the main thread; only sent when the
						// cursor had rows.
						this.publishProgress(allList);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};

		// From Honeycomb on, the thread-pool executor runs this in parallel instead of on the
		// serial default executor.
		if (Utils.hasHoneycomb()) {
			at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			at.execute();
		}
	}
}
