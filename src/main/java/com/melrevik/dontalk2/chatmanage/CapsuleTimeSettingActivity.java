/*
 * Lets the user pick a capsule date and time between one minute from now and the same calendar day
 * one year ahead, and returns it to the caller. The five m-fields hold the current choice. The
 * date and time labels open picker dialogs whose callbacks check the new value with
 * isCaplsuleLimitTime. A valid value updates the fields and redraws its label. An invalid one
 * shows a toast and timeReset moves everything back to the earliest allowed moment. The OK button
 * checks the fields once more, then finishes with the result as a "date" extra.
 */
package com.melrevik.dontalk2.chatmanage;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.tools.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CapsuleTimeSettingActivity extends BaseFragmentActivity{
	
	/**
	 * The chosen date and time. mMonth is 1-based (1–12), while Date and DatePicker months are
	 * 0-based, so each conversion adds or subtracts 1. The fields start at now plus one minute and
	 * change only through accepted picks or timeReset.
	 */
	int mYear;
	int mMonth;
	int mDay;
	int mHour;
	int mMinute;
	
	TextView mDateTextView;
	TextView mTimeTextView;
	/**
	 * Minutes added to the current time to give the earliest allowed moment in getMinTimeDate.
	 */
	final static int MIN_SET_TIME_MINUTE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dontalk_capsule_time_set_detail);
		
		TextView titleTextView = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
		titleTextView.setText(getString(R.string.dontalk_capsule_detail_title));
		
		
		final TextView confirmBtn = (TextView) findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		confirmBtn.setVisibility(View.VISIBLE);
		confirmBtn.setText(getString(R.string.ok));
		confirmBtn.setEnabled(true);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every click handler here returns early when Global.canClick() is false.
				if(!Global.canClick())
					return;
				
				// The check runs again on confirm because the clock has moved since the pick. A
				// time that was one minute ahead may now be too early; in that case the fields
				// reset to the new minimum and the screen stays open.
				if((isCaplsuleLimitTime(mYear, mMonth, mDay, mHour, mMinute) == false))
				{
					toastAfterTime();
					timeReset();
				}
				else
				{
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
					Date date = null;
					try {
						date = formatter.parse(String.format("%04d%02d%02d%02d%02d", mYear, mMonth, mDay, mHour, mMinute) );
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// The local-time Date is written out in the fixed GMT+0900 zone with seconds,
					// so the extra carries that zone's wall-clock time. On a device set to UTC, a
					// 12:30 pick ends in 213000.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA); 
					sdf.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
					String displayTime = sdf.format(date);

					Intent intent = new Intent();
					intent.putExtra("date", displayTime);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		final View backBtn = (View) findViewById(R.id.view_dontalk_title_bar_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Global.canClick())
					return;
				
				finish();
			}
		});
		
		mDateTextView = (TextView)findViewById(R.id.tv_dontalk_capsule_time_set_detail_date);
		mDateTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Global.canClick())
					return;
				
				// The picker's bounds run from now to now plus one year. They only limit
				// scrolling, so onDateSet still checks the result.
				Date minDate = Calendar.getInstance().getTime();
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.YEAR, 1);
				Date maxDate = cal.getTime();
				
				int year =  mYear;
				// DatePickerDialog takes a 0-based month.
				int month = mMonth-1;
				int day = mDay;
				
				DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

						
						Log.d("d", "DatePicker year "+year+" monthOfYear "+monthOfYear+" dayOfMonth "+dayOfMonth);
						
						// The new date is checked together with the hour and minute already held.
						// Picking today while the held time is already past therefore fails and
						// resets all fields to the minimum.
						if((isCaplsuleLimitTime(year, monthOfYear+1, dayOfMonth, mHour, mMinute) == false))
						{
							toastAfterTime();
							timeReset();
						}
						else
						{
							mYear = year;
							mMonth = monthOfYear+1;
							mDay = dayOfMonth;
							setDate();
						}
						
						confirmBtn.setEnabled(true);
					}
				};
				
				DatePickerDialog dlg = new DatePickerDialog(CapsuleTimeSettingActivity.this, callBack, year, month, day);
				
				// Min and max are applied only when Utils.hasHoneycomb() is true; otherwise the
				// check in onDateSet is the only bound.
				if( Utils.hasHoneycomb() ) {
					dlg.getDatePicker().setMinDate(minDate.getTime());
					dlg.getDatePicker().setMaxDate(maxDate.getTime());
				}
				
				dlg.show();
			}
		});
		
		mTimeTextView = (TextView)findViewById(R.id.tv_dontalk_capsule_time_set_detail_time);
		mTimeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(!Global.canClick())
					return;
				
				// Captures now plus one minute when the dialog opens; this becomes the floor
				// enforced while the wheels are scrolled.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, 1);
				final Date date = cal.getTime();
				
				Log.d("d", "TimePickerDialog date.getHours() "+date.getHours()+" date.getMinutes() "+date.getMinutes());

				

				final int hour =  mHour;
				final int min = mMinute;
				Log.d("d", "TimePickerDialog hour "+hour+" minute "+min);
				
				TimePickerDialog dlg = new TimePickerDialog(CapsuleTimeSettingActivity.this, 
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								// Checked against the held date, so on today any time before now
								// plus one minute is rejected.
								if((isCaplsuleLimitTime(mYear, mMonth, mDay, hourOfDay, minute) == false))
								{
									toastAfterTime();
									timeReset();
								}
								else
								{
									mHour = hourOfDay;
									mMinute = minute;
									setTime();
								}
								confirmBtn.setEnabled(true);
							}
						}, 
						hour, min, DateFormat.is24HourFormat(CapsuleTimeSettingActivity.this)){
					
					// lastHour and lastMin hold that floor. Date hours are 0–23 and minutes 0–59,
					// so the modulo branches leave them unchanged.
					int lastHour = (date.getHours() >=24)?date.getHours()%24:date.getHours();
					int lastMin = (date.getMinutes() >=60)?date.getMinutes()%60:date.getMinutes();

					@Override
					public void onTimeChanged(TimePicker tp, int hour, int post) {
						super.onTimeChanged(tp, hour, post);
						
						Log.d("d", "TimePickerDialog lastHour "+lastHour+" lastMin "+lastMin);
						Log.d("d", "TimePickerDialog hourOfDay "+hour+" minute "+post);
						
						if(!Utils.hasHoneycomb())
							return;
						
						Date nowDate = Calendar.getInstance().getTime();
						
						// Only today's times earlier than the minimum are pushed back
						if(mYear == (nowDate.getYear()+1900) && mMonth == (nowDate.getMonth()+1) && mDay == nowDate.getDate()){
							if(lastHour > hour){
								updateTime(lastHour, lastMin);
								toastAfterTime();
							}
							else if ( lastHour == hour && lastMin > post ){
								updateTime(lastHour, lastMin);
								toastAfterTime();
							}
						}
					}
				};
				
				dlg.show();
			}
		});
		
		// The first choice is one minute ahead, so it passes the minimum check straight away.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 1);
		Date date = cal.getTime();
		
		// Date.getYear counts from 1900 and getMonth from 0.
		mYear = date.getYear()+1900;
		mMonth = date.getMonth()+1;
		mDay = date.getDate();
		mHour = date.getHours();
		mMinute = date.getMinutes();

		setDate();
		setTime();
	}
	
	/**
	 * A single Toast is kept and its text replaced, so repeated rejections reuse one object
	 * instead of creating one each time.
	 */
	Toast toast;
	
	private void toastAfterTime(){
		if(toast == null)
			toast = Toast.makeText(this, getResources().getString(R.string.dontalk_capsule_invalid_date_after), Toast.LENGTH_SHORT);
		else
			toast.setText(getResources().getString(R.string.dontalk_capsule_invalid_date_after));
		toast.show();
	}
	
	/**
	 * True when the candidate is no earlier than now plus one minute and its day is no later than
	 * the same day next year. The upper bound compares only the day at 00:00, so any time on that
	 * last day passes. Example: at 14:30:40 the minimum is 14:31, so 14:31 today passes and 14:30
	 * fails. Any exception gives false.
	 */
	private boolean isCaplsuleLimitTime(int year, int month, int day, int hour, int minute){
		
		try {
			Log.d("d", "isCaplsule_invalid_date_after mYear "+mYear+
					" mMonth "+mMonth+" mDay "+mDay+" mHour "+mHour+" mMinute "+mMinute);
			Date nowTimeDate = Calendar.getInstance().getTime();
			Date maxDate = getMaxTimeDate(nowTimeDate);
			Log.d("d", "isCaplsule_invalid_date_after maxDate mYear "+maxDate.getYear()+
					" mMonth "+maxDate.getMonth()+" mDay "+maxDate.getDate()+" mHour "+maxDate.getHours()+" mMinute "+maxDate.getMinutes());
			Date minDate = getMinTimeDate(nowTimeDate);
			Log.d("d", "isCaplsule_invalid_date_after minDate mYear "+minDate.getYear()+
					" mMonth "+minDate.getMonth()+" mDay "+minDate.getDate()+" mHour "+minDate.getHours()+" mMinute "+minDate.getMinutes());
			// nowTimeDate is reused to hold the candidate with its time. nowTimeDate_requst_3 is
			// the candidate day at midnight, used for the upper bound.
			nowTimeDate = getDate(year, month, day, hour, minute);
			Log.d("d", "isCaplsule_invalid_date_after nowTimeDate_requst_5 mYear "+nowTimeDate.getYear()+
					" mMonth "+nowTimeDate.getMonth()+" mDay "+nowTimeDate.getDate()+" mHour "+nowTimeDate.getHours()+" mMinute "+nowTimeDate.getMinutes());
			Date nowTimeDate_requst_3 = getDate(year, month, day);
			Log.d("d", "isCaplsule_invalid_date_after nowTimeDate_requst_3 mYear "+nowTimeDate_requst_3.getYear()+
					" mMonth "+nowTimeDate_requst_3.getMonth()+" mDay "+nowTimeDate_requst_3.getDate()+" mHour "+nowTimeDate_requst_3.getHours()+" mMinute "+nowTimeDate_requst_3.getMinutes());
			
			Log.d("d", "isCaplsule_invalid_date_after maxDate " +maxDate.getTime());
			Log.d("d", "isCaplsule_invalid_date_after nowTimeDate_requst_3 " +nowTimeDate_requst_3.getTime());
			Log.d("d", "isCaplsule_invalid_date_after minDate " +minDate.getTime());
			Log.d("d", "isCaplsule_invalid_date_after nowTimeDate_requst_5 " +nowTimeDate.getTime());
			
			if(maxDate != null && minDate != null && nowTimeDate != null && 
					minDate.getTime() <= nowTimeDate.getTime() && maxDate.getTime() >= nowTimeDate_requst_3.getTime())
				return true;
			else
				return false;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Midnight of today's day and month, one year ahead.
	 */
	Date getMaxTimeDate(Date nowTimeDate){
		return getDate(nowTimeDate.getYear()+1900+1, nowTimeDate.getMonth()+1, 
				nowTimeDate.getDate());
	}
	
	/**
	 * Now plus one minute with the seconds dropped. At minute 59 the formatted minute is 60, and
	 * the lenient default parser rolls it into the next hour (14:59 gives 15:00).
	 */
	Date getMinTimeDate(Date nowTimeDate){
		return getDate(nowTimeDate.getYear()+1900, nowTimeDate.getMonth()+1, nowTimeDate.getDate(), nowTimeDate.getHours(), 
				nowTimeDate.getMinutes()+MIN_SET_TIME_MINUTE);
	}
	
	/**
	 * Parses in the default time zone; returns null if parsing fails.
	 */
	Date getDate(int year, int month, int day, int hour, int minute){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
		Date date = null;
		try {
			date = formatter.parse(String.format("%04d%02d%02d%02d%02d", year, month, day, hour, minute) );
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return date;
	}
	
	Date getDate(int year, int month, int day){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Date date = null;
		try {
			date = formatter.parse(String.format("%04d%02d%02d", year, month, day) );
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return date;
	}
	
	

	/**
	 * setDate and setTime each rebuild the Date from all five fields and pass it to Utils for
	 * formatting, so either label can be refreshed on its own.
	 */
	void setDate(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
		Date date = null;
		try {
			date = formatter.parse(String.format("%04d%02d%02d%02d%02d",mYear, mMonth, mDay, mHour, mMinute));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String displayTime = Utils.getDisplayDate(this,date, 2);
		
		mDateTextView.setText(displayTime);
	}
	
	void setTime(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
		Date date = null;
		try {
			date = formatter.parse(String.format("%04d%02d%02d%02d%02d",mYear, mMonth, mDay, mHour, mMinute));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String displayTime = Utils.getDisplayTime(this,date, 1);

		mTimeTextView.setText(displayTime);
	}
	
	/**
	 * Sets every field to the earliest valid moment, now plus one minute, then refreshes both
	 * labels.
	 */
	private void timeReset(){
		Date date = Calendar.getInstance().getTime();
		Date minDate = getMinTimeDate(date);

		mYear = minDate.getYear()+1900;
		mMonth = minDate.getMonth()+1;
		mDay = minDate.getDate();
		mHour = minDate.getHours();
		mMinute = minDate.getMinutes();
		
		setDate();
		setTime();
	}

}
