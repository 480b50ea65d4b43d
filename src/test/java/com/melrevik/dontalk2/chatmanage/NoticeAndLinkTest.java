/*
 * Checks two room features. A notice posted by a member appears in the banner above the chats,
 * switches from short to long mode on a tap and is stored as the room's announce talk. A web
 * address in a chat gets the linked page's title shown under it. The link case runs a local JDK
 * HttpServer so that the page the app fetches is known exactly.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.tools.ChatroomAnnounceView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class NoticeAndLinkTest extends ChatTest {

	@Test
	public void aNoticeAMemberPostsShowsAboveTheChatsAndOpensInFullOnATap() throws Exception {
		Phone hana = phone("1101");
		MainMenuActivity home = startApp("pia@chat.example", "piapass1");
		String roomIdx = roomWith("1101");
		ChatRoomActivity room = openRoom(home, roomIdx);
		View banner = room.findViewById(R.id.fl_dontalk_chatroom_announce);

		// The notice travels as an "announce" chat whose data map is itself a text chat with its
		// own sender.
		hana.send(roomIdx, "", Map.of("type", "announce", "data", Map.of("type", "text", "text", "Picnic at 7", "sender", "1101")));
		waitFor("the notice", () -> texts(banner).contains("Picnic at 7"));
		// The banner shows the poster's name followed by a space, hence the trailing space in
		// "Hana ".
		assertTrue(texts(banner).contains("Hana "));
		assertEquals(ChatroomAnnounceView.CHATROOM_ANNOUNCE_MODE_SHORT, room.mAnnounceView.getAnnounceMode());
		click(room.mAnnounceView);
		assertEquals(ChatroomAnnounceView.CHATROOM_ANNOUNCE_MODE_LONG, room.mAnnounceView.getAnnounceMode());
		assertEquals("Picnic at 7", ChatRoomsManager.inst(app).getRoomInfo(roomIdx).getAnnounceTalk().getMessage());
	}

	@Test
	public void aWebAddressInAChatGetsThePagesTitleUnderIt() throws Exception {
		// Port 0 lets the system pick a free port, which is read back later through
		// getAddress().getPort().
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/picnic", ex -> {
			// The page has both an og:title and a title; the expected text below uses the
			// og:title, with the host on the next line.
			byte[] page = "<html><head><meta property=\"og:title\" content=\"Picnic in the park\"><title>Park</title></head><body>map</body></html>"
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		web.start();
		try {
			Phone hana = phone("1101");
			MainMenuActivity home = startApp("ray@chat.example", "raypass1");
			String roomIdx = roomWith("1101");
			ChatRoomActivity room = openRoom(home, roomIdx);

			hana.send(roomIdx, "see http://127.0.0.1:" + web.getAddress().getPort() + "/picnic");
			waitFor("the page's title under the chat", () -> texts(room.mListView).contains("Picnic in the park\n127.0.0.1"));
		} finally {
			web.stop(0);
		}
	}
}
