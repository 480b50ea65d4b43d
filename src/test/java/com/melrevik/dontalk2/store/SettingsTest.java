/*
 * Exercises the settings hub and the screens it starts under Robolectric. Each test signs in and
 * opens settings through a deep link that MainActivity turns into a settings intent. Child screens
 * are built from the intents the hub started and driven by tapping their views. Their results go
 * back through giveBack so the hub refreshes its summary text. Assertions read both visible text
 * and persisted state: ManageSetting values, the dontalk shared preferences, notification channels
 * and files on disk. Static helpers type a passcode on the lock screen's number pad and find the
 * topmost added fragment for the background flow.
 */
package com.melrevik.dontalk2.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.support.v4.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.net.Uri;
import android.widget.TextView;

import com.melrevik.dontalk2.AlarmSoundSelectActivity;
import com.melrevik.dontalk2.ChatAlarmSettingActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomBackground;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.fragments.ChatroomBackgroundConfirmFragment;
import com.melrevik.dontalk2.imagefilter.ImageFilterFragment;
import com.melrevik.dontalk2.ChatroomBackgroundSelectActivity;
import com.melrevik.dontalk2.DontalkWebViewActivity;
import com.melrevik.dontalk2.FontSizeSelectActivity;
import com.melrevik.dontalk2.LockScreenActivity;
import com.melrevik.dontalk2.LockScreenSettingActivity;
import com.melrevik.dontalk2.MyApplication;
import com.melrevik.dontalk2.EnterKeySettingActivity;
import com.melrevik.dontalk2.MainActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.SettingActivity;
import com.melrevik.dontalk2.fcm.MyNotificationManager;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.pcmanage.PCManageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class SettingsTest extends StoreAppTest {
	// dontalk://details?moveTo=19 (also More, Settings)
	SettingActivity openSettings() {
		// Grants the permissions MainActivity may ask for, so setup goes straight on to handling
		// the link.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
		// The main activity is built only to handle the link; what matters is the next intent it
		// starts, which must target the settings screen.
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("dontalk://details?moveTo=19"))).setup();
		Intent next = nextStarted();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SettingActivity.class, next).setup().get();
	}

	@Test
	public void settingsHubShowsTheVersionAndOpensItsScreens() {
		signIn("hana@dontalk.example", "hanapass1");
		SettingActivity settings = openSettings();
		// A freshly opened hub shows the latest-version text in its update row.
		assertEquals(settings.getString(R.string.dontalk_setting_version_latest),
				((TextView) settings.findViewById(R.id.tv_dontalk_setting_view_update_message)).getText().toString());

		click(settings.findViewById(R.id.rl_dontalk_setting_view_help));
		// The help row starts the web view activity; only the mode extra is checked, with -1
		// returned if the extra were absent.
		assertEquals(15, nextStarted().getIntExtra(DontalkWebViewActivity.DONTALK_WEBVIEW_MODE, -1));
		click(settings.findViewById(R.id.rl_dontalk_setting_view_pc_version_management));
		assertEquals(PCManageActivity.class.getName(), nextStarted().getComponent().getClassName());

		// the enter key sends
		click(settings.findViewById(R.id.rl_dontalk_setting_view_enter_key_setting));
		// The enter-key screen is started for a result, so it is taken from the hub's pending
		// result requests, not from the application's started list.
		EnterKeySettingActivity enterKey = startedForResult(settings, EnterKeySettingActivity.class);
		click(enterKey.findViewById(R.id.rl_dontalk_enter_key_setting_view_send_mode));
		// Tapping the send-mode row stores mode 2 at once, before the screen returns.
		assertEquals(2, ManageSetting.inst().getKeyboardEnterKeyMode(app));
		// Handing the result back lets the hub redraw its enter-key summary with the send label.
		giveBack(settings, enterKey);
		assertEquals(settings.getString(R.string.chats_room_send),
				((TextView) settings.findViewById(R.id.tv_dontalk_setting_view_enter_key_mode)).getText().toString());
	}

	@Test
	public void settingsCloseWhenSignedOut() {
		// Without a signed-in account the settings screen is finishing by the end of setup.
		assertTrue(Robolectric.buildActivity(SettingActivity.class).setup().get().isFinishing());
	}

	@Test
	public void chatAlarmsPauseChoosePreviewAndOpenTheChannel() {
		signIn("hana@dontalk.example", "hanapass1");
		SettingActivity settings = openSettings();
		click(settings.findViewById(R.id.rl_dontalk_setting_view_chat_alarm_setting));
		Intent next = nextStarted();
		assertEquals(ChatAlarmSettingActivity.class.getName(), next.getComponent().getClassName());
		ChatAlarmSettingActivity alarms = Robolectric.buildActivity(ChatAlarmSettingActivity.class, next).setup().get();

		// pause for an hour
		click(alarms.findViewById(R.id.rl_dontalk_chat_alarm_setting_alarm_pause));
		tapInDialog(alarms.getString(R.string.dontalk_message_popup_setting_pause_1hour));
		// Pausing for an hour stores an end time in minutes since the epoch. If now is minute N,
		// the stored value should be N + 60. The delta of 1 allows for a minute boundary passing
		// between the tap and this check, which would make the expected value N + 61.
		assertEquals(System.currentTimeMillis() / 60000 + 60, ManageSetting.inst().getAlarmPauseTimeMinute(app), 1);
		// The notification code reads the same stored value to decide that alarms are paused.
		assertTrue(MyNotificationManager.checkIsAlarmPaused(app));
		// The state text is compared with what Utils formats for the stored pause, not with a
		// fixed string.
		assertEquals(Utils.dateForAlarmPause(app), ((TextView) alarms.findViewById(R.id.tv_dontalk_chat_alarm_setting_alarm_state)).getText().toString());

		// the preview shows names only
		click(alarms.findViewById(R.id.rl_dontalk_chat_alarm_setting_message_preview_frame));
		click(alarms.findViewById(R.id.ll_popupmessage_display_name_frame));
		// Choosing names only writes 1 to PopupMessageDisplayMode in the dontalk preferences; the
		// 0 passed is only the value read back if the key were absent.
		assertEquals(1, app.getSharedPreferences("dontalk", 0).getInt("PopupMessageDisplayMode", 0));
		assertEquals(alarms.getString(R.string.dontalk_name), ((TextView) alarms.findViewById(R.id.tv_dontalk_chat_alarm_setting_message_preview_state)).getText().toString());

		// the way of alarming (sound, vibration, light) is the system's channel setting from Android 8
		click(alarms.findViewById(R.id.ll_dontalk_chat_alarm_setting_message));
		// The alarm-style row starts the system's per-channel notification settings for a result.
		Intent channel = shadowOf(alarms).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
		// The channel id passed in the extra must belong to a channel the app has already created.
		assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotificationChannel(channel.getStringExtra(Settings.EXTRA_CHANNEL_ID)));
		assertEquals(alarms.getString(R.string.setting_message_alarm_used), ((TextView) alarms.findViewById(R.id.tv_dontalk_chat_alarm_setting_message)).getText().toString());
	}

	@Test
	public void alarmSoundIsChosenForTheChannelToo() {
		signIn("hana@dontalk.example", "hanapass1");
		SettingActivity settings = openSettings();
		click(settings.findViewById(R.id.rl_dontalk_setting_view_alarm_sound_setting));
		AlarmSoundSelectActivity sounds = startedForResult(settings, AlarmSoundSelectActivity.class);
		ListView list = sounds.findViewById(R.id.lv_dontalk_alarm_sound_select_list_frame);
		waitFor("the sounds", () -> list.getAdapter() != null);
		// The first sound starts checked.
		assertTrue(list.isItemChecked(0));
		// Clicking the third row view moves the list's checked item to index 2.
		click(list.getChildAt(2));
		assertTrue(list.isItemChecked(2));
		click(sounds.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		// Saving with the title bar button stores the chosen sound's name, and the default alarm
		// sound becomes a URI ending in that raw resource id.
		assertEquals("c03_dont", ManageSetting.inst().getSoundFile(app));
		assertTrue(MyNotificationManager.getDefaultAlarmSound(app).endsWith("/" + R.raw.c03_dont));
		giveBack(settings, sounds);
		// The hub's sound label may change only after the result is processed, so the test waits
		// for it.
		waitFor("the sound's name", () -> settings.getString(R.string.c03_dont).equals(
				((TextView) settings.findViewById(R.id.tv_dontalk_setting_view_alarm_sound)).getText().toString()));
	}

	@Test
	public void chatFontSizeIsChosen() {
		signIn("hana@dontalk.example", "hanapass1");
		SettingActivity settings = openSettings();
		click(settings.findViewById(R.id.rl_dontalk_setting_view_chatroom_fontsize_setting));
		FontSizeSelectActivity fonts = startedForResult(settings, FontSizeSelectActivity.class);
		ListView list = fonts.findViewById(R.id.lv_dontalk_font_size_select_list_frame);
		// The third size is checked at first; picking the fourth and saving returns 19 in the
		// fontsize extra.
		assertTrue(list.isItemChecked(2));
		click(list.getChildAt(3));
		click(fonts.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		assertEquals(19, shadowOf(fonts).getResultIntent().getIntExtra("fontsize", 0));
		giveBack(settings, fonts);
		// Once the result reaches the hub, the same 19 is stored as def_chatFontSize.
		assertEquals(19, app.getSharedPreferences("dontalk", 0).getInt("def_chatFontSize", 0));
	}

	/**
	 * Maps each digit of code to its key on the custom number pad. keys[c - '0'] gives index 0 for
	 * '0' up to 9 for '9', so "1234" taps keys 01, 02, 03 and 04. A non-digit character gives an
	 * index outside 0 to 9 and throws. After the taps, the main looper runs 300 ms ahead so any
	 * delayed handling of the full code happens before the caller asserts.
	 */
	static void typePasscode(LockScreenActivity lock, String code) {
		int[] keys = { R.id.ll_dontalk_custom_keyboard_num_00, R.id.ll_dontalk_custom_keyboard_num_01, R.id.ll_dontalk_custom_keyboard_num_02,
				R.id.ll_dontalk_custom_keyboard_num_03, R.id.ll_dontalk_custom_keyboard_num_04, R.id.ll_dontalk_custom_keyboard_num_05,
				R.id.ll_dontalk_custom_keyboard_num_06, R.id.ll_dontalk_custom_keyboard_num_07, R.id.ll_dontalk_custom_keyboard_num_08,
				R.id.ll_dontalk_custom_keyboard_num_09 };
		for (char c : code.toCharArray()) click(lock.findViewById(keys[c - '0']));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/**
	 * The next started activity must be the lock screen; it is built from that intent so the
	 * extras its starter set apply.
	 */
	LockScreenActivity lockScreen() {
		Intent next = nextStarted();
		assertEquals(LockScreenActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(LockScreenActivity.class, next).setup().get();
	}

	@Test
	public void lockPasscodeIsSetChangedAskedOnResumeAndRemoved() {
		signIn("hana@dontalk.example", "hanapass1");
		SettingActivity settings = openSettings();
		click(settings.findViewById(R.id.rl_dontalk_setting_view_password_lock));
		assertEquals(LockScreenSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Built with no intent and kept as a controller so it can be paused and resumed later.
		ActivityController<LockScreenSettingActivity> lock = Robolectric.buildActivity(LockScreenSettingActivity.class).setup();
		LockScreenSettingActivity lockSettings = lock.get();

		// set: twice the same
		click(lockSettings.findViewById(R.id.iv_dontalk_setting_lock_screen_view_check));
		LockScreenActivity set = lockScreen();
		// Setting a passcode needs the same digits twice; after the second matching entry the lock
		// screen finishes and the passcode is stored.
		typePasscode(set, "1234");
		typePasscode(set, "1234");
		assertTrue(set.isFinishing());
		assertEquals("1234", MyApplication.password(app));

		// change, offered once a passcode is set: the new one twice
		lock.pause().resume();
		click(lockSettings.findViewById(R.id.rl_dontalk_setting_lock_screen_view_passcode_change));
		LockScreenActivity change = lockScreen();
		typePasscode(change, "5678");
		typePasscode(change, "5678");
		assertEquals("5678", MyApplication.password(app));

		// coming back to the app asks for it
		MyApplication.activityActivated = false;
		Robolectric.buildActivity(SettingActivity.class).setup();
		LockScreenActivity ask = lockScreen();
		typePasscode(ask, "1111");
		// A wrong code keeps the lock screen open and shows the wrong-passcode subtitle.
		assertFalse(ask.isFinishing());
		assertEquals(ask.getString(R.string.passcode_wrong), ((TextView) ask.findViewById(R.id.tv_dontalk_password_view_new_sub_title)).getText().toString());
		typePasscode(ask, "5678");
		assertTrue(ask.isFinishing());
		// The right code finishes it and leaves the shown-lock flag cleared.
		assertFalse(MyApplication.lockShown);

		// remove
		click(lockSettings.findViewById(R.id.iv_dontalk_setting_lock_screen_view_check));
		assertNull(MyApplication.password(app));
	}

	@Test
	public void defaultChatBackgroundIsAColourOrAPhoto() throws Exception {
		signIn("hana@dontalk.example", "hanapass1");
		SettingActivity settings = openSettings();
		click(settings.findViewById(R.id.rl_dontalk_setting_view_background_setting));
		// The background row offers a choice; picking the colour item starts the colour grid
		// screen.
		tapInDialog(settings.getString(R.string.bg_color));
		Intent next = nextStarted();
		assertEquals(ChatroomBackgroundSelectActivity.class.getName(), next.getComponent().getClassName());
		ChatroomBackgroundSelectActivity colours = Robolectric.buildActivity(ChatroomBackgroundSelectActivity.class, next).setup().get();
		GridView grid = colours.findViewById(R.id.content_dontalk_chatroom_background_color_select);
		// The third colour is picked and saved. The stored def_room_backgroundImage must equal the
		// index field of entry 2 in the background list, which need not be 2 itself.
		click(grid.getChildAt(2));
		click(colours.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		assertTrue(colours.isFinishing());
		assertEquals(ChatRoomBackground.inst(app).getBackgroundList().get(2).getIndex(),
				app.getSharedPreferences("dontalk", 0).getInt("def_room_backgroundImage", -1));

		// a photo from the gallery, cropped and confirmed
		click(settings.findViewById(R.id.rl_dontalk_setting_view_background_setting));
		tapInDialog(settings.getString(R.string.photo_select));
		// Choosing a photo starts an ACTION_PICK request for a result.
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A 300 by 200 PNG is written to the cache directory, and its file URI is returned as the
		// data of the pick result.
		File photo = new File(app.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Idling the main looper lets the hub handle the result and show its crop fragment.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment crop = settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Confirming the crop leads to the filter fragment, and saving there leads to the
		// confirmation fragment; each step is waited for because these fragments appear
		// asynchronously.
		click(crop.getView().findViewById(R.id.btn_ok));
		waitFor("the filters", () -> top(settings) instanceof ImageFilterFragment);
		click(top(settings).getView().findViewById(R.id.button_save));
		waitFor("the confirmation", () -> top(settings) instanceof ChatroomBackgroundConfirmFragment);
		click(top(settings).getView().findViewById(R.id.btn_dontalk_chatroom_background_image_confirm));
		// Confirming writes a non-empty default background file, and with a photo background the
		// colour key is removed from preferences.
		assertTrue(new File(ChatRoomsManager.inst(app).getChatroomDefaultBackgroundFilePath(app)).length() > 0);
		assertFalse(app.getSharedPreferences("dontalk", 0).contains("def_room_backgroundImage"));
	}

	/**
	 * Walks the fragment list from the last entry back and returns the first fragment that is
	 * added, skipping null entries and fragments that are not added. A null list gives a start
	 * index of -1, so the loop does not run; either way null comes back when no fragment
	 * qualifies.
	 */
	static Fragment top(SettingActivity settings) {
		java.util.List<Fragment> fragments = settings.getSupportFragmentManager().getFragments();
		for (int i = fragments == null ? -1 : fragments.size() - 1; i >= 0; i--) {
			if (fragments.get(i) != null && fragments.get(i).isAdded()) return fragments.get(i);
		}
		return null;
	}
}
