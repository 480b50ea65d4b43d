/*
 * Settings screen for choosing between two Enter key modes stored through ManageSetting, the
 * line-break row meaning 1 and the send row meaning 2. onCreate loads the stored mode and draws
 * the check marks; each row click sets the mode, redraws, saves it and marks the result RESULT_OK
 * without closing the screen. The back button finishes it.
 */
package com.melrevik.dontalk2;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrevik.dontalk2.infomanage.ManageSetting;

public class EnterKeySettingActivity extends BaseFragmentActivity
{	
	TextView title;
	
	View btnLineBreakMode;
	View btnSendMode;
	View btnBack;
	
	View checkLineBreakMode;
	View checkSendMode;
	
	/**
	 * Starts at 1 and is overwritten by the stored value in onCreate before the first draw.
	 */
	int mode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.dontalk_enter_key_setting_view);
		title = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
		
		title.setText(R.string.dontalk_setting_external_keyboard_enter_key);
		
		btnBack = findViewById(R.id.view_dontalk_title_bar_back);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(btnBackClickListener);
		
		btnLineBreakMode = findViewById(R.id.rl_dontalk_enter_key_setting_view_line_break_mode);
		btnSendMode = findViewById(R.id.rl_dontalk_enter_key_setting_view_send_mode);
		
		checkLineBreakMode = findViewById(R.id.view_dontalk_enter_key_setting_view_line_break_mode_check);
		checkSendMode = findViewById(R.id.view_dontalk_enter_key_setting_view_line_send_mode_check);
		
		btnLineBreakMode.setOnClickListener(btnLineBreakModeClickListener);
		btnSendMode.setOnClickListener(btnSendModeClickListener);
		
		getEneterKeyMode();
		
		updateView();	
	}
	
	View.OnClickListener btnLineBreakModeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// 따닥 클릭 설정
			if(!Global.canClick()) {
				return ;
			}
			
			mode = 1;
			updateView();
			// Saving on each click keeps the choice when the screen is left by back, and setResult
			// tells the caller a choice was made.
			saveEnterKeyMode();
			setResult(RESULT_OK);
		}
	};
	
	View.OnClickListener btnSendModeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// 따닥 클릭 설정
			if(!Global.canClick()) {
				return ;
			}
			mode = 2;
			updateView();
			saveEnterKeyMode();
			setResult(RESULT_OK);
		}
	};
	
	View.OnClickListener btnBackClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// 따닥 클릭 설정
			if(!Global.canClick()) {
				return ;
			}
			finish();
		}
	};
	
	private void getEneterKeyMode()
	{
		mode = ManageSetting.inst().getKeyboardEnterKeyMode(this);
	}
	
	private void saveEnterKeyMode()
	{
		ManageSetting.inst().setKeyboardEnterKeyMode(this, mode);
	}
	
	private void updateView()
	{
		// Any stored value other than 1 shows the send row as checked.
		if(mode == 1)
		{
			checkLineBreakMode.setBackgroundResource(R.drawable.friend_btn_s_on);
			checkSendMode.setBackgroundResource(R.drawable.friend_btn_s_off);
		}
		else
		{
			checkLineBreakMode.setBackgroundResource(R.drawable.friend_btn_s_off);
			checkSendMode.setBackgroundResource(R.drawable.friend_btn_s_on);
		}
	}
	
	


}
