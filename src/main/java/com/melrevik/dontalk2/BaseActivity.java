/*
 * Base activity that reports resume, stop, window-focus gain, user-leave and activity-result
 * events to MyApplication, reapplies display settings through Global on configuration changes, and
 * ignores the back key while a progress bar is showing.
 */
package com.melrevik.dontalk2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.melrevik.dontalk2.tools.Utils;

public class BaseActivity extends FragmentActivity {

    public BaseActivity(int i) {}

    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed(this);
    }

    protected void onStop() {
        super.onStop();
        MyApplication.activityStoped(this);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus is reported; losing it is not.
        if (hasFocus)
            MyApplication.activityWindowFocused(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.updateStatusBarColor(this, getWindow());

        // The no-title request comes after super.onCreate but before any subclass calls
        // setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        MyApplication.activityUserLeaveHint(getApplicationContext());
    }

    public void onBackPressed() {
        // Back is swallowed only when the current layout has a custom_progressbar view and it is
        // visible; without that view, the default back handling runs.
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
