/*
 * Turns a list of user index strings into chatroom member views, in one of two layouts chosen by
 * the list mode. Mode 0 gives one row per user with a photo, a name, a "me" marker and a delete
 * marker. Any other mode builds a grid: the view at every mSlotCount-th position holds a frame of
 * slots for that user and the users after it, and the views at other positions hide their frame.
 * getView first creates the container, or reshapes a reused one so its slot count fits, then binds
 * data from UserInfoManager into it. A tap reports the user index to the registered callback;
 * photos load through ImageFetcher, and each new container is tracked weakly so recycle() can
 * release it.
 */
package com.melrevik.dontalk2.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChatroomUserListAdapter extends ArrayAdapter<String> {
	protected static final String TAG = "ChatroomUserListAdapter";
	/**
	 * Mode 0 selects the single-user row. Any other value selects the grid, but reused grid views
	 * are only reshaped when the value is exactly 1.
	 */
	private int mCurrentListMode = 0;
	private Context mContext;
	/**
	 * Number of users per grid row. Grid mode divides by it, so it must be nonzero there.
	 */
	private int mSlotCount;
	/**
	 * Weak references let collected views go, while recycle() can still reach the ones that
	 * remain.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

	/**
	 * When true, a finished photo download is dropped instead of being put into its ImageView.
	 */
	private boolean mDetached = false;

	/**
	 * Resource 0 is passed to the superclass because getView inflates its own layouts.
	 */
	public ChatroomUserListAdapter(Context context, int listMode, int slotcount) {
		super(context, 0);
		this.mContext = context;
		this.mCurrentListMode = listMode;
		this.mSlotCount = slotcount;
	}
	
	public interface IOnChatroomUserListAdapterCallback {
		void onShowProfilePopup(String userIdx);
	}
	
	IOnChatroomUserListAdapterCallback mCallback;
	public void setIOnChatroomUserListAdapterCallback(IOnChatroomUserListAdapterCallback callback) {
		mCallback = callback;
	}

	/**
	 * A collected reference gives null, which is passed on unchanged. An exception on one entry is
	 * printed and the loop goes on to the rest.
	 */
	public void recycle() {
		for (WeakReference<View> view : mRecycleList) {
			try {
				Utils.recursiveRecycle(view.get());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public String getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * Returns 0 for any user index without searching the items.
	 */
	@Override
	public int getPosition(String useridx) {
		return 0;
	}
	
	/**
	 * convertView에서 기존 컨테이너뷰를 가져온다. 개수가 슬롯 갯수와 같으면 슬롯만 업데이트한다. 기존 컨테이너 뷰에 슬롯을 더 추가해야
	 * 한다면 추가한다.
	 */
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		int current = 0;
		final String user_idx = getItem(index);
		// A null item gives a null view instead of an inflated row.
		if (user_idx == null) {
			return null;
		}
		View containerView = convertView;
		
		if (convertView == null) {
			if(this.mCurrentListMode == 0) {
				containerView = LayoutInflater.from(mContext).inflate(R.layout.dontalk_chatroom_user_list_item, null);		
				RoundedImageView rIv = (RoundedImageView)containerView.findViewById(R.id.iv_dontalk_chatroom_user_list_item_profile_photo);
				if (rIv != null) {
					// Rounds the list photo and gives it a thin border in the divider colour.
					rIv.setCornerRadius(Global.getPixels(mContext, 22.5f));
					rIv.setBorderWidth(Global.getPixels(mContext, 0.5f));
					rIv.setBorderColor(mContext.getResources().getColor(R.color.dontalk_divide_line));
				}
			}
			else {
				containerView = LayoutInflater.from(mContext).inflate(
						R.layout.dontalk_chatroom_user_grid_item, null);
				
				LinearLayout frameLayout = (LinearLayout)containerView.findViewById(R.id.ll_dontalk_chatroom_user_grid_item_frame);
				if (frameLayout != null) {
					// Only the first position of each row builds slots. Example with mSlotCount 4
					// and 10 users: index 0 needs 4, index 4 needs 4, index 8 needs 10-8=2.
					if (index % mSlotCount == 0) {
						frameLayout.setPadding(	Global.getPixels(mContext, 1.5f), Global.getPixels(mContext, 6.0f),	0,	0);

						int requiredCount = mSlotCount;
						if (getCount() - index < mSlotCount) {
							requiredCount = getCount() - index;
						}
						// 개수만큼 슬롯을 추가해준다.
						for (int i = 0; i < requiredCount; i++) {
							View slot = LayoutInflater.from(mContext).inflate(R.layout.dontalk_chatroom_user_grid_item_slot, null);
							frameLayout.addView(slot);
							
							RoundedImageView rIv = (RoundedImageView)slot.findViewById(R.id.iv_dontalk_chatroom_user_grid_item_slot_profile_photo);
							rIv.setCornerRadius(Global.getPixels(mContext, 35f));
							rIv.setBorderWidth(Global.getPixels(mContext, 0.5f));
							rIv.setBorderColor(mContext.getResources().getColor(R.color.dontalk_divide_line));
						}
					}
					else {
						// The other positions hide their frame, because the row's first position
						// already shows their users.
						frameLayout.setVisibility(View.GONE);
						frameLayout.setPadding(	0,	0,	0,	0);
					}
				}
			}
			
			// Only newly inflated containers are tracked; reused ones are already in the list.
			mRecycleList.add(new WeakReference<View>(containerView));
		}
		else {
			// A reused view may have been built for a row of another size, so its slot children
			// are adjusted before binding.
			if (mCurrentListMode == 1) {
				LinearLayout frameLayout = (LinearLayout)containerView.findViewById(R.id.ll_dontalk_chatroom_user_grid_item_frame);
				if (frameLayout != null) {
					if (index % mSlotCount == 0) {
						frameLayout.setVisibility(View.VISIBLE);
						frameLayout.setPadding(	Global.getPixels(mContext, 1.5f), Global.getPixels(mContext, 6.0f),	0,	0);

						int requiredCount = mSlotCount;
						if (getCount() - index < mSlotCount) {
							requiredCount = getCount() - index;
						}
						
						int preSlotCount = frameLayout.getChildCount();
						// Extra slots are removed from the front. Example: a reused frame has 4
						// children and 2 are needed, so child 0 is removed twice.
						if (preSlotCount > requiredCount) {
							for(int i = 0; i < preSlotCount - requiredCount; i++) {
								frameLayout.removeViewAt(0);
							}
						}
						else if (requiredCount > preSlotCount) {
							int addCount = requiredCount - preSlotCount;
							for(int i = 0; i < addCount; i++) {
								View slot = LayoutInflater.from(mContext).inflate(R.layout.dontalk_chatroom_user_grid_item_slot, null);
								frameLayout.addView(slot);

								RoundedImageView rIv = (RoundedImageView)slot.findViewById(R.id.iv_dontalk_chatroom_user_grid_item_slot_profile_photo);
								rIv.setCornerRadius(Global.getPixels(mContext, 35f));
								rIv.setBorderWidth(Global.getPixels(mContext, 0.5f));
								rIv.setBorderColor(mContext.getResources().getColor(R.color.dontalk_divide_line));
							}
						}
					}
					else {
						// Slots are cleared here, but the frame is only hidden later, in the
						// binding step.
						if (frameLayout.getChildCount() > 0) frameLayout.removeAllViews();
					}					
				}
			}
		}

		// The tag holds the adapter position that this container now shows.
		containerView.setTag(index);
		View slot;

		if (mCurrentListMode == 0) {
			ImageView ivProfileImage = null;
			TextView tvProfileName = null;
			View vMe = null;
			View vDelete = null;
			ivProfileImage = (ImageView)containerView.findViewById(R.id.iv_dontalk_chatroom_user_list_item_profile_photo);
			tvProfileName = (TextView)containerView.findViewById(R.id.tv_dontalk_chatroom_user_list_item_profile_name);
			vMe = (View)containerView.findViewById(R.id.view_dontalk_chatroom_user_list_item_profile_photo_me);
			vDelete = (View)containerView.findViewById(R.id.view_dontalk_chatroom_user_list_item_profile_photo_delete);
			
			if(ivProfileImage != null || tvProfileName != null || vMe != null || vDelete!= null){
				UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(mContext, user_idx);
				String smallthumbnailPhotoKey = userInfo.getDefaultSmallThumbnailPhotoKey(mContext);
				final String nickName = userInfo.getUserName(mContext);

				// Users who dropped out get a fixed default image. Others get a default picked
				// from their numeric index, which the custom or photo steps below may replace.
				if (userInfo.isDropOut()) {
					DontalkTheme.setImage(mContext, ivProfileImage, "img_profile_default_t_non");
				} else {
					DontalkTheme.setImage(mContext, ivProfileImage, Global.chooseDefaultSmallThumbBackground(Global.Int(user_idx)));
				}

				tvProfileName.setText(nickName);

				// A custom profile comes first, then the small thumbnail key. "no_thumbnail" keeps
				// a default image, and a null key leaves the image set above.
				if(UserInfoManager.inst().isAvailableCustomProfile(mContext, userInfo.useridx())) {
					UserInfoManager.setCustomProfileImage(mContext, ivProfileImage, userInfo.getCustomProfileKey());
				} else {
					if (smallthumbnailPhotoKey != null) {
						if ("no_thumbnail".equals(smallthumbnailPhotoKey)) {
							DontalkTheme.setImage(mContext, ivProfileImage, Global.chooseDefaultSmallThumbBackground(Global.Int(user_idx)));
						} else {
							setUserPhoto(ivProfileImage, smallthumbnailPhotoKey);
						}
					}
				}		
				
				// The "me" marker shows only on the row of the current user.
				if(UserInfoManager.inst().getMyUserInfo().useridx().equals(user_idx)) {
					vMe.setVisibility(View.VISIBLE);
				} else {
					vMe.setVisibility(View.GONE);
				}
				if(UserInfoManager.inst().isDelete(user_idx)) {
					vDelete.setVisibility(View.VISIBLE);
				}else {
					vDelete.setVisibility(View.GONE);
				}
				// Taps are gated by Global.canClick(). The item is read again at click time,
				// through the index captured here.
				containerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Global.canClick()) {
							return;
						}
						if(mCallback != null) {
							mCallback.onShowProfilePopup(getItem(index));
						}
					}
				});
			}	
		}
		
		else {
			LinearLayout frameLayout = (LinearLayout)containerView
					.findViewById(R.id.ll_dontalk_chatroom_user_grid_item_frame);
			if (frameLayout != null) {
				if (index % mSlotCount == 0) {
					int requiredCount = mSlotCount;
					if (getCount() - index < mSlotCount) {
						requiredCount = getCount() - index;
					}

					frameLayout.setVisibility(View.VISIBLE);
					// Slot number current shows the user at index + current. A slot is skipped
					// when the frame has fewer children than needed, for example when a reused
					// view was not reshaped.
					for (current = 0; current < requiredCount; current++) {
						// 이 슬롯에 표시할 사용자의 위치
						int tempIndex = index + current;
						slot = null;
						if (current < frameLayout.getChildCount()) {
							slot = (View) frameLayout.getChildAt(current);
						}
						if (slot != null) {
							UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(mContext, getItem(tempIndex));

							String nickName;
							String photoKey;

							View ll_slot_profile_photo = (View) slot.findViewById(R.id.rl_dontalk_chatroom_user_grid_item_slot_profile_photo_layout);
							ImageView iv_slot_profile_photo = (ImageView) slot.findViewById(R.id.iv_dontalk_chatroom_user_grid_item_slot_profile_photo);
							TextView tv_slot_profile_name = (TextView) slot.findViewById(R.id.tv_dontalk_chatroom_user_grid_item_slot_profile_name);
							View vMe = (View) slot.findViewById(R.id.view_dontalk_chatroom_user_grid_item_slot_profile_photo_me);
							View vDelete = (View) slot.findViewById(R.id.view_dontalk_chatroom_user_grid_item_slot_profile_photo_delete);

							ll_slot_profile_photo.setVisibility(View.VISIBLE);
							tv_slot_profile_name.setVisibility(View.VISIBLE);

							// The grid uses the default thumbnail key, while the list row uses the
							// small thumbnail key.
							photoKey = userInfo.getDefaultThumbnailPhotoKey(mContext);
							nickName = userInfo.getUserName(mContext);
							if(userInfo.isDropOut()) {
								DontalkTheme.setImage(mContext, iv_slot_profile_photo, "img_profile_default_t_non");
							} else {
								DontalkTheme.setImage(mContext, iv_slot_profile_photo, Global.chooseDefaultSmallThumbBackground(Global.Int(getItem(tempIndex))));
							}

							if (UserInfoManager.inst().getMyUserInfo().useridx().equals(getItem(tempIndex))) {
								vMe.setVisibility(View.VISIBLE);
							} else {
								vMe.setVisibility(View.GONE);
							}
							if (UserInfoManager.inst().isDelete(getItem(tempIndex))) {
								vDelete.setVisibility(View.VISIBLE);
							} else {
								vDelete.setVisibility(View.GONE);
							}

							tv_slot_profile_name.setText(nickName);
							// A copy is kept because the listener below needs a final value of the
							// loop index.
							final int selectIndex = tempIndex;
							
							if (UserInfoManager.inst().isAvailableCustomProfile(mContext, userInfo.useridx())) {
								// If the custom image cannot be set, the code falls back to the
								// thumbnail key, as in the branch below.
								if(UserInfoManager.setCustomProfileImage(mContext, iv_slot_profile_photo, userInfo.getCustomProfileKey())) {
									
								}else if (photoKey != null) {
									if ("no_thumbnail".equals(photoKey)) {
										DontalkTheme.setImage(mContext, iv_slot_profile_photo, Global.chooseDefaultSmallThumbBackground(Global.Int(getItem(tempIndex))));
									} else {
										setUserPhoto(iv_slot_profile_photo, photoKey);
									}
								}
							} else {
								if (photoKey != null) {
									if ("no_thumbnail".equals(photoKey)) {
										DontalkTheme.setImage(mContext, iv_slot_profile_photo, Global.chooseDefaultSmallThumbBackground(Global.Int(getItem(tempIndex))));
									} else {
										setUserPhoto(iv_slot_profile_photo, photoKey);
									}
								}
							}
							
							slot.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!Global.canClick()) {
										return;
									}
									
									if(mCallback != null) {
										mCallback.onShowProfilePopup(getItem(selectIndex));
									}
								}
							});
						}
					}
				} 
				else {
					// The other positions show no slots; their users are drawn by the row's first
					// position.
					frameLayout.setVisibility(View.GONE);
				}
			}
		}

		return containerView;
	}

	/**
	 * Any work still pending on this ImageView is cancelled first, so a reused view does not get
	 * an older load. Then the photo is loaded by its key at the profile thumbnail size.
	 */
	private void setUserPhoto(final ImageView backgroundIv, String photoKey) {
		ImageFetcher.cancelWork(backgroundIv);

		ImageFetcher.loadImageWithS3Key(backgroundIv, photoKey, UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT, new ImageWorker.IDownloadDrawableCallback() {
			@Override
			public void onSuccess(BitmapDrawable d, boolean isFadein) {
				if (mDetached) {
					return;
				}

				backgroundIv.setImageDrawable(d);
			}

			@Override
			public void onFailure(int failType) {
				// A failure is only logged, so the default image set earlier stays in place.
				Log.e(TAG, "setUserPhoto(), failed. error code is " + failType);
			}

			@Override
			public void onCacheHitFailed() {

			}
		});
	}
}
