/*
 * Drives the account-management screens of a signed-in user through two changes, each confirmed by
 * an e-mail code. The user first signs in through the same three phone-code requests the sign-up
 * screens use, then the test clicks from fragment to fragment, each looked up by its tag once its
 * view exists. One test switches the account's e-mail id to a fresh address, and the other sets a
 * new password and proves it with a separate login check.
 */
package com.melrevik.dontalk2.authentication;

import static com.melrevik.dontalk2.authentication.SignInTest.fragmentView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrevik.dontalk2.AppTest;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AccountManageTest extends AppTest {

	/** Signs in by phone code, the way the sign-up screens do (these accounts' e-mail and password change under the tests). */
	void signInByPhone(String phone) throws Exception {
		// One holder is reused for the first two steps; each waits only for a non-null result map
		// and ignores the ok flag.
		AtomicReference<Map<String, Object>> step = new AtomicReference<>();
		// Step 1 of 3: ask for a code to be sent to the phone; the two zeros are passed as they
		// stand.
		UserInfoManager.inst().requestSendPhoneCertiNo(app, phone, 0, 0, (ok, ret) -> step.set(ret));
		waitFor("code sent", () -> step.get() != null);
		// Cleared so the next wait does not end on the answer from the step before.
		step.set(null);
		// Step 2: the code sent in step 1 is read back under the "phone:" key and checked.
		UserInfoManager.inst().requestCheckCertiNo(app, lastCode("phone:" + phone), phone, (ok, ret) -> step.set(ret));
		waitFor("code checked", () -> step.get() != null);
		AtomicReference<DontalkAPIResponse> res = new AtomicReference<>();
		// Step 3: login on the checked code, then onSignIn records the returned response as the
		// signed-in user.
		UserInfoManager.inst().requestDontalkPhoneNoLoginOnCerti(app, phone, (ok, r) -> res.set(r));
		waitFor("signed in", () -> res.get() != null);
		UserInfoManager.inst().onSignIn(app, res.get(), false);
	}

	static View manageView(DontalkAccountManageActivity a) {
		View v = fragmentView(a, "DontalkAccountManageFragment");
		// The id field is filled only once the account has loaded, so waiting for non-empty text
		// makes the returned view ready for clicks.
		waitFor("account shown", () -> ((TextView) v.findViewById(R.id.tv_dontalk_account_manage_view_id)).getText().length() > 0);
		return v;
	}

	@Test
	public void emailIdIsChangedWithACodeSentToTheNewAddress() throws Exception {
		signInByPhone("12025550129");
		DontalkAccountManageActivity a = Robolectric.buildActivity(DontalkAccountManageActivity.class).setup().get();
		View manage = manageView(a);
		click(manage.findViewById(R.id.tv_dontalk_account_manage_view_account_change));

		String email = "rei" + System.nanoTime() % 100000000 + "@dontalk.example";
		View check = fragmentView(a, "DontalkAccountAvailableEmailCheckFragment");
		((EditText) check.findViewById(R.id.et_dontalk_account_available_email_check_view_email_edit)).setText(email);
		click(check.findViewById(R.id.tv_dontalk_account_available_email_check_view_ok_btn));
		click(fragmentView(a, "DontalkSignUpEmailConfirmFragment").findViewById(R.id.tv_dontalk_signup_dontalk_account_login_forgot_password_email_confirm_view_ok_btn));
		View certi = fragmentView(a, "DontalkSignUpEmailCertiFragment");
		((EditText) certi.findViewById(R.id.et_dontalk_signup_dontalk_account_login_forgot_password_email_certi_view_certi_edit)).setText(lastCode("mail:" + email));
		click(certi.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_forgot_password_email_certi_view_ok_btn));

		// Polls the manage view held from before the flow, which shows the new id only after the
		// change has gone through.
		waitFor("the new id shown", () -> email.equals(((TextView) manage.findViewById(R.id.tv_dontalk_account_manage_view_id)).getText().toString()));
		assertEquals(email, UserInfoManager.inst().getMyUserInfo().getUserAccount());
		// After a successful change the e-mail check fragment has been removed.
		assertEquals(null, a.getSupportFragmentManager().findFragmentByTag("DontalkAccountAvailableEmailCheckFragment"));
	}

	@Test
	public void passwordIsChangedAfterTheEmailCode() throws Exception {
		signInByPhone("12025550130");
		DontalkAccountManageActivity a = Robolectric.buildActivity(DontalkAccountManageActivity.class).setup().get();
		click(manageView(a).findViewById(R.id.tv_dontalk_account_manage_view_password_change));
		// The password flow starts at e-mail confirmation, skipping the address form used for an
		// id change.
		click(fragmentView(a, "DontalkSignUpEmailConfirmFragment").findViewById(R.id.tv_dontalk_signup_dontalk_account_login_forgot_password_email_confirm_view_ok_btn));
		View certi = fragmentView(a, "DontalkSignUpEmailCertiFragment");
		((EditText) certi.findViewById(R.id.et_dontalk_signup_dontalk_account_login_forgot_password_email_certi_view_certi_edit)).setText(lastCode("mail:suki@dontalk.example"));
		click(certi.findViewById(R.id.tv_dontalk_signup_dontalk_account_login_forgot_password_email_certi_view_ok_btn));

		// At most six digits after "suki", so the new password differs between runs.
		String password = "suki" + System.nanoTime() % 1000000;
		View change = fragmentView(a, "DontalkSignUpPasswordChangeFragment");
		((EditText) change.findViewById(R.id.et_dontalk_signup_dontalk_account_password_change_view_password_edit)).setText(password);
		((EditText) change.findViewById(R.id.et_dontalk_signup_dontalk_account_password_change_view_password_confirm_edit)).setText(password);
		click(change.findViewById(R.id.tv_dontalk_signup_dontalk_account_password_change_view_ok_btn));
		// The flow is done once the password-change fragment is gone.
		waitFor("back at account management", () -> a.getSupportFragmentManager().findFragmentByTag("DontalkSignUpPasswordChangeFragment") == null);

		AtomicReference<Map<String, Object>> check = new AtomicReference<>();
		// Checks the new password directly with the server rather than through the screens; the
		// null argument is passed as it stands.
		UserInfoManager.inst().requestCertiLoginCheck(app, "suki@dontalk.example", password, null, (ok, ret) -> check.set(ret));
		waitFor("login check", () -> check.get() != null);
		// The server's msg is used as the failure text, and ret must be exactly Boolean.TRUE.
		assertTrue(String.valueOf(check.get().get("msg")), Boolean.TRUE.equals(check.get().get("ret")));
	}
}
