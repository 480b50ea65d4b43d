// Stand-in for Glide's webp integration (not served): applies a Bitmap transformation to a WebpDrawable's frame.
package com.bumptech.glide.integration.webp.decoder;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

public class WebpDrawableTransformation implements Transformation<WebpDrawable> {
	private final Transformation<Bitmap> wrapped;

	public WebpDrawableTransformation(Transformation<Bitmap> wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public Resource<WebpDrawable> transform(Context context, Resource<WebpDrawable> resource, int outWidth, int outHeight) {
		// Only the first frame is transformed, into a new WebpDrawable; Glide's webp library
		// instead sets the transformation on the same drawable, so every frame is transformed.
		Bitmap frame = resource.get().getFirstFrame();
		if (frame == null) return resource;
		Resource<Bitmap> frameResource = new BitmapResource(frame, Glide.get(context).getBitmapPool());
		Resource<Bitmap> transformed = wrapped.transform(context, frameResource, outWidth, outHeight);
		if (transformed.equals(frameResource)) return resource;
		return new SimpleResource<>(new WebpDrawable(transformed.get()));
	}

	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {
		wrapped.updateDiskCacheKey(messageDigest);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WebpDrawableTransformation && wrapped.equals(((WebpDrawableTransformation) o).wrapped);
	}

	@Override
	public int hashCode() {
		return wrapped.hashCode();
	}
}
