package com.melrevik.dontalk2.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.melrevik.dontalk2.OwnServer;
import com.melrevik.dontalk2.AppTest;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.MyApplication;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.tools.CustomDontalkNumberKeyboard;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The store area's tests: taps as a person makes them, and the pages the app's WebView posts for. */
public abstract class StoreAppTest extends AppTest {
	/**
	 * Tap guards start false so the first click of a test is not taken as a repeat of the previous
	 * test's last one.
	 */
	@Before
	public void freshTap() {
		Global.justClicked = false;
		CustomDontalkNumberKeyboard.justClicked = false;
	}

	// static state of screens (lock, popup, tap guards) is left as a new process has it
	@After
	public void noScreenStateLeft() {
		MyApplication.lockShown = false;
		MyApplication.mCurrentLockScreen = null;
		MyApplication.popupMessageActivityShown = false;
		DontalkService.mPopupMessageActivity = null;
		Global.justClicked = false;
		CustomDontalkNumberKeyboard.justClicked = false;
	}

	// the store service is a singleton too: a new process starts without its caches
	@After
	public void resetStoreService() throws Exception {
		DontalkStoreService service = DontalkStoreService.inst();
		// The names must match DontalkStoreService's fields. Renaming one makes getDeclaredField
		// throw in every teardown.
		for (String name : new String[] { "mUserAvailablePackageInfoList", "mPackageInfoHash", "mPackageItemInfoHash", "mIconCacheHashMap", "mIconCacheFileNameList" }) {
			Field f = DontalkStoreService.class.getDeclaredField(name);
			f.setAccessible(true);
			// The package list goes back to null. Every other field gets a new instance from its
			// declared type's no-argument constructor, so that type must be a concrete class that
			// has one.
			f.set(service, name.equals("mUserAvailablePackageInfoList") ? null : f.getType().getDeclaredConstructor().newInstance());
		}
	}

	/** A server of this test's own where the seed accounts own what src/test/resources/owned.json says they bought (the shared seed owns nothing paid). */
	static OwnServer paidFor() throws Exception {
		return new OwnServer("src/test/resources/owned.json");
	}

	/** Runs the screen a screen started for a result, as a person would, and hands the result back. */
	static <T extends Activity> T startedForResult(Activity from, Class<T> screen) {
		// Peeked first, so a wrong screen is reported without consuming it. Only a match is
		// removed below.
		ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
		if (next == null || !next.intent.getComponent().getClassName().equals(screen.getName())) {
			throw new AssertionError(screen.getSimpleName() + " was not started for a result: " + (next == null ? null : next.intent));
		}
		shadowOf(from).getNextStartedActivityForResult();
		return Robolectric.buildActivity(screen, next.intent).setup().get();
	}

	/** The started screen has finished: its result goes back to the screen that asked for it. */
	static void giveBack(Activity from, Activity started) {
		// The code and intent are what the started screen set. The idle runs whatever the
		// receiving screen posts in reply.
		shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the item of the showing dialog that has this text. */
	static void tapInDialog(String text) {
		tapText(dialog(), text);
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** What a WebView does with postUrl: the page the server answers to the same URL and body. */
	static String page(WebView webView) throws Exception {
		// Needs the PostingWebView shadow in the test's @Config, or the cast fails. Before any
		// postUrl, postedUrl is null and new URL throws.
		PostingWebView shadow = Shadow.extract(webView);
		HttpURLConnection c = (HttpURLConnection) new URL(shadow.postedUrl).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(shadow.postedData);
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toString(StandardCharsets.UTF_8);
		}
	}

	/**
	 * loadUrl("javascript:…") calls are recorded as loaded URLs, so this is the last script the
	 * app ran on the page.
	 */
	static String lastScript(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** Robolectric's WebView loads nothing and keeps no posted page: this one keeps what was posted. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		String postedUrl;
		byte[] postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = postData;
		}

		// the page stays the posted one while scripts run on it
		@Override
		@Implementation
		protected String getOriginalUrl() {
			// Null until postUrl has been called.
			return postedUrl;
		}
	}
}
