package com.melrevik.dontalk2.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image worker that decodes images down to the requested size (or to the
 * size given at construction), using BitmapFactory.Options.inSampleSize.
 * Downloading is left to subclasses (ImageFetcher).
 */
public abstract class ImageResizer extends ImageWorker {
	// Largest bitmap side that is decoded; bigger images are sampled down so
	// they can still be drawn by a hardware canvas.
	private static final int MAX_BITMAP_DIMENSION = 4096;

	private final int mImageWidth;
	private final int mImageHeight;

	/**
	 * Initialize providing a single target image size (used for both width and
	 * height); 0 : do not resize
	 * 
	 * @param context
	 * @param imageSize
	 */
	public ImageResizer(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	/**
	 * Initialize providing a target image width and height for the processing
	 * images; 0 : do not resize
	 * 
	 * @param context
	 * @param imageWidth
	 * @param imageHeight
	 */
	public ImageResizer(Context context, int imageWidth, int imageHeight) {
		super(context);
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	/**
	 * Decodes the image to the requested size; when no size is requested, to
	 * the size of this resizer.
	 */
	@Override
	protected Bitmap processBitmap(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
		if (reqWidth <= 0 || reqHeight <= 0) {
			reqWidth = mImageWidth;
			reqHeight = mImageHeight;
		}
		return decodeSampledBitmapFromDescriptor(fileDescriptor, reqWidth, reqHeight);
	}

	/**
	 * Decode and sample down a bitmap from a file input stream to the requested
	 * width and height.
	 * 
	 * @param fileDescriptor The file descriptor to read from
	 * @param reqWidth The requested width of the resulting bitmap, 0 : full size
	 * @param reqHeight The requested height of the resulting bitmap, 0 : full size
	 * @return A bitmap sampled down from the original with the same aspect ratio
	 *         and dimensions that are equal to or greater than the requested
	 *         width and height, or null if it could not be decoded
	 */
	private static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth,
			int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	/**
	 * Calculate an inSampleSize (a power of 2) so the decoded bitmap is not
	 * smaller than the requested width and height.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		while (width / inSampleSize > MAX_BITMAP_DIMENSION || height / inSampleSize > MAX_BITMAP_DIMENSION) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Whether the image is a GIF (checks the "GIF8" signature).
	 * 
	 * @param context
	 * @param uri a content uri, a file uri or a plain file path
	 */
	public static boolean isGifFormat(Context context, Uri uri) {
		if (uri == null) {
			return false;
		}

		InputStream in = null;
		try {
			String scheme = uri.getScheme();
			if (scheme == null) {
				// a plain path: use it as given (Uri.parse may take '#' or '?' as delimiters)
				File file = new File(uri.toString());
				if (!file.exists() && uri.getPath() != null)
					file = new File(uri.getPath());
				in = new FileInputStream(file);
			} else if ("file".equals(scheme)) {
				in = new FileInputStream(uri.getPath());
			} else {
				in = context.getContentResolver().openInputStream(uri);
			}
			if (in == null) {
				return false;
			}

			byte[] header = new byte[4];
			int read = 0;
			while (read < header.length) {
				int count = in.read(header, read, header.length - read);
				if (count < 0)
					break;
				read += count;
			}
			return read == header.length && header[0] == 'G' && header[1] == 'I' && header[2] == 'F'
					&& header[3] == '8';
		} catch (Exception e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
