/*
 * Shows a single chat message, looked up from the launching intent's room index, key and sender,
 * in a detail screen, and plays it back when it is a voice clip. setupView inflates the item
 * layout, and setChatBox fills the part that matches the message type. Sticker and animated icons
 * are drawn from local resources, from the store service, or as a placeholder marked as
 * unsupported. Audio comes from the download cache, or is fetched first. A state machine then
 * drives the play/pause control through setAudioLayout, while a 100 ms schedule refreshes the
 * remaining time on the main thread.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.PungMessageActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.melrevik.dontalk2.store.DontalkStoreService.IEmoticonSetCallback;
import com.melrevik.dontalk2.tools.DontalkLinkify;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.webp.WebpView;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CapsuleMessageActivity extends BaseFragmentActivity {

	/**
	 * The message being displayed. It is set once in onCreate, and the screen closes before any
	 * view is built if no message is found.
	 */
	public TalkInfo mTalk;
	/**
	 * The single player for the voice clip. It is created lazily in initMediaPlayer and released
	 * in onDestroy or after a failed prepare.
	 */
	MediaPlayer mPlayProgram;
	
	Timer mTimer;
	/**
	 * The handle of the periodic monitor task and the executor that runs it. initAudioSchedule
	 * creates a fresh pair each time, and releaseAudioSchedule tears both down.
	 */
	ScheduledFuture<?> scheduledFuture;
	ScheduledExecutorService mAudioExecutor;
	enum AUDIO_STATE{PREPARE,IDLE,PLAYING,PAUSE,COMPLETE}
	/**
	 * Starts in PREPARE so the control ignores taps until the player reports it is ready and moves
	 * to IDLE.
	 */
	AUDIO_STATE audioState = AUDIO_STATE.PREPARE;
	
	/**
	 * Checked by every asynchronous callback (download, player, monitor) so none of them touches
	 * views after the activity is gone.
	 */
	boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String roomIdx = intent.getStringExtra("roomidx");
		String ckey = intent.getStringExtra("ckey");
		String sender = intent.getStringExtra("sender");
		
		mTalk = ChatRoomsManager.inst(this).findChatInChatsWithCkey(
				this,
				roomIdx,
				ckey,
				sender
				);
		
		// Image messages are not handled by this screen, so they close it just as a missing
		// message does.
		if(mTalk == null || "image".equals(mTalk.getType())){
			finish();
			return;
		}
		
		setContentView(R.layout.dontalk_capsule_message_detail);
		
		setupView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set first so callbacks still in flight bail out while the player, downloader and
		// schedule are torn down below.
		mDestroyed = true;
		
		if(mTimer != null){
			try {
				mTimer.cancel();
				mTimer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(mPlayProgram != null){
			if(mPlayProgram.isPlaying()){
				mPlayProgram.stop();
			}
			mPlayProgram.release();
			mPlayProgram = null;
		}
		if(fileDownloader != null){
			fileDownloader.cancel(true);
			fileDownloader = null;
		}
		
		releaseAudioSchedule();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen stops playback and rewinds to the start, and the control goes back to
		// showing play.
		if(mPlayProgram!=null && mPlayProgram.isPlaying()){
			stopAudio();
			setAudioLayout();
		}
	}
	
	void setupView(){
		findViewById(R.id.iv_dontalk_capsule_message_detail_close).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.ll_pung_message_content);
		contentLayout.addView(createChatView(),LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Builds the message cell by inflating the layout and filling its type-specific part. It then
	 * overlays a sticker or animated icon when the message carries one. Both icon frames start
	 * hidden, and at most one of them is shown.
	 */
	private View createChatView(){
		View mChat = getConvertView();
		if(mTalk == null)
			return mChat;
		setChatBox(mChat,mTalk);
		
		// 스티콘 또는 애니콘 Frame 가리기 !! !mChat 에서 가져와야 한다.\
		View mStickerFrame = mChat.findViewById(R.id.cell_sticon_frame);
		if (mStickerFrame != null) 
			mStickerFrame.setVisibility(View.GONE);
		View mStickerNotSupportFrame = mChat.findViewById(R.id.cell_not_support_sticon_frame);
		if (mStickerNotSupportFrame != null) 
			mStickerNotSupportFrame.setVisibility(View.GONE);
		
		// 스티콘 표시...
		if((mTalk.getSticon() != null) && (mStickerFrame != null )){
			final String sticon = mTalk.getSticon();
			final ImageView cellSticon = (ImageView) mChat.findViewById(R.id.cell_sticon);
			// A code found in the local path map is drawn directly from the bundled drawable,
			// without using the store.
			if(DontalkStoreService.getSticonPathHashMap(this).containsKey(sticon)){
				mStickerFrame.setVisibility(View.VISIBLE);
				cellSticon.setImageDrawable(getResources().getDrawable( DontalkStoreService.getSticonPathHashMap(this).get(sticon)));
			}
			else if(mTalk.getEmoticonId() == null && !DontalkStoreService.getDeletedSticonPathHashMap(this).containsKey(sticon)){	// 예외적으로 지원하지 않는 스티커를 지원하는 스티커처럼 전송되었다.
				// The placeholder image is picked by the message index modulo 5. For example,
				// index 12 gives 12 % 5 = 2, so Global.sticker[2] is used. Non-positive indexes
				// leave both frames hidden.
				if(mTalk.getIdx() <= 0 || mStickerNotSupportFrame == null)
					return mChat;
				int l = (int) (mTalk.getIdx() % 5);
				
				mStickerNotSupportFrame.setVisibility(View.VISIBLE);
				
				((ImageView)mStickerNotSupportFrame.findViewById(R.id.cell_not_support_sticon)).setImageDrawable(getResources().getDrawable(Global.sticker[l]));
				
				// 스티커 지원 없음 TextView
				TextView tmp2 = ((TextView)mStickerNotSupportFrame.findViewById(R.id.cell_not_support_msg));
				tmp2.setText(String.format(getResources().getString(R.string.not_support_format_msg), sticon));
				return mChat;
			}
			else{
				mStickerFrame.setVisibility(View.VISIBLE);
				// A code that has no emoticon id here is known to the deleted-icon map, because of
				// the branch above. That map supplies the id used to load the image through the
				// store.
				final String emoticonId = (mTalk.getEmoticonId() == null)?
						DontalkStoreService.getDeletedSticonPathHashMap(this).get(sticon):
							mTalk.getEmoticonId();
						DontalkStoreService.inst().setIconImage(this, cellSticon, emoticonId, new IEmoticonSetCallback() {

							@Override
							public void onSuccess() {}

							@Override
							public void onDownloadStart() {}

							@Override
							public void onFailure() {
								// Failing to obtain the icon closes the whole screen rather than
								// leaving an empty frame.
								finish();
							}
						});
			}
		}
		else if((mTalk.getAnicon()!= null) && (mStickerFrame != null )){
			final String anicon = mTalk.getAnicon();
			final WebpView cellAnicon = (WebpView) mChat.findViewById(R.id.cell_sticon);
			if(mTalk.getEmoticonId() != null){
				// The previous frame is cleared before playback so a stale image is not shown
				// while the animation loads.
				cellAnicon.setImageDrawable(null);
				mStickerFrame.setVisibility(View.VISIBLE);
				
				IEmoticonSetCallback aniconCallback = new IEmoticonSetCallback() {

					@Override
					public void onSuccess() {
						
					}

					@Override
					public void onDownloadStart() {
						
					}

					@Override
					public void onFailure() {
						finish();
					}
				};
				
				// 애니콘 출력
				ChatRoomActivity.playAnicon(this, cellAnicon, mTalk.getEmoticonId(), null, aniconCallback);
				cellAnicon.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping replays the animation with no callback, so a failure on replay
						// does not close the screen.
						ChatRoomActivity.playAnicon(CapsuleMessageActivity.this, cellAnicon, mTalk.getEmoticonId(), null, null);
					}
				});
			}
			else{
				if(mTalk.getIdx() <= 0 || mStickerNotSupportFrame == null)
					return mChat;
				int l = (int) (mTalk.getIdx() % 5);
				
				mStickerNotSupportFrame.setVisibility(View.VISIBLE);
				
				((ImageView)mStickerNotSupportFrame.findViewById(R.id.cell_not_support_sticon)).setImageDrawable(getResources().getDrawable(Global.sticker[l]));
				
				// 스티커 지원 없음 TextView
				TextView tmp2 = ((TextView)mStickerNotSupportFrame.findViewById(R.id.cell_not_support_msg));
				tmp2.setText(String.format(getResources().getString(R.string.not_support_format_msg), anicon));
				return mChat;
			}
		}
		return mChat;
	}
	
	public View getConvertView() {
		View v = LayoutInflater.from(this).inflate(R.layout.dontalk_push_message_item, null);
		return v;
	}
	
	/**
	 * Picks the child view for the message type, fills it and makes it visible. It returns that
	 * view, or null for a null message or a type it does not handle, in which case nothing is
	 * shown.
	 */
	public View setChatBox(View v, final TalkInfo talk) {
		if(talk==null)
			return null;
		View mView = null;
		if ("text".equals(talk.getType())) {
			mView = v.findViewById(R.id.msg);
			TightTextView mTextView = (TightTextView) mView;

			
			// 스티콘일 경우 /_^v와 같은 메시지 제거하고 출력
			String msg = talk.getMessage();
			if (talk.getSticon() != null) {
				String sticon = talk.getSticon();
				// Messages carrying a sticker or animated icon start with its code. The code is
				// cut off so only the remaining text is displayed. For example, with code "/_^v",
				// the text "/_^vhi" becomes "hi".
				if (msg.startsWith(sticon)) {
					msg = msg.substring(sticon.length());
				}
			}
			else if(talk.getAnicon() != null){
				String anicon = talk.getAnicon();
				if(msg.startsWith(anicon)){
					msg = msg.substring(anicon.length());
				}
			}

			
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, PungMessageActivity.getChatFontSize(this));
			// Only text containing a slash goes through the smiley conversion, and plain text is
			// set as is.
			if(msg.indexOf("/")==-1){
				mTextView.setText(msg);
			}
			else{
				mTextView.setText(PungMessageActivity.getSmiledText(this, mTextView, msg, true));
			}
			mTextView.setLongClickable(false);
			mTextView.setTextColor(Color.parseColor("#b2b2b2"));
			mTextView.setBackgroundColor(Color.parseColor("#ffffff"));
			
			DontalkLinkify.addLinkify(mTextView);
		}
		else if ("place".equals(talk.getType())) {
			mView = (LinearLayout) v.findViewById(R.id.place);
			
			if(talk.getAddress() != null){
				String address = talk.getAddress();
				
				((TextView)mView.findViewById(R.id.text)).setText(address);
			}
		}
		else if("contact".equals(talk.getType())){
			mView = (LinearLayout) v.findViewById(R.id.contact);
			
			if(talk.getContactName() != null && talk.getContactPhone() != null){
				String cName = talk.getContactName();
				final String cPhone = talk.getContactPhone();
				
				((TextView)mView.findViewById(R.id.tv_dontalk_push_message_item_contact_name)).setText(cName);
				SpannableStringBuilder spanner = new SpannableStringBuilder( cPhone );
				// The whole number is underlined so it reads as tappable.
				spanner.setSpan(new UnderlineSpan(), 0, cPhone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView)mView.findViewById(R.id.text)).setText(spanner);
				mView.findViewById(R.id.text).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// ACTION_DIAL opens the dialer with the number filled in and does not
						// place the call itself.
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:"+talk.getContactPhone()));
						startActivity(callIntent);
					}
				});
			}
		}
		else if ("video".equals(talk.getType())) {
			mView = (LinearLayout) v.findViewById(R.id.video) ;
		}
		else if ("audio".equals(talk.getType())) {
			mView = (LinearLayout) v.findViewById(R.id.audio);
			
			setupAudioContents(mView,talk);
		}
		
		if(mView!=null)
			mView.setVisibility(View.VISIBLE);
		
		return mView;
	}
	
	FileDownloader fileDownloader;
	
	/**
	 * Plays from the cached file when it exists. Otherwise it swaps the control for a progress bar
	 * and downloads the clip first. Only one download runs at a time, because any earlier one is
	 * cancelled.
	 */
	void setupAudioContents(final View view, TalkInfo talk) {
		audioState = AUDIO_STATE.PREPARE;
		final String mSoundUrl = talk.getSoundUrl();
		final long mediaTime = talk.getMediaTime();
		final File file = FileDownloader.getFileFromCache(this, mSoundUrl);
		if(file.exists()) {
			initMediaPlayer(file,mediaTime);
		}
		else {
			if(view!=null) {
				view.findViewById(R.id.view_dontalk_push_message_item_audio_controll).setVisibility(View.GONE);
				view.findViewById(R.id.ccp_dontalk_push_message_item_audio_progressBar).setVisibility(View.VISIBLE);
			}
			
			if(fileDownloader!=null){
				fileDownloader.cancel(true);
				fileDownloader = null;
			}
			
			fileDownloader = new FileDownloader(this, new FileDownloader.IOnFileDownLoaderCallback() {
				
				@Override
				public void onProgress(float percent) {}
				
				@Override
				public void onError(int statusCode) {}
				
				@Override
				public void onComplete(String saveTo) {
					if(mDestroyed)
						return;
					if(view!=null) {
						view.findViewById(R.id.view_dontalk_push_message_item_audio_controll).setVisibility(View.VISIBLE);
						view.findViewById(R.id.ccp_dontalk_push_message_item_audio_progressBar).setVisibility(View.GONE);
					}
					
					if(saveTo!=null) {
						// The player is opened on the cache file computed before the download, not
						// on the returned path. A null path means the download failed, and the
						// screen closes.
						initMediaPlayer(file,mediaTime);
					}
					else {
						finish();
					}
					// Cleared so onDestroy does not cancel a download that has already finished.
					fileDownloader = null;
				}
				
				@Override
				public void onCancelled() {}
			});
			fileDownloader.execute(mSoundUrl);
		}
	}
	
	void initMediaPlayer(File file,final long mediaTime) {
		// Creates the player only once, so repeated calls keep the existing player and its
		// listeners.
		if(mPlayProgram == null) {
			mPlayProgram = new MediaPlayer();
			try {
				mPlayProgram.setDataSource(file.getAbsolutePath());
				mPlayProgram.prepare();
	     	   mPlayProgram.setOnPreparedListener( new OnPreparedListener()
	           {
	                public void onPrepared(MediaPlayer mp)
	                {
	                	if(mDestroyed)
	                		return;
	                	
	           		    String str;
	                    // A positive stored length takes priority over the player's duration. Both
	                    // are in milliseconds, so a stored 65000 shows as 65 s, which is "01:05".
	                    if(mediaTime<=0)
	           		    	str = timeFormat(mPlayProgram.getDuration()/1000);
	                    else
	                    	str = timeFormat(mediaTime/1000);
	           		     ((TextView)findViewById(R.id.tv_dontalk_push_messge_item_audio_totalTime)).setText(str);
	           		     
	           		     // Becoming IDLE is what turns on the play button, since PREPARE leaves
	           		     // the control without a click listener.
	           		     audioState = AUDIO_STATE.IDLE;
	           		     setAudioLayout();
	                }
	           });
	           mPlayProgram.setOnCompletionListener( new OnCompletionListener()
	           {
	                public void onCompletion(MediaPlayer mp)
	                {
	                	if(mDestroyed)
	                		return;
	                   	    // At the end of the clip the label goes back to the full length and
	                   	    // the player is rewound, ready to play again.
	                   	    String str = timeFormat(mPlayProgram.getDuration()/1000);
	                   	    ((TextView)findViewById(R.id.tv_dontalk_push_messge_item_audio_totalTime)).setText(str);
	                   	    
	                   	    audioState = AUDIO_STATE.IDLE;    
	                        stopAudio();
	                   	    setAudioLayout();
	                }
	           });

			} catch (IOException e) {
				// A player that failed to load is released and cleared, so the play control's null
				// checks keep taps from doing anything.
				if(mPlayProgram!=null) {
					mPlayProgram.release();
					mPlayProgram = null;
				}
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Truncates to whole seconds and formats them as two-digit minutes and seconds. For example,
	 * 125.9 becomes 125, which is "02:05". Minutes are not capped at 59.
	 */
	String timeFormat(float sec) {
    	int totalSec = (int)sec;
    	int minutes = totalSec/60;
    	int seconds = totalSec%60;
    	
    	return String.format("%02d:%02d", minutes,seconds);
	}
	
	void initAudioSchedule() {
		// One background thread posts message 0 right away and then every 100 ms after each run.
		// The handler moves the work onto the thread that created the activity, where views may be
		// touched.
		final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
		mAudioExecutor = executor;
		scheduledFuture = executor.scheduleWithFixedDelay(new Runnable() {
			
			@Override
			public void run() {
				if(mDestroyed)
					return;
				
				if(audioHandler != null)
					audioHandler.sendMessage(audioHandler.obtainMessage(0));
			}
		}, 0, 100, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Can be called repeatedly. It cancels the task, drops any ticks already queued on the
	 * handler, and stops the executor thread.
	 */
	void releaseAudioSchedule() {
		if(scheduledFuture!=null){
			if(!scheduledFuture.isCancelled()){
				scheduledFuture.cancel(true);
				audioHandler.removeMessages(0);
			}
		}
		scheduledFuture = null;
		if(mAudioExecutor!=null){
			mAudioExecutor.shutdownNow();
			mAudioExecutor = null;
		}
	}
	
	/**
	 * Created with the activity, so it is bound to that thread's looper, and each tick runs
	 * onAudioMonitor there.
	 */
	Handler audioHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);			
			onAudioMonitor();
		}
	};
	
	void onAudioMonitor() {
		if(mDestroyed)
			return;
		
	    if(mPlayProgram !=null) {
	    	// While paused the schedule keeps running but does nothing, so resuming from PAUSE
	    	// needs no new schedule.
	    	if(audioState==AUDIO_STATE.PAUSE||audioState == AUDIO_STATE.IDLE){
	    		return;
	    	}
	    int currentPosition = mPlayProgram.getCurrentPosition();
	    int duration = mPlayProgram.getDuration();
	    // The label counts down. For example, a duration of 30000 ms at position 12500 leaves
	    // 17500 ms, which is shown as "00:17".
	    int remainingTime = (mPlayProgram.getDuration()) - (mPlayProgram.getCurrentPosition());
	
		String timeStr = timeFormat((float)(remainingTime/1000));
	    ((TextView)findViewById(R.id.tv_dontalk_push_messge_item_audio_totalTime)).setText(timeStr);
	
	    // Stops and rewinds once the position reaches the end, as a second path alongside the
	    // completion listener.
	    if(currentPosition >=duration) {
	    	stopAudio();
	    	setAudioLayout();
	    }
	    }
	}
	
	public void startAudio() {
		if(mPlayProgram!=null)
			mPlayProgram.start();
		
		audioState = AUDIO_STATE.PLAYING;
		// Each start creates a new monitor schedule. The IDLE state reached through stopAudio has
		// already released the previous one.
		initAudioSchedule();
	}
	
	void stopAudio() {
		// The schedule is released before the state change, so no tick runs against a player that
		// is being rewound.
		releaseAudioSchedule();
		audioState = AUDIO_STATE.IDLE;

	    if(mPlayProgram ==null)
	    	return;
	    
		((TextView)findViewById(R.id.tv_dontalk_push_messge_item_audio_totalTime)).setText(timeFormat(mPlayProgram.getDuration()/1000));
		mPlayProgram.pause();
		mPlayProgram.seekTo(0);
	}
	
    void setAudioLayout() {
    	
    	// Each state sets the control's icon and a click handler that moves to the next state and
    	// redraws. IDLE goes to PLAYING, PLAYING goes to PAUSE, and PAUSE goes back to PLAYING.
    	// Clicks are skipped when Global.canClick() returns false.
    	switch (audioState) {
		case PREPARE:
			findViewById(R.id.view_dontalk_push_message_item_audio_controll).setOnClickListener(null);
			break;

		case IDLE:
			findViewById(R.id.view_dontalk_push_message_item_audio_controll).setBackgroundResource(R.drawable.chat_capsule_voice_play);
			findViewById(R.id.view_dontalk_push_message_item_audio_controll).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
	    			if( mPlayProgram != null ) {
	   				 	if(!Global.canClick())
		    				return;
	    				
	    				startAudio();
	    				audioState = AUDIO_STATE.PLAYING;
	    				setAudioLayout();
	    			}
				}
			});
			break;

		case PLAYING:
			findViewById(R.id.view_dontalk_push_message_item_audio_controll).setBackgroundResource(R.drawable.chat_capsule_voice_pause);
			findViewById(R.id.view_dontalk_push_message_item_audio_controll).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
	        		if ( !Global.canClick() )
	                    return;
	        		
	    			if(mPlayProgram !=null) {
	    				// Pause here also rewinds to the start and resets the label to the full
	    				// length, so resuming plays from the beginning.
	    				mPlayProgram.pause();
	    				mPlayProgram.seekTo(0);
	    				((TextView)findViewById(R.id.tv_dontalk_push_messge_item_audio_totalTime)).setText(timeFormat(mPlayProgram.getDuration()/1000));
	    				audioState = AUDIO_STATE.PAUSE;
	    				setAudioLayout();
	    			}
				}
			});
			break;
			
		case PAUSE:
			findViewById(R.id.view_dontalk_push_message_item_audio_controll).setBackgroundResource(R.drawable.chat_capsule_voice_play);
			findViewById(R.id.view_dontalk_push_message_item_audio_controll).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {						
	        		if ( !Global.canClick() )
	                    return;
	    				if(mPlayProgram !=null) {
	    					// Resumes without calling startAudio. It relies on the schedule
	    					// started earlier, which is still running while paused.
	    					mPlayProgram.start();
	    					audioState = AUDIO_STATE.PLAYING;
	    					setAudioLayout();
	    				}
				}
			});
			break;
			
		}

    	
    }
}
