/*
 * Shows the terms fragment in registration mode. Once the terms are accepted, it starts
 * MakeSubAccountActivity for a result. Its own result mirrors that activity's: OK only when it
 * returned RESULT_OK and CANCELED otherwise. It also returns CANCELED when the terms are cancelled
 * or back is pressed with at most one back-stack entry.
 */
package com.melrevik.dontalk2.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.MakeSubAccountActivity;

/**
 * 서브 계정 추가 (내 프로필 > 서브 계정 추가, request 1710)
 * 새 계정의 약관 동의 (TERMS_AGREEMENT_MODE_REGISTRATION) 후 MakeSubAccountActivity 에서 계정을 만든다.
 */
public class DontalkAccountRegisterActivity extends BaseFragmentActivity {
	private static final int REQUEST_MAKE_SUB_ACCOUNT = 1711;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the FragmentManager restores the terms fragment without its callback,
		// so the callback is set again on the fragment found by tag.
		if (savedInstanceState == null) {
			loadTermsFragment();
		} else {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("DontalkSignUpTermsFragment");
			if (fragment instanceof DontalkSignUpTermsFragment) {
				((DontalkSignUpTermsFragment) fragment).setOnTermsAgreementCallback(mTermsAgreementCallback);
			}
		}
	}

	void loadTermsFragment() {
		DontalkSignUpTermsFragment fragment = new DontalkSignUpTermsFragment();
		fragment.setTermsAgreementMode(DontalkSignUpTermsFragment.TERMS_AGREEMENT_MODE_REGISTRATION);
		fragment.setOnTermsAgreementCallback(mTermsAgreementCallback);

		// commitAllowingStateLoss lets the add go through even after state was saved, at the cost
		// of losing it if the activity is then killed.
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment, "DontalkSignUpTermsFragment")
				.addToBackStack("DontalkSignUpTermsFragment")
				.commitAllowingStateLoss();
	}

	DontalkSignUpTermsFragment.IOnTermsAgreement mTermsAgreementCallback = new DontalkSignUpTermsFragment.IOnTermsAgreement() {
		@Override
		public void onTermsAgreement() {
			Intent intent = new Intent(DontalkAccountRegisterActivity.this, MakeSubAccountActivity.class);
			startActivityForResult(intent, REQUEST_MAKE_SUB_ACCOUNT);
		}

		@Override
		public void onCancel() {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};

	@Override
	public void onBackPressed() {
		// 약관 화면 하나만 있으므로 뒤로 가면 닫는다
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_MAKE_SUB_ACCOUNT) {
			// Any result other than RESULT_OK is passed up as RESULT_CANCELED, and this activity
			// closes in both cases.
			setResult(resultCode == Activity.RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
			finish();
		}
	}
}
