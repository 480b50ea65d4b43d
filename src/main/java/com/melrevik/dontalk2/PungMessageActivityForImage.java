/*
 * Shows one self-expiring image message full screen, found by the room, key and sender passed in
 * the launching intent, and closes itself when its countdown reaches zero. onCreate takes one of
 * three paths: an "expired" marker, an animated GIF downloaded as bytes and drawn by Glide, or a
 * still image downloaded as a drawable. When content or the expired placeholder appears,
 * updatePungClick is called if getPungclick is not yet positive, and a Timer starts calling
 * setPungRemainTime every 100 ms on the UI thread. The callbacks, the timer and the lifecycle
 * methods share mDestroyed and mPaused.
 */
package com.melrevik.dontalk2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.tools.Utils;
import com.bumptech.glide.Glide;

import java.util.Timer;
import java.util.TimerTask;

public class PungMessageActivityForImage extends BaseFragmentActivity {

	TalkInfo mTalkInfo;
	TextView mPungCount;
	ImageView mImageView;
	ImageView mGIFView;
	View mDefaultImage;
	TextView mDefaultImageMessage;
	ProgressBar mProgress;
	/**
	 * Set only once content or the expired placeholder is shown; stays null after other failures,
	 * so no countdown runs then.
	 */
	Timer mTimer;
	boolean mDestroyed = false;
	boolean mPaused = false;

    /**
     * Application context, used for updatePungClick and Glide so that neither holds this activity.
     */
    Context context;

    ChatRoomsManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE blocks screenshots and hides the window in the recent-apps preview; older
		// devices skip it.
		if (Utils.hasHoneycomb())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		Intent intent = getIntent();
		String roomIdx = intent.getStringExtra("roomidx");
		String ckey = intent.getStringExtra("ckey");
		String sender = intent.getStringExtra("sender");

        manager = ChatRoomsManager.inst(this);

        context = getApplicationContext();

        // A null result, or a message that is not an image, leads straight to finish() in the else
        // branch.
        mTalkInfo = manager.findChatInChatsWithCkey(this, roomIdx, ckey, sender);

