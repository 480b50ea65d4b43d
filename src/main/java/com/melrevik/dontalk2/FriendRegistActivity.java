/*
 * Shows a friend settings screen whose visible sections depend on a mode passed in the launching
 * intent: registering, list management, view mode, or all of them together. It wires an auto-sync
 * toggle, a manual contact sync button, entries that open the add, hidden and blocked friend
 * screens, and grid/list view-mode buttons. The grid/list choice is stored as an int in the
 * "dontalk" shared preferences under "friends_list_key" and read back to highlight the matching
 * button. onCreate sets up the fields and listeners, and onResume refreshes the checkbox, last
 * sync date, block and hidden counts and view-mode buttons, so changes made in child screens show
 * on return.
 */
package com.melrevik.dontalk2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevik.dontalk2.fragments.FriendsListUtils;
import com.melrevik.dontalk2.infomanage.ManageContact;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.List;

public class FriendRegistActivity extends BaseFragmentActivity {
    /**
     * Mode values read from the intent extra named by FRIEND_REGIST_MODE_KEY; each one selects
     * which frames onCreate hides or shows.
     */
    final static int FRIEND_REGIST_MODE_ALL = 0;
    final static int FRIEND_REGIST_MODE_REGIST = 1;
    final static int FRIEND_REGIST_MODE_MANAGE = 2;
    final static int FRIEND_REGIST_MODE_VIEWMODE = 3;
    final static String FRIEND_REGIST_MODE_KEY = "friend_regist_mode";
    
    /**
     * Kept as a field because both sync click handlers and onResume hand this view to
     * ManageContact.
     */
    View syncBtn;
    
