/*
 * Shows the user's blocked friends in a list and lets each one be deleted or unblocked.
 * setBlockFriendsList reads the block list, sorts it on a background thread and hands it to
 * BlockFriendsAdapter, which builds rows and delegates each user's contents to setCellForUser. The
 * delete and unblock buttons call UserInfoManager while a progress bar is shown; on success they
 * broadcast a friend-reload action and call setBlockFriendsList again to refresh. mDestroyed is
 * set in onDestroy and checked by the asynchronous callbacks before they touch views.
 */
package com.melrevik.dontalk2;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.fragments.FriendsListUtils;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;

public class BlockFriendsActivity extends BaseFragmentActivity {

    /**
     * Adapter over user index strings, one blocked friend per position; the item id is simply the
     * position.
     */
    public class BlockFriendsAdapter extends BaseAdapter {

        /**
         * Must not be null, since getCount calls size() on it; onCreate starts it as an empty
         * list.
         */
        ArrayList<String> mBlockFriends;

        public BlockFriendsAdapter(ArrayList<String> blockFriends) {
            mBlockFriends = blockFriends;
        }

        /**
         * Replaces the list reference itself and asks the ListView to redraw.
         */
        public void setFriendsList(ArrayList<String> list) {
            mBlockFriends = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mBlockFriends.size();
        }

        @Override
        public Object getItem(int position) {
            return mBlockFriends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertview, ViewGroup parent) {
            // Rows are recycled: inflating and styling the profile image happen only for a new
            // row, while the header, dividers and contents below are set on every call because a
            // reused row still carries the previous position's state.
            View v = convertview;
            Context ctx = BlockFriendsActivity.this;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) BlockFriendsActivity.this.getLayoutInflater();
                v = vi.inflate(R.layout.dontalk_friends_list_item, null);

                RoundedImageView iv = (RoundedImageView) v.findViewById(R.id.iv_dontalk_friends_list_item_profile);
                iv.setCornerRadius(Global.getPixels(ctx,(float) 45));
                iv.setBorderWidth(Global.getPixels(ctx,(float) 0.5));
                iv.setBorderColor(ctx.getResources().getColor(R.color.dontalk_divide_line));
                // A new row shows this default image until setCellForUser sets the user's picture.
                DontalkTheme.setImage(ctx, iv, "img_profile_default_s_01");
            }

            UserInfo u = null;
            // If no user is found for the index, setCellForUser is skipped and the row's name,
            // image and buttons stay as they were.
            u = UserInfoManager.inst().getUserInfoWithIdx(ctx, mBlockFriends.get(position));

            View viewTag = (View) v.findViewById(R.id.ll_dontalk_main_item_tag);

            View vTopDivider = v.findViewById(R.id.v_dontalk_friends_list_item_top_divider);
            // Only the first row shows the section header with the list title, with its top
            // divider hidden; every other row hides the header and shows the top divider.
            if (position == 0) {
                viewTag.setVisibility(View.VISIBLE);
                TextView tv = (TextView) v.findViewById(R.id.tv_dontalk_main_item_tag_name);
                tv.setText(R.string.dontalk_block_friends_list);
                vTopDivider.setVisibility(View.INVISIBLE);
            }
            else {
                viewTag.setVisibility(View.GONE);
                vTopDivider.setVisibility(View.VISIBLE);
            }

            View vDivider = v.findViewById(R.id.v_dontalk_friends_list_item_bottom_divider);

            // The bottom divider appears only on the last row: with 3 items, position 2 gives
            // getCount() == 3 == 2 + 1.
            if (getCount() == position + 1)
                vDivider.setVisibility(View.VISIBLE);
            else
                vDivider.setVisibility(View.INVISIBLE);

