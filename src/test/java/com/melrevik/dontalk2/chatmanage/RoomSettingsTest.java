/*
 * Runs the chat room settings screen through five steps: renaming the room, picking a background
 * colour, exporting a recovery file, deleting the room's chats on this device and importing them
 * back. settings reaches ChatRoomSettingsActivity through the drawer. Each child screen's result
 * is handed back with returnResult before the room is checked. close dismisses a dialog and idles
 * the main looper so the dismissal has finished before the next step.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melrevik.dontalk2.ChatroomBackgroundSelectActivity;
import com.melrevik.dontalk2.DontalkSimpleTextEditActivity;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class RoomSettingsTest extends ChatTest {

	ChatRoomSettingsActivity settings(ChatRoomActivity room) {
		// Opens the drawer first, because the settings entry is inside it and cannot be clicked
		// while the drawer is closed.
		click(room.findViewById(R.id.view_dontalk_chatroom_title_menu));
		click(room.findViewById(R.id.ll_dontalk_chatroom_right_menu_settings));
		return next(room, ChatRoomSettingsActivity.class);
	}

	static void close(Dialog d) {
		d.dismiss();
		// Idling the main looper runs the work the dismissal posted right away, instead of leaving
		// it pending when the next wait starts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void theRoomIsRenamedRecolouredExportedEmptiedAndImported() throws Exception {
		Phone hana = phone("1101");
		MainMenuActivity home = startApp("jae@chat.example", "jaepass1");
		String roomIdx = roomWith("1101");
		// Two chats are delivered before the room opens, so the room has history to export, delete
		// and restore.
		hana.send(roomIdx, "one");
		hana.send(roomIdx, "two");
		ChatRoomActivity room = openRoom(home, roomIdx);
		waitFor("the chats", () -> texts(room.mListView).contains("two"));

		// rename
		ChatRoomSettingsActivity settings = settings(room);
		click(settings.findViewById(R.id.ll_dontalk_chatroom_settings_roomname));
		DontalkSimpleTextEditActivity edit = next(settings, DontalkSimpleTextEditActivity.class);
		((EditText) edit.findViewById(R.id.et_dontalk_simple_edit_view_edit)).setText("Study");
		click(edit.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		returnResult(settings, edit);
		waitFor("renamed", () -> "Study".equals(((TextView) room.findViewById(R.id.tv_dontalk_title_bar_text)).getText().toString()));

		// background colour: picked, then the room redraws when settings closes
		click(settings.findViewById(R.id.ll_dontalk_chatroom_settings_background));
		tapText(dialog(), settings.getString(R.string.bg_color));
		ChatroomBackgroundSelectActivity colours = next(settings, ChatroomBackgroundSelectActivity.class);
		GridView grid = colours.findViewById(R.id.content_dontalk_chatroom_background_color_select);
		// The colour grid is expected to hold exactly three swatches; the third maps to the
		// #333333 checked below.
		waitFor("colours", () -> grid.getChildCount() == 3);
		click(grid.getChildAt(2));
		click(colours.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		returnResult(settings, colours);
		// The background change reaches the room only after settings is closed and its result
		// returned, which is why the check comes after the back click.
		click(settings.findViewById(R.id.view_dontalk_title_bar_back));
		returnResult(room, settings);
		assertEquals(Color.parseColor("#333333"), ((ColorDrawable) room.mRoot.getBackground()).getColor());

		// export for restore: a recovery file of this room
		ChatRoomSettingsActivity exported = settings(room);
		click(exported.findViewById(R.id.ll_dontalk_chatroom_settings_save));
		tapText(dialog(), exported.getString(R.string.chatting_export_to_recovery));
		waitFor("exported", () -> find(dialog(), exported.getString(R.string.dontalk_send)) != null);
		File[] files = ExportTalk.getExportFileDir(app).listFiles((d, name) -> name.startsWith("dontalk2_chats_recovery_"));
		// Exactly one file with the recovery prefix must be in the export directory; a file left
		// over from another run would make the count 2.
		assertEquals(1, files.length);
		close(ShadowDialog.getLatestDialog());
		// The restore entry becomes visible only once a recovery file exists.
		waitFor("restore offered", () -> exported.findViewById(R.id.ll_dontalk_chatroom_settings_restore).getVisibility() == View.VISIBLE);

		// delete this room's messages here
		click(exported.findViewById(R.id.ll_dontalk_chatroom_settings_delete));
		tapText(dialog(), exported.getString(R.string.ok));
		// Deleting finishes the settings screen at once; returnResult then lets the room clear its
		// list.
		assertTrue(exported.isFinishing());
		returnResult(room, exported);
		assertEquals(0, room.mChats.size());
		waitFor("Hana's echo", () -> hana.heardText("two") != null);
		// Looking up the second chat by its echoed ckey now gives null, so the chat was removed
		// from storage, not just hidden.
		assertTrue(ChatRoomsManager.inst(app).findChatInChatsWithCkey(app, roomIdx, (String) hana.heardText("two").get("ckey"), "1101") == null);

		// import the recovery file: the chats are back
		ChatRoomSettingsActivity again = settings(room);
		click(again.findViewById(R.id.ll_dontalk_chatroom_settings_restore));
		tapText(dialog(), again.getString(R.string.ok));
		waitFor("imported", () -> find(dialog(), again.getString(R.string.chatting_import_done_msg)) != null);
		// Both chats must be back in the list, which shows the import read the whole file.
		waitFor("shown again", () -> texts(room.mListView).contains("one") && texts(room.mListView).contains("two"));
	}
}