    /**
     * Starts as regist mode, which is also the fallback when the intent carries no mode extra.
     */
    int mCurrentMode = FRIEND_REGIST_MODE_REGIST;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dontalk_friend_regist);

        // A missing extra yields FRIEND_REGIST_MODE_REGIST. A value outside the four modes matches
        // no branch below, so every frame keeps its layout visibility and the title keeps its
        // layout text.
        mCurrentMode = getIntent().getIntExtra(FRIEND_REGIST_MODE_KEY, FRIEND_REGIST_MODE_REGIST);

        TextView titleText = (TextView)findViewById(R.id.tv_dontalk_title_bar_text);
        // Each single-section mode hides the other two frames; for example mode 2 hides the regist
        // and viewmode frames and also shows the block divider.
        if (mCurrentMode == FRIEND_REGIST_MODE_REGIST) {
            findViewById(R.id.ll_dontalk_friend_regist_manage_frame).setVisibility(View.GONE);
            findViewById(R.id.ll_dontalk_friend_regist_viewmode_frame).setVisibility(View.GONE);
            
            titleText.setText(getString(R.string.registering_friends));
        }
        else if (mCurrentMode == FRIEND_REGIST_MODE_MANAGE) {
            findViewById(R.id.ll_dontalk_friend_regist_regist_frame).setVisibility(View.GONE);
            findViewById(R.id.ll_dontalk_friend_regist_viewmode_frame).setVisibility(View.GONE);
            
            titleText.setText(getString(R.string.dontalk_setting_friend_list_management));
            findViewById(R.id.view_dontalk_friend_list_manage_block_divider).setVisibility(View.VISIBLE);
        }
        else if (mCurrentMode == FRIEND_REGIST_MODE_VIEWMODE) {
            findViewById(R.id.ll_dontalk_friend_regist_manage_frame).setVisibility(View.GONE);
            findViewById(R.id.ll_dontalk_friend_regist_regist_frame).setVisibility(View.GONE);
            
            titleText.setText(getString(R.string.dontalk_friend_list_mode));
        }
        else if (mCurrentMode == FRIEND_REGIST_MODE_ALL) {
            // All mode keeps every frame, hides only the add-friend entry, and reveals the three
            // section headers instead.
            findViewById(R.id.ll_dontalk_friend_regist_regist_friend_add).setVisibility(View.GONE);
            
            titleText.setText(getString(R.string.dontalk_friends_settings));
            findViewById(R.id.ll_dontalk_friend_tag_regist).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_dontalk_friend_tag_manage).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_dontalk_friend_tag_view).setVisibility(View.VISIBLE);
        }
        
        View backButton = findViewById(R.id.view_dontalk_title_bar_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Runs before the sync listeners exist, filling the checkbox and date text from already
        // stored values.
        updateFriendAutoAddButton();
        
        updateSyncDate();
        
        View autoSyncButton = findViewById(R.id.view_dontalk_friend_regist_auto_sync);
        
        syncBtn = findViewById(R.id.view_dontalk_friend_sync);
        
        autoSyncButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                FriendRegistActivity context = FriendRegistActivity.this;
                
                // Flips the stored auto-sync flag, then syncs at once only when it was just turned
                // on; turning it off starts no sync. The checkbox image is redrawn at the end
                // either way.
                boolean syncFlag = !ManageSetting.inst().getFirendAutoSyncFlag(context);
                ManageSetting.inst().setFirendAutoSyncFlag(context, syncFlag);
                
                if (syncFlag) {
                    // The callback refreshes the date whether or not isSuccess is true, so after a
                    // failed sync the date text is simply reloaded from UserInfoManager.
                    ManageContact.inst().syncContact(context, syncBtn, new Global.BoolBlock() {
                        
                        @Override
                        public void onResult(boolean isSuccess) {
                            updateSyncDate();
                        }
                    });
                }
                
                updateFriendAutoAddButton();
            }
        });
        
        syncBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Manual sync runs whatever the stored auto-sync flag is.
                ManageContact.inst().syncContact(FriendRegistActivity.this, syncBtn, new Global.BoolBlock() {
                    
                    @Override
                    public void onResult(boolean isSuccess) {
                        updateSyncDate();
                    }
                });
            }
        });
        
        View registerFrame = findViewById(R.id.rl_dontalk_friend_regist_friend_add);
        registerFrame.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent in = new Intent(FriendRegistActivity.this, FriendAddActivity.class);
                startActivity(in);
            }
        });
        
        View hiddenBlockFrame = findViewById(R.id.rl_dontalk_friend_list_manage_hidden);
        hiddenBlockFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext() , HiddenFriendsActivity.class);     
                startActivity(in);
            }
        });
        
        View blockFrame = findViewById(R.id.rl_dontalk_friend_list_manage_block);
        blockFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext() , BlockFriendsActivity.class);     
                startActivity(in);
                
            }
        });
        
        mGridBtn = findViewById(R.id.v_dontalk_friend_list_mode_grid);
        mListBtn = findViewById(R.id.v_dontalk_friend_list_mode_list);
        
        View mGridBtnBlock = findViewById(R.id.rl_dontalk_friend_list_mode_grid);
        View mListBtnBlock = findViewById(R.id.rl_dontalk_friend_list_mode_list);
        
        // View mode preference: 1 = grid, 0 = list
        mGridBtnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // When Global.canClick returns false the tap is dropped and the stored view mode
                // stays unchanged.
                if (!Global.canClick()) {
                    return;
                }

                SharedPreferences prefs = getSharedPreferences("dontalk", Context.MODE_PRIVATE);
                // commit writes the value before returning; the buttons are then redrawn from the
                // stored value rather than from this click.
                prefs.edit().putInt("friends_list_key", 1).commit();

                updateViewModeButtons();
            }
        });
        
        mListBtnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!Global.canClick()) {
                    return;
                }

                SharedPreferences prefs = getSharedPreferences("dontalk", Context.MODE_PRIVATE);
                prefs.edit().putInt("friends_list_key", 0).commit();

                updateViewModeButtons();
            }
        });
        
        // Must follow the assignments of mGridBtn and mListBtn above, since updateViewModeButtons
        // dereferences both.
        updateViewModeButtons();
        
        updateFriendManageCounts();
    }
    
    /**
     * Assigned in onCreate and used by updateViewModeButtons; null until then.
     */
    View mGridBtn;
    
    View mListBtn;
    
    /**
     * Reads friends_list_key with default 0, so with no stored choice the list button is
     * highlighted; any nonzero value counts as grid, for example 1 turns on the grid button and
     * turns off the list button.
     */
    void updateViewModeButtons() {

        SharedPreferences prefs = getSharedPreferences("dontalk", Context.MODE_PRIVATE);
        int mode = prefs.getInt("friends_list_key", 0);
        if (mode == 0) {
            mGridBtn.setBackgroundResource(R.drawable.friend_btn_s_off);
            mListBtn.setBackgroundResource(R.drawable.friend_btn_s_on);
        }
        else {
            mGridBtn.setBackgroundResource(R.drawable.friend_btn_s_on);
            mListBtn.setBackgroundResource(R.drawable.friend_btn_s_off);
        }
    }

    /**
     * Looks up the same view id as autoSyncButton, cast to ImageView; popup_over_checkbox2 is
     * drawn when the flag is set, popup_over_checkbox1 otherwise.
     */
    private void updateFriendAutoAddButton() {
        ImageView autoAddImage = (ImageView) findViewById(R.id.view_dontalk_friend_regist_auto_sync);
        if (ManageSetting.inst().getFirendAutoSyncFlag(FriendRegistActivity.this)) {
            autoAddImage.setImageResource(R.drawable.popup_over_checkbox2);
        } else {
            autoAddImage.setImageResource(R.drawable.popup_over_checkbox1);
        }
    }
    
    /**
     * Shows whatever string UserInfoManager returns for the last contact sync; no formatting
     * happens here.
     */
    public void updateSyncDate() {
        String date = UserInfoManager.inst().contactSynchDate(getApplicationContext());
        TextView text = (TextView) findViewById(R.id.tv_dontalk_friend_sync_date);
        text.setText(date);
    }
    
    /**
     * A null list counts as zero. A zero count hides the count text with INVISIBLE, which keeps
     * its space in the layout; for example three blocked friends show "(3)" next to the label.
     */
    public void updateFriendManageCounts() {
        
        TextView blockText = (TextView)findViewById(R.id.tv_dontalk_friend_list_manage_block_text);
        TextView hiddenBlockText = (TextView)findViewById(R.id.tv_dontalk_friend_list_manage_hidden_text);
        
        TextView blockCountText = (TextView)findViewById(R.id.tv_dontalk_friend_list_manage_block_count_text);
        TextView hiddenBlockCountText = (TextView)findViewById(R.id.tv_dontalk_friend_list_manage_hidden_count_text);
        
        // Both lists are fetched on every call, so each onResume reflects blocks and hides made in
        // the child screens.
        List blockList = FriendsListUtils.getBlockFriendList(this);
        List hiddenFriendList = FriendsListUtils.getHiddenFriendList(this);
        
        int blockCount = blockList != null ? blockList.size() : 0;
        
        blockText.setText(getString(R.string.dontalk_left_menu_block_friend_manage));
        if (blockCount > 0) {
            blockCountText.setVisibility(View.VISIBLE);
            blockCountText.setText("(" + blockCount + ")");
        }
        else {
            blockCountText.setVisibility(View.INVISIBLE);
        }
        
        int hiddenCount = hiddenFriendList != null ? hiddenFriendList.size() : 0;
        
        hiddenBlockText.setText(getString(R.string.dontalk_left_menu_hidden_friend_manage));
        if (hiddenCount > 0) {
            hiddenBlockCountText.setVisibility(View.VISIBLE);
            hiddenBlockCountText.setText("(" + hiddenCount + ")");
        }
        else {
            hiddenBlockCountText.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Hands syncBtn to ManageContact again on every resume, before the refresh calls that pick
        // up changes made while this screen was in the background.
        ManageContact.inst().setProgressView(this, syncBtn);
        updateFriendAutoAddButton();
        updateSyncDate();
        updateFriendManageCounts();
        
        updateViewModeButtons();
    }
}
