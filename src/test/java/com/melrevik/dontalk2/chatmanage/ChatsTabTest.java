package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melrevik.dontalk2.DontalkSimpleTextEditActivity;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ChatsTabTest extends ChatTest {

	/**
	 * Row titles in list order. Rows without a title view, such as the favourite heading, are
	 * skipped.
	 */
	static List<String> titles(View list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			View title = ((ViewGroup) list).getChildAt(i).findViewById(R.id.tv_dontalk_chatting_row_title);
			if (title != null) out.add(((TextView) title).getText().toString());
		}
		return out;
	}

	static View row(View list, String title) {
		// The title must be shown. The climb goes from its text up to the row root rl_content.
		View v = find(list, title);
		while (v.getId() != R.id.rl_content) v = (View) v.getParent();
		return v;
	}

	@Test
	public void chatsAreSortedSearchedOpenedAndManagedByLongPress() throws Exception {
		Phone hana = phone("1101"), tae = phone("1102"), yuri = phone("1103");
		MainMenuActivity home = startApp("ara@chat.example", "arapass1");
		String hanaRoom = roomWith("1101"), taeRoom = roomWith("1102"), yuriRoom = roomWith("1103");
		click(home.findViewById(R.id.ll_dontalk_main_activity_tab_chats));
		View list = home.findViewById(R.id.lvRooms);

		// the last message first
		tae.send(taeRoom, "from tae");
		waitFor("Tae's chat", () -> texts(list).contains("from tae"));
		yuri.send(yuriRoom, "from yuri");
		waitFor("Yuri's chat", () -> texts(list).contains("from yuri"));
		hana.send(hanaRoom, "from hana");
		waitFor("Hana's chat", () -> texts(list).contains("from hana"));
		waitFor("order", () -> titles(list).equals(List.of("Hana", "Yuri", "Tae")));

		// search by name
		EditText search = ((View) list.getParent()).findViewById(R.id.et_dontalk_list_search);
		// "yu" finds "Yuri", so the search ignores case.
		search.setText("yu");
		waitFor("found", () -> titles(list).equals(List.of("Yuri")));
		// An empty search lists all three rooms again.
		search.setText("");
		waitFor("all again", () -> titles(list).size() == 3);

		// long press: favourite comes first, under its heading
		longClick(row(list, "Tae"));
		click(home.findViewById(R.id.ll_dontalk_chattingroom_menu_view_favorite));
		// Only Tae moves. The other two keep their last-message order.
		waitFor("favourite first", () -> titles(list).equals(List.of("Tae", "Hana", "Yuri")));
		// The heading's text is in the list but not in titles().
		assertTrue(texts(list).contains(home.getString(R.string.favorite)));
		assertTrue(ChatRoomsManager.inst(app).getRoomInfo(taeRoom).getRoomFavorite());
		settle(); // the server's answer refreshes the list, which closes any menu open then

		// alarm off
		longClick(row(list, "Tae"));
		click(home.findViewById(R.id.ll_dontalk_chattingroom_menu_view_alarm));
		waitFor("alarm off", () -> !ChatRoomsManager.inst(app).getRoomInfo(taeRoom).getRoomAlarm()
				&& ((View) row(list, "Tae").getParent()).findViewById(R.id.iv_dontalk_chatting_row_alarm_off).getVisibility() == View.VISIBLE);
		settle();

		// rename (a name only I see)
		longClick(row(list, "Tae"));
		click(home.findViewById(R.id.ll_dontalk_chattingroom_menu_view_name_edit));
		// Waits until the rename screen is queued before taking it.
		waitFor("rename screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		DontalkSimpleTextEditActivity edit = next(home, DontalkSimpleTextEditActivity.class);
		((EditText) edit.findViewById(R.id.et_dontalk_simple_edit_view_edit)).setText("Tae team");
		click(edit.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		waitFor("renamed", edit::isFinishing);
		// The rename reaches the list only once the result is handed back to the main screen.
		returnResult(home, edit);
		waitFor("new name", () -> titles(list).contains("Tae team"));

		// leave: confirmed, gone from the list; Tae hears that Ara left
		longClick(row(list, "Tae team"));
		click(home.findViewById(R.id.ll_dontalk_chattingroom_menu_view_exit));
		waitFor("confirm", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.chatting_exit_ok));
		waitFor("left", () -> titles(list).equals(List.of("Hana", "Yuri")));
		// Leaving removes the room from the manager, not just from the list.
		assertEquals(null, ChatRoomsManager.inst(app).getRoomInfo(taeRoom));
		waitFor("Tae hears it", () -> {
			synchronized (tae.heard) {
				// Tae's phone must get a chat of type "out" from sender 1110.
				return tae.heard.stream().anyMatch(c -> "out".equals(c.get("type")) && "1110".equals(c.get("sender")));
			}
		});

		// a tap opens the room
		tapText(list, "Yuri");
		ChatRoomActivity room = next(home, ChatRoomActivity.class);
		assertEquals(yuriRoom, room.getChatRoomIdx());
		assertTrue(texts(room.mListView).contains("from yuri"));
		// Only the tapped room's chats are shown.
		assertFalse(texts(room.mListView).contains("from hana"));
	}

	@Test
	public void roomsOpenedByNonFriendsShowTheirNames() throws Exception {
		// Bora, no friend of Chae's, opens a room with her and writes before Chae's phone signs in
		Phone bora = phone("1150");
		// The room is made through the API alone, with no app screens involved.
		String boraRoom = bora.openRoom("bora@chat.example", "borapass1", "1151");
		bora.send(boraRoom, "from Bora");
		// Stored before Chae signs in, so the room reaches the app through the sign-in fetch.
		waitFor("stored", () -> bora.heardText("from Bora") != null);
		MainMenuActivity home = startApp("chae@chat.example", "chaepass1");
		click(home.findViewById(R.id.ll_dontalk_main_activity_tab_chats));
		View list = home.findViewById(R.id.lvRooms);
		waitFor("the room under Bora's name", () -> titles(list).contains("Bora"));
		ChatRoomActivity room = openRoom(home, boraRoom);
		assertEquals("Bora", ((TextView) room.findViewById(R.id.tv_dontalk_title_bar_text)).getText().toString());
		waitFor("her name on her chat", () -> texts(room.mListView).containsAll(List.of("Bora", "from Bora")));
		room.finish();

		// Dari, no friend either, opens one while Chae's phone is open: her first chat brings the room
		Phone dari = phone("1152");
		String dariRoom = dari.openRoom("dari@chat.example", "daripass1", "1151");
		dari.send(dariRoom, "from Dari");
		waitFor("the new room under Dari's name", () -> titles(list).contains("Dari"));
		TextView badge = home.findViewById(R.id.tv_dontalk_main_activity_tab_chats_badge);
		// Bora's chat is no longer unread because her room was opened.
		assertEquals("her first chat counts once", "1", badge.getText().toString());
		dari.send(dariRoom, "again");
		waitFor("her second chat counts", () -> "2".equals(badge.getText().toString()));
		tapText(list, "Dari");
		ChatRoomActivity second = next(home, ChatRoomActivity.class);
		waitFor("her name on her chat", () -> texts(second.mListView).containsAll(List.of("Dari", "from Dari")));
	}
}
