/*
 * Single-line text editor screen that a caller opens with intent extras (title resource, initial
 * text, max length, blank permission, room index, hint, mode) and that hands the edited text back
 * as an activity result. onCreate reads the extras, installs a length filter and a text watcher,
 * and the watcher keeps the character counter and the OK button state current as the user types.
 * In chat room title mode, OK first sends the new name through ChatRoomsManager and finishes from
 * its callback; in normal mode it finishes at once. Cancel just finishes.
 */
package com.melrevik.dontalk2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;

public class DontalkSimpleTextEditActivity extends BaseFragmentActivity {
	
	/**
	 * Intent extra keys; KEY_ROOM_IDX is read from the launching intent and written back into the
	 * result, while KEY_RESULT is only written into the result.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_EDIT_DATA = "edit_data";
	public static final String KEY_MAX = "max";
	public static final String KEY_BLANK_PERMIT = "blank_prmit";
	public static final String KEY_RESULT = "result";
	public static final String KEY_ROOM_IDX = "room_idx";
	public static final String KEY_HINT = "hint";
	
	public static final String KEY_MODE = "mode";
	
	/**
	 * Length limits for callers; only MAX_LENGTH_CHATNAME is used here, as the default when
	 * KEY_MAX is absent.
	 */
	public static final int MAX_LENGTH_CHATNAME = 20;
	public static final int MAX_LENGTH_CHATROOM_TITLE = 30;
	public static final int MAX_LENGTH_MESSAGE = 60;
	
	/**
	 * Values of KEY_MODE; any value other than MODE_CHATROOM_TITLE takes the plain return path on
	 * OK.
	 */
	public static final int MODE_NORMAL =0;
	public static final int MODE_CHATROOM_TITLE =1;
	
	
	/**
	 * Text the screen opened with, turned into an empty string in onCreate when absent; the
	 * watcher compares against it to decide whether OK is enabled.
	 */
	String mOriginalData;
	String mRoomIdx;
	String mHint;
	
	// 기본 최대 범위
	int mTextMaxLength = 20;

	// 빈문자열 허용하는지 체크
	boolean bBlankTextPermit = false;
	
	TextView title;
	TextView tvContentLenght;
	EditText editContent;
	ImageView btnClear;
	View btnCancel;
	TextView btnComplete;
	
	int mode = MODE_NORMAL;
	
