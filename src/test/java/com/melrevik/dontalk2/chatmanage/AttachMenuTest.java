/*
 * Drives the chat room's attach entries and bubble actions end to end. Each test signs in as a
 * different id, opens the room with Hana (user 1101), acts on the screens the room opens, and
 * checks what Hana's MQTT phone hears or what the app starts. Screens the room starts are built
 * with next() and their results handed back with returnResult() or, for other apps' screens,
 * receiveResult(), so steps must follow the order the room starts them. Uploads are checked by
 * reading them back from ChatMedia under VoiceTest.S3 plus the URL in the heard chat.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.melrevik.dontalk2.ChatMedia;
import com.melrevik.dontalk2.ContactCardTest;
import com.melrevik.dontalk2.ContactSyncTest;
import com.melrevik.dontalk2.DontalkFileBoxActivity;
import com.melrevik.dontalk2.MediaFiles;
import com.melrevik.dontalk2.MyProfileTest;
import com.melrevik.dontalk2.PostSendFriendSelectActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.ffmpegvideo.VideoRecorderActivity;
import com.melrevik.dontalk2.multiphoto.ImageFolderActivity;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** The chat room's "+" entries (album, camera, file, contact), a file chat's bubble, and a long-press on a bubble. */
public class AttachMenuTest extends ChatTest {

	/** The screen of another app the room started for a result (camera, contact picker). */
	static Intent asked(Activity room) {
		// The request's plain started-activity entry is taken off first, so a later next(room,
		// ...) reaches the screen the room starts after the result, as ContactDetailActivity does
		// in the contact test.
		shadowOf(room).getNextStartedActivity();
		return shadowOf(room).getNextStartedActivityForResult().intent;
	}

	/** Signs in (the password is the id's name and "pass1") and opens the room with Hana. */
	ChatRoomActivity roomWithHana(String id) {
		return openRoom(startApp(id, id.substring(0, 3) + "pass1"), roomWith("1101"));
	}

	/** Taps "+" and the entry. */
	static void attach(ChatRoomActivity room, int entry) {
		click(room.findViewById(R.id.tv_dontalk_chatroom_plus));
		click(room.findViewById(entry));
	}

	/**
	 * Waits until the phone has heard at least n chats of this type, then returns the first of
	 * them, not the n-th: with n = 2 after two photos it returns the first photo's chat. Each read
	 * holds the list's lock because the MQTT callback thread adds to the list while the stream
	 * walks it.
	 */
	static Map<String, Object> heard(Phone p, String type, int n) {
		waitFor("the other side hears " + n + " " + type, () -> {
			synchronized (p.heard) {
				return p.heard.stream().filter(c -> type.equals(c.get("type"))).count() >= n;
			}
		});
		synchronized (p.heard) {
			// With n of 1 or more, the wait above guarantees a match, so get() finds one.
			return p.heard.stream().filter(c -> type.equals(c.get("type"))).findFirst().get();
		}
	}

