/*
 * Creates a group room from the Chats tab: two friends are picked in FriendSelectActivity, the
 * selection goes back to the main screen, and the test checks the ChatRoomActivity that opens. The
 * checks cover the group flag, the member idx list, the title, the member count, the empty-room
 * view and that ChatRoomsManager holds the new room as current.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.melrevik.dontalk2.FriendSelectActivity;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;

import org.junit.Test;

import java.util.List;
import java.util.Set;

public class MakeRoomTest extends ChatTest {

	@Test
	public void aGroupRoomIsMadeWithTwoFriendsAndOpened() throws Exception {
		MainMenuActivity home = startApp("eun@chat.example", "eunpass1");
		click(home.findViewById(R.id.ll_dontalk_main_activity_tab_chats));
		click(home.findViewById(R.id.v_dontalk_main_activity_title_friend_invite));
		FriendSelectActivity select = next(home, FriendSelectActivity.class);
		tapText(select.getWindow().getDecorView(), "Yuri");
		tapText(select.getWindow().getDecorView(), "Dami");
		click(select.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		returnResult(home, select);
		waitFor("the room opens", () -> shadowOf(app).peekNextStartedActivity() != null);
		ChatRoomActivity room = next(home, ChatRoomActivity.class);

		RoomInfo info = room.roominfo;
		assertTrue(info.isGroupRoom());
		// The list is sorted before the comparison because the order of member idxs is not fixed.
		// Three idxs are expected, the two picked friends plus a third, which matches the count of
		// 3 below.
		assertEquals(List.of("1103", "1104", "1114"), info.getUsersidxFromName().stream().sorted().toList());
		String title = ((TextView) room.findViewById(R.id.tv_dontalk_title_bar_text)).getText().toString();
		// Compared as sets, so either name order in the comma-joined title passes.
		assertEquals(Set.of("Yuri", "Dami"), Set.of(title.split(", ")));
		assertEquals("3", ((TextView) room.findViewById(R.id.tv_dontalk_chatroom_title_count)).getText().toString());
		assertEquals(View.VISIBLE, room.findViewById(R.id.tv_dontalk_chatroom_empty).getVisibility());
		assertEquals(room, ChatRoomsManager.inst(app).curChatRoom);
	}
}
