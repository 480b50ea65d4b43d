/*
 * Adapts grouped friend entries into list rows. Each stored FriendListItem is a labelled group of
 * user ids, and getCount and getItem flatten the groups into one row per user in large-profile
 * mode, or into rows of mSlotCount users in medium-profile mode. getView inflates or reuses a row,
 * matches a reused grid row's slot count to mSlotCount, and binds each user through setUserSlot,
 * which loads the photo through setPhoto. The list mode fixed at construction and the adapter mode
 * from setCurrentAdapterMode decide which controls a slot shows and which IOnItemEventListener
 * callback its clicks reach. Inflated rows are held by weak references so that recycle() can
 * release them later.
 */
package com.melrevik.dontalk2.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.tools.StringMatcher;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends ArrayAdapter<FriendListItem> implements SectionIndexer {
	
	/**
	 * Number of users per grid row in medium-profile mode. getCount and getItem divide by it
	 * there, so it must be positive before the adapter is queried in that mode.
	 */
	int mSlotCount;
	IOnItemEventListener mItemEventListener;
	public final static int FRIEND_ADAPTER_MODE_FRIENDS = 0;
	public final static int FRIEND_ADAPTER_MODE_RECOMMEND = 1;
	public final static int FRIEND_ADAPTER_MODE_EDIT = 2;
	public final static int FRIEND_ADAPTER_MODE_SELECT = 3;
	/**
	 * List mode, one of the FRIEND_LIST_FLAG_* constants at the end of the class. Any other value
	 * makes getCount return 0 and getItem return null.
	 */
	private int mCurrentListMode = 0;
	private int mCurrentAdapterMode = FRIEND_ADAPTER_MODE_FRIENDS;
	/**
	 * Stored as the caller's own list, not a copy, so changes the caller makes to it show up at
	 * the next bind.
	 */
	ArrayList<String> mSelectedList;
	private static final String TAG = "FriendAdapter";
	/**
	 * Grows by one entry for every row getView inflates and is never trimmed. Weak references let
	 * rows the list no longer holds be garbage collected.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

	public void setOnItemEventListener(IOnItemEventListener listener) {
		mItemEventListener = listener;
	}
	
	/**
	 * The resource id passed to super is 0 because getView inflates its own layouts. The type
	 * argument becomes mCurrentListMode.
	 */
	public FriendListAdapter(Context context, int type, int slotCount) {
		super(context, 0);
		this.mContext = context;
		mCurrentListMode = type;

		mSlotCount = slotCount;
	}
	
	public void recycle(){
		for (WeakReference<View> weakRef : mRecycleList) {
			// Each row is recycled in its own try block, so an exception on one row is printed and
			// the loop goes on to the next. A reference that was already cleared passes null to
			// Utils.recursiveRecycle.
			try {
				Utils.recursiveRecycle(weakRef.get());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setCurrentAdapterMode(int mode) {
		mCurrentAdapterMode = mode;
	}
	
	public void setSelectedList(ArrayList<String> selectedList)
	{
		mSelectedList = selectedList;
	}

	public void setSlotCount(int slotCount) {
		mSlotCount = slotCount;
	}

	/**
	 * Section labels used by getPositionForSection. setLabels copies the given entries into this
	 * list, so later changes to the caller's list don't reach the adapter.
	 */
	ArrayList<String> labels = new ArrayList<String>();

	public void setLabels(ArrayList<String> labels)
	{
		this.labels.clear();
		this.labels.addAll(labels);
	}

	/**
	 * Finds the first flattened row whose label matches labels[section] under StringMatcher.match,
	 * scanning getItem from row 0. It returns -1 for an out-of-range section or when no row
	 * matches. Each getItem call rewalks the groups, so the lookup cost grows with rows times
	 * groups.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (labels == null || labels.size() <= section) {
			return -1;
		} else {
			int count = getCount();
			String label = labels.get(section);

			Log.e(TAG, "getPositionForSection(), seletcted label is " + label);

			for (int i = 0; i < count; i++) {
				FriendListItem item = getItem(i);
				if (StringMatcher.match(String.valueOf(item.getLabel()), label)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
	
	/**
	 * Context used for inflation, resources and UserInfoManager calls. The constructor sets it.
	 */
	Context mContext;

	
	/**
	 * Binds a profile photo to imageView. A null url gives a default image picked from the user
	 * idx, as does the "no_thumbnail" key. Otherwise the photo loads asynchronously, and the other
	 * two views get the blurred photo only when this row is the signed-in user.
	 */
	public void setPhoto(final ImageView imageView, final ImageView myBackground, final View myBackgroundBlind, final UserInfo userinfo){
		String url = null;

		// Large-profile mode asks for the small thumbnail and medium-profile mode for the regular
		// one. When the custom-profile check below passes, its key replaces either one.
		if (mCurrentListMode == FRIEND_LIST_FLAG_LARGE_PROFILE) {
			url = userinfo.getDefaultSmallThumbnailPhotoKey(mContext);
		} else if (mCurrentListMode == FRIEND_LIST_FLAG_MEDIUM_PROFILE) {
			url = userinfo.getDefaultThumbnailPhotoKey(mContext);
		}
		
		if(UserInfoManager.inst().isAvailableCustomProfile(mContext, userinfo.useridx())){
			url = userinfo.getCustomProfileKey();
		}
		
		// The url is recorded on the view before any async work starts. The callbacks compare
		// against this tag, so a reused view that has since been bound to another user ignores the
		// older result.
		imageView.setTag(R.string.tag_friends_list_url, url);
				
		final String myIdx = UserInfoManager.inst().getMyUserIdx();
		// This branch doesn't return, so the url checks below still run and can replace the
		// dropped-out placeholder with a default image or a loaded photo.
		if(userinfo.isDropOut()){
			if (mCurrentListMode == FRIEND_LIST_FLAG_LARGE_PROFILE) {
				DontalkTheme.setImage(mContext, imageView, "img_profile_default_t_non");
			} else if (mCurrentListMode == FRIEND_LIST_FLAG_MEDIUM_PROFILE) {
				DontalkTheme.setImage(mContext, imageView, "img_profile_default_s_non");
				if(myBackground != null){
					if(myBackgroundBlind != null){
						myBackgroundBlind.setVisibility(View.INVISIBLE);
					}
					if(myIdx != null && myIdx.equals(userinfo.useridx())){
						myBackground.setImageResource(R.drawable.friend_bg_profile_default);
					} else {
						myBackground.setImageDrawable(null);
					}
				}
			}

		}
		
		if (url == null) {
			if (mCurrentListMode == FRIEND_LIST_FLAG_LARGE_PROFILE) {
				DontalkTheme.setImage(mContext, imageView, Global.chooseDefaultSmallThumbBackground(Global.Int(userinfo.useridx())));
			} else if (mCurrentListMode == FRIEND_LIST_FLAG_MEDIUM_PROFILE) {
				DontalkTheme.setImage(mContext, imageView, Global.chooseDefaultThumbBackground(Global.Int(userinfo.useridx())));
				if(myBackground != null){
					if(myBackgroundBlind != null){
						myBackgroundBlind.setVisibility(View.INVISIBLE);
					}
					if(myIdx != null && myIdx.equals(userinfo.useridx())){
						myBackground.setImageResource(R.drawable.friend_bg_profile_default);
					} else {
						myBackground.setImageDrawable(null);
					}
				}
			}
		} else if ("no_thumbnail".equals(url)) {
			// A "no_thumbnail" key gets the same default images as a null url, but the background
			// views are left as they are.
			if (mCurrentListMode == FRIEND_LIST_FLAG_LARGE_PROFILE) {
				DontalkTheme.setImage(mContext, imageView, Global.chooseDefaultSmallThumbBackground(Global.Int(userinfo.useridx())));
			} else if (mCurrentListMode == FRIEND_LIST_FLAG_MEDIUM_PROFILE) {
				DontalkTheme.setImage(mContext, imageView, Global.chooseDefaultThumbBackground(Global.Int(userinfo.useridx())));
			}
		} else {
			// If UserInfoManager can set the custom image directly, the method stops here. A false
			// return falls through to an ordinary load of the same key.
			if(UserInfoManager.inst().isAvailableCustomProfile(mContext, userinfo.useridx())){
				if(UserInfoManager.setCustomProfileImage(mContext, imageView, userinfo.getCustomProfileKey())){
					return;
				} 
			}

			// Effectively-final copy of url so the anonymous callback can compare it with the view
			// tag.
			final String key = url;
			
			// this is a workaround not to set the wrong thumbnail
			ImageWorker.IDownloadDrawableCallback callbackLoadImage = new ImageWorker.IDownloadDrawableCallback() {
				// On success the drawable is applied only if the image view still carries this
				// key. The background blur runs only for the signed-in user's own row in friends
				// mode with medium profiles, and only when a background view was passed in.
				@Override
				public void onSuccess(BitmapDrawable drawable, boolean isHitInCache) {
					if (key != null && key.equals(imageView.getTag(R.string.tag_friends_list_url))) {
						imageView.setImageDrawable(drawable);
					}
					if(mCurrentAdapterMode == FRIEND_ADAPTER_MODE_FRIENDS)
					{
						if(mCurrentListMode == FRIEND_LIST_FLAG_MEDIUM_PROFILE)
						{
							if(myBackground != null){
								
								if(myIdx != null && myIdx.equals(userinfo.useridx())){
									
									if (myBackground != null) {
										// A timestamp tag marks the newest blur request on this
										// background view. A blur finishing after a later one has
										// started fails the tag check in onPostExecute and is
										// dropped.
										final String curTime = String.valueOf(System.currentTimeMillis());
										
										myBackground.setTag(curTime);
										
										new AsyncTask<Bitmap, Void, Bitmap>() {
											
											@Override
											protected Bitmap doInBackground(Bitmap... params) {
												if (params == null || params.length == 0) {
													return null;
												}
												
												Bitmap input = params[0];
												if (input == null) {
													return null;
												}
												
												// The blur runs off the UI thread, and its radius is
												// 4 converted by Global.getPixels. A null or missing
												// input bitmap yields null, which onPostExecute
												// ignores.
												Bitmap output = ImageUtils.fastblur(input, Global.getPixels(mContext, 4));
												
												return output;
											}
											
											@Override
											protected void onPostExecute(Bitmap result) {
												// The blind overlay is made visible only together
												// with a successful blurred background. The
												// default-image branches of setPhoto make it
												// invisible again.
												if (result != null && curTime.equals(myBackground.getTag())) {
													myBackground.setImageBitmap(result);
													if(myBackgroundBlind != null){
														myBackgroundBlind.setVisibility(View.VISIBLE);
													}
												}
											}
										}.execute(drawable.getBitmap());
									}
								}
							}						
						}
					}

				}

				@Override
				public void onFailure(int errorstatus) {

				}

				// When the cache lookup misses, the view shows the default image for this user
				// while the load continues, but only if the view hasn't been rebound to another
				// key.
				@Override
				public void onCacheHitFailed() {
					if (key != null && key.equals(imageView.getTag(R.string.tag_friends_list_url))) {
						if (mCurrentListMode == FRIEND_LIST_FLAG_LARGE_PROFILE) {
							DontalkTheme.setImage(mContext, imageView, Global.chooseDefaultSmallThumbBackground(Global.Int(userinfo.useridx())));
						} else if (mCurrentListMode == FRIEND_LIST_FLAG_MEDIUM_PROFILE) {
							DontalkTheme.setImage(mContext, imageView, Global.chooseDefaultThumbBackground(Global.Int(userinfo.useridx())));
						}
						
					} 
				}
			};

			// The requested decode size follows the list mode, matching the thumbnail key chosen
			// at the top of the method.
			if (mCurrentListMode == FRIEND_LIST_FLAG_LARGE_PROFILE) {
				ImageFetcher.loadImageWithS3Key(imageView, url, UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_HEIGHT,
						callbackLoadImage);
			} else if (mCurrentListMode == FRIEND_LIST_FLAG_MEDIUM_PROFILE) {
				ImageFetcher.loadImageWithS3Key(imageView, url, UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT, callbackLoadImage);
			}
		}
	}

	/**
	 * Maps a flattened row position back to a group and builds a new FriendListItem holding just
	 * that row's users. top and bottom give the row range each group covers. The header name goes
	 * only on the group's first row, and each row carries the group's label. Positions past the
	 * end return null.
	 */
	@Override
	public FriendListItem getItem(int position) {
		int count = super.getCount();
		int top = 0;
		int bottom = 0;
		for (int i = 0; i < count; i++) {
			FriendListItem item = super.getItem(i);

			int size = 0;
			if (item.getUserIdxs() != null) {
				size = item.getUserIdxs().size();
			}

			int slotSize;
			
			
			// Large-profile mode gives one row per user. For group sizes 2 and 3, position 3 skips
			// the first group (top becomes 2) and takes index 1 of the second group with no
			// header.
			if (mCurrentListMode == FRIEND_LIST_FLAG_LARGE_PROFILE) {
				slotSize = size;
				bottom = top + slotSize;

				if (bottom > position) {

					ArrayList<String> userIdx = new ArrayList<String>();

					int index = position - top;

					userIdx.add(item.getUserIdxs().get(index));

					FriendListItem result;
					if (index == 0) {
						result = new FriendListItem(item.getHeaderName(), userIdx);
						result.setLabel(item.getLabel());
					} else {
						result = new FriendListItem(null, userIdx);
						result.setLabel(item.getLabel());
					}
					
					return result;

				} else {
					top = bottom;
				}
			} else if (mCurrentListMode == FRIEND_LIST_FLAG_MEDIUM_PROFILE) {
				// A group takes ceil(size / mSlotCount) rows. With mSlotCount 3, a group of 5
				// users takes 2 rows and a group of 2 takes 1.
				slotSize = size / mSlotCount;
				if (size % mSlotCount > 0) {
					slotSize += 1;
				}

				bottom = top + slotSize;

				if (bottom > position) {

					ArrayList<String> userIdx = new ArrayList<String>();

					int start;
					int end;
					// On a group's first row the users run from 0 to min(size, mSlotCount). Later
					// rows start at (position - top) * mSlotCount, clamped to size. With size 5
					// and mSlotCount 3, row 0 gets users 0 to 2 and row 1 gets users 3 and 4.
					if (top == position) {
						start = 0;
						end = start + size;

						if (end > mSlotCount) {
							end = mSlotCount;
						}
					} else {
						start = (position - top) * mSlotCount;
						end = start + mSlotCount;

						if (end > size) {
							end = size;
						}
					}
					// A null user list in medium mode reaches here only if the group has rows,
					// which it can't, because size 0 gives 0 rows. Such groups are skipped.
					userIdx.addAll(item.getUserIdxs().subList(start, end));

					FriendListItem result;
					if (start == 0) {
						result = new FriendListItem(item.getHeaderName(), userIdx);
						result.setLabel(item.getLabel());
					} else {
						result = new FriendListItem(null, userIdx);
						result.setLabel(item.getLabel());
					}

					return result;
				} else {
					top = bottom;
				}
			}

		}
		return null;
	}

	/**
	 * Sums the rows each group takes under the same rules as getItem, so the two always agree on
	 * the flattened length. Groups with a null user list count as size 0.
	 */
	@Override
	public int getCount() {
		int count = super.getCount();
		int slotSize = 0;
		int count_ = 0;
		for (int i = 0; i < count; i++) {
			FriendListItem item = super.getItem(i);

			int size = 0;
			if (item.getUserIdxs() != null) {
				size = item.getUserIdxs().size();
			}

			if (mCurrentListMode == FRIEND_LIST_FLAG_LARGE_PROFILE) {
				slotSize = size;

				count_ += slotSize;
			} else if (mCurrentListMode == FRIEND_LIST_FLAG_MEDIUM_PROFILE) {
				slotSize = size / mSlotCount;

				if (size % mSlotCount > 0) {
					slotSize += 1;
				}

				count_ += slotSize;
			}
		}

		return count_;
	}

	/**
	 * Counts users across the raw groups, not flattened rows, leaving out those whose id type is
	 * 4, the value setUserSlot tests for its icon. Null groups and null user lists are skipped.
	 */
	public int getRecommendFriendCount(Context context) {
		int count = super.getCount();
		int count_ = 0;
		for (int i = 0; i < count; i++) {
			FriendListItem item = super.getItem(i);
			if (item == null) {
				continue;
			}

			ArrayList<String> useridxs = item.getUserIdxs();
			if (useridxs == null) {
				continue;
			}

			for (String userIdx : useridxs) {
				UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(context, userIdx);

				if (userInfo.getIdType() != 4) {
					count_++;
				}
			}

		}

		return count_;
	}

	/**
	 * Callbacks for clicks on a bound slot. setUserSlot fires each one only when a listener is
	 * set.
	 */
	public interface IOnItemEventListener {
		public void onItemClicked(UserInfo item);

		public boolean onItemLongclicked(UserInfo item);

		public void onAddClicked(UserInfo item);

		public void onBlockClicked(UserInfo item);

		public void onHideClicked(UserInfo item);

	}

	/**
	 * Builds or reuses a row, tags it with its position, highlights new-friend groups, then binds
	 * one user (large mode) or up to mSlotCount users into grid slots (medium mode).
	 */
	@Override
	public View getView(final int position, View iterateView, ViewGroup parent) {
		// The caller's original convertView, kept so the null test tells a fresh inflation from a
		// reuse even after iterateView is reassigned.
		final View view = iterateView;
		final FriendListItem item = getItem(position);
		if (view == null) {
			if (mCurrentListMode == FRIEND_LIST_FLAG_LARGE_PROFILE) {
				iterateView = LayoutInflater.from(mContext).inflate(R.layout.dontalk_friends_list_item, null);
				RoundedImageView imageView = (RoundedImageView) iterateView.findViewById(R.id.iv_dontalk_friends_list_item_profile);
				imageView.setCornerRadius(Global.getPixels(mContext, 45));
				imageView.setBorderWidth(Global.getPixels(mContext, 0.5f));
				imageView.setBorderColor(mContext.getResources().getColor(R.color.dontalk_divide_line));
			} else {
				// A grid row holds mSlotCount slot views, each with width 0 and weight 1, so every
				// slot takes an equal share of the row whatever the count.
				iterateView = LayoutInflater.from(mContext).inflate(R.layout.dontalk_friends_grid_item, null);
				iterateView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				LinearLayout frame = (LinearLayout)iterateView.findViewById(R.id.ll_dontalk_friends_grid_item_frame);
				for (int i = 0; i < mSlotCount; i++) {
					View slot = LayoutInflater.from(mContext).inflate(R.layout.dontalk_friends_grid_item_slot, null);
					
					frame.addView(slot, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

					RoundedImageView imageView = (RoundedImageView) slot.findViewById(R.id.iv_dontalk_friends_list_item_profile);
					imageView.setCornerRadius(Global.getPixels(mContext, 90));
					imageView.setBorderWidth(Global.getPixels(mContext, 0.5f));
					imageView.setBorderColor(mContext.getResources().getColor(R.color.dontalk_divide_line));

					TextView message = (TextView)slot.findViewById(R.id.tv_dontalk_friends_list_item_message);
					if(Utils.hasGingerbreadMR1()){
						message.setEllipsize(TextUtils.TruncateAt.END);
					}
				}
				
			}
			// Only freshly inflated rows are tracked for recycle(). Reused rows were already added
			// when they were created.
			mRecycleList.add(new WeakReference<View>(iterateView));
		} else {
			// A reused grid row can carry a slot count from before setSlotCount changed it. Extra
			// slots are removed from the front and missing ones are appended, so the frame ends
			// with exactly mSlotCount children.
			if (mCurrentListMode == FRIEND_LIST_FLAG_MEDIUM_PROFILE) {
				LinearLayout frame = (LinearLayout)iterateView.findViewById(R.id.ll_dontalk_friends_grid_item_frame);
				
				int slotCount = frame.getChildCount();
				
				if(slotCount > mSlotCount){
					for (int i = 0; i < (slotCount-mSlotCount); i++) {
						frame.removeViewAt(0);
					}
				} else if(mSlotCount > slotCount) {
					for (int i = 0; i < (mSlotCount-slotCount); i++) {
						View slot = LayoutInflater.from(mContext).inflate(R.layout.dontalk_friends_grid_item_slot, null);
						
						frame.addView(slot, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

						RoundedImageView imageView = (RoundedImageView) slot.findViewById(R.id.iv_dontalk_friends_list_item_profile);
						imageView.setCornerRadius(Global.getPixels(mContext, 90));
						imageView.setBorderWidth(Global.getPixels(mContext, 0.5f));
						imageView.setBorderColor(mContext.getResources().getColor(R.color.dontalk_divide_line));
					}
				}
				
			}
		}
		// The tag holds the row position. setUserSlot later replaces the tag on the slot views,
		// which are different views in grid mode but the row itself in large mode.
		iterateView.setTag(Integer.valueOf(position));
		
		// 새로운 친구일 경우
		if (item.getLabel() != null && item.getLabel().startsWith(mContext.getResources().getText(R.string.new_friend).toString())) {
			// A group counts as new when its label starts with the new_friend string. Other rows
			// clear the background so a reused view loses any old highlight.
			iterateView.setBackgroundColor(mContext.getResources().getColor(R.color.dontalk_focused_background));
		} else {
			iterateView.setBackgroundResource(0);
		}
		
		// In large mode the row shows a tag bar when it is the user's own profile or starts a
		// group. Rows with a tag bar hide the top divider, and only the very last row shows the
		// bottom divider.
		if (mCurrentListMode == FRIEND_LIST_FLAG_LARGE_PROFILE) {
			if(item.getUserIdxs() != null && item.getUserIdxs().size() > 0){
				UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(mContext,  item.getUserIdxs().get(0));
				
				setUserSlot(userInfo, iterateView, null, null);
					
				View ll_dontalk_main_item_tag = iterateView.findViewById(R.id.ll_dontalk_main_item_tag);
				TextView tv_dontalk_main_item_tag_name = (TextView) iterateView.findViewById(R.id.tv_dontalk_main_item_tag_name);
				
				View view_topDivider = iterateView.findViewById(R.id.v_dontalk_friends_list_item_top_divider);
				final String myIdx = UserInfoManager.inst().getMyUserIdx();

				if(myIdx != null && myIdx.equals(userInfo.useridx())){
					ll_dontalk_main_item_tag.setVisibility(View.VISIBLE);
					tv_dontalk_main_item_tag_name.setText(mContext.getString(R.string.my_profile));
					view_topDivider.setVisibility(View.INVISIBLE);
				} else if (item.getHeaderName() != null) {
					ll_dontalk_main_item_tag.setVisibility(View.VISIBLE);
					tv_dontalk_main_item_tag_name.setText(item.getHeaderName());
					view_topDivider.setVisibility(View.INVISIBLE);
				} else {
					ll_dontalk_main_item_tag.setVisibility(View.GONE);
					view_topDivider.setVisibility(View.VISIBLE);
				}
				
				View view_bottomDivider = iterateView.findViewById(R.id.v_dontalk_friends_list_item_bottom_divider);
				
				if(getCount() == position + 1){
					view_bottomDivider.setVisibility(View.VISIBLE);
				} else {
					view_bottomDivider.setVisibility(View.INVISIBLE);
				}
			}
			
		} else if (mCurrentListMode == FRIEND_LIST_FLAG_MEDIUM_PROFILE) {
			LinearLayout frame = (LinearLayout)iterateView.findViewById(R.id.ll_dontalk_friends_grid_item_frame);
			
			// Slots are filled only when the row's users fit in the current slot count. This
			// always holds for rows from getItem under the same mSlotCount.
			if(item.getUserIdxs() != null && item.getUserIdxs().size() > 0 && mSlotCount >= item.getUserIdxs().size()){
				
				for (int i = 0; i < item.getUserIdxs().size(); i++) {
					View slot = frame.getChildAt(i);
					slot.setVisibility(View.VISIBLE);
					
					UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(mContext,  item.getUserIdxs().get(i));
					setUserSlot(userInfo, frame.getChildAt(i), null, null);
					
					if(i == 0){
						View ll_dontalk_main_item_tag = iterateView.findViewById(R.id.ll_dontalk_main_item_tag);
						TextView tv_dontalk_main_item_tag_name = (TextView) iterateView.findViewById(R.id.tv_dontalk_main_item_tag_name);
						View view_profile_update = iterateView.findViewById(R.id.view_dontalk_friends_list_item_profile_update);
						
						final String myIdx = UserInfoManager.inst().getMyUserIdx();
						
						if(myIdx != null && myIdx.equals(userInfo.useridx())){
							ll_dontalk_main_item_tag.setVisibility(View.VISIBLE);
							tv_dontalk_main_item_tag_name.setText(mContext.getString(R.string.my_profile));
						} else if (item.getHeaderName() != null) {
							ll_dontalk_main_item_tag.setVisibility(View.VISIBLE);
							tv_dontalk_main_item_tag_name.setText(item.getHeaderName());
						} else {
							ll_dontalk_main_item_tag.setVisibility(View.GONE);
						}
					}
				}
				
				boolean isMine = false;
				
				// A row is treated as the user's own when its first user is the signed-in user.
				if(item.getUserIdxs().size() > 0){
					final String myIdx = UserInfoManager.inst().getMyUserIdx();
					if(myIdx != null && myIdx.equals(item.getUserIdxs().get(0))){
						isMine = true;
					}
				}

				// blank slot
				for (int i = item.getUserIdxs().size(); i < mSlotCount; i++) {
					// Leftover slots are hidden. On the user's own row they are GONE so the filled
					// slots can widen, and on other rows they are INVISIBLE so partial rows keep
					// the same slot width as full ones.
					if(frame.getChildAt(i)==null){
						continue;
					}
					
					if(isMine){
						frame.getChildAt(i).setVisibility(View.GONE);
					} else {
						frame.getChildAt(i).setVisibility(View.INVISIBLE);
					}

				}
				
			}
		}

		return iterateView;
	}
	
	
	/**
	 * Fills one user's slot: photo, name, message colour, and mode-specific controls. It then
	 * binds click listeners to this userInfo, which matters because reused views would otherwise
	 * report the previous user. getView passes null background views, so the blur path in setPhoto
	 * isn't reached from there.
	 */
	public void setUserSlot(final UserInfo userInfo, View contentView, final ImageView myBackground, final View myBackgroundBlind){
		// profile

		RoundedImageView profilePhotoView = (RoundedImageView) contentView.findViewById(R.id.iv_dontalk_friends_list_item_profile);
		setPhoto(profilePhotoView, myBackground, myBackgroundBlind, userInfo);
		TextView tv_dontalk_friends_list_item_name = (TextView) contentView.findViewById(R.id.tv_dontalk_friends_list_item_name);
		TextView tv_dontalk_friends_list_item_message = (TextView) contentView.findViewById(R.id.tv_dontalk_friends_list_item_message);
		
		// The extra icon view is shown only for id type 4, and only in friends mode.
		if (mCurrentAdapterMode == FRIEND_ADAPTER_MODE_FRIENDS) {
			View view_dontalk_friends_row_slot_admin_icon = contentView.findViewById(R.id.view_dontalk_friends_row_slot_admin_icon);
			
			if (4 == userInfo.getIdType()) {
				view_dontalk_friends_row_slot_admin_icon.setVisibility(View.VISIBLE);
			} else {
				view_dontalk_friends_row_slot_admin_icon.setVisibility(View.GONE);
			}
		} 
		
		final String myIdx = UserInfoManager.inst().getMyUserIdx();
		

		// The signed-in user's message gets its own colour only in medium-profile mode. Every
		// other case resets it to the normal colour so a reused view doesn't keep it.
		if(mCurrentListMode == FRIEND_LIST_FLAG_MEDIUM_PROFILE && myIdx != null && myIdx.equals(userInfo.useridx())){
			tv_dontalk_friends_list_item_message.setTextColor(mContext.getResources().getColor(R.color.dontalk_friend_message_color_mine));
		} else {
			tv_dontalk_friends_list_item_message.setTextColor(mContext.getResources().getColor(R.color.dontalk_friend_message_color));
		}

        tv_dontalk_friends_list_item_name.setText(userInfo.getUserName(mContext));
        
		if (mCurrentAdapterMode == FRIEND_ADAPTER_MODE_FRIENDS) {
			tv_dontalk_friends_list_item_message.setVisibility(View.VISIBLE);
			tv_dontalk_friends_list_item_message.setText(userInfo.getProfileMessage());
						
			if (mCurrentListMode == FRIEND_LIST_FLAG_LARGE_PROFILE) {
				// 이름과 프로필메시지의 가로길이에 따른 가중치 조정

				int screenWidth = (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Global.getScreenHeight(mContext) : Global.getScreenWidth(mContext);
				// The available width is the screen width (screen height in landscape), less 75
				// converted by Global.getPixels. The landscape test decides which measure is used.
				screenWidth = screenWidth - Global.getPixels(mContext, 75.0f);
				// Measuring with spec 0 (unspecified) gives each text's natural single-line width,
				// which is then doubled and compared with the available width.
				tv_dontalk_friends_list_item_name.measure(0, 0);
				int nameWidth = tv_dontalk_friends_list_item_name.getMeasuredWidth();
				tv_dontalk_friends_list_item_message.measure(0, 0);
				int messageWidth = tv_dontalk_friends_list_item_message.getMeasuredWidth();

				LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) tv_dontalk_friends_list_item_name.getLayoutParams();
				LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) tv_dontalk_friends_list_item_message.getLayoutParams();
				
				nameWidth *=2;
				messageWidth *=2;
				
				// If only one of name and message reaches the available width, that one takes
				// weight 1 and the other wraps its content. Otherwise both split the row equally.
				// For example, with 600 available, a name of 250 doubles to 500 and a message of
				// 400 doubles to 800, so the name wraps and the message takes the rest.
				if(nameWidth >= screenWidth) {
					if(messageWidth >= screenWidth) {
						// 모두 최대길이
						param1.width = 0;
						param1.weight = 1.0f;
						param2.width = 0;
						param2.weight = 1.0f;
					} else {
						// 이름 최대, 프로필 메시지 wrap_contents
						param1.width = 0;
						param1.weight = 1.0f;
						param2.width = LinearLayout.LayoutParams.WRAP_CONTENT;
						param2.weight = 0.0f;
					}
				} else {
					if(messageWidth >= screenWidth) {
						param1.width = LinearLayout.LayoutParams.WRAP_CONTENT;
						param1.weight = 0.0f;
						param2.width = 0;
						param2.weight = 1.0f;
					} else {
						// 모두 최소길이
						param1.width = 0;
						param1.weight = 1.0f;
						param2.width = 0;
						param2.weight = 1.0f;
					}
				}
				 
				tv_dontalk_friends_list_item_name.setLayoutParams(param1);
				tv_dontalk_friends_list_item_message.setLayoutParams(param2);
				
			
			}
		} else if (mCurrentAdapterMode == FRIEND_ADAPTER_MODE_RECOMMEND) { 
			tv_dontalk_friends_list_item_message.setVisibility(View.GONE);
			
			View view_profile_add = contentView.findViewById(R.id.v_dontalk_friends_list_item_add);
			view_profile_add.setVisibility(View.VISIBLE);
			
			// The add control reports this slot's user through onAddClicked. It is set on every
			// bind so that reused views point at the current user.
			view_profile_add.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mItemEventListener != null) {
						mItemEventListener.onAddClicked(userInfo);
					}
				}
			});
			
		} else if (mCurrentAdapterMode == FRIEND_ADAPTER_MODE_EDIT) {
			tv_dontalk_friends_list_item_message.setVisibility(View.GONE);
			
			if (mCurrentListMode == FRIEND_LIST_FLAG_LARGE_PROFILE) {
				View tv_Block = contentView.findViewById(R.id.tv_dontalk_friends_list_item_block);
				tv_Block.setVisibility(View.VISIBLE);
				
				
				// In edit mode only large-profile rows get block and hide controls, each reporting
				// this slot's user to the matching listener callback.
				tv_Block.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mItemEventListener != null) {
							mItemEventListener.onBlockClicked(userInfo);
						}						
					}
				});
				
				
				View tv_Hide = contentView.findViewById(R.id.tv_dontalk_friends_list_item_hide);
				tv_Hide.setVisibility(View.VISIBLE);
				
				
				tv_Hide.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mItemEventListener != null) {
							mItemEventListener.onHideClicked(userInfo);
						}						
					}
				});
			}
			
		} else if (mCurrentAdapterMode == FRIEND_ADAPTER_MODE_SELECT) {
			tv_dontalk_friends_list_item_message.setVisibility(View.GONE);
			
			if (mCurrentListMode == FRIEND_LIST_FLAG_LARGE_PROFILE) {
				View view_dontalk_friends_list_item_select = contentView.findViewById(R.id.v_dontalk_friends_list_item_select);
				view_dontalk_friends_list_item_select.setVisibility(View.VISIBLE);
				if(mSelectedList != null)
				{
					if (mSelectedList.contains(userInfo.useridx())) {
						view_dontalk_friends_list_item_select.setBackgroundResource(R.drawable.friend_btn_s_on);
					} else {
						view_dontalk_friends_list_item_select.setBackgroundResource(R.drawable.friend_btn_s_off);
					}
				}
				else
				{
						view_dontalk_friends_list_item_select.setBackgroundResource(R.drawable.friend_btn_s_off);
				}
			}
			else if (mCurrentListMode == FRIEND_LIST_FLAG_MEDIUM_PROFILE) 
			{
				TextView dim = (TextView)contentView.findViewById(R.id.tv_dontalk_friends_list_item_profile_dim);
				if(mSelectedList != null)
				{
					if (mSelectedList.contains(userInfo.useridx())) {
						dim.setVisibility(View.VISIBLE);
						// The number shown counts from the end of the selection list. With
						// selection [a, b, c], c shows 1, b shows 2 and a shows 3.
						dim.setText(String.valueOf(mSelectedList.size() - mSelectedList.indexOf(userInfo.useridx())));
					} else {
						dim.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
						dim.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		// The slot's tag is replaced with the bound UserInfo, and the listeners below capture it
		// for click handling.
		contentView.setTag(userInfo);
		contentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mItemEventListener != null) {
					mItemEventListener.onItemClicked(userInfo);
				}
			}
		});
		
		contentView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// A long press on the signed-in user's own slot is not consumed and never reaches
				// the listener.
				if(UserInfoManager.inst().getMyUserIdx().equals(userInfo.useridx())){
					return false;
				}
				
				if (mItemEventListener != null) {
					return mItemEventListener.onItemLongclicked(userInfo);
				}

				return false;
			}
		});
		
		// The update indicator is set only for other users in friends mode. The user's own slot
		// leaves the view as it was.
		if(mCurrentAdapterMode == FRIEND_ADAPTER_MODE_FRIENDS){
			if(userInfo.useridx() != null && !userInfo.useridx().equals(myIdx)){
				View view_dontalk_friends_list_item_profile_update = contentView.findViewById(R.id.view_dontalk_friends_list_item_profile_update);
				if(userInfo.getUpdatedNotiTime() > 0){
					view_dontalk_friends_list_item_profile_update.setVisibility(View.VISIBLE);
				} else {
					view_dontalk_friends_list_item_profile_update.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * List modes passed as the constructor's type: 0 gives one user per row and 1 gives grid rows
	 * of mSlotCount users.
	 */
	private static final int FRIEND_LIST_FLAG_LARGE_PROFILE = 0x0;
	private static final int FRIEND_LIST_FLAG_MEDIUM_PROFILE = 0x01;

}
