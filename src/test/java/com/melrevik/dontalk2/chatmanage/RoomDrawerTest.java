/*
 * Exercises the room's right-side drawer in a three-member room: the member list and its profile
 * popup, the alarm and favourite toggles, inviting a fourth member, the album, vote and settings
 * entries, and leaving the room. drawer opens the menu and returns it, and started consumes the
 * next started activity intent and checks its class. The menu is reopened before each entry
 * because following an entry leaves it closed. The last part checks that the room is finished,
 * removed from ChatRoomsManager and announced to the others as an "out" chat.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melrevik.dontalk2.FriendSelectActivity;
import com.melrevik.dontalk2.GalleryActivity;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.popupfragments.MyProfilePopupFragment;
import com.melrevik.dontalk2.vote.VoteListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RoomDrawerTest extends ChatTest {

	/**
	 * Asserts that the menu is VISIBLE before returning it, so a title-menu click that fails to
	 * open the drawer stops the test here.
	 */
	View drawer(ChatRoomActivity room) {
		click(room.findViewById(R.id.view_dontalk_chatroom_title_menu));
		View menu = room.findViewById(R.id.rl_dontalk_chatroom_right_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		return menu;
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call checks a different
	 * started activity; a null intent fails with NullPointerException.
	 */
	Intent started(Class<?> cls) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void theDrawerShowsMembersInvitesTogglesOpensItsScreensAndLeaves() throws Exception {
		Phone hana = phone("1101"), yuri = phone("1103");
		MainMenuActivity home = startApp("ian@chat.example", "ianpass1");
		String roomIdx = roomWith("1101", "1102");
		ChatRoomActivity room = openRoom(home, roomIdx);

		// members; a tap shows the member's profile
		View menu = drawer(room);
		waitFor("members", () -> find(menu, "Hana") != null && find(menu, "Tae") != null);
		tapText(menu, "Hana");
		// The popup is found among the fragment manager's fragments and then popped, so later
		// clicks reach the drawer again.
		assertTrue(room.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MyProfilePopupFragment));
		room.getSupportFragmentManager().popBackStackImmediate();

		// alarm off, favourite on
		click(menu.findViewById(R.id.ll_dontalk_chatroom_right_menu_alarm_setting_container));
		// The alarm is expected to be on beforehand, so one click turns it off; favourite goes the
		// other way, from off to on.
		waitFor("alarm off", () -> !room.roominfo.getRoomAlarm());
		click(menu.findViewById(R.id.ll_dontalk_chatroom_right_menu_alarm_favorite_container));
		waitFor("favourite", () -> room.roominfo.getRoomFavorite());

		// invite Yuri: she joins, everyone hears it, the room shows four
		click(menu.findViewById(R.id.ll_dontalk_chatroom_right_menu_grid_header_invite));
		// Choosing invite closes the drawer before FriendSelectActivity opens.
		assertEquals(View.GONE, menu.getVisibility());
		FriendSelectActivity select = next(room, FriendSelectActivity.class);
		tapText(select.getWindow().getDecorView(), "Yuri");
		click(select.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		returnResult(room, select);
		waitFor("Yuri hears she was invited", () -> {
			synchronized (yuri.heard) {
				return yuri.heard.stream().anyMatch(c -> "invite".equals(c.get("type")));
			}
		});
		// Three members before the invite plus the invited one give 4.
		waitFor("four in the room", () -> "4".equals(((TextView) room.findViewById(R.id.tv_dontalk_chatroom_title_count)).getText().toString()));
		waitFor("the notice", () -> texts(room.mListView).contains("Ian invited Yuri."));

		// album, votes and settings open their screens
		drawer(room);
		click(menu.findViewById(R.id.ll_dontalk_chatroom_right_menu_album));
		waitFor("album", () -> shadowOf(app).peekNextStartedActivity() != null);
		// The album opens GalleryActivity with gallery_type 2; the default 0 in getIntExtra means
		// a missing extra fails the check.
		assertEquals(2, started(GalleryActivity.class).getIntExtra("gallery_type", 0));
		drawer(room);
		click(menu.findViewById(R.id.ll_dontalk_chatroom_right_menu_vote));
		assertEquals(roomIdx, started(VoteListActivity.class).getStringExtra("roomIdx"));
		drawer(room);
		click(menu.findViewById(R.id.ll_dontalk_chatroom_right_menu_settings));
		assertEquals(roomIdx, started(ChatRoomSettingsActivity.class).getStringExtra("roomidx"));
		// Settings is started for a result with REQUEST_ROOM_SETTINGS, so the room gets control
		// back when settings closes.
		assertEquals(ChatRoomActivity.REQUEST_ROOM_SETTINGS, shadowOf(room).getNextStartedActivityForResult().requestCode);

		// leave: confirmed, the room closes and is gone; the others hear it
		drawer(room);
		click(menu.findViewById(R.id.ll_dontalk_chatroom_right_menu_exit));
		tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), room.getString(R.string.ok));
		waitFor("closed", room::isFinishing);
		// After leaving, the manager has no room info for this idx, and the finished room is no
		// longer its current room.
		assertNull(ChatRoomsManager.inst(app).getRoomInfo(roomIdx));
		assertFalse(room == ChatRoomsManager.inst(app).curChatRoom);
		waitFor("Hana hears it", () -> {
			synchronized (hana.heard) {
				// 1117 is the sender idx of the signed-in account in the "out" chat the others
				// hear.
				return hana.heard.stream().anyMatch(c -> "out".equals(c.get("type")) && "1117".equals(c.get("sender")));
			}
		});
	}
}