	@Test
	public void photosPickedInTheAlbumAreSent() throws Exception {
		MediaFiles.install();
		// Two 64x48 images go into a "Camera" folder; they are the two thumbnails the grid waits
		// for below.
		MediaFiles.addImage("Camera", "red.png", 64, 48, Color.RED);
		MediaFiles.addImage("Camera", "blue.png", 64, 48, Color.BLUE);
		Phone hana = phone("1101");
		ChatRoomActivity room = roomWithHana("sua@chat.example");
		attach(room, R.id.tv_dontalk_chatroom_attach_album);

		ImageFolderActivity album = next(room, ImageFolderActivity.class);
		ListView folders = album.findViewById(R.id.imagefolder_listView);
		waitFor("albums", () -> folders.getChildCount() > 0);
		click(folders.getChildAt(0));
		waitFor("the album's photos", () -> album.findViewById(R.id.gridGallery) != null);
		// The photo grid lives in a fragment placed in the activity's content view, so the grid
		// and the confirm button are looked up in that fragment's view.
		View picker = album.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		GridView grid = picker.findViewById(R.id.gridGallery);
		// Waits for two cells and for item 1 to be enabled before the first tap.
		waitFor("thumbnails", () -> grid.getChildCount() == 2 && ((MultiPhotoSelectModel) grid.getAdapter().getItem(1)).isEnable());
		click(grid.getChildAt(0));
		// the grid redraws the picked photo: the other one can be picked once its thumbnail shows again
		waitFor("thumbnails again", () -> ((MultiPhotoSelectModel) grid.getAdapter().getItem(1)).isEnable());
		click(grid.getChildAt(1));
		// The title bar's right button confirms the picks and finishes the album, which
		// returnResult needs because it asserts isFinishing.
		click(picker.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		returnResult(room, album);

		// Two image chats means both picks were sent; only the first one's upload is read back.
		Map<String, Object> photo = heard(hana, "image", 2);
		assertNotNull(ChatMedia.get(VoiceTest.S3 + photo.get("imageurl")));
	}

	@Test
	public void aPhotoAndAVideoTakenWithTheCameraAreSent() throws Exception {
		// Granted up front; this test never answers a permission request.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		Phone hana = phone("1101");
		ChatRoomActivity room = roomWithHana("tom@chat.example");
		attach(room, R.id.tv_dontalk_chatroom_attach_camera);

		// the phone's camera app writes the photo where the room asked
		tapText(dialog(), room.getString(R.string.dontalk_profile_takephoto));
		Intent capture = asked(room);
		MyProfileTest.takePicture(capture);
		// The result carries no data Intent, so the room has to read the photo from the output
		// that the capture intent named.
		shadowOf(room).receiveResult(capture, Activity.RESULT_OK, null);
		assertNotNull(ChatMedia.get(VoiceTest.S3 + heard(hana, "image", 1).get("imageurl")));

		// the recorder hands back its video
		attach(room, R.id.tv_dontalk_chatroom_attach_camera);
		tapText(dialog(), room.getString(R.string.dontalk_profile_takevideo));
		Intent recorder = asked(room);
		assertEquals(VideoRecorderActivity.class.getName(), recorder.getComponent().getClassName());
		// A 2048-byte file of zeros is the recording; the "path" extra tells the room where it is,
		// and the upload read back must be 2048 bytes long too.
		File video = new File(app.getCacheDir(), "rec.mp4");
		Files.write(video.toPath(), new byte[2048]);
		shadowOf(room).receiveResult(recorder, Activity.RESULT_OK, new Intent().putExtra("path", video.getPath()));
		assertEquals(2048, ChatMedia.get(VoiceTest.S3 + heard(hana, "video", 1).get("videourl")).length);
	}

	@Test
	public void aFileOfTheFileBoxIsSent() throws Exception {
		Phone hana = phone("1101");
		ChatRoomActivity room = roomWithHana("una@chat.example");
		attach(room, R.id.tv_dontalk_chatroom_attach_file);

		DontalkFileBoxActivity box = next(room, DontalkFileBoxActivity.class);
		// Waits for the box's list to show plan.txt before tapping it.
		waitFor("the file box", () -> find(box.getWindow().getDecorView(), "plan.txt") != null);
		tapText(box.getWindow().getDecorView(), "plan.txt");
		click(box.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		returnResult(room, box);

		// A file chat's text is the file name.
		assertEquals("plan.txt", heard(hana, "file", 1).get("text"));
	}

	@Test
	public void aContactIsSentWithTheChosenParts() throws Exception {
		Phone hana = phone("1101");
		ChatRoomActivity room = roomWithHana("vin@chat.example");
		// The fake contacts provider is emptied, given one row, and registered under the contacts
		// authority; emptying it first keeps rows added by other tests out.
		ContactSyncTest.Contacts.rows.clear();
		ContactSyncTest.Contacts.rows.add(new String[] { "Minsu Kim", "010-1111-2222" });
		Robolectric.setupContentProvider(ContactSyncTest.Contacts.class, "com.android.contacts");
		// The vCard for contact id 1 is served from ContactCardTest.CARD; the picked URI below
		// uses the same id.
		shadowOf(app.getContentResolver()).registerInputStream(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "1"),
				new ByteArrayInputStream(ContactCardTest.CARD.getBytes()));
		attach(room, R.id.tv_dontalk_chatroom_attach_contact);

		// the phone's contact picker hands back the contact
		Intent pick = asked(room);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picker's result is the contact URI with id 1.
		shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
		ContactDetailActivity card = next(room, ContactDetailActivity.class);
		tapText(card.getWindow().getDecorView(), "minsu@example.com"); // the e-mail left out
		click(card.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		returnResult(room, card);

		Map<String, Object> contact = heard(hana, "contact", 1);
		assertEquals("Minsu Kim", contact.get("name"));
		// metaData is a JSON string holding a list; the first element's "vcard" is the card text
		// that was sent.
		String vcard = (String) ((List<Map<String, Object>>) new Gson().fromJson((String) contact.get("metaData"), List.class)).get(0).get("vcard");
		// The number 02-333-4444 and the label "Studio" are not in the provider row
		// (010-1111-2222), so they must come from the vCard stream. ".TEL" and ".X-ABLABEL" match
		// grouped properties under any group prefix, and no EMAIL means the deselected e-mail was
		// dropped.
		assertTrue(vcard, vcard.contains("FN:Minsu Kim") && vcard.contains(".TEL:02-333-4444") && vcard.contains(".X-ABLABEL:Studio")
				&& !vcard.contains("EMAIL"));
	}

	/** A file chat as the server puts it into the room for Hana. */
	static Map<String, Object> fileChat(String roomIdx, String key, String name, String expireTime) {
		// fileID takes "7" plus the nano time modulo 100000, so repeated calls usually get
		// different ids. fileSize 5 matches the five bytes of "hello" stored for memo.txt.
		Map<String, Object> file = Map.of("fileID", "7" + System.nanoTime() % 100000, "fileStorageKey", key, "fileName", name, "fileSize", 5,
				"expireTime", expireTime, "sendType", 1, "sender", "1101", "roomIdx", roomIdx);
		// The whole map goes to Phone.send as its extra fields, so type "file" replaces the
		// default "text", and metaData carries the file info as a JSON list with one entry.
		return Map.of("type", "file", "mVer", "1.2", "metaData", new Gson().toJson(List.of(Map.of("os", "common", "fileInfo", file))));
	}

	@Test
	public void aFileChatOpensAndAnExpiredOneSaysSo() throws Exception {
		Phone hana = phone("1101");
		ChatRoomActivity room = roomWithHana("won@chat.example");
		String roomIdx = room.getChatRoomIdx();
		// A fresh key for each run. Only this key gets bytes in the "dontalk-filebox" bucket;
		// old.txt's key "7/f_o_gone" is never stored.
		String key = "7/f_o_hana_" + System.nanoTime();
		ChatMedia.put("dontalk-filebox", key, "hello".getBytes());
		hana.send(roomIdx, "memo.txt", fileChat(roomIdx, key, "memo.txt", "20991231000000"));
		// old.txt's expire time has already passed, which is what makes tapping it show the expiry
		// notice.
		hana.send(roomIdx, "old.txt", fileChat(roomIdx, "7/f_o_gone", "old.txt", "20200101000000"));
		// A file chat's row reads the file box title in parentheses and then the name, e.g.
		// "(<title>) memo.txt"; old.txt's row differs only in the name.
		String memo = "(" + room.getString(R.string.dontalk_filebox_title) + ") memo.txt";
		waitFor("the file chats", () -> find(room.mListView, memo) != null && find(room.mListView, memo.replace("memo", "old")) != null);

		// a tap downloads the file and a viewer app is asked to show it
		tapText(room.mListView, memo);
		// The download finishes later, so the test waits for the viewer start to be recorded on
		// the app.
		waitFor("the file opens", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The type comes out as text/plain for the .txt file.
		assertEquals("text/plain", view.getType());

		tapText(room.mListView, memo.replace("memo", "old"));
		// The expired file is not opened; a dialog shows the expiry caution instead.
		assertTrue(texts(dialog()).contains(room.getString(R.string.dontalk_content_expire_caution)));
	}

	@Test
	public void aChatIsCopiedAndForwardedFromALongPress() throws Exception {
		// Tae's phone connects first so it is already listening when the forwarded chat is
		// published to it.
		Phone tae = phone("1102");
		ChatRoomActivity room = roomWithHana("xia@chat.example");
		// The nano time makes the text unique, so find() and heardText() hit this run's chat.
		String text = "pass it on " + System.nanoTime();
		Phone hana = phone("1101");
		hana.send(room.getChatRoomIdx(), text);
		waitFor("the chat", () -> find(room.mListView, text) != null);

		// a sticker alone (its text is the sticker's name) is not offered for copying
		hana.send(room.getChatRoomIdx(), "sticker_07", Map.of("sticon", "sticker_07"));
		waitFor("the sticker", () -> find(room.mListView, "sticker_07") != null);
		// find() returns the text view; the long-press goes to the view holding it.
		longClick((View) find(room.mListView, "sticker_07").getParent());
		assertNull(find(dialog(), room.getString(R.string.copy)));
		// Closed so the next long-press opens a fresh menu.
		ShadowDialog.getLatestDialog().dismiss();

		longClick((View) find(room.mListView, text).getParent());
		tapText(dialog(), room.getString(R.string.copy));
		assertEquals(text, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

		longClick((View) find(room.mListView, text).getParent());
		tapText(dialog(), room.getString(R.string.forward));
		PostSendFriendSelectActivity select = next(room, PostSendFriendSelectActivity.class);
		tapText(select.getWindow().getDecorView(), "Tae");
		click(select.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		// Forwarding opens Tae's room after the confirm, so this waits for the start; next() then
		// checks that it is a ChatRoomActivity.
		waitFor("Tae's room opens", () -> shadowOf(app).peekNextStartedActivity() != null);
		next(select, ChatRoomActivity.class);
		waitFor("Tae hears it", () -> tae.heardText(text) != null);
	}
}
