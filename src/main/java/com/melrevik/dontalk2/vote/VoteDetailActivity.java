/*
 * Shows a single chat-room vote and lets the user vote on it, finish it, edit it or delete it. It
 * reads the room and vote ids, and optionally a serialized VoteInfo, from the launching intent. If
 * no VoteInfo came with the intent, it fetches one through ChatRoomsManager. Every server callback
 * and child-fragment listener stores its result in the shared mVoteInfo and then calls
 * updateLayout, which rebuilds the screen from that object. mDestroyed is checked first in each
 * callback so that views are not touched after onDestroy. RESULT_OK is set whenever the vote
 * changed or is gone, so the caller can refresh.
 */
package com.melrevik.dontalk2.vote;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.domains.VoteAPIResponse;
import com.melrevik.dontalk2.domains.VoteInfo;
import com.melrevik.dontalk2.domains.VoteItemInfo;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;

/**
 * Child screens (voting, editing, voter list) are fragments added over android.R.id.content with a
 * back-stack entry, so the back key pops them and returns to this screen.
 */
public class VoteDetailActivity extends BaseFragmentActivity {

    /**
     * Intent extra keys: the vote and room ids are required String extras, and the VoteInfo extra
     * is an optional Serializable used to skip the first fetch.
     */
    public static final String VOTE_DETAIL_KEY_VOTE_IDX = "voteIdx";
    public static final String VOTE_DETAIL_KEY_ROOM_IDX = "roomIdx";
    public static final String VOTE_DETAIL_KEY_VOTE_INFO = "voteInfo";

    String mRoomIdx = null;
    String mVoteIdx = null;
    /**
     * Current vote shown on screen. It is replaced by fetch, vote, edit and complete results, and
     * each replacement is followed by updateLayout.
     */
    VoteInfo mVoteInfo = null;
    /**
     * Shared progress indicator. It is shown before each server request and hidden first thing in
     * each callback that runs while the activity is alive.
     */
    View mProgressBar = null;

    /**
     * Set in onDestroy. Checked at the start of every asynchronous callback and click handler so
     * that nothing uses views, dialogs or fragments after destruction.
     */
    boolean mDestroyed = false;

