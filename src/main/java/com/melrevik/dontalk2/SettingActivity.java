/*
 * Builds the settings screen for a logged-in user. onCreate closes the screen at once unless the
 * login status is LoginStatusLogin; otherwise it wires each row to a click handler that opens
 * another activity, a web page mode or a dialog, and fills in status text for lock, version,
 * drop-out, alarm sound and enter-key mode. Child screens report back through onActivityResult by
 * request code: 1000 for the enter key, 1500 for the alarm sound, 1501 for the font size, 1335 for
 * a gallery pick and 1338 for a camera capture. Both image codes lead to moveToCropFragment, which
 * stacks a crop fragment and then a confirm fragment before writing the chosen chat room
 * background to a file.
 */
package com.melrevik.dontalk2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.authentication.DontalkAccountManageActivity;
import com.melrevik.dontalk2.backup.MessageBackupRestoreActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.fcm.MyNotificationManager;
import com.melrevik.dontalk2.fragments.ChatroomBackgroundConfirmFragment;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.pcmanage.PCManageActivity;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SettingActivity extends BaseFragmentActivity {
	/**
	 * Label for the current alarm sound name, written only by setCurrentAlarmSound(ArrayList),
	 * which can run later from a handler post.
	 */
	TextView	mCurrentAlarmName;

	/**
	 * Display names for the bundled alarm sounds, rebuilt from string resources in each onCreate;
	 * index j must name the same sound as AlarmSoundSelectActivity.salarmFiles[j], because
	 * setCurrentAlarmSound looks up a file there and shows the name at the same index.
	 */
	static String[]	alarmNames;

	/**
	 * Request code for EnterKeySettingActivity; on RESULT_OK the enter-key label is refreshed.
	 */
	static final int REQUEST_RESULT_FOR_ENTER_KEY_SETTING = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dontalk_setting_view);

		alarmNames = new String[] {
				getString(R.string.a01_dontalk),
				getString(R.string.b02_dooontalk),
				getString(R.string.c03_dont),
				getString(R.string.d04_dondon),
				getString(R.string.i09_yoohoo),
				getString(R.string.j10_knock_knock),
				getString(R.string.k11_oppa_baby_ver),
				getString(R.string.l12_saranghe_baby_ver),
				getString(R.string.m13_debak_baby_ver)
		};

		mCurrentAlarmName	= (TextView)findViewById(R.id.tv_dontalk_setting_view_alarm_sound);
		// 로그인 상태가 아니면 화면을 닫음.
		if (UserInfoManager.inst().loginStatus != UserInfoManager.LoginStatus.LoginStatusLogin) {
			// Return early so no listeners are wired and no status views are filled for a user who
			// is not logged in.
			finish();
			closeAnimation();
			return;
		}


        ((TextView)findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.title_setting));
        View backBtn= findViewById(R.id.view_dontalk_title_bar_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
				closeAnimation();
            }
        });

		//  setting new
		DontalkTheme.setBackground(this,findViewById(R.id.view_dontalk_setting_view_update_badge),"icon_badge_new");
        // sub
		if(UserInfoManager.inst().getMyUserInfo().getIdType() == 2)
			findViewById(R.id.ll_dontalk_Setting_view_backup_restore_layout).setVisibility(View.GONE);
		// onResume calls both of these again right after onCreate, so on first display they run
		// twice; each pass overwrites the same labels.
		setSubviews();
		setCurrentAlarmSound();

		findViewById(R.id.rl_dontalk_setting_view_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickFaq();
			}
		});

		findViewById(R.id.rl_dontalk_setting_view_inquiry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                clickInquiry();
            }
		});

		findViewById(R.id.rl_dontalk_setting_view_friend_list_mode_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                clickFriendListModeSetting();
            }
		});

		findViewById(R.id.rl_dontalk_setting_view_video_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickVideoSetting();
			}
		});

		findViewById(R.id.rl_dontalk_setting_view_password_lock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                clickLock();
            }
		});
		findViewById(R.id.rl_dontalk_setting_view_friend_regist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                clickFriendRegist();
            }
		});

		findViewById(R.id.rl_dontalk_setting_view_friend_manage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                clickFriendListManagement();
            }
		});

		findViewById(R.id.rl_dontalk_setting_view_chat_alarm_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                clickChatAlarmSetting();
            }
		});

		findViewById(R.id.rl_dontalk_setting_view_alarm_sound_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                clickAlarmSoundSetting();
            }
		});

		findViewById(R.id.rl_dontalk_setting_view_chatroom_fontsize_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                clickChatroomFontSizeSetting();
            }
		});

		findViewById(R.id.rl_dontalk_setting_view_background_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                clickBackgroundSetting();
            }
		});

		findViewById(R.id.rl_dontalk_setting_view_enter_key_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickEnterKeySetting();
			}
		});

		findViewById(R.id.rl_dontalk_setting_view_backup_restore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickBackupRestore();
			}
		});

		findViewById(R.id.rl_dontalk_setting_view_profile_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                clickProfileEdit();
            }
		});

		findViewById(R.id.rl_dontalk_setting_view_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                clickAccount();
			}
		});

		findViewById(R.id.rl_dontalk_setting_view_drop_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickDropOut();
			}
		});

		// The PC section is made visible and clickable only when this flag is true; otherwise it
		// keeps its layout state and has no listener.
		if (Global.CONFIG_SUPPORT_PC_MANAGEMENT == true) {
			findViewById(R.id.ll_dontalk_setting_view_pc).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_dontalk_setting_view_pc_version_management).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickPCManagement();
				}
			});
		}

		// An id type of 2 swaps the account row text for the sub_account string; the same id type
		// also hid the backup layout above.
		if (UserInfoManager.inst().getMyUserInfo().getIdType() == 2) {
			TextView accountTextView = (TextView)findViewById(R.id.tv_dontalk_setting_view_account_text);
			accountTextView.setText(getString(R.string.sub_account));
		}

		//  external keyboard
		updateEnterKeyModeView();

		updateOreoUI();

    }

    private void updateOreoUI() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed child screens are ignored, so no setting changes unless RESULT_OK
		// comes back.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
			case REQUEST_RESULT_FOR_ENTER_KEY_SETTING:{
				updateEnterKeyModeView();
				break;
			}
			case 1335: {
				// Result of the ACTION_PICK intent from clickBackgroundSetting; the chosen image
				// Uri goes straight to cropping in CUSTOM mode.
				Uri imageUri = data.getData();
				moveToCropFragment(imageUri,CropImageView.EDIT_MODE.CUSTOM);
			} break;
			case 1338: {
				// Result of the camera intent, which wrote into CAMERAPATH through EXTRA_OUTPUT,
				// so the file is read instead of the returned data; if no file exists a
				// cannot_load_file alert is shown.
				File fullPath = new File(ProfileSlidingActivity.CAMERAPATH);
				if (fullPath.exists()) {
					moveToCropFragment(Uri.fromFile(fullPath),CropImageView.EDIT_MODE.CUSTOM);
				} else {
					DontalkCustomAlertDialog alert = new DontalkCustomAlertDialog(SettingActivity.this);
					alert.makeType5(getString(R.string.cannot_load_file) , null , null);
					alert.show();
				}
			} break;

			// 알람 음원 변경.
			case 1500: {
				// After AlarmSoundSelectActivity returns, the label is refreshed and the service's
				// alarm-reload action is posted through Global.postNoti.
				setCurrentAlarmSound();
				Global.postNoti(this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_ALARM_RELOAD);
				break;
			}
			case 1501: {
				if (resultCode == RESULT_OK) {
					// Falls back to 15 if the extra is missing, the same default
					// clickChatroomFontSizeSetting reads; commit writes synchronously so the value
					// is stored before this method returns.
					int position = data.getIntExtra("fontsize", 15);
					SharedPreferences pref = getSharedPreferences("dontalk", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putInt("def_chatFontSize", position);
					editor.commit();
				}
			} break;

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// When MainMenuActivity has set this flag, the screen closes at once without refreshing,
		// so control returns to the activity beneath.
		if (MainMenuActivity.shouldMoveToChattingFragment == true) {
			finish();
			return;
		}
		// Refreshed on each resume so changes made in child screens (lock password, alarm sound,
		// drop-out state) show when the user comes back.
		setCurrentAlarmSound();
		setSubviews();
	}

	@Override
	public void onDestroy() {
		// Sets the slide-out transition before the activity is torn down.
		closeAnimation();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key here with finish plus the slide-out animation, returning true so
		// super.onKeyDown's default back handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			closeAnimation();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public void onBackPressed()
	{
		// Keeps the same slide-out animation when back is dispatched through onBackPressed.
		super.onBackPressed();
		closeAnimation();
	}
	//===========================================================================================
	public void setSubviews(){
		// Refreshes the lock label, version status and drop-out row together; called from onCreate
		// and onResume.
		setPasswordBox();
		setVersionInfo();
		setDropOut();
	}
	public void clickVersion(){
		// FAQ, inquiry and version open the same web view activity and differ only in the
		// dontalk_webview_mode extra (15, 18 and 9).
		Intent webView = new Intent(this, DontalkWebViewActivity.class);
		webView.putExtra("dontalk_webview_mode", 9);
		startActivity(webView);
	}

	public void clickFaq(){
		// web 띄어주기.
		Intent webView = new Intent(this, DontalkWebViewActivity.class);
		webView.putExtra("dontalk_webview_mode", 15);
		startActivity(webView);
	}

	public void clickInquiry(){
		// web 띄어주기.
		Intent webView = new Intent(this, DontalkWebViewActivity.class);
		webView.putExtra("dontalk_webview_mode", 18);
		startActivity(webView);
	}

	public void clickFriendListModeSetting() {
		// FriendRegistActivity is shared by three rows; the friend_regist_mode extra picks 3 here,
		// 1 for registration and 2 for list management.
		Intent friend_regist = new Intent(getApplicationContext(),FriendRegistActivity.class);
		friend_regist.putExtra("friend_regist_mode", 3);
		startActivity(friend_regist);
	}

	public void clickVideoSetting() {
		Intent videoSetting = new Intent(this, VideoProfileSettingActivity.class);
		startActivity(videoSetting);
	}

	public void clickLock(){
		// A non-null saved password means a lock is set, so LockScreenActivity opens in mode 4 as
		// single-top; with no password the setup screen opens instead.
		String password = MyApplication.password(this);
		if(password!=null){
			Intent lock = new Intent(this, LockScreenActivity.class);
			lock.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			lock.putExtra("mode", 4);
			startActivity(lock);
		}else{
			Intent lock = new Intent(this, LockScreenSettingActivity.class);
			startActivity(lock);
		}
	}

	public void clickFriendRegist(){
		Intent friend_regist = new Intent(getApplicationContext(),FriendRegistActivity.class);
		friend_regist.putExtra("friend_regist_mode", 1);
		startActivity(friend_regist);
	}

	public void clickFriendListManagement(){
		Intent friend_regist = new Intent(getApplicationContext(),FriendRegistActivity.class);
		friend_regist.putExtra("friend_regist_mode", 2);
		startActivity(friend_regist);
	}

	public void clickChatAlarmSetting(){
		Intent chat_alarm_setting = new Intent(getApplicationContext(),ChatAlarmSettingActivity.class);
		startActivity(chat_alarm_setting);
	}

	public void clickAlarmSoundSetting(){
		Intent alarm_sound_setting = new Intent(getApplicationContext(),AlarmSoundSelectActivity.class);
		// Result code 1500 makes onActivityResult refresh the label and post the alarm reload.
		startActivityForResult(alarm_sound_setting,1500);
	}

	public void clickChatroomFontSizeSetting(){
		Intent fontsize_select = new Intent(getApplicationContext(),FontSizeSelectActivity.class);
		SharedPreferences pref = getSharedPreferences("dontalk", MODE_PRIVATE);
		// The stored size, or 15 if none, is passed in so the selector starts from the current
		// value; the new size returns under result code 1501.
		int fontsize = pref.getInt("def_chatFontSize", 15);
		fontsize_select.putExtra("fontsize",fontsize);
		startActivityForResult(fontsize_select,1501);
	}

	public void clickBackgroundSetting(){
		// Three-option dialog for the chat room background; dialog is final so each option's
		// listener can dismiss it before starting the next screen.
		final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(SettingActivity.this);
		dialog.makeType3(new CustomAlertLayoutBodyItem(getString(R.string.photo_select), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener(){
			@Override
			public void onClick(View v) {
				if(dialog!=null)
					dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, 1335);
			}
		}), new CustomAlertLayoutBodyItem(getString(R.string.camera_select), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener(){
			@Override
			public void onClick(View v) {
				if(dialog!=null)
					dialog.dismiss();
				// Any earlier capture is deleted first, so the exists() check for result 1338 only
				// sees a file the camera just wrote.
				File fullPath = new File(ProfileSlidingActivity.CAMERAPATH);
				if(fullPath.exists())
					fullPath.delete();
				Intent cameraIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Uri fileUri = Global.getFileUriForExternal(SettingActivity.this, cameraIntent, fullPath);
			    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				startActivityForResult(cameraIntent, 1338);
			}
		}), new CustomAlertLayoutBodyItem(getString(R.string.bg_color), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener(){
			@Override
			public void onClick(View v) {
				if(dialog!=null)
					dialog.dismiss();
				// The color option opens ChatroomBackgroundSelectActivity without expecting a
				// result.
				Intent intent = new Intent(SettingActivity.this, ChatroomBackgroundSelectActivity.class);
				intent.putExtra("title", getString(R.string.bg_color));
				startActivity(intent);
			}
		}));

		dialog.show();
	}

	public void clickEnterKeySetting(){
		Intent intent = new Intent(SettingActivity.this, EnterKeySettingActivity.class);
		// Uses REQUEST_RESULT_FOR_ENTER_KEY_SETTING so the label updates when the screen returns
		// OK.
		startActivityForResult(intent, REQUEST_RESULT_FOR_ENTER_KEY_SETTING);
	}

	public void clickProfileEdit(){
		Intent intent = new Intent(SettingActivity.this, MyProfileFragmentActivity.class);
		startActivity(intent);
	}

	public void clickAccount(){
		Intent intent = new Intent(SettingActivity.this, DontalkAccountManageActivity.class);
		startActivity(intent);
	}
	public void clickDropOut(){
		Intent intent = new Intent(SettingActivity.this, SignOutActivity.class);
		startActivity(intent);
	}

	public void clickPCManagement() {
		Intent intent = new Intent(SettingActivity.this, PCManageActivity.class);
		startActivity(intent);
	}

	//====
	public void setPasswordBox(){
		// The label reads on or off depending only on whether MyApplication.password returns a
		// value.
		String password = MyApplication.password(this);
		if(password!=null){
			TextView tv = ((TextView)findViewById(R.id.tv_dontalk_setting_view_password_use));
			tv.setText(getString(R.string.dontalk_settings_lock_turn_on));
		}else{
			TextView tv = ((TextView)findViewById(R.id.tv_dontalk_setting_view_password_use));
			tv.setText(getString(R.string.dontalk_settings_lock_turn_off));
		}
	}

	public void setVersionInfo(){

		TextView versionInfo = (TextView)findViewById(R.id.tv_dontalk_setting_view_update_message);
		// Reads this app's own installed version code to compare with the latest version known to
		// UserInfoManager.
		PackageInfo pi = null;
		try {
			pi = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        String latestVersionText = UserInfoManager.inst().getLatestVersionText();
        int latestVersion = UserInfoManager.inst().getLatestVersion();

		// Text and badge are reset first so each call ends in exactly one of the three states
		// below, whatever the last call showed.
		versionInfo.setText("");

		View updateBedge = findViewById(R.id.view_dontalk_setting_view_update_badge);
		updateBedge.setVisibility(View.GONE);

        // Three cases: no latest-version text gives the grey "none" message; an installed code
        // below the latest, e.g. 40 against 42, gives the grey update message and shows the badge;
        // an equal or higher code gives the red "latest" message.
        if (latestVersionText == null) {
			versionInfo.setTextColor(Color.parseColor("#cccccc"));
			versionInfo.setText(getString(R.string.dontalk_none_version));
		} else if (pi.versionCode < latestVersion)  {
			versionInfo.setTextColor(Color.parseColor("#cccccc"));
			versionInfo.setText(getString(R.string.dontalk_setting_need_update));
			updateBedge.setVisibility(View.VISIBLE);
		} else {
			versionInfo.setTextColor(Color.parseColor("#e91f1f"));
			versionInfo.setText(getString(R.string.dontalk_setting_version_latest));
		}

		View.OnClickListener versionClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickVersion();
			}
		};
		// Setting the listener again on each refresh replaces the previous one, so clicks do not
		// stack.
		findViewById(R.id.rl_dontalk_setting_view_version_info).setOnClickListener(versionClick);
	}
	public void setDropOut(){
		RelativeLayout rl_drop_out = (RelativeLayout)findViewById(R.id.rl_dontalk_setting_view_drop_out);
		View v_dontalk_setting = (View)findViewById(R.id.view_dontalk_setting_view_divider);

		// 로그인 유무
		UserInfo userInfo = UserInfoManager.inst().getMyUserInfo();
		// The drop-out row and its divider are shown only for id types 1 and 3 and hidden for
		// other types; a null or dropped-out user leaves both views as they already were.
		if(userInfo!=null && !userInfo.isDropOut())
		{
			if (userInfo.getIdType() == 1 || userInfo.getIdType() == 3) {
				rl_drop_out.setVisibility(View.VISIBLE);
				v_dontalk_setting.setVisibility(View.VISIBLE);
			}else{
				rl_drop_out.setVisibility(View.GONE);
				v_dontalk_setting.setVisibility(View.GONE);
			}
		}

	}

	private void setCurrentAlarmSound() {
		// The Handler binds to the calling thread's looper, so the ringtone callback posts the
		// label update back to that thread instead of touching the view where the callback runs.
		final Handler handler = new Handler();
		DontalkService.getSystemRingTone(this, new DontalkService.OnRingToneLoadComplete() {
			@Override
			public void onComplete(final ArrayList<Ringtone> ringToneArray, final HashMap<String, Uri> ringToneHash) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						setCurrentAlarmSound(ringToneArray);
					}
				};

				handler.post(r);
			}
		});
	}

	private void setCurrentAlarmSound(ArrayList<Ringtone> ringToneArray) {
		// 알람음 설정.
		String alarmfile = ManageSetting.inst().getSoundFile(this);

		// From API 26 the current sound is taken from the notification default: if its URI matches
		// a value in DontalkService.mSystemRingToneUriHash, alarmfile becomes "default_alarm_"
		// plus that key, e.g. key Chime gives default_alarm_Chime, and the labeled break stops at
		// the first match.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			outerLoop:{
				String uri = MyNotificationManager.getDefaultAlarmSound(this);
				if (uri != null) {
					HashMap<String, Uri> ringToneHash = DontalkService.mSystemRingToneUriHash;
					if (ringToneHash != null) {
						Iterator<String> iterator = ringToneHash.keySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next();
							Uri value = ringToneHash.get(key);
							if (uri.equals(value.toString()) == true) {
								alarmfile = "default_alarm_" + key;
								break outerLoop;
							}
						}
					}
				}
			}
		}

		// System ringtone case: the 14-character prefix is stripped and the rest is matched
		// against each loaded ringtone's title; the first equal title is shown.
		if (alarmfile.startsWith("default_alarm_") == true) {
			boolean bFound = false;
			int idx = "default_alarm_".length();
			String title = alarmfile.substring(idx);
			for (int i=0, size=ringToneArray.size(); i<size; i++) {
				Ringtone ringTone = ringToneArray.get(i);
				if (title != null && title.equals(ringTone.getTitle(this)) == true) {
					mCurrentAlarmName.setText(ringTone.getTitle(this));
					bFound = true;
					break;
				}
			}

			// No loaded ringtone has that title, so the stored sound is reset through
			// setDefaultSoundFile, reread, and its bundled display name is shown.
			if (bFound == false) {
				AlarmSoundSelectActivity.setDefaultSoundFile(this);
				alarmfile = ManageSetting.inst().getSoundFile(this);
				for (int j=0; j<AlarmSoundSelectActivity.salarmFiles.length; j++) {
					if(alarmfile.equals(AlarmSoundSelectActivity.salarmFiles[j])) {
						mCurrentAlarmName.setText(alarmNames[j]);
						break;
					}
				}
			}
		} else {
			// Bundled sound case: the file's index in salarmFiles picks the display name at the
			// same index in alarmNames.
			boolean bFound = false;
			for (int j=0; j<AlarmSoundSelectActivity.salarmFiles.length; j++) {
				if(alarmfile.equals(AlarmSoundSelectActivity.salarmFiles[j]))
				{
					int pos = j;
					mCurrentAlarmName.setText(alarmNames[pos]);
					bFound = true;
					break;
				}
			}

			// An unknown file name gets the same reset to the default sound before the name lookup
			// is repeated.
			if (bFound == false) {
				AlarmSoundSelectActivity.setDefaultSoundFile(this);
				alarmfile = ManageSetting.inst().getSoundFile(this);
				for (int j=0; j<AlarmSoundSelectActivity.salarmFiles.length; j++) {
					if(alarmfile.equals(AlarmSoundSelectActivity.salarmFiles[j])) {
						mCurrentAlarmName.setText(alarmNames[j]);
						break;
					}
				}
			}
		}
	}

    @SuppressLint("SdCardPath")
    public Bitmap getBitmapFromCamera(){
        Bitmap photo = null;
        File fullPath = new File(ProfileSlidingActivity.CAMERAPATH);
        try {
            int degree = ImageUtils.getOrientation(fullPath.getAbsolutePath());

            photo = CropImageView.getBitmapFromUri(this, Uri.fromFile(fullPath), true);

            if (photo != null) {
                photo = ImageUtils.rotateBitmap(photo, degree);
            }
        } catch (Exception e) {
            Toast.makeText(this,"error",Toast.LENGTH_SHORT).show();
            if(fullPath.exists()){
                fullPath.delete();
            }
        }
        return photo;
    }
    void closeAnimation(){
		// Keeps the entering screen still while this one slides out toward the bottom.
		overridePendingTransition(R.anim.stand, R.anim.slide_out_bottom);
    }
	public void moveToCropFragment(final Uri uri, CropImageView.EDIT_MODE edit_mode){
		Log.d("d","moveToCropFragment");
		// Only CUSTOM mode starts cropping; any other mode returns without doing anything.
		if(CropImageView.EDIT_MODE.CUSTOM==edit_mode){
			final CropImageFragment Cropfragment= new CropImageFragment();
			Cropfragment.setMode(edit_mode);
			// The crop frame ratio comes from Global.getChattingRoomListViewRete so the result
			// fits the chat room view.
			Cropfragment.setCustomRate(Global.getChattingRoomListViewRete(this));
			CropImageFragment.CropCallBack callBack = new CropImageFragment.CropCallBack(){
				@Override
				public void callbackMethod(final Bitmap bitmap) {
					// The crop fragment is finished and popped before the bitmap is checked, so
					// the user never returns to it; a null bitmap hides the progress bar again and
					// shows cannot_load_file.
					findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);
					Cropfragment.finish();
					getSupportFragmentManager().popBackStack();
					if (bitmap == null) {
						findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
						DontalkCustomAlertDialog alert = new DontalkCustomAlertDialog(SettingActivity.this);
						alert.makeType5(getString(R.string.cannot_load_file) , null , null);
						alert.show();
					} else {
						// The progress bar stays visible behind the confirm fragment until
						// onConfirm or onCancel hides it.
						ChatroomBackgroundConfirmFragment f = new ChatroomBackgroundConfirmFragment();
						f.setImageBitmap(bitmap);
						f.setOnChatroomBackgroundConfirm(new ChatroomBackgroundConfirmFragment.IOnChatroomBackgroundConfirm() {
							@Override
							public void onConfirm() {
								findViewById(R.id.custom_progressbar).setVisibility(View.GONE);

								try {
									// The cropped bitmap is written to the default background path
									// from ChatRoomsManager; any exception shows an "error" toast
									// and returns before the preference below is touched.
									String filename = ChatRoomsManager.inst(SettingActivity.this).getChatroomDefaultBackgroundFilePath(SettingActivity.this);
									Uri fileSaveUri = null;
									try {
										if (fileSaveUri == null) {
											File image = new File(filename);
											fileSaveUri = Uri.fromFile(image);
										}
									} catch (Exception e) {
									}

									try {
										if (fileSaveUri == null) {
											File image = new File(filename);
											fileSaveUri = Uri.fromFile(image);
										}
									} catch (Exception e) {
									}

									if (fileSaveUri == null) {
										File image = new File(filename);
										fileSaveUri = Uri.fromFile(image);
									}

									ImageUtils.ProfileImageWriterBitmapNotRecycle(bitmap, fileSaveUri.getPath());
								} catch (Exception e) {
									Toast.makeText(SettingActivity.this, "error", Toast.LENGTH_SHORT).show();
									return;
								}

								SharedPreferences pref = getSharedPreferences("dontalk", MODE_PRIVATE);
								SharedPreferences.Editor editor = pref.edit();
								// The def_room_backgroundImage key is removed only after the file
								// write succeeded.
								editor.remove("def_room_backgroundImage");
								editor.commit();
								Toast.makeText(SettingActivity.this, getString(R.string.dontalk_chatroom_background_changed), Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onCancel() {
								findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
							}
						});
						// commitAllowingStateLoss lets the transaction run even if the activity
						// state has already been saved, without throwing.
						getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).addToBackStack("popup").commitAllowingStateLoss();
					}

				}
				@Override
				public void onFinish() {
					// Deletes the camera file when cropping finishes, which also covers the
					// gallery path if a file is left at CAMERAPATH.
					File fullPath = new File(ProfileSlidingActivity.CAMERAPATH);
					if(fullPath.exists()){
						fullPath.delete();
					}
				}
			};
			Cropfragment.setLastFlow(true);
			Cropfragment.setCallBack(callBack);
			Cropfragment.setPath(uri);
			Cropfragment.setFilter(true);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, Cropfragment).addToBackStack("CropImageFragment").commitAllowingStateLoss();
		}
	}

	private void updateEnterKeyModeView() {
		TextView tv_dontalk_setting_view_enter_key_mode
				= (TextView)findViewById(R.id.tv_dontalk_setting_view_enter_key_mode);
		// Mode 1 shows the line-feed text; every other value shows the send text.
		int key = ManageSetting.inst().getKeyboardEnterKeyMode(this);
		if (key == 1)
			tv_dontalk_setting_view_enter_key_mode.setText(getString(R.string.dontalk_setting_external_keyboard_enter_key_linefeed));
		else
			tv_dontalk_setting_view_enter_key_mode.setText(getString(R.string.chats_room_send));

	}

	private void clickBackupRestore() {
		// A null user does nothing; id type 2 gets a not-supported alert; any other type opens
		// MessageBackupRestoreActivity.
		UserInfo user = UserInfoManager.inst().getMyUserInfo();
		if (user == null)
			return;

		if (user.getIdType() == 2) {
			DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);

			dialog.makeType5(getString(R.string.dontalk_not_supported_sub_account), null,
					getString(R.string.ok));

			dialog.show();
		} else {
			Intent intent = new Intent(this, MessageBackupRestoreActivity.class);
			startActivity(intent);
		}
	}
}
