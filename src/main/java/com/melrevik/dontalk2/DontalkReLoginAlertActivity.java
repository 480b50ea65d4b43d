/*
 * Shows a re-login notice. The confirm button and the back key both lead to exit, which returns to
 * MainMenuActivity and closes this screen.
 */
package com.melrevik.dontalk2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class DontalkReLoginAlertActivity extends BaseFragmentActivity {
	
	private static final String TAG = "DontalkReLoginAlertActivity";

	TextView btnConfirm;
	TextView tvTitle;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dontalk_relogin_alert_view);
        
        btnConfirm = (TextView)findViewById(R.id.tv_dontalk_relogin_alert_view_confirm);
        tvTitle = (TextView)findViewById(R.id.tv_dontalk_title_bar_text);
        
		// add title
		tvTitle.setText(R.string.dontalk_relogin_title);
		
		// add button to close the popup
		btnConfirm.setOnClickListener(btnConfirmClickListener);
    }
    
    View.OnClickListener btnConfirmClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			exit();
		}
	};

	@Override
	public void onBackPressed() {
		exit();
	}
	
	public void exit(){
		Log.e(TAG, "exit()");
		Intent intent = new Intent(this,MainMenuActivity.class);
		// CLEAR_TOP removes any activities above an existing MainMenuActivity in the task, so the
		// user lands on the main menu instead of the screen that raised the alert.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
