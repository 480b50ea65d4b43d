/*
 * Shows one incoming chat message as a popup window that can appear over the lock screen and wake
 * the display. onCreate registers a screen on/off receiver, reads a TalkInfo and an optional
 * sender name from the intent extras, wires the views and the settings button, then hands off to
 * setMessage. setMessage fills in the sender name, profile photo, message text and emoticon
 * according to the PopupMessageDisplayMode preference and the alarm preview setting, loading
 * photos and emoticons asynchronously. Two pieces of state are shared with other classes:
 * MyApplication.popupMessageActivityShown tracks whether the popup is visible, and
 * DontalkService.mPopupMessageActivity holds this instance until onDestroy. A screen-off broadcast
 * closes the popup; a new message is then either shown in place or shown by restarting the
 * activity, depending on the last screen state.
 */
package com.melrevik.dontalk2.popupmessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.MainActivity;
import com.melrevik.dontalk2.MyApplication;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.chatmanage.ChatRoomActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.fragments.PopupMessageSettingFragment;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.dontalk2.webp.WebpView;

public class PopupMessageActivity extends FragmentActivity {
	private static final String TAG = "PopupMessageActivity";
	TextView close;
	TextView open;
	TextView senderView;
	RoundedImageView profileView;
	TextView messageView;
	RelativeLayout emoticonLayout;
	ProgressBar progressBar;
	WebpView emoticonView;
	TextView errorView;
	/**
	 * Set in onDestroy and checked by the settings click and the photo cache-miss callback, so
	 * that input or callbacks arriving after destruction change nothing.
	 */
	boolean mDestroyed = false;

	BroadcastReceiver mScreenReceiver = new ScreenReceiver();
	/**
	 * Starts true and is updated only by ScreenReceiver; onNewIntent reads it to choose between
	 * restarting and updating in place.
	 */
	private boolean wasScreenOn = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e(TAG, "onCreate(), this is " + this);

		// Raised before the extras checks, so the early finish() calls below lower it again
		// through the overridden finish().
		MyApplication.popupMessageActivityShown = true;
		
		// 화면이 on/off 되었을때
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered before any early return, because onDestroy always unregisters it; moving this
        // below the extras checks would make that unregister call run for a receiver that was
        // never registered.
        registerReceiver(mScreenReceiver, filter);
		
		setContentView(R.layout.dontalk_message_popup_layout);
		// Lets the window appear above the keyguard and turn the screen on when the message
		// arrives.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		Intent intent = this.getIntent();
		// With no extras, or with no "push_message" TalkInfo, the popup closes without showing
		// anything, and the service reference below is never set.
		if (intent.getExtras() == null) {
			this.finish();
			return;
		}
		TalkInfo talkInfo = (TalkInfo) intent
				.getSerializableExtra("push_message");
		String senderName = intent.getStringExtra("push_sender_name");		
		if (talkInfo == null) {
			this.finish();
			return;
		}
		// The service keeps this reference to the live popup, and onDestroy clears it.
		DontalkService.mPopupMessageActivity = this;

		close = (TextView) findViewById(R.id.tv_dontalk_message_popup_close);
		open = (TextView) findViewById(R.id.tv_dontalk_message_popup_detail);
		senderView = (TextView) findViewById(R.id.tv_dontalk_message_popup_name);
		profileView = (RoundedImageView) findViewById(R.id.iv_dontalk_message_popup_profile);
		messageView = (TextView) findViewById(R.id.tv_dontalk_message_popup_message);
		emoticonLayout = (RelativeLayout) findViewById(R.id.rl_dontalk_message_toast_sticon_frame);
		progressBar = (ProgressBar) findViewById(R.id.pb_dontalk_message_popup_sticon_progress);
		emoticonView = (WebpView) findViewById(R.id.wpv_dontalk_message_popup_sticon);
		errorView = (TextView) findViewById(R.id.tv_dontalk_message_popup_error_msg);

