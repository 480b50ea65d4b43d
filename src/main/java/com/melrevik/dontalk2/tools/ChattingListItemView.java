/*
 * Fills one row of a chat-room list. setRoomInfo takes the whole room list and a position, fills
 * title, member count, alarm icon, last message, time and badge from the RoomInfo and
 * ChatRoomsManager, then passes the member indexes to setProfile. It also looks at the room before
 * this one to decide whether a section header shows, so the list must keep favorite rooms first.
 * setItemMode should be called before setRoomInfo, because the badge check reads mItemMode. Rows
 * are reused, so setProfile records the user it is showing in mProfileIdx, and a finished download
 * applies only while that index still matches.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;

/**
 * 채팅 목록의 한 줄 (ChattingFragment, ChattingEditActivity, ChatroomSelectFragment).
 * 즐겨찾기 방이 먼저 오므로, 목록 전체와 위치를 받아 구역 제목(즐겨찾기 / 채팅)을 보여준다.
 */
public class ChattingListItemView extends LinearLayout {
	static final String TAG = "ChattingListItemView";

	static final int ITEM_MODE_NORMAL = 0;
	static final int ITEM_MODE_SELECT = 1;

	/**
	 * Read by setRoomInfo when it decides on the badge, so a mode change shows in the badge only
	 * at the next setRoomInfo call.
	 */
	int mItemMode = ITEM_MODE_NORMAL;

	View mContent;
	View mTag;
	TextView mTagName;
	RoundedImageView mProfile;
	TextView mTitle;
	TextView mCount;
	ImageView mAlarmOff;
	TextView mMessage;
	TextView mTime;
	TextView mBadge;
	View mSelect;

	/**
	 * User index whose photo this row should show now; the download callback compares against it
	 * to drop results meant for an earlier binding of this reused view.
	 */
	String mProfileIdx;

	public ChattingListItemView(Context context) {
		super(context);

		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.dontalk_chatting_row_item, this, true);

		mContent = findViewById(R.id.rl_content);
		mTag = findViewById(R.id.ll_dontalk_main_item_tag);
		mTagName = (TextView) findViewById(R.id.tv_dontalk_main_item_tag_name);
		mProfile = (RoundedImageView) findViewById(R.id.iv_dontalk_chatting_row_profile);
		mTitle = (TextView) findViewById(R.id.tv_dontalk_chatting_row_title);
		mCount = (TextView) findViewById(R.id.tv_dontalk_chatting_row_count);
		mAlarmOff = (ImageView) findViewById(R.id.iv_dontalk_chatting_row_alarm_off);
		mMessage = (TextView) findViewById(R.id.tv_dontalk_chatting_row_message);
		mTime = (TextView) findViewById(R.id.tv_dontalk_chatting_row_time);
		mBadge = (TextView) findViewById(R.id.tv_dontalk_chatting_row_badge);
		mSelect = findViewById(R.id.v_dontalk_chatting_row_item_select);

