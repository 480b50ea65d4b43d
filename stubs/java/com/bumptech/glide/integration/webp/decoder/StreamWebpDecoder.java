// Stand-in for Glide's webp integration (not served): decodes WebP data (RIFF....WEBP) into a WebpDrawable holding the
// first frame, decoded by BitmapFactory; other data is left to Glide's own decoders.
package com.bumptech.glide.integration.webp.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class StreamWebpDecoder implements ResourceDecoder<InputStream, WebpDrawable> {

	static boolean isWebp(byte[] h, int n) {
		return n >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F' && h[8] == 'W' && h[9] == 'E' && h[10] == 'B' && h[11] == 'P';
	}

	@Override
	public boolean handles(InputStream source, Options options) throws IOException {
		byte[] h = new byte[12];
		int n = 0;
		for (int r; n < h.length && (r = source.read(h, n, h.length - n)) > 0; ) n += r;
		return isWebp(h, n);
	}

	@Override
	public Resource<WebpDrawable> decode(InputStream source, int width, int height, Options options) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];
		for (int r; (r = source.read(buffer)) > 0; ) data.write(buffer, 0, r);
		Bitmap first = BitmapFactory.decodeByteArray(data.toByteArray(), 0, data.size());
		return first == null ? null : new SimpleResource<>(new WebpDrawable(first));
	}

	/** The same decoder for ByteBuffer data (files and byte arrays reach Glide's decoders as ByteBuffers first). */
	public ResourceDecoder<ByteBuffer, WebpDrawable> forByteBuffer() {
		return new ResourceDecoder<ByteBuffer, WebpDrawable>() {
			@Override
			public boolean handles(ByteBuffer source, Options options) throws IOException {
				return StreamWebpDecoder.this.handles(ByteBufferUtil.toStream(source), options);
			}

			@Override
			public Resource<WebpDrawable> decode(ByteBuffer source, int width, int height, Options options) throws IOException {
				return StreamWebpDecoder.this.decode(ByteBufferUtil.toStream(source), width, height, options);
			}
		};
	}
}
