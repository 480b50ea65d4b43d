package com.melrevik.dontalk2.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import com.melrevik.dontalk2.Log;

/**
 * Static helpers for bitmaps and image files.
 */
public class ImageUtils {

	private static final String TAG = "ImageUtils";

	/** CopyFile result: the file was copied (nothing went wrong). */
	private static final int COPY_SUCCESS = -1;
	/** CopyFile result: the source file is missing or unreadable. */
	private static final int COPY_ERROR_NO_SOURCE = -2;
	/** CopyFile result: there is not enough space where the copy goes. */
	private static final int COPY_ERROR_NO_SPACE = -4;
	/** CopyFile result: any other I/O error. */
	private static final int COPY_ERROR_IO = -5;

	private static final int DEFAULT_MAX_SIDE = 2048;

	// ------------------------------------------------------------------
	// views

	public static void setBackground(View view, Drawable drawable) {
		if (view == null)
			return;
		view.setBackground(drawable);
	}

	// ------------------------------------------------------------------
	// files

	/**
	 * Copies the file at fromPath to toPath (the folder of toPath is made when missing).
	 * @return -1 when the copy is done, -2 when the source cannot be read,
	 * -4 when there is not enough space for the copy, -5 on another I/O error.
	 */
	public static int CopyFile(String fromPath, String toPath) {
		if (fromPath == null || toPath == null)
			return COPY_ERROR_NO_SOURCE;

		File from = new File(fromPath);
		if (!from.exists() || !from.isFile() || !from.canRead())
			return COPY_ERROR_NO_SOURCE;

		File to = new File(toPath);
		if (from.getAbsolutePath().equals(to.getAbsolutePath()))
			return COPY_SUCCESS;

		File parent = to.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		if (parent != null && parent.exists()) {
			long usable = parent.getUsableSpace();
			long needed = from.length() - (to.exists() ? to.length() : 0);
			if (usable > 0 && needed > usable)
				return COPY_ERROR_NO_SPACE;
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[16 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
			return COPY_SUCCESS;
		} catch (IOException e) {
			Log.e(TAG, "CopyFile failed: " + fromPath + " -> " + toPath, e);
			closeQuietly(out);
			out = null;
			to.delete();
			String message = e.getMessage();
			if (message != null && (message.contains("ENOSPC") || message.contains("No space"))) {
				return COPY_ERROR_NO_SPACE;
			}
			return COPY_ERROR_IO;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	public static int CopyFile(Context context, String fromPath, String toPath) {
		return CopyFile(fromPath, toPath);
	}

	// ------------------------------------------------------------------
	// writing bitmaps

	/**
	 * Writes the bitmap to path (JPEG when isJpeg, PNG otherwise) and recycles it when recycle is set.
	 * @return true when the file was written
	 */
	public static boolean ProfileImageWriter(Bitmap bitmap, String path, boolean isJpeg, boolean recycle) {
		boolean result = false;
		try {
			writeBitmap(bitmap, path,
					isJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, isJpeg ? 90 : 100);
			result = true;
		} catch (Exception e) {
			Log.e(TAG, "ProfileImageWriter failed: " + path, e);
		}
		if (recycle && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return result;
	}

	/**
	 * Writes the bitmap to path as JPEG; the bitmap stays usable.
	 */
	public static void ProfileImageWriterBitmapNotRecycle(Bitmap bitmap, String path) throws IOException {
		writeBitmap(bitmap, path, Bitmap.CompressFormat.JPEG, 100);
	}

	private static void writeBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality)
			throws IOException {
		if (bitmap == null || bitmap.isRecycled())
			throw new IOException("no bitmap to write");
		if (path == null)
			throw new IOException("no path to write to");

		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}

		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(format, quality, out))
				throw new IOException("cannot compress bitmap to " + path);
			out.flush();
		} finally {
			closeQuietly(out);
		}
	}

	// ------------------------------------------------------------------
	// picasa / google photos