		mProfile.setCornerRadius(Global.getPixels(context, 24));
	}

	/**
	 * @param mode 0 : 보통, 1 : 선택 (오른쪽에 선택 버튼, 안 읽은 수는 감춤)
	 */
	public void setItemMode(int mode) {
		mItemMode = mode;

		// Only the select marker changes here; the badge is hidden for select mode later, inside
		// setRoomInfo.
		mSelect.setVisibility(mItemMode == ITEM_MODE_SELECT ? View.VISIBLE : View.GONE);
	}

	public void setRoomInfo(ArrayList<RoomInfo> rooms, int position) {
		// An out-of-range position or null list leaves the row's earlier contents as they were.
		if (rooms == null || position < 0 || position >= rooms.size())
			return;

		Context context = getContext();
		RoomInfo roomInfo = rooms.get(position);
		ChatRoomsManager manager = ChatRoomsManager.inst(context);

		// ChattingFragment 는 rl_content 의 tag 로 위치를 찾는다.
		mContent.setTag(position);

		// 구역 제목 : 즐겨찾기 방이 먼저 온다.
		boolean favorite = roomInfo.getRoomFavorite();
		// For rooms [favorite, favorite, normal], position 0 gets the favorite header, position 2
		// gets the chats header because position 1 is a favorite, and position 1 gets none. When
		// no room is a favorite, no header shows at all, not even the chats one.
		if (position == 0 && favorite) {
			mTag.setVisibility(View.VISIBLE);
			mTagName.setText(context.getString(R.string.favorite));
		} else if (!favorite && position > 0 && rooms.get(position - 1).getRoomFavorite()) {
			mTag.setVisibility(View.VISIBLE);
			mTagName.setText(context.getString(R.string.dontalk_chats));
		} else {
			mTag.setVisibility(View.GONE);
		}

		String title = manager.roomtitleForRooms(context, roomInfo);
		mTitle.setText(title != null ? title : "");

		// The same member list drives both the group member count and the choice of profile photo.
		ArrayList<String> users = roomInfo.getUsersidxFromName();
		if (roomInfo.isGroupRoom() && users != null && users.size() > 0) {
			mCount.setVisibility(View.VISIBLE);
			mCount.setText(String.valueOf(users.size()));
		} else {
			mCount.setVisibility(View.GONE);
		}

		mAlarmOff.setVisibility(roomInfo.getRoomAlarm() ? View.GONE : View.VISIBLE);

		// Without a last talk, message and time are cleared so a reused row does not keep another
		// room's text.
		TalkInfo lastTalk = manager.getLastChatForRoomIdx(roomInfo.getRoomIdx());
		if (lastTalk != null) {
			String summary = manager.getTalkSummeryMessage(context, lastTalk, 0);
			mMessage.setText(summary != null ? summary : "");
			mTime.setText(Utils.dateForChat(context, lastTalk.getTime()));
		} else {
			mMessage.setText("");
			mTime.setText("");
		}

		int unread = roomInfo.getUnReadCount();
		if (mItemMode == ITEM_MODE_NORMAL && unread > 0) {
			mBadge.setVisibility(View.VISIBLE);
			// Counts above 999 are capped, so 1500 unread shows as "999+".
			mBadge.setText(unread > 999 ? "999+" : String.valueOf(unread));
		} else {
			mBadge.setVisibility(View.GONE);
		}

		setProfile(context, users);
	}

	// 대화 상대(나를 뺀 첫 번째 사용자)의 사진
	void setProfile(Context context, ArrayList<String> users) {
		// Picks the first non-empty index that differs from mine. If none is found, as in a room
		// with only me, it falls back to my own index, and only when that is null too does the
		// fixed default image show.
		String myIdx = UserInfoManager.inst().getMyUserIdx();
		String userIdx = null;
		if (users != null) {
			for (String idx : users) {
				if (idx != null && idx.length() > 0 && !idx.equals(myIdx)) {
					userIdx = idx;
					break;
				}
			}
		}
		if (userIdx == null)
			userIdx = myIdx;

		mProfileIdx = userIdx;
		// Cancels any fetch still pending for this image view before a new one may start for the
		// new user.
		ImageFetcher.cancelWork(mProfile);

		if (userIdx == null) {
			DontalkTheme.setImage(context, mProfile, "img_profile_default_t_non");
			return;
		}

		UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(context, userIdx);
		if (userInfo == null || userInfo.isDropOut()) {
			DontalkTheme.setImage(context, mProfile, "img_profile_default_t_non");
			return;
		}

		// The per-user default background goes on first so the row shows something while a custom
		// image or download loads; unknown or dropped-out users got the fixed default image
		// instead.
		DontalkTheme.setImage(context, mProfile, Global.chooseDefaultSmallThumbBackground(Global.Int(userIdx)));

		// A custom profile replaces the S3 thumbnail, and no download is started for it.
		if (UserInfoManager.inst().isAvailableCustomProfile(context, userIdx)) {
			UserInfoManager.setCustomProfileImage(context, mProfile, userInfo.getCustomProfileKey());
			return;
		}

		String photoKey = userInfo.getDefaultSmallThumbnailPhotoKey(context);
		// With no key, or the "no_thumbnail" marker, the default background from above stays.
		if (photoKey == null || "no_thumbnail".equals(photoKey))
			return;

		final String requestIdx = userIdx;
		ImageFetcher.loadImageWithS3Key(mProfile, photoKey, UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_HEIGHT, new ImageWorker.IDownloadDrawableCallback() {
			@Override
			public void onSuccess(BitmapDrawable d, boolean isFadein) {
				// Skips the result when the row has been bound to another user while this download
				// ran.
				if (requestIdx.equals(mProfileIdx))
					mProfile.setImageDrawable(d);
			}

			@Override
			public void onFailure(int failType) {
				Log.e(TAG, "setProfile(), failed. error code is " + failType);
			}

			// A cache miss needs no action here; success or failure still arrives through the
			// other callbacks.
			@Override
			public void onCacheHitFailed() {
			}
		});
	}
}