		View settingIcon = findViewById(R.id.iv_dontalk_message_popup_setting);
		profileView.setCornerRadius(Global.getPixels(this, 20));
		// Places PopupMessageSettingFragment over the whole content root and adds it to the back
		// stack, so both the back key and the popBackStack call in onNewIntent remove it; clicks
		// are ignored after destruction or whenever Global.canClick() returns false.
		settingIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mDestroyed)
					return;
				if (!Global.canClick()) return;
				PopupMessageSettingFragment fragment = new PopupMessageSettingFragment();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(android.R.id.content, fragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}			
		});
		setMessage(talkInfo, senderName);
	}

	@Override
	public void finish() {
		// Every close path goes through here (buttons, screen off, missing data), so the
		// visibility flag is cleared on each of them.
		MyApplication.popupMessageActivityShown = false;
		super.finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e(TAG, "onNewIntent(), this is " + this);
		if (intent == null)
			return;
		// The screen went off after this popup was shown, and the receiver has already called
		// finish(), so the same intent is started again as a fresh activity.
		if (!wasScreenOn) {
			// the screen is off, so restart the activity to show the new message
			this.finish();
			startActivity(intent);
		} else 
		{
			// update this activity in place with the new message
			getSupportFragmentManager().popBackStack();
			TalkInfo talkInfo = (TalkInfo) intent.getSerializableExtra("push_message");
			String senderName = intent.getStringExtra("push_sender_name");
			setMessage(talkInfo, senderName);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Together with onPause, this keeps the flag equal to whether the popup is in the
		// foreground.
		MyApplication.popupMessageActivityShown = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.popupMessageActivityShown = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG,  "onDestroy");
	    // Matches the registerReceiver call in onCreate, which runs on every path.
	    unregisterReceiver(mScreenReceiver);
		mDestroyed = true;
		DontalkService.mPopupMessageActivity = null;
		
	   }
	
	/**
	 * Records the latest screen state for onNewIntent and closes the popup as soon as the screen
	 * turns off.
	 */
	public class ScreenReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Log.e(TAG, "onRecceive(), action is " + intent.getAction());
	        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	            // this is when the screen is turn off
	            wasScreenOn = false;
	            finish();
	        }
	        else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	            wasScreenOn = true;
	        }
	    }
	}
	
	
	/**
	 * Can run more than once on the same instance (from onCreate and onNewIntent), so it first
	 * clears the sender, photo, text and emoticon area; without this, content from the previous
	 * message would stay on screen where the new one sets nothing.
	 */
	public void setMessage(final TalkInfo talk, String senderName) {
		if (talk == null){
			finish();
			return;
		}
		if (senderView != null)
			senderView.setText(null);
		if (profileView != null)
			profileView.setImageDrawable(null);
		if (messageView != null)
			messageView.setText(null);
		if (emoticonLayout != null)
			emoticonLayout.setVisibility(View.GONE);

		final Context context = this;

		// Listeners are rebuilt for each message so they capture the current talk; "open" asks
		// MainActivity to open the talk's room through the DONTALK_INTENT_ACTION_OPEN_ROOM action
		// and then closes the popup.
		open.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String roomIdx = talk.getRoomIdx();
				Intent intent = new Intent(context, MainActivity.class);
				intent.setAction(DontalkService.DONTALK_INTENT_ACTION_OPEN_ROOM);
				intent.putExtra("roomidx", roomIdx);				
				context.startActivity(intent);
				finish();
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// set sender's information .
		int previewType = getSharedPreferences("dontalk", 0).getInt("PopupMessageDisplayMode", 0);
		
		if (senderView != null){
			if (previewType == 2 || !ManageSetting.inst().getAlarmMsgPrev(this)) {
				senderView.setText(getString(R.string.app_name));
			} else {
				// 조용히 메시지 수신 상태가 아닌 경우에만 발신자의 정보를 보여준다.
				String sender_name = senderName;
				// The name from the intent wins; otherwise it comes from the cached UserInfo, and
				// if that is missing too the view is given null and stays empty.
				if (sender_name == null) {
					String senderIdx = talk.getSender();
					UserInfo senderInfo = UserInfoManager.inst()
							.getUserInfoWithIdx(this, senderIdx);
					if (senderInfo != null)
						sender_name = senderInfo.getUserName(this);
				}

				senderView.setText(sender_name);
			}
		}

		if (previewType != 2 && ManageSetting.inst().getAlarmMsgPrev(this)) {
			if (profileView != null)
			{
				profileView.setVisibility(View.VISIBLE);
				final String senderIdx = talk.getSender();
				final UserInfo userInfo = UserInfoManager.inst()
						.getUserInfoWithIdx(PopupMessageActivity.this, senderIdx);
				if (userInfo != null){
					boolean isSmallThumb = true;
					// The small thumbnail is preferred; when its key is null, the full thumbnail
					// key is used and isSmallThumb tells setUserPhoto to request the larger size.
					String permStorageKey = userInfo.getDefaultSmallThumbnailPhotoKey(this);
					if (permStorageKey == null)	{
						permStorageKey = userInfo.getDefaultThumbnailPhotoKey(this);
						isSmallThumb = false;
					}
					final String finalProfileThumbKey = permStorageKey; // key used for initial loading
					// use the custom profile if available, otherwise the default photo
					if (!UserInfoManager.inst().isAvailableCustomProfile(PopupMessageActivity.this, userInfo.useridx()) 
							|| !UserInfoManager.setCustomProfileImage(PopupMessageActivity.this, profileView, userInfo.getCustomProfileKey()))
					{
						setUserPhoto(profileView, permStorageKey, isSmallThumb, senderIdx);
					}
					// no profile update yet, so request the default profile and reload if it changed
					if (userInfo.getUpdateTime() <= 0){
						userInfo.reqDefaultProfile(PopupMessageActivity.this, new Global.BoolBlock(){
							@Override
							public void onResult(boolean result) {
								if (!result)
									return;
								
								if (UserInfoManager.inst().isAvailableCustomProfile(context, userInfo.useridx()) &&
										UserInfoManager.setCustomProfileImage(context, profileView, userInfo.getCustomProfileKey()))
								{
									// custom profile is available.
									return;
								}
								String permanentStorageKey = userInfo.getDefaultSmallThumbnailPhotoKey(context);
								boolean isSmallThumb = true;
								if (permanentStorageKey == null){
									permanentStorageKey = userInfo.getDefaultThumbnailPhotoKey(context);
									isSmallThumb = false;
								}
								if (permanentStorageKey == null || !permanentStorageKey.equals(finalProfileThumbKey))
									setUserPhoto(profileView, permanentStorageKey, isSmallThumb, senderIdx);
							}
						});	
					}
				}
			}			
		} else {
			if (profileView != null)
				profileView.setVisibility(View.GONE);
		}

		// message value
		String message = ChatRoomsManager.inst(this).getTalkSummeryMessage(this, talk, 0);

		String sticon = talk.getSticon();
		String anicon = talk.getAnicon();

		String timecapsule = talk.getTimeCapsule();

		// 텍스트로된 감정표현 메시지는 보여주지 않는다.
		if (messageView != null) {
			// In full-preview mode, an emoticon name at the start of the summary is cut off so it
			// is not shown twice. A sticon takes priority over an anicon, and for example a sticon
			// "xy" turns the summary "xyhi" into "hi".
			if (previewType == 0) {
				if (sticon != null && sticon.length() > 0) {
					if (message.startsWith(sticon))
						message = message.substring(sticon.length());
				} else if (anicon != null && anicon.length() > 0) {
					if (message.startsWith(anicon))
						message = message.substring(anicon.length());
				}

				String talkType = talk.getType();
				if (talkType != null) {
					if (talkType.equals("deletechat")
							|| talkType.equals("deleted")) {
						// For deleted-chat notices, the sender name is put in front of the
						// summary, using the same name fallback as the sender view.
						if (senderName == null) {
							UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(this, talk.getSender());
							senderName = (userInfo != null) ? userInfo.getUserName(this) : senderName;
						}
						message = senderName + message;
					}
				}

				// When previews are off the text is centred in both directions; otherwise it is
				// centred only vertically.
				if (ManageSetting.inst().getAlarmMsgPrev(this)) {
					messageView.setGravity(Gravity.CENTER_VERTICAL);
				} else {
					messageView.setGravity(Gravity.CENTER);
				}

				// The emoticon frame sits under the text with a 45 margin when there is text, and
				// moves to the top (margin 0) when the trimmed text is empty, for example a
				// message that held only an emoticon.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) emoticonLayout
						.getLayoutParams();
				if (message.length() > 0) {
					messageView.setVisibility(View.VISIBLE);
					lp.topMargin = Global.getPixels(this, 45);
					// Only text containing "/" is passed through getSmiledText; other text is set
					// as is.
					if (message.indexOf("/") == -1) {
						messageView.setText(message);
					} else {
						messageView.setText(ChatRoomsManager.inst(this)
								.getSmiledText(this, message, -1));
					}
				} else {
					messageView.setVisibility(View.GONE);
					lp.topMargin = Global.getPixels(this, 0);
				}
			} else {
				messageView.setText(getString(R.string.dontalk_gcm_push_preview_off_message));
			}
		}

		// sticon, anicon
		if (talk.getPung() <= 0 && previewType == 0
				&& ManageSetting.inst().getAlarmMsgPrev(this)
				&& emoticonLayout != null && timecapsule == null) {
			if (sticon != null && sticon.length() > 0) {
				setSticon(sticon, talk.getEmoticonId());
			} else if (anicon != null && anicon.length() > 0) {
				setAnicon(anicon, talk.getEmoticonId());
			} else {
				emoticonLayout.setVisibility(View.GONE);
			}
		} else {
			emoticonLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks the small or regular thumbnail size and loads the image by key. A successful load sets
	 * the drawable and a failure leaves the view unchanged. On a cache miss, or when the key is
	 * null, the view gets the default background that Global.chooseDefaultSmallThumbBackground
	 * picks for Global.Int(userIdx), unless the activity is already destroyed.
	 */
	void setUserPhoto(final ImageView view, String photo, boolean isSmallThumb, final String userIdx) {
		final Context context = this;
		if (photo != null) {
			int width = UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_WIDTH;
			int height = UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_HEIGHT;
			if (!isSmallThumb){
				width = UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH;
				height = UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT;
			}
			ImageFetcher.loadImageWithS3Key(view, photo, width, height, new  ImageWorker.IDownloadDrawableCallback() {
				
				@Override
				public void onSuccess(BitmapDrawable bitmap, boolean cached) {
					view.setImageDrawable(bitmap);
				}
				
				@Override
				public void onFailure(int status) {
				}
				
				@Override
				public void onCacheHitFailed() {
					if (mDestroyed)
						return;
					DontalkTheme.setImage(context, view,
							Global.chooseDefaultSmallThumbBackground(Global.Int(userIdx)));				
				}
			});
		} else {
			DontalkTheme.setImage(context, view,
					Global.chooseDefaultSmallThumbBackground(Global.Int(userIdx)));
		}
	}

	/**
	 * Handles three cases. A built-in sticon is drawn directly from its resource id. A sticon with
	 * an emoticonId, or one found in the deleted-sticon map (which then supplies the id), is
	 * downloaded through setIconImage while a progress bar and the placeholder label are shown.
	 * Any other sticon shows only the placeholder label.
	 */
	void setSticon(final String sticon, String emoticonId) {
		if (sticon == null) {
			emoticonLayout.setVisibility(View.GONE);
			return;
		} else {
			emoticonLayout.setVisibility(View.VISIBLE);
		}

		emoticonView.setImageDrawable(null);
		errorView.setVisibility(View.GONE);

		if (DontalkStoreService.getSticonPathHashMap(this).containsKey(sticon)) {
			// 기본 이모티콘일 경우
			emoticonView.setVisibility(View.VISIBLE);
			emoticonView.setImageDrawable(getResources().getDrawable(
					((Integer) DontalkStoreService.getSticonPathHashMap(this).get(sticon)).intValue()));
		} else if (emoticonId != null
				|| DontalkStoreService.getDeletedSticonPathHashMap(this)
						.containsKey(sticon)) {
			emoticonView.setVisibility(View.VISIBLE);
			// 기본 이모티콘이 아닌 경우
			if (emoticonId == null) {
				emoticonId = (String) DontalkStoreService
						.getDeletedSticonPathHashMap(this).get(sticon);
			}
			DontalkStoreService.inst().setIconImage(this, emoticonView,
					emoticonId, new DontalkStoreService.IEmoticonSetCallback() {
						@Override
						public void onDownloadStart() {
							progressBar.setVisibility(View.VISIBLE);
							// The label stays visible while the download runs and is hidden again
							// in onSuccess.
							setEmotionError(sticon);
						}

						@Override
						public void onSuccess() {
							progressBar.setVisibility(View.GONE);
							errorView.setVisibility(View.GONE);
						}

						@Override
						public void onFailure() {
							progressBar.setVisibility(View.GONE);
							emoticonView.setVisibility(View.GONE);
							setEmotionError(sticon);
						}
					});
		} else {
			progressBar.setVisibility(View.GONE);
			emoticonView.setVisibility(View.GONE);
			setEmotionError(sticon);
		}
	}

	/**
	 * Animated emoticons can be shown only with an emoticonId; without one, only the placeholder
	 * label appears.
	 */
	void setAnicon(final String anicon, final String emoticonId) {
		if (anicon == null) {
			emoticonLayout.setVisibility(View.GONE);
			return;
		} else {
			emoticonLayout.setVisibility(View.VISIBLE);
		}

		emoticonView.setImageDrawable(null);
		errorView.setVisibility(View.GONE);

		if (emoticonId != null) {
			// 파일이 있을 경우
			emoticonView.setVisibility(View.VISIBLE);
			emoticonView.setImageDrawable(null);
			DontalkStoreService.IEmoticonSetCallback callback = new DontalkStoreService.IEmoticonSetCallback(){

				@Override
				public void onDownloadStart() {
					setEmotionError(anicon);
					progressBar.setVisibility(View.VISIBLE);
					
				}

				@Override
				public void onSuccess() {
					progressBar.setVisibility(View.GONE);
					errorView.setVisibility(View.GONE);
				}

				@Override
				public void onFailure() {
					progressBar.setVisibility(View.GONE);
					emoticonView.setVisibility(View.GONE);
					setEmotionError(anicon);
				}};
			// The first play reports progress and failure through the callback; the tap listener
			// below replays the animation without a callback.
			ChatRoomActivity.playAnicon(this, emoticonView, emoticonId, null, callback);
			emoticonView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					ChatRoomActivity.playAnicon(PopupMessageActivity.this, emoticonView, emoticonId, null, null);
				}
			});
		} else {
			progressBar.setVisibility(View.GONE);
			emoticonView.setVisibility(View.GONE);
			setEmotionError(anicon);
		}
	}

	/**
	 * The text shown is always the localized dontalk_emoticon string in parentheses, because the
	 * argument is overwritten before use.
	 */
	void setEmotionError(String emotionName) {
		errorView.setVisibility(View.VISIBLE);
		emotionName = "(" + getString(R.string.dontalk_emoticon) + ")";
		errorView.setText(emotionName);
	}	
}
