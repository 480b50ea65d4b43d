/*
 * Hosts a VideoPlayCropFragMent over the whole content area and turns its callbacks into an
 * activity result. onCreate reads the scrollMode, videoPath and lastFlow extras, configures the
 * fragment with its callback and commits it. When the fragment reports a video path and thumbnail
 * while the network is up, these are returned as "path" and "thumbnailPath" with RESULT_OK. The
 * mDestroyed flag, set in onDestroy, turns every later callback into a no-op.
 */
package com.melrevik.dontalk2.ffmpegvideo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;

/**
 * 비디오 트리밍을 위한 wrapping Activity 입니다.
 *
 */

public class VideoPlayCropWrappingActivity extends BaseFragmentActivity {

    /**
     * Each offline attempt shows a toast and raises networkCheckCount. Attempts one and two keep
     * the screen open; attempt three resets the count to 0 and finishes without a result.
     */
    public static final int MAX_NETWORK_CHECK_COUNT = 3;
    boolean mDestroyed = false;
    int networkCheckCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean scrollMode = intent.getBooleanExtra("scrollMode", false);
        final String path = intent.getStringExtra("videoPath");
        boolean lastFlow = intent.getBooleanExtra("lastFlow", true);
        // With no path there is nothing to trim. The activity finishes before setResult is called,
        // so the caller receives the default RESULT_CANCELED.
        if (path == null) {
            finish();
            return;
        }

        VideoPlayCropFragMent videoPlayCroFragmentSMS = new VideoPlayCropFragMent();
        videoPlayCroFragmentSMS.setScrollMode(scrollMode);
        videoPlayCroFragmentSMS.setPath(path);
        videoPlayCroFragmentSMS.setLastFlow(lastFlow);
        videoPlayCroFragmentSMS.setCallBack(new VideoPlayCropFragMent.VideoCropPlayInterFace() {
            @Override
            public void onVideoPathAndThumbnail(String videoPath, String thumbImage) {
                if(mDestroyed)return;
                if(!Global.isNetworkAvailable(VideoPlayCropWrappingActivity.this)){
                    networkCheckCount++;
                    Toast.makeText(VideoPlayCropWrappingActivity.this,getString(R.string.dontalk_network_error_caution), Toast.LENGTH_SHORT).show();
                    if(networkCheckCount==MAX_NETWORK_CHECK_COUNT) {
                        networkCheckCount=0;
                        finish();
                    }
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("path", videoPath);
                intent.putExtra("thumbnailPath", thumbImage);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onCancel(View v) {
                if(mDestroyed)return;
                // Cancelling finishes without setResult, so the caller also sees RESULT_CANCELED
                // here.
                finish();
            }

            @Override
            public void loadingComplete() {
                if(mDestroyed)return;
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // android.R.id.content is the activity's root content frame, so the fragment needs no
        // layout file of its own.
        transaction.replace(android.R.id.content, videoPlayCroFragmentSMS);
        transaction.commit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

}
