package com.melrevik.dontalk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.melrevik.dontalk2.authentication.DontalkSignUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StartTest extends AppTest {

	/**
	 * The four runtime permissions the start gate asks for. The check below compares them as sets,
	 * so their order does not matter.
	 */
	static final String[] REQUIRED = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS };

	private Intent nextStarted() {
		// Two simulated seconds let delayed posts run before the start is read.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void permissionGateOkAsksTheSystemThenGoesOnToTheMainMenu() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog gate = ShadowDialog.getLatestDialog();
		assertTrue(gate.isShowing());
		// OK on the gate makes the activity request permissions, which the shadow records instead
		// of showing a system prompt.
		tapText(gate.getWindow().getDecorView(), main.getString(android.R.string.ok));

		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(REQUIRED)),
				new java.util.HashSet<>(java.util.Arrays.asList(request.requestedPermissions)));
		shadowOf(app).grantPermissions(request.requestedPermissions);
		// A zero-filled result array means all granted. The shadow application is granted them
		// too, so later permission checks by the app also pass.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
		assertEquals(MainMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void permissionGateCancelEndsTheApp() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog gate = ShadowDialog.getLatestDialog();
		// Cancel finishes MainActivity without starting anything, even after two simulated
		// seconds.
		tapText(gate.getWindow().getDecorView(), main.getString(android.R.string.cancel));
		assertTrue(main.isFinishing());
		assertNull(nextStarted());
	}

	@Test
	public void signedOutStartLeadsToSignUp() {
		shadowOf(app).grantPermissions(REQUIRED);
		// With permissions granted but no sign-in, the menu itself starts the sign-up screen.
		Robolectric.buildActivity(MainMenuActivity.class).setup();
		Intent next = nextStarted();
		assertEquals(DontalkSignUpActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void signedInStartShowsTheThreeTabs() {
		shadowOf(app).grantPermissions(REQUIRED);
		signIn("mina@dontalk.example", "minapass1");
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) menu.findViewById(R.id.vp_dontalk_main_activity_viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		int[] tabs = { R.id.ll_dontalk_main_activity_tab_friends, R.id.ll_dontalk_main_activity_tab_chats, R.id.ll_dontalk_main_activity_tab_more };
		// Tabs are clicked from last to first, so each click moves the pager off its current page.
		// Clicking the first tab first would leave page 0 unchanged and prove nothing.
		for (int i = tabs.length - 1; i >= 0; i--) {
			click(menu.findViewById(tabs[i]));
			// idle runs the posted page change before the pager is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i, pager.getCurrentItem());
		}
	}

	@Test
	public void deepLinksReachTheirScreensOnlyWhenSignedIn() {
		shadowOf(app).grantPermissions(REQUIRED);
		// signed out: only the main menu (which asks to sign in)
		Robolectric.buildActivity(MainActivity.class, link("19")).setup();
		assertEquals(MainMenuActivity.class.getName(), nextStarted().getComponent().getClassName());

		signIn("mina@dontalk.example", "minapass1");
		// Each key is the moveTo value, and the one for 16 also carries a message parameter.
		// LinkedHashMap keeps the links in insertion order, so they are tried in a fixed sequence.
		Map<String, Class<?>> screens = new LinkedHashMap<>();
		screens.put("1", DontalkWebViewActivity.class);
		screens.put("4", GalleryActivity.class);
		screens.put("8", FriendAddActivity.class);
		screens.put("9", MyProfileFragmentActivity.class);
		screens.put("16&message=hi", CustomAlertActivity.class);
		screens.put("19", SettingActivity.class);
		screens.put("20", com.melrevik.dontalk2.pcmanage.PCManageActivity.class);
		screens.put("21", DontalkFileBoxActivity.class);
		for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
			Robolectric.buildActivity(MainActivity.class, link(e.getKey())).setup();
			Intent next = nextStarted();
			// The moveTo value is the assertion message, naming the link that failed.
			assertEquals("moveTo=" + e.getKey(), e.getValue().getName(), next.getComponent().getClassName());
		}
	}

	private Intent link(String moveTo) {
		// setClass pins the intent to MainActivity without intent resolution, while the data URI
		// carries the query that the activity parses.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("dontalk://details?moveTo=" + moveTo)).setClass(app, MainActivity.class);
	}

	@Test
	public void sharedTextOpensTheSendScreen() {
		shadowOf(app).grantPermissions(REQUIRED);
		signIn("mina@dontalk.example", "minapass1");
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")
				.setClass(app, MainActivity.class);
		Robolectric.buildActivity(MainActivity.class, share).setup();
		// A text share goes to the main menu first, with the text in textForExternalShare. The
		// menu then opens the send screen.
		Intent toMenu = nextStarted();
		assertEquals("look at this", toMenu.getStringExtra("textForExternalShare"));
		Robolectric.buildActivity(MainMenuActivity.class, toMenu).setup();
		Intent toSend = nextStarted();
		// Other starts by the menu are skipped until the send screen is found. Null means it never
		// started.
		while (toSend != null && !toSend.getComponent().getClassName().equals(PostSendFriendSelectActivity.class.getName())) {
			toSend = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull("PostSendFriendSelectActivity started", toSend);
	}

	@Test
	public void sharingMoreThanTwentyImagesIsRefused() {
		shadowOf(app).grantPermissions(REQUIRED);
		ArrayList<Uri> images = new ArrayList<>();
		// Twenty-one images, one over the limit of 20 that the toast is expected to name.
		for (int i = 0; i < 21; i++) images.add(Uri.parse("file:///sdcard/p" + i + ".jpg"));
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images)
				.setClass(app, MainActivity.class);
		Activity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
		assertTrue(main.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("20"));
	}
}
