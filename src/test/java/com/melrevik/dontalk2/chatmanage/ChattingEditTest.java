/*
 * Leaves two of three rooms at once from the Chats tab's edit screen. It checks that those rooms
 * are gone from the list and from ChatRoomsManager while the third stays, and that the other
 * member of each left room hears an "out" chat. Rooms with 1101, 1102 and 1103 are made first, but
 * only 1101 and 1102 have phones.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.melrevik.dontalk2.ChattingEditActivity;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class ChattingEditTest extends ChatTest {

	@Test
	public void severalRoomsAreLeftAtOnce() throws Exception {
		Phone hana = phone("1101"), tae = phone("1102");
		MainMenuActivity home = startApp("dan@chat.example", "danpass1");
		String hanaRoom = roomWith("1101"), taeRoom = roomWith("1102"), yuriRoom = roomWith("1103");

		// Chats tab, "edit": every room with a select mark
		click(home.findViewById(R.id.ll_dontalk_main_activity_tab_chats));
		waitFor("the three rooms on the Chats tab", () -> ChatsTabTest.titles(home.findViewById(R.id.lvRooms)).size() == 3);
		// The title bar menu opens the edit screen.
		click(home.findViewById(R.id.v_dontalk_main_activity_title_menu));
		ChattingEditActivity edit = next(home, ChattingEditActivity.class);
		View list = edit.findViewById(R.id.lvRooms);
		waitFor("rooms", () -> ChatsTabTest.titles(list).size() == 3);

		// Tapping a title selects that room; Yuri's room stays unselected.
		tapText(list, "Hana");
		tapText(list, "Tae");
		click(edit.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), edit.getString(R.string.chatting_exit_ok));

		waitFor("left two", () -> ChatsTabTest.titles(list).equals(List.of("Yuri")));
		assertEquals(null, ChatRoomsManager.inst(app).getRoomInfo(hanaRoom));
		assertEquals(null, ChatRoomsManager.inst(app).getRoomInfo(taeRoom));
		assertNotNull(ChatRoomsManager.inst(app).getRoomInfo(yuriRoom));
		for (Phone p : List.of(hana, tae)) {
			waitFor("they hear it", () -> {
				synchronized (p.heard) {
					// Each phone must get an "out" chat whose sender is "1113".
					return p.heard.stream().anyMatch(c -> "out".equals(c.get("type")) && "1113".equals(c.get("sender")));
				}
			});
		}
	}
}
