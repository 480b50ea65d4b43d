/*
 * Runs the phone-number sign-up screen: it prefills the device's line number and the country code,
 * then lets the user verify by SMS, verify by call, or log in with a sub account. Each path adds
 * fragments over android.R.id.content on the support back stack. Their callbacks either push the
 * next step (terms, authentication, start selection, account login, password recovery) or end the
 * activity with RESULT_OK and the extras synchNow and profile_edit. A static field points at the
 * latest instance, and mDestroyed stops late server callbacks from touching views. onBackPressed
 * and clearFragment both work on that same back stack.
 */
package com.melrevik.dontalk2.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.CountryData;
import com.melrevik.dontalk2.domains.DontalkAPIResponse;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CountryCodeSelector;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

public class DontalkSignUpActivity extends BaseFragmentActivity {
	/**
	 * Boolean intent extra; when true the sub-account button is hidden, a back press with an empty
	 * stack only finishes, and the call fragment is told it was opened from a game.
	 */
	public static final String SIGNUP_FROM_GAME = "signup_from_game";
	/**
	 * Latest created instance. A fresh onCreate finishes whatever instance is stored here before
	 * replacing it, and onDestroy nulls it.
	 */
	public static DontalkSignUpActivity dontalksignUpActivity;
	CountryCodeSelector countrySelector;
	EditText editPhoneNumber;
	TextView btnSmsCerti;
	TextView btnCallCerti;
	TextView btnSubAccountLogin;
	View btnClear;
	
	/**
	 * Request code matched in onActivityResult; a RESULT_OK for it is passed straight on to the
	 * caller.
	 */
	private static final int CERTI_ACTIVITY = 0;

	TextView tvCountryName;
	TextView tvCountryCode;
	View 	 mProgressBar;
	
	FragmentManager fmgr;
	
	boolean mIsFromGame = false;
	/**
	 * Set in onDestroy and checked first in the confirmation and server callbacks, so a reply that
	 * arrives after the screen is gone returns before touching mProgressBar or adding fragments.
	 */
	boolean mDestroyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard closed on entry, since the phone field may already be filled from the
		// SIM.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Intent intent = getIntent();
		
		// Only a fresh launch finishes the previous instance. On a restore after process death
		// there is no stale screen to close.
		if(savedInstanceState == null){
			if(dontalksignUpActivity != null){
				try{
					dontalksignUpActivity.finish();
				}
				catch(Exception e){
					
				}
			}
		}
		
		// Read before the layout is set because it decides the sub-account button's visibility
		// below.
		mIsFromGame = intent.getBooleanExtra(SIGNUP_FROM_GAME, false);
		
		dontalksignUpActivity = this;
		
		setContentView(R.layout.dontalk_signup_view_new);
		
		mProgressBar            = findViewById(R.id.custom_progressbar);
		
