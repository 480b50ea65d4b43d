/*
 * Covers login with a Dontalk id from the sign-up screen, as started with the dontalk_login extra,
 * and resetting a forgotten password through an e-mail code. The helpers open the id form, fill
 * and submit it, and wait until a new dialog shows or the activity finishes, so one wait covers
 * both errors and success. Each test sets an ANDROID_ID first; the random one in onAnotherPhone
 * makes the server see an unknown phone, which brings up the question before sign-in completes.
 * dialogText reads the body of the latest dialog, and the other test files reuse it.
 */
package com.melrevik.dontalk2.authentication;

import static com.melrevik.dontalk2.authentication.SignInTest.confirmDialog;
import static com.melrevik.dontalk2.authentication.SignInTest.fragmentView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrevik.dontalk2.AppTest;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

public class DontalkIdLoginTest extends AppTest {

	/** This run is another phone than the one the account last signed in on. */
	static void onAnotherPhone() {
		// Drops any device key left in this static by an earlier test, together with a fresh
		// random ANDROID_ID for each call.
		Global.deviceKey = null;
		Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-" + UUID.randomUUID());
	}

	/** The sign-up screen as MainMenuActivity opens it for a Dontalk-id login, at the id login form. */
	static DontalkSignUpActivity loginForm() {
		Intent intent = new Intent().putExtra("dontalk_login", true);
		DontalkSignUpActivity a = Robolectric.buildActivity(DontalkSignUpActivity.class, intent).setup().get();
		// The login button on the start-select screen leads to the id login form, which is waited
		// for before returning.
		click(fragmentView(a, "DontalkSignUpStartSelectFragment").findViewById(R.id.tv_dontalk_signup_start_select_view_login_btn));
		fragmentView(a, "DontalkSignUpDontalkAccountLoginFragment");
		return a;
	}

	static void login(DontalkSignUpActivity a, String id, String password) {
		View form = fragmentView(a, "DontalkSignUpDontalkAccountLoginFragment");
		((EditText) form.findViewById(R.id.et_dontalk_signup_dontalk_account_login_view_id_edit)).setText(id);
		((EditText) form.findViewById(R.id.et_dontalk_signup_dontalk_account_login_view_password_edit)).setText(password);
		// Kept so the wait below ends only on a dialog shown after this click, not on one left
		// from an earlier attempt.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		click(form.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_view_login_btn));
		// Ends when a new dialog is showing (a refusal or a question) or when the activity
		// finishes (a sign-in that needed no question).
		waitFor("the answer", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing() || a.isFinishing());
	}

	@Test
	public void dontalkIdLoginOnAnotherPhoneAsksFirst() throws Exception {
		onAnotherPhone();
		DontalkSignUpActivity a = loginForm();
		// The wrong password is tried first so the refusal dialog text can be checked.
		login(a, "kiri@dontalk.example", "wrongpass");
		assertEquals("The id or password is not correct.", dialogText());
		ShadowDialog.getLatestDialog().dismiss();

		login(a, "kiri@dontalk.example", "kiripass1");
		assertTrue(dialogText().startsWith("This account is signed in on another phone."));
		// While the other-phone question is open the user is still logged out; the sign-in happens
		// only after the positive button.
		assertEquals(UserInfoManager.LoginStatus.LoginStatusLogout, UserInfoManager.inst().loginStatus);
		confirmDialog();
		waitFor("signed in", () -> UserInfoManager.inst().loginStatus == UserInfoManager.LoginStatus.LoginStatusLogin);
		assertEquals("1012", UserInfoManager.inst().getMyUserIdx());
		waitFor("finished", a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result carries synchNow=true back to the screen that opened the login.
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("synchNow", false));
	}

	@Test
	public void forgottenPasswordIsSetAnewWithTheEmailCode() throws Exception {
		Global.deviceKey = null;
		// A fixed ANDROID_ID, unlike the random one of onAnotherPhone, is the same in every run.
		Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "lumi-phone");
		DontalkSignUpActivity a = loginForm();
		click(fragmentView(a, "DontalkSignUpDontalkAccountLoginFragment").findViewById(R.id.tv_dontalk_signup_dontalk_account_login_view_forgot_password_btn));
		View check = fragmentView(a, "DontalkAccountAvailableEmailCheckFragment");
		((EditText) check.findViewById(R.id.et_dontalk_account_available_email_check_view_email_edit)).setText("lumi@dontalk.example");
		click(check.findViewById(R.id.tv_dontalk_account_available_email_check_view_ok_btn));
		click(fragmentView(a, "DontalkSignUpEmailConfirmFragment").findViewById(R.id.tv_dontalk_signup_dontalk_account_login_forgot_password_email_confirm_view_ok_btn));
		View certi = fragmentView(a, "DontalkSignUpEmailCertiFragment");
		((EditText) certi.findViewById(R.id.et_dontalk_signup_dontalk_account_login_forgot_password_email_certi_view_certi_edit)).setText(lastCode("mail:lumi@dontalk.example"));
		click(certi.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_forgot_password_email_certi_view_ok_btn));

		// Up to six digits after "new", so each run sets a password that differs from the last.
		String password = "new" + System.nanoTime() % 1000000;
		View change = fragmentView(a, "DontalkSignUpPasswordChangeFragment");
		((EditText) change.findViewById(R.id.et_dontalk_signup_dontalk_account_password_change_view_password_edit)).setText(password);
		((EditText) change.findViewById(R.id.et_dontalk_signup_dontalk_account_password_change_view_password_confirm_edit)).setText(password);
		click(change.findViewById(R.id.tv_dontalk_signup_dontalk_account_password_change_view_ok_btn));
		// The e-mail check fragment being gone marks the return to the login form.
		waitFor("back at the login form", () -> a.getSupportFragmentManager().findFragmentByTag("DontalkAccountAvailableEmailCheckFragment") == null);

		// Logs in with the new password; the index below shows which account signed in.
		login(a, "lumi@dontalk.example", password);
		assertEquals("1013", UserInfoManager.inst().getMyUserIdx());
	}

	static String dialogText() {
		// Reads the message of the latest dialog by id, so it works only for the app's custom
		// alert layout.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dontalk_custom_alert_view_body_message)).getText().toString();
	}
}
