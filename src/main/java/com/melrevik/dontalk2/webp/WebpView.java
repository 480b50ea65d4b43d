/*
 * ImageView that plays an animated WebP through Glide, fitting both still and animated results
 * with FitCenter. Plain local files go straight to Glide. Encrypted files are first decrypted on a
 * WebpDecodingAsyncTask, and the bytes are handed to Glide on the main thread. A talk tag stored
 * on the view keeps a repeat call with the same tag from restarting playback. Each play stops the
 * current animation, replaces the shared target and cancels any pending decryption.
 */
package com.melrevik.dontalk2.webp;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

public class WebpView extends ImageView {
    private static final String TAG = "WebpView";
    /**
     * Holds at most one pending decryption, which is replaced on each play.
     */
    WebpDecodingAsyncTask decodingTask;
    static final int WEBP_DEFAULT_LOOP_COUNT = 4;
    /**
     * Shared with the decryption task, which loads into whichever target is current when it
     * finishes.
     */
    DrawableImageViewTarget mDrawableImageViewTarget = null;

    public WebpView(Context context) {
        super(context);
    }

    public WebpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * talkTag를 붙여서 구분한다.
     *
     * @param fileName    webp 파일의 경로
     * @param expireDateS3Key  null 또는 빈 값일 경우는 암호화되지 않은 로컬에 있는 파일을 말한다.
     */
    public void playWebp(String fileName, String expireDateS3Key, String talkTag) {
        // Calling twice with tag "t1" makes the second call return here, because the stored tag
        // already equals "t1".
        if (fileName == null || !isAvailablePlay(talkTag)) return;
        this.setTag(R.string.dontalk_anicon_talk_tag, talkTag);
        stopWebp();

        // When the loaded resource is a WebpDrawable, its loop count is set to 4.
        mDrawableImageViewTarget = new DrawableImageViewTarget(this) {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                super.onResourceReady(resource, transition);
                if (resource != null && (resource instanceof WebpDrawable)) {
                    ((WebpDrawable) resource).setLoopCount(4);
                }
            }
        };
        if (decodingTask != null) {
            // cancel(false) lets the running decryption finish but stops onPostExecute from being
            // called, so stale bytes never reach the new target.
            decodingTask.cancel(false);
            decodingTask = null;
        }
        if (expireDateS3Key == null || expireDateS3Key.isEmpty()) {
            FitCenter fitCenter = new FitCenter();
            RequestBuilder<Drawable> requestBuilder = Glide.with(getContext())
                    .load(new File(fileName))
                    .apply(new RequestOptions().optionalTransform(fitCenter)
                    .optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(fitCenter)));
            requestBuilder.into(mDrawableImageViewTarget);
        } else {
            decodingTask = new WebpDecodingAsyncTask(getContext(), this);
            // The file name is passed first and the key second, matching the indices read in
            // doInBackground.
            decodingTask.execute(fileName, expireDateS3Key);
        }
    }

    class WebpDecodingAsyncTask extends AsyncTask<String, Void, byte[]> {

        Context context;
        ImageView view;

        WebpDecodingAsyncTask(Context context, ImageView view) {
            this.context = context;
            this.view = view;
        }

        @Override
        protected byte[] doInBackground(String... strings) {
            byte[] byteDecrypted = null;
            try {
                byteDecrypted = DontalkStoreService.decryptFromFile(strings[1], strings[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return byteDecrypted;
        }

        @Override
        protected void onPostExecute(byte[] badBitmap) {
            // Nothing is loaded when decryption failed or the view has no context.
            if (WebpView.this.getContext() == null || badBitmap == null) return;
            // Skips the load while the hosting Activity is finishing.
            if ((WebpView.this.getContext() instanceof Activity) && ((Activity) WebpView.this.getContext()).isFinishing()) return;

            FitCenter fitCenter = new FitCenter();
            RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                    .load(badBitmap)
                    .apply(new RequestOptions().optionalTransform(fitCenter)
                    .optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(fitCenter)));
            requestBuilder.into(mDrawableImageViewTarget);

        }
    }
    /**
     *
     * @param talkTag talkTag.
     *                null일 경우 어쨌든 play
     */
    public boolean isAvailablePlay(String talkTag) {
        // A null tag always allows play. Otherwise play is allowed only when no tag is stored or
        // the stored tag differs.
        if (talkTag == null) return true;
        String preTag = (String) this.getTag(R.string.dontalk_anicon_talk_tag);
        return (preTag == null || !preTag.equals(talkTag));
    }

    public void stopWebp() {
        Log.e(TAG, "stopWebp()");

        Drawable drawable = this.getDrawable();
        // Only a WebpDrawable currently shown is stopped. The stored talk tag is left in place.
        if (drawable == null || !(drawable instanceof WebpDrawable)) return;
        ((WebpDrawable) drawable).stop();
    }

}
