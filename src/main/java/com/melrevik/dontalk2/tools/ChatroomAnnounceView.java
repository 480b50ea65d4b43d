/*
 * Shows a chat room's pinned announcement as a banner with three modes: a one-line short bar, an
 * expanded long view with details and buttons, and a collapsed notice icon. The constructor and
 * setAnnounce both fill the content from the announced TalkInfo through updateLayoutWithTalkInfo
 * and then apply the mode through updateLayoutWithCurrentMode, in that order. The content step
 * computes the anicon flag that the mode step reads, and the mode step then sets the line limits
 * of the text the content step has just filled. The mode is remembered per room in the "dontalk"
 * shared preferences under a key built from the room index. Touching outside the expanded view
 * collapses it back to the short bar.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.ImageDetailActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.chatmanage.ChatRoomActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.chatmanage.TightTextView;
import com.melrevik.dontalk2.domains.VoteMessageInfo;
import com.melrevik.dontalk2.domains.VoteMessageItemInfo;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.dontalk2.vote.VoteDetailActivity;
import com.melrevik.dontalk2.webp.WebpView;

import java.util.HashMap;

/**
 * Child views are inflated into this view and bound once in the constructor, then reused on every
 * refresh, so setAnnounce can swap the talk without inflating again.
 */
public class ChatroomAnnounceView extends LinearLayout {
    /**
     * Mode values are stored in preferences and compared in updateLayoutWithCurrentMode; any other
     * value matches no branch there, so no visibility changes at all.
     */
    public final static int CHATROOM_ANNOUNCE_MODE_SHORT = 1;
    public final static int CHATROOM_ANNOUNCE_MODE_LONG = 2;
    public final static int CHATROOM_ANNOUNCE_MODE_ICON = 3;

    /**
     * Starts as SHORT, but the constructor overwrites it from preferences and setAnnounce resets
     * it to SHORT when a talk with a different idx is announced.
     */
    int mAnnounceMode = CHATROOM_ANNOUNCE_MODE_SHORT;
    /**
     * True while the view is off the window; the asynchronous thumbnail callback checks it so a
     * late download does not set a drawable on a detached view.
     */
    boolean mDetatched = false;
    /**
     * Set only by the anicon branch, when the anicon is not bundled but the talk carries an
     * emoticon id; entering LONG mode then plays it.
     */
    boolean mAniconCanPlay = false;
    /**
     * The announced message; its type string picks the text, image or vote layout.
     */
    TalkInfo mAnnounceTalk;
    /**
     * Supplies the room index for the preference key, plus the announce sender and announce time
     * shown in the header.
     */
    RoomInfo mRoomInfo;
    TextView mSenderViewMessage, mSenderViewTime;
    RoundedImageView mProfileImageView;
    TextView mShoppingItemPriceView;
    TightTextView mAnnounceTextView;
    /**
     * Frame holding a placeholder image and message, shown when an emoticon name resolves neither
     * locally nor by id.
     */
    View mNotSupportSticonFrameView;
    View mSticonView;
    View mSticonProgressView;
    WebpView mSticonImageView;
    ImageView mNotSupportSticonView;
    TextView mNotSupportSticonTextView;
    View mContentImageViewContainer;
    View mGifTag;
    ImageView mContentImageView;
    ImageView mIconView;
    View mContentView;
    View mScrollView;
    /**
     * Vote block of up to four rows, three underlines, a count and a button label, all filled by
     * the vote branch.
     */
    View mVotelayout;
    TextView mVoteItem1;
    TextView mVoteItem2;
    TextView mVoteItem3;
    TextView mVoteItem4;
    View mVoteUnderLine1;
    View mVoteUnderLine2;
    View mVoteUnderLine3;
    TextView mVoteCount;
    TextView mVoteButton;
    /**
     * Shown only in LONG mode, together with mButtonsLayout.
     */
    View mAnnounceDetail;
    View mButtonsLayout;
    /**
     * Visible only in LONG mode; its touch listener collapses the view back to SHORT.
     */
    View mContentOutSide;

