package com.melrevik.dontalk2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		// the image loader keeps the context and cache folders of the test that made it
		com.melrevik.dontalk2.imagecache.ImageFetcher.sImageFetcherInstance = null;
		com.melrevik.dontalk2.tools.VideoDownLoader.sVideoDownLoaderSingleton = null;
		// FileProvider keeps the storage roots of the first test that used it (each test has its own sdcard)
		((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
		com.melrevik.dontalk2.file.FileInfoManager.inst().initData(app);
	}

	/** A tap, the way a person taps: not within the app's double-tap guard (Global.canClick) of the last one. */
	protected static void click(android.view.View v) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		assertTrue("tapped view is shown", v.isShown());
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (network answers arrive on it). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 20000, Duration.ZERO);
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
		String log = new String(Files.readAllBytes(Paths.get("target/services/server.log")), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("CODE " + Pattern.quote(to) + " (\\d+)").matcher(log);
		String code = null;
		while (m.find()) code = m.group(1);
		if (code == null) fail("no code sent to " + to);
		return code;
	}
}
