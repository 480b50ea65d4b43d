/*
 * Shows one vote's title, status and options so the user can pick one or several items, then sends
 * the picked item ids to the server. The caller must pass the vote through setVoteInfo before the
 * view is created, because onViewCreated draws it once through updateLayout. Item taps fill
 * mCheckedItemList and turn the done button on or off; the done button calls requestDoVote, which
 * joins the ids through getVoteItems and calls ChatRoomsManager.reqSetCastVote. The result goes
 * back through IOnDoVoteListener, and the fragment then pops itself. mDetached is shared by every
 * click handler and the network callback so nothing runs after the fragment has left.
 */
package com.melrevik.dontalk2.vote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.domains.VoteAPIResponse;
import com.melrevik.dontalk2.domains.VoteInfo;
import com.melrevik.dontalk2.domains.VoteItemInfo;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.Utils;

import java.util.ArrayList;
import java.util.Date;

public class VoteDoVoteFragment extends Fragment {


    /**
     * Owner callbacks: onVoteInfoUpdated gets the vote returned after a successful cast, and
     * onVoteInfoUpdateNeed is called on error codes 5000003 and 5000004 so the owner can reload
     * the vote itself.
     */
    public interface IOnDoVoteListener {
        void onVoteInfoUpdated(VoteInfo voteInfo);

        void onVoteInfoUpdateNeed();
    }
    View mProgressBar = null;
    TextView mDoneBtn = null;

    TextView mVoteTitle;
    TextView mVoteDate;
    TextView mVoteMultiAndAnonymity;
    LinearLayout mVoteItemContainer;

    VoteInfo mVoteInfo = null;
    /**
     * Holds the getVoteItemIdx values of the checked rows in tap order, which is also their order
     * in the joined request string; in single-select mode it holds at most one id.
     */
    ArrayList<String> mCheckedItemList = new ArrayList<>();

    IOnDoVoteListener mVoteCallback;
    public void setIOnDoVoteListener(IOnDoVoteListener listener) {
        this.mVoteCallback = listener;
    }

