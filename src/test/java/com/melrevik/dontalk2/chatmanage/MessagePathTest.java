/*
 * Follows one 1:1 conversation through the app. The room is made by picking a friend, and a text
 * goes out and takes the idx the server gives it. An answer arrives while the room is focused,
 * another arrives after the room is closed, and opening the room from the list clears the unread
 * count. Along the way the test checks the stored chat, the room list text, the Chats tab badge,
 * the BADGE_COUNT_UPDATE broadcast and the "verifyrecv" read mark heard on the other phone. Each
 * step depends on the state the one before leaves, so the steps cannot be reordered.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melrevik.dontalk2.FriendSelectActivity;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;

import org.junit.Test;

import java.util.Map;

public class MessagePathTest extends ChatTest {

	@Test
	public void aTextReachesTheOtherAccountAndItsAnswerIsStoredShownAndCounted() throws Exception {
		Phone hana = phone("1101");
		MainMenuActivity home = startApp("gyu@chat.example", "gyupass1");

		// Chats tab, "new chat": pick Hana, the 1:1 room opens
		click(home.findViewById(R.id.ll_dontalk_main_activity_tab_chats));
		click(home.findViewById(R.id.v_dontalk_main_activity_title_friend_invite));
		FriendSelectActivity select = next(home, FriendSelectActivity.class);
		tapText(select.getWindow().getDecorView(), "Hana");
		click(select.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		returnResult(home, select);
		waitFor("the room opens", () -> shadowOf(app).peekNextStartedActivity() != null);
		ChatRoomActivity room = next(home, ChatRoomActivity.class);
		String roomIdx = room.getChatRoomIdx();
		assertEquals("Hana", ((TextView) room.findViewById(R.id.tv_dontalk_title_bar_text)).getText().toString());

		// Gyu sends a text: Hana's phone hears it with its idx, Gyu's sending chat takes that idx
		String hello = "hello " + System.nanoTime();
		((TextView) room.findViewById(R.id.et_dontalk_chatroom_input)).setText(hello);
		click(room.findViewById(R.id.tv_dontalk_chatroom_send));
		waitFor("Hana hears it", () -> hana.heardText(hello) != null);
		Map<String, Object> heard = hana.heardText(hello);
		// 1115 is the idx of the signed-in account; the same value is expected as the sender of
		// the read mark at the end.
		assertEquals("1115", heard.get("sender"));
		long idx = ((Number) heard.get("idx")).longValue();
		// The chat counts as confirmed only when the last chat holds this text and the idx the
		// other phone heard, which shows the server's idx was written back to the sending chat.
		waitFor("the chat is confirmed", () -> room.mChats.size() > 0 && hello.equals(last(room).getMessage()) && last(room).getIdx() == idx);

		// Hana answers while the room is open and focused: shown, nothing unread
		room.onWindowFocusChanged(true);
		String answer = "answer " + System.nanoTime();
		hana.send(roomIdx, answer);
		waitFor("the answer is shown", () -> texts(room.mListView).contains(answer));
		assertEquals(0, ChatRoomsManager.inst(app).getRoomInfo(roomIdx).getUnReadCount());

		// back on the Chats tab, another chat from Hana: stored, unread 1, tab badge and app badge 1
		room.finish();
		// Both calls are needed so the manager no longer treats this room as open; otherwise the
		// next chat would be read at once and the count would stay 0.
		room.onRoomClosed(false);
		String more = "more " + System.nanoTime();
		hana.send(roomIdx, more);
		RoomInfo info = ChatRoomsManager.inst(app).getRoomInfo(roomIdx);
		waitFor("unread count", () -> info.getUnReadCount() == 1);
		waitFor("the list shows it", () -> texts(home.findViewById(R.id.lvRooms)).contains(more));
		assertEquals("1", ((TextView) home.findViewById(R.id.tv_dontalk_main_activity_tab_chats_badge)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.tv_dontalk_main_activity_tab_chats_badge).getVisibility());
		Intent badge = null;
		// The loop keeps the last matching broadcast, so the assertion sees the most recent badge
		// count, 1, and not an earlier one.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) badge = i;
		}
		assertNotNull(badge);
		assertEquals(1, badge.getIntExtra("badge_count", -1));
		waitFor("Hana's echo", () -> hana.heardText(more) != null);
		// Looking the chat up by the ckey echoed to the other phone shows the chat was stored, not
		// only shown.
		assertNotNull(ChatRoomsManager.inst(app).findChatInChatsWithCkey(app, roomIdx, (String) hana.heardText(more).get("ckey"), "1101"));

		// opening it from the list reads it: unread 0 here and on the server (Hana hears Gyu's read mark)
		tapText(home.findViewById(R.id.lvRooms), "Hana");
		ChatRoomActivity again = next(home, ChatRoomActivity.class);
		assertTrue(texts(again.mListView).contains(more));
		assertEquals(0, info.getUnReadCount());
		waitFor("read mark", () -> {
			synchronized (hana.heard) {
				return hana.heard.stream().anyMatch(c -> "verifyrecv".equals(c.get("type")) && "1115".equals(c.get("sender")));
			}
		});
	}
}
