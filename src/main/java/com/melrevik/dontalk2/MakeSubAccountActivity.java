/*
 * Screen for creating a sub-account from an alphanumeric id and a four-digit numeric PIN entered
 * twice. Three text watchers update two shared flags: isNotUsedId, which becomes true only when a
 * duplicate-check dialog is dismissed, and isPassCheck, which the password fields set. Each
 * watcher then calls setBtnJoinState, which refreshes the id icon and enables the join button only
 * when every gate passes. The join button repeats the same gates with toast messages, asks
 * UserInfoManager to add the account, and finishes with RESULT_OK once the success dialog is
 * dismissed.
 */
package com.melrevik.dontalk2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;
import com.turbomanage.httpclient.ParameterMap;

import java.util.Map;
import java.util.regex.Pattern;

public class MakeSubAccountActivity extends BaseFragmentActivity
{
	/**
	 * Opaque ARGB colours (alpha FF) chosen by setEnableAndSetTextColor: this pair for btnJoin,
	 * the next pair for btnIdCheck.
	 */
	public static final int MAKESUBACCOUNT_BUTTON_JOIN_ENABLE_TRUE_TEXTCOLOR = 0xFFFFFFFF; // 활성화 가능 버튼 텍스트 색
	public static final int MAKESUBACCOUNT_BUTTON_JOIN_ENABLE_FALSE_TEXTCOLOR = 0xFFC2C2C2; // 비활성화 가능 버튼 텍스트 색
	
	public static final int MAKESUBACCOUNT_BUTTON_IDCHECK_ENABLE_TRUE_TEXTCOLOR = 0xFFE54545; // 활성화 가능 버튼 텍스트 색
	public static final int MAKESUBACCOUNT_BUTTON_IDCHECK_ENABLE_FALSE_TEXTCOLOR = 0xFFD4D4D4; // 비활성화 가능 버튼 텍스트 색

	/**
	 * Read only by setBtnJoinState to re-enable the id check button; the id watcher applies its
	 * own 4 to 12 length limit through its regex.
	 */
	public static final int MAKESUBACCOUNT_ID_MIN_LENGTH = 4; // 아이디 최소길이
	
	View mProgressBar; // progress
	View btnBack; // 상단바 왼쪽 버튼.
	TextView btnOk; // 상단바 오른쪽 버튼.
	
	private TextView btnJoin; // 하단 가입하기 버튼.
	
	EditText etId; // 아이디 EditText
	EditText etPassword; // 패스워드 EditText
	EditText etPasswordConfirm; // 패스워드 확인 EditText
	
	View viewCheckId; // 아이디 체크 이미지
	View viewCheckPassword; // 패스워드 체크 이미지
	View viewCheckPasswordConfirm; // 패스워드 확인 체크 이미지
	
	TextView btnIdCheck; // 중복 확인 버튼
	
