/*
 * A selectable list row that inflates its own layout, shows sample text at a given font size and
 * marks its checked state with the radio view's background. The size is stored so callers can read
 * it back through getFontSize. A size of 15 also replaces the name label with the default-size
 * string.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.R;

public class FontSizeNewSelectItem extends LinearLayout implements Checkable {

	View mRadio;
	TextView mName;
	TextView mSample;

	int mFontSize = 0;
	boolean isChecked = false;

	
	public FontSizeNewSelectItem(Context context, int mode, int fontSize) {
		super(context);

		mFontSize = fontSize;

		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.dontalk_font_size_new_select_item, this, true);

		mRadio = findViewById(R.id.view_dontalk_font_size_select_item_radio);

		mName = (TextView)findViewById(R.id.tv_dontalk_font_size_select_item_name);
		// 기본 글자 크기(15)일 때 기본값 표시
		if (mFontSize == 15) {
			mName.setText(context.getString( R.string.dontalk_fontsize_select_new_default ));
		}

		mSample = (TextView)findViewById(R.id.view_dontalk_font_size_select_item_sample);
		// A plain setTextSize call treats the value as sp, so a size of 15 renders the sample at
		// 15sp.
		mSample.setTextSize(mFontSize);

	}
	
	/**
	 * Rebinds an existing row to a new size by looking the child views up again. The name label
	 * only changes when the size is 15; for any other size it keeps the text it already has.
	 */
	public void setFontSize( int mode, int fontSize ) {
		
		mFontSize = fontSize;
		
		mRadio = findViewById(R.id.view_dontalk_font_size_select_item_radio);

		mName = (TextView)findViewById(R.id.tv_dontalk_font_size_select_item_name);
		if (mFontSize == 15) {
			mName.setText(getContext().getString( R.string.dontalk_fontsize_select_new_default ));
		}

		mSample = (TextView)findViewById(R.id.view_dontalk_font_size_select_item_sample);
		mSample.setTextSize(mFontSize);
		
	}

	public int getFontSize() {
		return mFontSize;
	}
	
	public void setChecked(boolean checked) {
		
		isChecked = checked;
		if( isChecked )
			mRadio.setBackgroundResource(R.drawable.popup_over_toggle_on);
		else
			mRadio.setBackgroundResource(R.drawable.popup_over_toggle_off);

	}

	
	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void toggle() {

		if( isChecked ) 
			isChecked = false;
		else
			isChecked = true;

	}

}
