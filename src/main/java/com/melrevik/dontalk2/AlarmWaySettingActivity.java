/*
 * Settings screen with three on/off switches, for sound, vibration and LED, all stored through
 * ManageSetting. Each tap writes the new value and then calls updateAlarmSwitch, which re-reads
 * all three settings and shows checkbox2 for on and checkbox1 for off. onResume does the same, so
 * the images always come from stored settings rather than holding state.
 */
package com.melrevik.dontalk2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevik.dontalk2.infomanage.ManageSetting;

public class AlarmWaySettingActivity extends BaseFragmentActivity {

	ImageView mSound, mVibration, mLed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dontalk_alarm_way_setting);
		
		mSound = (ImageView) findViewById(R.id.view_dontalk_alarm_way_setting_message_sound_alarm);
		mVibration = (ImageView) findViewById(R.id.view_dontalk_alarm_way_setting_message_vibration_alarm);
		mLed = (ImageView) findViewById(R.id.view_dontalk_alarm_way_setting_message_led_alarm);
		
		View backView = findViewById(R.id.view_dontalk_title_bar_back);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.tv_dontalk_title_bar_text)).setText(
			getString(R.string.dontalk_right_menu_chatroom_alarm_way_setting));
		
		mSound.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sound is toggled by reading the value and writing its inverse, while vibration
				// and LED use ManageSetting's toggle methods.
				ManageSetting.inst().setAlarmSound(AlarmWaySettingActivity.this, 
						ManageSetting.inst().getAlarmSound(AlarmWaySettingActivity.this)?false:true);
				
				updateAlarmSwitch();
			}
		});
		mVibration.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ManageSetting.inst().toggleVibration(getApplicationContext());
				updateAlarmSwitch();
			}
		});
		mLed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ManageSetting.inst().toggleLed(getApplicationContext());
				updateAlarmSwitch();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first display after onCreate.
		updateAlarmSwitch();
	}
	
	/**
	 * checkbox2 means enabled and checkbox1 disabled, matching the "no more" row in the network
	 * warning dialog.
	 */
	private void updateAlarmSwitch(){

		if(ManageSetting.inst().getAlarmSound(this)){
			mSound.setImageResource(R.drawable.popup_over_checkbox2);
		}else{
			mSound.setImageResource(R.drawable.popup_over_checkbox1);
		}
		if(ManageSetting.inst().isVibrationEnable(getApplicationContext())){
			mVibration.setImageResource(R.drawable.popup_over_checkbox2);
		}else{
			mVibration.setImageResource(R.drawable.popup_over_checkbox1);
		}
		if(ManageSetting.inst().isLedEnable(getApplicationContext())){
			mLed.setImageResource(R.drawable.popup_over_checkbox2);
		}else{
			mLed.setImageResource(R.drawable.popup_over_checkbox1);
		}
	}
}
