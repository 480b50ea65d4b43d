/*
 * Row view for the sound picker: it inflates its layout into itself and implements Checkable, so
 * the ListView's choice mode can drive its radio look. Checked shows the selected radio and the
 * sound icon, and unchecked hides the icon. setAlarmSound hides the tag header and shows the
 * divider, while setTagText does the reverse, so it must be called after setAlarmSound.
 */
package com.melrevik.dontalk2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlarmSoundSelectItem extends LinearLayout implements Checkable{
	
	View mRadio,mSound;
	TextView mName;
	
	View mTagLayout;
	TextView mTagText;
	View divider;

	String mAlarmName;

	public AlarmSoundSelectItem(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true makes the inflated views children of this layout, so findViewById on
		// this finds them.
		inflater.inflate(R.layout.dontalk_alarm_sound_select_item, this, true);
		
		mRadio = findViewById(R.id.view_dontalk_alarm_sound_select_item_radio);
		mSound = findViewById(R.id.view_dontalk_alarm_sound_select_item_sound);
		mName = (TextView) findViewById(R.id.tv_dontalk_alarm_sound_select_item_name);
		
		mTagLayout = findViewById(R.id.ll_dontalk_alarm_sound_select_item_tag);
		mTagText = (TextView) findViewById(R.id.tv_dontalk_alarm_sound_select_item_tag);
		
		divider = findViewById(R.id.view_dontalk_alarm_sound_select_item_divider);
	}
	
	boolean isChecked = false;
	@Override
	public void setChecked(boolean checked) {
		isChecked = checked;
		
		if(isChecked){
			mRadio.setBackgroundResource(R.drawable.btn_radio_s);
			mSound.setVisibility(View.VISIBLE);
		}else{
			mRadio.setBackgroundResource(R.drawable.btn_radio_n);
			mSound.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void toggle() {
		// Only flips the flag; unlike setChecked it does not update the radio or icon.
		if(isChecked){
			isChecked = false;
		}else{
			isChecked = true;
		}
	}

	public void init(){
		// Clears only the flag, not the drawables; these keep their last look until setChecked
		// runs again.
		isChecked = false;
		mAlarmName = null;
	}
	
	public void setAlarmSound(String name){
		mAlarmName = name;
		mName.setText(mAlarmName);
		mTagLayout.setVisibility(View.GONE);
		divider.setVisibility(View.VISIBLE);
	}
	
	public void setTagText(String text){
		mTagLayout.setVisibility(View.VISIBLE);
		mTagText.setText(text);
		divider.setVisibility(View.GONE);
	}
}
