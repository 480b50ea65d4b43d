/*
 * UI tests of the sign-up activity's phone verification, driven through Robolectric by clicking
 * views and waiting for fragments by tag. Each path types a phone number and asks for a code by
 * SMS or by voice call. It then accepts the custom alert and the terms and types the code read
 * back through lastCode. After the login button the tests wait for UserInfoManager's login state
 * and check the account index of the seed phone. The helpers find dialog buttons by walking the
 * view tree, and they count the codes the test server logged in target/services/server.log.
 */
package com.melrevik.dontalk2.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melrevik.dontalk2.AppTest;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class SignInTest extends AppTest {

	// the positive (last) button of the app's alert dialog
	static void confirmDialog() {
		// Only the most recent dialog is considered and it must be showing. Its buttons are
		// gathered in layout order, which puts the positive one last.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		List<View> buttons = new ArrayList<>();
		collect(d.getWindow().getDecorView(), R.id.tv_dontalk_custom_alert_view_footer_item_button, buttons);
		click(buttons.get(buttons.size() - 1));
	}

	/**
	 * Depth-first walk: a parent is added before its children, so the list follows layout order.
	 * That is why index 1 in the language list below is the second radio row.
	 */
	static void collect(View v, int id, List<View> out) {
		if (v.getId() == id) out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
		}
	}

	/**
	 * Fragment transactions and inflation finish after the click, so this waits until both the
	 * fragment and its view exist before returning the view.
	 */
	static View fragmentView(FragmentActivity a, String tag) {
		waitFor(tag, () -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	// the phone of the seed account 1010 asks for an SMS code, agrees to the terms and waits on the code screen until the code is sent
	static ActivityController<DontalkSignUpActivity> atTheSmsCode() {
		// setup runs the activity through create, start and resume, so its views can be found
		// immediately.
		ActivityController<DontalkSignUpActivity> c = Robolectric.buildActivity(DontalkSignUpActivity.class).setup();
		((EditText) c.get().findViewById(R.id.et_dontalk_signup_view_new_phone_edit)).setText("2025550123");
		click(c.get().findViewById(R.id.tv_dontalk_signup_view_new_sms_certi));
		confirmDialog();
		click(fragmentView(c.get(), "DontalkSignUpTermsFragment").findViewById(R.id.ll_dontalk_signup_terms_view_new_agree_all));
		fragmentView(c.get(), "DontalkAuthenticationFragment");
		waitFor("the SMS code", () -> codeSent("phone:12025550123"));
		settle();
		return c;
	}

	@Test
	public void phoneWithAnAccountSignsInWithTheSmsCode() throws Exception {
		DontalkSignUpActivity a = atTheSmsCode().get();
		View auth = fragmentView(a, "DontalkAuthenticationFragment");
		EditText key = (EditText) auth.findViewById(R.id.et_dontalk_signup_authentication_view_new_key);
		// Guarantees a wrong code: if the code sent is 0000 the test types 1111, otherwise 0000.
		key.setText("0000".equals(lastCode("phone:12025550123")) ? "1111" : "0000");
		click(auth.findViewById(R.id.tv_dontalk_signup_authentication_view_new_certi_complete));
		// Remembers the current dialog so the wait below can tell the new refusal dialog from one
		// already on screen.
		Dialog before = ShadowDialog.getLatestDialog();
		waitFor("the wrong code refused", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		// A refused code must not advance to the start-select screen.
		assertEquals(null, a.getSupportFragmentManager().findFragmentByTag("DontalkSignUpStartSelectFragment"));

		key.setText(lastCode("phone:12025550123"));
		click(auth.findViewById(R.id.tv_dontalk_signup_authentication_view_new_certi_complete));
		View start = fragmentView(a, "DontalkSignUpStartSelectFragment");
		click(start.findViewById(R.id.tv_dontalk_signup_start_select_view_login_btn));
		waitFor("signed in", () -> UserInfoManager.inst().loginStatus == UserInfoManager.LoginStatus.LoginStatusLogin);
		assertEquals("1010", UserInfoManager.inst().getMyUserIdx());
		waitFor("finished", a::isFinishing);
		// The activity finishes with RESULT_OK once the login succeeds.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void phoneWithAnAccountSignsInWithTheVoiceCallCode() throws Exception {
		DontalkSignUpActivity a = Robolectric.buildActivity(DontalkSignUpActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_dontalk_signup_view_new_phone_edit)).setText("2025550124");
		click(a.findViewById(R.id.tv_dontalk_signup_view_new_call_certi));
		View call = fragmentView(a, "DontalkCallAuthenticationFragment");
		click(call.findViewById(R.id.rl_dontalk_call_authentication_view_language_select));
		List<View> languages = new ArrayList<>();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.rl_dontalk_custom_alert_view_body_item_radio, languages);
		// Picks the second language row; the assert and the server log line "language 1" below
		// both check that choice.
		click(languages.get(1));
		assertEquals(a.getString(R.string.dontalk_sign_up_call_language_english),
				((TextView) call.findViewById(R.id.tv_dontalk_call_authentication_view_language)).getText().toString());
		click(call.findViewById(R.id.tv_dontalk_call_authentication_view_call_request));
		confirmDialog();

		click(fragmentView(a, "DontalkSignUpTermsFragment").findViewById(R.id.ll_dontalk_signup_terms_view_new_agree_all));
		View auth = fragmentView(a, "DontalkAuthenticationFragment");
		waitFor("the call code", () -> codeSent("phone:12025550124"));
		assertTrue(log().contains("CALL phone:12025550124 language 1"));
		settle();
		((EditText) auth.findViewById(R.id.et_dontalk_signup_authentication_view_new_key)).setText(lastCode("phone:12025550124"));
		click(auth.findViewById(R.id.tv_dontalk_signup_authentication_view_new_certi_complete));
		click(fragmentView(a, "DontalkSignUpStartSelectFragment").findViewById(R.id.tv_dontalk_signup_start_select_view_login_btn));
		waitFor("signed in", () -> UserInfoManager.inst().loginStatus == UserInfoManager.LoginStatus.LoginStatusLogin);
		assertEquals("1011", UserInfoManager.inst().getMyUserIdx());
		waitFor("finished", a::isFinishing);
	}

	@Test
	public void aTurnedScreenKeepsTheCodeAlreadySentAndWhatWasTyped() throws Exception {
		ActivityController<DontalkSignUpActivity> c = atTheSmsCode();
		View auth = fragmentView(c.get(), "DontalkAuthenticationFragment");
		((EditText) auth.findViewById(R.id.et_dontalk_signup_authentication_view_new_key)).setText("12");
		// Counts the codes sent before the rotation, so the count after it can show no second code
		// was requested.
		int sent = codesSent("phone:12025550123");

		// recreate destroys and rebuilds the activity as a turned screen would. The restored
		// authentication fragment must neither resend the code nor lose the typed "12".
		c.recreate();
		View turned = fragmentView(c.get(), "DontalkAuthenticationFragment");
		settle();
		assertEquals(sent, codesSent("phone:12025550123"));
		assertEquals("12", ((EditText) turned.findViewById(R.id.et_dontalk_signup_authentication_view_new_key)).getText().toString());
	}

	static int codesSent(String to) throws Exception {
		// Splitting with limit -1 keeps a trailing empty piece, so pieces minus one is the number
		// of matches even when the log ends on one. Two matches give three pieces, so the count is
		// 2. The trailing space stops one number from matching a longer one that starts with it.
		return log().split("CODE " + to + " ", -1).length - 1;
	}

	static String log() throws Exception {
		// Rereads the whole log as UTF-8 on every call, from a path relative to the working
		// directory.
		return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/services/server.log")), "UTF-8");
	}

	static boolean codeSent(String to) {
		// While no code is logged lastCode throws. Any throwable counts as not sent yet, which
		// lets this serve as a waitFor condition.
		try {
			lastCode(to);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
