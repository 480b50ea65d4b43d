/*
 * Drives the photo detail screen against profile media seeded into the chat media store. One test
 * opens the second of the signed-in user's photos, saves it and hands it to the send screen. The
 * other opens a profile video and checks that it is fetched into the cache and started. In both,
 * media is seeded and the user signed in before the image fetcher is created and the activity is
 * built. Loading is asynchronous, so each test polls with waitFor, forcing layout, until the pager
 * page shows the expected content.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.tools.CustomVideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

public class ProfileMediaTest extends MediaTest {

	/**
	 * Encodes a solid w x h bitmap of one colour as a JPEG at quality 90. Distinct sizes let a
	 * test tell which image a view shows by its bitmap width.
	 */
	private static byte[] jpeg(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void viewsSavesAndSendsOwnProfilePhotos() throws Exception {
		// Mira's two profile photos (uploaded when she set them)
		byte[] second = jpeg(300, 200, Color.GREEN);
		// Each photo is stored twice, as a full-size image and a small one of the same aspect,
		// under paired keys. Only the second full-size image is 300 pixels wide, which the wait
		// below relies on.
		ChatMedia.put("dontalk-profile", "pf_i_o_mira_1", jpeg(200, 300, Color.RED));
		ChatMedia.put("dontalk-profile", "pf_i_t_mira_1", jpeg(20, 30, Color.RED));
		ChatMedia.put("dontalk-profile", "pf_i_o_mira_2", second);
		ChatMedia.put("dontalk-profile", "pf_i_t_mira_2", jpeg(30, 20, Color.GREEN));
		signIn("mira@media.example", "mirapass1");
		ImageFetcher.createInstance(app);

		// as the own profile screen opens it for the second photo (1600)
		Intent intent = new Intent(app, PhotoDetailActivity.class).putExtra("userIdx", "8001").putExtra("selectedPosition", 1).putExtra("mode", 0);
		PhotoDetailActivity a = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup().get();
		// selectedPosition is zero-based, so position 1 shows as 2 of 3 in the title.
		assertEquals(app.getString(R.string.dontalk_multi_profile_detail_title) + " (2/3)", ((TextView) a.findViewById(R.id.top_text)).getText().toString());
		// Pages are built lazily, so layout is forced on each poll. A bitmap width of 300 singles
		// out the full-size second photo, rather than its 30-wide small image or the 200-wide
		// first photo.
		waitFor("the photo", () -> {
			layout(a);
			View page = a.adapter.getViewAtPosition(1);
			ImageView shown = page == null ? null : page.findViewById(R.id.img_gallery_pager);
			return shown != null && shown.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 300;
		});

		// menu, save: the photo goes to /sdcard/Dontalk and into the gallery
		click(a.findViewById(R.id.menu));
		tapText(dialog(), app.getString(R.string.save));
		// savedToGallery comes from MediaTest and returns the written file. A length equal to the
		// seeded JPEG shows that the full-size image was stored, not the small one.
		File saved = savedToGallery();
		assertEquals(second.length, saved.length());

		// menu, send: the friend / room picker gets the photo talk (its S3 keys)
		click(a.findViewById(R.id.menu));
		tapText(dialog(), app.getString(R.string.send));
		// Send starts the picker through the application, so the shadow application records the
		// intent. The talk carries storage keys rather than local files, and the detail screen
		// finishes itself.
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(PostSendFriendSelectActivity.class.getName(), pick.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		TalkInfo photo = ((ArrayList<TalkInfo>) pick.getSerializableExtra("talkInfo")).get(0);
		assertEquals("image", photo.getType());
		assertEquals("pf_i_o_mira_2", photo.getImageUrl());
		assertEquals("pf_i_t_mira_2", photo.getThumbUrl());
		assertTrue(a.isFinishing());
	}

	@Test
	public void autoplaysAProfileVideoFromS3() throws Exception {
		// makeVideo runs ffmpeg to produce a real 160x160, one-second mp4. Its exact bytes can
		// then be compared with what lands in the cache.
		File clip = VideoTest.makeVideo(new File(app.getCacheDir(), "profile.mp4"), 160, 160, 1);
		byte[] video = Files.readAllBytes(clip.toPath());
		ChatMedia.put("dontalk-profile", "pf_v_o_mira_3.mp4", video);
		ChatMedia.put("dontalk-profile", "pf_v_t_mira_3", jpeg(160, 160, Color.BLUE));
		signIn("mira@media.example", "mirapass1");
		ImageFetcher.createInstance(app);

		Intent intent = new Intent(app, PhotoDetailActivity.class).putExtra("userIdx", "8001").putExtra("selectedPosition", 2).putExtra("mode", 0);
		PhotoDetailActivity a = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup().get();
		// its thumbnail shows, the video comes from S3 into the video cache and plays in a CustomVideoView
		waitFor("the video view", () -> {
			layout(a);
			View page = a.adapter.getViewAtPosition(2);
			return page != null && ((ViewGroup) page.findViewById(R.id.video_frame)).getChildCount() > 0;
		});
		// The player is added at runtime as the first child of the page's video frame. Its URI
		// points at the cached file, whose bytes must equal the seeded video.
		CustomVideoView player = (CustomVideoView) ((ViewGroup) a.adapter.getViewAtPosition(2).findViewById(R.id.video_frame)).getChildAt(0);
		File cached = new File(Uri.parse(shadowOf(player).getVideoURIString()).getPath());
		assertArrayEquals(video, Files.readAllBytes(cached.toPath()));
		MediaPlayer mp = new MediaPlayer();
		// Robolectric never prepares a video view on its own, so the prepared callback is fired by
		// hand with a fresh MediaPlayer. START afterwards shows that the screen begins playback
		// once prepared.
		shadowOf(player).getOnPreparedListener().onPrepared(mp);
		assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
	}
}
