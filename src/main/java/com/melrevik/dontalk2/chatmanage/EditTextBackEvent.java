/*
 * An EditText that passes back and Enter key events, with its current text, to one registered
 * listener. The enter mode decides whether Enter is consumed and, in SEND mode, sets the keyboard
 * action to Send. onKeyPreIme sees keys before the keyboard does. Before Honeycomb, onKeyDown and
 * onKeyUp handle a hardware Enter in SEND mode.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.melrevik.dontalk2.tools.Utils;

public class EditTextBackEvent extends EditText
{
	public static final int MODE_NONE = 0;
	public static final int MODE_LINE_BREAK = 1;
	public static final int MODE_SEND = 2;
	
	private EditTextImeBackListener mImeEventListener;
	/**
	 * One of the MODE_ constants; onCreateInputConnection reads it only when a connection is
	 * created.
	 */
	int keyboardEnterMode = MODE_NONE;
	
	public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EditTextBackEvent(Context context)
	{
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// onKeyPreIme gets both the down and the up event, so the listener is called for each and
		// must check the action itself.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if (mImeEventListener != null)
				mImeEventListener.onImeEvent(this, event, getText().toString());
		} 
		else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		{
			if (mImeEventListener != null)
				mImeEventListener.onImeEvent(this, event, getText().toString());
			
			// In LINE_BREAK and SEND modes Enter is consumed here, so the default newline is never
			// inserted.
			if(keyboardEnterMode != MODE_NONE)
				return true;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The down event is swallowed so no newline is typed, and the matching onKeyUp tells the
		// listener.
		if(!Utils.hasHoneycomb() && keyboardEnterMode == MODE_SEND && keyCode == KeyEvent.KEYCODE_ENTER)
			return true;
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(!Utils.hasHoneycomb() && keyboardEnterMode == MODE_SEND && keyCode == KeyEvent.KEYCODE_ENTER)
		{
			if (mImeEventListener != null)
				mImeEventListener.onImeEvent(this, event, getText().toString());
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener)
	{
		mImeEventListener = listener;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{		
		if(keyboardEnterMode == MODE_NONE)
			return super.onCreateInputConnection(outAttrs);
		
		InputConnection ic = super.onCreateInputConnection(outAttrs);
		// Clear the IME action bits
		outAttrs.imeOptions = (outAttrs.imeOptions & 0xff) ^ outAttrs.imeOptions;
		if(keyboardEnterMode == MODE_SEND)
		{
			outAttrs.imeOptions = EditorInfo.IME_ACTION_SEND;
			if((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0)
			{
				outAttrs.imeOptions = outAttrs.imeOptions & ~(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
			}
		}
		
		 // The keyboard's fullscreen editor is turned off in both LINE_BREAK and SEND modes.
		 outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
		return ic;
	}
	
	/**
	 * 엔터 키 모드 설정
	 * @param mode MODE_NONE, MODE_LINE_BREAK, MODE_SEND
	 */
	public void setKeyboardEnterKeyMode(int mode)
	{
		keyboardEnterMode = mode;
	}
	
	/**
	 * 엔터 키 모드 가져오기
	 * @return mode
	 */
	public int getKeyboardEnterKeyMode()
	{
		return keyboardEnterMode;
	}
}
