/*
 * Builds a sample pair of chat bubbles, one sent and one received, whose label colors can be
 * changed from a ChatRoomBackgroundItem. The constructor inflates a layout and then fills the two
 * bubble rows in turn. Each row hides every part a plain text message does not use and keeps
 * references to its date and unread-count labels. The setTextColor overloads recolor those kept
 * labels, and updateView rewrites both dates with the current time.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.ChatRoomBackgroundItem;

import java.util.Calendar;

public class ChatroomBackgroundTalkLayout extends LinearLayout {

	/**
	 * Kept after init so the setTextColor methods and updateView can restyle these labels without
	 * new lookups.
	 */
	TextView mReceiverName;
	TextView mDateForMe;
	TextView mDateForOther;
	TextView mUnReadCountMe;
	TextView mUnReadCountOther;
	RoundedImageView mProfile;
	
	View mMessageContentMe;
	View mMessageContentOther;
	
	View mMessageInfoMe;
	View mMessageInfoOther;

	public ChatroomBackgroundTalkLayout(Context context) {
		super(context);
		init();
	}

	void init() {
		String inflService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater layoutInflater;
		layoutInflater = (LayoutInflater) getContext().getSystemService(
				inflService);
		// attachToRoot is true, so the inflated children become children of this view; the
		// findViewById calls that follow depend on that.
		layoutInflater.inflate(R.layout.dontalk_chatroom_background_talk, this,
				true);
		// Looked up from the whole inflated tree rather than from one bubble row; both
		// setTextColor overloads recolor this view.
		mReceiverName = (TextView) findViewById(R.id.receiver_name);
		setChatViewForMe();
		setChatViewForOther();

	}

	// 말풍선 정보를 설정한다.
	void setChatViewForMe() {

		// Both rows use the same child ids, so every lookup is scoped to this row's view to reach
		// the right copy.
		View view = findViewById(R.id.dontalk_chatroom_background_color_select_me);
		view.findViewById(R.id.chatting_message_name_field).setVisibility(
				View.GONE);
		view.findViewById(R.id.cell_sticon_frame).setVisibility(View.GONE);
		view.findViewById(R.id.trash).setVisibility(View.GONE);
		mMessageContentMe = view.findViewById(R.id.chatting_message_content);
		mMessageContentMe.setBackgroundResource(R.drawable.chat_bg_bubble_me);

		mUnReadCountMe = (TextView) view.findViewById(R.id.cnt);
		// A fixed sample count of 1, made visible on the sent side.
		mUnReadCountMe.setText("1");
		mUnReadCountMe.setVisibility(View.VISIBLE);
		
		mDateForMe = (TextView) view.findViewById(R.id.tv_chatting_room_date);
		mDateForMe.setText(getDate(getContext()));

		mMessageInfoMe = view.findViewById(R.id.message_info);
		mMessageInfoMe.setVisibility(View.VISIBLE);

		// Media, image, video and app-link parts are hidden so only the text bubble shows.
		view.findViewById(R.id.multi_content).setVisibility(View.GONE);
		view.findViewById(R.id.imageback).setVisibility(View.GONE);
		view.findViewById(R.id.video).setVisibility(View.GONE);
		view.findViewById(R.id.appLinkIcon).setVisibility(View.GONE);

		// The sent bubble's text is drawn in white, while the received side uses black.
		view.findViewById(R.id.msg).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.msg))
				.setText(getContext().getString(R.string.dontalk_chatroom_background_message_1));
		((TextView) view.findViewById(R.id.msg))
		.setTextColor(Color.parseColor("#ffffff"));

	}

	// 말풍선 정보를 설정한다.
	void setChatViewForOther() {
		View view = findViewById(R.id.dontalk_chatroom_background_color_select_other);
		// The received row shows a placeholder thumbnail, with a corner radius computed by
		// Global.getPixels from 20.0f.
		mProfile = (RoundedImageView) view.findViewById(R.id.profile);
		mProfile.setImageResource(R.drawable.com_ic_thumbnail);
		mProfile.setCornerRadius(Global.getPixels(getContext(), 20.0f));
		view.findViewById(R.id.profile_deleted).setVisibility(View.GONE);
		// Unlike the sent row, the name field is visible here and carries sample sender text from
		// a string resource.
		view.findViewById(R.id.chatting_message_name_field).setVisibility(View.VISIBLE);
		view.findViewById(R.id.receiver_name).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.receiver_name))
				.setText(getContext().getString(
						R.string.dontalk_chatroom_background_message_3));
		view.findViewById(R.id.whisper_tag).setVisibility(View.GONE);
		view.findViewById(R.id.cell_sticon_frame).setVisibility(View.GONE);
		mMessageContentOther = view.findViewById(R.id.chatting_message_content);
		mMessageContentOther.setBackgroundResource(R.drawable.chat_bg_bubble_you);

		mDateForOther = (TextView) view.findViewById(R.id.tv_chatting_room_date);
		mDateForOther.setText(getDate(getContext()));
		
		mUnReadCountOther  = (TextView) view.findViewById(R.id.cnt);
		// The count text is set, but its visibility is left as the layout defines it, unlike the
		// sent side.
		mUnReadCountOther.setText("1");
		
		mMessageInfoOther= view.findViewById(R.id.message_info);
		mMessageInfoOther.setVisibility(View.VISIBLE);
		
		view.findViewById(R.id.addfriend).setVisibility(View.GONE);
		view.findViewById(R.id.multi_content).setVisibility(View.GONE);
		view.findViewById(R.id.imageback).setVisibility(View.GONE);
		view.findViewById(R.id.video).setVisibility(View.GONE);
		view.findViewById(R.id.appLinkIcon).setVisibility(View.GONE);
		view.findViewById(R.id.msg).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.msg)).setText(getContext()
				.getString(R.string.dontalk_chatroom_background_message_2));
		((TextView) view.findViewById(R.id.msg)).setTextColor(Color.parseColor("#000000"));
	}
	
	/**
	 * Formats the current time through Utils.getDisplayTime with its third argument fixed at 1.
	 * Both rows and updateView call it, so each date shows the moment it was last set.
	 */
	public static String getDate(final Context context) {
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		return Utils.getDisplayTime(context, c.getTime(), 1);
	}
	
	// 변경된 색갈을 적용한다.
	public void setTextColor(String color) {
		// Only the name and both dates take this color; the unread counts keep theirs.
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		mReceiverName.setTextColor(Color.parseColor(color));
		mDateForMe.setTextColor(Color.parseColor(color));
		mDateForOther.setTextColor(Color.parseColor(color));
	}
	
	/**
	 * A null item leaves all colors unchanged. The item supplies one color for the name, one
	 * shared by both dates and one shared by both unread counts.
	 */
	public void setTextColor(ChatRoomBackgroundItem item) {
		if(item == null)
			return;
		mReceiverName.setTextColor(Color.parseColor(item.getTextColor()));
		mDateForMe.setTextColor(Color.parseColor(item.getTextDateColor()));
		mDateForOther.setTextColor(Color.parseColor(item.getTextDateColor()));
		mUnReadCountMe.setTextColor(Color.parseColor(item.getTextUnReadCountColor()));
		mUnReadCountOther.setTextColor(Color.parseColor(item.getTextUnReadCountColor()));
	}
	
	/**
	 * Calls getDate once per label, so the shown times catch up with the clock.
	 */
	public void updateView(){
		if(mDateForMe != null){
			mDateForMe.setText(getDate(getContext()));
		}
		if(mDateForOther != null){
			mDateForOther.setText(getDate(getContext()));
		}
	}
	
}
