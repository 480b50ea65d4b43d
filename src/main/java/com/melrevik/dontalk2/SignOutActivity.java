/*
 * Deletes the signed-in account after the user confirms in a dialog. The dialog's OK button sends
 * a dropOut command through RequestManager while a progress view is shown. On success
 * UserInfoManager signs out with the drop-out command value, and MainMenuActivity is started with
 * CLEAR_TOP before this screen finishes. mDestroyed is set in onDestroy and checked in both the
 * dialog callback and the network callback, so a late reply after the activity is gone touches no
 * views.
 */
package com.melrevik.dontalk2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 회원 탈퇴 (설정 > 탈퇴)
 */
public class SignOutActivity extends BaseFragmentActivity {

	View mProgressBar;
	View btnBack;
	TextView btnSignOut;
	boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dontalk_sign_out_view);

		mProgressBar = findViewById(R.id.custom_progressbar);

		((TextView) findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_sign_out_title));

		btnBack = findViewById(R.id.view_dontalk_title_bar_back);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(btnBackClickListener);

		btnSignOut = (TextView) findViewById(R.id.tv_dontalk_sign_out_view_ok_btn);
		btnSignOut.setOnClickListener(btnSignOutClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mDestroyed = true;
	}

	View.OnClickListener btnBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick())
				return;

			finish();
		}
	};

	View.OnClickListener btnSignOutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick())
				return;

			final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(SignOutActivity.this);
			dialog.makeType6(getString(R.string.dontalk_sign_out_confirm), null, getString(R.string.cancel), getString(R.string.ok),
					new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
						@Override
						public void onClick(View view) {
							if (dialog != null)
								dialog.dismiss();

							// The dialog can outlive the activity, so no request is started once
							// the activity is destroyed.
							if (mDestroyed)
								return;

							requestDropOut();
						}
					});
			dialog.show();
		}
	};

	private void requestDropOut() {
		mProgressBar.setVisibility(View.VISIBLE);

		requestDropOut(this, new RequestManager.Response2() {
			@Override
			public void onComplete(boolean success, Map<String, Object> ret) {
				if (mDestroyed)
					return;

				mProgressBar.setVisibility(View.GONE);

				// Both the success flag and Global.safeRet on the reply must pass. Otherwise the
				// server's msg is shown in a dialog when it is present and not empty. Any other
				// failure, including a null reply, shows a generic network error toast.
				if (success && Global.safeRet(ret)) {
					// UserInfoManager Sign Out
					UserInfoManager.inst().onSignOut(SignOutActivity.this, RequestManager.REQUSET_COMMAND_VALUE_DROPOUT);

					// showing Main Menu Activity
					Intent iMainMenuActivity = new Intent(SignOutActivity.this, MainMenuActivity.class);
					// If MainMenuActivity is already running in the task, CLEAR_TOP closes the
					// activities above it, including this one's parents, instead of stacking a new
					// menu on top.
					iMainMenuActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(iMainMenuActivity);
					finish();
				} else {
					if (ret != null && ret.get("msg") != null && !ret.get("msg").toString().isEmpty()) {
						DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(SignOutActivity.this);
						dialog.makeType5(ret.get("msg").toString(), null, null);
						dialog.show();
					} else {
						Toast.makeText(SignOutActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	// 탈퇴 요청
	private static void requestDropOut(Context context, RequestManager.Response2 callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("command", "dropOut");
		RequestManager.inst().requestApi(context, params, callback);
	}
}
