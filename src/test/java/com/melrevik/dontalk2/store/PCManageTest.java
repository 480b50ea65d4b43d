/*
 * Drives the PC-management screen end to end under Robolectric. After signing in, the test opens
 * the screen from the settings row, reads the verification code its code fragment shows, and has a
 * simulated PC messenger sign in with that code through the test server's API. The account then
 * reopens the screen, toggles the login alarm, logs the PC out remotely and unregisters it from
 * the authorised list. Helpers open the screen, find the fragment in the content container, and
 * read which drawable resource the alarm icon was created from, so state is compared by resource
 * id rather than by pixels.
 */
package com.melrevik.dontalk2.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.SettingActivity;
import com.melrevik.dontalk2.fragments.PCAuthCodeFragment;
import com.melrevik.dontalk2.fragments.PCAuthManageFragment;
import com.melrevik.dontalk2.pcmanage.PCManageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class PCManageTest extends StoreAppTest {
	/**
	 * Reaches the screen through the settings row rather than a direct intent, checks that this
	 * row starts PCManageActivity, and waits for the progress bar to leave the visible state so
	 * the account state has loaded before any assertion reads the layout.
	 */
	PCManageActivity open() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(settings.findViewById(R.id.rl_dontalk_setting_view_pc_version_management));
		Intent next = nextStarted();
		assertEquals(PCManageActivity.class.getName(), next.getComponent().getClassName());
		PCManageActivity pc = Robolectric.buildActivity(PCManageActivity.class, next).setup().get();
		waitFor("the PC account", () -> pc.findViewById(R.id.custom_progressbar).getVisibility() != View.VISIBLE);
		return pc;
	}

	/**
	 * The fragment now in the activity's content container, or null; the test expects the code
	 * fragment and the list fragment to appear there.
	 */
	static Fragment top(PCManageActivity pc) {
		return pc.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void aPcSignsInWithTheCodeThenIsLoggedOutAndUnregistered() throws Exception {
		signIn("jiwoo@dontalk.example", "jiwoopass1");
		PCManageActivity pc = open();
		// With no PC registered the verify section is visible; the same check at the end shows
		// that unregistering brings it back.
		assertEquals(View.VISIBLE, pc.findViewById(R.id.ll_dontalk_pcmanage_check_verify).getVisibility());

		// the verification code the PC messenger asks for
		click(pc.findViewById(R.id.tv_dontalk_pcmanage_check_verify_btn));
		// Waits for both the fragment type and its view, because the fragment can be found before
		// its view exists.
		waitFor("the code", () -> top(pc) instanceof PCAuthCodeFragment && top(pc).getView() != null);
		String code = ((TextView) top(pc).getView().findViewById(R.id.tv_dontalk_pcauthcode_code)).getText().toString();
		// The code on screen must equal the last one the test server recorded under the key passed
		// here.
		assertEquals(lastCode("pc:1903"), code);
		// The messenger's pcSignIn answer is "true" when the server accepts the code and PC name.
		assertEquals("true", pcMessenger("jiwoo@dontalk.example", code, "Home PC"));

		// the signed-in PC, with the login alarm
		PCManageActivity again = open();
		assertTrue(texts(again.findViewById(R.id.ll_dontalk_pcmanage_top_logout)).toString().contains("Home PC"));
		click(again.findViewById(R.id.iv_dontalk_pcmanage_menus_login_alarm));
		// The alarm state is read from the icon's drawable resource: checkbox2 stands for on,
		// checkbox1 for off.
		waitFor("the alarm on", () -> checkbox(again) == R.drawable.popup_over_checkbox2);
		click(again.findViewById(R.id.iv_dontalk_pcmanage_menus_login_alarm));
		waitFor("the alarm off", () -> checkbox(again) == R.drawable.popup_over_checkbox1);

		// remote logout
		click(again.findViewById(R.id.tv_dontalk_pcmanage_top_logout_btn));
		// Remote logout asks for confirmation; tapping OK in the dialog carries it out.
		tapInDialog(again.getString(R.string.ok));
		waitFor("the logout", () -> again.getString(R.string.dontalk_settings_pc_management_logout_nopc)
				.equals(((TextView) again.findViewById(R.id.tv_dontalk_pcmanage_top_logout_message)).getText().toString()));

		// the authorised PCs: unregister it
		click(again.findViewById(R.id.rl_dontalk_pcmanage_menus_check_unverify));
		waitFor("the PC list", () -> top(again) instanceof PCAuthManageFragment && top(again).getView() != null);
		ListView list = top(again).getView().findViewById(R.id.lv_dontalk_pcauthmanage_listview);
		// Rows appear asynchronously; exactly one is expected because only one PC was registered.
		waitFor("its row", () -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals("Home PC", ((TextView) row.findViewById(R.id.tv_dontalk_pcauthmanage_item_name)).getText().toString());
		click(row.findViewById(R.id.tv_dontalk_pcauthmanage_item_unregist));
		tapInDialog(again.getString(R.string.ok));
		// After the unregister is confirmed, the list's adapter must hold no entries.
		waitFor("the unregistration", () -> list.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_dontalk_pcmanage_check_verify).getVisibility());
	}

	/**
	 * Returns the resource id that the alarm icon's current drawable was created from, through
	 * Robolectric's drawable shadow.
	 */
	static int checkbox(PCManageActivity pc) {
		return shadowOf(((ImageView) pc.findViewById(R.id.iv_dontalk_pcmanage_menus_login_alarm)).getDrawable()).getCreatedFromResId();
	}

	/** The PC messenger signs in with the code; answers ret. */
	static String pcMessenger(String userId, String code, String pcName) throws Exception {
		// Sends a pcSignIn command through the test API helper and turns ret into a string, so a
		// missing ret becomes "null" rather than throwing.
		return String.valueOf(api(Map.of("command", "pcSignIn", "userId", userId, "authCode", code, "pcname", pcName)).get("ret"));
	}
}
