/*
 * Shows a four-digit passcode pad whose job depends on the integer "mode" intent extra. It can
 * check an entry against the stored passcode to unlock, to open the lock settings or to remove the
 * passcode, or it can ask for a new passcode twice and store it when both entries match. Keyboard
 * presses append digits to mPassword and redraw four dot views. When the fourth digit arrives, a
 * 200 ms delayed task handles the entry for the current mode and then empties it. The activity
 * registers itself in MyApplication.mCurrentLockScreen and lockShown in onCreate, and clears both
 * in finish().
 */
package com.melrevik.dontalk2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomDontalkNumberKeyboard;

public class LockScreenActivity extends Activity {
    /**
     * Values for the "mode" intent extra read in onCreate; each one selects a branch of the
     * delayed handler in inputPassword.
     */
    public static final int LOCKSCREEN_MODE_PASSCODE_INPUT = 0;
    public static final int LOCKSCREEN_MODE_PASSCODE_SETTING = 1;
    public static final int LOCKSCREEN_MODE_PASSCODE_CHANGE = 2;
    public static final int LOCKSCREEN_MODE_PASSCODE_CONFIRM = 3;
    public static final int LOCKSCREEN_MODE_PASSCODE_INTO = 4;
    
    /**
     * Set in onPause and cleared in onResume; together with mHasFocus it decides when
     * MyApplication.updateAlarmPauseState runs.
     */
    boolean mPaused = false;
    boolean mHasFocus = false;   // true if this activity window holds the focus
    
    /**
     * First of the two entries in the setting and change flows, kept until the second entry is
     * compared against it with equals.
     */
    String oldInputed = null;
    
    /**
     * Overwritten in onCreate from the intent, where a missing extra gives
     * LOCKSCREEN_MODE_PASSCODE_INPUT.
     */
    int mode = LOCKSCREEN_MODE_PASSCODE_SETTING;
    
    TextView tvTitle = null;
    TextView tvSubTitle = null;
    
    View viewInput1 = null;
    View viewInput2 = null;
    View viewInput3 = null;
    View viewInput4 = null;
    
    CustomDontalkNumberKeyboard mKeyboard = null;
    
    /**
     * Step within a flow: 0 means the first of two entries and 1 means the second. Branches that
     * set it to -1 rely on the increment after the switch to bring it back to 0.
     */
    int inputCount = 0;
    /**
     * Wrong entries counted in the check modes; every WRONG_PASSWORD_CHECK_COUNT-th miss shows an
     * info dialog instead of the plain wrong message.
     */
    int wrongCount = 0;
    