    /**
     * View references are looked up once in onCreate and reused by every later updateLayout call.
     */
    RoundedImageView mProfileImage;
    TextView mProfileName;
    TextView mCreatedDate;
    View mProfileMore;
    TextView mVoteTitle;
    TextView mVoteDate;
    TextView mVoteMultiAndAnonymity;
    LinearLayout mVoteItemContainer;
    TextView mVoteLeftBtn;
    TextView mVoteRightBtn;
    View mVoteParticipantLayout;
    TextView mVoteParticipantText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vote_detail_activity);

        Intent intent = getIntent();
        mVoteIdx = intent.getStringExtra(VOTE_DETAIL_KEY_VOTE_IDX);
        mRoomIdx = intent.getStringExtra(VOTE_DETAIL_KEY_ROOM_IDX);
        // Both ids are required. If either is missing, the activity closes at once without setting
        // a result, and no layout work or request happens.
        if (mVoteIdx == null || mRoomIdx == null) {
            finish();
            return;
        }

        // The VoteInfo extra is optional. A failed cast or deserialization is only printed, so
        // mVoteInfo stays null and the server fetch below runs instead.
        if (intent.hasExtra(VOTE_DETAIL_KEY_VOTE_INFO)) {
            try {
                mVoteInfo = (VoteInfo) intent.getSerializableExtra(VOTE_DETAIL_KEY_VOTE_INFO);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        View backBut = findViewById(R.id.view_dontalk_title_bar_back);
        backBut.setVisibility(View.VISIBLE);
        backBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps are ignored whenever Global.canClick() returns false. Every click handler
                // in this class applies the same check.
                if (!Global.canClick()) return;

                finish();
            }
        });

        TextView title = (TextView)findViewById(R.id.tv_dontalk_title_bar_text);
        title.setText(R.string.dongwon_vote);

        mProgressBar = findViewById(R.id.custom_progressbar);

        mProfileImage = (RoundedImageView)findViewById(R.id.iv_vote_detail_profile);
        // Corner radius and border width are given as numbers passed through Global.getPixels, and
        // the border colour is a fixed light grey.
        mProfileImage.setCornerRadius(Global.getPixels(this, 20));
        mProfileImage.setBorderColor(Color.parseColor("#dcdcdc"));
        mProfileImage.setBorderWidth(Global.getPixels(this, 0.5f));
        mProfileName = (TextView)findViewById(R.id.tv_vote_detail_profile_name);
        mCreatedDate = (TextView)findViewById(R.id.tv_vote_detail_profile_date);
        mProfileMore = findViewById(R.id.view_vote_detail_profile_more);
        mVoteTitle = (TextView)findViewById(R.id.tv_vote_detail_title);
        mVoteDate = (TextView)findViewById(R.id.tv_vote_detail_state_date);
        mVoteMultiAndAnonymity = (TextView)findViewById(R.id.tv_vote_detail_multi_anonymity);
        mVoteItemContainer = (LinearLayout)findViewById(R.id.ll_vote_detail_item_container);
        mVoteLeftBtn = (TextView)findViewById(R.id.tv_vote_detail_left_btn);
        mVoteRightBtn = (TextView)findViewById(R.id.tv_vote_detail_right_btn);
        mVoteParticipantLayout = findViewById(R.id.ll_vote_detail_participant_layout);
        mVoteParticipantText = (TextView)findViewById(R.id.tv_vote_detail_participant_count);

        // An intent-supplied vote is rendered immediately without a network call. Otherwise the
        // screen waits for requestGetVoteInfo to call updateLayout.
        if (mVoteInfo == null) {
            requestGetVoteInfo();
        } else {
            updateLayout();
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before super.onDestroy() so that callbacks still in flight return early
        // instead of touching released views.
        mDestroyed = true;

        super.onDestroy();
    }

    /**
     * Loads the vote identified by the intent's room and vote ids. On success it replaces
     * mVoteInfo and redraws. It is also reused as a refresh after edits, votes and the 5000004
     * completion error.
     */
    void requestGetVoteInfo() {
        if (mVoteIdx == null) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);

        ChatRoomsManager.inst(VoteDetailActivity.this).reqGetVoteInfo(VoteDetailActivity.this, mRoomIdx, mVoteIdx, new ChatRoomsManager.ResponseWithVoteAPIResponse() {
            @Override
            public void onResult(boolean isSuccess, VoteAPIResponse response) {

                if (mDestroyed) return;

                mProgressBar.setVisibility(View.GONE);

                if (isSuccess == false) {
                    // Error code 5000003 shows the dongwon_error_5000003 message. Pressing OK sets
                    // RESULT_OK and closes, the same handling used by the complete and delete
                    // requests.
                    if (response != null && response.errorCode == 5000003) {
                        final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(VoteDetailActivity.this);
                        dialog.makeType5(getString(R.string.dongwon_error_5000003), null, getString(R.string.ok), new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                        dialog.show();
                        return;
                    }

                    // Any other failure, including a null response, closes the screen without
                    // changing the result.
                    finish();
                    return;
                }

                // A success without a vote body only hides the progress bar. On a first load the
                // main layout then stays as it was, since updateLayout never ran.
                if (response == null || response.getVote() == null) {
                    return;
                }

                VoteDetailActivity.this.mVoteInfo = response.getVote();
                updateLayout();
            }
        });
    }

    /**
     * Rebuilds the whole screen from mVoteInfo. It can run repeatedly because item rows are
     * cleared before being re-added and button visibility and listeners are reassigned each time.
     * It does nothing while mVoteInfo is null.
     */
    void updateLayout() {
        if (mVoteInfo == null) {
            return;
        }

        // The main layout is made visible only here, so it appears once vote data is available.
        findViewById(R.id.ll_vote_detail_main_layout).setVisibility(View.VISIBLE);

        // Any pending image load for the profile view is cancelled before a new placeholder and
        // image are assigned.
        ImageFetcher.cancelLoadImage(mProfileImage);

        String uIdx = mVoteInfo.getUserIdx();
        if (uIdx != null) {
            // A placeholder background is chosen from the creator's index, converted with
            // Global.Int, before any real image is loaded.
            DontalkTheme.setImage(VoteDetailActivity.this, mProfileImage,
                    Global.chooseDefaultSmallThumbBackground(Global.Int(uIdx)));

            UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(VoteDetailActivity.this, uIdx);
            if (userInfo != null) {
                // If a custom profile is available, the custom image is tried first. When
                // setCustomProfileImage returns false, it falls back to the default thumbnail S3
                // key, the same path the else branch takes directly.
                if (UserInfoManager.inst().isAvailableCustomProfile(VoteDetailActivity.this, uIdx)) {
                    if (!UserInfoManager.setCustomProfileImage(VoteDetailActivity.this, mProfileImage, userInfo.getCustomProfileKey())) {
                        if (userInfo.getDefaultThumbnailPhotoKey(VoteDetailActivity.this) != null) {
                            ImageFetcher.loadImageWithS3Key(mProfileImage, userInfo.getDefaultThumbnailPhotoKey(VoteDetailActivity.this),
                                    UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT);
                        }
                    }
                } else {
                    if (userInfo.getDefaultThumbnailPhotoKey(VoteDetailActivity.this) != null) {
                        ImageFetcher.loadImageWithS3Key(mProfileImage, userInfo.getDefaultThumbnailPhotoKey(VoteDetailActivity.this),
                                UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT);
                    }
                }
                // The creator's name is only set when their UserInfo is known. Otherwise the name
                // view keeps its previous text.
                mProfileName.setText(userInfo.getUserName(VoteDetailActivity.this));
            }
        }

        mVoteTitle.setText(mVoteInfo.getTitle());

        if (mVoteInfo.getCreateDate() != null) {
            mCreatedDate.setText(Utils.dateForChat(VoteDetailActivity.this, mVoteInfo.getCreateDate()));
        }

        String stateStr = null;
        // A completed vote (isComplete == 1) shows the completed label with the completion date in
        // display format 2 in parentheses. Any other value shows the ongoing label, the end date
        // in format 3 and the end suffix.
        if (mVoteInfo.getIsComplete() == 1) {
            stateStr = getString(R.string.dongwon_vote_completed) + " (" +
                    Utils.getDisplayDate(VoteDetailActivity.this, Utils.dateInfoForChat(VoteDetailActivity.this, mVoteInfo.getCompleteDate()), 2) + ")";
        } else {
            stateStr = getString(R.string.dongwon_vote_ongoing) + " / " +
                    Utils.getDisplayDate(VoteDetailActivity.this, Utils.dateInfoForChat(VoteDetailActivity.this, mVoteInfo.getEndDate()), 3) + getString(R.string.dongwon_vote_end);
        }
        mVoteDate.setText(stateStr);

        // Builds the flag line from the two settings. For example, responseType 1 with isAnonymity
        // 1 gives "multi-select / anonymity" from the two string resources, and only one of them
        // gives just that label. When neither is 1, the view is not written here.
        if (mVoteInfo.getResponseType() == 1 || mVoteInfo.getIsAnonymity() == 1) {
            String multiAndAnonymity = null;

            if (mVoteInfo.getResponseType() == 1) {
                multiAndAnonymity = getString(R.string.dongwon_vote_multi_select);
            }

            if (mVoteInfo.getIsAnonymity() == 1) {
                if (multiAndAnonymity == null) {
                    multiAndAnonymity = getString(R.string.dongwon_vote_anonymity);
                } else {
                    multiAndAnonymity = multiAndAnonymity + " / " + getString(R.string.dongwon_vote_anonymity);
                }
            }

            mVoteMultiAndAnonymity.setText(multiAndAnonymity);
        }

        // Existing rows are removed first so that repeated calls do not duplicate the option list.
        mVoteItemContainer.removeAllViews();
        if (mVoteInfo.getItemList() != null) {

            LayoutInflater inflater = LayoutInflater.from(VoteDetailActivity.this);

            for (final VoteItemInfo item : mVoteInfo.getItemList()) {
                View view = inflater.inflate(R.layout.vote_detail_item_view, null);

                TextView itemDescription = (TextView)view.findViewById(R.id.tv_vote_detail_item_description);
                TextView itemCount = (TextView)view.findViewById(R.id.tv_vote_detail_item_count);
                ProgressBar itemProgress = (ProgressBar)view.findViewById(R.id.pb_vote_detail_item_progress);

                // Completed votes use the finished progress drawable for every row, and open votes
                // use the normal one.
                if (mVoteInfo.getIsComplete() == 1) {
                    itemProgress.setProgressDrawable(getResources().getDrawable(R.drawable.vote_detail_item_finished_progressbar));
                } else {
                    itemProgress.setProgressDrawable(getResources().getDrawable(R.drawable.vote_detail_item_progressbar));
                }

                itemDescription.setText(item.getDescription());

                itemCount.setText(String.format(getString(R.string.dongwon_vote_count_format), item.getVoteNumber()));

                // Each bar shows a whole-number percentage of all votes. For example, 3 of 7 votes
                // gives 300 / 7 = 42. When the total is 0, no progress is set, which avoids
                // dividing by zero.
                itemProgress.setMax(100);
                if (mVoteInfo.getTotalVoteNumber() > 0) {
                    itemProgress.setProgress((item.getVoteNumber()*100 / mVoteInfo.getTotalVoteNumber()));
                }

                // Only options with at least one vote can be tapped to see voters. Zero-vote rows
                // have their listener cleared explicitly.
                if (item.getVoteNumber() > 0) {
                    view.findViewById(R.id.ll_vote_detail_item_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mDestroyed) return;

                            if (!Global.canClick()) return;

                            if (mVoteInfo == null) return;

                            // On anonymous votes, tapping shows a toast instead of opening the
                            // voter list.
                            if (mVoteInfo.getIsAnonymity() == 1) {
                                Toast.makeText(VoteDetailActivity.this, getString(R.string.dongwon_vote_anonymity_vote_message), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            VoteUserListFragment frag = new VoteUserListFragment();
                            // The tapped option's VoteItemInfo is handed to the voter-list
                            // fragment, which then covers this screen.
                            frag.setVoteItemInfo(item);
                            getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag, "VoteUserListFragment").addToBackStack("VoteUserListFragment").commit();
                        }
                    });
                } else {
                    view.findViewById(R.id.ll_vote_detail_item_layout).setOnClickListener(null);
                }

                mVoteItemContainer.addView(view);
            }
        }

        // Completed votes hide both action buttons. Open votes always show the left button,
        // labelled revote if the current user already appears in any option's voter list and vote
        // otherwise.
        if (mVoteInfo.getIsComplete() == 1) {
            mVoteLeftBtn.setVisibility(View.GONE);
            mVoteRightBtn.setVisibility(View.GONE);
        } else {
            if (isMeVoted()) {
                mVoteLeftBtn.setVisibility(View.VISIBLE);
                mVoteLeftBtn.setText(R.string.dongwon_vote_do_revote);
                mVoteLeftBtn.setOnClickListener(mDoVoteClickListener);
            } else {
                mVoteLeftBtn.setVisibility(View.VISIBLE);
                mVoteLeftBtn.setText(R.string.dongwon_vote_do_vote);
                mVoteLeftBtn.setOnClickListener(mDoVoteClickListener);
            }

            // Only the vote's creator gets the finish button on the right.
            if (isMeCreator()) {
                mVoteRightBtn.setVisibility(View.VISIBLE);
                mVoteRightBtn.setText(R.string.dongwon_vote_finish);
                mVoteRightBtn.setOnClickListener(mDoVoteFinishClickListener);
            } else {
                mVoteRightBtn.setVisibility(View.GONE);
            }
        }

        // The participant row is hidden when nobody has participated, and otherwise shows the
        // count through the participant format string.
        if (mVoteInfo.getTotalParticipateNumber() > 0) {
            mVoteParticipantLayout.setVisibility(View.VISIBLE);
            String participantStr = String.format(getString(R.string.dongwon_vote_participant_format), mVoteInfo.getTotalParticipateNumber());
            mVoteParticipantText.setText(participantStr);
        } else {
            mVoteParticipantLayout.setVisibility(View.GONE);
        }

        // The more menu is shown only to the creator. The listener is attached either way, but a
        // hidden view receives no taps.
        if (isMeCreator()) {
            mProfileMore.setVisibility(View.VISIBLE);
        } else {
            mProfileMore.setVisibility(View.GONE);
        }

        mProfileMore.setOnClickListener(mMoreClickListener);
    }

    /**
     * Opens the voting fragment on the current vote. Returned VoteInfo replaces mVoteInfo, marks
     * the result as changed and redraws. A request for update triggers a fresh server fetch
     * instead.
     */
    View.OnClickListener mDoVoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDestroyed) return;

            if (!Global.canClick()) return;

            if (mVoteInfo == null) return;

            VoteDoVoteFragment frag = new VoteDoVoteFragment();
            frag.setVoteInfo(mVoteInfo);
            frag.setIOnDoVoteListener(new VoteDoVoteFragment.IOnDoVoteListener() {
                @Override
                public void onVoteInfoUpdated(VoteInfo voteInfo) {
                    if (mDestroyed) return;

                    // A null VoteInfo from the fragment is ignored, leaving the current screen and
                    // result untouched.
                    if (voteInfo == null) return;

                    VoteDetailActivity.this.setResult(RESULT_OK);

                    mVoteInfo = voteInfo;
                    updateLayout();
                }

                @Override
                public void onVoteInfoUpdateNeed() {
                    if (mDestroyed) return;

                    requestGetVoteInfo();
                }
            });
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag, "VoteDoVoteFragment").addToBackStack("VoteDoVoteFragment").commit();
        }
    };

    /**
     * Asks for confirmation before completing the vote. Only the positive button sends the
     * request, and cancelling leaves everything as it is.
     */
    View.OnClickListener mDoVoteFinishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDestroyed) return;

            if (!Global.canClick()) return;

            final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(VoteDetailActivity.this);
            dialog.makeType6(getString(R.string.dongwon_vote_finish_message), null, getString(R.string.cancel), getString(R.string.ok), new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDestroyed) return;

                    dialog.dismiss();

                    reqSetCompleteVote();
                }
            });
            dialog.show();
        }
    };

    /**
     * Builds the creator's option menu. Edit appears only while isComplete is 0, and delete is
     * always listed.
     */
    View.OnClickListener mMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDestroyed) return;

            if (!Global.canClick()) return;

            if (mVoteInfo == null) return;

            final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(VoteDetailActivity.this);
            ArrayList<CustomAlertLayoutBodyItem> items = new ArrayList<CustomAlertLayoutBodyItem>();

            if (mVoteInfo.getIsComplete() == 0) {
                items.add(new CustomAlertLayoutBodyItem(getString(R.string.dongwon_vote_edit), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                    @Override
                    public void onClick(View view) {
                        if (mDestroyed) return;

                        dialog.dismiss();

                        if (mVoteInfo == null) return;

                        // Editing is refused with the dongwon_error_5000005 message once any vote
                        // has been cast, which is checked through the total vote count.
                        if (mVoteInfo.getTotalVoteNumber() > 0)
                        {
                            Toast.makeText(VoteDetailActivity.this, R.string.dongwon_error_5000005, Toast.LENGTH_LONG).show();
                            return;
                        }

                        VoteGenerateFragment frag = new VoteGenerateFragment();
                        // The edit fragment receives the vote's own room index and the current
                        // VoteInfo, so it opens prefilled for editing rather than for creation.
                        frag.setRoomIdx(mVoteInfo.getRoomIdx());
                        frag.setVoteInfoForEdit(mVoteInfo);
                        // A returned VoteInfo replaces mVoteInfo and redraws directly.
                        // onVoteUpdated refetches from the server instead.
                        frag.setIOnVoteGenerateListener(new VoteGenerateFragment.IOnVoteGenerateListener() {
                            @Override
                            public void onVoteGenerated(VoteInfo voteInfo) {
                                if (voteInfo == null) return;

                                mVoteInfo = voteInfo;
                                updateLayout();
                            }

                            @Override
                            public void onVoteUpdated() {
                                requestGetVoteInfo();
                            }
                        });
                        getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag, "VoteGenerateFragment").addToBackStack("VoteGenerateFragment").commit();
                    }
                }));
            }

            items.add(new CustomAlertLayoutBodyItem(getString(R.string.menu_delete), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
                @Override
                public void onClick(View view) {
                    if (mDestroyed) return;

                    dialog.dismiss();

                    // The menu closes before the check, so a missing vote simply dismisses it
                    // without asking for confirmation.
                    if (mVoteInfo == null) return;

                    showDeleteVoteDialog();
                }
            }));

            dialog.makeType3(items);
            dialog.show();
        }
    };

    /**
     * Marks the vote complete on the server using the room and vote ids stored in mVoteInfo, not
     * the intent extras. On success the returned vote replaces the current one and RESULT_OK is
     * set.
     */
    void reqSetCompleteVote() {
        if (mVoteInfo == null) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);

        String roomIdx = mVoteInfo.getRoomIdx();
        String voteIdx = mVoteInfo.getVoteIdx();

        ChatRoomsManager.inst(VoteDetailActivity.this).reqSetCompleteVote(VoteDetailActivity.this, roomIdx, voteIdx, new ChatRoomsManager.ResponseWithVoteAPIResponse() {
            @Override
            public void onResult(boolean isSuccess, VoteAPIResponse response) {

                if (mDestroyed) return;

                mProgressBar.setVisibility(View.GONE);

                if (isSuccess) {
                    // A success without a vote body leaves the screen unchanged apart from hiding
                    // the progress bar.
                    if (response == null || response.getVote() == null) {
                        return;
                    }

                    setResult(RESULT_OK);
                    mVoteInfo = response.getVote();
                    updateLayout();
                } else {
                    if (response != null) {
                        // Code 5000003 shows a message and closes with RESULT_OK. Code 5000004
                        // shows its message, then refetches the vote once OK is pressed. Any other
                        // failure only hides the progress bar.
                        if (response.errorCode == 5000003) {
                            final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(VoteDetailActivity.this);
                            dialog.makeType5(getString(R.string.dongwon_error_5000003), null, getString(R.string.ok), new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            dialog.show();
                        } else if (response.errorCode == 5000004) {
                            final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(VoteDetailActivity.this);
                            dialog.makeType5(getString(R.string.dongwon_error_5000004), null, getString(R.string.ok), new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    requestGetVoteInfo();
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Confirms deletion, then sends the delete request with the ids from mVoteInfo. The progress
     * bar is shown only after confirmation, not while the dialog is open.
     */
    void showDeleteVoteDialog() {
        final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(VoteDetailActivity.this);
        dialog.makeType6(getString(R.string.dongwon_vote_delete_message), null, getString(R.string.cancel), getString(R.string.ok), new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
            @Override
            public void onClick(View view) {
                if (mDestroyed) return;

                dialog.dismiss();

                if (mVoteInfo == null) return;

                mProgressBar.setVisibility(View.VISIBLE);

                String roomIdx = mVoteInfo.getRoomIdx();
                String voteIdx = mVoteInfo.getVoteIdx();

                ChatRoomsManager.inst(VoteDetailActivity.this).reqSetDeleteVote(VoteDetailActivity.this, roomIdx, voteIdx, new ChatRoomsManager.ResponseWithVoteAPIResponse() {
                    @Override
                    public void onResult(boolean isSuccess, VoteAPIResponse response) {

                        if (mDestroyed) return;

                        mProgressBar.setVisibility(View.GONE);

                        // Successful deletion sets RESULT_OK and closes at once, since there is
                        // nothing left to display.
                        if (isSuccess) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            if (response != null && response.errorCode == 5000003) {
                                // The result is set before the dialog appears, so it is already
                                // RESULT_OK even if the screen closes without the OK button being
                                // pressed.
                                setResult(RESULT_OK);

                                final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(VoteDetailActivity.this);
                                dialog.makeType5(getString(R.string.dongwon_error_5000003), null, getString(R.string.ok), new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * True only when a vote is loaded and the current user's index equals the vote creator's
     * index, with the comparison done in that direction.
     */
    boolean isMeCreator() {
        return mVoteInfo != null && UserInfoManager.inst().getMyUserIdx().equals(mVoteInfo.getUserIdx());
    }

    /**
     * Scans every option's voter list and returns true on the first entry whose user index matches
     * the current user. Options with null voter lists are skipped, and no loaded vote or no match
     * gives false.
     */
    boolean isMeVoted() {
        if (mVoteInfo == null) return false;

        String myUserIdx = UserInfoManager.inst().getMyUserIdx();

        if (mVoteInfo.getItemList() != null) {
            for (VoteItemInfo itemInfo : mVoteInfo.getItemList()) {
                if (itemInfo.getUserList() != null) {
                    for (final VoteItemInfo.VoteUser voteUser : itemInfo.getUserList()) {
                        if (myUserIdx.equals(voteUser.getUserIdx())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
