/*
 * Covers sub-accounts: signing in with one from the sign-up screen on an unknown phone, a master
 * account making one, and logging one out from account management. Dialog waits compare against a
 * dialog saved before the click, so they end only when a new one is showing. The make test rejects
 * a digits-only id in the UI, a taken id on the server, then checks and joins a fresh id and finds
 * it as the last of the master's sub-accounts.
 */
package com.melrevik.dontalk2.authentication;

import static com.melrevik.dontalk2.authentication.DontalkIdLoginTest.dialogText;
import static com.melrevik.dontalk2.authentication.SignInTest.fragmentView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrevik.dontalk2.AppTest;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.MakeSubAccountActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

public class SubAccountTest extends AppTest {

	static void dismissNextDialog(Dialog before) {
		// Ends on any new showing dialog and dismisses it whatever it says.
		waitFor("a message", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
	}

	@Test
	public void subAccountSignsInFromTheSignUpScreen() {
		// A random phone, so sign-in stops at the other-phone question.
		DontalkIdLoginTest.onAnotherPhone();
		DontalkSignUpActivity a = Robolectric.buildActivity(DontalkSignUpActivity.class).setup().get();
		click(a.findViewById(R.id.tv_dontalk_signup_view_new_sub_account_login));
		View form = fragmentView(a, "DontalkSubAccountLoginFragment");
		((EditText) form.findViewById(R.id.et_dontalk_signup_sub_account_login_view_new_id_edit)).setText("tomosub");
		((EditText) form.findViewById(R.id.et_dontalk_signup_sub_account_login_view_new_password_edit)).setText("1111");
		Dialog before = ShadowDialog.getLatestDialog();
		click(form.findViewById(R.id.tv_dontalk_signup_sub_account_login_view_new_login));
		waitFor("refused", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("The id or password is not correct.", dialogText());
		ShadowDialog.getLatestDialog().dismiss();

		((EditText) form.findViewById(R.id.et_dontalk_signup_sub_account_login_view_new_password_edit)).setText("2468");
		click(form.findViewById(R.id.tv_dontalk_signup_sub_account_login_view_new_login));
		// Still compares with the dialog from before the first click: the refusal is dismissed, no
		// longer showing, so only a new showing dialog ends the wait.
		waitFor("the other-phone question", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(dialogText().startsWith("This account is signed in on another phone."));
		SignInTest.confirmDialog();
		waitFor("finished", a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(UserInfoManager.LoginStatus.LoginStatusLogin, UserInfoManager.inst().loginStatus);
		assertEquals("1015", UserInfoManager.inst().getMyUserIdx());
		// idType 2 is the value expected for a signed-in sub-account.
		assertEquals(2, UserInfoManager.inst().getMyUserInfo().getIdType());
	}

	@Test
	public void masterAccountMakesASubAccount() {
		signIn("tomo@dontalk.example", "tomopass1");
		DontalkAccountRegisterActivity r = Robolectric.buildActivity(DontalkAccountRegisterActivity.class).setup().get();
		click(fragmentView(r, "DontalkSignUpTermsFragment").findViewById(R.id.ll_dontalk_signup_terms_view_new_agree_all));
		// Agreeing to all terms starts MakeSubAccountActivity, whose intent is used as it stands
		// to build that screen.
		Intent next = shadowOf(r).getNextStartedActivity();
		assertEquals(MakeSubAccountActivity.class.getName(), next.getComponent().getClassName());
		MakeSubAccountActivity m = Robolectric.buildActivity(MakeSubAccountActivity.class, next).setup().get();

		// Up to eight digits after "tk", so the new id differs between runs, unlike the fixed
		// "tomosub" that is already taken.
		String id = "tk" + System.nanoTime() % 100000000;
		// an ID of digits only cannot be checked
		((EditText) m.findViewById(R.id.et_dontalk_account_management_sub_account_make_account_id)).setText("12345");
		// A digits-only id leaves the check button disabled, so no request is made.
		assertFalse(m.findViewById(R.id.tv_dontalk_account_management_sub_account_make_id_check).isEnabled());
		((EditText) m.findViewById(R.id.et_dontalk_account_management_sub_account_make_account_id)).setText("tomosub");
		Dialog before = ShadowDialog.getLatestDialog();
		click(m.findViewById(R.id.tv_dontalk_account_management_sub_account_make_id_check));
		waitFor("taken", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(m.getString(R.string.dontalk_myprofile_dontalk_sub_account_id_duplicate), dialogText());
		ShadowDialog.getLatestDialog().dismiss();

		((EditText) m.findViewById(R.id.et_dontalk_account_management_sub_account_make_account_id)).setText(id);
		Dialog taken = ShadowDialog.getLatestDialog();
		click(m.findViewById(R.id.tv_dontalk_account_management_sub_account_make_id_check));
		// The message for a free id is dismissed unread; joining below shows whether the id was
		// accepted.
		dismissNextDialog(taken);
		((EditText) m.findViewById(R.id.et_dontalk_account_management_sub_account_make_password)).setText("4321");
		((EditText) m.findViewById(R.id.et_dontalk_account_management_sub_account_make_password_confirm)).setText("4321");
		Dialog free = ShadowDialog.getLatestDialog();
		click(m.findViewById(R.id.btn_subaccount_join));
		waitFor("made", () -> ShadowDialog.getLatestDialog() != free && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(m.getString(R.string.dontalk_myprofile_dontalk_sub_account_make_success), dialogText());
		ShadowDialog.getLatestDialog().dismiss();
		waitFor("finished", m::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		// The newest sub-account is taken to be the last in the list.
		String sub = UserInfoManager.inst().getSubAccounts().get(UserInfoManager.inst().getSubAccounts().size() - 1);
		assertEquals(id, UserInfoManager.inst().getUserInfoWithIdx(app, sub).getUserAccount());
	}

	@Test
	public void subAccountLogsOutInAccountManagement() {
		AtomicReference<DontalkAPIResponse> res = new AtomicReference<>();
		// Signs in as the sub-account through the API, skipping the screens.
		UserInfoManager.inst().requestSignInSubAccount(app, "tomoout", "1357", (ret, r) -> res.set(r));
		waitFor("sub-account signed in", () -> res.get() != null);
		DontalkAccountManageActivity a = Robolectric.buildActivity(DontalkAccountManageActivity.class).setup().get();
		View manage = fragmentView(a, "DontalkAccountManageFragment");
		// For a sub-account the view used for password change serves as the logout button, as its
		// text checks below.
		TextView logout = (TextView) manage.findViewById(R.id.tv_dontalk_account_manage_view_password_change);
		waitFor("the sub-account view", () -> "tomoout".equals(((TextView) manage.findViewById(R.id.tv_dontalk_account_manage_view_id)).getText().toString()));
		assertEquals(a.getString(R.string.dontalk_sub_account_log_out), logout.getText().toString());
		click(logout);
		waitFor("signed out", () -> UserInfoManager.inst().loginStatus == UserInfoManager.LoginStatus.LoginStatusLogout);
		// After logout the screen starts MainMenuActivity.
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), main.getComponent().getClassName());
	}
}
