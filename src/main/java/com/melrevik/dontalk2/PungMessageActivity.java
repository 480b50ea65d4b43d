/*
 * Shows one expiring chat message in a popup window that blocks screenshots and closes itself when
 * its countdown reaches zero. onCreate finds the TalkInfo from the room index, ckey and sender in
 * the intent, then setupView inflates the message cell through createChatView, which fills it with
 * setChatBox. The countdown is started by startTimer either right away or, for sticon and anicon
 * messages, only after the icon has loaded; a failed load finishes the activity. startTimer polls
 * ChatRoomsManager.getPungExpireCount every 100 ms through setPungRemainTime. Audio messages get
 * their own MediaPlayer, driven by the AUDIO_STATE value, by click handlers set in setAudioLayout,
 * and by a scheduled task that refreshes the remaining play time through audioHandler.
 */
package com.melrevik.dontalk2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.chatmanage.ChatRoomActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.chatmanage.TightTextView;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.melrevik.dontalk2.tools.DontalkLinkify;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.webp.WebpView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PungMessageActivity extends BaseFragmentActivity {

	/**
	 * Message being shown; a null value makes onCreate and setupView finish the activity.
	 */
	public TalkInfo					mTalk;
	private ChatRoomsManager		mChatRoomsManager	= null;

	/**
	 * Countdown timer created by startTimer; it is cancelled in onConfigurationChanged and
	 * onDestroy so that only one runs at a time.
	 */
	Timer							mTimer;
	/**
	 * Set in onDestroy; timer, download, prepare and audio callbacks check it and return, because
	 * they can still arrive after the activity is gone.
	 */
	private boolean					mDestroyed			= false;

	// Audio Var
	MediaPlayer						mPlayProgram;
	/**
	 * Audio player state read by setAudioLayout and onAudioMonitor; PREPARE lasts until the player
	 * reports it is prepared, IDLE means stopped at the start, and PLAYING and PAUSE follow the
	 * play button.
	 */
	enum AUDIO_STATE {
		PREPARE,
		IDLE,
		PLAYING,
		PAUSE,
		COMPLETE
	};
	AUDIO_STATE	audioState	= AUDIO_STATE.PREPARE;

	/**
	 * Set between onPause and onResume so that setPungRemainTime does not finish the activity
	 * while it is in the background.
	 */
	boolean									mPaused				= false;

	TextView								mPungTimeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Utils.hasHoneycomb()) {
			// FLAG_SECURE keeps the window content out of screenshots and non-secure displays, so
			// the expiring message cannot be captured.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		Intent intent = getIntent();
		String roomidx = intent.getStringExtra("roomidx");
		String ckey = intent.getStringExtra("ckey");
		String sender = intent.getStringExtra("sender");
		mTalk = ChatRoomsManager.inst(this).findChatInChatsWithCkey(this, roomidx, ckey, sender);
		// Image messages are not handled by this screen, so they close at once, as does a message
		// that cannot be found.
		if (mTalk == null || "image".equals(mTalk.getType())) {
			finish();
			return;
		}
		setContentView(R.layout.pung_message_layout_for_activity);
		// Must be assigned before setupView, because setupView and the timer it may start call
		// getPungExpireCount on it.
		mChatRoomsManager = ChatRoomsManager.inst(this);
		setupView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is rebuilt below and createChatView calls startTimer again, so the old timer
		// is cancelled first; otherwise two timers would update the text. The existing MediaPlayer
		// is kept across this rebuild.
		if(mTimer != null) {
			try {
				mTimer.cancel();
				mTimer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setContentView(R.layout.pung_message_layout_for_activity);
		setupView();
	}
	
	void setupView() {
		
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.ll_pung_message_content);
		mPungTimeView = (TextView) findViewById(R.id.tv_pung_message_timer);
		// Posted so that the timer background animation starts only after the view is attached;
		// the background must be an AnimationDrawable or the cast fails.
		mPungTimeView.post(new Runnable() {

			@Override
			public void run() {
				final AnimationDrawable animationDrawable = (AnimationDrawable) mPungTimeView.getBackground();
				animationDrawable.start();
			}
		});

		findViewById(R.id.pung_popup_close_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		View chatView = createChatView(contentLayout);
		contentLayout.addView(chatView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		if(mTalk == null) {
			finish();
			return;
		} else {
			findViewById(R.id.rl_pung_message_layout_for_activity_background).setBackgroundColor(Color.parseColor("#ffffff"));

			// Shows the current count at once, before the first timer tick or, if no timer is
			// started, as the only value.
			int time = mChatRoomsManager.getPungExpireCount(mTalk);

			mPungTimeView = (TextView) findViewById(R.id.tv_pung_message_timer);
			mPungTimeView.setVisibility(View.VISIBLE);
			mPungTimeView.setText(String.valueOf(time));
		}

	}

	void startTimer() {
		// Before counting starts, a message whose click value is zero or less is updated through
		// updatePungClick with -1; getPungExpireCount then supplies the remaining count.
		if (mTalk.getPungclick() <= 0) {
			mChatRoomsManager.updatePungClick(this, mTalk, -1);
		}

		mTimer = new Timer();
		// Zero delay and a 100 ms period; TimerTask runs on the Timer's own thread, so the update
		// is passed to the UI thread before it touches views.
		mTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setPungRemainTime();
					}
				});
			}
		}, 0, 100);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		releaseAudioSchedule();
		if (mPlayProgram != null) {
			mPlayProgram.release();
			mPlayProgram = null;
		}
		if(mTimer != null) {
			try {
				mTimer.cancel();
				mTimer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;

		// Refreshes at once on return, so a message that expired while paused closes now with
		// RESULT_OK.
		setPungRemainTime();
	}

	public void setPungRemainTime() {
		if(mDestroyed)
			return;
		
		if(mPungTimeView == null)
			return;

		int time = mChatRoomsManager.getPungExpireCount(mTalk);

		mPungTimeView.setText(String.valueOf(time));

		// At zero while paused, the result is set to RESULT_CANCELED and the activity stays open;
		// the next tick after onResume sets RESULT_OK and finishes. A negative count is handled
		// the same way as zero.
		if (time <= 0) {
			if(mPaused)
				setResult(RESULT_CANCELED);
			else
				setResult(RESULT_OK);
			if(!mPaused )
				finish();
		}
	}

	private View createChatView(ViewGroup parent) {
		View convertView = getConvertView(parent);

		if (mTalk == null) {
			return convertView;
		} else {
			setChatBox(convertView, mTalk);

			// Both icon frames are hidden first, and at most one of them is shown again by the
			// branches below.
			View stickerFrame = convertView.findViewById(R.id.cell_sticon_frame);
			if (stickerFrame != null)
				stickerFrame.setVisibility(View.GONE);
			View notSupportStickerFrame = convertView.findViewById(R.id.cell_not_support_sticon_frame);
			if (notSupportStickerFrame != null)
				notSupportStickerFrame.setVisibility(View.GONE);

			if (mTalk.getSticon() != null && stickerFrame != null) {
				String sticon = mTalk.getSticon();

				ImageView sticker_image = (ImageView) convertView.findViewById(R.id.cell_sticon);
				// A sticon that has a local drawable is shown directly, and counting starts at
				// once.
				if(DontalkStoreService.getSticonPathHashMap(this).containsKey(sticon)){
					stickerFrame.setVisibility(View.VISIBLE);
					sticker_image.setImageDrawable(getResources().getDrawable(DontalkStoreService.getSticonPathHashMap(this).get(sticon)));
					startTimer();
				} else {
					// Otherwise the icon is loaded through the store service, using the message's
					// emoticon id or the id recorded for a deleted sticon. The countdown starts
					// only in onSuccess, and onFailure closes the screen.
					if (mTalk.getEmoticonId() != null || DontalkStoreService.getDeletedSticonPathHashMap(this).containsKey(sticon)) {
						stickerFrame.setVisibility(View.VISIBLE);
						String emoticonId = mTalk.getEmoticonId();
						if(emoticonId == null) {
							emoticonId = (DontalkStoreService.getDeletedSticonPathHashMap(this).get(sticon));
						}
						DontalkStoreService.inst().setIconImage(this, sticker_image, emoticonId, new DontalkStoreService.IEmoticonSetCallback() {
							
							@Override
							public void onSuccess() {
								startTimer();
							}
							
							@Override
							public void onFailure() {
								finish();
							}
							
							@Override
							public void onDownloadStart() {
								
							}
						});
					} else if (mTalk.getIdx() > 0 && notSupportStickerFrame != null) {
						// Placeholder for an unsupported sticon: the message index modulo 5 picks
						// the picture from Global.sticker; for example, index 12 picks entry 2. If
						// none of these branches match, no timer is started.
						int nIndex = (int) (mTalk.getIdx() % 5);
						notSupportStickerFrame.setVisibility(View.VISIBLE);
						ImageView sticker = (ImageView) notSupportStickerFrame.findViewById(R.id.cell_not_support_sticon);
						sticker.setImageDrawable(getResources().getDrawable(Global.sticker[nIndex]));
						TextView msg = (TextView) notSupportStickerFrame.findViewById(R.id.cell_not_support_msg);
						msg.setText(String.format(getResources().getString(R.string.not_support_format_msg), sticon));
						startTimer();
					}
				}
			} else if (mTalk.getAnicon() != null && stickerFrame != null) {
				
				String anicon = mTalk.getAnicon();
				final WebpView aniconView = (WebpView) convertView.findViewById(R.id.cell_sticon);
				
				// An animated icon with an emoticon id is played through
				// ChatRoomActivity.playAnicon; the countdown starts from the callback's onSuccess,
				// and a failure closes the screen.
				if (mTalk.getEmoticonId() != null) {
					aniconView.setImageDrawable(null);
					stickerFrame.setVisibility(View.VISIBLE);
					
					
					final DontalkStoreService.IEmoticonSetCallback callback = new DontalkStoreService.IEmoticonSetCallback() {
						
						@Override
						public void onSuccess() {
							startTimer();
						}
						
						@Override
						public void onFailure() {
							finish();
						}
						
						@Override
						public void onDownloadStart() {
							
						}
					};
					ChatRoomActivity.playAnicon(this, aniconView, mTalk.getEmoticonId(), null, callback);
					
					aniconView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Replaying on tap passes no callback, so a replay never starts a
							// second timer.
							ChatRoomActivity.playAnicon(PungMessageActivity.this, aniconView, mTalk.getEmoticonId(), null, null);
							
						}
					});
					
				} else if (mTalk.getIdx() > 0 && notSupportStickerFrame != null) {
					int nIndex = (int) (mTalk.getIdx() % 5);
					notSupportStickerFrame.setVisibility(View.VISIBLE);
					ImageView sticker = (ImageView) notSupportStickerFrame.findViewById(R.id.cell_not_support_sticon);
					sticker.setImageDrawable(getResources().getDrawable(Global.sticker[nIndex]));
					TextView msg = (TextView) notSupportStickerFrame.findViewById(R.id.cell_not_support_msg);
					msg.setText(String.format(getResources().getString(R.string.not_support_format_msg), anicon));
					startTimer();
				}
			} else {
				// Messages without a sticon or anicon start counting immediately.
				startTimer();
			}
		}

		return convertView;
	}

	public View getConvertView(ViewGroup parent) {
		// Inflated without attaching; setupView adds it to the content layout itself.
		View convertView = LayoutInflater.from(PungMessageActivity.this).inflate(R.layout.dontalk_push_message_item,
				parent, false);

		return convertView;
	}

	/**
	 * Chooses the sub-view for the message type, fills it, and makes it visible. Types other than
	 * text, place, contact, video and audio return null and show nothing.
	 */
	public View setChatBox(View v, TalkInfo talk) {
		View text = null;
		if (talk == null) {
			return text;
		}

		if ("text".equals(talk.getType())) {
			TightTextView msg = (TightTextView) v.findViewById(R.id.msg);
			text = msg;

			String msgStr = talk.getMessage();
			// Removes a leading sticon or anicon code so that only the remaining text is shown;
			// for example, a message starting with the sticon code followed by "hi" shows "hi".
			if (talk.getSticon() != null) {
				if (msgStr.startsWith(talk.getSticon())) {
					msgStr = msgStr.substring(talk.getSticon().length());
				}
			}
			else if(talk.getAnicon() != null) {
				if (msgStr.startsWith(talk.getAnicon())) {
					msgStr = msgStr.substring(talk.getAnicon().length());
				}
			}
			// Emoticon replacement runs only when the text contains a slash; otherwise the text is
			// set as it is.
			if(msgStr.indexOf("/") == -1) {
				msg.setText(msgStr);
				
			} else {
				msg.setText(getSmiledText(this, msg, msgStr, false));
			}

			msg.setLongClickable(false);
			// Applied after the text is set, so that links are found in the final text.
			DontalkLinkify.addLinkify(msg);
		} else if ("place".equals(talk.getType())) {

			LinearLayout place = (LinearLayout) v.findViewById(R.id.place);
			text = place;
			String str = talk.getAddress();
			if (str != null) {
				((TextView) place.findViewById(R.id.text)).setText(str);
			}

		} else if ("contact".equals(talk.getType())) {
			LinearLayout contact = (LinearLayout) v.findViewById(R.id.contact);
			text = contact;
			final TalkInfo info = talk;
			// The contact is filled in only when both name and phone are present; the phone is
			// underlined, and a tap opens the dialer with it.
			if (info.getContactName() != null && info.getContactPhone() != null) {
				String name = info.getContactName();
				String phone = info.getContactPhone();
				String string = phone;
				((TextView) contact.findViewById(R.id.tv_dontalk_push_message_item_contact_name)).setText(name);
				SpannableStringBuilder content = new SpannableStringBuilder(string);
				content.setSpan(new UnderlineSpan(), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) contact.findViewById(R.id.text)).setText(content);

				((contact.findViewById(R.id.text))).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent tt = new Intent(Intent.ACTION_DIAL);

						tt.setData(Uri.parse("tel:" + info.getContactPhone()));
						startActivity(tt);

					}
				});
			}

		} else if ("video".equals(talk.getType())) {
			LinearLayout video = (LinearLayout) v.findViewById(R.id.video);
			text = video;
		} else if ("audio".equals(talk.getType())) {
			LinearLayout audio = (LinearLayout) v.findViewById(R.id.audio);
			text = audio;
			// Loads the sound file and sets up the player; the play controls stay inactive until
			// preparation finishes.
			setupAudioContents(talk);

		}
		if (text != null) {
			text.setVisibility(View.VISIBLE);
		}

		return text;
	}

	/**
	 * Replaces every occurrence of each emoticon key with its resized image span. The font size is
	 * 15 unless isBeingTyped, in which case it comes from preferences.
	 */
	public static Spannable getSmiledText(Context context, TextView msgView, String text,
			boolean isBeingTyped) {
		int chatFontSize = 15;
		if(isBeingTyped) {
			chatFontSize = getChatFontSize(context);
		}
		HashMap<String, Integer> emoticonMap = DontalkStoreService.getEmoticonPathHashMap(context);

		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		String mainText = text;
		Bitmap originalImage;

		// The multiplication comes before the division to keep integer precision. If getPixels
		// returns 80 and 20, a font size of 15 gives 1200/13 = 92 and 300/13 = 23; both sizes are
		// capped at maxSize.
		int oSize = Global.getPixels(context, 80) * chatFontSize / 13;
		int vSize = Global.getPixels(context, 20) * chatFontSize / 13;
		int rSize = oSize;
		int tempIndex;
		int totalIndex = 0;
		int slashIndex = 0;

		int maxSize = Global.getPixels(context, 100);

		for (Map.Entry<String, Integer> entry : emoticonMap.entrySet()) {
			String key = entry.getKey();
			slashIndex = key.length();
			totalIndex = 0;
			mainText = text;
			tempIndex = mainText.indexOf(key);
			int initIndex;

			while (tempIndex >= 0) {
				initIndex = totalIndex + tempIndex;
				// A key as long as the whole text means the message is that single emoticon, so it
				// is drawn large and centered; inside other text the small size is used.
				if (slashIndex == text.length()) {
					msgView.setGravity(Gravity.CENTER_HORIZONTAL);
					rSize = oSize;
				} else {
					rSize = vSize;
				}

				if (maxSize < rSize) {
					rSize = maxSize;
				}

				originalImage = BitmapFactory.decodeResource(context.getResources(), entry.getValue());
				originalImage = ImageUtils.bitmapResize(originalImage, rSize, rSize);

				builder.setSpan(new ImageSpan(context, originalImage), initIndex, initIndex + slashIndex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Moves the search past the match. For key "/x/" in "hi /x/ yo /x/", the first
				// match is at 3, then the search continues in " yo /x/" and finds the second at
				// 6+4 = 10.
				totalIndex = totalIndex + tempIndex + slashIndex;

				mainText = text.substring(totalIndex);

				tempIndex = mainText.indexOf(key);
			}
		}

		return builder;
	}

	/**
	 * Resets the state to PREPARE only when there is no player yet, so a layout rebuild keeps the
	 * current play state.
	 */
	void setupAudioContents(TalkInfo talk) {
		if (mPlayProgram == null)
			audioState = AUDIO_STATE.PREPARE;
		
		final String soundUrl  = talk.getSoundUrl();

		final File file = FileDownloader.getFileFromCache(this, soundUrl);

		// A cached copy is used directly; otherwise the file is downloaded, and the player is set
		// up only after onComplete.
		if (file.exists()) {
			initMediaPlayer(file);
		} else {
			FileDownloader downloader = new FileDownloader(this, new FileDownloader.IOnFileDownLoaderCallback() {

				@Override
				public void onProgress(float percent) {

				}

				@Override
				public void onError(int errorCode) {
				}

				@Override
				public void onComplete(String filePath) {
					if(mDestroyed)
						return;
					
					// A null path means the download failed, and the screen closes; otherwise the
					// cache File obtained above is opened.
					if(filePath != null)
						initMediaPlayer(file);
					else {
						PungMessageActivity.this.finish();
					}
				}

				@Override
				public void onCancelled() {

				}
			});
			downloader.execute(soundUrl);
		}
	}

	/**
	 * On the first call, creates and synchronously prepares the player; the prepared listener
	 * shows the total length and switches to IDLE. Later calls, after a rebuild, show the
	 * remaining time and restore the controls for the current state.
	 */
	void initMediaPlayer(File file) {
		if (mPlayProgram == null) {
			mPlayProgram = new MediaPlayer();
			try {
				mPlayProgram.setDataSource(file.getAbsolutePath());
				mPlayProgram.prepare();
				mPlayProgram.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						if(mDestroyed)
							return;
						
						((TextView) findViewById(R.id.tv_dontalk_push_messge_item_audio_totalTime)).setText(timeFormat(mPlayProgram
								.getDuration() / 1000));
						audioState = AUDIO_STATE.IDLE;
						setAudioLayout();
					}

				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (audioState != AUDIO_STATE.PREPARE) {
			((TextView) findViewById(R.id.tv_dontalk_push_messge_item_audio_totalTime)).setText(timeFormat((mPlayProgram
					.getDuration() - mPlayProgram.getCurrentPosition()) / 1000));
			setAudioLayout();
		}
	}

	/**
	 * 초를 mm:ss 포멧으로 변경한다.
	 * 
	 * @param seconds
	 */
	String timeFormat(float seconds) {
		int minute = 0;
		int second = 0;
		int gap = 60;

		// The float is cast to int before the division. For example, 125 seconds gives minute 2
		// and second 5, shown as "02:05".
		minute = (int) seconds / gap;
		second = (int) seconds % gap;

		return String.format("%02d:%02d", minute, second);
	}

	ScheduledFuture<?>	scheduledFuture;

	/**
	 * 음성 파일 재생 시간 표시를 주기적으로 갱신한다.
	 */
	void initAudioSchedule() {
		// Each call creates a new single-thread scheduler. It posts message 0 every 100 ms,
		// because the scheduler thread must not touch views; audioHandler runs the update on the
		// main thread.
		scheduledFuture = Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if(mDestroyed)
					return;
				
				if (PungMessageActivity.this.audioHandler != null) {
					PungMessageActivity.this.audioHandler.sendMessage(PungMessageActivity.this.audioHandler.obtainMessage(0));
				}
			}
		}, 0, 100, TimeUnit.MILLISECONDS); // 100ms마다 갱신
	}

	void releaseAudioSchedule() {
		// cancel(true) stops future runs, and removing queued messages keeps an update already
		// posted from firing after the stop.
		if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
			scheduledFuture.cancel(true);
			audioHandler.removeMessages(0);
		}
		scheduledFuture = null;
	}

	/**
	 * 음성 남은 재생시간을 표시
	 */
	void onAudioMonitor() {
		if(mDestroyed)
			return;
		
		if (mPlayProgram != null) {

			// While paused or stopped, the scheduler keeps running, but the displayed time is left
			// unchanged.
			if ((audioState == AUDIO_STATE.PAUSE) || (audioState == AUDIO_STATE.IDLE)) {
				return;
			}

			int pos = mPlayProgram.getCurrentPosition();
			int total = mPlayProgram.getDuration();
			int left = mPlayProgram.getDuration() - mPlayProgram.getCurrentPosition();
			((TextView) findViewById(R.id.tv_dontalk_push_messge_item_audio_totalTime)).setText(timeFormat(left / 1000));

			// At the end of playback, the player is rewound and set to IDLE, and the button
			// changes back to play.
			if (pos >= total) {
				stopAudio();
				setAudioLayout();
			}
		}
	}

	/**
	 * Created with the no-argument constructor while the activity is constructed, so its messages
	 * run on the main thread's looper.
	 */
	Handler	audioHandler	= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			onAudioMonitor();
		}

	};

	public void startAudio() {
		if (mPlayProgram != null)
			mPlayProgram.start();

		// Setting PLAYING here lets onAudioMonitor update the remaining time on the scheduler's
		// first tick.
		audioState = AUDIO_STATE.PLAYING;
		initAudioSchedule();
	}

	/**
	 * The scheduler is stopped first so that no tick runs after the reset; pause and seekTo(0)
	 * make the next play start from the beginning.
	 */
	void stopAudio() {
		releaseAudioSchedule();

		audioState = AUDIO_STATE.IDLE;
		if (mPlayProgram == null)
			return;

		((TextView) findViewById(R.id.tv_dontalk_push_messge_item_audio_totalTime)).setText(timeFormat(mPlayProgram
				.getDuration() / 1000));
		mPlayProgram.pause();
		mPlayProgram.seekTo(0);
	}

	void setAudioLayout() {
		switch (audioState) {
		case PREPARE:
			// Until the player is prepared, the button has no listener, so taps do nothing.
			findViewById(R.id.view_dontalk_push_message_item_audio_controll).setOnClickListener(null);
			break;
		case IDLE:
			findViewById(R.id.view_dontalk_push_message_item_audio_controll)
					.setBackgroundResource(R.drawable.chat_capsule_voice_play);
			findViewById(R.id.view_dontalk_push_message_item_audio_controll).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPlayProgram != null) {
						startAudio();
						audioState = AUDIO_STATE.PLAYING;
						setAudioLayout();
					}
				}
			});
			break;
		case PLAYING:
			findViewById(R.id.view_dontalk_push_message_item_audio_controll)
					.setBackgroundResource(R.drawable.chat_capsule_voice_pause);
			findViewById(R.id.view_dontalk_push_message_item_audio_controll).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPlayProgram != null) {
						mPlayProgram.pause();
						audioState = AUDIO_STATE.PAUSE;
						setAudioLayout();
					}
				}
			});
			break;
		case PAUSE:
			findViewById(R.id.view_dontalk_push_message_item_audio_controll)
					.setBackgroundResource(R.drawable.chat_capsule_voice_play);
			findViewById(R.id.view_dontalk_push_message_item_audio_controll).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPlayProgram != null) {
						// Resuming calls start() directly rather than startAudio, because the
						// refresh schedule kept running during the pause.
						mPlayProgram.start();
						audioState = AUDIO_STATE.PLAYING;
						setAudioLayout();
					}
				}
			});
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the chat font size the user chose from the "dontalk" preferences, defaulting to 15,
	 * the same base size getSmiledText uses.
	 */
	public static int getChatFontSize(Context context) {
		return context.getSharedPreferences("dontalk", Context.MODE_PRIVATE).getInt(
				"def_chatFontSize", 15);
	}
}
