/*
 * Shows account screens according to the signed-in user's idType: type 3 gets the login view,
 * optionally with registration on top of it, and every other type gets the manage view. From
 * login, the user can go into registration (mode 2) or password recovery (mode 0). Each of these
 * flows runs the same chain of email check, email confirm, email certification and password
 * change, and each step is added over android.R.id.content under its own back stack tag. Control
 * moves forward through callbacks: each show method wires a callback whose success opens the next
 * step. mFlowMode and mFlowUserId are saved so that, after recreation, onCreate can reattach
 * callbacks to the fragments it finds by tag.
 */
package com.melrevik.dontalk2.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.userobject.UserInfoManager;

/**
 * 계정 관리 (설정 > 계정, 내 프로필, PC 관리)
 * - Dontalk 계정 (idType 0, 1), 서브 계정 (idType 2): DontalkAccountManageFragment
 * - 전화번호로만 가입한 사용자 (idType 3): Dontalk 계정 로그인 / 등록
 */
public class DontalkAccountManageActivity extends BaseFragmentActivity {
	/**
	 * Read from intent extras in onCreate. The first two are passed to the manage fragment; the
	 * third makes a type-3 user go straight to registration above the login screen.
	 */
	boolean mIsFromPCManage = false;
	boolean mIsStartWithAccountChange = false;
	boolean mIsStartWithAccountRegister = false;
	/**
	 * Mode of the running email flow, 0 for recovery and 2 for registration. It is set by the show
	 * methods and saved, so restored email check and password change fragments get callbacks with
	 * the right mode.
	 */
	int mFlowMode = 0;
	/**
	 * User id from the confirm step, kept so a restored certification fragment's callback can
	 * still pass it on to the password change step.
	 */
	String mFlowUserId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mIsFromPCManage = intent.getBooleanExtra("from_pc_manage", false);
		mIsStartWithAccountChange = intent.getBooleanExtra("start_with_account_change", false);
		mIsStartWithAccountRegister = intent.getBooleanExtra("start_with_account_register", false);

		FragmentManager fm = getSupportFragmentManager();

		if (savedInstanceState != null) {
			// 다시 만들어진 경우 남아있는 Fragment 에 콜백만 다시 연결
			mFlowMode = savedInstanceState.getInt("flow_mode", 0);
			// Both values are read before any callback is rebuilt because the email check,
			// certification and password change callbacks capture them.
			mFlowUserId = savedInstanceState.getString("flow_user_id");
			Fragment manageFragment = fm.findFragmentByTag("DontalkAccountManageFragment");
			if (manageFragment instanceof DontalkAccountManageFragment) {
				setManageFragmentCallback((DontalkAccountManageFragment) manageFragment);
			}
			Fragment loginFragment = fm.findFragmentByTag("DontalkSignUpDontalkAccountLoginFragment");
			if (loginFragment instanceof DontalkSignUpDontalkAccountLoginFragment) {
				setLoginFragmentCallback((DontalkSignUpDontalkAccountLoginFragment) loginFragment);
			}
			Fragment emailCheckFragment = fm.findFragmentByTag("DontalkAccountAvailableEmailCheckFragment");
			if (emailCheckFragment instanceof DontalkAccountAvailableEmailCheckFragment) {
				setEmailCheckFragmentCallback((DontalkAccountAvailableEmailCheckFragment) emailCheckFragment, mFlowMode);
			}
			Fragment emailConfirmFragment = fm.findFragmentByTag("DontalkSignUpEmailConfirmFragment");
			if (emailConfirmFragment instanceof DontalkSignUpEmailConfirmFragment) {
				setEmailConfirmFragmentCallback((DontalkSignUpEmailConfirmFragment) emailConfirmFragment);
			}
			Fragment emailCertiFragment = fm.findFragmentByTag("DontalkSignUpEmailCertiFragment");
			if (emailCertiFragment instanceof DontalkSignUpEmailCertiFragment) {
				setEmailCertiFragmentCallback((DontalkSignUpEmailCertiFragment) emailCertiFragment, mFlowUserId);
			}
			Fragment passwordChangeFragment = fm.findFragmentByTag("DontalkSignUpPasswordChangeFragment");
			if (passwordChangeFragment instanceof DontalkSignUpPasswordChangeFragment) {
				// Same mapping as in setEmailCertiFragmentCallback: registration mode 2 becomes
				// password mode 1, and recovery mode 0 stays 0.
				setPasswordChangeFragmentCallback((DontalkSignUpPasswordChangeFragment) passwordChangeFragment, mFlowMode == 2 ? 1 : 0);
			}
			// Returning here keeps the fresh-start branch below from adding a second copy of the
			// first screen on top of the restored ones.
			return;
		}