		((TextView)findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_certification_phone));
		countrySelector         = (CountryCodeSelector) findViewById(R.id.hs_contry_selector);
		editPhoneNumber         = (EditText)findViewById(R.id.et_dontalk_signup_view_new_phone_edit);
		btnSmsCerti             = (TextView)findViewById(R.id.tv_dontalk_signup_view_new_sms_certi);
		btnCallCerti            = (TextView)findViewById(R.id.tv_dontalk_signup_view_new_call_certi);
		btnSubAccountLogin      = (TextView)findViewById(R.id.tv_dontalk_signup_view_new_sub_account_login);
		btnClear                = findViewById(R.id.view_dontalk_signup_view_new_phone_clear);
		
		// Underlines and bolds the whole call-verification label so it looks like a link; both
		// spans cover index 0 up to the text length.
		SpannableStringBuilder ssb = new SpannableStringBuilder(btnCallCerti.getText()); 
		ssb.setSpan(new UnderlineSpan(), 0, btnCallCerti.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, btnCallCerti.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnCallCerti.setText(ssb);
		
		// The watcher is attached before init() runs, so a prefilled number set in init fires it
		// and re-enables the SMS button.
		editPhoneNumber.addTextChangedListener(editPhoneNumberTextWatcher);

		btnSmsCerti.setOnClickListener(btnSmsCertiClickListener);
		btnCallCerti.setOnClickListener(btnCallCertiClickListener);
		btnSubAccountLogin.setOnClickListener(btnSubAccountClickListener);
		btnClear.setOnClickListener(btnClearClickListener);
		
		if(mIsFromGame){
			btnSubAccountLogin.setVisibility(View.GONE);
		}
		else{
			btnSubAccountLogin.setVisibility(View.VISIBLE);
		}
		
		fmgr = getSupportFragmentManager();
		
		// Starts disabled because the watcher only reacts to changes. An empty field therefore
		// leaves the button off until the user types.
		btnSmsCerti.setEnabled(false);
		btnSmsCerti.setTextColor(Color.parseColor("#c2c2c2"));
		
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		dontalksignUpActivity = null;
		mDestroyed = true;
		super.onDestroy();
	}
	
	/**
	 * Fills the country selector, turns a leading "0" in the shown code into "+", wires selection
	 * to the name and code labels, and then tries to prefill the phone field from the device line
	 * number.
	 */
	void init(){
		ArrayList<CountryData> region = countrySelector.getCountryList(null);
		ArrayList<CountryData> majors = countrySelector.getMajorCountryList(null);
		countrySelector.setCountryDataList(region, majors);
		countrySelector.setHint(null);
		tvCountryName = (TextView)findViewById(R.id.contry);
		tvCountryCode = (TextView)findViewById(R.id.code);
		
		// The selector may show the code with a leading zero. For example, "044" has its first
		// character dropped and becomes "+44", the form every later step expects.
		if(tvCountryCode != null && tvCountryCode.getText() != null && tvCountryCode.getText().toString().startsWith("0", 0)){
			String code = tvCountryCode.getText().subSequence(1, tvCountryCode.getText().length()).toString();
			code = "+" + code;
			tvCountryCode.setText(code);
		}
		
		countrySelector.setOnItemSelectedListener(new CountryCodeSelector.OnItemSelectedListener(){
			@Override
			public void onItemSelected(int position) {
				// Each selection rewrites both labels, so tvCountryCode always carries a leading
				// "+" after the user picks a country.
				tvCountryName.setText(((CountryData)countrySelector.getAdapter().getItem(position)).getCountryName());
				String countryCode = "+"+((CountryData)countrySelector.getAdapter().getItem(position)).getCountryCode();
				tvCountryCode.setText(countryCode);
			}
		});
		
        TelephonyManager Tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        String phoneNumber = Tmgr.getLine1Number();
        // getLine1Number may return null or an empty string, and in that case the field is left
        // blank.
        if(phoneNumber != null && phoneNumber.length() != 0){
	        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
	        String sCode = tvCountryCode.getText().toString();
	        sCode = sCode.replace("+", "");
	        try{
	        	// Converts the shown code to a region, for example "44" to "GB", then reformats
	        	// the number in national style. Any failure, including a non-numeric code making
	        	// Integer.valueOf throw, is swallowed and the raw line number is kept.
	        	String numText = pnu.format(pnu.parse(phoneNumber, pnu.getRegionCodeForCountryCode(Integer.valueOf(sCode))), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
	        	phoneNumber = numText;
	        }
	        catch(Exception e){
	        	
	        }
	        
	        // Strips the dashes, spaces and brackets that national formatting adds, so the field
	        // holds digits only, for example "07700 900123" becomes "07700900123".
	        phoneNumber = phoneNumber.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");
        }
        
        if(phoneNumber != null && phoneNumber.length() > 0){
        	editPhoneNumber.setText(phoneNumber);
        }
		
		Intent intent = getIntent();
		boolean isDontalkLogin = intent.getBooleanExtra("dontalk_login", false);
		// With the dontalk_login extra, the start-selection fragment is shown at once with no
		// verified number and no phone account.
		if(isDontalkLogin){
			showDontalkStartSelectView(null, false);
		}
	}
	
    /**
     * Back handling depends on which fragments are stacked. If the start-selection fragment exists
     * but is not on top, default handling runs. Otherwise back is ignored while start selection
     * shows its progress bar, a cancel confirmation guards the terms and authentication steps, and
     * any other step is popped one at a time.
     */
    @Override
    public void onBackPressed() {
    	if(getSupportFragmentManager().getBackStackEntryCount() > 0){    		
    		// True when start selection was never added, or when it is the fragment currently
    		// shown in the content area.
    		if(
    				getSupportFragmentManager().findFragmentByTag("DontalkSignUpStartSelectFragment") == null ||
    				"DontalkSignUpStartSelectFragment".equals(getSupportFragmentManager().findFragmentById(android.R.id.content).getTag())
    		  ){
    			if(
    					getSupportFragmentManager().findFragmentByTag("DontalkSignUpStartSelectFragment") != null &&
    					((DontalkSignUpStartSelectFragment)getSupportFragmentManager().findFragmentByTag("DontalkSignUpStartSelectFragment")).isProgressbarVisible()
    				){
    				return;
    			}
    			
    			if(
        				getSupportFragmentManager().findFragmentByTag("DontalkSignUpTermsFragment") != null ||
        				getSupportFragmentManager().findFragmentByTag("DontalkAuthenticationFragment") != null
        		  ){
    				// A fragment tagged "popup" is already open over the flow, so back just closes
    				// it instead of stacking a second confirmation.
    				if(getSupportFragmentManager().findFragmentByTag("popup") != null){
    					getSupportFragmentManager().popBackStack();
    				}
    				else{
    					final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(this);
    					popup.makeType6(
    						getString(R.string.dontalk_sign_up_certi_cancel_caution), 
    						null, 
    						null, 
    						null, 
    						new CustomAlertViewInterface.IOnPositiveButtonClickListener(){
    							@Override
    							public void onClick(View v) {
    								if(popup != null){
    									popup.dismiss();
    								}
    								// Confirming the cancel drops every stacked fragment and
    								// returns to the phone entry form.
    								clearFragment();
    							}
    						});
    					popup.show();	
    				}
    			}
    			else{
    				getSupportFragmentManager().popBackStack();
    			}
    		}
    		else{
    			super.onBackPressed();
    		}
    	}
    	else{
    		// With no fragments left, the default handling finishes this activity. A game launch
    		// stops there; otherwise the task goes to the background and, 500 ms later, the
    		// activity finishes and the whole process is killed.
    		super.onBackPressed();
    		
    		if(mIsFromGame){
    			return;
    		}
    		
    		moveTaskToBack(true);
    		new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				finish();
    				android.os.Process.killProcess(android.os.Process.myPid());
    			}
    		}, 500);
    	}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Marks the result as cancelled before default handling; any later RESULT_OK set by a
			// completion path replaces it.
			setResult(Activity.RESULT_CANCELED);
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	void hideSoftKeyboard(){
        InputMethodManager immhide = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        immhide.hideSoftInputFromWindow(editPhoneNumber.getWindowToken(),0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == CERTI_ACTIVITY){
			if(resultCode == Activity.RESULT_OK){
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
	
	/**
	 * Keeps the clear button and SMS button in step with the field. Any text shows the clear
	 * button and enables SMS in the enabled color, and an empty field hides it and disables SMS in
	 * the same color set in onCreate.
	 */
	TextWatcher editPhoneNumberTextWatcher = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			if(s != null){
				if(s.length() > 0){
					btnClear.setVisibility(View.VISIBLE);
					btnSmsCerti.setEnabled(true);
					btnSmsCerti.setTextColor(Color.parseColor("#ffffff"));
				}
				else{
					btnClear.setVisibility(View.GONE);
					btnSmsCerti.setEnabled(false);
					btnSmsCerti.setTextColor(Color.parseColor("#c2c2c2"));
				}
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
	};
	
	View.OnClickListener btnClearClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Global.canClick gates every button here, so a click it rejects is dropped.
			if(Global.canClick() == false){
				return;
			}
			
			if(editPhoneNumber != null){
				editPhoneNumber.setText("");
			}
		}
	};
	
	/**
	 * Checks the number locally, shows it with its country code in a confirmation dialog, and only
	 * after confirmation asks the server whether this number can be verified.
	 */
	View.OnClickListener btnSmsCertiClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(Global.canClick() == false){
				return;
			}
			
			hideSoftKeyboard();
			
	        final String number = editPhoneNumber.getText().toString();
	        final String countryCode = tvCountryCode.getText().toString();
	        
	        // An empty field shows a toast and stops before any parsing or dialog.
	        if(number == null || number.equals("") || number.length() <= 0){
				Toast.makeText(getApplicationContext(), getString(R.string.signup_main_layout9_input_error1), Toast.LENGTH_LONG).show();
				return;
	        }
	        
	        Phonenumber.PhoneNumber numberProto = null;
	        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	        if(phoneUtil != null){
		        try {
		        	if(countrySelector != null){
		        		// Parses using the ISO region for the shown code. A NumberParseException
		        		// is only printed and leaves numberProto null, so the raw input is used
		        		// below.
		        		numberProto = phoneUtil.parse(number, CountryCodeSelector.getIsoForCountryCode(countryCode));
		        	}
		        } catch (NumberParseException e) {
	                e.printStackTrace();
		        }
	        }
	        
        	String formatted = null;

	        // The national number is a long, so a leading zero is lost. For example, "0301234"
	        // with "+49" gives 301234, and the dialog shows "+49 301234".
	        if(numberProto != null && numberProto.getNationalNumber() > 0){
	        	formatted = String.valueOf(numberProto.getNationalNumber());
	        }
	        
	        if(formatted == null || formatted.isEmpty()){
	        	formatted = number;
	        }
	        formatted = countryCode + " " + formatted;
	        
	        SpannableStringBuilder ssb = new SpannableStringBuilder(formatted+"\n\n"+getString(R.string.dontalk_call_certi_phone_number_confirm_message_sms));
	        // Red color and a 21-unit text size cover only the "code number" part, which ends at
	        // formatted.length(); the confirmation message after the blank line keeps its normal
	        // style.
	        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e74a4a")), 0, formatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ssb.setSpan(new AbsoluteSizeSpan(Global.getPixels(DontalkSignUpActivity.this, 21), false), 0, formatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			final DontalkCustomAlertDialog popup = new DontalkCustomAlertDialog(DontalkSignUpActivity.this);
			popup.makeType6(  
				ssb, 
	        	null,
	        	null,
	            new CustomAlertViewInterface.IOnPositiveButtonClickListener(){
				@Override
				public void onClick(View view) {
					if(mDestroyed)return;
					
					if(popup != null)popup.dismiss();
					
			        // Reads the labels again at confirm time rather than reusing the values
			        // captured for the dialog.
			        if(tvCountryCode.getText() == null){
			        	return;
			        }
			        
			        mProgressBar.setVisibility(View.VISIBLE);
			        
			        // The request number is built by getPhoneNo, for example "+44" and
			        // "07700900123" give "447700900123". The country code is sent separately
			        // without its "+".
			        String phoneNumber = getPhoneNo(tvCountryCode.getText().toString(), editPhoneNumber.getText().toString());
			        String strCountryCode = tvCountryCode.getText().toString();
			        if(strCountryCode.charAt(0) == '+'){
			        	strCountryCode = strCountryCode.substring(1);
			        }

			        UserInfoManager.inst().requestCheckCertiNation2(
			        		DontalkSignUpActivity.this, 
			        		phoneNumber, 
			        		strCountryCode, 
			        		"False", 
			        		new Global.ResponseWithDontalkAPIResponse(){
							@Override
							public void onResult(boolean succeeded, DontalkAPIResponse response) {
								// The progress bar is hidden first on every branch of the reply,
								// success or failure.
								if(mDestroyed)return;
								
								mProgressBar.setVisibility(View.GONE);
								if(succeeded){
									// ret must be non-null and true. A response with user info
									// signs in and finishes the screen at once, and one without
									// user info moves on to the terms step.
									if(response != null && response.ret != null && response.ret == true){
										if(response.myUserInfo != null){
											//Dontalk 로그인 처리 - 사용자 정보가 있는 경우 로그인, 없는 경우 Terms 화면으로
											UserInfoManager.inst().onSignIn(DontalkSignUpActivity.this, response, false);
											onFinish(null);
									    }
									    else{
									    	loadTermsFragment();
									    }
									}
									else{
										if(response != null && response.msg != null){
											// A notiType of "popUp" shows a modal message whose
											// dismissal clears all stacked fragments. Any other
											// message is shown as a short toast, and a null
											// message shows nothing.
											if(response.notiType != null && response.notiType.equals("popUp")){
									    		DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(DontalkSignUpActivity.this);
									    		dialog.makeType5(response.msg,
															    null,
															    null);
									    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
													@Override
													public void onDismiss(DialogInterface dialog) {
														clearFragment();
													}
												});
									    		dialog.show();
									    	}
									    	else{
									    		Toast.makeText(DontalkSignUpActivity.this, response.msg, Toast.LENGTH_SHORT).show();
									    	}
										}
									}
								}
								else{
									if(response != null && response.msg != null){
										if(response.notiType != null && response.notiType.equals("popUp")){
								    		DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(DontalkSignUpActivity.this);
								    		dialog.makeType5(response.msg,
														     null,
														     null);
								    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(DialogInterface dialog) {
													clearFragment();
												}
											});
								    		dialog.show();
								    	}
								    	else{
									    	Toast.makeText(DontalkSignUpActivity.this, response.msg, Toast.LENGTH_SHORT).show();
								    	}
									}
								}
							}
			        });
				}});
			
			popup.show();
		}
	};

	/**
	 * Hands the typed number, country name and code to the call-verification fragment and stacks
	 * it. Its callbacks route a verified number on to start selection, pass edits back into the
	 * phone field, or unwind on cancel.
	 */
	View.OnClickListener btnCallCertiClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(Global.canClick() == false){
				return;
			}
			
			hideSoftKeyboard();
			
			DontalkCallAuthenticationFragment fragment = new DontalkCallAuthenticationFragment();
			if(editPhoneNumber != null && editPhoneNumber.getText() != null){
				fragment.setPhoneNumber(editPhoneNumber.getText().toString());
			}
			
			if(tvCountryName != null && tvCountryName.getText() != null){
				fragment.setCountry(tvCountryName.getText().toString());
			}
			
			if(tvCountryCode != null && tvCountryCode.getText() != null){
				fragment.setCountryCode(tvCountryCode.getText().toString());
			}
				
			if(mIsFromGame){
				fragment.setFromGame(true);
			}
			
			fragment.setIOnDontalkCallAuthenticationFragmentCallback(new DontalkCallAuthenticationFragment.IOnDontalkCallAuthenticationFragmentCallback(){
				@Override
				public void onComplete(String phoneNo, boolean hasPhoneAccount) {
					// A null number from a completed call verification ends the activity through
					// onFinish rather than opening start selection.
					if(phoneNo != null){
						savePhoneNo(phoneNo);
						showDontalkStartSelectView(phoneNo, hasPhoneAccount);
					}
					else{
						onFinish(null);
					}
				}
				
				@Override
				public void onChangedPhoneNumber(String phoneNo) {
					if(phoneNo != null){
						// Keeps the main form in step when the number is changed inside the call
						// fragment; this also fires the text watcher.
						editPhoneNumber.setText(phoneNo);
					}
				}
				
				@Override
				public void onCancel() {
					clearFragment();
				}
			});
			
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment, "DontalkCallAuthenticationFragment")
					.addToBackStack("DontalkCallAuthenticationFragment")
					.commit();
		}
	};
	
	/**
	 * Stacks the sub-account login fragment, whose completion ends the activity through onFinish.
	 */
	View.OnClickListener btnSubAccountClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(Global.canClick() == false){
				return;
			}
			
			hideSoftKeyboard();
			
			DontalkSubAccountLoginFragment fragment = new DontalkSubAccountLoginFragment();
			fragment.setIOnDontalkSubAccountLoginFragmentCallback(new DontalkSubAccountLoginFragment.IOnDontalkSubAccountLoginFragmentCallback() {
				@Override
				public void onComplete() {
					onFinish(null);
				}
			});

			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment, "DontalkSubAccountLoginFragment")
					.addToBackStack("DontalkSubAccountLoginFragment")
					.commit();
		}
	};
	
	/**
	 * Builds the plain digit string sent to the server by dropping one leading "+" from the code
	 * and one leading "0" from the number. For example, "+49" and "0301234" give "49301234". Both
	 * arguments must be non-empty, because charAt(0) throws on an empty string.
	 */
	String getPhoneNo(String countryCode, String phoneNumber){
        if(countryCode.charAt(0) == '+'){
        	countryCode = countryCode.substring(1);
        }
        
        if(phoneNumber.charAt(0) == '0'){
        	phoneNumber = phoneNumber.substring(1);
        }
        
        return countryCode+phoneNumber;
	}
	
	/**
	 * Sets RESULT_OK and finishes. synchNow is true only when the signed-in user info has a
	 * non-empty username. A caller-supplied intent keeps its other extras.
	 */
	void onFinish(Intent intent){
		if(intent == null){
			intent = new Intent();
		}
		if(UserInfoManager.inst().getMyUserInfo().getUsername() != null && !UserInfoManager.inst().getMyUserInfo().getUsername().isEmpty()){
			intent.putExtra("synchNow", true);
		}
		else{
			intent.putExtra("synchNow", false);	
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	void clearFragment(){
		// The count is read once before the loop because popBackStack is asynchronous, so the
		// stack size does not drop while looping. One pop is queued per entry, which empties the
		// stack.
		int count = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
    		getSupportFragmentManager().getFragments().get(0).getFragmentManager().popBackStack();
        }
	}
	
	/**
	 * Stacks the terms step. Agreeing moves on to SMS authentication, and cancelling unwinds
	 * everything.
	 */
	void loadTermsFragment(){
		DontalkSignUpTermsFragment fragment = new DontalkSignUpTermsFragment();
		fragment.setOnTermsAgreementCallback(new DontalkSignUpTermsFragment.IOnTermsAgreement(){
			@Override
			public void onTermsAgreement(){
				loadAuthenticationFragment(getSupportFragmentManager());
			}
			
			@Override
			public void onCancel() {
				clearFragment();
			}
		});
		
		// Uses commitAllowingStateLoss because this runs from a server callback that may arrive
		// after the activity state is saved, when a plain commit would throw
		// IllegalStateException.
		fmgr.beginTransaction().add(android.R.id.content, fragment, "DontalkSignUpTermsFragment").addToBackStack("DontalkSignUpTermsFragment").commitAllowingStateLoss();
	}
	
	/**
	 * Stacks SMS authentication in mode 0 with the current code and number as shown. A success
	 * saves the verified number and opens start selection.
	 */
	void loadAuthenticationFragment(FragmentManager fmgr){
		DontalkAuthenticationFragment dontalkAuthenticationFragment = new DontalkAuthenticationFragment();
		dontalkAuthenticationFragment.setPhoneNo(tvCountryCode.getText().toString(), editPhoneNumber.getText().toString());
		dontalkAuthenticationFragment.setMode(0);
		dontalkAuthenticationFragment.setOnAuthenticateCallback(new DontalkAuthenticationFragment.IOnAuthenticate(){
			@Override
			public void onAuthenticated(String phoneNumber, boolean isDontalkAccount) {
				savePhoneNo(phoneNumber);
				showDontalkStartSelectView(phoneNumber, isDontalkAccount);
			}
			
			@Override
			public void onCancel() {
				clearFragment();
			}
		});
		
		fmgr.beginTransaction()
		    .add(android.R.id.content, dontalkAuthenticationFragment, "DontalkAuthenticationFragment")
		    .addToBackStack("DontalkAuthenticationFragment")
		    .commitAllowingStateLoss();
	}
	
	/**
	 * Stores the verified number under certi_phoneNo in the private "dontalk" preferences. commit
	 * writes synchronously, and null or empty input stores nothing.
	 */
	void savePhoneNo(String phoneNo){
		if(phoneNo == null || phoneNo.isEmpty()){
			return;
		}
		
    	//Preference 에 인증된 Phone 번호 보존.
    	SharedPreferences pref = getSharedPreferences("dontalk", MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putString("certi_phoneNo", phoneNo);
    	editor.commit();
	}
	
	/**
	 * Offers the final choice after verification. A new start ends with synchNow false and
	 * profile_edit true, a phone login ends with synchNow true and profile_edit false, and an
	 * account login stacks the login fragment.
	 */
	private void showDontalkStartSelectView(String phoneNumber, boolean isDontalkAccount){
		DontalkSignUpStartSelectFragment fragment = new DontalkSignUpStartSelectFragment();
		fragment.setHasPhoneAccount(isDontalkAccount, phoneNumber);
    	fragment.setIOnDontalkSignUpStartSelectFragmentCallback(new DontalkSignUpStartSelectFragment.IOnDontalkSignUpStartSelectFragmentCallback(){
			@Override
			public void onNewStart() {
				Intent intent = new Intent();
				intent.putExtra("synchNow", false);
				intent.putExtra("profile_edit", true);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			
			@Override
			public void onDontalkAccountLogin() {
				showDontalkLoginView();
			}
			
			@Override
			public void onDontalkPhoneLogin() {
				Intent intent = new Intent();
				intent.putExtra("synchNow", true);
				intent.putExtra("profile_edit", false);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			
			@Override
			public void onCancel() {
				clearFragment();
			}
		});
    	getSupportFragmentManager().beginTransaction()
			.add(android.R.id.content, fragment, "DontalkSignUpStartSelectFragment")
			.addToBackStack("DontalkSignUpStartSelectFragment")
			.commitAllowingStateLoss();
	}
	
	private void showDontalkLoginView(){
		final DontalkSignUpDontalkAccountLoginFragment dontalkAccountLoginFragment = new DontalkSignUpDontalkAccountLoginFragment();
    	dontalkAccountLoginFragment.setIOnDontalkSignUpDontalkAccountLoginFragmentCallback(
    			new DontalkSignUpDontalkAccountLoginFragment.IOnDontalkSignUpDontalkAccountLoginFragmentCallback(){
					@Override
					public void onLoginComplete() {
						Intent intent = new Intent();
						intent.putExtra("synchNow", true);
						intent.putExtra("profile_edit", false);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
					
					@Override
					public void onCancel() {
						// Cancelling pops only the login fragment, returning to start selection
						// rather than unwinding the whole flow.
						dontalkAccountLoginFragment.getFragmentManager().popBackStack();
					}
					
					@Override
					public void onMoveAccountRegister() {
					}

					@Override
					public void onForgotPassword() {
						showForgotPasswordView();
					}
				});
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, dontalkAccountLoginFragment, "DontalkSignUpDontalkAccountLoginFragment")
				.addToBackStack("DontalkSignUpDontalkAccountLoginFragment")
				.commitAllowingStateLoss();
	}
	
	/**
	 * First step of password recovery. A confirmed email opens the email confirmation step, which
	 * leads on to email certification and then the password change.
	 */
	private void showForgotPasswordView(){
		DontalkAccountAvailableEmailCheckFragment fragment = new DontalkAccountAvailableEmailCheckFragment();
		fragment.setIOnDontalkAccountAvailableEmailCheckFragmentCallback(new DontalkAccountAvailableEmailCheckFragment.IOnDontalkAccountAvailableEmailCheckFragmentCallback(){
			@Override
			public void onComplete(String email) {
				showEmailConfirmView(email);
			}

			@Override
			public void onFail() {
			}
		});
		
		getSupportFragmentManager().beginTransaction()
			.add(android.R.id.content, fragment, "DontalkAccountAvailableEmailCheckFragment")
			.addToBackStack("DontalkAccountAvailableEmailCheckFragment")
			.commit();
	}
	
	private void showEmailConfirmView(String email){
		// Each recovery step returns without stacking anything when given a null or empty value,
		// so the user stays on the current step.
		if(email == null || email.isEmpty()){
			return;
		}
		
		DontalkSignUpEmailConfirmFragment fragment = new DontalkSignUpEmailConfirmFragment();
		fragment.setEmail(email);
		fragment.setIOnDontalkSignUpEmailConfirmFragmentCallback(new DontalkSignUpEmailConfirmFragment.IOnDontalkSignUpEmailConfirmFragmentCallback(){
			@Override
			public void onResult(boolean succeeded, String userId, int code) {
				if(succeeded){
					showEmailCertiView(userId);
				}
			}
		});
		
		getSupportFragmentManager().beginTransaction()
			.add(android.R.id.content, fragment, "DontalkSignUpEmailConfirmFragment")
			.addToBackStack("DontalkSignUpEmailConfirmFragment")
			.commit();
	}
	
	private void showEmailCertiView(String userId){
		if(userId == null || userId.isEmpty()){
			return;
		}
		
		DontalkSignUpEmailCertiFragment fragment = new DontalkSignUpEmailCertiFragment();
		fragment.setUserId(userId);
		fragment.setIOnDontalkSignUpEmailCertiFragmentCallback(new DontalkSignUpEmailCertiFragment.IOnDontalkSignUpEmailCertiFragmentCallback(){
			@Override
			public void onResule(boolean succeeded, String userId, int code) {
				if(succeeded){
					showPasswordChangeView(userId);
				}
			}
		});
		
		getSupportFragmentManager().beginTransaction()
			.add(android.R.id.content, fragment, "DontalkSignUpEmailCertiFragment")
			.addToBackStack("DontalkSignUpEmailCertiFragment")
			.commit();
	}
	
	private void showPasswordChangeView(String userId){
		if(userId == null || userId.isEmpty()){
			return;
		}
		
		DontalkSignUpPasswordChangeFragment fragment = new DontalkSignUpPasswordChangeFragment();
		fragment.setUserId(userId);
		fragment.setIOnDontalkSignUpPasswordChangeFragmentCallback(new DontalkSignUpPasswordChangeFragment.IOnDontalkSignUpPasswordChangeFragmentCallback(){
			@Override
			public void onResult(boolean succeeded) {
				// After a successful change, four pops are queued on the support back stack: the
				// change step itself, then the certification, confirmation and email-check steps
				// when they are still found. This leaves the account login fragment on top.
				if(succeeded){
					//DontalkSignUpPasswordChangeFragment 닫기
					getSupportFragmentManager().popBackStack();
					
					//DontalkSignUpEmailCertiFragment 닫기
					if(getSupportFragmentManager().findFragmentByTag("DontalkSignUpEmailCertiFragment") != null){
						getSupportFragmentManager().findFragmentByTag("DontalkSignUpEmailCertiFragment").getFragmentManager().popBackStack();
					}
					
					//DontalkSignUpEmailConfirmFragment 닫기
					if(getSupportFragmentManager().findFragmentByTag("DontalkSignUpEmailConfirmFragment") != null){
						getSupportFragmentManager().findFragmentByTag("DontalkSignUpEmailConfirmFragment").getFragmentManager().popBackStack();
					}
					
					//DontalkAccountAvailableEmailCheckFragment 닫기
					if(getSupportFragmentManager().findFragmentByTag("DontalkAccountAvailableEmailCheckFragment") != null){
						getSupportFragmentManager().findFragmentByTag("DontalkAccountAvailableEmailCheckFragment").getFragmentManager().popBackStack();
					}
				}
			}
		});
		
		getSupportFragmentManager().beginTransaction()
			.add(android.R.id.content, fragment, "DontalkSignUpPasswordChangeFragment")
			.addToBackStack("DontalkSignUpPasswordChangeFragment")
			.commit();
	}
}
