/*
 * Base activity on PermissionActivity that reports resume, stop, user leave, focus gain and
 * activity results to MyApplication, hides the soft keyboard on every pause, reapplies display
 * settings on configuration change, and swallows back while a progress bar is shown.
 */
package com.melrevik.dontalk2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.permission.PermissionActivity;

public class BaseFragmentActivity extends PermissionActivity {

    protected void onCreate(Bundle savedInstanceState) {

        // Here the status bar colour is set before super.onCreate, and no title-bar feature is
        // requested.
        Utils.updateStatusBarColor(this, getWindow());

        super.onCreate(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed(this);
    }

    protected void onPause() {
        super.onPause();
        // Runs on each pause, including when another activity covers this one.
        Global.hideSoftKeyboard(this);
    }

    protected void onStop() {
        super.onStop();
        MyApplication.activityStoped(this);
    }

    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        MyApplication.activityUserLeaveHint(getApplicationContext());
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            MyApplication.activityWindowFocused(this);
    }

    public void onBackPressed() {
        // Subclasses such as BlockFriendsActivity show this view during network calls, so back
        // cannot leave mid-request.
        View progress = findViewById(R.id.custom_progressbar);
        if ((progress != null) && progress.getVisibility() == View.VISIBLE) {
            return;
        }
        super.onBackPressed();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyApplication.activityGetActivityResult(this);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Global.setSystemDisplay(this);
    }
}
