/*
 * Lets the user choose grid or list layout for the friend list. Each row's click writes 1 (grid)
 * or 0 (list) under "friends_list_key" in the "dontalk" preferences, and updateButtons re-reads
 * that value to swap the on and off backgrounds of the two buttons.
 */
package com.melrevik.dontalk2;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class FriendListModeSettingActivity extends BaseFragmentActivity {
	View mGridBtn, mListBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dontalk_friend_list_mode_setting);
		mGridBtn = findViewById(R.id.v_dontalk_friend_list_mode_grid);
		mListBtn = findViewById(R.id.v_dontalk_friend_list_mode_list);
		
		((TextView)findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_friend_list_mode));
		View view = findViewById(R.id.view_dontalk_title_bar_back);
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 1 = grid mode
		findViewById(R.id.rl_dontalk_friend_list_mode_grid).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Global.canClick()) return ;
				// commit() writes synchronously, so the updateButtons call right after reads the
				// new value.
				getSharedPreferences("dontalk", MODE_PRIVATE).edit().putInt("friends_list_key", 1).commit();
				updateButtons();
			}
		});
		
		// 0 = list mode
		findViewById(R.id.rl_dontalk_friend_list_mode_list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Global.canClick()) return ;
				getSharedPreferences("dontalk", MODE_PRIVATE).edit().putInt("friends_list_key", 0).commit();
				updateButtons();
			}
		});
		
		// Sets the initial highlight from the stored preference when the screen opens.
		updateButtons();
	}

	void updateButtons()
	{
		int mFriendListMode = getSharedPreferences("dontalk", MODE_PRIVATE).getInt("friends_list_key", 0);
		// An unset key reads as 0 and highlights list; any nonzero value highlights grid.
		if(mFriendListMode == 0) 
		{
			mGridBtn.setBackgroundResource(R.drawable.friend_btn_s_off);
			mListBtn.setBackgroundResource(R.drawable.friend_btn_s_on);
		}
		else
		{
			mGridBtn.setBackgroundResource(R.drawable.friend_btn_s_on);
			mListBtn.setBackgroundResource(R.drawable.friend_btn_s_off);
		}
	}
}
