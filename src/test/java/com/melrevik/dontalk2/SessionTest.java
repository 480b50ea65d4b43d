/*
 * Covers two ways the server stops a signed-in phone. In the first, the same account signs in
 * elsewhere, which leads to a re-login alert whose confirm returns to the main menu. In the
 * second, a server compulsion version above the app's leads to a non-cancelable update prompt.
 * Both tests grant the four runtime permissions first and locate the screen the app started with
 * nextStarted.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.fcm.DontalkFirebaseInstanceIdService;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class SessionTest extends AppTest {

	/**
	 * Polls until a start of the given class appears, draining the whole start queue on each pass.
	 * Starts of other classes are discarded, and when several match, the last one drained is
	 * returned.
	 */
	static Intent nextStarted(Class<?> of) {
		AtomicReference<Intent> found = new AtomicReference<>();
		waitFor(of.getSimpleName(), () -> {
			Intent i;
			while ((i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(of.getName())) found.set(i);
			}
			return found.get() != null;
		});
		return found.get();
	}

	@Test
	public void serverEndingTheSessionAsksToSignInAgain() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
		signIn("yuki@dontalk.example", "yukipass1");
		Robolectric.buildActivity(MainMenuActivity.class).setup();
		// Lets the main menu's delayed work run for one simulated second before the session is
		// ended.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

		// the account signs in somewhere else: this phone's session ends
		AtomicReference<DontalkAPIResponse> other = new AtomicReference<>();
		// A second login for the same account ends this phone's session on the server. The token
		// registration that follows is the call expected to meet the ended session, and the
		// nanoTime suffix keeps each token distinct.
		UserInfoManager.inst().requestDontalkLogin(app, "yuki@dontalk.example", "yukipass1", (ok, r) -> other.set(r));
		waitFor("the other sign-in", () -> other.get() != null);
		DontalkFirebaseInstanceIdService.sendRegistrationToServer(app, "token-" + System.nanoTime());

		Intent relogin = nextStarted(DontalkReLoginAlertActivity.class);
		assertEquals(UserInfoManager.LoginStatus.LoginStatusLogout, UserInfoManager.inst().loginStatus);
		DontalkReLoginAlertActivity alert = Robolectric.buildActivity(DontalkReLoginAlertActivity.class, relogin).setup().get();
		click(alert.findViewById(R.id.tv_dontalk_relogin_alert_view_confirm));
		Intent menu = nextStarted(MainMenuActivity.class);
		// Masking checks the single flag, so any other flags on the menu intent do not affect the
		// assertion.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void appOlderThanTheServersCompulsionVersionMustUpdate() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
		// try-with-resources closes the server. The system property sets the compulsion version to
		// 2, above this app's 1.
		try (OwnServer server = new OwnServer("-DcompulsionVersion=2")) { // this app is version 1
			signIn("yuki@dontalk.example", "yukipass1");
			Robolectric.buildActivity(MainMenuActivity.class).setup();
			Intent update = nextStarted(CustomConfirmActivity.class);
			assertEquals(app.getString(R.string.dontalk_compulsion_update), update.getStringExtra("message"));
			assertEquals(false, update.getBooleanExtra("cancelable", true));
			assertEquals("market://details?id=com.melrevik.dontalk2", update.getStringExtra("actionUrl"));
		}
	}
}