    /**
     * Inflates the layout with attach set to true, so the findViewById calls below search the
     * inflated children. roomInfo and talk are dereferenced before any check here, so both must be
     * non-null.
     */
    public ChatroomAnnounceView(Context context, TalkInfo talk, RoomInfo roomInfo) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dontalk_chatroom_announce_view, this, true);

        mAnnounceTalk = talk;
        mRoomInfo = roomInfo;

        SharedPreferences pref = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
        // The key is the room index followed by the suffix, e.g. room 42 reads
        // "42_last_announce_mode"; a missing key gives SHORT.
        mAnnounceMode = pref.getInt(String.format("%s_last_announce_mode", mRoomInfo.getRoomIdx()), CHATROOM_ANNOUNCE_MODE_SHORT);

        mSenderViewMessage = (TextView)findViewById(R.id.tv_dontalk_chatroom_announce_view_sender_message);
        mSenderViewTime = (TextView)findViewById(R.id.tv_dontalk_chatroom_announce_view_sender_time);
        mProfileImageView = (RoundedImageView)findViewById(R.id.iv_dontalk_chatroom_announce_view_profile);
        mShoppingItemPriceView = (TextView)findViewById(R.id.tv_dontalk_chatroom_announce_view_shopping_item_price);
        mAnnounceTextView = (TightTextView)findViewById(R.id.tv_dontalk_chatroom_announce_view_announce);
        mNotSupportSticonFrameView = findViewById(R.id.ll_dontalk_chatroom_announce_view_not_support_sticon_frame);
        mSticonView = findViewById(R.id.rl_dontalk_chatroom_announce_view_sticon_frame);
        mSticonProgressView = findViewById(R.id.progress_dontalk_chatroom_announce_view_progress);
        mSticonImageView = (WebpView)findViewById(R.id.wpv_dontalk_chatroom_announce_view_sticon);
        mNotSupportSticonView = (ImageView)findViewById(R.id.iv_dontalk_chatroom_announce_view_not_support_sticon);
        mNotSupportSticonTextView = (TextView)findViewById(R.id.tv_dontalk_chatroom_announce_view_not_support_msg);
        mContentImageViewContainer = (View)findViewById(R.id.rl_dontalk_chatroom_announce_view_image_container);
        mGifTag = (View)findViewById(R.id.view_dontalk_chatroom_announce_view_image_gif);
        mContentImageView = (ImageView) findViewById(R.id.iv_dontalk_chatroom_announce_view_image);
        mIconView = (ImageView)findViewById(R.id.view_dontalk_chatroom_anounce_view_icon);
        mContentView = (View)findViewById(R.id.ll_dontalk_chatroom_anounce_view_contents);
        mScrollView = (View)findViewById(R.id.sv_dontalk_chatroom_announce_view_scrollview);

        mVotelayout = findViewById(R.id.ll_dontalk_chatroom_announce_view_vote);
        mVoteItem1 = (TextView)findViewById(R.id.tv_dontalk_chatroom_announce_view_item1);
        mVoteItem2 = (TextView)findViewById(R.id.tv_dontalk_chatroom_announce_view_item2);
        mVoteItem3 = (TextView)findViewById(R.id.tv_dontalk_chatroom_announce_view_item3);
        mVoteItem4 = (TextView)findViewById(R.id.tv_dontalk_chatroom_announce_view_item4);
        mVoteUnderLine1 = findViewById(R.id.view_dontalk_chatroom_announce_view_underline1);
        mVoteUnderLine2 = findViewById(R.id.view_dontalk_chatroom_announce_view_underline2);
        mVoteUnderLine3 = findViewById(R.id.view_dontalk_chatroom_announce_view_underline3);
        mVoteCount = (TextView)findViewById(R.id.tv_dontalk_chatroom_announce_view_count);
        mVoteButton = (TextView)findViewById(R.id.tv_dontalk_chatroom_announce_view_button);

        // Before Honeycomb the scroll view gets an extra top padding of 8 dp, converted to pixels.
        if(Utils.hasHoneycomb() == false) {
            int padding = Global.getPixels(context, 8);
            mScrollView.setPadding(0, padding, 0, 0);
        }

        mAnnounceDetail = findViewById(R.id.ll_dontalk_chatroom_announce_view_detail);
        mButtonsLayout = findViewById(R.id.ll_dontalk_chatroom_announce_view_buttons);
        mContentOutSide = findViewById(R.id.view_dontalk_chatroom_anounce_view_outside);

        mProfileImageView.setCornerRadius(Global.getPixels(context, Global.getPixels(context,17.5f)));

        // Content first, then mode: the mode step reads mAniconCanPlay and applies line limits to
        // the text the content step has just set.
        updateLayoutWithTalkInfo();
        updateLayoutWithCurrentMode(false);
    }

    /**
     * Replaces the announced talk and room and redraws both steps; a null talk or room is ignored
     * and keeps the current content.
     */
    public void setAnnounce(TalkInfo talk, RoomInfo roomInfo) {
        if(talk == null || roomInfo == null)
            return;

        Context context = getContext();
        // The current mode carries over only when the same talk idx is announced again; a
        // different idx resets it to SHORT.
        if(mAnnounceTalk != null) {
            if(mAnnounceTalk.getIdx() != talk.getIdx())
                mAnnounceMode = CHATROOM_ANNOUNCE_MODE_SHORT;
        }

        mAnnounceTalk = talk;
        mRoomInfo = roomInfo;

        SharedPreferences pref = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Writes the current mode as is, LONG included, unlike setAnnounceMode, which stores LONG
        // as SHORT.
        edit.putInt(String.format("%s_last_announce_mode", mRoomInfo.getRoomIdx()), mAnnounceMode);
        edit.commit();

        updateLayoutWithTalkInfo();
        updateLayoutWithCurrentMode(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mDetatched = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mDetatched = false;
    }

    /**
     * Switches mode and redraws only the mode layout; asking for the current mode returns early,
     * so nothing is written and no animation replays.
     */
    public void setAnnounceMode(int mode) {
        if(mAnnounceMode == mode)
            return;

        Context context = getContext();
        mAnnounceMode = mode;

        SharedPreferences pref = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
        // LONG is persisted as SHORT, so reopening the room shows the one-line bar rather than the
        // expanded view; SHORT and ICON are stored as given. Example: choosing LONG in room 7
        // writes 1 under "7_last_announce_mode".
        if(mAnnounceMode == CHATROOM_ANNOUNCE_MODE_LONG)
            pref.edit().putInt(String.format("%s_last_announce_mode", mRoomInfo.getRoomIdx()), CHATROOM_ANNOUNCE_MODE_SHORT).commit();
        else
            pref.edit().putInt(String.format("%s_last_announce_mode", mRoomInfo.getRoomIdx()), mAnnounceMode).commit();

        // The content set by updateLayoutWithTalkInfo is kept; only visibility, animations and
        // line limits change.
        updateLayoutWithCurrentMode(true);
    }

    public int getAnnounceMode() {
        return mAnnounceMode;
    }

    /**
     * Fills the sender header and the type-specific content from mAnnounceTalk and mRoomInfo.
     * Types other than text, image and vote get only the header, and the text view keeps whatever
     * it held before.
     */
    void updateLayoutWithTalkInfo() {
        final Context context = getContext();
        // Read once and captured by the vote click listener below; the vote branch runs only when
        // it is non-null.
        final VoteMessageInfo voteMessageInfo = mAnnounceTalk.getVoteInfo();

        // The header shows the room's announce sender, not the talk's own sender field.
        UserInfo sender = UserInfoManager.inst().getUserInfoWithIdx(context, mRoomInfo.getAnnounceSender());
        mSenderViewMessage.setText(sender.getUserName(context) + " ");

        // The announce time is passed to the date formatter as a string.
        mSenderViewTime.setText(Utils.yearWithMonthWithDateWithDay(context, String.valueOf(mRoomInfo.getAnnounceTime())));

        // Drop-out users get a fixed placeholder; other users get a default background chosen from
        // their user index, which the loads below may then replace.
        if(sender.isDropOut() == false) {
            DontalkTheme.setImage(context, mProfileImageView, Global.chooseDefaultSmallThumbBackground(Global.Int(sender.useridx())));
        }
        else {
            DontalkTheme.setImage(context, mProfileImageView, "img_profile_default_t_non");
        }

        // Prefers the small thumbnail key; without one it falls back to the full thumbnail key and
        // clears the flag, so the larger thumbnail size is requested.
        boolean loadSmallThumbnail = true;
        String imageKey = sender.getDefaultSmallThumbnailPhotoKey(context);
        if(imageKey == null) {
            imageKey = sender.getDefaultThumbnailPhotoKey(context);
            loadSmallThumbnail = false;
        }

        // 마이 프로필의 설정 여부
        if (UserInfoManager.inst().isAvailableCustomProfile(context, sender.useridx()) == false || UserInfoManager.setCustomProfileImage(context, mProfileImageView, sender.getCustomProfileKey()) == false) {
            // Reached when no custom profile is available or applying it failed. A null key and
            // the "no_thumbnail" marker both keep the default background; any other key is fetched
            // at the size that matches the key found.
            if (imageKey != null) {
                if ("no_thumbnail".equals(imageKey)) {
                    DontalkTheme.setImage(context, mProfileImageView, Global.chooseDefaultSmallThumbBackground(Global.Int(sender.useridx())));
                } else if (loadSmallThumbnail) {
                    ImageFetcher.loadImageWithS3Key(mProfileImageView, imageKey, UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_HEIGHT);
                } else {
                    ImageFetcher.loadImageWithS3Key(mProfileImageView, imageKey, UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT);
                }
            } else {
                DontalkTheme.setImage(context, mProfileImageView, Global.chooseDefaultSmallThumbBackground(Global.Int(sender.useridx())));
            }
        }

        // Cleared before the type checks, so a refresh to a talk without a playable anicon cannot
        // inherit the flag.
        mAniconCanPlay = false;
        String msgType = mAnnounceTalk.getType();

        // Every type-specific block is hidden up front, so each branch shows only its own and
        // nothing lingers from the previous talk.
        mSticonView.setVisibility(View.GONE);
        mContentImageViewContainer.setVisibility(View.GONE);
        mNotSupportSticonFrameView.setVisibility(View.GONE);

        mShoppingItemPriceView.setText("");
        mShoppingItemPriceView.setVisibility(View.GONE);
        mVotelayout.setVisibility(View.GONE);

        // A vote without vote info returns here, before the outside-touch listener is set, and
        // leaves the text view as it was.
        if("vote".equals(msgType) && mAnnounceTalk.getVoteInfo() == null) {
            return;
        }
        else if("text".equals(msgType)) {
            // For emoticon messages the text starts with the emoticon name, and that prefix is
            // stripped to leave the caption. Example: sticon "st01" with message "st01hello" gives
            // "hello".
            String text = mAnnounceTalk.getMessage();
            if(mAnnounceTalk.getSticon() != null) {
                String stickerName = mAnnounceTalk.getSticon();
                if (text.startsWith(stickerName))
                    text = text.substring(stickerName.length());
            }
            else if(mAnnounceTalk.getAnicon() != null) {
                String aniconName = mAnnounceTalk.getAnicon();
                if (text.startsWith(aniconName))
                    text = text.substring(aniconName.length());
            }

            if(text != null) {
                try {
                    // Text without a slash is set directly; only text containing a slash goes
                    // through getSmiledText.
                    if (text.indexOf("/") == -1)
                        mAnnounceTextView.setText(text);
                    else
                        mAnnounceTextView.setText(ChatRoomsManager.inst(context).getSmiledText(context, text, -1));

                    // Any exception from setting or measuring the text is swallowed, so the text
                    // view keeps whatever it held before the failure.
                    mAnnounceTextView.measure(0, 0);
                }
                catch (Exception ex) {
                }
            }

            if(mSticonView != null)
                mSticonView.setVisibility(View.GONE);
            if(mSticonProgressView != null)
                mSticonProgressView.setVisibility(View.GONE);
            if(mNotSupportSticonFrameView != null)
                mNotSupportSticonFrameView.setVisibility(View.GONE);

            // Maps bundled emoticon names to drawable resource ids; names found here are shown
            // from resources with no download.
            HashMap<String, Integer> stickerPathHashMap = DontalkStoreService.getSticonPathHashMap(context);

            if(mAnnounceTalk.getSticon() != null && mSticonView != null) {
                String sticonName = mAnnounceTalk.getSticon();

                // There are three cases. A bundled name shows its resource. A talk with an
                // emoticon id, or a name in the deleted-emoticon map, downloads the image with a
                // spinner. Anything else shows the not-supported frame.
                if (stickerPathHashMap.containsKey(sticonName)) {
                    mSticonView.setVisibility(View.VISIBLE);
                    mSticonImageView.setImageDrawable(getResources().getDrawable(stickerPathHashMap.get(sticonName).intValue()));
                }
                else if (mAnnounceTalk.getEmoticonId() != null || DontalkStoreService.getDeletedSticonPathHashMap(context).containsKey(sticonName)) {
                    mSticonImageView.setImageDrawable(null);
                    mSticonView.setVisibility(View.VISIBLE);

                    String iconId = mAnnounceTalk.getEmoticonId();
                    // Without an id on the talk, the id comes from the deleted-emoticon map, which
                    // the branch condition guarantees holds the name.
                    if(iconId == null)
                        iconId = DontalkStoreService.getDeletedSticonPathHashMap(context).get(sticonName);
                    // The progress view appears when the download starts and hides on success; on
                    // failure it is left as it is.
                    DontalkStoreService.inst().setIconImage(context, mSticonImageView, iconId, new DontalkStoreService.IEmoticonSetCallback() {
                        @Override
                        public void onDownloadStart() {
                            mSticonProgressView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSuccess() {
                            mSticonProgressView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
                else {
                    // Picks one of the Global.sticker images from the talk idx modulo 5, e.g. idx
                    // 12 gives index 2; talks with idx 0 or less show no frame.
                    if(mAnnounceTalk.getIdx() > 0 && mNotSupportSticonFrameView != null) {
                        int deviceNumber = (int)(mAnnounceTalk.getIdx() % 5);
                        mNotSupportSticonFrameView.setVisibility(View.VISIBLE);
                        mNotSupportSticonView.setImageDrawable(getResources().getDrawable(Global.sticker[deviceNumber]));
                        String errorMsg = String.format(getResources().getString(R.string.not_support_format_msg), sticonName);
                        mNotSupportSticonTextView.setText(errorMsg);
                    }
                }

                // A message that was only the emoticon is left with empty text, so the generic
                // emoticon label is shown instead.
                if(text == null || text.trim().length() <= 0) {
                    mAnnounceTextView.setText(context.getString(R.string.dontalk_announce_emoticon));
                }
            }
            else if(mAnnounceTalk.getAnicon() != null && mSticonView != null) {
                String aniconName = mAnnounceTalk.getAnicon();

                if (stickerPathHashMap.containsKey(aniconName)) {
                    mSticonView.setVisibility(View.VISIBLE);
                    mSticonImageView.setImageDrawable(getResources().getDrawable(stickerPathHashMap.get(aniconName).intValue()));
                }
                else if(mAnnounceTalk.getEmoticonId() != null) {
                    mSticonImageView.setImageDrawable(null);
                    mSticonView.setVisibility(View.VISIBLE);
                    mAniconCanPlay = true;

                    mSticonImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatRoomActivity.playAnicon(context, mSticonImageView, mAnnounceTalk.getEmoticonId(), null, null);
                        }
                    });
                }
                else {
                    // Same not-supported fallback as for sticons, using the anicon name in the
                    // message.
                    if(mAnnounceTalk.getIdx() > 0 && mNotSupportSticonFrameView != null) {
                        int deviceNumber = (int)(mAnnounceTalk.getIdx() % 5);
                        mNotSupportSticonFrameView.setVisibility(View.VISIBLE);
                        mNotSupportSticonView.setImageDrawable(getResources().getDrawable(Global.sticker[deviceNumber]));
                        String errorMsg = String.format(getResources().getString(R.string.not_support_format_msg), aniconName);
                        mNotSupportSticonTextView.setText(errorMsg);
                    }
                }

                if(text == null || text.trim().length() <= 0) {
                    mAnnounceTextView.setText(context.getString(R.string.dontalk_announce_emoticon));
                }
            }
            else {
                mSticonView.setVisibility(View.GONE);
            }

            // Links are added once the final text for this type has been set.
            DontalkLinkify.addLinkify(mAnnounceTextView);
        }
        else if("image".equals(msgType)) {
            // Auto-link is switched off before the fixed image label replaces the text.
            mContentImageViewContainer.setVisibility(View.VISIBLE);
            mAnnounceTextView.setAutoLinkMask(0);

            String thumbS3Key = mAnnounceTalk.getThumbUrl();
            String imageS3Key = mAnnounceTalk.getImageUrl();

            // Only the exact endings .gif and .GIF on the full image key show the tag; a missing
            // key hides it.
            if(imageS3Key != null && (imageS3Key.endsWith(".gif") == true || imageS3Key.endsWith(".GIF") == true))
                mGifTag.setVisibility(View.VISIBLE);
            else
                mGifTag.setVisibility(View.GONE);

            // An "expired" thumbnail key shows a fixed 76 dp expired icon with no fetch. Otherwise
            // the image view is stretched back to fill its container, undoing the 76 dp size an
            // earlier expired talk may have set.
            if("expired".equals(thumbS3Key)) {
                mContentImageView.setImageResource(R.drawable.chat_ic_photo_expired);
                mContentImageView.getLayoutParams().width = Global.getPixels(context, 76);
                mContentImageView.getLayoutParams().height = Global.getPixels(context, 76);
                mGifTag.setVisibility(View.GONE);
            }
            else {
                mContentImageView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
                mContentImageView.getLayoutParams().height = LayoutParams.MATCH_PARENT;

                // The thumbnail is requested with width and height 0, and the result is applied
                // only while the view is still attached.
                ImageFetcher.loadImageWithS3Key(mContentImageView, thumbS3Key, 0, 0, new ImageWorker.IDownloadDrawableCallback() {
                    @Override
                    public void onSuccess(BitmapDrawable drawable, boolean isCacheHit) {
                        if(mDetatched == true)
                            return;

                        mContentImageView.setImageDrawable(drawable);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        // -2: the stored photo has expired
                        if(errorCode == -2) {
                            // Marking the key "expired" on the talk lets a later refresh take the
                            // no-fetch branch above.
                            mAnnounceTalk.setThumbUrl("expired");
                            mContentImageView.setImageResource(R.drawable.chat_ic_photo_expired);
                            mContentImageView.getLayoutParams().width = Global.getPixels(context, 76);
                            mContentImageView.getLayoutParams().height = Global.getPixels(context, 76);
                            mGifTag.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void onCacheHitFailed() { }
                });
            }

            mAnnounceTextView.setText(context.getString(R.string.dontalk_announce_image));

            // Tapping opens the image viewer for this talk, identified by the room index, the
            // talk's room, its ckey and its sender, with selectMode fixed at 3.
            mContentImageViewContainer.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ImageDetailActivity.class);
                    intent.putExtra("loadMode", ImageDetailActivity.IMAGE_LOAD_FROM_CHATROOM);
                    intent.putExtra("roomidx", mRoomInfo.getRoomIdx());
                    intent.putExtra("selectedRoomIdx", mAnnounceTalk.getRoomIdx());
                    intent.putExtra("ckey", mAnnounceTalk.getCkey());
                    intent.putExtra("sender", mAnnounceTalk.getSender());
                    intent.putExtra("selectMode", 3);
                    context.startActivity(intent);
                }
            });
        }else if("vote".equals(msgType)) {
            // All vote rows and underlines start hidden; each state below reveals the ones it
            // needs, and other states leave them all hidden.
            mVoteItem1.setVisibility(View.GONE);
            mVoteItem2.setVisibility(View.GONE);
            mVoteItem3.setVisibility(View.GONE);
            mVoteItem4.setVisibility(View.GONE);
            mVoteUnderLine1.setVisibility(View.GONE);
            mVoteUnderLine2.setVisibility(View.GONE);
            mVoteUnderLine3.setVisibility(View.GONE);
            // State 0 shows the title in the text view, the choices in a dimmed color and the vote
            // button; state 1 shows a finish notice, with the title and the first item's
            // description and count in the rows.
            if(voteMessageInfo.getState() == 0) {
                mAnnounceTextView.setText(voteMessageInfo.getTitle());
                mVoteButton.setText(context.getString(R.string.dongwon_vote_do_vote));
                mVoteItem1.setSingleLine();
                mVoteItem1.setEllipsize(TextUtils.TruncateAt.END);

                mVoteItem1.setTextColor(Color.parseColor("#80000000"));
                mVoteItem2.setTextColor(Color.parseColor("#80000000"));
                mVoteItem3.setTextColor(Color.parseColor("#80000000"));
                mVoteItem4.setTextColor(Color.parseColor("#80000000"));
                mVoteCount.setVisibility(View.GONE);
                if(voteMessageInfo.getItemList() != null) {
                    TextView item = null;
                    for(int i=0; i<voteMessageInfo.getItemList().size(); i++) {
                        if(i == 0) {
                            item = mVoteItem1;
                        }else if(i == 1) {
                            item = mVoteItem2;
                        }else if(i == 2) {
                            item = mVoteItem3;
                        }else if(i == 3) {
                            item = mVoteItem4;
                        }

                        // Underline 1 appears with the second row and underline 2 with the third,
                        // so each one separates a row from the row above.
                        if(i == 1) {
                            mVoteUnderLine1.setVisibility(View.VISIBLE);
                        }else if(i == 2) {
                            mVoteUnderLine2.setVisibility(View.VISIBLE);
                        }

                        item.setVisibility(View.VISIBLE);
                        item.setText(voteMessageInfo.getItemList().get(i).getDescription());

                    }
                    // With more than three items, row four is overwritten with the etc format
                    // given item count minus 3, e.g. 6 items give 3, and underline 3 is shown.
                    if(voteMessageInfo.getItemCount() > 3) {
                        mVoteItem4.setVisibility(View.VISIBLE);
                        mVoteUnderLine3.setVisibility(View.VISIBLE);

                        int etc = voteMessageInfo.getItemCount();
                        mVoteItem4.setText(String.format(context.getString(R.string.dongwon_vote_item_etc_format),etc-3));
                    }
                }
            }else if(voteMessageInfo.getState() == 1) {
                mAnnounceTextView.setText(context.getString(R.string.dongwon_vote_noti_finish_long));
                mVoteButton.setText(context.getString(R.string.dongwon_vote_show_result));
                // The first row switches from one ellipsized line to up to three unellipsized
                // lines for the title.
                mVoteItem1.setSingleLine(false);
                mVoteItem1.setMaxLines(3);
                mVoteItem1.setEllipsize(null);
                mVoteItem1.setTextColor(Color.parseColor("#000000"));
                mVoteItem1.setVisibility(View.VISIBLE);
                mVoteItem2.setTextColor(Color.parseColor("#eb504c"));
                mVoteItem2.setVisibility(View.VISIBLE);
                mVoteCount.setVisibility(View.VISIBLE);
                mVoteUnderLine1.setVisibility(View.VISIBLE);

                mVoteItem1.setText(voteMessageInfo.getTitle());
                // Only the first listed item is shown, with its vote number filled into the count
                // format.
                if(voteMessageInfo.getItemList() != null && voteMessageInfo.getItemList().size() > 0 ) {
                    VoteMessageItemInfo itemInfo = voteMessageInfo.getItemList().get(0);
                    mVoteItem2.setText(itemInfo.getDescription());
                    mVoteCount.setText(String.format(context.getString(R.string.dongwon_vote_count_format),itemInfo.getVoteNumber()));
                }
            }
            if(mSticonView != null)
                mSticonView.setVisibility(View.GONE);
            if(mSticonProgressView != null)
                mSticonProgressView.setVisibility(View.GONE);
            if(mNotSupportSticonFrameView != null)
                mNotSupportSticonFrameView.setVisibility(View.GONE);

            mVotelayout.setVisibility(View.VISIBLE);
            // Tapping opens the vote detail screen for this vote and the talk's room, unless
            // Global.canClick() returns false.
            mVotelayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(Global.canClick() == false)
                        return;

                    Intent intent = new Intent(getContext(), VoteDetailActivity.class);
                    intent.putExtra("voteIdx", voteMessageInfo.getVoteIdx());
                    intent.putExtra("roomIdx", mAnnounceTalk.getRoomIdx());
                    getContext().startActivity(intent);
                }
            });

            DontalkLinkify.addLinkify(mAnnounceTextView);
        }

        // The content click listener is cleared on each refresh; the outside touch listener is
        // replaced each time.
        mContentView.setOnClickListener(null);
        mContentOutSide.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the outside area collapses LONG to SHORT; returning false leaves the
                // event unconsumed.
                if(mAnnounceMode == CHATROOM_ANNOUNCE_MODE_LONG)
                    setAnnounceMode(CHATROOM_ANNOUNCE_MODE_SHORT);

                return false;
            }
        });
    }

    /**
     * Sets the outside area, icon and content visibility for the current mode. A slide animation
     * is attached only when a view actually changes visibility; otherwise any pending animation is
     * cleared.
     */
    void updateLayoutWithCurrentMode(boolean animation) {
        Context context = getContext();

        if(mAnnounceMode == CHATROOM_ANNOUNCE_MODE_SHORT) {
            mContentOutSide.setVisibility(View.GONE);

            // announce mode icon
            if(mIconView.getVisibility() == View.VISIBLE)
                mContentView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_top));
            else
                mIconView.clearAnimation();
            mIconView.setVisibility(View.GONE);

            // announce mode short
            if(mContentView.getVisibility() == View.GONE)
                mContentView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));
            else
                mContentView.clearAnimation();
            mContentView.setVisibility(View.VISIBLE);

            // Short mode shows the text on one ellipsized line and hides the details and buttons.
            mAnnounceTextView.setSingleLine();
            mAnnounceTextView.setEllipsize(TextUtils.TruncateAt.END);
            DontalkLinkify.addLinkify(mAnnounceTextView);

            mAnnounceDetail.setVisibility(View.GONE);
            mButtonsLayout.setVisibility(View.GONE);
        }
        else if(mAnnounceMode == CHATROOM_ANNOUNCE_MODE_LONG) {
            // Long mode shows the outside area so a touch there can collapse the view.
            mContentOutSide.setVisibility(View.VISIBLE);

            // announce mode icon
            if(mIconView.getVisibility() == View.VISIBLE)
                mContentView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_top));
            else
                mIconView.clearAnimation();
            mIconView.setVisibility(View.GONE);

            // announce mode long
            if(mContentView.getVisibility() == View.GONE)
                mContentView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));
            else
                mContentView.clearAnimation();
            mContentView.setVisibility(View.VISIBLE);

            // Vote titles stay on one ellipsized line even when expanded; other types expand to
            // unlimited lines with no ellipsis.
            if("vote".equals(mAnnounceTalk.getType())) {
                mAnnounceTextView.setSingleLine();
                mAnnounceTextView.setEllipsize(TextUtils.TruncateAt.END);
            }else {
                mAnnounceTextView.setSingleLine(false);
                mAnnounceTextView.setMaxLines(Integer.MAX_VALUE);
                mAnnounceTextView.setEllipsize(null);
            }
            DontalkLinkify.addLinkify(mAnnounceTextView);

            mAnnounceDetail.setVisibility(View.VISIBLE);
            mButtonsLayout.setVisibility(View.VISIBLE);

            // The flagged anicon plays each time LONG mode is applied, with the progress view
            // shown during download and hidden on both success and failure.
            if(mAniconCanPlay) {
                DontalkStoreService.IEmoticonSetCallback callback = new DontalkStoreService.IEmoticonSetCallback() {
                    @Override
                    public void onDownloadStart() {
                        mSticonProgressView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess() {
                        mSticonProgressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure() {
                        mSticonProgressView.setVisibility(View.GONE);
                    }
                };

                ChatRoomActivity.playAnicon(context, mSticonImageView, mAnnounceTalk.getEmoticonId(), null, callback);
            }
        }
        else if(mAnnounceMode == CHATROOM_ANNOUNCE_MODE_ICON) {
            // Icon mode hides the outside area and the content and shows only the notice icon.
            mContentOutSide.setVisibility(View.GONE);

            // announce mode icon
            if(mIconView.getVisibility() == View.GONE)
                mIconView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_top));
            else
                mIconView.clearAnimation();
            mIconView.setVisibility(View.VISIBLE);
            mIconView.setImageResource(R.drawable.btn_notice1);

            // announce mode short
            if(mContentView.getVisibility() == View.VISIBLE)
                mContentView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_top));
            else
                mContentView.clearAnimation();
            mContentView.setVisibility(View.GONE);
        }
    }
}
