/*
 * Settings screen for video auto-play and for the network used to download video profiles. Both
 * values are read from ManageSetting when the screen is created and written back as soon as the
 * user changes them. The download-mode rows depend on the stored auto-play flag: while it is
 * disabled they are greyed out and ignore clicks. Switching to data-and-Wi-Fi first asks for
 * confirmation in a popup, while switching to Wi-Fi only takes effect at once.
 */
package com.melrevik.dontalk2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;

public class VideoProfileSettingActivity extends BaseFragmentActivity {

    public static final int FLAG_DISABLE = 0;
    public static final int FLAG_ENABLE = 1;
	public static final int MODE_DATA_AND_WIFI = 0;
	public static final int MODE_ONLY_WIFI = 1;
	
	ImageView btnAutoPlay;
	RelativeLayout btnDataAandWifi, btnOnlyWifi;
	RadioButton radioDataAndWifi, radioOnlyWifi;
	TextView tvDataAndWifi, tvOnlyWifi;
	
	/**
	 * These defaults are replaced by the stored values in onCreate.
	 */
	int autoPlayFlag = FLAG_DISABLE;
	int videoProfileDownloadMode = MODE_DATA_AND_WIFI;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dontalk_video_profile_setting);
		
		btnAutoPlay = (ImageView) findViewById(R.id.iv_dontalk_video_profile_setting_auto_play);
		btnDataAandWifi = (RelativeLayout) findViewById(R.id.rl_dontalk_video_profile_setting_data_and_wifi_download);
		btnOnlyWifi = (RelativeLayout) findViewById(R.id.rl_dontalk_video_profile_setting_only_wifi_download);
		
		radioDataAndWifi = (RadioButton) findViewById(R.id.rb_dontalk_video_profile_setting_data_and_wifi_download);
		radioOnlyWifi = (RadioButton) findViewById(R.id.rb_dontalk_video_profile_setting_only_wifi_download);
		
		tvDataAndWifi = (TextView) findViewById(R.id.tv_dontalk_video_profile_setting_data_and_wifi_download);
		tvOnlyWifi = (TextView) findViewById(R.id.tv_dontalk_video_profile_setting_only_wifi_download);
		
		autoPlayFlag = ManageSetting.inst().getVideoProfileAutoPlayFlag(this);
		videoProfileDownloadMode = ManageSetting.inst().getVideoProfileDownloadMode(this);
		
		btnAutoPlay.setOnClickListener(btnAutoPlayClickListener);
		btnDataAandWifi.setOnClickListener(btnDataAandWifiClickListener);
		btnOnlyWifi.setOnClickListener(btnOnlyWifiClickListener);
		
		// Draws the loaded state before the user interacts with the screen.
		setVideoProfileAutoPlayButton(autoPlayFlag);
		setVideoProfileDownloadModeButton(videoProfileDownloadMode);
		
		TextView title = (TextView)findViewById(R.id.tv_dontalk_title_bar_text);
		title.setText(getString(R.string.dontalk_setting_data_management));

		View back = findViewById(R.id.view_dontalk_title_bar_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * A flag other than FLAG_DISABLE or FLAG_ENABLE leaves the image unchanged.
	 */
	void setVideoProfileAutoPlayButton(int flag) {
		if (flag == FLAG_DISABLE)
			btnAutoPlay.setImageResource(R.drawable.popup_over_checkbox1);
		else if(flag == FLAG_ENABLE)
			btnAutoPlay.setImageResource(R.drawable.popup_over_checkbox2);
	}
	void setVideoProfileAutoPlayToggle() {
		
		// Flips between the two flags, then stores the new value before redrawing, because the
		// download-mode rows read the stored flag.
		if(autoPlayFlag == FLAG_DISABLE)
			autoPlayFlag = FLAG_ENABLE;
		else if(autoPlayFlag == FLAG_ENABLE)
			autoPlayFlag = FLAG_DISABLE;
		
		ManageSetting.inst().setVideoProfileAutoPlayFlag(this, autoPlayFlag);
		setVideoProfileAutoPlayButton(autoPlayFlag);
	}
	View.OnClickListener btnAutoPlayClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setVideoProfileAutoPlayToggle();
			// Redraws the download rows so that their enabled state follows the auto-play flag
			// that was just changed.
			setVideoProfileDownloadModeButton(videoProfileDownloadMode);
		}
	};
	/**
	 * Reads the auto-play flag from ManageSetting rather than from the field, then greys out and
	 * disables the rows when it is off. The radio button for the mode is checked in both cases, so
	 * the saved choice stays visible while disabled.
	 */
	void setVideoProfileDownloadModeButton(int mode) {
		
		if(ManageSetting.inst().getVideoProfileAutoPlayFlag(this) == FLAG_DISABLE){
			tvDataAndWifi.setTextColor(Color.parseColor("#aaaaaa"));
			tvOnlyWifi.setTextColor(Color.parseColor("#aaaaaa"));
			btnDataAandWifi.setEnabled(false);
			btnOnlyWifi.setEnabled(false);
			radioDataAndWifi.setEnabled(false);
			radioOnlyWifi.setEnabled(false);
			if(mode == MODE_DATA_AND_WIFI){
				radioDataAndWifi.setChecked(true);
				radioOnlyWifi.setChecked(false);
				
			}else if(mode == MODE_ONLY_WIFI){
				radioDataAndWifi.setChecked(false);
				radioOnlyWifi.setChecked(true);
			}
		}else{
			tvDataAndWifi.setTextColor(Color.parseColor("#000000"));
			tvOnlyWifi.setTextColor(Color.parseColor("#000000"));
			btnDataAandWifi.setEnabled(true);
			btnOnlyWifi.setEnabled(true);
			radioDataAndWifi.setEnabled(true);
			radioOnlyWifi.setEnabled(true);
			if(mode == MODE_DATA_AND_WIFI){
				radioDataAndWifi.setChecked(true);
				radioOnlyWifi.setChecked(false);
				
			}else if(mode == MODE_ONLY_WIFI){
				radioDataAndWifi.setChecked(false);
				radioOnlyWifi.setChecked(true);
			}
		}
		
	}
	
	View.OnClickListener btnDataAandWifiClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks are ignored while auto-play is off, and also when this option is already
			// selected.
			if(ManageSetting.inst().getVideoProfileAutoPlayFlag(VideoProfileSettingActivity.this) == FLAG_DISABLE)
				return;
			if(!radioDataAndWifi.isChecked()){
				final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(VideoProfileSettingActivity.this);
				// The mode changes and is saved only when the positive button is pressed. Leaving
				// the popup any other way keeps the current mode.
				popup.makeType6(getString(R.string.dontalk_setting_normal_setting_video_profile_caution_message), null, null, null, new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
					@Override
					public void onClick(View v) {
						if(popup != null)
							popup.dismiss();
						videoProfileDownloadMode = MODE_DATA_AND_WIFI;
						ManageSetting.inst().setVideoProfileDownloadMode(VideoProfileSettingActivity.this, videoProfileDownloadMode);
						setVideoProfileDownloadModeButton(videoProfileDownloadMode);
					}
				});
				popup.show();
			}
		}
	};
	View.OnClickListener btnOnlyWifiClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(ManageSetting.inst().getVideoProfileAutoPlayFlag(VideoProfileSettingActivity.this) == FLAG_DISABLE)
				return;
			// Unlike the data option, this one is applied and saved at once, without a
			// confirmation popup.
			if(!radioOnlyWifi.isChecked())
			{
				videoProfileDownloadMode = MODE_ONLY_WIFI;
				ManageSetting.inst().setVideoProfileDownloadMode(VideoProfileSettingActivity.this, videoProfileDownloadMode);
				setVideoProfileDownloadModeButton(videoProfileDownloadMode);
			}
		}
	};
}
