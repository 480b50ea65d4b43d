/*
 * Covers three kinds of chat bubble. A pung can be opened once in PungMessageActivity and then
 * shows as expired. A time capsule stays locked until its time and is then delivered open. A long
 * message is cut in the list and shown in full, with a copy action, in
 * ChatRoomMessageDetailActivity. The test also sends a capsule and checks that the time picked in
 * CapsuleTimeSettingActivity rides on the next chat and is then cleared.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.PungMessageActivity;
import com.melrevik.dontalk2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class PungCapsuleTest extends ChatTest {

	/**
	 * Null until openRoomWithHana runs; each test calls it before using these fields.
	 */
	Phone hana;
	ChatRoomActivity room;
	String roomIdx;

	void openRoomWithHana() throws Exception {
		hana = phone("1101");
		MainMenuActivity home = startApp("kyu@chat.example", "kyupass1");
		roomIdx = roomWith("1101");
		room = openRoom(home, roomIdx);
	}

	/**
	 * True only when a chat with this text was heard and it carries a non-null value under key.
	 * waitFor keeps polling while the chat has not arrived or arrived without that value.
	 */
	static boolean heardWith(Phone p, String text, String key) {
		Map<String, Object> c = p.heardText(text);
		return c != null && c.get(key) != null;
	}

	@Test
	public void aPungIsSeenOnceThenItIsGoneAndTheSenderHearsItWasOpened() throws Exception {
		openRoomWithHana();
		String secret = "secret " + System.nanoTime();
		// The "pung" value 2 appears in the closed bubble through the format argument of
		// chats_room_pung.
		hana.send(roomIdx, secret, Map.of("pung", "2"));
		String closed = room.getString(R.string.chats_room_pung, 2);
		waitFor("the pung bubble", () -> find(room.mListView, closed) != null);
		// While the pung is closed, its text must not appear anywhere in the list.
		assertFalse(texts(room.mListView).contains(secret));

		tapText(room.mListView, closed);
		PungMessageActivity pung = next(room, PungMessageActivity.class);
		assertTrue(texts(pung.getWindow().getDecorView()).contains(secret));
		waitFor("Hana hears it was opened", () -> {
			synchronized (hana.heard) {
				return hana.heard.stream().anyMatch(c -> "pungOpen".equals(c.get("type")));
			}
		});
		// The pung screen finishes on its own; the test only waits for that, then hands the
		// screen's result back to the room.
		waitFor("it runs out", pung::isFinishing);
		returnResult(room, pung);
		waitFor("gone", () -> texts(room.mListView).contains(room.getString(R.string.chats_room_pung_expired)));

		// a tap on the gone pung opens nothing
		tapText(room.mListView, room.getString(R.string.chats_room_pung_expired));
		// getNextStartedActivity gives null when nothing was started, which is what a tap on an
		// expired pung should produce.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aCapsuleStaysClosedUntilItsTimeAndOneIsSentWithTheChosenTime() throws Exception {
		openRoomWithHana();
		// The capsule time is written as 14 digits, yyyyMMddHHmmss, in GMT+9. The 3 s offset keeps
		// the capsule locked for the first tap but lets it open within the wait.
		SimpleDateFormat kst = new SimpleDateFormat("yyyyMMddHHmmss");
		kst.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
		String inside = "inside " + System.nanoTime();
		hana.send(roomIdx, inside, Map.of("timeCapsule", kst.format(new Date(System.currentTimeMillis() + 3000))));
		String locked = "(" + room.getString(R.string.dontalk_capsule_detail_title) + ")";
		waitFor("the closed capsule", () -> find(room.mListView, locked) != null);
		tapText(room.mListView, locked);
		// A locked capsule opens no screen; it only shows a toast saying when it opens.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This capsule opens at"));

		// at its time the server brings it again, open
		waitFor("the opened capsule", () -> find(room.mListView, inside) != null);
		tapText(room.mListView, inside);
		CapsuleMessageActivity open = next(room, CapsuleMessageActivity.class);
		assertTrue(texts(open.getWindow().getDecorView()).contains(inside));

		// sending one: the time is picked, the next chat carries it
		click(room.findViewById(R.id.tv_dontalk_chatroom_plus));
		click(room.findViewById(R.id.tv_dontalk_chatroom_attach_capsule));
		CapsuleTimeSettingActivity time = next(room, CapsuleTimeSettingActivity.class);
		click(time.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		returnResult(room, time);
		// The capsule time label shows while a time is set and goes GONE once the chat carrying
		// that time is sent.
		assertEquals(View.VISIBLE, room.findViewById(R.id.tv_dontalk_chatroom_capsule_time).getVisibility());
		((EditText) room.findViewById(R.id.et_dontalk_chatroom_input)).setText("later");
		click(room.findViewById(R.id.tv_dontalk_chatroom_send));
		waitFor("Hana hears a capsule", () -> heardWith(hana, "later", "timeCapsule"));
		// 14 digits, the same shape as the yyyyMMddHHmmss time sent for the received capsule.
		assertTrue(hana.heardText("later").get("timeCapsule").toString().matches("\\d{14}"));
		assertEquals(View.GONE, room.findViewById(R.id.tv_dontalk_chatroom_capsule_time).getVisibility());
	}

	@Test
	public void aLongMessageIsShownInFullAndCopied() throws Exception {
		openRoomWithHana();
		// "abcdefghij" repeated 60 times adds 600 characters, so the text is well over 500 and the
		// list shows only its first 500 characters followed by "…".
		String longText = "long " + System.nanoTime() + " " + "abcdefghij".repeat(60);
		hana.send(roomIdx, longText);
		waitFor("the cut message", () -> find(room.mListView, longText.substring(0, 500) + "…") != null);
		View bubble = find(room.mListView, longText.substring(0, 500) + "…");
		// The show-all button sits in the bubble's parent view, not inside the text view that was
		// found.
		click(((View) bubble.getParent()).findViewById(R.id.tv_dontalk_chatroom_talk_item_show_all));
		ChatRoomMessageDetailActivity detail = next(room, ChatRoomMessageDetailActivity.class);
		View full = find(detail.getWindow().getDecorView(), longText);
		longClick(full);
		tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), detail.getString(R.string.copy));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(longText, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