		if (UserInfoManager.inst().getMyUserInfo().getIdType() == 3) {
			// Dontalk 계정이 없음
			showDontalkLoginView();

			// Registration is pushed on the back stack above the login view, so pressing back from
			// it returns to login.
			if (mIsStartWithAccountRegister) {
				showAccountRegisterView();
			}
		} else {
			showAccountManageView();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("flow_mode", mFlowMode);
		outState.putString("flow_user_id", mFlowUserId);
	}

	/**
	 * The mode is captured in the callback rather than read from mFlowMode later, so each email
	 * check screen continues with the mode it was created with. onFail does nothing and leaves the
	 * user on that screen.
	 */
	private void setEmailCheckFragmentCallback(DontalkAccountAvailableEmailCheckFragment fragment, final int mode) {
		fragment.setIOnDontalkAccountAvailableEmailCheckFragmentCallback(new DontalkAccountAvailableEmailCheckFragment.IOnDontalkAccountAvailableEmailCheckFragmentCallback() {
			@Override
			public void onComplete(String email) {
				showEmailConfirmView(email, mode);
			}

			@Override
			public void onFail() {
			}
		});
	}

	private void showAccountManageView() {
		DontalkAccountManageFragment fragment = new DontalkAccountManageFragment();
		fragment.setIsFromPCManage(mIsFromPCManage);
		fragment.setIsStartWithDontalkAccountChange(mIsStartWithAccountChange);
		setManageFragmentCallback(fragment);

		// Added with commit and no back stack entry, so this is the root screen, and its cancel
		// finishes the activity.
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment, "DontalkAccountManageFragment")
				.commit();
	}

	private void setManageFragmentCallback(DontalkAccountManageFragment fragment) {
		fragment.setIOnDontalkAccountManageFragment(new DontalkAccountManageFragment.IOnDontalkAccountManageFragment() {
			@Override
			public void onCancel() {
				finish();
			}
		});
	}

	private void showDontalkLoginView() {
		DontalkSignUpDontalkAccountLoginFragment fragment = new DontalkSignUpDontalkAccountLoginFragment();
		fragment.setViewMode(DontalkSignUpDontalkAccountLoginFragment.MODE_PROFILE_MANAGE);
		setLoginFragmentCallback(fragment);

		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment, "DontalkSignUpDontalkAccountLoginFragment")
				.commit();
	}

	/**
	 * Login success returns RESULT_OK to the caller, while cancel finishes with the default
	 * result.
	 */
	private void setLoginFragmentCallback(DontalkSignUpDontalkAccountLoginFragment fragment) {
		fragment.setIOnDontalkSignUpDontalkAccountLoginFragmentCallback(
				new DontalkSignUpDontalkAccountLoginFragment.IOnDontalkSignUpDontalkAccountLoginFragmentCallback() {
					@Override
					public void onLoginComplete() {
						setResult(Activity.RESULT_OK);
						finish();
					}

					@Override
					public void onCancel() {
						finish();
					}

					@Override
					public void onMoveAccountRegister() {
						showAccountRegisterView();
					}

					@Override
					public void onForgotPassword() {
						showForgotPasswordView();
					}
				});
	}

	// ***** Dontalk 계정 등록: 이메일 입력 > 인증 메일 > 인증 코드 > 비밀번호 설정 ***** //
	private void showAccountRegisterView() {
		DontalkAccountAvailableEmailCheckFragment fragment = new DontalkAccountAvailableEmailCheckFragment();
		fragment.setMode(2);
		mFlowMode = 2;
		setEmailCheckFragmentCallback(fragment, 2);

		// commitAllowingStateLoss lets the transaction go through even after onSaveInstanceState,
		// where commit would throw. The back stack name is what the password change callback pops
		// to unwind the whole flow.
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment, "DontalkAccountAvailableEmailCheckFragment")
				.addToBackStack("DontalkAccountAvailableEmailCheckFragment")
				.commitAllowingStateLoss();
	}

	// ***** 비밀번호 찾기: 이메일 확인 > 인증 메일 > 인증 코드 > 비밀번호 변경 ***** //
	private void showForgotPasswordView() {
		DontalkAccountAvailableEmailCheckFragment fragment = new DontalkAccountAvailableEmailCheckFragment();
		fragment.setMode(0);
		mFlowMode = 0;
		setEmailCheckFragmentCallback(fragment, 0);

		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment, "DontalkAccountAvailableEmailCheckFragment")
				.addToBackStack("DontalkAccountAvailableEmailCheckFragment")
				.commitAllowingStateLoss();
	}

	/**
	 * @param mode 0 : 비밀번호 찾기 / 2 : Dontalk 계정 등록
	 */
	private void showEmailConfirmView(String email, int mode) {
		// With no email the flow stops silently and the email check screen stays up.
		if (email == null || email.isEmpty()) {
			return;
		}

		DontalkSignUpEmailConfirmFragment fragment = new DontalkSignUpEmailConfirmFragment();
		fragment.setEmail(email);
		fragment.setMode(mode);
		setEmailConfirmFragmentCallback(fragment);

		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment, "DontalkSignUpEmailConfirmFragment")
				.addToBackStack("DontalkSignUpEmailConfirmFragment")
				.commitAllowingStateLoss();
	}

	private void setEmailConfirmFragmentCallback(DontalkSignUpEmailConfirmFragment fragment) {
		fragment.setIOnDontalkSignUpEmailConfirmFragmentCallback(new DontalkSignUpEmailConfirmFragment.IOnDontalkSignUpEmailConfirmFragmentCallback() {
			@Override
			public void onResult(boolean succeeded, String userId, int mode) {
				// On failure nothing happens and the confirm screen stays up.
				if (succeeded) {
					showEmailCertiView(userId, mode);
				}
			}
		});
	}

	private void showEmailCertiView(final String userId, int mode) {
		if (userId == null || userId.isEmpty()) {
			return;
		}

		DontalkSignUpEmailCertiFragment fragment = new DontalkSignUpEmailCertiFragment();
		fragment.setUserId(userId);
		fragment.setMode(mode);
		// Stored before the commit so a save right afterwards still records it for the restored
		// certification fragment.
		mFlowUserId = userId;
		setEmailCertiFragmentCallback(fragment, userId);

		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment, "DontalkSignUpEmailCertiFragment")
				.addToBackStack("DontalkSignUpEmailCertiFragment")
				.commitAllowingStateLoss();
	}

	/**
	 * The user id passed on comes from this captured parameter, not from the result string the
	 * fragment reports.
	 */
	private void setEmailCertiFragmentCallback(DontalkSignUpEmailCertiFragment fragment, final String userId) {
		fragment.setIOnDontalkSignUpEmailCertiFragmentCallback(new DontalkSignUpEmailCertiFragment.IOnDontalkSignUpEmailCertiFragmentCallback() {
			@Override
			public void onResule(boolean succeeded, String result, int mode) {
				if (succeeded) {
					// 0 : 비밀번호 찾기 (인증 코드와 함께 변경) / 2 : 등록한 계정의 비밀번호 설정
					showPasswordChangeView(userId, mode == 2 ? 1 : 0);
				}
			}
		});
	}

	private void showPasswordChangeView(String userId, final int mode) {
		DontalkSignUpPasswordChangeFragment fragment = new DontalkSignUpPasswordChangeFragment();
		fragment.setUserId(userId);
		fragment.setMode(mode);
		setPasswordChangeFragmentCallback(fragment, mode);

		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment, "DontalkSignUpPasswordChangeFragment")
				.addToBackStack("DontalkSignUpPasswordChangeFragment")
				.commitAllowingStateLoss();
	}

	private void setPasswordChangeFragmentCallback(DontalkSignUpPasswordChangeFragment fragment, final int mode) {
		fragment.setIOnDontalkSignUpPasswordChangeFragmentCallback(new DontalkSignUpPasswordChangeFragment.IOnDontalkSignUpPasswordChangeFragmentCallback() {
			@Override
			public void onResult(boolean succeeded) {
				// A failed change leaves the password screen up.
				if (!succeeded) {
					return;
				}

				// Mode 1 is registration. For recovery, popping the email check tag INCLUSIVE
				// removes that fragment and every later step, which leaves the login view that was
				// beneath it.
				if (mode == 1) {
					// Dontalk 계정 등록 완료
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					// 비밀번호 찾기 완료: 로그인 화면으로
					getSupportFragmentManager().popBackStack("DontalkAccountAvailableEmailCheckFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		});
	}
}
