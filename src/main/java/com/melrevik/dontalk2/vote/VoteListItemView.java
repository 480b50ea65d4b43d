/*
 * A list row that renders one VoteInfo. It shows the author's profile image, the title, and either
 * a completed-vote summary (rank, winning item and its count) or an ongoing-vote end date with a
 * participant count. The optional section tag and the bottom divider are set separately by the
 * adapter. setVoteInfo resets the divider's left margin, so setDividerLengthLong must come after
 * it for the full width to stick.
 */
package com.melrevik.dontalk2.vote;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.VoteInfo;
import com.melrevik.dontalk2.domains.VoteItemInfo;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.Date;

public class VoteListItemView extends LinearLayout {
	
	TextView mTag;
	RoundedImageView mProfileImage;
	TextView mTitle;
	TextView mRank;
	TextView mDescription;
	View mParticipantIcon;
	TextView mParticipantText;
	View mBottomDivider;
	
	/**
	 * Converted once from 80 dp to pixels, then restored on every bind because recycled rows may
	 * carry a zero margin.
	 */
	int mDeviderLeftMargin = 0;

	public VoteListItemView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.vote_list_item_view, this, true);
		
		mTag = (TextView)findViewById(R.id.tv_vote_list_item_tag);
		// Android's setOnClickListener marks the view clickable even when the listener is null, so
		// taps on the tag are taken by the tag itself.
		mTag.setOnClickListener(null);
		mProfileImage = (RoundedImageView) findViewById(R.id.iv_vote_list_item_profile);
		mProfileImage.setCornerRadius(Global.getPixels(context, 55.0f));
		mProfileImage.setBorderColor(Color.parseColor("#dcdcdc"));
		mProfileImage.setBorderWidth(Global.getPixels(context, 0.5f));
		mTitle = (TextView)findViewById(R.id.tv_vote_list_item_title);
		mRank = (TextView)findViewById(R.id.tv_vote_list_item_rank);
		mDescription = (TextView)findViewById(R.id.tv_vote_list_item_description);
		mParticipantIcon = findViewById(R.id.view_vote_list_item_participant_icon);
		mParticipantText = (TextView)findViewById(R.id.tv_vote_list_item_participant_text);
		mBottomDivider = findViewById(R.id.view_vote_list_item_divider);
		mDeviderLeftMargin = Global.getPixels(context, 80.0f);
	}
	
	public void setTagText(String text) {
		// A null text hides the tag entirely instead of showing it empty.
		if (text == null) {
			mTag.setVisibility(GONE);
		} else {
			mTag.setVisibility(VISIBLE);
			mTag.setText(text);
		}
	}

	public void setDividerVisibility(int visibility) {
		mBottomDivider.setVisibility(visibility);
	}
	
	public void setDividerLengthLong() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBottomDivider.getLayoutParams();
		// A zero left margin stretches the divider across the row; the next setVoteInfo call
		// undoes it.
		lp.leftMargin = 0;
		mBottomDivider.setLayoutParams(lp);
	}
	
	public void setVoteInfo(VoteInfo voteInfo) {
		if (voteInfo == null) {
			// A null VoteInfo leaves whatever the recycled row showed before.
			return;
		}
		
		UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(getContext(), voteInfo.getUserIdx()) ;
		
		// ImageFetcher.cancelLoadImage runs on the image view first, before any branch below sets
		// an image.
		ImageFetcher.cancelLoadImage( mProfileImage ) ;
		// The body is empty because setCustomProfileImage does the work; its true result ends the
		// chain. Otherwise the row uses the thumbnail key, and failing that a default background
		// picked from the author's index.
		if( userInfo != null && UserInfoManager.inst().isAvailableCustomProfile( getContext(), userInfo.useridx()) && 
			UserInfoManager.setCustomProfileImage( getContext(), mProfileImage, userInfo.getCustomProfileKey() ) ) {			
		} 
		else if( userInfo != null && userInfo.getDefaultThumbnailPhotoKey(getContext()) != null ) {
			String key = userInfo.getDefaultThumbnailPhotoKey(getContext()) ;
			ImageFetcher.loadImageWithS3Key(mProfileImage, key, UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT);
		} else {
			int index = Global.Int(voteInfo.getUserIdx());
			DontalkTheme.setImage(getContext(), mProfileImage, Global.chooseDefaultSmallThumbBackground(index)) ;
		}
		
		mTitle.setText(voteInfo.getTitle());
		// The margin is reset because the recycled row may have been given a full-width divider
		// earlier.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBottomDivider.getLayoutParams();
		lp.leftMargin = mDeviderLeftMargin;
		mBottomDivider.setLayoutParams(lp);

		// Only the value 1 counts as completed; any other value renders as ongoing.
		if (voteInfo.getIsComplete() == 1) {
			// 1. 완료된 투표
			mTitle.setTextColor(Color.parseColor("#80000000"));

			mRank.setVisibility(VISIBLE);
			
			VoteItemInfo itemInfo = voteInfo.getItem();
			if (itemInfo != null) {
				mRank.setVisibility(VISIBLE);
				// {{count}}표 형식
				String voteCountString = String.format(getContext().getString(R.string.dongwon_vote_count_format), itemInfo.getVoteNumber());
				// Puts the item description first and the formatted vote count after it in
				// parentheses.
				mDescription.setText(itemInfo.getDescription() + " (" + voteCountString + ")");
			} else {
				// Without an item, the rank is hidden and the description is empty.
				mRank.setVisibility(GONE);
				mDescription.setText("");
			}
			
			mParticipantIcon.setVisibility(GONE);
			mParticipantText.setVisibility(GONE);
		} else{
			// 2. 진행중인 투표
			mTitle.setTextColor(Color.parseColor("#000000"));
			
			mRank.setVisibility(GONE);
			
			// A missing end date, or one that Utils.dateInfoForChat cannot turn into a Date,
			// leaves the description empty.
			if (voteInfo.getEndDate() != null) {
				Date dateInfo = Utils.dateInfoForChat(getContext(), voteInfo.getEndDate()) ;
				if( dateInfo != null ) {
					String dateString = Utils.getDisplayDate( getContext(), dateInfo, 3 ) ;
					mDescription.setText(dateString + getContext().getString(R.string.dontalk_message_popup_setting_pause_until));
				} else {
					mDescription.setText("");
				}
			} else {
				mDescription.setText("");
			}
			
			mParticipantIcon.setVisibility(VISIBLE);
			mParticipantText.setVisibility(VISIBLE);
			// The participant icon and text appear only on ongoing votes and are hidden again on
			// completed ones.
			String participantString = String.format(getContext().getString(R.string.dongwon_vote_participant_format), voteInfo.getTotalParticipateNumber());
			mParticipantText.setText(participantString);
		}
	}
}
