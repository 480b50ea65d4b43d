package com.melrevik.dontalk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.imagecache.ImageFetcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatMediaTest extends MediaTest {

	/**
	 * Keys taken from a published chat are appended to this s3rver bucket URL.
	 */
	static final String CDN = "http://127.0.0.1:4568/dontalk-profile/";

	/** Sends a talk the chat room prepared into the room, returns what was published there. */
	private Map<String, Object> send(String roomIdx, TalkInfo talk) throws Exception {
		// The listener must be subscribed before sendPostMessage, or the published chat is missed.
		try (ChatMedia.Topic topic = new ChatMedia.Topic("ridx/" + roomIdx)) {
			ChatRoomsManager manager = ChatRoomsManager.inst(app);
			// The talk is registered as sending before it is posted, as the chat room does.
			manager.getChatInfo(roomIdx).addSendingChat(app, talk);
			manager.sendPostMessage(app, roomIdx, talk);
			waitFor("the chat in the room", () -> !topic.heard.isEmpty());
			// Only the first message heard on the topic is returned.
			return topic.heard.get(0);
		}
	}

	/** The receiver's phone: signed in, the chat arrived (with the idx and time the chat server gives it), the room's album loaded. */
	private TalkInfo receive(String who, String password, Map<String, Object> chat) throws Exception {
		// The receiver's phone starts without the sender's singletons.
		resetSingletons();
		signIn(who, password);
		ImageFetcher.createInstance(app);
		ChatMedia.room(app, (String) chat.get("roomidx"), "8001", "8002");
		// This copies the map so the sender's published chat stays unchanged. idx and time are the
		// fields the chat server adds on delivery.
		Map<String, Object> arrived = new HashMap<>(chat);
		arrived.put("idx", 1);
		arrived.put("time", "20261210120000");
		TalkInfo talk = new TalkInfo(arrived);
		// updateChat must accept the chat, or the album load below finds nothing.
		assertTrue(ChatRoomsManager.inst(app).updateChat(app, talk));
		AtomicBoolean loaded = new AtomicBoolean();
		ChatRoomsManager.inst(app).loadFloatingChatsForRoomIdx(app, talk.getRoomIdx(), ok -> loaded.set(true));
		waitFor("the room's album", loaded::get);
		return talk;
	}

	@Test
	public void sendsAPhotoIntoARoomAndTheReceiverViewsAndSavesIt() throws Exception {
		signIn("noah@media.example", "noahpass1");
		// The room index is a prefix plus the last five digits of the clock, e.g. …1234567 ms
		// gives "8734567", so runs do not share a room or topic.
		String roomIdx = "87" + System.currentTimeMillis() % 100000;
		ChatMedia.room(app, roomIdx, "8001", "8002");
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/big.png");
		photo.getParentFile().mkdirs();
		// A 1920×1080 source, so normal definition must shrink it. 960 px wide means halved,
		// 960×540.
		MediaFiles.writePng(photo, 1920, 1080, Color.RED);

		// normal definition: a JPEG of at most 960 px and a thumbnail go to S3, then the chat goes into the room
		Map<String, Object> chat = send(roomIdx, ChatRoomsManager.inst(app).prepareImage(app, roomIdx, photo.getAbsolutePath(), 0));
		assertEquals("image", chat.get("type"));
		String key = (String) chat.get("imageurl");
		String thumbKey = (String) chat.get("thumburl");
		assertTrue(key.startsWith("i_o_") && thumbKey.startsWith("i_t_"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		byte[] uploaded = ChatMedia.get(CDN + key);
		BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length, size);
		assertEquals(960, size.outWidth);
		assertNotNull(ChatMedia.get(CDN + thumbKey));

		// the receiver taps the photo in the chat room: the viewer loads it from the CDN
		TalkInfo talk = receive("mira@media.example", "mirapass1", chat);
		Intent intent = new Intent(app, ImageDetailActivity.class).putExtra("loadMode", ImageDetailActivity.IMAGE_LOAD_FROM_CHATROOM)
				.putExtra("roomidx", roomIdx).putExtra("selectedRoomIdx", roomIdx).putExtra("ckey", talk.getCkey())
				.putExtra("sender", talk.getSender()).putExtra("selectMode", ImageDetailActivity.IMAGE_VIDEO_MODE);
		Activity a = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
		waitFor("the photo", () -> {
			layout(a);
			ImageView shown = a.findViewById(R.id.img_gallery_pager);
			// Width 960 shows the uploaded, scaled image is displayed. The receiver has no 1920 px
			// file.
			return shown != null && shown.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 960;
		});

		// save: the original goes to /sdcard/Dontalk and into the gallery
		click(a.findViewById(R.id.ll_dontalk_image_detail_save));
		File saved = savedToGallery();
		// The same length means the downloaded JPEG is saved byte for byte, not re-encoded.
		assertEquals(uploaded.length, saved.length());
	}

	@Test
	public void originalDefinitionAndGifsAreSentAsTheyAre() throws Exception {
		// Nothing is sent in this test, only prepared on the phone.
		signInOffline("8002");
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		dir.mkdirs();
		File big = new File(dir, "big.png");
		MediaFiles.writePng(big, 1920, 1080, Color.RED);
		File gif = new File(dir, "moving.gif");
		// ffmpeg must be on the PATH. testsrc at 5 fps for 1 s gives a five-frame 40×30 animated
		// GIF.
		Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=40x30:rate=5:duration=1",
				gif.getAbsolutePath()).inheritIO().start();
		// A failed ffmpeg run stops the test here, before prepareImage gets a missing file.
		assertEquals(0, p.waitFor());

		// original definition (the picker's "original"): the file itself, full size
		TalkInfo original = ChatRoomsManager.inst(app).prepareImage(app, "8601", big.getAbsolutePath(), 1);
		// An equal length means the original-definition file was not re-encoded.
		assertEquals(big.length(), new File(original.getLocalPath()).length());
		// a GIF keeps its bytes and its extension, so receivers play it
		TalkInfo moving = ChatRoomsManager.inst(app).prepareImage(app, "8601", gif.getAbsolutePath(), 0);
		// The second-to-last argument is 0 here, yet the GIF still keeps its bytes.
		assertTrue(moving.getImageUrl().endsWith(".gif"));
		assertEquals(gif.length(), new File(moving.getLocalPath()).length());
	}

	@Test
	public void sendsAVideoIntoARoomAndTheReceiverSavesItFromTheRoomAlbum() throws Exception {
		signIn("noah@media.example", "noahpass1");
		String roomIdx = "86" + System.currentTimeMillis() % 100000;
		ChatMedia.room(app, roomIdx, "8001", "8002");
		// 320×240 and 2 s, so getMediaTime below must be 2000 ms.
		File clip = VideoTest.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4"), 320, 240, 2);
		VideoTest.deviceDecodes(clip, 320, 240, 2000);
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLUE);
		// (the frame the phone's decoder gives for the middle of the video)
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.getAbsolutePath()), 1000000, frame);

		// the video and its thumbnail go to S3, then the chat goes into the room
		TalkInfo video = ChatRoomsManager.inst(app).prepareVideo(app, roomIdx, clip.getAbsolutePath());
		assertEquals(2000, video.getMediaTime());
		Map<String, Object> chat = send(roomIdx, video);
		String key = (String) chat.get("videourl");
		String thumbKey = (String) chat.get("thumburl");
		assertTrue(key.startsWith("v_o_") && key.endsWith(".mp4") && thumbKey.startsWith("v_t_"));
		// The uploaded object has the clip's exact length, so the video goes up unchanged.
		assertEquals(clip.length(), ChatMedia.get(CDN + key).length);

		// the receiver opens the room's album (chat room menu): the video is there with its thumbnail from the CDN
		receive("mira@media.example", "mirapass1", chat);
		Intent intent = new Intent(app, GalleryActivity.class).putExtra("roomidx", roomIdx).putExtra("gallery_type", 2);
		GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		GridView grid = a.findViewById(R.id.staggeredGridView1);
		waitFor("the thumbnail", () -> {
			layout(a);
			View item = grid.getChildAt(0);
			// A visible play icon marks the grid item as a video rather than a photo.
			return item != null && item.findViewById(R.id.play).getVisibility() == View.VISIBLE;
		});
		// The room is fresh, so this video must be its only item.
		assertEquals(1, a.adapter.getCount());

		// long press, save: the video goes to /sdcard/Dontalk and into the gallery
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		tapText(dialog(), app.getString(R.string.save));
		File saved = savedToGallery();
		assertEquals(clip.length(), saved.length());
	}
}
