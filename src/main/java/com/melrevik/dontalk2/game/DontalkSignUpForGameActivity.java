/*
 * Entry point for a game's sign-in request that checks the game and callback extras and the
 * current user, then routes through the next missing step. Each step is started with
 * startActivityForResult, and onActivityResult calls checkCurrentState again on RESULT_OK, so the
 * flow is re-evaluated from the top after every completed step. Once a logged-in user with a chat
 * name is found, the four keys read in onCreate are passed on unchanged, either to the web account
 * view or to GameAuthenticationActivity, and this activity finishes. If the extras are invalid,
 * the error is reported through the callback scheme when one exists.
 */
package com.melrevik.dontalk2.game;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;

import com.melrevik.dontalk2.DontalkWebViewActivity;
import com.melrevik.dontalk2.authentication.DontalkChatNameEditActivity;
import com.melrevik.dontalk2.authentication.DontalkSignUpActivity;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.google.gson.Gson;

import java.util.HashMap;

public class DontalkSignUpForGameActivity extends FragmentActivity {
	String mGameKey;
	String mGameAuthKey;
	String mUuidKey;
	String mCallbackScheme;

	Gson mGson;
	UserInfo mMyUserInfo;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty layout is set because this activity only routes to other screens and shows
        // nothing itself.
        setContentView(new RelativeLayout(this));
        
        Intent intent = getIntent();
        mGameAuthKey = intent.getStringExtra("gameAuthKey");
        mGameKey = intent.getStringExtra("gameKey");
        mUuidKey = intent.getStringExtra("uuidKey");
        mCallbackScheme = intent.getStringExtra("callbackScheme");
        
        mGson = new Gson();
        
        mMyUserInfo = UserInfoManager.inst().getMyUserInfo();
        
        // A user whose id type is already 1 is turned away here. That type reaches
        // stepForGameAuthentication only through checkCurrentState, after a sign-in or name edit
        // has refreshed the user object.
        if(mGameKey == null || mCallbackScheme == null || mUuidKey == null || mMyUserInfo == null || mMyUserInfo.getIdType()==1) {
        	if(mCallbackScheme != null) {
				String url = mCallbackScheme + "?type=100";  //잘못된 파라미터. 콜백으로 에러코드를 전달해주고 게임인증 액티비티를 종료한다.
				Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intentApp);
        	}//if
        	 
        	finish();
        	
        } else {
        	checkCurrentState();
        }
    }//onCreate()

    void checkCurrentState() {
		mMyUserInfo = UserInfoManager.inst().getMyUserInfo(); // a sign-in (1301) gives a new user object
		// Order matters: login is checked before the chat name, because the name is read from the
		// user object that login produces.
		if(UserInfoManager.inst().loginStatus != UserInfoManager.LoginStatus.LoginStatusLogin) {
			stepForDontalkAuthentication();
		} else {
			String chatName = mMyUserInfo.getUsername();
			
			if(chatName == null || chatName.length()==0) {
				stepForDontalkChatNameEdit();
			} else {
				if(mMyUserInfo.getIdType() == 3) {
					stepForWebDontalkAccount();
					// Finishing after the hand-off removes this router from the back stack, so
					// returning from the next screen does not land on its blank layout.
					finish();
				} else if(mMyUserInfo.getIdType() == 1) {
					stepForGameAuthentication();
					finish();
				}
			}//chat name
		}//not login
    }//checkCurrentState()

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		// Both request codes fall through to the same handling. Any other code, or a result other
		// than RESULT_OK, ends the flow.
		case 1301:
		case 1302:
			if(resultCode == RESULT_OK) {
				checkCurrentState();
				return;
			}
			break;
		}//switch
		
		finish();
	}//onActivityResult()

    void stepForDontalkAuthentication() {	//1단계 돈톡 로그인
		Intent intent = new Intent(this, DontalkSignUpActivity.class);	
		intent.putExtra("signup_from_game", true);
		startActivityForResult(intent, 1301);
    }//stepForDontalkAuthentication()

    void stepForDontalkChatNameEdit() {	//2단계 돈톡 채팅닉네임 설정
		Intent intent = new Intent(this, DontalkChatNameEditActivity.class);	
		startActivityForResult(intent, 1302);
    }//stepForDontalkChatNameEdit()
    
    void stepForWebDontalkAccount() {	//3단계 돈톡 계정 가져오기 과정
    	Intent intent = new Intent(this, DontalkWebViewActivity.class);	
    	intent.putExtra("dontalk_webview_mode", 17);
    	
    	// Keys that are null are left out of the map, so the JSON carries only the values that
    	// were supplied. returnType is always present.
    	HashMap<String, String> hashParam = new HashMap<String, String>();
    	hashParam.put("returnType", "game");
    	if(mGameAuthKey != null) {
    		hashParam.put("gameAuthKey", mGameAuthKey);
    	}
    	if(mGameKey != null) {
    		hashParam.put("gameKey", mGameKey);
    	}
    	if(mUuidKey != null) {
    		hashParam.put("uuidKey", mUuidKey);
    	}
    	if(mCallbackScheme != null) {
    		hashParam.put("callbackScheme", mCallbackScheme);
    	}
    	
    	// Gson serialises the map into a JSON object string such as
    	// {"returnType":"game","gameKey":"..."}. The key order follows the HashMap and is not
    	// fixed.
    	intent.putExtra("param", mGson.toJson(hashParam));
    	startActivity(intent);
    }//stepForWebDontalkAccount()
    
    void stepForGameAuthentication() {	//4단계 게임 인증
    	Intent intent = new Intent(this, GameAuthenticationActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	// gameKey, uuidKey and callbackScheme are non-null by this point because onCreate checked
    	// them, so only gameAuthKey can actually be omitted.
    	if(mGameAuthKey != null) {
    		intent.putExtra("gameAuthKey", mGameAuthKey);
    	}
    	if(mGameKey != null) {
    		intent.putExtra("gameKey", mGameKey);
    	}
    	if(mUuidKey != null) {
    		intent.putExtra("uuidKey", mUuidKey);
    	}
    	if(mCallbackScheme != null) {
    		intent.putExtra("callbackScheme", mCallbackScheme);
    	}

    	startActivity(intent);	
    }//stepForGameAuthentication()
}//class DontalkSignUpForGameActivity
