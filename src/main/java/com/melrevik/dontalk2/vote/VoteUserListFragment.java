/*
 * Shows the users who chose one vote item as a list, with the item's description as the title bar
 * text. The caller passes the item through setVoteItemInfo before the view is created.
 * onViewCreated first draws the list from whatever user info is already cached. It then asks
 * UserInfoManager for every listed user's info and rebuilds the list when that request succeeds.
 * The adapter reads mVoteItemInfo directly, so the fragment and its adapter share that one field.
 */
package com.melrevik.dontalk2.vote;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.VoteItemInfo;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;

public class VoteUserListFragment extends Fragment {

    ListView mListView = null;
    /**
     * Must be set before onViewCreated, because while it is null no title, list or user info
     * request is made.
     */
    VoteItemInfo mVoteItemInfo = null;
    /**
     * Set by the first accepted back tap or by onDetach and never reset, so popBackStack runs at
     * most once for this instance.
     */
    boolean mDetached = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vote_user_list_fragment, container, false);

        // Setting a listener, even a null one, makes the root clickable, so taps on empty space
        // stop here instead of reaching views beneath this fragment.
        v.setOnClickListener(null);

        View backView = v.findViewById(R.id.view_dontalk_title_bar_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDetached) return;
                // A false result from Global.canClick() also drops the tap.
                if (Global.canClick() == false) return;
                getFragmentManager().popBackStack();
                mDetached = true;
            }
        });
        mListView = (ListView) v.findViewById(R.id.lv_vote_user_list);

        return v;
    }

    @Override
    public void onDetach() {
        mDetached = true;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Draws at once from cached info so the list is not empty while the request below is
        // pending.
        updateLayout();
        // The request is made only when there is at least one user to look up.
        if (mVoteItemInfo != null && mVoteItemInfo.getUserList() != null && mVoteItemInfo.getUserList().size() > 0) {
            ArrayList<String> requestList = new ArrayList<>();
            for (VoteItemInfo.VoteUser item : mVoteItemInfo.getUserList()) {
                requestList.add(item.getUserIdx());
            }
            UserInfoManager.inst().requestGetUsersInfo(getActivity(), requestList, new Global.BoolBlock() {
                @Override
                public void onResult(boolean success) {
                    // The reply can arrive after the view is destroyed, and updateLayout calls
                    // getView().findViewById, so a null view must skip the redraw.
                    if (success && getView() != null) {
                        updateLayout();
                    }
                }
            });
        }
    }

    public void setVoteItemInfo(VoteItemInfo voteItemInfo) {
        mVoteItemInfo = voteItemInfo;
    }

    /**
     * Needs a live view, since it looks up the title through getView(). A fresh adapter makes the
     * ListView rebuild every row and so pick up newly cached user info.
     */
    void updateLayout() {
        if (mVoteItemInfo == null) {
            return;
        }

        TextView tv = (TextView) getView().findViewById(R.id.tv_dontalk_title_bar_text);
        tv.setText(mVoteItemInfo.getDescription());

        // The title is set even when the user list is null, but the list then gets no adapter.
        if (mVoteItemInfo.getUserList() == null) {
            return;
        }
        VoteUserAdapter adapter = new VoteUserAdapter();
        mListView.setAdapter(adapter);
    }

    /**
     * Reads the vote item live rather than holding a copy, and reports zero rows when the item or
     * its user list is null.
     */
    public class VoteUserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (mVoteItemInfo == null || mVoteItemInfo.getUserList() == null) return 0;
            return mVoteItemInfo.getUserList().size();
        }

        @Override
        public VoteItemInfo.VoteUser getItem(int position) {
            if (mVoteItemInfo == null || mVoteItemInfo.getUserList() == null) return null;
            return mVoteItemInfo.getUserList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only newly inflated rows get the rounded border styling. Recycled rows already carry
            // it.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.vote_user_list_item_view, null, false);
                RoundedImageView roundedImageView = (RoundedImageView) convertView.findViewById(R.id.iv_vote_user_list_item_profile);
                roundedImageView.setCornerRadius(Global.getPixels(getActivity(), 22.5f));
                roundedImageView.setBorderColor(Color.parseColor("#dddddd"));
                roundedImageView.setBorderWidth(Global.getPixels(getActivity(), 0.5f));
            }

            ImageView iv = (ImageView) convertView.findViewById(R.id.iv_vote_user_list_item_profile);
            // Cancels any load still pending for a recycled row, so an earlier user's picture
            // cannot land on this row.
            ImageFetcher.cancelLoadImage(iv);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_vote_user_list_item_name);
            View underlineView = convertView.findViewById(R.id.view_vote_user_list_item_underline);

            VoteItemInfo.VoteUser item = getItem(position);
            if (item != null) {
                // A placeholder chosen from the user index is shown first, and stays if no better
                // image is set below.
                DontalkTheme.setImage(getActivity(), iv, Global.chooseDefaultSmallThumbBackground(Global.Int(item.getUserIdx())));

                // Without cached info for this user, the row shows only the placeholder.
                UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(getActivity(), item.getUserIdx());
                if (userInfo != null) {
                    // The && short-circuits, so setCustomProfileImage runs only when a custom
                    // profile is available. The S3 thumbnail loads only when no custom image was
                    // applied and a default thumbnail key exists.
                    if (!(UserInfoManager.inst().isAvailableCustomProfile(getActivity(), userInfo.useridx()) &&
                            UserInfoManager.setCustomProfileImage(getActivity(), iv, userInfo.getCustomProfileKey()))
                            && userInfo.getDefaultThumbnailPhotoKey(getActivity()) != null) {
                        ImageFetcher.loadImageWithS3Key(iv, userInfo.getDefaultThumbnailPhotoKey(getActivity()),
                                UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT);
                    }
                    tv.setText(userInfo.getUserName(getActivity()));
                }
            }

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) underlineView.getLayoutParams();
            // With three users, rows 0 and 1 get a 71dp indented underline and row 2 gets a
            // full-width one.
            if (position == getCount() - 1) {
                layoutParams.leftMargin = 0;
            } else {
                layoutParams.leftMargin = Global.getPixels(getActivity(), 71.0f);
            }
            // Setting the params again makes the view apply the changed margin.
            underlineView.setLayoutParams(layoutParams);

            return convertView;
        }
    }
}
