/*
 * Shows a transparent confirmation dialog driven by Intent extras: title, message, actionUrl and
 * cancelable. The action URL goes through DontalkStoreService when it starts with "http";
 * otherwise it is opened as an ACTION_VIEW intent. With cancelable false the dialog has no way
 * out: back is ignored, and the layout's cancel callback runs the action instead of finishing.
 * With cancelable true the positive button runs the action and then finishes, and cancel just
 * finishes.
 */
package com.melrevik.dontalk2;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.melrevik.dontalk2.store.DontalkStoreService;
import com.melrevik.dontalk2.tools.CustomAlertLayout;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;

public class CustomConfirmActivity extends BaseFragmentActivity implements CustomAlertLayout.IOnCustomAlertViewCallback {
	/**
	 * Defaults to true and is overwritten from the "cancelable" extra, which also defaults to
	 * true.
	 */
	boolean mCancelable = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		CustomAlertLayout layout = new CustomAlertLayout(this);
		
		layout.findViewById(R.id.ll_dontalk_custom_alert_view).setBackgroundColor(0);
		
		setContentView(layout);
		
		Intent i = getIntent();
		String title = i.getStringExtra("title");
		String message = i.getStringExtra("message");
		final String actionUrl = i.getStringExtra("actionUrl");
		mCancelable = i.getBooleanExtra("cancelable", true);

		// Both the message and the action URL are required; without either, the dialog closes
		// immediately.
		if (message == null || actionUrl == null) {
			finish();
			return;
		}

		if (title != null) layout.setHeaderTitle(title);
		
		// Non-cancelable: no buttons are passed, and the layout's cancel event triggers the action
		// while the activity stays open.
		if (!mCancelable) {
			layout.makeType5(message, null, null);
			layout.setIOnCustomAlertViewCallback(new CustomAlertLayout.IOnCustomAlertViewCallback() {
				@Override
				public void onCancel() {
					if (actionUrl != null) {
						if (actionUrl.startsWith("http")) {
							DontalkStoreService.inst().requestGetCustomUrl(getApplicationContext(), actionUrl);
						} else {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
							startActivity(i);
						}
					}
				}
			});
		} else {
			layout.makeType6(message, null, null, null, new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
				@Override
				public void onClick(View v) {
					if (actionUrl != null) {
						if (actionUrl.startsWith("http")) {
							DontalkStoreService.inst().requestGetCustomUrl(getApplicationContext(), actionUrl);
						} else {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
							startActivity(i);
						}
					}

					// In this branch mCancelable is true, so the activity closes after the action
					// has been started.
					if (mCancelable) {
						finish();
					}
				}
			});

			layout.setIOnCustomAlertViewCallback(new CustomAlertLayout.IOnCustomAlertViewCallback() {
				@Override
				public void onCancel() {
					finish();
				}
			});
		}
		
		layout.setView();
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed while the dialog is non-cancelable.
		if (!mCancelable) return;
		super.onBackPressed();
	}

	@Override
	public void onCancel() {
		if (mCancelable) finish();
	}
}
