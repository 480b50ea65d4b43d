/*
 * Checks the app's web pages. Terms and privacy pages load before sign-in, notices and the FAQ
 * open through deep links, a custom page uses the common JavaScript bridge, and an HTML5 game uses
 * its own bridge for screen size, sound download and playback. Pages are opened as a link would
 * open them: MainActivity hands a dontalk details link on to the web view activity. Their HTML is
 * fetched using the URL and body the activity posted. Bridge calls are made directly, and their
 * effects are read from the title, toasts, started activities or the last loaded script.
 */
package com.melrevik.dontalk2.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevik.dontalk2.BrinicleWebGameJavascriptFunction;
import com.melrevik.dontalk2.DontalkWebViewActivity;
import com.melrevik.dontalk2.FriendSelectActivity;
import com.melrevik.dontalk2.MainActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.userobject.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Map;

@Config(shadows = StoreAppTest.PostingWebView.class)
public class WebPagesTest extends StoreAppTest {
	// dontalk://details?moveTo=..., as a link in a message or a page opens it
	DontalkWebViewActivity deepLink(String query) {
		// Opens the link like opened, but returns the activity itself instead of its controller.
		return opened(query).get();
	}

	/**
	 * Grants the permissions, lets MainActivity handle the link, and builds the web view activity
	 * from the intent it started; the controller is returned so a test can drive the activity's
	 * lifecycle.
	 */
	ActivityController<DontalkWebViewActivity> opened(String query) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("dontalk://details?" + query))).setup();
		Intent next = nextStarted();
		assertEquals(DontalkWebViewActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(DontalkWebViewActivity.class, next).setup();
	}

	static WebView web(DontalkWebViewActivity activity) {
		return activity.findViewById(R.id.wvContent);
	}

	@Test
	public void noticeFaqAndTermsPages() throws Exception {
		// the terms, from the sign-up, before any sign-in
		DontalkWebViewActivity terms = Robolectric.buildActivity(DontalkWebViewActivity.class,
				new Intent(app, DontalkWebViewActivity.class).putExtra("dontalk_webview_mode", 12)).setup().get();
		// Modes 12 and 13 load their pages without a signed-in account.
		assertTrue(page(web(terms)).contains("<title>Terms of Service</title>"));
		DontalkWebViewActivity privacy = Robolectric.buildActivity(DontalkWebViewActivity.class,
				new Intent(app, DontalkWebViewActivity.class).putExtra("dontalk_webview_mode", 13)).setup().get();
		assertTrue(page(web(privacy)).contains("<title>Privacy Policy</title>"));

		signIn("hana@dontalk.example", "hanapass1");
		String notices = page(web(deepLink("moveTo=5")));
		assertTrue(notices, notices.contains("Welcome to Dontalk") && notices.contains("/setting/notice/detail?id="));
		// the Samsung battery notice MainMenuActivity opens once
		DontalkWebViewActivity battery = Robolectric.buildActivity(DontalkWebViewActivity.class, new Intent(app, DontalkWebViewActivity.class)
				.putExtra("dontalk_webview_mode", 14).putExtra("dontalk_webview_notice_open_type", "batterySave")).setup().get();
		// Mode 14 with the batterySave open type posts for a notice page that calls back into the
		// common bridge.
		assertTrue(page(web(battery)).contains("dontalkCommonJS.openBatterySaveForSamsung()"));
		String faq = page(web(deepLink("moveTo=6")));
		assertTrue(faq, faq.contains("How do I install emoticons?"));
	}

	@Test
	public void aCustomPageTalksToTheAppThroughTheCommonBridge() throws Exception {
		signIn("hana@dontalk.example", "hanapass1");
		String url = System.getProperty("dontalk.server") + "/account/info";
		// The url is URL-encoded so it stays a single query value; param and the initial title go
		// along as further query fields.
		DontalkWebViewActivity custom = deepLink("moveTo=11&url=" + URLEncoder.encode(url, "UTF-8") + "&param=game7&dontalk_webview_init_title=Account");
		WebView web = web(custom);
		TextView title = custom.findViewById(R.id.tv_dontalk_title_bar_text);
		// The title bar shows the initial title before any page script runs.
		assertEquals("Account", title.getText().toString());
		String html = page(web);
		assertTrue(html, html.contains("<p>Hana</p>") && html.contains("hana@dontalk.example"));

		DontalkWebViewActivity.DontalkCommonJavascriptFunction js =
				(DontalkWebViewActivity.DontalkCommonJavascriptFunction) shadowOf(web).getJavascriptInterface("dontalkCommonJS");
		js.setTitleText("My account");
		// The title change takes effect on the main looper, so the looper is idled before the
		// title is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("My account", title.getText().toString());
		js.toastMessage("Saved", 0);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		// the page takes the back key
		js.setHistoryControl(true);
		// With history control on, the back key goes to the page as onDeviceBackPressed instead of
		// closing the screen.
		custom.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:onDeviceBackPressed();", lastScript(web));

		js.notifyMyUserInfoChanged();
		waitFor("my user info", () -> "javascript:onMyUserInfoUpdateSuccess();".equals(lastScript(web)));

		// friends for the store: the app's friend picker, its choice back to the page
		js.selectFriendsForStore(1, 3, "", "Give to", "Too many", "p=1");
		// The friend picker is started for a result; selecting a friend makes the app send a store
		// check, which the test counts before and after.
		FriendSelectActivity picker = startedForResult(custom, FriendSelectActivity.class);
		int checks = requests("STORE /checkUser/checkSelectedUser 1901");
		ListView friends = picker.findViewById(R.id.lvFriend);
		waitFor("Taeo in the list", () -> row(friends, "1902") != null);
		click(row(friends, "1902"));
		waitFor("the store's check", () -> requests("STORE /checkUser/checkSelectedUser 1901") > checks
				&& picker.findViewById(R.id.pb_dontalk_friend_select_view_progressBar).getVisibility() == View.GONE);
		click(picker.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		assertTrue(picker.isFinishing());
		giveBack(custom, picker);
		// Once the picker's result is handed back, the page receives the selected user index.
		assertEquals("javascript:onSelectFriendsForStore('1902');", lastScript(web));

		js.finishBrowser();
		// finishBrowser also takes effect on the main looper.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(custom.isFinishing());
	}

	// the friend list's row of this user
	static View row(ListView list, String useridx) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			View tagged = tagged(v, useridx);
			if (tagged != null) return tagged;
		}
		return null;
	}

	/**
	 * Depth-first search: returns the view itself if its tag is a UserInfo with this index,
	 * otherwise the first match among its children, and null when neither matches.
	 */
	static View tagged(View v, String useridx) {
		if (v.getTag() instanceof UserInfo && useridx.equals(((UserInfo) v.getTag()).useridx())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = tagged(((ViewGroup) v).getChildAt(i), useridx);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anHtml5GameLoadsItsSoundsAndPlaysThem() throws Exception {
		// Every media source reports a 400 ms duration with no preparation delay, so players can
		// prepare and play under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		signIn("hana@dontalk.example", "hanapass1");
		String games = System.getProperty("dontalk.server") + "/portal/gamelist";
		// The game list must link to the tap game before the test opens that game's page.
		assertTrue(page(web(deepLink("moveTo=11&url=" + URLEncoder.encode(games, "UTF-8")))).contains("/portal/game/tap"));
		ActivityController<DontalkWebViewActivity> controller = opened("moveTo=11&url=" + URLEncoder.encode(System.getProperty("dontalk.server") + "/portal/game/tap", "UTF-8"));
		WebView web = web(controller.get());
		String html = page(web);
		// Takes the quoted argument of the page's downloadFiles call. The greedy leading .* picks
		// the last such call, and with no match the whole HTML is left unchanged.
		String sound = html.replaceAll("(?s).*brinicleJS.downloadFiles\\('([^']+)'\\).*", "$1");

		BrinicleWebGameJavascriptFunction js = (BrinicleWebGameJavascriptFunction) shadowOf(web).getJavascriptInterface("brinicleJS");
		js.requestScreenSize();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The screen size answer must carry two whole numbers.
		assertTrue(lastScript(web), lastScript(web).matches("javascript:onResponseScreenSize\\(\\d+, \\d+\\);"));
		js.downloadFiles(sound);
		waitFor("the sounds", () -> "javascript:onDownloaded();".equals(lastScript(web)));

		js.playSound("tap", sound, 1);
		// The player is read by reflection from the bridge's private map, under the name passed to
		// playSound.
		Field players = BrinicleWebGameJavascriptFunction.class.getDeclaredField("mMediaPlayerHash");
		players.setAccessible(true);
		MediaPlayer player = ((Map<String, MediaPlayer>) players.get(js)).get("tap");
		waitFor("the sound to play", player::isPlaying);

		controller.pause();
		// Pausing the activity tells the game through onBPause.
		assertEquals("javascript:onBPause();", lastScript(web));
		js.stopSound("tap");
		// stopSound stops the player kept under that name.
		assertFalse(player.isPlaying());
	}
}