    /**
     * Becomes true in onDetach or right after this fragment pops itself, so a second quick tap or
     * a late server reply cannot pop the back stack twice or touch views that are gone.
     */
    boolean mDetached = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.vote_do_vote_fragment, container, false);
        // Setting any click listener, even null, makes the root clickable, so touches on empty
        // areas are consumed here instead of reaching views underneath.
        view.setOnClickListener(null);

        mProgressBar = view.findViewById(R.id.custom_progressbar);

        View backBtn = view.findViewById(R.id.view_dontalk_title_bar_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Global.canClick())
                   return;

                if(mDetached)
                    return;

                getFragmentManager().popBackStack();
                // Set at once rather than waiting for onDetach, because popBackStack is
                // asynchronous and another tap could arrive before the detach happens.
                mDetached = true;
            }
        });

        TextView mTitleTextView = (TextView)view.findViewById(R.id.tv_dontalk_title_bar_text);
        mTitleTextView.setText(R.string.dongwon_vote_do_vote);


        mDoneBtn = (TextView)view.findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
        mDoneBtn.setVisibility(View.VISIBLE);
        mDoneBtn.setText(R.string.edit_done);
        // Stays disabled until an item tap leaves at least one id in mCheckedItemList.
        mDoneBtn.setEnabled(false);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Global.canClick())
                    return;

                if(mDetached)
                    return;

                requestDoVote();
            }
        });

        mVoteTitle = (TextView)view.findViewById(R.id.tv_vote_do_vote_title);
        mVoteDate = (TextView)view.findViewById(R.id.tv_vote_do_vote_state_date);
        mVoteMultiAndAnonymity = (TextView)view.findViewById(R.id.tv_vote_do_vote_multi_anonymity);
        mVoteItemContainer = (LinearLayout)view.findViewById(R.id.ll_vote_do_vote_item_container);

        return view;
    }

    @Override
    public void onDetach() {
        mDetached = true;
        super.onDetach();
    }

    /**
     * Only stores the vote; nothing is redrawn, so a call after the view exists has no visible
     * effect until updateLayout runs again.
     */
    public void setVoteInfo(VoteInfo voteInfo) {
        mVoteInfo = voteInfo;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateLayout();
    }

    void updateLayout() {
        // Without vote info the inflated views keep their layout defaults.
        if(mVoteInfo == null) return;

        mVoteTitle.setText(mVoteInfo.getTitle());

        String endPeriod = null;
        // A value of 0 gives text like "<ongoing> / <end date><suffix>"; any other value leaves
        // endPeriod null, so the date line is set to null and shows nothing.
        if (mVoteInfo.getIsComplete() == 0 ){
            endPeriod = getString(R.string.dongwon_vote_ongoing);
            Date date = Utils.dateInfoForChat(getActivity(),mVoteInfo.getEndDate());
            String strRemainTime = Utils.getDisplayDate(getActivity(), date, 3) +
                    getString(R.string.dontalk_message_popup_setting_pause_until);
            endPeriod = endPeriod + " / " + strRemainTime;
        }

        mVoteDate.setText(endPeriod);

        // Response type 1 adds the multi-select label and anonymity 1 adds the anonymity label;
        // with both the text is "multi / anonymity". When neither flag is 1, this text view is
        // never set.
        if (mVoteInfo.getResponseType() == 1 || mVoteInfo.getIsAnonymity() == 1){
            String multiAndAnony = null;

            if (mVoteInfo.getResponseType() ==1){
                multiAndAnony = getString(R.string.dongwon_vote_multi_select);
            }

            if (mVoteInfo.getIsAnonymity() == 1){
                if (multiAndAnony == null){
                    multiAndAnony = getString(R.string.dongwon_vote_anonymity);
                } else {
                    multiAndAnony = multiAndAnony + " / " + getString(R.string.dongwon_vote_anonymity);
                }
            }
            mVoteMultiAndAnonymity.setText(multiAndAnony);
        }

        //리스트
        mVoteItemContainer.removeAllViews();

        // The container was already emptied, so a null item list leaves no rows on screen and
        // nothing can be checked.
        if(mVoteInfo.getItemList() == null){
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for(final VoteItemInfo item : mVoteInfo.getItemList()) {

            View ItemView = inflater.inflate(R.layout.vote_detail_item_view, null);

            TextView description = (TextView)ItemView.findViewById(R.id.tv_vote_detail_item_description);
            description.setText(item.getDescription());

            ItemView.findViewById(R.id.tv_vote_detail_item_count).setVisibility(View.GONE);

            final View checkBtn = ItemView.findViewById(R.id.view_vote_detail_item_check);
            checkBtn.setVisibility(View.VISIBLE);

            // The check view's drawable tells the modes apart: a checkbox for multi-select (type
            // 1), a radio button for every other type.
            if(mVoteInfo.getResponseType() == 1) {// 복수선택
                checkBtn.setBackgroundResource(R.drawable.btn_v2_checkbox01_selector);
            } else { // 단일선택
                checkBtn.setBackgroundResource(R.drawable.btn_v2_radio01_selector2);
            }

            ItemView.findViewById(R.id.ll_vote_detail_item_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Global.canClick())
                        return;

                    if(mVoteInfo.getResponseType() == 1) {// 복수선택
                        // The list holds Strings, so contains and remove compare by equals and
                        // remove the matching id rather than an entry at an index.
                        if(mCheckedItemList.contains(item.getVoteItemIdx())) {
                            mCheckedItemList.remove(item.getVoteItemIdx());
                            checkBtn.setSelected(false);
                        } else {
                            mCheckedItemList.add(item.getVoteItemIdx());
                            checkBtn.setSelected(true);
                        }
                    } else { // 단일선택
                        // Clears the list and unchecks every row before checking the tapped one;
                        // tapping the same row again keeps it checked, so in this mode the list
                        // never becomes empty again.
                        mCheckedItemList.clear();

                        for (int i=0; i < mVoteItemContainer.getChildCount(); ++i){
                            View itemLayout = mVoteItemContainer.getChildAt(i);
                            itemLayout.findViewById(R.id.view_vote_detail_item_check).setSelected(false);
                        }

                        mCheckedItemList.add(item.getVoteItemIdx());
                        checkBtn.setSelected(true);
                    }

                    // In multi-select, unchecking the last item turns the done button off again,
                    // so requestDoVote normally runs only with a non-empty selection.
                    if(mCheckedItemList.size() > 0)
                        mDoneBtn.setEnabled(true);
                    else
                        mDoneBtn.setEnabled(false);
                }
            });

            mVoteItemContainer.addView(ItemView);
        }
    }

    void requestDoVote() {
        // Also stops here when getVoteItems returns null, before the progress bar is shown, so the
        // spinner is never left on without a request.
        if(mVoteInfo == null)
            return;

        String itemString = getVoteItems();
        if(itemString == null)
            return;

        mProgressBar.setVisibility(View.VISIBLE);

        String roomIndex = mVoteInfo.getRoomIdx();
        String voteIndex = mVoteInfo.getVoteIdx();

        ChatRoomsManager.inst(getActivity()).reqSetCastVote(getActivity(), roomIndex, voteIndex, itemString, new ChatRoomsManager.ResponseWithVoteAPIResponse() {
            @Override
            public void onResult(boolean isSuccess, VoteAPIResponse voteAPIResponse) {
                // When the fragment has left, the reply is dropped without hiding the progress
                // bar, since those views belong to a screen that is gone.
                if(mDetached)
                    return;

                mProgressBar.setVisibility(View.GONE);

                if(isSuccess) {
                    // A success without a vote in the body still closes the screen, but the owner
                    // gets no callback.
                    if(voteAPIResponse != null && voteAPIResponse.getVote() != null) {
                        VoteInfo voteInfo = voteAPIResponse.getVote();
                        if(mVoteCallback != null && voteInfo != null)
                            mVoteCallback.onVoteInfoUpdated(voteInfo);
                    }
                    getFragmentManager().popBackStack();
                    mDetached = true;
                } else {
                    if(voteAPIResponse != null ) {
                        // Code 5000004 shows an alert and only asks for a reload and closes once
                        // OK is tapped; 5000003 does the same at once without an alert. For any
                        // other code, or a null body, the progress bar is hidden and the screen
                        // stays open so the user can try again.
                        if(voteAPIResponse.errorCode == 5000004) {
                            final DontalkCustomAlertDialog alertView = new DontalkCustomAlertDialog(getActivity());
                            alertView.makeType5(getString(R.string.dongwon_error_5000004), null, getString(R.string.ok), new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertView.dismiss();
                                    if (mVoteCallback != null)
                                        mVoteCallback.onVoteInfoUpdateNeed();
                                    getFragmentManager().popBackStack();
                                    mDetached = true;
                                }
                            });
                            alertView.show();
                        } else if(voteAPIResponse.errorCode == 5000003) {
                            if (mVoteCallback != null)
                                mVoteCallback.onVoteInfoUpdateNeed();
                            getFragmentManager().popBackStack();
                            mDetached = true;
                        }
                    }
                }
            }
        });
    }

    // 투표 아이템을  "item1,item2,item3" 형식으로 합친다.
    String getVoteItems() {
        // With nothing checked this returns null, which requestDoVote takes as nothing to send.
        if(mCheckedItemList.size() > 0) {
            return Utils.arrayToString(mCheckedItemList, ",");
        } else
            return null;
    }

}
