package com.melrevik.dontalk2.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The store area's tests: taps as a person makes them, and the pages the app's WebView posts for. */
public abstract class StoreAppTest extends AppTest {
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
		for (String name : new String[] { "mUserAvailablePackageInfoList", "mPackageInfoHash", "mPackageItemInfoHash", "mIconCacheHashMap", "mIconCacheFileNameList" }) {
			Field f = DontalkStoreService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(service, name.equals("mUserAvailablePackageInfoList") ? null : f.getType().getDeclaredConstructor().newInstance());
		}
	}

	/** Runs the main looper until the condition holds, its clock going on as a phone's does (delayed posts run). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 20000, Duration.ofMillis(20));
	}

	/** Taps a view the way a person does: some time after the last tap (Global.canClick). */
	static void tap(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the screen a screen started for a result, as a person would, and hands the result back. */
	static <T extends Activity> T startedForResult(Activity from, Class<T> screen) {
		ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
		if (next == null || !next.intent.getComponent().getClassName().equals(screen.getName())) {
			throw new AssertionError(screen.getSimpleName() + " was not started for a result: " + (next == null ? null : next.intent));
		}
		shadowOf(from).getNextStartedActivityForResult();
		return Robolectric.buildActivity(screen, next.intent).setup().get();
	}

	/** The started screen has finished: its result goes back to the screen that asked for it. */
	static void giveBack(Activity from, Activity started) {
		shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown view with this text, in a window (a dialog's or a screen's). */
	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps the item of the showing dialog that has this text. */
	static void tapInDialog(String text) {
		View item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		if (item == null) throw new AssertionError("no " + text + " in " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		// a row's text is inside the row that listens
		while (!item.hasOnClickListeners() && item.getParent() instanceof View) item = (View) item.getParent();
		tap(item);
	}

	/** How many times the server's log has this line so far. */
	static int logged(String line) {
		try {
			String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/services/server.log")), StandardCharsets.UTF_8);
			return log.split(java.util.regex.Pattern.quote(line), -1).length - 1;
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** What a WebView does with postUrl: the page the server answers to the same URL and body. */
	static String page(WebView webView) throws Exception {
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
			return postedUrl;
		}
	}
}
