/*
 * Screen that lets the user see and manage the PCs linked to their account. On creation, the
 * user's id type picks one of four account modes. Only the verified mode fetches the PC lists from
 * the server. initViews then shows or hides each layout for the current mode, using the cached
 * login list, authorised list and login-alarm flag. Each server call shows the progress bar, and
 * its callback stores the returned lists and flag and re-renders through initViews, doing nothing
 * once the activity is destroyed. Account actions open DontalkAccountManageActivity for a result,
 * and PC details open in fragments stacked over the content, which the back button pops first.
 */
package com.melrevik.dontalk2.pcmanage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.authentication.DontalkAccountManageActivity;
import com.melrevik.dontalk2.domains.DontalkAPIPCMangeResponse;
import com.melrevik.dontalk2.domains.PCInfo;
import com.melrevik.dontalk2.fragments.PCAuthCodeFragment;
import com.melrevik.dontalk2.fragments.PCAuthManageFragment;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.List;

public class PCManageActivity extends BaseFragmentActivity {
	public static final int MAX_REGISTERED_PC_COUNT = 5;

	/**
	 * Values for mCurrentAccountMode; initViews chooses which set of layouts to show by comparing
	 * against these.
	 */
	final static int ACCOUNT_MODE_VERIFIED = 0;
	final static int ACCOUNT_MODE_NOT_VERIFIED_EMAIL = 1;
	final static int ACCOUNT_MODE_NOT_LOGED_IN = 2;
	final static int ACCOUNT_MODE_SUBACCOUNT = 3;

	/**
	 * Request code for every launch of DontalkAccountManageActivity; onActivityResult re-renders
	 * when a result comes back with it.
	 */
	final static int ACTIVITY_ACCOUNT_LOGIN = 9000;

	View mTopMessageLayout;
	TextView mTopMessageTitle;
	TextView mTopMessageBody;

	// 0: verified account
	// 1: not verified email
	// 2: logged out
	// 3: sub account
	int mCurrentAccountMode = ACCOUNT_MODE_VERIFIED;

	View mTopLogOutLayout;
	View mTopLogOutIcon;
	TextView mTopLogOutText;
	View mTopLogOutButton;

	View mMenusLayout;
	View mProgressBar;

	View mCheckVerifyLayout;
	TextView mCheckVerifyButton;

	View mSubAccountWarnningLayout;

	TextView mAccountChangeButton;
	View mAccountRegistButton;
	View mLoginButton;

	/**
	 * Lists from the last successful server response, null until one arrives; initViews treats
	 * null the same as an empty list.
	 */
	List<PCInfo> mLogInPCList;
	List<PCInfo> mAuthPCList;
	/**
	 * Login-alarm state as last reported by the server; the checkbox image follows it, and the
	 * alarm listener sends its negation.
	 */
	boolean mLogInAlarmCheck = false;

