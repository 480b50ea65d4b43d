/*
 * Robolectric tests of the app's local storage behind its content provider. Chats, last-read
 * indexes and read-verify rows are written through the model classes' own database mappers. They
 * are read back through the content resolver or through the models' asynchronous loaders. Each
 * storing test signs in offline first, because the third test shows the chat query returns null
 * with no signed-in user. The restart test clears the singletons and builds a fresh provider on
 * the same files, so anything it reads back must have come from disk.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.database.Cursor;

import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LocalDataTest extends AppTest {

	/**
	 * Builds a chat as the map the TalkInfo constructor reads and lets TalkInfo write its own
	 * columns into the ContentValues. A null insert URI fails the test at once. refIdx is idx
	 * times ten, so each row's reference is distinct and checkable: idx 3 gives 30.
	 */
	private void insertChat(String room, long idx, String text) {
		HashMap<String, Object> m = new HashMap<>();
		m.put("roomidx", room);
		m.put("idx", idx);
		m.put("type", "text");
		m.put("text", text);
		m.put("sender", "1001");
		m.put("refIdx", idx * 10);
		ContentValues v = new ContentValues();
		new TalkInfo(m).onAddToDatabase(v);
		assertNotNull(app.getContentResolver().insert(TalkSettings.Chats.CONTENT_URI_CHATS, v));
	}

	@Test
	public void chatsStayAcrossARestartAndReadBackByRoom() throws Exception {
		signInOffline("1001");
		insertChat("11", 1, "hello");
		insertChat("12", 2, "other room");
		// Room 12's row sits between room 11's rows, so the query below only passes if it really
		// filters by room.
		insertChat("11", 3, "again");

		// a new process: the managers start empty, the providers open the same files
		resetSingletons();
		Robolectric.buildContentProvider(TalkProvider.class).create(TalkProvider.AUTHORITY);
		// Reloads the stored login into the emptied manager; the asserts check the signed-in user
		// survived the reset before the chat table is queried.
		UserInfoManager.inst().loadMyUserInfo(app);
		assertEquals(UserInfoManager.LoginStatus.LoginStatusLogin, UserInfoManager.inst().loginStatus);
		assertEquals("1001", UserInfoManager.inst().getMyUserIdx());

		// Filtered to room 11 and ordered by idx, the rows come back as idx 1 then idx 3. Pairing
		// each text with its refIdx proves that column also round-trips: "hello 10", "again 30".
		Cursor c = app.getContentResolver().query(TalkSettings.Chats.CONTENT_URI_CHATS, null, "roomidx=?", new String[] { "11" }, "idx");
		List<String> texts = new ArrayList<>();
		while (c.moveToNext()) {
			TalkInfo talk = new TalkInfo(cursorValues(c));
			texts.add(talk.getMessage() + " " + talk.getRefIdx());
		}
		c.close();
		assertEquals(List.of("hello 10", "again 30"), texts);
	}

	@Test
	public void aBackupThatCannotBeReadLeavesTheChatsInPlace() {
		signInOffline("1001");
		insertChat("11", 1, "hello");
		// The export and import methods are called on the provider object itself, so a provider
		// instance is built rather than going through the resolver.
		TalkProvider provider = Robolectric.buildContentProvider(TalkProvider.class).create(TalkProvider.AUTHORITY).get();
		provider.exportBackupDB(app, "1001");
		// read back with another user's key, it can't be decrypted
		assertFalse(provider.importBackupDB(app, "2002"));
		// The failed import must not have cleared the table: the one row inserted before the
		// export is still there.
		Cursor c = app.getContentResolver().query(TalkSettings.Chats.CONTENT_URI_CHATS, null, "roomidx=?", new String[] { "11" }, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void talkDatabaseIsClosedWithoutASignedInUser() {
		// the talk DB key comes from the signed-in user: none, no database
		assertEquals(null, app.getContentResolver().query(TalkSettings.Chats.CONTENT_URI_CHATS, null, null, null, null));
	}

	/**
	 * Copies the current row into ContentValues by column name, so a model constructor reads a
	 * database row the same way it reads a map.
	 */
	private static ContentValues cursorValues(Cursor c) {
		ContentValues v = new ContentValues();
		android.database.DatabaseUtils.cursorRowToContentValues(c, v);
		return v;
	}

	@Test
	public void lastIndexesAndVerifiesGoThroughTheProvider() {
		signInOffline("1001");
		LastIndexModel.addItemToDatabase(app, new LastIndexInfo("11", 40, 2));
		AtomicReference<ArrayList<LastIndexInfo>> indexes = new AtomicReference<>();
		// The loader answers on a callback; the AtomicReference carries the list across threads
		// and waitFor polls until it is set.
		new LastIndexModel(app).startLoader(app, "11", indexes::set);
		waitFor("last indexes", () -> indexes.get() != null);
		assertEquals(1, indexes.get().size());
		assertEquals(40, indexes.get().get(0).getLastIdx());
		assertEquals(2, indexes.get().get(0).getLastDIdx());

		// two rows for one reader of one room: the loader keeps the higher index and deletes the other
		HashMap<String, VerifyInfo> first = new HashMap<>();
		first.put("a", new VerifyInfo("11", "1002", 10));
		// After both batches the table holds three rows: reader 1002 at 10 and at 12 under
		// different keys, and reader 1003 at 5.
		VerifyModel.updateItemsInDatabase(app, first);
		HashMap<String, VerifyInfo> second = new HashMap<>();
		second.put("b", new VerifyInfo("11", "1002", 12));
		second.put("c", new VerifyInfo("11", "1003", 5));
		VerifyModel.updateItemsInDatabase(app, second);
		AtomicReference<HashMap<String, HashMap<String, VerifyInfo>>> verifies = new AtomicReference<>();
		new VerifyModel(app).startLoader(app, "11", verifies::set);
		waitFor("verifies", () -> verifies.get() != null);
		// Results are keyed first by room, then by reader.
		assertEquals(12, verifies.get().get("11").get("1002").getLastIdx());
		assertEquals(5, verifies.get().get("11").get("1003").getLastIdx());
		// The delete runs after the loader has answered, so the count is polled: three rows minus
		// the lower 1002 row leaves 2.
		waitFor("the lower row deleted", () -> count(TalkSettings.Verifies.CONTENT_URI_VERIFIES) == 2);
	}

	private int count(android.net.Uri uri) {
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
