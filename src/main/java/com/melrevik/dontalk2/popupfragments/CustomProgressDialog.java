/*
 * Shows a dialog with a message, a determinate progress bar and a cancel button. setMessage and
 * setMax may be called before the dialog is shown: their values are kept in fields and applied
 * when onCreate builds the views. The cancel button only forwards to the listener from
 * setCancelListener and does not dismiss the dialog itself.
 */
package com.melrevik.dontalk2.popupfragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrevik.dontalk2.R;

public class CustomProgressDialog extends Dialog {

	TextView mMessage;
	ProgressBar mProgressBar;
	/**
	 * Default maximum used unless setMax is called.
	 */
	int mMax = 100;
	View.OnClickListener mOnCancelClickListener;
	String mCurrentMessage;
	
	public CustomProgressDialog(Context context) {
		super(context, R.style.DontalkDialogTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before setContentView adds content; the clear
		// background lets the layout draw its own frame.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dontalk_emoticon_download_dialog);
		mMessage = (TextView)findViewById(R.id.tv_dontalk_emoticon_download_message);
		if(mCurrentMessage != null){
			mMessage.setText(mCurrentMessage);
		}
		mProgressBar = (ProgressBar)findViewById(R.id.dontalk_emoticon_download_progress);
		mProgressBar.setIndeterminate(false);
		mProgressBar.setMax(mMax);
		findViewById(R.id.tv_dontalk_emoticon_download_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v ) {
				if(mOnCancelClickListener != null){
					mOnCancelClickListener.onClick(v);
				}
			}
		});
	}
	
	/**
	 * Returns this so it can be chained onto the constructor.
	 */
	public CustomProgressDialog setCancelListener(View.OnClickListener listener){
		mOnCancelClickListener = listener;
		return this;
	}
	
	public void setMessage(String str){
		mCurrentMessage = str;
		if(mMessage != null){
			mMessage.setText(str);
		}
	}
	
	public void setMax(int max){
		mMax = max;
		// before onCreate the stored value is applied when the bar is created
		if(mProgressBar != null){
			mProgressBar.setMax(mMax);
		}
	}
	
	/**
	 * Needs onCreate to have run (the dialog shown), since mProgressBar is only assigned there.
	 */
	public void setProgress(int value){
		mProgressBar.setProgress(value);
	}

}
