/*
 * Lets the user pick a notification sound from one list: bundled raw sounds come first, followed
 * by system ringtones that DontalkService loads asynchronously. Once loading finishes, the work is
 * posted to a handler. That work builds the adapter, wires tap-to-preview, and pre-checks the row
 * matching the stored setting, or on Android O and later the OS channel's current sound. Confirm
 * stores either the bundled name or DEFAULT_ALARM_SOUND_PREFIX plus a ringtone title and its URI,
 * and on O and later also pushes the sound to the notification channel. The result is OK after
 * confirm or the system back key, and CANCELED otherwise.
 */
package com.melrevik.dontalk2;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevik.dontalk2.fcm.MyNotificationManager;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.service.DontalkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AlarmSoundSelectActivity extends BaseFragmentActivity {
	
	/**
	 * Marks a stored value naming a system ringtone by title instead of a bundled file, e.g. title
	 * "Chime" is stored as "default_alarm_Chime".
	 */
	public static final String DEFAULT_ALARM_SOUND_PREFIX = "default_alarm_";
	
	/**
	 * alarmFiles, salarmFiles and alarmNames are parallel: index i in each must refer to the same
	 * sound, and list rows below salarmFiles.length use that index directly.
	 */
	public static int[] alarmFiles = {
		R.raw.a01_dontalk,
		R.raw.b02_dooontalk,
		R.raw.c03_dont,
		R.raw.d04_dondon,
		R.raw.i09_yoohoo,
		R.raw.j10_knock_knock,
		R.raw.k11_oppa_baby_ver,
		R.raw.l12_saranghe_baby_ver,
		R.raw.m13_debak_baby_ver
	};
	
	public static String[] salarmFiles = {
		"a01_dontalk",
		"b02_dooontalk",
		"c03_dont",
		"d04_dondon",
		"i09_yoohoo",
		"j10_knock_knock",
		"k11_oppa_baby_ver",
		"l12_saranghe_baby_ver",
		"m13_debak_baby_ver"
	};
	
	/**
	 * Static and refilled in each onCreate from string resources, so the adapter shows names in
	 * the current locale.
	 */
	static String[] alarmNames;
	
	Handler mHandler;
	TextView mConfirmView;
	HashMap<String, Uri> mRingToneUriMap;
	
	/**
	 * The preview now playing; it is stopped before another starts and in onDestroy, and for
	 * system rows confirm reads its title.
	 */
	Ringtone mCurrentRingTone = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dontalk_alarm_sound_select_view);
		
		alarmNames = new String[] {
				getString(R.string.a01_dontalk),
				getString(R.string.b02_dooontalk),
				getString(R.string.c03_dont),
				getString(R.string.d04_dondon),
				getString(R.string.i09_yoohoo),
				getString(R.string.j10_knock_knock),
				getString(R.string.k11_oppa_baby_ver),
				getString(R.string.l12_saranghe_baby_ver),
				getString(R.string.m13_debak_baby_ver)
			};
		
		// Stays CANCELED unless confirm or the system back key sets OK; the title-bar back arrow
		// just finishes.
		setResult(RESULT_CANCELED);
		((TextView)findViewById(R.id.tv_dontalk_title_bar_text)).setText(
			getString(R.string.dontalk_right_menu_chatroom_alarm_sound_setting));
		
		mHandler = new Handler();
		
		final ListView listView = (ListView) findViewById(R.id.lv_dontalk_alarm_sound_select_list_frame);
		
		DontalkService.getSystemRingTone(this, new DontalkService.OnRingToneLoadComplete() {
			
			@Override
			public void onComplete(final  ArrayList<Ringtone> ringToneArray,
					HashMap<String, Uri> mRingToneUriHash) {
				
				mRingToneUriMap = mRingToneUriHash;
				// mHandler was created on this UI thread, so posting here makes all list changes
				// run on the main thread whatever thread delivers onComplete.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// Loading can finish after the screen closed; touching its views then is
						// skipped.
						if(mDestroyed)
							return;
						
						listView.setAdapter(new SoundItemAdapter(ringToneArray));
						listView.setSoundEffectsEnabled(false);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								
								// Stops the previous preview so only one sound plays at a time.
								if(mCurrentRingTone != null){
									try{
										mCurrentRingTone.stop();
									}catch(Exception e){
										e.printStackTrace();
									}
									mCurrentRingTone = null;
								}
								// Row 0-8 plays the bundled raw resource through an
								// android.resource URI; row 9 and up plays ringtoneArray[position
								// - 9], e.g. row 10 is the second system ringtone.
								if(position< salarmFiles.length){
									try{
										Uri mNoti = Uri.parse("android.resource://"+ getPackageName() +"/"+ alarmFiles[position]);
										if(mNoti != null){
							            	mCurrentRingTone = RingtoneManager.getRingtone(AlarmSoundSelectActivity.this, mNoti);
							            	if(mCurrentRingTone != null)
							            		mCurrentRingTone.play();
										}
									}catch(Exception e){
										e.printStackTrace();
									}
								}else{
									mCurrentRingTone = ringToneArray.get(position- salarmFiles.length);
									mCurrentRingTone.play();
								}
								// Confirm is enabled only by a tap; the pre-checked row alone
								// leaves it disabled.
								mConfirmView.setEnabled(true);
							}
						});
						
						String file	=	ManageSetting.inst().getSoundFile(getApplicationContext());
						
						// The sound set on the OS notification channel overrides the stored setting
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

							String mRingToneUriFromOS = MyNotificationManager.getDefaultAlarmSound(AlarmSoundSelectActivity.this);

							// Looks for the system ringtone whose URI string equals the channel's
							// sound and rewrites file to the prefix plus that map key, which is
							// then matched against ringtone titles below.
							if (mRingToneUriFromOS != null && DontalkService.mSystemRingToneUriHash != null) {

								Iterator<String> systemRingToneResourceIds = DontalkService.mSystemRingToneUriHash.keySet().iterator();
								while (systemRingToneResourceIds.hasNext()){

									String systemRingToneResourceId 			= systemRingToneResourceIds.next();
									Uri systemRingToneUri = DontalkService.mSystemRingToneUriHash.get(systemRingToneResourceId);

									if(mRingToneUriFromOS.equals(systemRingToneUri.toString())){

										file = DEFAULT_ALARM_SOUND_PREFIX + systemRingToneResourceId;
										break;
									}
								}
							}
						}

						// An empty stored value checks row 0, the first bundled sound.
						if(file.length() == 0) {

							listView.setItemChecked(0, true);
						}else if(file.startsWith(DEFAULT_ALARM_SOUND_PREFIX)){

							// Strips the prefix to get a title, and the matching ringtone sits at
							// row i + salarmFiles.length; it also becomes mCurrentRingTone.
							String ringToneTitle = file.substring(DEFAULT_ALARM_SOUND_PREFIX.length());

							boolean	isFound = false;
							for(int i=0; i<ringToneArray.size(); i++){

								Ringtone mCurrent = ringToneArray.get(i);
								if(ringToneTitle != null && ringToneTitle.equals(mCurrent.getTitle(getApplicationContext()))) {

									isFound = true;
									listView.setItemChecked(i+ salarmFiles.length, true);
									mCurrentRingTone = mCurrent;
									break;
								}
							}

							if(!isFound) {

								// The stored title matches no installed ringtone, so the saved
								// setting is reset to the first bundled sound.
								setDefaultSoundFile(getApplicationContext());
								for(int i=0; i< salarmFiles.length; i++) {

									if(file.equals( salarmFiles[i])) {

										listView.setItemChecked(i, true);
										break;
									}
								}
							}
						}else{

							boolean	isFound = false;
							for(int i=0; i< salarmFiles.length; i++) {

								if(file.equals( salarmFiles[i])) {

									isFound = true;
									listView.setItemChecked(i, true);
									break;
								}
							}

							if(!isFound) {

								// An unknown bundled name is likewise reset to the first bundled
								// sound.
								setDefaultSoundFile(getApplicationContext());
								for(int i=0; i< salarmFiles.length; i++) {

									if(file.equals( salarmFiles[i])) {

										listView.setItemChecked(i, true);
										break;
									}
								}
							}
						}
					}
				});
				
			}
		});
		
		View backView = findViewById(R.id.view_dontalk_title_bar_back);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mConfirmView = (TextView) findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		mConfirmView.setText(getString(R.string.ok));
		mConfirmView.setVisibility(View.VISIBLE);
		mConfirmView.setEnabled(false);
		mConfirmView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				String selectedFile;
				// Rows below salarmFiles.length store the bundled name with no URI.
				int selection = listView.getCheckedItemPosition();
				if(selection < salarmFiles.length){
					selectedFile = salarmFiles[selection];
					ManageSetting.inst().setSoundFile(AlarmSoundSelectActivity.this, selectedFile, null);
				}else{ 

					// The URI is looked up by ringtone title in the loader's map and stays null if
					// the map or entry is missing; the stored name is prefix plus title.
					String uriString = null;
					if(mRingToneUriMap != null && mRingToneUriMap.get(mCurrentRingTone.getTitle(getApplicationContext())) != null){
						Uri uri = mRingToneUriMap.get(mCurrentRingTone.getTitle(getApplicationContext()));
						uriString = uri.toString();
					}

					selectedFile = DEFAULT_ALARM_SOUND_PREFIX + mCurrentRingTone.getTitle(getApplicationContext());

					ManageSetting.inst().setSoundFile(AlarmSoundSelectActivity.this, selectedFile, uriString);
				}

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

					// The stored name is turned into a sound URI and set as the default channel
					// sound.
					Uri alarmSoundUri = MyNotificationManager.getNotificationSound(AlarmSoundSelectActivity.this, selectedFile);
					MyNotificationManager.setDefaultAlarmSound(AlarmSoundSelectActivity.this, alarmSoundUri);
				}

				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	/**
	 * Serves bundled rows first, then system ringtones: count is 9 + list size, e.g. 5 ringtones
	 * gives 14 rows.
	 */
	public class SoundItemAdapter extends BaseAdapter{

		ArrayList<Ringtone> list;
		SoundItemAdapter(ArrayList<Ringtone> list){
			this.list = list;
		}
		@Override
		public int getCount() {
			return AlarmSoundSelectActivity.salarmFiles.length + list.size();
		}

		@Override
		public Object getItem(int position) {
			if(position< AlarmSoundSelectActivity.salarmFiles.length){
				return AlarmSoundSelectActivity.salarmFiles[position];
			}else{
				return list.get(position- AlarmSoundSelectActivity.salarmFiles.length);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			AlarmSoundSelectItem item;
			// A recycled row is reused only if it is an AlarmSoundSelectItem; init then clears its
			// leftover state.
			if(convertView == null || !(convertView instanceof AlarmSoundSelectItem)){
				item = new AlarmSoundSelectItem(AlarmSoundSelectActivity.this);
			}else{
				item = (AlarmSoundSelectItem) convertView;
			}
			item.init();
			if(position< AlarmSoundSelectActivity.salarmFiles.length){
				item.setAlarmSound(AlarmSoundSelectActivity.alarmNames[position]);
				// setAlarmSound hides the tag, so only the first bundled row and the first system
				// row show a section tag.
				if(position == 0){
					item.setTagText(getString(R.string.dontalk_alarm_sound_default));
				}
			}else{
				item.setAlarmSound(list.get(position- AlarmSoundSelectActivity.salarmFiles.length).getTitle(getApplicationContext()));
				if((position- AlarmSoundSelectActivity.salarmFiles.length) == 0){
					item.setTagText(getString(R.string.dontalk_alarm_sound_system));
				}
			}
			return item;
		}
	}

	/**
	 * Stores the first bundled sound with no URI.
	 */
	public static void setDefaultSoundFile(Context context){

		ManageSetting.inst().setSoundFile(context, salarmFiles[0], null);
	}
	
	@Override
	public void onBackPressed() {
		// The system back key reports OK even without a confirmed choice.
		setResult(RESULT_OK);
		super.onBackPressed();
	}
	
	boolean mDestroyed = false;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		// Stops any preview so it does not keep playing after the screen is gone.
		if(mCurrentRingTone != null){
			try{
				mCurrentRingTone.stop();
			}catch(Exception e){
				e.printStackTrace();
			}
			mCurrentRingTone = null;
		}
	}
}