	View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			finish();
		}
	};
	
	View.OnClickListener btnCompleteClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			
			// The rename request goes out first and the result is set only from its callback, so
			// the screen stays open with the progress bar shown until the request answers.
			if(mode == MODE_CHATROOM_TITLE)
			{
				String chatRoomName = editContent.getText().toString();
				if (chatRoomName == null || chatRoomName.isEmpty()) {
					chatRoomName = "";
				}
				
				setProgressBarVisibility(View.VISIBLE);
				
				ChatRoomsManager.inst(DontalkSimpleTextEditActivity.this).reqChangeRoomName(DontalkSimpleTextEditActivity.this, chatRoomName, mRoomIdx, new Global.BoolBlock() {
					
					@Override
					public void onResult(boolean succeed) {
						setProgressBarVisibility(View.GONE);
						
						Intent resultIntent = new Intent();
						
						resultIntent.putExtra(KEY_RESULT, editContent.getText().toString());
						resultIntent.putExtra(KEY_ROOM_IDX, mRoomIdx);
						
						setResult(RESULT_OK, resultIntent);
						
						finish();
					}
				});
				
				
				
			}
			else
			{
				// Normal mode returns the text together with the room index taken from the intent,
				// which is null if the caller gave none.
				Intent resultIntent = new Intent();
				
				
				resultIntent.putExtra(KEY_RESULT, editContent.getText().toString());
				resultIntent.putExtra(KEY_ROOM_IDX, mRoomIdx);
				
				setResult(RESULT_OK, resultIntent);
				
				finish();
			}
			
			
		}
	};
	
	View.OnClickListener btnClearClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Clearing fires the watcher, which then disables OK unless blank text is permitted.
			if(editContent != null)
				editContent.setText("");
		}
	};
	
	TextWatcher editContentTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (s == null) {
				return;
			}
			// Order matters here: the change check may enable OK, but the blank and whitespace
			// checks that follow can turn it off again, e.g. original "abc" and typed "   " first
			// enables, then isTextExistWithoutWhiteSpace returns false and disables.
			setTextLimitCount(s.length(), mTextMaxLength);
			
			// 원본 데이터와 수정된 데이터간의 차이를 계산해서 수정 가능여부를 판정
			if(mOriginalData != null)
			{
				if(!mOriginalData.equals(s.toString()))
				{
					setCompleteButtonState(true);
				}
				else
				{
					setCompleteButtonState(false);
				}
			}
			
			// 빈 문자열 허용이 안되는 상태인데 입력값이 없을 경우
			if (!bBlankTextPermit && s.length() == 0) {
				setCompleteButtonState(false);
				return ;
			}
			
			// 공백 없이 한개 이상의 문자열이 있는지 체크
			if (!isTextExistWithoutWhiteSpace(s.toString())) {
				setCompleteButtonState(false);
				return ;
			}
			
			// setText re-enters afterTextChanged with the newline-free text, which reruns every
			// check; the return stops work on the stale Editable.
			if(s.toString().contains("\n"))
			{
				// 줄 바꿈 문자를 공백으로 대체
				editContent.setText(s.toString().replace("\n", " "));
				return ;
			}
	
		}
	};
	
	View.OnKeyListener keyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Returning true consumes Enter, so a hardware Enter hides the keyboard instead of
			// inserting a line break.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				Global.hideSoftKeyboard(DontalkSimpleTextEditActivity.this);
				return true;
			}
			return false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dontalk_simple_text_edit_view);
		
		
		// 바깥 영역을 누르면 키보드를 숨김
		findViewById(R.id.ll_dontalk_simple_text_edit_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.hideSoftKeyboard(DontalkSimpleTextEditActivity.this);
			}
		});
		// Keeps the keyboard shown and resizes the layout above it.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE | LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		Intent intent = getIntent();
		
		// KEY_TITLE carries a string resource id, not the title text.
		String strTitle = getString(intent.getIntExtra(KEY_TITLE, 0));
		mOriginalData = intent.getStringExtra(KEY_EDIT_DATA);
		
		mTextMaxLength = intent.getIntExtra(KEY_MAX, MAX_LENGTH_CHATNAME);
		
		// 빈 문자열 허용 여부 체크
		bBlankTextPermit = intent.getBooleanExtra(KEY_BLANK_PERMIT, false);
		
		// 채팅방 고유번호
		mRoomIdx = intent.getStringExtra(KEY_ROOM_IDX);
		
		// The hint may arrive as literal text or as a string resource id; any other type leaves
		// mHint null and no hint is set.
		Object s = intent.getExtras().get(KEY_HINT);
		
		if(s instanceof String)
		{
			mHint = (String)s;
		}
		else if(s instanceof Integer)
		{
			mHint = getString((Integer)s);
		}
		
		mode = intent.getIntExtra(KEY_MODE, MODE_NORMAL);
		
		if (mOriginalData == null) {
			mOriginalData = "";
		}
		
		title = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
		
		btnComplete = (TextView) findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		
		tvContentLenght = (TextView) findViewById(R.id.tv_dontalk_simple_edit_view_length);
		editContent = (EditText) findViewById(R.id.et_dontalk_simple_edit_view_edit);
		btnClear = (ImageView) findViewById(R.id.iv_dontalk_simple_edit_view_clear);
		btnCancel = findViewById(R.id.view_dontalk_title_bar_back);
		
		// 타이틀 바 조작
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(btnCancelClickListener);
		
		btnComplete.setVisibility(View.VISIBLE);
		btnComplete.setText(getString( R.string.ok));
		btnComplete.setOnClickListener(btnCompleteClickListener);
		
		// The filter is installed before the initial setText below, so the initial text is held to
		// the same limit.
		setTextLimitFilter(editContent, mTextMaxLength);
		
		// The watcher is attached before the initial setText, so it runs once for that text and
		// fills in the counter.
		editContent.addTextChangedListener(editContentTextWatcher);
		editContent.setOnKeyListener(keyListener);
		
		btnClear.setOnClickListener(btnClearClickListener);
		
		if (strTitle != null) {
			title.setText(strTitle);
		}

		if (mOriginalData != null) {
			if (mOriginalData.length() > mTextMaxLength) {
				// Longer initial text is cut to max minus 3 characters plus "...", which fills the
				// limit exactly; with max 20, a 25-character name shows its first 17 characters
				// and "...".
				String displayName = mOriginalData.substring(0, mTextMaxLength - 3) + "...";
				editContent.setText(displayName);
			} else {
				editContent.setText(mOriginalData);
			}
			
		}
		if(mHint != null) {
			if(mHint.length() > mTextMaxLength) {
				String strHint = mHint.substring(0, mTextMaxLength - 3) + "...";
				editContent.setHint(strHint);
			} else {
				editContent.setHint(mHint);
			}
		}
		editContent.setSelection(editContent.length());
		
		// Runs after the initial setText, overriding whatever the watcher decided then, so OK
		// starts disabled until the user edits.
		setCompleteButtonState(false);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 설정 변경 시 소프트 키보드 모드를 다시 적용
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE | LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		super.onConfigurationChanged(newConfig);
	}
	
	
	
	/**
	 * The counter label joins two string resources, each filled through String.format, one with
	 * the current count and one with the maximum, e.g. 5 and 20.
	 */
	void setTextLimitCount(int nowCount, int maxCount){
		
		String result = String.format(getString(R.string.text_now_count), nowCount) +String.format(getString(R.string.text_max_count), maxCount);
		tvContentLenght.setText(result);
		
	}
	
	/**
	 * 전체 문자열 안에 공백제외 한개이상의 문자열이 있는지 확인한다.
	 * @param text			테스트할 문자열
	 * @return				true : 빈 문자열이거나 공백 외 문자가 있음, false : 공백 문자만 있음
	 */
	public static boolean isTextExistWithoutWhiteSpace(String text)
	{
		// Empty text counts as acceptable here; rejecting empty input is left to the
		// bBlankTextPermit check in the watcher. E.g. " \t " gives false, " a b " gives true.
		if(text.length() == 0) {
			return true;
		} else {
			// 양쪽 공백제거
			text = text.trim();
			// 문자열 모든 공백 제거
			text = text.replaceAll("\\s+", "");
			// 공백 외에 문자열이 있는지 확인
			if(text.length() > 0) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	void setTextLimitFilter(EditText editView, int mMaxLength){

		// Replaces any filters set on the view with this single length filter.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(mMaxLength);
		
		editView.setFilters(filterArray);
	}
	
	/**
	 * 우측 상단의 확인 버튼을 조작한다.
	 * @param enabled
	 */
	void setCompleteButtonState(boolean enabled){
		btnComplete.setEnabled(enabled);
	}
	
	/**
	 * Any value other than View.VISIBLE, including INVISIBLE, hides the progress bar with GONE.
	 */
	void setProgressBarVisibility(int visibleOrGone) {
		if (visibleOrGone == View.VISIBLE) {
			findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
		}
	}
	
}
