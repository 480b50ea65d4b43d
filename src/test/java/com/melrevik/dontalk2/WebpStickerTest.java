/*
 * Builds a real animated WebP with ffmpeg, encrypts it the way sticker files are stored, and
 * checks both ways the app shows it. WebpView plays the whole animation as a WebpDrawable, and
 * WebpDecoder puts only the first frame into an ImageView as a plain bitmap. The red-first colours
 * and the 64x48 size set in the ffmpeg filter are what the pixel and size assertions check
 * against.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.melrevik.dontalk2.webp.WebpDecoder;
import com.melrevik.dontalk2.webp.WebpView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WebpStickerTest extends MediaTest {

	/** An animated WebP sticker (4 frames, red first), made with ffmpeg's libwebp. */
	static byte[] animatedWebp(File dir) throws Exception {
		File f = new File(dir, "sticker.webp");
		// The drawbox filter fills every frame from index 1 on with blue, so at rate 4 over one
		// second only frame 0 of the 4 stays red; -y lets a file left by an earlier run be
		// overwritten.
		Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
				"color=c=red:size=64x48:rate=4:duration=1,drawbox=enable='gte(n,1)':c=blue:t=fill", "-loop", "0", "-c:v", "libwebp_anim",
				f.getAbsolutePath()).inheritIO().start();
		// A nonzero exit of ffmpeg fails the test here, before the output file is read.
		assertEquals(0, p.waitFor());
		return Files.readAllBytes(f.toPath());
	}

	/** As the store ships sticker files: AES/CBC/NoPadding, zero IV, keyed by the item's key, zeros filling the last block. */
	static byte[] encrypt(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(new byte[16]));
		// NoPadding takes only whole 16-byte blocks, so the length is rounded up: 1000 bytes
		// become 1015 / 16 * 16 = 1008, the last 8 zero, and a length already a multiple of 16 is
		// kept as is.
		return cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
	}

	@Test
	public void playsAnEncryptedStickerAndGivesTheFirstFrame() throws Exception {
		File dir = app.getFilesDir();
		String key = "0123456789abcdef";
		File sticker = new File(dir, "emo_7001.dat");
		Files.write(sticker.toPath(), encrypt(key, animatedWebp(dir)));

		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		WebpView view = new WebpView(a);
		a.setContentView(view);
		view.playWebp(sticker.getAbsolutePath(), key, "talk-1");
		// The drawable is read only once it has become the animated type.
		waitFor("the sticker", () -> view.getDrawable() instanceof WebpDrawable);
		WebpDrawable shown = (WebpDrawable) view.getDrawable();
		Bitmap first = shown.getFirstFrame();
		int middle = first.getPixel(first.getWidth() / 2, first.getHeight() / 2);
		// The centre pixel of frame 0 must be strongly red with little blue, which a blue frame
		// would fail.
		assertTrue(Color.red(middle) > 200 && Color.blue(middle) < 60);
		// the same talk does not start it again
		assertFalse(view.isAvailablePlay("talk-1"));

		// emoticon lists show the first frame
		ImageView icon = new ImageView(a);
		// The decoder gets the same encrypted file and key as the view, so it decrypts on its own
		// path; its second argument is passed as null here.
		new WebpDecoder(app, sticker.getAbsolutePath(), key).loadFirstFrameToImageView(icon, null);
		waitFor("the first frame", () -> icon.getDrawable() instanceof BitmapDrawable);
		Bitmap frame = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// The still frame keeps the 64x48 size given to ffmpeg.
		assertEquals(64, frame.getWidth());
		assertEquals(48, frame.getHeight());
	}
}
