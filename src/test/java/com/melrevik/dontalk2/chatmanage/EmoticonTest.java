/*
 * Checks the emoticon panel end to end: the panel opens, an emoticon code is inserted at the
 * cursor and sent, and the code is drawn as one image in both the sent bubble and the received
 * bubble. drawsEmoticon is the shared check that the test polls through waitFor.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;

import org.junit.Test;

public class EmoticonTest extends ChatTest {

	/**
	 * True only when the view found for text is a TextView whose text is Spanned and holds exactly
	 * one ImageSpan over its whole length. A plain String text, a missing view or two images all
	 * give false, so waitFor keeps polling.
	 */
	static boolean drawsEmoticon(View bubbles, String text) {
		View v = find(bubbles, text);
		if (!(v instanceof TextView) || !(((TextView) v).getText() instanceof Spanned)) return false;
		Spanned s = (Spanned) ((TextView) v).getText();
		return s.getSpans(0, s.length(), ImageSpan.class).length == 1;
	}

	@Test
	public void anEmoticonFromThePanelGoesAsItsCodeAndIsDrawnOnBothSides() throws Exception {
		Phone hana = phone("1101");
		MainMenuActivity home = startApp("hye@chat.example", "hyepass1");
		String roomIdx = roomWith("1101");
		ChatRoomActivity room = openRoom(home, roomIdx);

		click(room.findViewById(R.id.tv_dontalk_chatroom_emoticon));
		assertEquals(View.VISIBLE, room.findViewById(R.id.ll_dontalk_chatroom_emoticon_panel).getVisibility());
		GridView grid = room.findViewById(R.id.gv_dontalk_chatroom_emoticon_grid);
		waitFor("the emoticons", () -> grid.getChildCount() > 0);
		EditText input = room.findViewById(R.id.et_dontalk_chatroom_input);
		// The cursor is put at offset 3, right after "hi ", so the inserted code lands at the end
		// and the field reads "hi /smile/".
		input.setText("hi ");
		input.setSelection(3);
		click(grid.getChildAt(0));
		assertEquals("hi /smile/", input.getText().toString());
		click(room.findViewById(R.id.tv_dontalk_chatroom_send));
		waitFor("Hana hears the code", () -> hana.heardText("hi /smile/") != null);
		waitFor("drawn in my bubble", () -> drawsEmoticon(room.mListView, "hi /smile/"));

		hana.send(roomIdx, "/smile/ too");
		waitFor("drawn in Hana's bubble", () -> drawsEmoticon(room.mListView, "/smile/ too"));
		// The room is open when the reply arrives, so the unread count is expected to stay at
		// zero.
		assertTrue(room.roominfo.getUnReadCount() == 0);
	}
}