        if (mTalkInfo != null && "image".equals(mTalkInfo.getType())) {
        	setContentView(R.layout.dontalk_pung_message_for_image);
        	overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
        	findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
        	
            mImageView = (ImageView) findViewById(R.id.iv_dontalk_pung_message_for_image);
            mGIFView = (ImageView) findViewById(R.id.gif_dontalk_pung_message_for_gif);
            mPungCount = (TextView) findViewById(R.id.tv_dontalk_pung_message_for_image_timer);
            mProgress = (ProgressBar) findViewById(R.id.progress_dontalk_pung_message_for_image);
            mDefaultImage = findViewById(R.id.view_dontalk_pung_message_for_image_default);
            mDefaultImageMessage = (TextView) findViewById(R.id.tv_dontalk_pung_message_for_image_default_message);
            
            // The post defers start until the view is attached, so the background animation
            // actually runs; the cast requires the timer background to be an AnimationDrawable.
            mPungCount.post(new Runnable() {
				@Override
				public void run() {
					((AnimationDrawable)mPungCount.getBackground()).start();
				}
			});

            String localPath = mTalkInfo.getImageUrl();
            // Without a path there is nothing to show, so the screen closes at once.
            if (localPath == null) {
				finish();
				return;
            }

            // Plain substring match on two spellings only, so "photo.Gif" is handled as a still
            // image.
            boolean isGIF = "image".equals(mTalkInfo.getType()) && (localPath.contains(".gif") || localPath.contains(".GIF"));
            
            // The image path itself carries the "expired" marker, so no download is attempted.
            if ("expired".equals(localPath)) {
            	mImageView.setVisibility(View.GONE);
                mDefaultImage.setVisibility(View.VISIBLE);
                mDefaultImageMessage.setVisibility(View.VISIBLE);
                mDefaultImage.setBackgroundResource(R.drawable.chat_ic_photo_expired);
                // Only a non-positive value is replaced, so reopening the message keeps the value
                // already stored.
                if (mTalkInfo.getPungclick() <= 0L) {
					manager.updatePungClick(context, mTalkInfo, -1L);
				}
                // TimerTask runs on a background thread, hence runOnUiThread; delay 0 shows the
                // count immediately, then it refreshes every 100 ms.
                mTimer = new Timer();
                mTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setPungRemainTime();
                            }
                        });
                    }
                }, 0, 100);
            }
            else {
                mProgress.setVisibility(View.VISIBLE);

                if (isGIF) {
                	mImageView.setVisibility(View.GONE);
                	mGIFView.setVisibility(View.VISIBLE);

        			ImageFetcher.loadGifImageWithS3Key(mGIFView, localPath, -1, -1, new ImageWorker.IDownloadGifCallback() {
						@Override
						public void onSuccess(byte[] data, boolean isAnimated) {
							
							// The download can finish after the activity is gone; returning here
							// avoids touching dead views and starting a Timer that onDestroy never
							// cancels.
							if (mDestroyed) {
								return;
							}
							
							mDefaultImage.setVisibility(View.GONE);
							mDefaultImageMessage.setVisibility(View.GONE);
							mProgress.setVisibility(View.GONE);

                            if (mTalkInfo.getPungclick() <= 0L) {
                            	manager.updatePungClick(context, mTalkInfo, -1L);
							}

							Glide.with(context).asGif().load(data).into(mGIFView);

							mTimer = new Timer();
			                mTimer.scheduleAtFixedRate(new TimerTask() {
			                    @Override
			                    public void run() {
									runOnUiThread(new Runnable() {
			                            public void run() {
			                                setPungRemainTime();
			                            }
			                        });
			                    }
			                }, 0, 100);
							
						}

						@Override
						public void onFailure(int errCode) {

							if (mDestroyed) return;
							
							mProgress.setVisibility(View.GONE);
							mDefaultImage.setVisibility(View.VISIBLE);

							// Error code -2 gets the same handling as the "expired" marker,
							// including the countdown; any other code shows the empty-album image
							// with no timer, so the screen stays until closed.
							if (errCode == -2) {
								mGIFView.setVisibility(View.GONE);
								mDefaultImageMessage.setVisibility(View.VISIBLE);
								mDefaultImage.setBackgroundResource(R.drawable.chat_ic_photo_expired);
				                if (mTalkInfo.getPungclick() <= 0L) {
									manager.updatePungClick(context, mTalkInfo, -1L);
								}
				                mTimer = new Timer();
				                mTimer.scheduleAtFixedRate(new TimerTask() {
				                    @Override
				                    public void run() {
				                        runOnUiThread(new Runnable() {
				                            public void run() {
				                                setPungRemainTime();
				                            }
				                        });
				                    }
				                }, 0, 100);
				            }
				            else {
				            	mDefaultImageMessage.setVisibility(View.GONE);
								mDefaultImage.setBackgroundResource(R.drawable.chat_ic_album_empty_02);
				            }
						}
        			});
                }
                else {
					// Still images are requested at up to 2048 x 2048.
					ImageFetcher.loadImageWithS3Key(mImageView, localPath, 2048, 2048, false, false, new ImageWorker.IDownloadDrawableCallback() {
						@Override
						public void onSuccess(BitmapDrawable drawable, boolean isImageUpdated) {

                            if (mDestroyed) return;

							mProgress.setVisibility(View.GONE);
							mDefaultImage.setVisibility(View.GONE);
							mDefaultImageMessage.setVisibility(View.GONE);

                            if (mTalkInfo.getPungclick() <= 0L) {
                            	manager.updatePungClick(context, mTalkInfo, -1L);
							}

                            if (mImageView != null) {
								mImageView.setImageDrawable(drawable);
							}
	                        
	                        mTimer = new Timer();
	                        mTimer.scheduleAtFixedRate(new TimerTask() {
	                            @Override
	                            public void run() {
	                                runOnUiThread(new Runnable() {
	                                    public void run() {
	                                        setPungRemainTime();
	                                    }
	                                });
	                            }
	                        }, 0, 100);
						}

						@Override
						public void onFailure(int errCode) {

							mProgress.setVisibility(View.GONE);
							mImageView.setVisibility(View.GONE);
							mDefaultImage.setVisibility(View.VISIBLE);

				            if (errCode == -2) {
								mDefaultImageMessage.setVisibility(View.VISIBLE);
								mDefaultImage.setBackgroundResource(R.drawable.chat_ic_photo_expired);
				                if (mTalkInfo.getPungclick() <= 0L) {
									manager.updatePungClick(context, mTalkInfo, -1L);
								}
				                mTimer = new Timer();
				                mTimer.scheduleAtFixedRate(new TimerTask() {
				                    @Override
				                    public void run() {
				                        runOnUiThread(new Runnable() {
				                            public void run() {
				                                setPungRemainTime();
				                            }
				                        });
				                    }
				                }, 0, 100);
				            }
				            else {
				            	mDefaultImageMessage.setVisibility(View.GONE);
								mDefaultImage.setBackgroundResource(R.drawable.chat_ic_album_empty_02);
				            }
						}

						@Override
						public void onCacheHitFailed() {

							mDefaultImage.setVisibility(View.VISIBLE);
							mDefaultImageMessage.setVisibility(View.GONE);
							mDefaultImage.setBackgroundResource(R.drawable.chat_ic_album_empty_02);
						}
					});
                }
            }
        }
        else {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

        // Set before the cancel, so any UI runnable already queued by the timer returns early in
        // setPungRemainTime.
        mDestroyed = true;
        	
        if (mTimer != null) {
        	try {
        		mTimer.cancel();
            	mTimer = null;
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();

        // The timer keeps running while paused; this flag stops setPungRemainTime from closing the
        // screen in the background.
        mPaused = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        mPaused = false;
        
		// Refreshes at once on return; if the count reached zero while paused, this call sets
		// RESULT_OK and closes the screen.
		setPungRemainTime();
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// Applying the transition after finish gives the same fade on close as on open.
		overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
	}

	/**
	 * Reads the remaining count from the manager on every call instead of counting down locally,
	 * so time spent paused is included. Example: count 3 shows "3"; count 0 while paused sets
	 * RESULT_CANCELED and stays open; count 0 while visible sets RESULT_OK and finishes.
	 */
	public void setPungRemainTime() {

        if (mDestroyed) return;

        if (mPungCount != null) {
        	int count = ChatRoomsManager.inst(this).getPungExpireCount(mTalkInfo);
            mPungCount.setText(String.valueOf(count));
            
            if (count <= 0) {
            	if (mPaused) {
                	setResult(Activity.RESULT_CANCELED);
            	}
            	else {
            		setResult(Activity.RESULT_OK);
            	}
            	
            	if (!mPaused) finish();
            }
        }
	}
}
