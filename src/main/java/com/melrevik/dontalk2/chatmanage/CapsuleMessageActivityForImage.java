/*
 * Shows the full-screen detail of a capsule chat message holding a still image, a GIF or a video
 * thumbnail. onCreate finds the message from the intent extras and picks a URL. It then shows an
 * expired placeholder, loads GIF bytes and animates them with Glide, or loads a bitmap of at most
 * 2048 by 2048. The play button opens the cached video file, or first downloads it through
 * ContentsDownloadDialog. onDestroy sets mDestroyed, and the asynchronous callbacks check it so
 * they stop touching views once the activity is gone.
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.ContentsDownloadDialog;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class CapsuleMessageActivityForImage extends BaseFragmentActivity {
	TalkInfo	mTalkInfo;
	ImageView 	mImageView;
	ImageView 	mGIFView;
	ProgressBar mProgress;
	View		mBtnPlay;
	View		mDefaultImage;
	TextView	mDefaultImageMessage;
	/**
	 * Set only in onDestroy; fetch callbacks and the play listener test it first so late results
	 * do not update views of a destroyed activity.
	 */
	boolean mDestroyed = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = CapsuleMessageActivityForImage.this;
        
        getWindow().setBackgroundDrawableResource(R.drawable.dontalk_gray_background);
        
        Intent intent = getIntent();
        String roomidx = intent.getStringExtra("roomidx");
        String ckey    = intent.getStringExtra("ckey");
        String sender  = intent.getStringExtra("sender");

        // The lookup uses all three extras; a null result finishes the activity before
        // setContentView, so no view field is assigned and the rest of onCreate never runs.
        mTalkInfo = ChatRoomsManager.inst(context).findChatInChatsWithCkey(context, roomidx, ckey, sender);
        if(mTalkInfo == null)
        {
        	finish();
        	return;
        }
        
        setContentView(R.layout.dontalk_capsule_message_detail_for_image);
        
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                finish();
            }
        });				
        
        mImageView = (ImageView) findViewById(R.id.iv_dontalk_capsule_message_for_image);
        mGIFView   = (ImageView) findViewById(R.id.gif_dontalk_capsule_message_for_gif);
        mProgress  = (ProgressBar) findViewById(R.id.progress_dontalk_capsule_message_for_image);
        mBtnPlay   = findViewById(R.id.view_dontalk_capsule_message_for_image_play);
        mDefaultImage = findViewById(R.id.view_dontalk_capusle_message_for_image_default);
        mDefaultImageMessage = (TextView)findViewById(R.id.tv_dontalk_capsule_message_for_image_default_message);
        
        mBtnPlay.setOnClickListener(btnPlayClickListener);
        
        String imageUrl = null;
    	// Video messages display their thumbnail and get no touch handling on the image view;
    	// every other type displays the image URL, which covers both still images and GIFs.
    	if("video".equals(mTalkInfo.getType()))
    	{
    		mImageView.setOnTouchListener(null);
    		imageUrl = mTalkInfo.getThumbUrl();
    	}
    	else
    	{
    		imageUrl = mTalkInfo.getImageUrl(); // normal image && gif for image
    	}
        
        boolean isGIF = false;
        // GIF detection applies only to type "image" and is a substring test anywhere in the URL,
        // so "a.gif?x=1" counts while ".Gif" does not.
        if("image".equals(mTalkInfo.getType()) && imageUrl != null)
        {
        	if(imageUrl.contains(".gif") || imageUrl.contains(".GIF"))
        		isGIF = true;
        }
        
    	// The literal URL "expired" skips all loading: video and image types get their expired
    	// drawable plus the message, and any other type gets no placeholder at all.
    	if("expired".equals(imageUrl))
    	{
    		if("video".equals(mTalkInfo.getType()))
    		{
    			mDefaultImage.setVisibility(View.VISIBLE);
    			mDefaultImageMessage.setVisibility(View.VISIBLE);
    			mDefaultImage.setBackgroundResource(R.drawable.chat_ic_movie_expired);
    		}
    		else if("image".equals(mTalkInfo.getType()))
    		{
    			mDefaultImage.setVisibility(View.VISIBLE);
    			mDefaultImageMessage.setVisibility(View.VISIBLE);
    			mDefaultImage.setBackgroundResource(R.drawable.chat_ic_photo_expired);
    		}
    	}
        else if(isGIF)
        {
			mProgress.setVisibility(View.VISIBLE);
			mImageView.setVisibility(View.GONE);
			mGIFView.setVisibility(View.VISIBLE);
        	// The -1 sizes go straight to the fetcher; it delivers raw GIF bytes, and Glide
        	// decodes and animates them into mGIFView.
        	ImageFetcher.loadGifImageWithS3Key(mGIFView, imageUrl, -1, -1, new ImageWorker.IDownloadGifCallback() {
				
				@Override
				public void onSuccess(byte[] gifData, boolean isDataFromMemCache) {
				    if(mDestroyed) return;
				    
					mProgress.setVisibility(View.GONE);
					
					Glide.with(context).asGif().load(gifData).into(mGIFView);
				}
				
				@Override
				public void onFailure(int errorCode) {
					if(mDestroyed) return;

					mProgress.setVisibility(View.GONE);
					
					mDefaultImage.setVisibility(View.VISIBLE);
					
        			// Error code -2 is treated as expired content: both image views are hidden and
        			// the expired photo drawable is shown with its message; any other code shows
        			// the empty-album drawable without a message.
        			if(errorCode == -2)
        			{
        				mImageView.setVisibility(View.GONE);
        				mGIFView.setVisibility(View.GONE);
        				
        				mDefaultImageMessage.setVisibility(View.VISIBLE);
        				mDefaultImage.setBackgroundResource(R.drawable.chat_ic_photo_expired);
        			}
					else
					{
						mDefaultImageMessage.setVisibility(View.GONE);
						mDefaultImage.setBackgroundResource(R.drawable.chat_ic_album_empty_02);
					}
				}
			});
        }
        else
        {
        	mImageView.setVisibility(View.VISIBLE);
        	mGIFView.setVisibility(View.GONE);
        	
        	if(imageUrl != null)
        	{
				mProgress.setVisibility(View.VISIBLE);
	        	// Used for both still images and video thumbnails; on success the placeholder and
	        	// progress are hidden, and the play button appears only when the message type is
	        	// video.
	        	ImageFetcher.loadImageWithS3Key(mImageView, imageUrl, 2048, 2048, false, false, new ImageWorker.IDownloadDrawableCallback() {
					
					@Override
					public void onSuccess(BitmapDrawable bitmapDrawable, boolean isDataFromMemCache) {
					    if(mDestroyed) return;

					    mDefaultImage.setVisibility(View.GONE);
					    mDefaultImageMessage.setVisibility(View.GONE);
					    mProgress.setVisibility(View.GONE);
					    
						if(mImageView != null) mImageView.setImageDrawable(bitmapDrawable);
						
						if("video".equals(mTalkInfo.getType()))
							mBtnPlay.setVisibility(View.VISIBLE);
						else
							mBtnPlay.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(int errorCode) {
						if(mDestroyed) return;

						mProgress.setVisibility(View.GONE);
						mImageView.setVisibility(View.GONE);
						
						// -2 gets the expired drawable matching the type (movie or photo), with
						// the message shown.
						if(errorCode == -2)
						{
							mDefaultImage.setVisibility(View.VISIBLE);
							mDefaultImageMessage.setVisibility(View.VISIBLE); // 컨텐츠 만료.
							if("video".equals(mTalkInfo.getType()))
								mDefaultImage.setBackgroundResource(R.drawable.chat_ic_movie_expired);
							else if("image".equals(mTalkInfo.getType()))
								mDefaultImage.setBackgroundResource(R.drawable.chat_ic_photo_expired);
						}
						else
						{
							// Other failures differ by type: a video still offers the play button
							// with the disabled icon, so the user can try the full download; an
							// image shows the empty-album drawable.
							if("video".equals(mTalkInfo.getType()))
							{
								mDefaultImage.setVisibility(View.GONE);
								mDefaultImageMessage.setVisibility(View.GONE);
								mBtnPlay.setVisibility(View.VISIBLE);
								mBtnPlay.setBackgroundResource(R.drawable.viewall_video_icon_disable);
							}
							else if("image".equals(mTalkInfo.getType()))
							{
								// 썸네일 이미지 깨짐
								mDefaultImage.setVisibility(View.VISIBLE);
								mDefaultImageMessage.setVisibility(View.GONE);
								mDefaultImage.setBackgroundResource(R.drawable.chat_ic_album_empty_02);
							}
						}
					}

                    @Override
                    public void onCacheHitFailed() {

                    }
				});        		
        	}
			else
			{
				// With no URL nothing is fetched and the same fallbacks apply as for a non-expiry
				// failure, except the image view stays visible.
				if("video".equals(mTalkInfo.getType()))
				{
					mBtnPlay.setVisibility(View.VISIBLE);
					mBtnPlay.setBackgroundResource(R.drawable.viewall_video_icon_disable);
				}
				else if("image".equals(mTalkInfo.getType()))
				{
					mDefaultImage.setVisibility(View.VISIBLE);
					mDefaultImageMessage.setVisibility(View.GONE);
					mDefaultImage.setBackgroundResource(R.drawable.chat_ic_album_empty_02);
				}
			}        	
        }
	}
	
	View.OnClickListener btnPlayClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    if(mDestroyed) return;
		    
			final String url       = mTalkInfo.getVideoUrl(); 
			File contentsFile = FileDownloader.getFileFromCache(CapsuleMessageActivityForImage.this, url);
			
			// Without a video URL or a cache file object the tap does nothing and shows no
			// feedback.
			if(url == null || contentsFile == null)
				return;
			
			// A cached file is opened at once; otherwise the download dialog fetches it, and
			// onDownloadComplete opens it.
			if(contentsFile.exists())
			{
			    if(mDestroyed) return;
			    
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(contentsFile), "video/*");
				startActivity(intent);
			}
			else
			{
				ContentsDownloadDialog dialog = new ContentsDownloadDialog();
				dialog.setDownloadVideo(url);
				// The dialog downloads only this one URL and is told not to save to external
				// storage; its listener reports the outcome.
				dialog.setDisableSaveToExternalStorage(true);
				dialog.setOnDownloadS3FileListener(new ContentsDownloadDialog.IOnDownloadS3FileListener() {
					
					@Override
					public void onDownloadError(int errorCode, ArrayList<String> failKeyList) {
						// Error codes map to toasts: -2 expiry caution, -4 not enough memory, -3
						// exception notice, -5 network error; any other code shows nothing.
						if(errorCode == -2)
						{
							Toast.makeText(CapsuleMessageActivityForImage.this, getString(R.string.dontalk_content_expire_caution), Toast.LENGTH_SHORT).show();
						}
						else if(errorCode == -4)
						{
							Toast.makeText(CapsuleMessageActivityForImage.this, getString(R.string.dontalk_no_have_enough_memory), Toast.LENGTH_SHORT).show();
						}
						else if(errorCode == -3)
						{
							Toast.makeText(CapsuleMessageActivityForImage.this, getString(R.string.dontalk_exception_notice), Toast.LENGTH_SHORT).show();
						}
						else if(errorCode == -5)
						{
							Toast.makeText(CapsuleMessageActivityForImage.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						}
					}
					
					@Override
					public void onDownloadCanceled(ArrayList<String> failKeyList) {
					    if(mDestroyed) return;
					}
					
					@Override
					public boolean onDownloadComplete() {
					    // The return value tells the dialog whether the video was opened: true
					    // only when the file now exists in the cache and the viewer was started,
					    // false after destroy or when the file is still missing.
					    if(mDestroyed) return false;
					    
					    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					    File videoFile = FileDownloader.getFileFromCache(CapsuleMessageActivityForImage.this, url);
					    if(videoFile.exists())
					    {
					    	intent.setDataAndType(Uri.fromFile(videoFile), "video/*");
					    	startActivity(intent);					    	
					    	return true;
					    }
					    else
					    {
					    	return false;
					    }
					}
				});
				// The dialog is added through the support fragment manager under the tag "popup",
				// so it belongs to this activity's fragment state.
				dialog.show(getSupportFragmentManager(), "popup");
			}
		}
	};	
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Marks the activity as gone so that image, GIF and download callbacks still pending
	    // return before touching views or starting activities.
	    mDestroyed = true;
	}
}
