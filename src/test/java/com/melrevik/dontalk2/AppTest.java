package com.melrevik.dontalk2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Base of the app's tests: the app as Robolectric hosts it, talking to the services of stubs/services.sh
 * (the server stand-in with the accounts of stubs/server/accounts.json, mosquitto, s3rver).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// one sdcard for the whole run, as one phone has: paths the app keeps in statics stay valid
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get("target/sdcard").toAbsolutePath()));
	}

	// the app's singletons outlive a Robolectric test: each test starts the way a new process does
	@After
	public void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] { UserInfoManager.class, ChatRoomsManager.class, ManageSetting.class }) {
			Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		Field global = Class.forName("com.melrevik.dontalk2.Global$SingletonHolder").getDeclaredField("single");
		global.setAccessible(true);
		global.set(null, null);
		Global.justClicked = false;
		// a new process has no screen in the foreground (screens a test leaves started would count on)
		org.robolectric.util.ReflectionHelpers.setStaticField(MyApplication.class, "foregroundActivityCount", 0);
		// the image loader keeps the context and cache folders of the test that made it
		com.melrevik.dontalk2.imagecache.ImageFetcher.sImageFetcherInstance = null;
		com.melrevik.dontalk2.tools.VideoDownLoader.sVideoDownLoaderSingleton = null;
		// FileProvider keeps the storage roots of the first test that used it (each test has its own sdcard)
		((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
		com.melrevik.dontalk2.file.FileInfoManager.inst().initData(app);
	}

	/**
	 * The one tap of the tests, the way a person taps: on a view that is shown, enabled and has a size (a finger can't hit a hidden
	 * or 0 px view, and a disabled one does nothing), not within the app's double-tap guards (Global.canClick, up to 500 ms) of the last one. A list's row is tapped as the
	 * list hands it on (its item click).
	 */
	protected static void click(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTouchable(v);
		if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A long press, the way a finger does: touched first (a list keeps where), then held. */
	protected static void longClick(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTouchable(v);
		Rect r = new Rect();
		v.getGlobalVisibleRect(r);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		v.performLongClick();
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, r.centerX(), r.centerY(), 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertTouchable(View v) {
		assertNotNull("tapped view", v);
		assertTrue("tapped view is not shown: " + v, v.isShown());
		assertTrue("tapped view is disabled: " + v, v.isEnabled());
		assertTrue("tapped view has no size (" + v.getWidth() + "x" + v.getHeight() + "): " + v, v.getWidth() > 0 && v.getHeight() > 0);
	}

	/** Taps the view showing this text (or the nearest view around it that listens, a check box, a list's row). */
	protected static void tapText(View root, String text) {
		View v = find(root, text);
		assertNotNull("no \"" + text + "\" in " + texts(root), v);
		while (!v.hasOnClickListeners() && !(v instanceof CompoundButton) && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) v = (View) v.getParent();
		click(v);
	}

	/** The shown view whose text is this, or null. */
	protected static TextView find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** The window of the dialog shown last, once one shows. */
	protected static View dialog() {
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Runs the main looper until the condition holds (network answers arrive on it), the clock going on as on a phone (delayed posts run). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 20000, Duration.ofMillis(20));
	}

	/** Runs the main looper until the condition holds, its clock going on by step each turn (delayed posts run, as on a phone). */
	protected static void waitFor(String what, BooleanSupplier condition, long timeoutMillis, Duration step) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(step);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets answers already on their way arrive (runs the main looper for a moment). */
	protected static void settle() {
		long end = System.currentTimeMillis() + 700;
		waitFor("a moment", () -> System.currentTimeMillis() > end);
	}

	/** The texts a person sees under this view, top to bottom. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** The log of the server the app talks to (the shared one, or a test's own). */
	protected static Path serverLog() {
		return Paths.get(System.getProperty("dontalk.server.log", "target/services/server.log"));
	}

	/** How many request lines (REQ, STORE) of the server's log hold this (a command's name, a path) so far. */
	protected static int requests(String request) {
		try {
			return (int) Arrays.stream(new String(Files.readAllBytes(serverLog()), StandardCharsets.UTF_8).split("\n"))
					.filter(l -> (l.startsWith("REQ ") || l.startsWith("STORE ")) && (" " + l + " ").contains(" " + request + " ")).count();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A request to the server from outside this app (another account's phone, the PC messenger), in the API's wire format. */
	protected static Map<String, Object> api(Map<String, Object> request) throws Exception {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
			out.write(new Gson().toJson(request).getBytes(StandardCharsets.UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dontalk.server") + "/app/").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("t=" + URLEncoder.encode(Base64.getEncoder().encodeToString(packed.toByteArray()), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		try (InflaterInputStream in = new InflaterInputStream(c.getInputStream())) {
			return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() {}.getType());
		}
	}

	/** Signs in with a Dontalk id the way DontalkSignUpDontalkAccountLoginFragment does. */
	protected void signIn(String id, String password) {
		AtomicReference<DontalkAPIResponse> res = new AtomicReference<>();
		UserInfoManager.inst().requestDontalkLogin(app, id, password, (ret, r) -> res.set(r == null ? new DontalkAPIResponse() : r));
		waitFor("sign-in", () -> res.get() != null);
		assertTrue("sign-in of " + id + ": " + res.get().msg, Boolean.TRUE.equals(res.get().ret));
		UserInfoManager.inst().onSignIn(app, res.get(), false);
	}

	/** Signs in without the server, from a sign-in answer (for tests of local data). */
	protected void signInOffline(String useridx) {
		DontalkAPIResponse res = new Gson().fromJson("{\"ret\":true,\"myUserInfo\":{\"useridx\":\"" + useridx
				+ "\",\"username\":\"Tester\",\"certi\":\"offline-" + useridx + "\",\"idType\":1}}", DontalkAPIResponse.class);
		UserInfoManager.inst().onSignIn(app, res, false);
	}

	/** The last code the server "sent" to an address (phone:<no> or mail:<id>), read from its log. */
	protected static String lastCode(String to) throws Exception {
		String log = new String(Files.readAllBytes(serverLog()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("CODE " + Pattern.quote(to) + " (\\d+)").matcher(log);
		String code = null;
		while (m.find()) code = m.group(1);
		if (code == null) fail("no code sent to " + to);
		return code;
	}
}