            if (u != null)
                setCellForUser(u, v);
            return v;
        }
    }

    BlockFriendsAdapter mAdapter;

    /**
     * Set in onDestroy; callbacks that finish afterwards return early instead of touching views.
     */
    boolean mDestroyed = false;
    /**
     * This is the view the base class checks in onBackPressed, so showing it during a request also
     * blocks the back key.
     */
    View mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dontalk_block_friends_view);

        TextView tvTitle = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
        tvTitle.setText(R.string.dontalk_left_menu_block_friend_manage);

        mProgressBar = findViewById(R.id.custom_progressbar);

        // Starts empty so the ListView can be attached before the sorted list arrives.
        mAdapter = new BlockFriendsAdapter(new ArrayList<String>());

        ListView lv = (ListView) findViewById(R.id.lv_dontalk_block_friends_list_frame);
        lv.setAdapter(mAdapter);

        View btnCancel = findViewById(R.id.view_dontalk_title_bar_back);
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelFragment();
            }
        });

        setBlockFriendsList();
    }

    /**
     * Reads the block list on the calling thread, sorts it in an AsyncTask, then on the main
     * thread updates the adapter, the count next to the title and the empty-state layout. Called
     * again after each successful delete or unblock.
     */
    public void setBlockFriendsList() {

        ArrayList<String> list = FriendsListUtils.getBlockFriendList(this);

        // The final reference lets the anonymous AsyncTask capture the list.
        final ArrayList<String> blockFriends = list;

        new AsyncTask<Void, Void, ArrayList<String>>() {

            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> list = FriendsListUtils.sort(getApplicationContext(), blockFriends);
                return list;
            }

            protected void onPostExecute(ArrayList<String> list) {

                if (mDestroyed)
                    return;

                mAdapter.setFriendsList(list);

                TextView tv = (TextView) findViewById(R.id.tv_dontalk_title_bar_subtext);
                // The subtitle shows the count, so 4 blocked friends gives "4"; an empty list
                // hides it.
                if (list.size() > 0) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(String.valueOf(list.size()));
                }
                else
                    tv.setVisibility(View.INVISIBLE);

                // Shows the empty-state layout when no blocked friends remain.
                if (list.size() == 0) {
                    LinearLayout ll = (LinearLayout) findViewById(R.id.lv_dontalk_block_friends_empty_layout);
                    ll.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    /**
     * Fills one row for a user: picks a profile image key, loads the image or falls back to a
     * default, sets the name, hides the message line and wires the delete and unblock buttons. The
     * listeners capture user, so each call gives a recycled row new listeners for its current
     * user.
     */
    public void setCellForUser(final UserInfo user, View container) {

        String key;
        boolean useSmallThumb = true;

        final RoundedImageView ivFriendPic = (RoundedImageView) container.findViewById(R.id.iv_dontalk_friends_list_item_profile);

        // A dropped-out user first gets this default image, but the steps below still run and can
        // replace it.
        if (user.isDropOut()) {
            DontalkTheme.setImage(BlockFriendsActivity.this, ivFriendPic, "img_profile_default_t_non");
        }
        // Key choice: the custom profile key when one is available; otherwise the small thumbnail
        // key, falling back to the regular thumbnail key, in which case useSmallThumb is cleared
        // so the larger dimensions are requested.
        if (UserInfoManager.inst().isAvailableCustomProfile(this, user.useridx())) {
            key = user.getCustomProfileKey();
        } else {
            key = user.getDefaultSmallThumbnailPhotoKey(this);
            if (key == null) {
                key = user.getDefaultThumbnailPhotoKey(this);
                useSmallThumb = false;
            }
        }

        if ((key != null)) {
            int imageWidth = UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_WIDTH;
            int imageHeight = UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_HEIGHT;

            if (!useSmallThumb) {
                imageWidth = UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH;
                imageHeight = UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT;
            }

            // The "no_thumbnail" key means there is no photo, so a default background chosen from
            // the numeric user index is shown instead of downloading.
            if (key.equals("no_thumbnail")) {
                DontalkTheme.setImage(BlockFriendsActivity.this, ivFriendPic,
                        Global.chooseDefaultSmallThumbBackground(Global.Int(user.useridx())));
            } else if (UserInfoManager.inst().isAvailableCustomProfile(this, user.useridx())) {
                UserInfoManager.setCustomProfileImage(BlockFriendsActivity.this, ivFriendPic, key);
            } else {
                // Remote images load by key at the chosen size; onCacheHitFailed shows the default
                // background, onSuccess replaces it with the downloaded image, and onFailure
                // leaves the current image unchanged.
                ImageFetcher.loadImageWithS3Key(ivFriendPic, key, imageWidth, imageHeight, new ImageWorker.IDownloadDrawableCallback() {

                    @Override
                    public void onCacheHitFailed() {
                        if (mDestroyed)
                            return;
                        DontalkTheme.setImage(BlockFriendsActivity.this, ivFriendPic,
                                Global.chooseDefaultSmallThumbBackground(Global.Int(user.useridx())));
                    }

                    @Override
                    public void onSuccess(BitmapDrawable bitmap, boolean isCache) {
                        if (mDestroyed)
                            return;
                        ivFriendPic.setImageDrawable(bitmap);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                    }
                });
            }
        } else {
            // With no key at all, the same index-based default background is used.
            DontalkTheme.setImage(BlockFriendsActivity.this, ivFriendPic,
                    Global.chooseDefaultSmallThumbBackground(Global.Int(user.useridx())));
        }

        TextView tvName = (TextView) container.findViewById(R.id.tv_dontalk_friends_list_item_name);
        tvName.setText(user.getUserName(this));

        TextView tvMessage = (TextView) container.findViewById(R.id.tv_dontalk_friends_list_item_message);
        // The message line is hidden and both action buttons are made visible on every call, so
        // recycled rows end up with the same layout.
        tvMessage.setVisibility(View.GONE);

        TextView tvDelete = (TextView) container.findViewById(R.id.tv_dontalk_friends_list_item_block);
        tvDelete.setVisibility(View.VISIBLE);
        tvDelete.setText(getString(R.string.menu_delete));
        // Delete needs a network connection and a confirmation; after OK it shows the progress bar
        // and calls toggleDeleteFriend. On success it broadcasts the friend-reload action and
        // rebuilds the list; on failure it only hides the progress bar.
        tvDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Global.isNetworkAvailable(BlockFriendsActivity.this)) {
                    Toast.makeText(BlockFriendsActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                } else {
                    final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(BlockFriendsActivity.this);
                    dialog.makeType6(getString(R.string.dontalk_delete_friend_warning), null, getString(R.string.cancel), getString(R.string.ok),
                            new CustomAlertViewInterface.IOnPositiveButtonClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The dialog is dismissed before the destroyed check, so it
                                    // closes either way.
                                    dialog.dismiss();

                                    if (mDestroyed)
                                        return;

                                    mProgressBar.setVisibility(View.VISIBLE);
                                    UserInfoManager.inst().toggleDeleteFriend(getApplicationContext(), user.useridx(),
                                            new Global.Response() {

                                                @Override
                                                public void onSuccess() {
                                                    if (mDestroyed)
                                                        return;

                                                    mProgressBar.setVisibility(View.GONE);
                                                    // Broadcasts the friend-reload action through
                                                    // Global.postNoti, then rereads and re-sorts the
                                                    // block list so this screen reflects the change.
                                                    Global.postNoti(BlockFriendsActivity.this,
                                                            DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
                                                    setBlockFriendsList();
                                                }

                                                @Override
                                                public void onFail() {
                                                    if (mDestroyed)
                                                        return;

                                                    mProgressBar.setVisibility(View.GONE);
                                                }
                                            });
                                }
                            });
                    dialog.show();
                }
            }
        });

        TextView tvHide = (TextView) container.findViewById(R.id.tv_dontalk_friends_list_item_hide);
        tvHide.setVisibility(View.VISIBLE);
        tvHide.setText(getString(R.string.dontalk_hidden_friends_block_cancel));
        // Unblocking has no confirmation step and uses the activity context, unlike delete;
        // otherwise it follows the same progress-bar, broadcast and refresh path.
        tvHide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Global.isNetworkAvailable(BlockFriendsActivity.this)) {
                    Toast.makeText(BlockFriendsActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    UserInfoManager.inst().releaseBlockFriend(BlockFriendsActivity.this, user.useridx(), new Global.Response() {

                        @Override
                        public void onSuccess() {
                            if (mDestroyed)
                                return;

                            mProgressBar.setVisibility(View.GONE);

                            Global.postNoti(BlockFriendsActivity.this,
                                    DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
                            setBlockFriendsList();
                        }

                        @Override
                        public void onFail() {
                            if (mDestroyed)
                                return;

                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

    }

    /**
     * Used by the title-bar back button; it simply finishes the activity.
     */
    private void cancelFragment() {
        finish();
    }

}
