// Stand-in for Glide's webp integration (not served): registers the WebP decoder with Glide, the way the library's
// module does. It is found through the manifest's <meta-data ... android:value="GlideModule"/> (Glide 4.8 reads them).
package com.bumptech.glide.integration.webp;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.webp.decoder.StreamWebpDecoder;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class WebpGlideLibraryModule implements GlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
	}

	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
		StreamWebpDecoder decoder = new StreamWebpDecoder();
		registry.prepend(InputStream.class, WebpDrawable.class, decoder);
		registry.prepend(ByteBuffer.class, WebpDrawable.class, decoder.forByteBuffer());
	}
}