    /**
     * Digits typed so far, at most four; inputPassword ignores further digits until the entry is
     * cleared.
     */
    String mPassword = "";
    static final int WRONG_PASSWORD_CHECK_COUNT = 5;
    
    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
        // In the two check modes a partly typed passcode is dropped and the dots are emptied, so
        // no half entry is left on screen when the activity comes back.
        if (mode == LOCKSCREEN_MODE_PASSCODE_INPUT || mode == LOCKSCREEN_MODE_PASSCODE_INTO) {
            clearPasswordVariable();
            togglePasswordBlank(mPassword);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen in the into-settings or change mode closes it and reports the stop to
        // MyApplication; in the other modes the activity stays.
        if (mode == LOCKSCREEN_MODE_PASSCODE_INTO) {
            MyApplication.activityStoped(this);
            finish();
            return;
        }
        else if(mode == LOCKSCREEN_MODE_PASSCODE_CHANGE)
        {
            MyApplication.activityStoped(this);
            finish();
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
        // The call runs only when the activity is both resumed and focused; onWindowFocusChanged
        // makes the same check, so whichever event arrives last triggers it.
        if (mPaused == false && mHasFocus == true) {
            MyApplication.updateAlarmPauseState(LockScreenActivity.this);
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        if (mPaused == false && mHasFocus == true) {
            MyApplication.updateAlarmPauseState(LockScreenActivity.this);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Clears the shared lock flags. The reference is dropped only if it still points at this
        // instance, because the onCreate of a newer lock screen may already have replaced it.
        super.finish();
        MyApplication.lockShown = false;
        if (MyApplication.mCurrentLockScreen != null && MyApplication.mCurrentLockScreen.equals(this))
            MyApplication.mCurrentLockScreen = null;
    }
    
    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // An older lock screen still registered is finished before this one takes its place, so
        // the two are not stacked.
        if(MyApplication.mCurrentLockScreen != null)
        	MyApplication.mCurrentLockScreen.finish();

        MyApplication.mCurrentLockScreen = this;
        
        MyApplication.lockShown = true;

        setContentView(R.layout.dontalk_password_view_new);
        
        tvTitle         = (TextView)findViewById(R.id.tv_dontalk_password_view_new_title);
        tvSubTitle      = (TextView)findViewById(R.id.tv_dontalk_password_view_new_sub_title);

        viewInput1      = findViewById(R.id.view_dontalk_password_view_new_input_1);
        viewInput2      = findViewById(R.id.view_dontalk_password_view_new_input_2);
        viewInput3      = findViewById(R.id.view_dontalk_password_view_new_input_3);
        viewInput4      = findViewById(R.id.view_dontalk_password_view_new_input_4);
        
        mKeyboard       = (CustomDontalkNumberKeyboard)findViewById(R.id.layout_dontalk_password_view_new_custom_keyboard);


        // The title below is chosen per mode; LOCKSCREEN_MODE_PASSCODE_INTO matches no branch and
        // keeps the layout's title.
        mode = getIntent().getIntExtra("mode", LOCKSCREEN_MODE_PASSCODE_INPUT);
        
        if (mode == LOCKSCREEN_MODE_PASSCODE_INPUT) {
            tvTitle.setText(R.string.title_passcode_input);
        }
        else if (mode == LOCKSCREEN_MODE_PASSCODE_SETTING) {
            tvTitle.setText(R.string.passcode_setting);
        }
        else if(mode == LOCKSCREEN_MODE_PASSCODE_CHANGE)
        {
            tvTitle.setText(R.string.title_chage_passcode);
        }
        else if(mode == LOCKSCREEN_MODE_PASSCODE_CONFIRM)
        {
        	tvTitle.setText(R.string.title_passcode_input);
        }
        inputCount = 0;
        
        tvSubTitle.setText(getString(R.string.passcode_input));
     // 비밀번호를 변경하려하면
        if(mode == LOCKSCREEN_MODE_PASSCODE_CHANGE)
        {
        	tvSubTitle.setText(R.string.passcode_input);
        }
        
        // Digits go through inputPassword. Backspace drops the last digit and redraws the dots; on
        // an empty entry only the redraw happens.
        mKeyboard.setIOnCustomKeyboardListener(new CustomDontalkNumberKeyboard.IOnCustomKeyboardListener() {
            @Override
            public void onClickResult(String text) {
                inputPassword(text);
            }

            @Override
            public void onBackSpace() {
                if (mPassword != null) {
                    if (mPassword.length() > 0) {
                        mPassword = mPassword.substring(0, mPassword.length() - 1);
                    }
                    togglePasswordBlank(mPassword);
                }
            }
        });
    }
    
    /**
     * Reads the stored passcode from MyApplication; the check branches compare the full four-digit
     * entry against it with equals.
     */
    public String password() {
        return MyApplication.password(this);
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // In unlock mode, back does not reveal the screen underneath. It goes to MainMenuActivity
        // with CLEAR_TOP and an "exit" extra, then closes this screen.
        if (mode == LOCKSCREEN_MODE_PASSCODE_INPUT) {
        	Intent intent = new Intent(this, MainMenuActivity.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("exit", true);
            startActivity(intent);
            finish();
        }
        else {
        	super.onBackPressed();
        }
    }
    
    /**
     * Called from the delayed handler in change mode. On the first entry it stores the digits and
     * asks for them again. A matching second entry is saved, the soft keyboard is hidden and the
     * screen closes. A mismatch shows the retry message and sets inputCount to 0 before the
     * handler's increment.
     */
    public void changePassword(String s)
    {
    	if(inputCount == 0)
     	{
     		oldInputed = s;
     		tvSubTitle.setText(R.string.password_onemore);
     	}
     	else if(inputCount==1)
     	{
     		if(oldInputed.equals(s))
     		{
     			MyApplication.setPassword(this, s);
         		Global.hideSoftKeyboard(this);
         		finish();
     		}
         	else
         	{
 	        	tvSubTitle.setText(R.string.passcode_wrong_message_and_retry);
 	        	inputCount = 0;
 	        }
     	}
    }
    
    public void inputPassword(String s) {
        if (mPassword != null) {
            // A fifth digit is ignored, which keeps the entry at four while the delayed check is
            // pending.
            if(mPassword.length() < 4)
            	mPassword += s;
            else
            	return;
            
            togglePasswordBlank(mPassword);
            
            // The check waits 200 ms so the fourth dot is drawn before the entry is judged and
            // cleared.
            if (mPassword != null && mPassword.length() == 4) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (mode) {
                            case LOCKSCREEN_MODE_PASSCODE_SETTING : {

	                            // Example: typing 1234 stores it and asks again. Typing 1234 again
	                            // saves it and closes the screen, while typing 1235 shows the
	                            // retry message and makes the next entry a first entry again.
	                            if(inputCount==0)
	                            {
	                            	tvSubTitle.setText(R.string.toast_onemore_passcode);
	                            	oldInputed = mPassword;
	                            }
	                            else
	                            {
		                            if(oldInputed.equals(mPassword))
		                            {
		                            	// Returning here skips the step increment and clearing at
		                            	// the end of run, because the activity is closing.
		                            	MyApplication.setPassword(LockScreenActivity.this, mPassword);
		                                finish();
		                                return ;
		                            }
		                            else
		                            {
		                            	tvSubTitle.setText(R.string.passcode_wrong_message_and_retry);
		                            	inputCount = -1;
		                            }
	                            }
                            } break;
                            case LOCKSCREEN_MODE_PASSCODE_CHANGE : {
                            	changePassword(mPassword);
                            } break;
                            case LOCKSCREEN_MODE_PASSCODE_INPUT : {
                                // A correct entry marks the app as activated in MyApplication and
                                // closes the lock.
                                if (mPassword.equals(password())) {
                                    MyApplication.activityActivated = true;
                                    finish();
                                    return ;
                                }
                                else {
                                    wrongCount++;

                                    // With a limit of 5, the 5th, 10th and later misses show the
                                    // dialog. In this mode wrongCount then returns to 0, so the
                                    // next dialog comes after five more misses.
                                    if (wrongCount % WRONG_PASSWORD_CHECK_COUNT == 0) {
                                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(LockScreenActivity.this);
                                        dialog.makeType5(getString(R.string.dontalk_password_info), null, null);
                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                tvSubTitle.setText(getString(R.string.passcode_input));
                                            }
                                        });
                                        dialog.show();	
                                        wrongCount = 0;
                                    }
                                    else {
                                    	tvSubTitle.setText(getString(R.string.passcode_wrong));
                                    }
                                }
                                // -1 plus the increment below gives 0, so every entry in this mode
                                // is judged as a fresh single entry.
                                inputCount = -1;
                            } break;
                            case LOCKSCREEN_MODE_PASSCODE_INTO :
                            {
                            	// 정확히 입력하면
                            	if(mPassword.equals(password()))
                            	{
                            		// A correct entry opens LockScreenSettingActivity. Using break
                            		// rather than return means the clearing below still runs on
                            		// this closing screen.
                            		Intent intent = new Intent(LockScreenActivity.this, LockScreenSettingActivity.class);
                                    startActivity(intent);
                                    finish();
                            		break;
                            	}
                            	else
                            	{
                            		wrongCount++;

                            		// 5회 틀릴 때마다
                                    if (wrongCount % WRONG_PASSWORD_CHECK_COUNT == 0)
                                    {
                                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(LockScreenActivity.this);
                                        dialog.makeType5(getString(R.string.dontalk_password_info), null, null);
                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                                        {
                                            @Override
                                            public void onDismiss(DialogInterface dialog)
                                            {
                                                tvSubTitle.setText(getString(R.string.passcode_input));
                                            }
                                        });
                                        dialog.show();	
                                    }
                                    else
                                    {
                                    	tvSubTitle.setText(getString(R.string.passcode_wrong));
                                    }
                            	}
                            	inputCount = -1;
                            }break;
                            case LOCKSCREEN_MODE_PASSCODE_CONFIRM : {
                                if (mPassword.equals(password())) {
                                	// The stored passcode must be typed before
                                	// MyApplication.removePassword runs, so this mode guards
                                	// turning the lock off.
                                	MyApplication.removePassword(LockScreenActivity.this);
                                    finish();
                                    break;
                                }
                                else {
                                    wrongCount++;

                                    if (wrongCount % WRONG_PASSWORD_CHECK_COUNT == 0) {
                                        DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(LockScreenActivity.this);
                                        dialog.makeType5(getString(R.string.dontalk_password_info), null, null);
                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // After the dialog, this mode shows the
                                                // passcode_newinput prompt instead of
                                                // passcode_input.
                                                tvSubTitle.setText(getString(R.string.passcode_newinput));
                                            }
                                        });
                                        dialog.show();	
                                    }
                                    else {
                                    	tvSubTitle.setText(getString(R.string.passcode_wrong));
                                    }
                                }
                                inputCount = -1;
                            } break;
                        }
                        // Runs after every branch that does not return: it advances the step and
                        // empties the entry and the dots for the next try.
                        inputCount++;
                        clearPasswordVariable();
                        togglePasswordBlank(mPassword);
                    }
                }, 200);
            }
        }
    }
    
    void clearPasswordVariable() {
        mPassword = "";
    }
    
    /**
     * For an entry of n digits, marks the first n dot views as selected and clears the rest, so
     * "12" lights two dots. A null or empty entry clears all four, and nothing changes unless all
     * four views were found.
     */
    private void togglePasswordBlank(String password) {
        if (viewInput1 != null && viewInput2 != null && viewInput3 != null && viewInput4 != null) {
            if (password != null && password.isEmpty() == false) {
                switch (password.length()) {
                    case 1 : 
                        viewInput1.setSelected(true);
                        viewInput2.setSelected(false);
                        viewInput3.setSelected(false);
                        viewInput4.setSelected(false);
                        break;
                    case 2 : 
                        viewInput1.setSelected(true);
                        viewInput2.setSelected(true);
                        viewInput3.setSelected(false);
                        viewInput4.setSelected(false);
                        break;
                    case 3 : 
                        viewInput1.setSelected(true);
                        viewInput2.setSelected(true);
                        viewInput3.setSelected(true);
                        viewInput4.setSelected(false);
                        break;
                    case 4 : 
                        viewInput1.setSelected(true);
                        viewInput2.setSelected(true);
                        viewInput3.setSelected(true);
                        viewInput4.setSelected(true);
                        break;
                }
            }
            else {
                viewInput1.setSelected(false);
                viewInput2.setSelected(false);
                viewInput3.setSelected(false);
                viewInput4.setSelected(false);
            }
        }
    }
}
