/*
 * Settings screen for the app lock. A checkbox image shows whether a passcode is stored and
 * toggles it, and a change row opens LockScreenActivity in change mode. Turning the lock on opens
 * LockScreenActivity in setting mode, while turning it off removes the passcode at once. onResume
 * redraws the checkbox and enables or greys out the change row, so the result of the passcode
 * screen shows when the user returns.
 */
package com.melrevik.dontalk2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LockScreenSettingActivity extends BaseFragmentActivity {
	View btnBack = null;
	TextView tvTitle = null;

	ImageView cbPasscodeUse = null;
	RelativeLayout btnPasscodeChange = null;

	TextView tvPasscodeChange = null;
	View viewPasscodeArrow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dontalk_setting_lock_screen_view);
        
        btnBack             = findViewById(R.id.view_dontalk_title_bar_back);
        tvTitle             = (TextView)findViewById(R.id.tv_dontalk_title_bar_text);
        
        cbPasscodeUse       = (ImageView)findViewById(R.id.iv_dontalk_setting_lock_screen_view_check);
        btnPasscodeChange   = (RelativeLayout)findViewById(R.id.rl_dontalk_setting_lock_screen_view_passcode_change);
        
        tvPasscodeChange    = (TextView)findViewById(R.id.tv_dontalk_setting_lock_screen_view_passcode_change);
        viewPasscodeArrow   = findViewById(R.id.view_dontalk_setting_lock_screen_view_passcode_arrow);
        
        btnBack.setOnClickListener(btnBackClickListener);
        cbPasscodeUse.setOnClickListener(cbPasscodeUseClickListener);
        btnPasscodeChange.setOnClickListener(btnPasscodeChangeClickListener);
        
        btnBack.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.lock));
    }

	@Override
    protected void onResume()
    {
		super.onResume();
        setPasswordBox();
        setButtonSetup();
    }
	
    View.OnClickListener btnBackClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };
    
    View.OnClickListener cbPasscodeUseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            clickLock();
        }
    };
    
    View.OnClickListener btnPasscodeChangeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
        	Intent intent = new Intent(LockScreenSettingActivity.this, LockScreenActivity.class);
            // SINGLE_TOP reuses a LockScreenActivity only when one is already at the top of the
            // task instead of creating a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("mode", LockScreenActivity.LOCKSCREEN_MODE_PASSCODE_CHANGE);
            startActivity(intent);
        }
    };
    
    private void clickLock()
    {
        // A non-null stored passcode means the lock is on. Removing it refreshes the views here
        // directly, since no other activity opens to bring about onResume.
        if (MyApplication.password(LockScreenSettingActivity.this) != null)
        {
        	MyApplication.removePassword(LockScreenSettingActivity.this);
            setPasswordBox();
            setButtonSetup();
            
        }
        else
        {
        	Intent intent = new Intent(this, LockScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("mode", LockScreenActivity.LOCKSCREEN_MODE_PASSCODE_SETTING);
            startActivity(intent);
        }
    }
    
    private void setPasswordBox()
    {
        if (MyApplication.password(LockScreenSettingActivity.this) != null)
        {
        	cbPasscodeUse.setImageResource(R.drawable.popup_over_checkbox2);
        }
        else
        {
        	cbPasscodeUse.setImageResource((R.drawable.popup_over_checkbox1));
        }
    }
    
    /**
     * Change is offered only when a passcode exists. The row, its arrow and its text colour follow
     * the same null check as the checkbox.
     */
    private void setButtonSetup()
    {
    	// 비밀번호가 설정된 상태이면
        if (MyApplication.password(LockScreenSettingActivity.this) != null)
        {
        	btnPasscodeChange.setEnabled(true);
        	tvPasscodeChange.setTextColor(Color.parseColor("#333333"));
        	viewPasscodeArrow.setEnabled(true);
        }
        else
        {
        	btnPasscodeChange.setEnabled(false);
        	tvPasscodeChange.setTextColor(Color.parseColor("#D4D4D4"));
        	viewPasscodeArrow.setEnabled(false);
        }
    }
}
