package com.melrevik.dontalk2.imagecache;

import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.melrevik.dontalk2.AppTest;

import org.junit.Test;

/** The image loader's memory cache, as screens use it: a screen recycles the bitmaps it showed when it closes. */
public class ImageCacheTest extends AppTest {
	BitmapDrawable picture() {
		return new BitmapDrawable(app.getResources(), Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)); // 87 KB
	}

	@Test
	public void bitmapsOfClosedScreensLeaveTheCacheItsRoom() {
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(app, "testImages", "testProfiles");
		params.memCacheSize = 400; // KB: four pictures
		ImageCache cache = new ImageCache(params);
		for (int i = 0; i < 5; i++) {
			BitmapDrawable shown = picture();
			cache.addBitmapToMemoryCache("shown" + i, shown);
			shown.getBitmap().recycle();
		}
		BitmapDrawable next = picture();
		cache.addBitmapToMemoryCache("next", next);
		assertSame(next, cache.getBitmapFromMemCache("next"));
	}
}