	public static boolean IsPicasaImage(Uri uri) {
		if (uri == null)
			return false;
		String value = uri.toString();
		return value.startsWith("content://com.google.android.gallery3d")
				|| value.startsWith("content://com.android.gallery3d.provider")
				|| value.startsWith("content://com.sec.android.gallery3d.provider")
				|| value.startsWith("content://com.google.android.apps.photos.content");
	}

	/**
	 * Copies the picture behind uri (a remote album image) into a temporary file named fileName
	 * in the cache folder and decodes it.
	 * @return null when it cannot be read
	 */
	public static Bitmap getPicasaImageBitmap(Context context, String fileName, Uri uri) {
		if (context == null || uri == null)
			return null;

		File temp = new File(context.getCacheDir(), fileName == null ? "temp.jpg" : fileName);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null)
				return null;
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[16 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
			closeQuietly(out);
			out = null;

			return getBitmapFromFilePath(context, temp.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "getPicasaImageBitmap failed: " + uri, e);
			return null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			temp.delete();
		}
	}

	// ------------------------------------------------------------------
	// rotation

	/**
	 * @return the rotation in degrees (0, 90, 180 or 270) written in the EXIF data of the file
	 */
	public static int getOrientation(String path) {
		if (path == null)
			return 0;
		try {
			File file = new File(path);
			if (!file.isFile())
				return 0;
			ExifInterface exif;
			InputStream in = new FileInputStream(file);
			try {
				exif = new ExifInterface(in);
			} finally {
				closeQuietly(in);
			}
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_TRANSPOSE:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
			case ExifInterface.ORIENTATION_TRANSVERSE:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Rotates the bitmap by degrees. The given bitmap is recycled when a rotated copy is returned.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null || bitmap.isRecycled() || degrees % 360 == 0)
			return bitmap;

		Matrix matrix = new Matrix();
		matrix.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		try {
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (rotated != null && rotated != bitmap) {
				bitmap.recycle();
				return rotated;
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "rotateBitmap OutOfMemoryError");
		}
		return bitmap;
	}

	// ------------------------------------------------------------------
	// sizes

	/** Scales the bitmap to exactly width x height. */
	public static Bitmap bitmapResize(Bitmap bitmap, int width, int height) {
		if (bitmap == null)
			return null;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
	}

	/** Scales the bitmap to the given width keeping its aspect ratio. */
	public static Bitmap scaleByRatio(Bitmap bitmap, int width) {
		if (bitmap == null || width <= 0 || bitmap.getWidth() <= 0)
			return bitmap;
		float ratio = (float) width / bitmap.getWidth();
		int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Shrinks the bitmap (keeping its aspect ratio) to fit in maxWidth x maxHeight.
	 * The bitmap itself is returned when it already fits.
	 */
	public static Bitmap setBitmapResizeImg(Bitmap bitmap, int maxWidth, int maxHeight) {
		if (bitmap == null)
			return null;
		float scale = fitScale(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
		if (scale >= 1f)
			return bitmap;
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Shrinks the bitmap to fit in maxWidth x maxHeight (like setBitmapResizeImg) and then applies matrix
	 * (a rotation, for instance) to it.
	 */
	public static Bitmap setBitmapResizeImgWithMatrix(Bitmap bitmap, float maxWidth, float maxHeight, Matrix matrix) {
		if (bitmap == null)
			return null;
		float scale = Math.min(1f, fitScale(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight));
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		if (matrix != null) {
			m.postConcat(matrix);
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/**
	 * @return options whose outWidth / outHeight give the size the bitmap would have after being shrunk
	 * to fit in maxWidth x maxHeight (see setBitmapResizeImgWithMatrix)
	 */
	public static BitmapFactory.Options getBitmapFactoryOnlyResize(Bitmap bitmap, float maxWidth, float maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (bitmap == null) {
			options.outWidth = 0;
			options.outHeight = 0;
			return options;
		}
		float scale = Math.min(1f, fitScale(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight));
		options.outWidth = Math.max(1, (int) (bitmap.getWidth() * scale));
		options.outHeight = Math.max(1, (int) (bitmap.getHeight() * scale));
		return options;
	}

	/**
	 * @return the bounds of the image file (outWidth / outHeight, -1 when it is not an image), null for no path
	 */
	public static BitmapFactory.Options getBitmapSize(String path) {
		if (path == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeFile(toFilePath(path), options);
		return options;
	}

	/**
	 * Decodes the image file, subsampled to about the size of the screen and turned upright
	 * following its EXIF orientation.
	 * @return null when it cannot be decoded
	 */
	public static Bitmap getBitmapFromFilePath(Context context, String path) {
		if (path == null)
			return null;
		String filePath = toFilePath(path);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeFile(filePath, options);
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;

			int reqWidth = DEFAULT_MAX_SIDE;
			int reqHeight = DEFAULT_MAX_SIDE;
			if (context != null) {
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
					int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
					int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
					if (options.outWidth > options.outHeight) {
						reqWidth = longSide;
						reqHeight = shortSide;
					} else {
						reqWidth = shortSide;
						reqHeight = longSide;
					}
				}
			}

			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= reqWidth
					&& options.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}

			BitmapFactory.Options decode = new BitmapFactory.Options();
			decode.inSampleSize = sampleSize;
			Bitmap bitmap = decodeFile(filePath, decode);
			if (bitmap == null)
				return null;
			return rotateBitmap(bitmap, getOrientation(filePath));
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "getBitmapFromFilePath OutOfMemoryError: " + path);
			return null;
		} catch (Exception e) {
			Log.e(TAG, "getBitmapFromFilePath failed: " + path, e);
			return null;
		}
	}

	// ------------------------------------------------------------------
	// media store

	/**
	 * @return the file path of the video behind uri (MediaStore's DATA column, or the path of a file uri),
	 * null when unknown
	 */
	public static String getVideoMediaStorePath(Context context, Uri uri) {
		if (uri == null)
			return null;

		if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
			return uri.getPath();
		}

		Cursor cursor = null;
		try {
			String[] projection = { MediaStore.Video.Media.DATA };
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
				if (columnIndex >= 0 && cursor.moveToFirst()) {
					String path = cursor.getString(columnIndex);
					if (path != null)
						return path;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getVideoMediaStorePath failed: " + uri, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		String path = uri.getPath();
		if (path != null && new File(path).exists())
			return path;
		return null;
	}

	// ------------------------------------------------------------------
	// blur

	/**
	 * Stack blur (algorithm by Mario Klingemann). Returns a new, opaque, blurred bitmap;
	 * the given bitmap is left as it is.
	 */
	public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
		if (sentBitmap == null || sentBitmap.isRecycled())
			return null;
		if (radius < 1)
			return sentBitmap;

		int w = sentBitmap.getWidth();
		int h = sentBitmap.getHeight();
		if (w <= 0 || h <= 0)
			return sentBitmap;

		int[] pix = new int[w * h];
		sentBitmap.getPixels(pix, 0, w, 0, 0, w, h);

		int wm = w - 1;
		int hm = h - 1;
		int wh = w * h;
		int div = radius + radius + 1;

		int[] r = new int[wh];
		int[] g = new int[wh];
		int[] b = new int[wh];
		int rsum, gsum, bsum, x, y, i, p, yp, yi, yw;
		int[] vmin = new int[Math.max(w, h)];

		int divsum = (div + 1) >> 1;
		divsum *= divsum;
		int[] dv = new int[256 * divsum];
		for (i = 0; i < 256 * divsum; i++) {
			dv[i] = (i / divsum);
		}

		yw = yi = 0;

		int[][] stack = new int[div][3];
		int stackpointer;
		int stackstart;
		int[] sir;
		int rbs;
		int r1 = radius + 1;
		int routsum, goutsum, boutsum;
		int rinsum, ginsum, binsum;

		for (y = 0; y < h; y++) {
			rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
			for (i = -radius; i <= radius; i++) {
				p = pix[yi + Math.min(wm, Math.max(i, 0))];
				sir = stack[i + radius];
				sir[0] = (p & 0xff0000) >> 16;
				sir[1] = (p & 0x00ff00) >> 8;
				sir[2] = (p & 0x0000ff);
				rbs = r1 - Math.abs(i);
				rsum += sir[0] * rbs;
				gsum += sir[1] * rbs;
				bsum += sir[2] * rbs;
				if (i > 0) {
					rinsum += sir[0];
					ginsum += sir[1];
					binsum += sir[2];
				} else {
					routsum += sir[0];
					goutsum += sir[1];
					boutsum += sir[2];
				}
			}
			stackpointer = radius;

			for (x = 0; x < w; x++) {
				r[yi] = dv[rsum];
				g[yi] = dv[gsum];
				b[yi] = dv[bsum];

				rsum -= routsum;
				gsum -= goutsum;
				bsum -= boutsum;

				stackstart = stackpointer - radius + div;
				sir = stack[stackstart % div];

				routsum -= sir[0];
				goutsum -= sir[1];
				boutsum -= sir[2];

				if (y == 0) {
					vmin[x] = Math.min(x + radius + 1, wm);
				}
				p = pix[yw + vmin[x]];

				sir[0] = (p & 0xff0000) >> 16;
				sir[1] = (p & 0x00ff00) >> 8;
				sir[2] = (p & 0x0000ff);

				rinsum += sir[0];
				ginsum += sir[1];
				binsum += sir[2];

				rsum += rinsum;
				gsum += ginsum;
				bsum += binsum;

				stackpointer = (stackpointer + 1) % div;
				sir = stack[(stackpointer) % div];

				routsum += sir[0];
				goutsum += sir[1];
				boutsum += sir[2];

				rinsum -= sir[0];
				ginsum -= sir[1];
				binsum -= sir[2];

				yi++;
			}
			yw += w;
		}
		for (x = 0; x < w; x++) {
			rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
			yp = -radius * w;
			for (i = -radius; i <= radius; i++) {
				yi = Math.max(0, yp) + x;

				sir = stack[i + radius];

				sir[0] = r[yi];
				sir[1] = g[yi];
				sir[2] = b[yi];

				rbs = r1 - Math.abs(i);

				rsum += r[yi] * rbs;
				gsum += g[yi] * rbs;
				bsum += b[yi] * rbs;

				if (i > 0) {
					rinsum += sir[0];
					ginsum += sir[1];
					binsum += sir[2];
				} else {
					routsum += sir[0];
					goutsum += sir[1];
					boutsum += sir[2];
				}

				if (i < hm) {
					yp += w;
				}
			}
			yi = x;
			stackpointer = radius;
			for (y = 0; y < h; y++) {
				pix[yi] = (0xff000000) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];

				rsum -= routsum;
				gsum -= goutsum;
				bsum -= boutsum;

				stackstart = stackpointer - radius + div;
				sir = stack[stackstart % div];

				routsum -= sir[0];
				goutsum -= sir[1];
				boutsum -= sir[2];

				if (x == 0) {
					vmin[y] = Math.min(y + r1, hm) * w;
				}
				p = x + vmin[y];

				sir[0] = r[p];
				sir[1] = g[p];
				sir[2] = b[p];

				rinsum += sir[0];
				ginsum += sir[1];
				binsum += sir[2];

				rsum += rinsum;
				gsum += ginsum;
				bsum += binsum;

				stackpointer = (stackpointer + 1) % div;
				sir = stack[stackpointer];

				routsum += sir[0];
				goutsum += sir[1];
				boutsum += sir[2];

				rinsum -= sir[0];
				ginsum -= sir[1];
				binsum -= sir[2];

				yi += w;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// ------------------------------------------------------------------
	// internal

	private static float fitScale(int width, int height, float maxWidth, float maxHeight) {
		if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0)
			return 1f;
		return Math.min(maxWidth / width, maxHeight / height);
	}

	/**
	 * BitmapFactory.decodeFile through a stream of our own (decodeFile closes its file in a way
	 * some runtimes refuse).
	 */
	private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
		if (path == null)
			return null;
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path), 16 * 1024);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			if (options != null) {
				options.outWidth = -1;
				options.outHeight = -1;
			}
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	private static String toFilePath(String path) {
		if (path != null && path.startsWith("file://")) {
			String decoded = Uri.parse(path).getPath();
			if (decoded != null)
				return decoded;
		}
		return path;
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
