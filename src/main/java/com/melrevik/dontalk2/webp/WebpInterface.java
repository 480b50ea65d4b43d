/*
 * Callback receiving a decoded bitmap together with a frame count.
 */
package com.melrevik.dontalk2.webp;

import android.graphics.Bitmap;

public interface WebpInterface {
    void onComplete(Bitmap bm, int frameCount);
}
