/*
 * Covers the file box from both ends: sending a file into a room, downloading it on a second
 * account, and the box screen's expiry labels and its save, open, send and delete actions. It also
 * covers forwarding files already in the box, including refusal of expired ones, and recreation of
 * the box screen. Rooms get ids built from the clock, so repeated runs do not collide. The helpers
 * locate a row on the box's first page by walking up from its file-name text, and read the last
 * request name from the server log. A second account is used by resetting the singletons and
 * signing in again.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.file.FileInfo;
import com.melrevik.dontalk2.file.FileInfoManager;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.tools.DontalkFileBoxListItemView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class FileBoxTest extends MediaTest {

	@Test
	public void sendsAFileIntoARoomAndTheReceiverDownloadsIt() throws Exception {
		signIn("noah@media.example", "noahpass1");
		// The id is the prefix followed by the clock in ms mod 100000; for example, a clock ending
		// in 12345 gives room "8812345".
		String roomIdx = "88" + System.currentTimeMillis() % 100000;
		ChatMedia.room(app, roomIdx, "8001", "8002");
		File doc = new File(Environment.getExternalStorageDirectory(), "Download/notes-" + roomIdx + ".txt");
		doc.getParentFile().mkdirs();
		byte[] content = ("minutes of room " + roomIdx).getBytes(StandardCharsets.UTF_8);
		Files.write(doc.toPath(), content);

		Map<String, Object> chat;
		// The topic listener is closed on leaving the block, so only the file chat sent inside it
		// is captured.
		try (ChatMedia.Topic topic = new ChatMedia.Topic("ridx/" + roomIdx)) {
			// the chat room sends the file: upload to the file-box bucket, then sendFileMessage; the file chat goes into the room
			TalkInfo talk = sendFile(roomIdx, doc);
			assertTrue(shadowOf(app).getBroadcastIntents().stream()
					.anyMatch(i -> DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FILE_SEND_SUCCESS.equals(i.getAction())));
			// On the sender's phone the file keeps its original path as its local copy; nothing is
			// copied.
			assertEquals(doc.getAbsolutePath(), FileInfoManager.inst().getLocalPathData(app, talk.getFileInfo()));
			waitFor("the file chat in the room", () -> !topic.heard.isEmpty());
			chat = topic.heard.get(0);
		}
		assertEquals("file", chat.get("type"));
		assertEquals("8002", chat.get("sender"));
		assertEquals("1.2", chat.get("mVer"));
		FileInfo sent = new TalkInfo(chat).getFileInfo();
		assertEquals(doc.getName(), sent.getFileName());
		assertEquals(content.length, sent.getFileSize());
		// The stored key's shape is part of what the receiver downloads by, so it is checked
		// before the download.
		assertTrue(sent.getFileStorageKey().contains("/f_o_"));
		// Fetching the bytes straight from the local file-box bucket proves the upload happened,
		// apart from the app's own record of it.
		assertArrayEquals(content, ChatMedia.get("http://127.0.0.1:4568/dontalk-filebox/" + sent.getFileStorageKey()));

		// the receiver: the file chat arrives, the file comes from the file-box CDN into /sdcard/Dontalk
		resetSingletons();
		signIn("mira@media.example", "mirapass1");
		// The fetcher is created before downloading, as it was done for this account's session
		// here.
		ImageFetcher.createInstance(app);
		FileInfo received = new TalkInfo(chat).getFileInfo();
		FileInfoManager.inst().downloadFile(app, received);
		// The download is finished once a local path has been recorded for the file.
		waitFor("download", () -> FileInfoManager.inst().getLocalPathData(app, received) != null);
		File saved = new File(FileInfoManager.inst().getLocalPathData(app, received));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Dontalk/" + doc.getName()), saved);
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
		// The saved file must also have been handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));

		// its notification: download complete, a tap opens the file
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Taking the first notification relies on the download notice being the only one posted to
		// this fresh account.
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(doc.getName(), shadowOf(done).getContentTitle().toString());
		assertEquals(app.getString(R.string.dontalk_file_notification_download_complete), shadowOf(done).getContentText().toString());
		Intent tap = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(DontalkService.DONTALK_INTENT_ACTION_OPEN_FILE, tap.getAction());
		assertEquals(received.getFileId(), tap.getStringExtra("fileid"));
		// The permissions are granted before the main activity starts, so that it handles the tap
		// intent.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CONTACTS);
		// The main activity turns the open-file action into a view request; the type comes from
		// the file's .txt name.
		Robolectric.buildActivity(MainActivity.class, tap).setup();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
	}

	/** Sends a file of the phone into a room the way the chat room does, until the sender is told it went. */
	private TalkInfo sendFile(String roomIdx, File file) {
		// The steps follow the room's send path: create the file talk, add it to the room's
		// sending chats, then post it.
		ChatRoomsManager manager = ChatRoomsManager.inst(app);
		TalkInfo talk = manager.createFileTypeTalk(app, roomIdx, file.getAbsolutePath(), null);
		manager.getChatInfo(roomIdx).addSendingChat(app, talk);
		manager.sendPostMessage(app, roomIdx, talk);
		// The file id is filled in only once the server has accepted the file message, so a
		// non-null id marks a finished send.
		waitFor("send success", () -> talk.getFileInfo().getFileId() != null);
		return talk;
	}

	/** The row of the file box's "All" page that shows this file. */
	private static DontalkFileBoxListItemView row(DontalkFileBoxActivity a, String fileName) {
		// Lays the activity out first, so that the pager's fragments have views to search.
		layout(a);
		// The adapter is read from the private field, since the activity exposes no accessor for
		// it.
		DontalkFileBoxActivity.FileBoxPageAdapter pages = ReflectionHelpers.getField(a, "mAdapter");
		// Page 0 is the "All" page.
		View page = pages.getRegisteredFragment(0).getView();
		// The result is null when the page has no view yet or no view shows the file name;
		// otherwise the loop below climbs from the name's text view to its enclosing row.
		View name = page == null ? null : find(page, fileName);
		while (name != null && !(name instanceof DontalkFileBoxListItemView)) name = (View) name.getParent();
		// A null result lets callers poll for a row until it appears or until it is gone.
		return (DontalkFileBoxListItemView) name;
	}

	/**
	 * Both GONE and INVISIBLE count as not shown.
	 */
	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void fileBoxShowsExpiryAndSavesOpensSendsAndDeletes() throws Exception {
		signIn("ola@media.example", "olapass1");
		ImageFetcher.createInstance(app);
		// A different prefix from the other tests keeps this room apart from theirs.
		String roomIdx = "89" + System.currentTimeMillis() % 100000;
		ChatMedia.room(app, roomIdx, "8003", "8001");
		File draft = new File(Environment.getExternalStorageDirectory(), "Download/draft-" + roomIdx + ".txt");
		draft.getParentFile().mkdirs();
		Files.write(draft.toPath(), "draft".getBytes(StandardCharsets.UTF_8));
		sendFile(roomIdx, draft);

		// reached from the main menu (OPEN_FILE_BOX)
		DontalkFileBoxActivity a = Robolectric.buildActivity(DontalkFileBoxActivity.class).setup().get();
		// Both the rows from the server's box and the draft sent above must be listed before the
		// checks start.
		waitFor("the file box", () -> row(a, "minutes.pdf") != null && row(a, draft.getName()) != null);
		// sent 5.5 of 7 days ago: D-2, not on this phone yet
		DontalkFileBoxListItemView minutes = row(a, "minutes.pdf");
		// Seven days minus 5.5 leaves 1.5 days, which the row is expected to label D-2.
		assertEquals("D-2", ((TextView) minutes.findViewById(R.id.tv_dontalk_file_box_list_item_dday)).getText().toString());
		assertTrue(shown(minutes, R.id.view_dontalk_file_box_page_fragment_list_item_save));
		// 9 days old: expired, can only be deleted
		DontalkFileBoxListItemView zip = row(a, "photos.zip");
		assertTrue(((TextView) zip.findViewById(R.id.tv_dontalk_file_box_list_item_file_info)).getText().toString().contains("(Expired)"));
		assertTrue(shown(zip, R.id.view_dontalk_file_box_page_fragment_list_item_delete));
		// An expired row drops its day count along with the other actions.
		assertFalse(shown(zip, R.id.tv_dontalk_file_box_list_item_dday));
		assertTrue(shown(row(a, draft.getName()), R.id.view_dontalk_file_box_page_fragment_list_item_open));

		// save: the file comes from the file-box CDN into /sdcard/Dontalk
		FileInfo minutesInfo = FileInfoManager.inst().getFileInfoList().stream().filter(f -> f.getFileName().equals("minutes.pdf")).findFirst().get();
		byte[] pdf = "%PDF-1.4 minutes".getBytes(StandardCharsets.UTF_8);
		// The bytes are placed under the file's own storage key in the file-box bucket, so the
		// save has content to fetch.
		ChatMedia.put("dontalk-filebox", minutesInfo.getFileStorageKey(), pdf);
		click(minutes.findViewById(R.id.view_dontalk_file_box_page_fragment_list_item_save));
		// The row is looked up again on each poll because the list is rebuilt after the save; a
		// saved file swaps its Save button for Open.
		waitFor("saved", () -> shown(row(a, "minutes.pdf"), R.id.view_dontalk_file_box_page_fragment_list_item_open));
		File saved = new File(Environment.getExternalStorageDirectory(), "Dontalk/minutes.pdf");
		assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));

		// open: a viewer app is asked to show it
		click(row(a, "minutes.pdf").findViewById(R.id.view_dontalk_file_box_page_fragment_list_item_open));
		// The viewer request takes its type from the .pdf name.
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());

		// send (long press): the friend / room picker gets the file talk
		longClick(row(a, draft.getName()));
		// Send is picked from the long-press dialog, which opens the picker activity rather than
		// sending anything.
		tapText(dialog(), app.getString(R.string.send));
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(PostSendFriendSelectActivity.class.getName(), pick.getComponent().getClassName());
		// The picker receives a list of talks, and the first one is the file being sent.
		TalkInfo fileTalk = ((java.util.ArrayList<TalkInfo>) pick.getSerializableExtra("talkInfo")).get(0);
		assertEquals("file", fileTalk.getType());
		assertEquals("1.2", fileTalk.getmVer());
		assertEquals(draft.getName(), fileTalk.getFileInfo().getFileName());

		// delete (long press): gone from the box on the server
		longClick(row(a, draft.getName()));
		tapText(dialog(), app.getString(R.string.menu_delete));
		// Delete asks for confirmation, so OK has to be tapped as well before any request goes
		// out.
		tapText(dialog(), app.getString(R.string.ok));
		waitFor("deleted", () -> row(a, draft.getName()) == null);
		// The server log shows the delete request as the last request made.
		assertEquals("deleteFileBox", lastRequest());
		// Only the chosen file leaves the box.
		assertNotNull(row(a, "minutes.pdf"));
	}

	/** A file of the box sent on into a room, as the file box and the room picker make it (PostSendFriendSelectActivity). */
	private Map<String, Object> forward(FileInfo file, String roomIdx) {
		// The talk is built by hand with the same fields the picker sets, and the file's box
		// metadata is copied in.
		TalkInfo talk = new TalkInfo();
		talk.setRoomIdx(roomIdx);
		talk.setSender("8002");
		talk.setType("file");
		talk.setMessage(file.getFileName());
		talk.setCkey(ChatRoomsManager.ckeyForChat());
		talk.setmVer("1.2");
		talk.setFileBoxMetaData(file);
		talk.getFileInfo().setSendType(FileInfo.SEND_TYPE_FORWARD);
		// The file id is cleared so that the server issues a new id; the forwarding test then
		// checks that it differs from the source's id.
		talk.getFileInfo().setFileID(null);
		AtomicReference<Map<String, Object>> answer = new AtomicReference<>();
		// The callback stores the server's raw answer; the caller inspects it rather than just a
		// success flag.
		FileInfoManager.inst().reqSendFileMessage(app, talk, (ok, ret) -> answer.set(ret));
		waitFor("the server's answer", () -> answer.get() != null);
		return answer.get();
	}

	@Test
	public void forwardedFilesKeepTheirExpiryAndExpiredOnesGoOnlyFromAPhoneThatHasThem() throws Exception {
		signIn("noah@media.example", "noahpass1");
		AtomicReference<Map<String, Object>> box = new AtomicReference<>();
		// Loading the box for user 8002 fills the manager's file list, which the lookups below
		// read from.
		FileInfoManager.inst().reqGetFileBoxList(app, "8002", null, (ok, ret) -> box.set(ret));
		waitFor("the file box", () -> box.get() != null);
		FileInfo report = FileInfoManager.inst().getFileInfoList().stream().filter(f -> f.getFileName().equals("report.doc")).findFirst().get();
		FileInfo old = FileInfoManager.inst().getFileInfoList().stream().filter(f -> f.getFileName().equals("old.zip")).findFirst().get();

		// the same stored file goes on, and expires when it does
		@SuppressWarnings("unchecked")
		FileInfo forwarded = new FileInfo((Map<String, Object>) forward(report, "8802").get("fileInfo"));
		// The forward reuses the same stored object and keeps its expiry time instead of starting
		// a new one.
		assertEquals(report.getFileStorageKey(), forwarded.getFileStorageKey());
		assertEquals(report.getExpireTime(), forwarded.getExpireTime());
		assertFalse(report.getFileId().equals(forwarded.getFileId()));

		// an expired file: the box offers it only when this phone has it, and the server will not send its stored copy on
		assertTrue(FileInfoManager.inst().isExpired(old));
		assertFalse(FileInfoManager.inst().checkSendAvailable(app, old));
		// The server refuses to forward an expired file's stored copy.
		assertFalse(Global.safeRet(forward(old, "8802")));
		File copy = new File(Environment.getExternalStorageDirectory(), "Dontalk/old.zip");
		copy.getParentFile().mkdirs();
		Files.write(copy.toPath(), new byte[] { 1 });
		// Once a local path is recorded for the expired file, a send becomes available because it
		// can go from the phone's own copy.
		FileInfoManager.inst().putLocalPathData(app, old, copy.getAbsolutePath());
		assertTrue(FileInfoManager.inst().checkSendAvailable(app, old));
	}

	private static String lastRequest() throws Exception {
		// The log path is relative, so it resolves against the test's working directory.
		String[] lines = new String(Files.readAllBytes(java.nio.file.Paths.get("target/services/server.log")), StandardCharsets.UTF_8).split("\n");
		String last = null;
		// The last line that starts with "REQ " wins, and its final space-separated word is taken
		// as the request name; the result is null when no request was logged.
		for (String l : lines) if (l.startsWith("REQ ")) last = l.substring(l.lastIndexOf(' ') + 1);
		return last;
	}

	@Test
	public void theFileBoxComesBackWithItsPagesWhenRecreated() {
		signIn("ola@media.example", "olapass1");
		ImageFetcher.createInstance(app);
		ActivityController<DontalkFileBoxActivity> box = Robolectric.buildActivity(DontalkFileBoxActivity.class).setup();
		waitFor("the file box", () -> row(box.get(), "minutes.pdf") != null);
		// recreate() swaps in a new activity instance, so box.get() is called again afterwards
		// rather than kept.
		box.recreate();
		waitFor("the file box again", () -> row(box.get(), "minutes.pdf") != null);
		// the second page keeps its filter (pictures): no document on it
		DontalkFileBoxActivity.FileBoxPageAdapter pages = ReflectionHelpers.getField(box.get(), "mAdapter");
		// Page 1 shows only pictures, so a document must not appear there after the restore.
		assertEquals(null, find(pages.getRegisteredFragment(1).getView(), "minutes.pdf"));
	}
}
