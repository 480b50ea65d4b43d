package com.melrevik.dontalk2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test media: image files on the Robolectric sdcard and a stand-in for the phone's MediaStore provider
 * (authority "media") that lists them the way the picker screens query it.
 */
public class MediaFiles {
	/**
	 * One row per image, in the order of Provider.COLUMNS: path, id, album, bucket id,
	 * orientation, date added.
	 */
	static final List<Object[]> images = new ArrayList<>();

	/** Registers the MediaStore provider with no images. */
	public static void install() {
		// Cleared so images added by an earlier test are not listed.
		images.clear();
		Robolectric.buildContentProvider(Provider.class).create(MediaStore.AUTHORITY);
	}

	/** Writes a w x h PNG into the album folder and lists it in the MediaStore. */
	public static File addImage(String album, String name, int w, int h, int color) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album);
		dir.mkdirs();
		File f = new File(dir, name);
		writePng(f, w, h, color);
		// Ids start at 1 in the order of adding: the third image gets id 3 and date 1003.
		long id = images.size() + 1;
		// The bucket id is derived from the album name, so images of one album share a bucket.
		images.add(new Object[] { f.getAbsolutePath(), id, album, String.valueOf(album.hashCode()), 0, 1000L + id });
		return f;
	}

	/** A w x h PNG: the left half in color, the right half white. */
	public static void writePng(File f, int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.WHITE);
		android.graphics.Paint p = new android.graphics.Paint();
		p.setColor(color);
		// Only the left half is coloured, so the image is not the same when mirrored.
		c.drawRect(0, 0, w / 2f, h, p);
		try (FileOutputStream o = new FileOutputStream(f)) {
			// PNG is lossless; the quality of 100 has no effect on it.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	public static class Provider extends ContentProvider {
		static final String[] COLUMNS = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATE_ADDED };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(COLUMNS);
			for (Object[] row : images) {
				// the screens select single rows with "_id = <id>"
				if (selection != null && !selection.replace(" ", "").equals("_id=" + row[1])) continue;
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri is reported as PNG.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