	/**
	 * Set in onDestroy; every asynchronous callback checks it first, so a response arriving after
	 * the activity is gone does not touch its views.
	 */
	boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dontalk_pcmanage_view);

		mTopMessageLayout = findViewById(R.id.ll_dontalk_pcmanage_top_message);
		mTopMessageTitle = (TextView) mTopMessageLayout.findViewById(R.id.tv_dontalk_pcmanage_top_message_title);
		mTopMessageBody = (TextView) mTopMessageLayout.findViewById(R.id.tv_dontalk_pcmanage_top_message_body);

		mTopLogOutLayout = findViewById(R.id.ll_dontalk_pcmanage_top_logout);
		mTopLogOutIcon = (View) mTopLogOutLayout.findViewById(R.id.v_dontalk_pcmanage_top_logout_icon);
		mTopLogOutText = (TextView) mTopLogOutLayout.findViewById(R.id.tv_dontalk_pcmanage_top_logout_message);
		mTopLogOutButton = (View) mTopLogOutLayout.findViewById(R.id.tv_dontalk_pcmanage_top_logout_btn);

		mMenusLayout = findViewById(R.id.ll_dontalk_pcmanage_menus);
		// These rows live inside the menus layout, which initViews shows only for a verified
		// account with at least one PC in either list.
		mMenusLayout.findViewById(R.id.rl_dontalk_pcmanage_menus_check_verify_num).setOnClickListener(mCheckVerifyNumListener);
		mMenusLayout.findViewById(R.id.rl_dontalk_pcmanage_menus_check_unverify).setOnClickListener(mUnVerifyListener);
		mMenusLayout.findViewById(R.id.iv_dontalk_pcmanage_menus_login_alarm).setOnClickListener(mLoginAlarmListener);

		mCheckVerifyLayout = findViewById(R.id.ll_dontalk_pcmanage_check_verify);
		mCheckVerifyButton = (TextView) mCheckVerifyLayout.findViewById(R.id.tv_dontalk_pcmanage_check_verify_btn);

		mSubAccountWarnningLayout = findViewById(R.id.ll_dontalk_pcmanage_subaccount_warnning);

		mAccountRegistButton = findViewById(R.id.tv_dontalk_pcmanage_account_regist);
		mAccountRegistButton.setOnClickListener(mAccountRegistListener);

		mLoginButton = findViewById(R.id.tv_dontalk_pcmanage_login);
		mLoginButton.setOnClickListener(mLogInListener);

		mAccountChangeButton = (TextView) findViewById(R.id.tv_dontalk_pcmanage_account_change);
		mAccountChangeButton.setOnClickListener(mAccountChangeListener);

		// Underline and bold cover the whole label, from 0 to its length, so the change-account
		// text reads as a link.
		SpannableStringBuilder span = new SpannableStringBuilder(mAccountChangeButton.getText());
		span.setSpan(new UnderlineSpan(), 0, mAccountChangeButton.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, mAccountChangeButton.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		mAccountChangeButton.setText(span);

		((TextView) findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_settings_pc_management));
		View backBtn = findViewById(R.id.view_dontalk_title_bar_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mProgressBar = findViewById(R.id.custom_progressbar);

		// The id type maps to a mode: 2 is a sub account, 3 is not logged in, 1 with a temp
		// account is an unverified email, and anything else counts as verified.
		final UserInfo mineInfo = UserInfoManager.inst().getMyUserInfo();

		if (mineInfo.getIdType() == 2) {
			mCurrentAccountMode = ACCOUNT_MODE_SUBACCOUNT;
			initViews();
		}
		else if (mineInfo.getIdType() == 3) {
			mCurrentAccountMode = ACCOUNT_MODE_NOT_LOGED_IN;
			initViews();
		}
		else if (mineInfo.getIdType() == 1 && mineInfo.isTempAccount()) {
			// No initViews call here; the progress bar stays hidden, so onResume, which runs right
			// after onCreate, renders this mode.
			mCurrentAccountMode = ACCOUNT_MODE_NOT_VERIFIED_EMAIL;
		}
		else {
			// Verified accounts need the PC lists first; the progress bar shown by this call makes
			// onResume skip rendering until the response arrives.
			getPCAccountAndUpdateViews();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A visible progress bar means a request is pending whose callback will call initViews, so
		// rendering now would show the lists before they arrive. Otherwise, returning from the
		// fragments or another screen re-renders from the cached lists.
		if (mProgressBar != null && mProgressBar.getVisibility() != View.VISIBLE) {
			initViews();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// Fragments added over the content are on the back stack, so back closes the top one
		// before the activity finishes.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Re-renders for any result code, since the account screen may have changed the login;
		// only the mode is re-read, and the PC lists stay cached.
		if (requestCode == ACTIVITY_ACCOUNT_LOGIN) {
			initViews();
		}
	}

	/**
	 * Rebuilds the screen on each call. It re-reads the user's id type into mCurrentAccountMode,
	 * then each branch sets the visibility of every layout and button, so no branch depends on
	 * what an earlier call left visible. It runs after every state change: server responses,
	 * fragment updates, account results and resume.
	 */
	void initViews() {
		final UserInfo mineInfo = UserInfoManager.inst().getMyUserInfo();

		mCurrentAccountMode = ACCOUNT_MODE_VERIFIED;
		if (mineInfo.getIdType() == 2) {
			mCurrentAccountMode = ACCOUNT_MODE_SUBACCOUNT;
		}
		else if (mineInfo.getIdType() == 3) {
			mCurrentAccountMode = ACCOUNT_MODE_NOT_LOGED_IN;
		}
		else if (mineInfo.getIdType() == 1 && mineInfo.isTempAccount()) {
			mCurrentAccountMode = ACCOUNT_MODE_NOT_VERIFIED_EMAIL;
		}

		// White is the default; the branches with no PC list to show switch to gray afterwards.
		setCustomBackground(R.drawable.dontalk_white_background);

		if (mCurrentAccountMode == ACCOUNT_MODE_VERIFIED) {
			// One PC in either list is enough to show the management menus; with both lists null
			// or empty, the recommendation and the verification panel appear instead.
			if ((mAuthPCList != null && mAuthPCList.size() != 0) || (mLogInPCList != null && mLogInPCList.size() != 0)) {
				mTopMessageLayout.setVisibility(View.GONE);
				mMenusLayout.setVisibility(View.VISIBLE);
				mCheckVerifyLayout.setVisibility(View.GONE);
				mSubAccountWarnningLayout.setVisibility(View.GONE);

				mLoginButton.setVisibility(View.GONE);
				mTopLogOutLayout.setVisibility(View.VISIBLE);
				mAccountRegistButton.setVisibility(View.GONE);
				mAccountChangeButton.setVisibility(View.GONE);

				ImageView walkaround = (ImageView) mMenusLayout.findViewById(R.id.iv_dontalk_pcmanage_menus_login_alarm);
				// checkbox2 marks the alarm as on, checkbox1 as off.
				if (mLogInAlarmCheck) {
					walkaround.setImageResource(R.drawable.popup_over_checkbox2);
				}
				else {
					walkaround.setImageResource(R.drawable.popup_over_checkbox1);
				}

				// Only the first logged-in PC is shown and offered for logout.
				if (mLogInPCList != null && mLogInPCList.size() > 0) {
					final PCInfo info = mLogInPCList.get(0);
					String pcName = info.getPcname();
					if (pcName == null) pcName = "";

					mTopLogOutIcon.setBackgroundResource(R.drawable.more_ic_pc_01);
					mTopLogOutText.setTextColor(getResources().getColor(R.color.dontalk_pcmanagement_registered_pc_message_color));

					String format = String.format(getString(R.string.dontalk_settings_pc_management_logout_format), pcName);
					SpannableStringBuilder span = new SpannableStringBuilder(format);
					// Colours the last place the name appears in the formatted text. For example,
					// if the text were "Logged in on Home" with name "Home", startPos is 13 and
					// the span covers 13 to 17.
					int startPos = format.lastIndexOf(pcName);
					int length = pcName.length();

					span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dontalk_pcmanagement_registered_pc_color)), startPos, startPos + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					mTopLogOutText.setText(span);
					mTopLogOutButton.setVisibility(View.VISIBLE);

					// The listener captures this PC and is replaced on each render, so it refers
					// to the PC currently shown.
					mTopLogOutButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!Global.canClick()) return;
							final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(PCManageActivity.this);
							dialog.makeType6(getString(R.string.dontalk_settings_pc_management_logout_warnning), null, getString(R.string.cancel), getString(R.string.ok), new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
								@Override
								public void onClick(View v) {
									// The dialog can still be clicked after the activity is
									// destroyed, so the destroyed check comes before touching the
									// progress bar.
									if (mDestroyed) return;

									if (dialog != null) dialog.dismiss();
									mProgressBar.setVisibility(View.VISIBLE);
									UserInfoManager.inst().requestPCDontalkLogout(PCManageActivity.this, info.getPcidx(), new Global.ResponseWithDontalkAPIPCMangeResponse() {
										@Override
										public void onResult(boolean success, DontalkAPIPCMangeResponse response) {
											if (mDestroyed) return;
											mProgressBar.setVisibility(View.GONE);
											// On failure only the progress bar is hidden, and the
											// screen keeps its previous state.
											if (success) {
												mLogInPCList = response.loginPC;
												mAuthPCList = response.authPC;
												mLogInAlarmCheck = response.loginAlarm;
												initViews();
											}
										}
									});
								}
							});
							dialog.show();
						}
					});
				}
				else {
					// Verified account with authorised PCs but none logged in: a different icon, a
					// no-PC message and no logout button.
					mTopLogOutIcon.setBackgroundResource(R.drawable.more_ic_pc_02);
					mTopLogOutText.setText(getString(R.string.dontalk_settings_pc_management_logout_nopc));
					mTopLogOutText.setTextColor(getResources().getColor(R.color.dontalk_pcmanagement_not_registered_color));
					mTopLogOutButton.setVisibility(View.GONE);
				}
			}
			else {
				mTopMessageLayout.setVisibility(View.VISIBLE);
				mTopMessageTitle.setVisibility(View.VISIBLE);
				mTopMessageBody.setVisibility(View.VISIBLE);
				mTopMessageTitle.setText(getString(R.string.dontalk_settings_pc_management_recommend_title));
				mTopMessageBody.setText(getString(R.string.dontalk_settings_pc_management_recommend_msg));
				mMenusLayout.setVisibility(View.GONE);
				mCheckVerifyLayout.setVisibility(View.VISIBLE);
				mSubAccountWarnningLayout.setVisibility(View.GONE);

				mLoginButton.setVisibility(View.GONE);
				mTopLogOutLayout.setVisibility(View.GONE);
				mAccountRegistButton.setVisibility(View.GONE);
				mAccountChangeButton.setVisibility(View.GONE);

				TextView email = (TextView) mCheckVerifyLayout.findViewById(R.id.tv_dontalk_pcmanage_check_verify_email);
				email.setText(mineInfo.getUserAccount());
				mCheckVerifyButton.setText(R.string.dontalk_settings_pc_management_confirm_verify_num);
				// In this branch the verify button requests an auth code, while the
				// unverified-email branch rebinds the same button to open the account screen. That
				// is why its listener is reassigned on every render.
				mCheckVerifyButton.setOnClickListener(mCheckVerifyNumListener);
				setCustomBackground(R.drawable.dontalk_gray_background);
			}
		}
		else if (mCurrentAccountMode == ACCOUNT_MODE_SUBACCOUNT) {
			mTopMessageLayout.setVisibility(View.VISIBLE);
			mTopMessageTitle.setVisibility(View.VISIBLE);
			mTopMessageBody.setVisibility(View.VISIBLE);
			mTopMessageTitle.setText(getString(R.string.dontalk_settings_pc_management_recommend_title));
			mTopMessageBody.setText(getString(R.string.dontalk_settings_pc_management_recommend_msg));
			mMenusLayout.setVisibility(View.GONE);
			mCheckVerifyLayout.setVisibility(View.GONE);
			mSubAccountWarnningLayout.setVisibility(View.VISIBLE);

			mLoginButton.setVisibility(View.GONE);
			mTopLogOutLayout.setVisibility(View.GONE);
			mAccountRegistButton.setVisibility(View.GONE);
			mAccountChangeButton.setVisibility(View.GONE);

			// The sub-account branch keeps the white background set above.
			ImageView walkaround = (ImageView) mSubAccountWarnningLayout.findViewById(R.id.iv_dontalk_pcmanage_subaccount_warnning_icon);
			DontalkTheme.setImage(this, walkaround, "no_friend");
		}
		else if (mCurrentAccountMode == ACCOUNT_MODE_NOT_LOGED_IN) {
			mTopMessageLayout.setVisibility(View.VISIBLE);
			mTopMessageTitle.setVisibility(View.VISIBLE);
			mTopMessageBody.setVisibility(View.VISIBLE);
			mTopMessageTitle.setText(getString(R.string.dontalk_settings_pc_management_recommend_title));
			mTopMessageBody.setText(getString(R.string.dontalk_settings_pc_management_recommend_msg));
			setCustomBackground(R.drawable.dontalk_gray_background);
			mMenusLayout.setVisibility(View.GONE);
			mCheckVerifyLayout.setVisibility(View.GONE);
			mSubAccountWarnningLayout.setVisibility(View.GONE);

			// Only the not-logged-in mode shows the login and register buttons.
			mLoginButton.setVisibility(View.VISIBLE);
			mTopLogOutLayout.setVisibility(View.GONE);
			mAccountRegistButton.setVisibility(View.VISIBLE);
			mAccountChangeButton.setVisibility(View.GONE);
		}
		else if (mCurrentAccountMode == ACCOUNT_MODE_NOT_VERIFIED_EMAIL) {
			mTopMessageLayout.setVisibility(View.VISIBLE);
			// The title is hidden here and made visible again by the other branches that use the
			// top message.
			mTopMessageTitle.setVisibility(View.GONE);
			mTopMessageBody.setVisibility(View.VISIBLE);
			mTopMessageBody.setText(getString(R.string.dontalk_settings_pc_management_not_verified_email_msg));
			setCustomBackground(R.drawable.dontalk_gray_background);
			mMenusLayout.setVisibility(View.GONE);
			mCheckVerifyLayout.setVisibility(View.VISIBLE);
			TextView email = (TextView) mCheckVerifyLayout.findViewById(R.id.tv_dontalk_pcmanage_check_verify_email);
			email.setText(mineInfo.getUserAccount());
			mCheckVerifyButton.setText(R.string.dontalk_settings_pc_management_request_verify_mail);
			mCheckVerifyButton.setOnClickListener(mEmailVerifyListener);
			mSubAccountWarnningLayout.setVisibility(View.GONE);

			mLoginButton.setVisibility(View.GONE);
			mTopLogOutLayout.setVisibility(View.GONE);
			mAccountRegistButton.setVisibility(View.GONE);
			// Only this mode offers switching accounts.
			mAccountChangeButton.setVisibility(View.VISIBLE);
		}
	}

	void setCustomBackground(int id) {
		findViewById(R.id.sv_dontalk_pcmanage_background).setBackgroundResource(id);
	}

	/**
	 * Requests a PC auth code. The cached lists and alarm flag are stored and re-rendered before
	 * success is checked. Then either a PCAuthCodeFragment shows the code, or an error dialog
	 * appears.
	 */
	View.OnClickListener mCheckVerifyNumListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick()) return;
			mProgressBar.setVisibility(View.VISIBLE);
			UserInfoManager.inst().requestGetPCAuthCode(PCManageActivity.this, new Global.ResponseWithDontalkAPIPCMangeResponse() {
				@Override
				public void onResult(boolean success, DontalkAPIPCMangeResponse response) {
					if (mDestroyed) return;
					mProgressBar.setVisibility(View.GONE);
					mLogInPCList = response.loginPC;
					mAuthPCList = response.authPC;
					mLogInAlarmCheck = response.loginAlarm;
					initViews();

					if (success) {
						String authCode = response.authCode;
						PCAuthCodeFragment fragment = new PCAuthCodeFragment();
						fragment.setAuthCode(authCode);
						// commitAllowingStateLoss lets the transaction go through even after the
						// activity state has been saved, where commit would throw; the fragment
						// may then be lost if the activity is restored.
						getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
								.addToBackStack("PCAuthCodeFragment")
								.commitAllowingStateLoss();
					}
					else {
						String message = getString(R.string.dontalk_settings_pc_management_confirm_code_error1);
						DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(PCManageActivity.this);
						dialog.makeType5(message, null, null);
						dialog.show();
					}
				}
			});
		}
	};

	/**
	 * Opens the authorised-PC list over the content; the fragment reports updated lists through
	 * this listener, which stores them and re-renders.
	 */
	View.OnClickListener mUnVerifyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick()) return;
			PCAuthManageFragment fragment = new PCAuthManageFragment();
			fragment.setPCInfos(mAuthPCList);
			fragment.setOnPCAccountInfoListener(new PCAuthManageFragment.IOnPCAccountInfoListener() {
				@Override
				public void onPCAccountInfoUpdated(List<PCInfo> loginPcList, List<PCInfo> authPcList, Boolean loginAlarm) {
					if (mDestroyed) return;
					mLogInPCList = loginPcList;
					mAuthPCList = authPcList;
					mLogInAlarmCheck = loginAlarm;

					initViews();
				}
			});
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
					.addToBackStack("PCAuthManageFragment")
					.commitAllowingStateLoss();
		}
	};

	/**
	 * Asks the server to flip the alarm; the checkbox changes only once a successful response
	 * carries the new value back.
	 */
	View.OnClickListener mLoginAlarmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick()) return;
			mProgressBar.setVisibility(View.VISIBLE);
			UserInfoManager.inst().requestSetPCLoginAlarm(PCManageActivity.this, !mLogInAlarmCheck, new Global.ResponseWithDontalkAPIPCMangeResponse() {
				@Override
				public void onResult(boolean success, DontalkAPIPCMangeResponse response) {
					if (mDestroyed) return;
					mProgressBar.setVisibility(View.GONE);
					if (success) {
						mLogInPCList = response.loginPC;
						mAuthPCList = response.authPC;
						mLogInAlarmCheck = response.loginAlarm;
						initViews();
					}
				}
			});
		}
	};

	/**
	 * Each account action opens DontalkAccountManageActivity for a result with
	 * ACTIVITY_ACCOUNT_LOGIN, and the extras tell that screen where to start. Register sets only
	 * start_with_account_register, without from_pc_manage.
	 */
	View.OnClickListener mAccountRegistListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick()) return;
			Intent intent = new Intent(PCManageActivity.this, DontalkAccountManageActivity.class);
			intent.putExtra("start_with_account_register", true);
			startActivityForResult(intent, ACTIVITY_ACCOUNT_LOGIN);
		}
	};

	View.OnClickListener mLogInListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick()) return;
			Intent intent = new Intent(PCManageActivity.this, DontalkAccountManageActivity.class);
			intent.putExtra("from_pc_manage", true);
			startActivityForResult(intent, ACTIVITY_ACCOUNT_LOGIN);
		}
	};

	/**
	 * Sends the same extras as the login listener; it is bound to the verify button only in the
	 * unverified-email mode.
	 */
	View.OnClickListener mEmailVerifyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick()) return;
			Intent intent = new Intent(PCManageActivity.this, DontalkAccountManageActivity.class);
			intent.putExtra("from_pc_manage", true);
			startActivityForResult(intent, ACTIVITY_ACCOUNT_LOGIN);
		}
	};

	/**
	 * Adds start_with_account_change on top of from_pc_manage.
	 */
	View.OnClickListener mAccountChangeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick()) return;
			Intent intent = new Intent(PCManageActivity.this, DontalkAccountManageActivity.class);
			intent.putExtra("from_pc_manage", true);
			intent.putExtra("start_with_account_change", true);
			startActivityForResult(intent, ACTIVITY_ACCOUNT_LOGIN);
		}
	};

	/**
	 * Initial fetch for a verified account. On failure the lists stay as they were, initViews is
	 * not called here, and only the progress bar is hidden.
	 */
	void getPCAccountAndUpdateViews() {
		mProgressBar.setVisibility(View.VISIBLE);
		UserInfoManager.inst().requestGetPCAccount(PCManageActivity.this, new Global.ResponseWithDontalkAPIPCMangeResponse() {
			@Override
			public void onResult(boolean success, DontalkAPIPCMangeResponse response) {
				if (mDestroyed) return;
				mProgressBar.setVisibility(View.GONE);
				if (success) {
					mLogInPCList = response.loginPC;
					mAuthPCList = response.authPC;
					mLogInAlarmCheck = response.loginAlarm;
					initViews();
				}
			}
		});
	}
}
