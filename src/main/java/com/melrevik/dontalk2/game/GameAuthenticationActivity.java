/*
 * Lets a signed-in user confirm that a game may use their account, and reports the outcome to the
 * calling app by opening its callback scheme with query parameters. onCreate first validates the
 * extras and the user's id type, and any failure sends a type code and finishes. Otherwise it
 * shows the account, loads the game's details asynchronously through requestGetGameInfo into the
 * layout, and wires the confirm button to requestCertiGame. A successful certification returns the
 * server's userKey. The mDestroyed flag, set in onDestroy, keeps a late game-info response from
 * touching views.
 */
package com.melrevik.dontalk2.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.GsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.turbomanage.httpclient.ParameterMap;

import java.lang.reflect.Type;
import java.util.Map;

public class GameAuthenticationActivity extends Activity {
	String mGameKey;
	String mGameAuthKey;
	String mUuidKey;
	String mCallbackScheme;
	boolean mDestroyed = false;

	Gson mGson;
	AsyncHttpClient mAsyncClient;
	UserInfo mMyUserInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dontalk_game_authentication);
		
		Intent intent = getIntent();
        mGameAuthKey = intent.getStringExtra("gameAuthKey");
        mGameKey = intent.getStringExtra("gameKey");
        mUuidKey = intent.getStringExtra("uuidKey");
        mCallbackScheme = intent.getStringExtra("callbackScheme");
        
        mAsyncClient = new AsyncHttpClient();
        // The timeout is in milliseconds, so 30000 means 30 seconds per request.
        mAsyncClient.setTimeout(30000);
        mGson = new Gson();
        mMyUserInfo = UserInfoManager.inst().getMyUserInfo();
        
        if(mGameKey == null || mCallbackScheme == null || mUuidKey == null) {
        	if(mCallbackScheme != null) {
				String url = mCallbackScheme + "?type=100";  //잘못된 파라미터. 콜백으로 에러코드를 전달해주고 게임인증 액티비티를 종료한다.
				Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intentApp);
        	}//if
        	 
        	finish();
        	return;
        	
        } else if(mMyUserInfo == null || mMyUserInfo.getIdType() != 1) {
        	if(mCallbackScheme != null) {
        		String url = mCallbackScheme;
        		
        		if(mMyUserInfo==null) {
        			url += "?type=4";
        		} else if(mMyUserInfo.getIdType() == 2) {
        			url += "?type=3";
        		} else if(mMyUserInfo.getIdType() == 3) {
        			url += "?type=2";
        		} else {
        			url += "?type=4";  //Unknown
        		}
        		
        		Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        		startActivity(intentApp);
        	}//if
        	
        	finish();
        	return;
        }//fi
        
		((TextView)findViewById(R.id.tv_dontalk_game_authentication_id)).setText(mMyUserInfo.getUserAccount());
        
        requestGetGameInfo(new IOnGetGameInfo() {
			@Override
			public void onSuccess(GameInfo info) {
				if(mDestroyed)
					return;
				
				setGameInfoToLayout(info);
			}//onSuccess()

			@Override
			public void onFailure(Throwable t) {
				// Any failure closes the screen without opening the callback URL, including no
				// network, a non-"0" status or a transport error.
				finish();
			}//onFailure()
		});
        
		((TextView)findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_game_login));
		
        TextView tvCancel = (TextView)findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
        tvCancel.setText(getString(R.string.cancel));
        tvCancel.setVisibility(View.VISIBLE);
        tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}//onClick()
		});
        
        findViewById(R.id.tv_dontalk_game_authentication_confirm).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				requestCertiGame(new Global.Response2() {					
					@Override
					public void onResult(boolean bSuccess, Map<String, Object> resp) {
						// When certification fails or the response has no userKey, nothing happens
						// and the screen stays open, so the user can press confirm again or
						// cancel.
						if(bSuccess) {
							Map<String, Object> mapData = (Map<String,Object>) resp.get("data");
							String userKey = null;
							
							if(mapData.containsKey("userKey")) {
								userKey = (String) mapData.get("userKey");
							}
	
							if(userKey != null) {
								// The userKey is appended without URL encoding, giving
								// callbackScheme + "?userKey=" + key + "&type=1".
								String url = mCallbackScheme + "?userKey=" + userKey + "&type=1";
								Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intentApp);
								
								finish();
								return;
							}//fi
						}//fi
					}//onResult()
				});
			}//onClick()
		});        
	}//onCreate()
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
	}//onDestroy()
	
	void setGameInfoToLayout(GameInfo gameInfo) {
		((TextView)findViewById(R.id.tv_dontalk_game_authentication_company)).setText(gameInfo.getDevName());
		((TextView)findViewById(R.id.tv_dontalk_game_authentication_name)).setText(gameInfo.getGameName());
		((TextView)findViewById(R.id.tv_dontalk_game_authentication_comment)).setText(gameInfo.getComment());
		
		ImageView imageView = (ImageView) findViewById(R.id.iv_dontalk_game_authentication_image);
		
		// A null thumbnail leaves the ImageView untouched rather than passing null to the loader.
		if(gameInfo.getGameThumbnail() != null) {
			ImageFetcher.loadImageWithUrl(imageView, gameInfo.getGameThumbnail(), -1, -1);
		}
	}//setGameInfoToLayout()

	void requestGetGameInfo(final IOnGetGameInfo callback) {
		if(!Global.isNetworkAvailable(this)) {
			// The failure is posted instead of called directly, so the callback runs after
			// onCreate has returned, on the thread that created the Handler. The Throwable passed
			// is null.
			new Handler().post(new Runnable() {				
				@Override
				public void run() {
					if(callback!=null) {
						callback.onFailure(null);
					}
				}
			});
			return;
		}//fi
		
		RequestParams params = new RequestParams();
		if(mGameAuthKey != null)
			params.put("gameAuthKey", mGameAuthKey);
		// gameKey is always sent because onCreate guarantees it is non-null, while gameAuthKey is
		// optional.
		params.put("gameKey", mGameKey);
		
		// The TypeToken keeps the generic argument, so Gson can build GameInfo inside
		// GameResponse's data field.
		Type type = new TypeToken<GameResponse<GameInfo>>() {}.getType();

		mAsyncClient.post(com.melrevik.dontalk2.ServerUrls.base("http://203.0.113.10/noenc/interface/getGameInfo"), params, new GsonHttpResponseHandler<GameResponse<GameInfo>>(mGson, type) {
			@Override
			public void onSuccess(GameResponse<GameInfo> response) {
				// Only status "0" counts as success. A null response or any other status goes to
				// onFailure with a null Throwable.
				if(response != null && response.status != null && response.status.equals("0")) {  //0:성공
					if(callback!=null) {
						callback.onSuccess(response.data);	
					}
					return;
				}//fi
				
				if(callback != null) {
					callback.onFailure(null);
				}
			}//onSuccess()
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				
				if(callback != null) {
					callback.onFailure(error);
				}
			}//onFailure()
		});
	}//requestGetGameInfo()

	void requestCertiGame(final Global.Response2 comp) {
		ParameterMap params = new ParameterMap()
				.add("command", "reqCertiGame")
				.add("gameKey", mGameKey)
				.add("gameAuthKey", mGameAuthKey)
				.add("uuidKey", mUuidKey);
		
		RequestManager.inst().requestApi(this, params, new RequestManager.Response2() {			
			@Override
			public void onComplete(boolean bSuccess, Map<String, Object> resp) {
				// The result is decided from resp alone, not from bSuccess. A null resp, or one
				// failing Global.safeRet, is reported as false with resp passed through unchanged.
				if(resp == null || !Global.safeRet(resp)) {
					if(comp != null) {
						comp.onResult(false, resp);
					}//if
					return;
				}//fi

				if(comp != null) {
					comp.onResult(true, resp);
				}//fi
			}//onComplete()
		});
	}//requestCertiGame()

	/**
	 * Gson fills these fields by name from the response's data object, and any field that is
	 * absent stays null.
	 */
	public class GameInfo {
		public String devName;
		public String gameName;
		public String gameThumbnail;
		public String comment;
		
		public String getDevName() {
			return devName;
		}
		
		public void setDevName(String devName) {
			this.devName = devName;
		}
		
		public String getGameName() {
			return gameName;
		}
		
		public void setGameName(String gameName) {
			this.gameName = gameName;
		}
		
		public String getGameThumbnail() {
			return gameThumbnail;
		}
		
		public void setGameThumbnail(String gameThumbnail) {
			this.gameThumbnail = gameThumbnail;
		}
		
		public String getComment() {
			return comment;
		}
		
		public void setComment(String comment) {
			this.comment = comment;
		}
	}//class GameInfo
	
	/**
	 * Envelope of the server's JSON reply: status decides success, and data holds the payload.
	 * message is not read here.
	 */
	public class GameResponse<T> {
		public String status;
		public T data;
		public String message;
	}//GameResponse<T>
	
	/**
	 * onFailure may receive null, both when the network is unavailable and when the server returns
	 * a non-success status.
	 */
	public interface IOnGetGameInfo {
		public void onSuccess(GameInfo gameInfo);
		public void onFailure(Throwable t);
	}//interface IOnGetGameInfo
}//class GameAuthenticationActivity
