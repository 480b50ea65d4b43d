/*
 * Checks two delivery rules with the MQTT phones of Hana (1101) and Tae (1102). Chats sent while
 * the app's process is stopped are fetched after a restart, in order, and counted as unread. A
 * whisper with a receiver reaches only that receiver, and a chat re-sent with the same ckey is
 * kept once. Whether the server stored a chat is judged by the echo each phone hears on its own
 * topic.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;

import org.junit.Test;

import java.util.Map;

public class ChatRulesTest extends ChatTest {

	@Test
	public void chatsSentWhileTheAppWasClosedAreFetchedInOrderAndCountedAfterARestart() throws Exception {
		Phone hana = phone("1101");
		startApp("oh@chat.example", "ohpass1");
		String roomIdx = roomWith("1101");

		// the app's process ends; Hana writes twice meanwhile
		stopApp();
		String one = "while away " + System.nanoTime(), two = "and again " + System.nanoTime();
		hana.send(roomIdx, one);
		hana.send(roomIdx, two);
		waitFor("both stored on the server", () -> hana.heardText(one) != null && hana.heardText(two) != null);

		MainMenuActivity home = restartApp();
		// Read once; the unread counts below come from this same object, both after the fetch and
		// after the room opens.
		RoomInfo room = ChatRoomsManager.inst(app).getRoomInfo(roomIdx);
		waitFor("fetched", () -> ChatRoomsManager.inst(app).findChatInChatsWithCkey(app, roomIdx, (String) hana.heardText(two).get("ckey"), "1101") != null);
		// At least 2, since both missed chats are unread.
		assertTrue(room.getUnReadCount() >= 2);
		click(home.findViewById(R.id.ll_dontalk_main_activity_tab_chats));
		waitFor("the last one listed", () -> texts(home.findViewById(R.id.lvRooms)).contains(two));
		assertEquals(String.valueOf(ChatRoomsManager.inst(app).sumOfNoReadCountForAllRooms(app)),
				((TextView) home.findViewById(R.id.tv_dontalk_main_activity_tab_chats_badge)).getText().toString());
		ChatRoomActivity open = openRoom(home, roomIdx);
		String shown = String.join("\n", texts(open.mListView));
		// indexOf(two) is -1 if the second chat is missing, so the check fails then as well as
		// when the order is reversed.
		assertTrue(shown.indexOf(one) >= 0 && shown.indexOf(one) < shown.indexOf(two));
		assertEquals(0, room.getUnReadCount());
	}

	@Test
	public void aWhisperReachesOnlyItsReceiverAndAChatSentTwiceIsKeptOnce() throws Exception {
		Phone hana = phone("1101"), tae = phone("1102");
		MainMenuActivity home = startApp("oh@chat.example", "ohpass1");
		String roomIdx = roomWith("1101", "1102");
		ChatRoomActivity room = openRoom(home, roomIdx);

		String secret = "only for Tae " + System.nanoTime();
		hana.send(roomIdx, secret, Map.of("receiver", "1102"));
		String open = "for all " + System.nanoTime();
		hana.send(roomIdx, open);
		// The open chat was sent after the whisper, so once it shows, the whisper would already be
		// showing if it had come here.
		waitFor("the next chat here", () -> texts(room.mListView).contains(open));
		waitFor("Tae hears the whisper", () -> tae.heardText(secret) != null);
		assertFalse(texts(room.mListView).contains(secret));
		// The ckey from Tae's copy finds nothing in this app's store.
		assertNull(ChatRoomsManager.inst(app).findChatInChatsWithCkey(app, roomIdx, (String) tae.heardText(secret).get("ckey"), "1101"));

		// a phone that re-sends an unconfirmed chat (same key) gets the stored one back; no second copy
		String ckey = "1101_again_" + System.nanoTime(), once = "once " + ckey;
		hana.send(roomIdx, once, Map.of("ckey", ckey));
		waitFor("stored", () -> hana.heardText(once) != null);
		long idx = ((Number) hana.heardText(once).get("idx")).longValue();
		// Clearing makes heardText find the echo of the second send, not the first.
		hana.heard.clear();
		hana.send(roomIdx, once, Map.of("ckey", ckey));
		waitFor("echoed", () -> hana.heardText(once) != null);
		// The same idx means the server handed back the stored chat.
		assertEquals(idx, ((Number) hana.heardText(once).get("idx")).longValue());
		waitFor("shown", () -> texts(room.mListView).contains(once));
		assertEquals(1, texts(room.mListView).stream().filter(once::equals).count());
	}
}
