/*
 * Shows a transparent, title-less alert built with CustomAlertLayout. It uses the title and
 * message extras of the launching Intent and has a single OK button. The activity finishes at once
 * when no message is given, and finishes when the layout reports cancel.
 */
package com.melrevik.dontalk2;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.melrevik.dontalk2.tools.CustomAlertLayout;

public class CustomAlertActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, as window features cannot be requested after content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		CustomAlertLayout layout = new CustomAlertLayout(this);
		
		// Clears the alert container's background so only the dialog itself shows over the
		// transparent window.
		layout.findViewById(R.id.ll_dontalk_custom_alert_view).setBackgroundColor(0);
		
		setContentView(layout);
		
		Intent i = getIntent();
		String title = i.getStringExtra("title");
		String message = i.getStringExtra("message");

		if (message == null) {
			finish();
			return;
		}

		if (title != null) layout.setHeaderTitle(title);
		
		layout.makeType5(message, null, getString(R.string.ok));

		layout.setIOnCustomAlertViewCallback(new CustomAlertLayout.IOnCustomAlertViewCallback() {
			@Override
			public void onCancel() {
				finish();
			}
		});
		
		layout.setView();
	}
}
