/*
 * Checks that the video profile settings screen writes the choices ManageSetting reads: whether
 * profile videos may download on mobile data, and whether they autoplay. The active network is
 * faked through the ConnectivityManager shadow. The autoplay answer is read again after each
 * change, so it follows the network type at the time of the call.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melrevik.dontalk2.infomanage.ManageSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class VideoProfileSettingTest extends AppTest {

	/**
	 * Makes a connected network of the given type the active one. newInstance takes the detailed
	 * state, the type, subtype 0, availability and state.
	 */
	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void videoProfileSettingsDecideWhenProfileVideosPlay() {
		signInOffline("6054");
		network(ConnectivityManager.TYPE_MOBILE);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(settings.findViewById(R.id.rl_dontalk_setting_view_video_setting));
		VideoProfileSettingActivity screen = Ui.follow(VideoProfileSettingActivity.class);
		// what the profile screens read (ProfileSlidingActivity, the profile popup)
		assertTrue(ManageSetting.isAvailableProfileVideoAutoPlay(app));

		tapText(Ui.screen(screen), "Download on Wi-Fi only");
		assertFalse(ManageSetting.isAvailableProfileVideoDownload(app));
		assertFalse(ManageSetting.isAvailableProfileVideoAutoPlay(app));
		// With Wi-Fi-only download set, switching the network to Wi-Fi alone turns autoplay back
		// on without touching the setting.
		network(ConnectivityManager.TYPE_WIFI);
		assertTrue(ManageSetting.isAvailableProfileVideoAutoPlay(app));

		// back to data and Wi-Fi, after the data-charge caution
		network(ConnectivityManager.TYPE_MOBILE);
		tapText(Ui.screen(screen), "Download on Wi-Fi and mobile data");
		// Choosing mobile data shows a caution dialog, which is confirmed with OK before autoplay
		// is checked.
		tapText(dialog(), "OK");
		assertTrue(ManageSetting.isAvailableProfileVideoAutoPlay(app));

		// auto-play off: no autoplay, and the download choice is locked
		click(screen.findViewById(R.id.iv_dontalk_video_profile_setting_auto_play));
		assertFalse(ManageSetting.isAvailableProfileVideoAutoPlay(app));
		// With auto-play off, the Wi-Fi-only row is disabled, not just unselected.
		assertFalse(screen.findViewById(R.id.rl_dontalk_video_profile_setting_only_wifi_download).isEnabled());
	}
}