	/**
	 * Every id edit resets it to false, so the join gate needs a fresh duplicate check for the
	 * current text.
	 */
	boolean isNotUsedId = false; // 중복 확인 여부 변수.
	/**
	 * Both password watchers write it, so the field edited last decides its value.
	 */
	boolean isPassCheck = false; // 패스워드 체크 변수. 숫자 4자리 문자열을 입력하였고 확인과 같으면 true. 아니면 false
	/**
	 * Set in onDestroy; idTextWatcher and the back button return early once it is true.
	 */
	boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dontalk_account_management_sub_account_make);

		mProgressBar = findViewById(R.id.custom_progressbar);

		btnBack = findViewById(R.id.view_dontalk_title_bar_back);
		btnBack.setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_account_management_sub_account_add));

		btnOk = (TextView) findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		// The right title button is hidden; joining goes through btnJoin at the bottom.
		btnOk.setVisibility(View.GONE);
		
		btnJoin = (TextView)findViewById(R.id.btn_subaccount_join);
		
		etId = (EditText) findViewById(R.id.et_dontalk_account_management_sub_account_make_account_id); // 아이디 입력 EditText
		etPassword = (EditText) findViewById(R.id.et_dontalk_account_management_sub_account_make_password); // 비밀 번호 입력 EditText
		etPasswordConfirm = (EditText) findViewById(R.id.et_dontalk_account_management_sub_account_make_password_confirm); // 비밀 번호 확인 입력 EditText
		
		viewCheckId = findViewById(R.id.view_dontalk_account_management_sub_account_make_id_check); // 아이디 체크 이미지
		viewCheckPassword = findViewById(R.id.view_dontalk_account_management_sub_account_make_password_check); // 패스워드 체크 이미지
		viewCheckPasswordConfirm = findViewById(R.id.view_dontalk_account_management_sub_account_make_password_confirm_check); // 패스워드 확인 체크 이미지
		
		btnIdCheck = (TextView)findViewById(R.id.tv_dontalk_account_management_sub_account_make_id_check); // 중복 확인 버튼
		
		etId.addTextChangedListener(idTextWatcher);
		etPassword.addTextChangedListener(passwordTextWatcher);
		etPasswordConfirm.addTextChangedListener(passwordConfirmTextWatcher);

		btnBack.setOnClickListener(btnBackClickListener);
		btnJoin.setOnClickListener(btnJoinClickListener);
		btnIdCheck.setOnClickListener(btnIdCheckClickListener);
		
		InputFilter filterInputId = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				// Runs on each inserted chunk: if any character in source is not an ASCII letter
				// or digit, the whole chunk is dropped (pasting "ab-c" inserts nothing), while
				// returning null keeps source as typed.
				if (!Pattern.matches("[a-zA-Z0-9]*$", source))
				{
					return "";
				}
				return null;
			}
		};

		// The filter is appended rather than replacing the list, so filters the field already has
		// keep working alongside it.
		etId.setFilters(modifyFilters(etId.getFilters(), filterInputId));
	
		// The text is still tested against the [0-9]{4} pattern by checkPassword and by the join
		// gates.
		etPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		InputFilter[] filterArrayPassword = new InputFilter[1];
		filterArrayPassword[0] = new InputFilter.LengthFilter(4); // 4글자 까지
		// setFilters replaces any existing filters, so the length cap of 4 is the only filter on
		// each password field.
		etPassword.setFilters(filterArrayPassword);
		
		etPasswordConfirm.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		InputFilter[] filterArrayPasswordConfirm = new InputFilter[1];
		filterArrayPasswordConfirm[0] = new InputFilter.LengthFilter(4); // 4글자 까지
		etPasswordConfirm.setFilters(filterArrayPasswordConfirm);
		
		PasswordTransformationMethod passwordMask = new PasswordTransformationMethod();
		etPassword.setTransformationMethod(passwordMask);
		etPasswordConfirm.setTransformationMethod(passwordMask);
	}

	/**
	 * Returns a new array one element longer than filters, with newFilter last; the input array is
	 * not changed. Example: two existing filters give a three-element array.
	 */
	private InputFilter[] modifyFilters(InputFilter[] filters, InputFilter newFilter)
	{
		InputFilter[] original = new InputFilter[filters.length + 1];
		System.arraycopy(filters, 0, original, 0, filters.length);
		original[filters.length] = newFilter;
		return original;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		mDestroyed = true;
	}

	/**
	 * UI Event listener
	 */

	TextWatcher idTextWatcher = new TextWatcher()
	{

		public void afterTextChanged(Editable s)
		{
			// Any edit cancels an earlier duplicate check, so the join button cannot stay enabled
			// for an id the server never checked.
			isNotUsedId = false; // 중복확인 여부 변수 초기화.
			// pattern
			Pattern patternId = Pattern.compile("[a-zA-Z0-9]{4,12}");
			// Ids of 4 to 12 letters and digits qualify, but ids made only of digits do not:
			// "abc1" enables the check button, while "1234" and "ab" disable it.
			Pattern patternNumericOnly = Pattern.compile("[0-9]{4,12}");
			
			Boolean isNumericOnly = patternNumericOnly.matcher(s).matches(); // 숫자만 사용하여 이루어진 아이디인지 체크
			// The flag is reset before this guard, but no views are touched after destruction.
			if (mDestroyed)
			{
				return;
			}
			
			// 숫자만으로 이루어진 아이디는 사용하지 못함.
			if (patternId.matcher(s).matches() && !isNumericOnly){
				isNotUsedId = false; // 중복확인 여부 초기화
				// 영문과 숫자만 입력가능하고, 4자이상 사용한 아이디
				setEnableAndSetTextColor(btnIdCheck, true);
			}else{
				// 조건에 맞지 않는 아이디
				setEnableAndSetTextColor(btnIdCheck, false);
			}
			// Also refreshes the id check icon, which now shows off because isNotUsedId is false.
			setBtnJoinState();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	};
	
	TextWatcher passwordTextWatcher = new TextWatcher()
	{

		public void afterTextChanged(Editable s)
		{
			// 4자리 숫자 체크
			if (checkPassword(s.toString())) { // 4자리 숫자인 경우..
				// Compares again with the confirm field, so editing the password after the confirm
				// also updates the confirm icon.
				viewCheckPassword.setBackgroundResource(getImgCheckIconBackgroundResource(true));
				if (etPasswordConfirm.getText().toString().equals(s.toString())) { 
					viewCheckPasswordConfirm.setBackgroundResource(getImgCheckIconBackgroundResource(true));
					isPassCheck = true;
				} else {
					viewCheckPasswordConfirm.setBackgroundResource(getImgCheckIconBackgroundResource(false));
				}
			} else { // 4자리 숫자가 아니면 체크 X
				// Any text other than exactly four digits, including an empty or partial entry
				// such as "123", turns the password icon off and clears isPassCheck.
				viewCheckPassword.setBackgroundResource(getImgCheckIconBackgroundResource(false));
				isPassCheck = false;
			}
			
			setBtnJoinState();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	};
	
	TextWatcher passwordConfirmTextWatcher = new TextWatcher()
	{

		public void afterTextChanged(Editable s)
		{
			// 비밀번호와 비밀번호 확인 비교
			if (etPassword.getText().toString() != null && !etPassword.getText().toString().isEmpty()) { // 비어 있지 않을 경우..
				// Example: password "1234" with confirm "1234" sets isPassCheck true; confirm
				// "123" sets it false.
				if (etPassword.getText().toString().equals(s.toString())) { // 서로 같을 경우 
					viewCheckPasswordConfirm.setBackgroundResource(getImgCheckIconBackgroundResource(true));
					isPassCheck = true;
				} else { // 서로 같지 않을 경우..
					viewCheckPasswordConfirm.setBackgroundResource(getImgCheckIconBackgroundResource(false));
					isPassCheck = false;
				}
			} else{ // 비어 있는 경우
				viewCheckPasswordConfirm.setBackgroundResource(getImgCheckIconBackgroundResource(false));
				isPassCheck = false;
			}
			
			setBtnJoinState();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	};
	
	View.OnClickListener btnIdCheckClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// 서버에 중복 체크 Request를 보낸다.
			ParameterMap params = new ParameterMap();
			params.add("command", "checkUsedId");
			params.add("id", etId.getText().toString());
			
			// The progress view stays up until onComplete runs, which hides it whether or not item
			// is null.
			mProgressBar.setVisibility(View.VISIBLE);
			RequestManager.inst().requestApi(MakeSubAccountActivity.this, params, new RequestManager.Response2() {
				@Override
				public void onComplete(boolean isSuccess, Map<String, Object> item) {
					// A null item shows no dialog and leaves isNotUsedId and the button states
					// unchanged.
					if (item != null) {
						// The flag changes only when the user dismisses the dialog, not when the
						// response arrives, so the join button stays disabled while the dialog is
						// open.
						if (!Global.safeRet(item)) {
							DontalkCustomAlertDialog brierror_popup = new DontalkCustomAlertDialog(MakeSubAccountActivity.this);
							brierror_popup.makeType5(getString(R.string.checkbrierror1), null, null);
							brierror_popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			            		
				       			@Override
				       			public void onDismiss(DialogInterface dialog) {
			            			// Dismissing this dialog, shown when Global.safeRet is false,
			            			// marks the id as checked and disables the check button until
			            			// the id is edited again.
			            			isNotUsedId = true;			 
			            			setEnableAndSetTextColor(btnIdCheck, false);
			            			setBtnJoinState();
			            		}
			            	});
							brierror_popup.show();
						} else {
							DontalkCustomAlertDialog brierror_popup = new DontalkCustomAlertDialog(MakeSubAccountActivity.this);
							brierror_popup.makeType5(getString(R.string.dontalk_myprofile_dontalk_sub_account_id_duplicate), null, null);
							brierror_popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			            		
				       			@Override
				       			public void onDismiss(DialogInterface dialog) {
			            			// The id stays unchecked here, though setBtnJoinState can
			            			// re-enable the check button for an id of at least four
			            			// characters that is not all digits.
			            			isNotUsedId = false;			 
			            			setEnableAndSetTextColor(btnIdCheck, false);
			            			setBtnJoinState();
			            		}
			            	});
							brierror_popup.show();
						}
					}
				
					
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
		
	};
	
	// 가입 버튼
	View.OnClickListener btnJoinClickListener = new View.OnClickListener()
	{
		
		// Runs the same gates in the same order as setBtnJoinState, but each failure shows its own
		// toast and stops: empty id, unchecked id, empty password, not four digits, then a flag or
		// field mismatch.
		@Override
		public void onClick(View v)
		{
			// 첫 필드 아이디 입력 확인
			if (etId.getText().toString().length() == 0) { 
				Toast.makeText(MakeSubAccountActivity.this, getString(R.string.profilemakesubpopuperror1), Toast.LENGTH_LONG).show();
				return;
			}
			
			if (!isNotUsedId) { // 중복확인을 하지 않은 경우..
				Toast.makeText(MakeSubAccountActivity.this, getString(R.string.profilemakesubpopupidduplicationcheckerror), Toast.LENGTH_LONG).show();
				return;
			}
			
			// 두번째 필드 비밀 번호 입력 확인.
			if (etPassword.getText().toString().length() == 0) { 
				Toast.makeText(MakeSubAccountActivity.this, getString(R.string.profilemakesubpopuperror2), Toast.LENGTH_LONG).show();
				return;
			}
			
			// 비밀 번호 정상적으로 입력한 경우 확인.
			Pattern passwordCheckNumber = Pattern.compile("[0-9]{4}");
	
			// Example: "12a4" or "123" stop here with the layout2input2_3 message.
			if (!passwordCheckNumber.matcher(etPassword.getText().toString()).matches()) {
				Toast.makeText(MakeSubAccountActivity.this, getString(R.string.layout2input2_3), Toast.LENGTH_LONG).show();
				return;
			}
			
			// Requires the flag from the password watchers plus a fresh four-digit test, then
			// compares the two fields directly, so the flag alone cannot let a mismatch through.
			if (isPassCheck && checkPassword(etPassword.getText().toString())) {
				// 입력한 비밀번호가 같은지 체크.
				if (!(etPassword.getText().toString().equals(etPasswordConfirm.getText().toString()))) {
					Toast.makeText(MakeSubAccountActivity.this, getString(R.string.profilemakesubpopuperror3), Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(MakeSubAccountActivity.this, getString(R.string.checkbrierror5), Toast.LENGTH_LONG).show();
				return;
			}
			
			Global.hideSoftKeyboard(MakeSubAccountActivity.this);
			
			// Server로 Request 전송
			mProgressBar.setVisibility(View.VISIBLE);
			// Sends the id and the four-digit password; on failure only the progress view is
			// hidden and the screen stays open for another try.
			UserInfoManager.inst().requestAddSubAccount(MakeSubAccountActivity.this, etId.getText().toString(), etPassword.getText().toString(), new Global.BoolBlock()
			{
				
				@Override
				public void onResult(boolean success)
				{
						if(success){
							DontalkCustomAlertDialog brierror_popup = new DontalkCustomAlertDialog(MakeSubAccountActivity.this);
						    brierror_popup.makeType5(getString(R.string.dontalk_myprofile_dontalk_sub_account_make_success), null, null);
						    brierror_popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				            		@Override
				       			public void onDismiss(DialogInterface dialog) {
				       				// The caller gets RESULT_OK only after the success dialog is
				       				// dismissed, and then this screen closes.
				       				setResult(RESULT_OK);
								    finish();
				            		}
				       		});
						    brierror_popup.show();
						}
					
				
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	};
	
	
	// 상단바 왼쪽 뒤로 가기 버튼.
	View.OnClickListener btnBackClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Ignores clicks that arrive after onDestroy.
			if (mDestroyed)
			{
				return;
			}

			Global.hideSoftKeyboard(MakeSubAccountActivity.this);

			finish();
			

		}
	};
	

	
	/**
	 * Maps a flag to the on or off check drawable used by the id, password and confirm icons.
	 */
	private int getImgCheckIconBackgroundResource(Boolean isOn){
		if(isOn){ // 체크
			return R.drawable.subaccount_input_check_on;
		}else{ // 체크 X
			return R.drawable.subaccount_input_check_off;
		}
	}

	/**
	 * TextView setEnable && setColor
	 */
	private void setEnableAndSetTextColor(View v, Boolean isEnable) {	
		// Views are matched against the two buttons only; any other view is left as it is, and the
		// cast assumes both buttons are TextViews.
		if (v.equals(btnJoin)) {
			v.setEnabled(isEnable);
			if (isEnable) {
				((TextView)v).setTextColor(MAKESUBACCOUNT_BUTTON_JOIN_ENABLE_TRUE_TEXTCOLOR);
	
			} else {
				((TextView)v).setTextColor(MAKESUBACCOUNT_BUTTON_JOIN_ENABLE_FALSE_TEXTCOLOR);
	
			}
		} else if (v.equals(btnIdCheck)) {
			v.setEnabled(isEnable);
			if (isEnable) {
				((TextView)v).setTextColor(MAKESUBACCOUNT_BUTTON_IDCHECK_ENABLE_TRUE_TEXTCOLOR);
	
			} else {
				((TextView)v).setTextColor(MAKESUBACCOUNT_BUTTON_IDCHECK_ENABLE_FALSE_TEXTCOLOR);
	
			}
		}
	}
	
	/**
	 * 조건에 맞춰 가입버튼 활관화 하는 함수 
	 */
	private void setBtnJoinState(){
		// 아이디 중복 확인 체크.
		if(viewCheckId != null){
			// The id icon follows isNotUsedId on every call, so each watcher and each dialog
			// dismissal refreshes it.
			viewCheckId.setBackgroundResource(getImgCheckIconBackgroundResource(isNotUsedId));
		}
		
		// 첫 필드 아이디 입력 체크.
		if (etId.getText().toString().length() == 0) { 
			// Gates are checked in order, and the first failure disables btnJoin and returns:
			// empty id, unchecked id, empty password, not four digits, then a false isPassCheck or
			// differing fields.
			setEnableAndSetTextColor(btnJoin, false);
			return;
		}
		
		if (!isNotUsedId) { // 중복확인 X 
			setEnableAndSetTextColor(btnJoin, false);
			
			// While the id is unchecked, an id of at least MAKESUBACCOUNT_ID_MIN_LENGTH characters
			// that is not all digits re-enables the check button: "abcd" does, "1234" and "abc" do
			// not.
			if (etId.getText().toString().length() >= MAKESUBACCOUNT_ID_MIN_LENGTH && !etId.getText().toString().matches("[0-9]*")) { // 중복확인 버튼 활성화.
				setEnableAndSetTextColor(btnIdCheck, true);
			}
			return;
		}
		
		// 두번째 필드 비밀 번호 입력 체크. 총 4글자
		if (etPassword.getText().toString().length() == 0) { 
			setEnableAndSetTextColor(btnJoin, false);
			return;
		}
		
		// 비밀 번호 정상적으로 입력한 경우 확인. 4자리 숫자인지 체크
		Pattern passwordCheckNumber = Pattern.compile("[0-9]{4}");
		
		if (!passwordCheckNumber.matcher(etPassword.getText().toString()).matches()) {
			setEnableAndSetTextColor(btnJoin, false);
			return;
		}
		
		if (isPassCheck && checkPassword(etPassword.getText().toString())) {
			if (!(etPassword.getText().toString().equals(etPasswordConfirm.getText().toString()))) {
				setEnableAndSetTextColor(btnJoin, false);
				return;
			}
		} else {
			setEnableAndSetTextColor(btnJoin, false);
			return;
		}
		
		// Reached only when the id has been checked and both fields hold the same four digits.
		setEnableAndSetTextColor(btnJoin, true);
	}
	
	/**
	 * 비밀번호 4자리 숫자 체크 함수.
	 */
	public boolean checkPassword(String text) {
		// matches() tests the whole string, so "1234" gives true while "123", "12345" and "12a4"
		// give false.
		Pattern passwordCheckNumberPattern = Pattern.compile("[0-9]{4}");
		
		if (passwordCheckNumberPattern.matcher(text).matches()) {
			return true;
		} else {
			return false;
		}
	}
}// End MakeSubAccountActivity class
