/*
 * Extracts the first frame of a WebP file as a still bitmap through Glide's WebP support,
 * decrypting the file first when a key is given. loadFirstFrameToImageView runs
 * getFirstFrameBitmap on an AsyncTask. Back on the main thread it sets the bitmap on the view and,
 * if a cache name is given, stores the bitmap through DontalkStoreService. getFirstFrameBitmap
 * blocks on Glide's future, so it belongs off the main thread.
 */
package com.melrevik.dontalk2.webp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.melrevik.dontalk2.store.DontalkStoreService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class WebpDecoder {
    private static final String TAG = "WebpDecoder";
	Context mContext;
	String mFileName;
	/**
	 * A null or empty key means the file is read as plain, unencrypted data.
	 */
	String mKey;

	public WebpDecoder(Context context, String fileName, String key){
		this.mContext = context;
		this.mFileName = fileName;
		this.mKey = key;
	}

	/**
	 * 비동기로 처리된다
	 * @param iv 이미지뷰
	 */
	public void loadFirstFrameToImageView(final ImageView iv, final String cacheFileName) {
		if (mContext == null || mFileName == null || iv == null) return;

		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... voids) {
				return getFirstFrameBitmap();
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				super.onPostExecute(bitmap);
				// A null result leaves the view as it was and caches nothing.
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
					if (cacheFileName != null && !cacheFileName.isEmpty())
					DontalkStoreService.inst().addIconForCache(cacheFileName, bitmap);
				}
			}
		}.execute();
	}

	/**
	 * 동기로 처리된다
	 * third party 활용
	 */
	public Bitmap getFirstFrameBitmap() {
		FutureTarget<Drawable> futureTarget;
		if (mKey != null && !mKey.isEmpty()) {
			//복호화
            byte[] byteDecrypted = null;
			// Any decryption exception is swallowed and treated like a null result, so the method
			// returns null.
			try {
				byteDecrypted = DontalkStoreService.decryptFromFile(mKey, mFileName);
			} catch (Exception e){
			}
            if (byteDecrypted == null) return null;
			futureTarget = Glide.with(mContext)
					.load(byteDecrypted)
					.submit();
		} else {
			futureTarget = Glide.with(mContext)
					.load(new File(mFileName))
					.submit();
		}
		Drawable drawable = null;
		try {
			// Blocks until Glide finishes. On interruption or a decode error the trace is printed
			// and the drawable stays null.
			drawable = futureTarget.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// Only a WebpDrawable yields a frame, so any other drawable type returns null.
		if (drawable != null && (drawable instanceof WebpDrawable)) {
			return ((WebpDrawable) drawable).getFirstFrame();
		}
		return null;
	}

}
