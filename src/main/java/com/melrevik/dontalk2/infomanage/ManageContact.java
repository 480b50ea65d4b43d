/*
 * A lazily created singleton that keeps the recommended-friends list in memory and syncs the
 * device address book with the server. The recommend, remove and add requests each replace the
 * shared list when they succeed and report through a BoolBlock; the recommend request is throttled
 * by a last-request time kept in ManageSetting. syncContact reads contacts off the main thread
 * through printAddressBook, which turns numbers into E.164 digits without '+'. It then uploads
 * them and records success in shared preferences. A flag blocks overlapping syncs while a progress
 * view spins; setProgressView can attach a view mid-sync, and cancelProgressAnimation ends the
 * sync state.
 */
package com.melrevik.dontalk2.infomanage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.tools.CountryCodeSelector;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ManageContact {
	private static final String TAG = "ManageContact";

	/**
	 * printAddressBook cuts longer names to this many characters, so a 31-character name keeps its
	 * first 30.
	 */
	public static int CONCTACT_NAME_MAXLENGTH = 30;
    static final long RECOMMEND_FRIEND_REQUEST_DELAY_TIME = 1000 * 60 * 60 * 3;		// 3시간
    /**
     * Compared with the user's country code to decide whether the LOCAL_COMPANY_NUMBER prefixes
     * are stripped from contact numbers.
     */
    static final String COUNTRY_CODE_KR = "82";
    
	static ManageContact instance;
	/**
	 * Creates the one shared instance on first call; all state below lives on it.
	 */
	public static ManageContact inst(){
		if(instance == null) instance = new ManageContact();
		return instance;
	}

	/**
	 * Each successful recommend, remove or add request replaces the whole list.
	 * getRecommendFriends hands out this same list object.
	 */
	public ArrayList<String> recommendFriends = new ArrayList<String>();
	
	public void reqRecommendFriend(final Context context, boolean force, final Global.BoolBlock comp){
		
		long lastTime = ManageSetting.inst().getRecommendFriendRequestLastTime(context);
		long nowTime = System.currentTimeMillis();
		// Example: a last request 2 hours ago gives 7,200,000 ms, which is below 10,800,000, so
		// nothing is sent unless force is true.
		boolean isOverdueLastTime = (nowTime - lastTime) >= RECOMMEND_FRIEND_REQUEST_DELAY_TIME;
		
		// When neither condition holds, no request is made and comp is never called.
		if(force == true || isOverdueLastTime == true){ 
			UserInfoManager.inst().requestGetRecommendFriends(context, new UserInfoManager.IRecommendFriends() {
				@Override
				public void onSuccess(ArrayList<String> recommendFriend) {
					recommendFriends.clear();
					if(recommendFriend != null){
						Iterator<String> iter = recommendFriend.iterator();
						while(iter.hasNext()) {
						    String temp = (String)iter.next();
						    recommendFriends.add(temp);
						}						
					}
					if(comp != null) comp.onResult(true);
					// The time is stored only on success, so a failed request can be retried at
					// once.
					ManageSetting.inst().setRecommedFriendRequestLastTime(context, System.currentTimeMillis());
			        // The broadcast lets listening screens reload after the list has changed.
			        Global.postNoti(context, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_RECOMMEND_FRIEND_RELOAD);
				}
				@Override
				public void onFail(String errMsg) {
					if(comp != null) comp.onResult(false);
				}
			});
		}
	}
	
	public void reqRemoveRecommendFriendWith(final Context context, String targetPhoneNo, final Global.BoolBlock comp){
		UserInfoManager.inst().requestRemoveRecommendFriends(context, targetPhoneNo, new UserInfoManager.IRecommendFriends() {
			@Override
			public void onSuccess(ArrayList<String> recommendFriend) {
				recommendFriends.clear();
				if(recommendFriend != null){
					Iterator<String> iter = recommendFriend.iterator();
					while(iter.hasNext()) {
					    String temp = (String)iter.next();
					    recommendFriends.add(temp);
					}						
				}
				if(comp != null) comp.onResult(true);
			}
			@Override
			public void onFail(String errMsg) {
				// Any server message is shown to the user before the failure is reported.
				if(errMsg != null) Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
				if(comp != null) comp.onResult(false);
			}
		} );
	}
	
	public void reqAddFriendWith(final Context context, String targetPhoneNo, final Global.BoolBlock comp){
		UserInfoManager.inst().requestAddFriend(context, targetPhoneNo, new UserInfoManager.IRecommendFriends() {
			@Override
			public void onSuccess(ArrayList<String> recommendFriend) {
				recommendFriends.clear();
				if(recommendFriend != null){
					Iterator<String> iter = recommendFriend.iterator();
					while(iter.hasNext()) {
					    String temp = (String)iter.next();
					    recommendFriends.add(temp);
					}						
				}
				if(comp != null) comp.onResult(true);
			}
			@Override
			public void onFail(String errMsg) {
				if(errMsg != null) Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
				if(comp != null) comp.onResult(false);
			}
		} );
	}

    /**
     * Set while a sync runs. A second syncContact call returns at once until
     * cancelProgressAnimation clears it.
     */
    boolean isSyncContactProcess = false;
    /**
     * True when the sync started without a progress view; setProgressView then starts no
     * animation, even for a view attached later.
     */
    boolean isBackGroundSyncContactProces = false;
	View progressView = null;	
    public void syncContact(final Context act, View progressBarView, final Global.BoolBlock callback){	
    	// This early return also skips the callback, so a duplicate caller never hears back.
    	if(isSyncContactProcess) return;
    	if(progressBarView == null) isBackGroundSyncContactProces = true;
    	isSyncContactProcess = true;
		Log.e(TAG,"syncContact(), isSyncContactProcess set true");
    	
		// Called after the flag is set, so a foreground sync starts its rotation right away.
		setProgressView(act, progressBarView);
    	
        AsyncTask<Context, Void, ArrayList<Map<String,String>>> task = new AsyncTask<Context, Void, ArrayList<Map<String,String>>>(){
        	@Override
        	protected ArrayList<Map<String,String>> doInBackground(Context... params) {
				Context context = params[0];
				// The contact query runs on the background thread.
				return printAddressBook(context);
			}
            protected void onPostExecute(ArrayList<Map<String,String>> contactList) {
            	if(contactList == null){
            		cancelProgressAnimation();
					if(callback != null) callback.onResult(false);
            		return;
            	}
            	
            	// The sync flag stays set until the server answers; the cancelProgressAnimation
            	// call in the reply clears it.
            	UserInfoManager.inst().requestSyncContact(act, contactList, new Global.BoolBlock() {
					@Override
					public void onResult(boolean result) {
						cancelProgressAnimation();
						
						if(result == true){
							// Only a successful upload sets the flag that getExecutedSyncContact
							// reads.
							setExecutedSyncContact(act);
						}
						if(callback != null) callback.onResult(result);
					}
				} );
            	
            }

            protected void onProgressUpdate(Void... values) {}
         };
         
         if(checkAuthor()){
        	 task.execute(act);
         } else {
        	 cancelProgressAnimation();
        	 if(callback != null) callback.onResult(true);
         }
         
    }
    
    public void setProgressView(final Context context, View progressView_){    	
    	Log.e(TAG,"setProgressView()");
    	// The old view's animation is stopped so it does not keep spinning once replaced.
    	if(progressView != null){
    		progressView.clearAnimation();
    	}
    	
    	progressView = progressView_;
    	
    	if(isSyncContactProcess && !isBackGroundSyncContactProces){
    		if(progressView != null){
    			Log.e(TAG,"startProgressAnimation(), progress view start animation");
    			Animation rotation = AnimationUtils.loadAnimation(context, R.anim.progress_rotation);
    			progressView.startAnimation(rotation);
    		} else {
    			Log.e(TAG,"startProgressAnimation(), progress view is null");
    		}
    	}
    }
    
    public void cancelProgressAnimation(){
    	Log.e(TAG,"cancelProgressAnimation()");
		// Both flags are reset only here, so this call marks every sync finished, successful or
		// not.
		isSyncContactProcess = false;
	    isBackGroundSyncContactProces = false;
    	if(progressView != null){
    		progressView.clearAnimation();
    		progressView = null;
    	}
    }
    
	
	boolean checkAuthor(){
        return true;
    }

	public ArrayList<Map<String,String>> printAddressBook(Context context) {
		
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI; 

        String[] projection = new String[] { Phone.CONTACT_ID, Phone.NUMBER,  Phone.DISPLAY_NAME }; 
        
        String[] selectionArgs = null; 
        String sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"; 

        // One row per phone number, sorted by display name in locale order, so a contact with two
        // numbers yields two entries.
        Cursor people = context.getContentResolver().query(uri, projection, null, selectionArgs, sortOrder);
        
        ArrayList<Map<String,String>> resultList = new ArrayList<Map<String,String>>();
        
        // 내 전화번호의 국가 코드, 없으면 기본 로케일의 국가 코드를 사용한다.
        String myPhonenumber = UserInfoManager.inst().getMyUserInfo().getPhoneNo();
        String userCountryCode = CountryCodeSelector.getContryCodefromPhonenumber(myPhonenumber);
        
        // If no code can be taken from the user's own number, the default locale supplies it.
        if(userCountryCode == null || userCountryCode.length() == 0){
        	userCountryCode = CountryCodeSelector.getContryCodefromDefaultLocale(context);
        }
        
        if(people != null && people.moveToFirst()){ 
            do {
            	
                int index = people.getColumnIndex(Phone.NUMBER); 
                
                String phone;
                if(people.getString(index) != null){
                	// Keeps digits only, e.g. "+82 10-1234" becomes "82101234".
                	phone = people.getString(index).replaceAll("[^0-9]", "");
                }
                else{
                	phone = "";
                }
                
                if(COUNTRY_CODE_KR.equals(userCountryCode)){
                	
                	// The prefixes are stripped only for users whose code is "82".
                	phone = removeCompanyNumber(phone);
                }
                
                String adapterPhoneCountryCode = CountryCodeSelector.getContryCodefromPhonenumber(phone);
                
                //값이 너무 길기 때문에 CONCTACT_NAME_MAXLENGTH 길이까지 자르다.
                String tap_name = people.getString(people.getColumnIndex(Phone.DISPLAY_NAME));
                if(tap_name == null) tap_name = "";
                if(tap_name.length() > CONCTACT_NAME_MAXLENGTH){
               	 tap_name = tap_name.substring(0, CONCTACT_NAME_MAXLENGTH);
                }
                
                if((phone.length() == 0) || (tap_name.length() == 0)){
               	 // A continue inside a do-while still reaches moveToNext, so rows without a number
               	 // or name are simply skipped.
               	 continue;
                }
                
                if(phone.charAt(0) == '0'){
               	 // One leading zero is dropped before parsing, e.g. "01012345678" becomes
               	 // "1012345678".
               	 phone = phone.substring(1);
                }

                Map<String,String> contact = new HashMap<String,String>();
                
                PhoneNumberUtil plu = PhoneNumberUtil.getInstance();
                
                Phonenumber.PhoneNumber phone_num = null;
                
                // If no country code is found in the number, the user's own code picks the parsing
                // region. That code must be numeric, because only NumberParseException is caught.
                if(adapterPhoneCountryCode.length() == 0){
                	//국가 코드가 없다 내 국가 코드로 설정.
                	int countrycode = Integer.valueOf(userCountryCode);

                	try {
                		phone_num = plu.parse(phone, plu.getRegionCodeForCountryCode(countrycode));
                	} catch (NumberParseException e1) {
                		e1.printStackTrace();
                	}

                }
                else{
                	
                	// adapterPhoneCountryCode must be numeric here too; Integer.valueOf throws
                	// NumberFormatException otherwise.
                	int adapterCountry = Integer.valueOf(adapterPhoneCountryCode);

                	try {
                		phone_num = plu.parse(phone, plu.getRegionCodeForCountryCode(adapterCountry));
                	} catch (NumberParseException e) {
                		e.printStackTrace();
                	}

                }
         
                //E164 phone type
                if(phone_num != null){
               	 // If parsing failed, phone_num is null and the digits-only number is kept as it
               	 // is.
               	 phone = plu.format(phone_num, PhoneNumberUtil.PhoneNumberFormat.E164);
                }
                
                String e164_phone = phone.toString();
                // For example, "+821012345678" is stored as "821012345678".
                e164_phone = e164_phone.replace("+", "");
                
                contact.put("phone", e164_phone);
                // A name made only of whitespace is replaced by the number, so the entry still has
                // a label.
                if(!isTextExistWithoutWhiteSpace(tap_name)){
                	tap_name = e164_phone;
                }
                contact.put("name", tap_name);
                
                resultList.add(contact);
                
            } while (people.moveToNext());
        } 
        	
        // A null cursor skips the loop and yields an empty list.
        if(people != null) people.close();
        return resultList;
	}
	
	// 번호 앞에서 제거할 접두 번호.
	String LOCAL_COMPANY_NUMBER[] = {"00700","00777","00365","00361","001","002"};
	
	public String removeCompanyNumber(String phone){
		
    	// Prefixes are checked in array order against the already shortened number, so more than
    	// one can go. "00700001234" loses "00700" to become "001234", then loses "001" to become
    	// "234".
    	for(int k=0; k < LOCAL_COMPANY_NUMBER.length;k++){
    		if(phone.startsWith(LOCAL_COMPANY_NUMBER[k])){
    			phone = phone.substring(LOCAL_COMPANY_NUMBER[k].length());
    		}
    	}
		
		return phone;
	}
	
	public ArrayList<String> getRecommendFriends(){
		return recommendFriends;
	}
	
	// 연락처 이름이 존재하는지 검사.
    public static boolean isTextExistWithoutWhiteSpace(String text){
    	// Empty text counts as existing. Only non-empty, all-whitespace text returns false, e.g. "
    	// " trims to "" and gives false.
    	if(text.length() == 0) return true;
    	
        String tmepString = text.trim().replaceAll("\\s+", "");
        int size=tmepString.length();
        if(size > 0) return true;
        
        return false;
    }
    
    public void setExecutedSyncContact(Context context){
		// Written to the private "dontalk" preferences file; commit writes synchronously and
		// blocks until it is done.
		SharedPreferences pref = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("executed_sync_contact", true);
		editor.commit();
	}
	
	public boolean getExecutedSyncContact(Context context){
		SharedPreferences pref = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		// Reads false until the first successful sync.
		boolean isExecutedSyncContact = pref.getBoolean("executed_sync_contact", false);
		return isExecutedSyncContact;
	}
	
}
