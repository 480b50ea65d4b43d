/*
 * Drives the vote feature end to end for one signed-in account, with a second member's phone in
 * the same room. It opens the room's drawer, makes a two-item vote, checks that pasted line breaks
 * are dropped, and waits for the other member to receive the vote as a chat. It then casts a vote
 * in the detail screen, opens the voters of the chosen item, and returns to the list, which must
 * show the vote with one participant. Each step waits on a visible change before the next one
 * acts, so the steps only work in this order.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.VoteInfo;
import com.melrevik.dontalk2.vote.VoteDetailActivity;
import com.melrevik.dontalk2.vote.VoteListActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VoteTest extends ChatTest {

	/**
	 * Collects every EditText under v depth first, in child order, and appends each to out; it
	 * returns that same list. The vote form's item fields are found this way, so items.get(0) and
	 * items.get(1) are the first two fields in layout order. A view that is neither an EditText
	 * nor a ViewGroup adds nothing.
	 */
	static List<EditText> edits(View v, List<EditText> out) {
		if (v instanceof EditText) out.add((EditText) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	@Test
	public void aVoteIsMadeCastListedAndItsVotersShown() throws Exception {
		// The second member's phone; its heardText later returns the chat it received for the
		// vote.
		Phone hana = phone("1101");
		MainMenuActivity home = startApp("bin@chat.example", "binpass1");
		String roomIdx = roomWith("1101");
		ChatRoomActivity room = openRoom(home, roomIdx);

		// drawer, votes: make one with two items
		click(room.findViewById(R.id.view_dontalk_chatroom_title_menu));
		click(room.findViewById(R.id.ll_dontalk_chatroom_right_menu_vote));
		VoteListActivity list = next(room, VoteListActivity.class);
		// The make button is clicked only after the progress bar is no longer VISIBLE, that is,
		// once the list has loaded.
		waitFor("the list", () -> list.findViewById(R.id.custom_progressbar).getVisibility() != View.VISIBLE);
		click(list.findViewById(R.id.tv_dongwon_vote_list_empty_make));
		// The nanoTime remainder, 0 to 99999, makes the title differ between runs, so the later
		// lookups by title find this run's vote and not an older one.
		String title = "Lunch " + System.nanoTime() % 100000;
		// pasted with line breaks, the title and an item keep none
		EditText titleEdit = list.findViewById(R.id.et_dongwon_vote_generate_title);
		// The value is read back from the field, so the assertion checks the field's own filtering
		// rather than the string that was set.
		titleEdit.setText(title + "\n\n\n");
		assertEquals(title, titleEdit.getText().toString());
		List<EditText> items = edits(list.findViewById(R.id.ll_dongwon_vote_generate_item_layout), new ArrayList<>());
		items.get(0).setText("Noodles\n\n\n");
		assertEquals("Noodles", items.get(0).getText().toString());
		// Both fields are set again to plain values before saving, so the saved title is exactly
		// the string searched for later.
		titleEdit.setText(title);
		items.get(0).setText("Noodles");
		items.get(1).setText("Rice");
		click(list.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		// Saving counts as done once any activity start is queued; peek leaves it there so next()
		// can take the detail screen below.
		waitFor("made", () -> shadowOf(app).peekNextStartedActivity() != null);

		// Hana hears the vote in the room; it shows in the room too
		waitFor("Hana hears the vote", () -> hana.heardText(title) != null);
		// The received chat is a map whose type must be "vote", not plain text.
		Map<String, Object> chat = hana.heardText(title);
		assertEquals("vote", chat.get("type"));
		// The room row reads the localized vote label in parentheses, then a space and the title:
		// with label L and title T it is "(L) T".
		waitFor("the vote in the room", () -> texts(room.mListView).contains("(" + room.getString(R.string.dongwon_vote) + ") " + title));

		// the detail: cast a vote for Rice
		VoteDetailActivity detail = next(list, VoteDetailActivity.class);
		waitFor("the vote", () -> find(detail.getWindow().getDecorView(), "Rice") != null);
		// The left button is pressed before an item is tapped in the voting container, which is a
		// different container from the results one tapped later.
		click(detail.findViewById(R.id.tv_vote_detail_left_btn));
		tapText(detail.findViewById(R.id.ll_vote_do_vote_item_container), "Rice");
		click(detail.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		// The vote is counted once the re-vote label appears; the participant line is then
		// compared with the same format resource filled with 1.
		waitFor("counted", () -> find(detail.getWindow().getDecorView(), detail.getString(R.string.dongwon_vote_do_revote)) != null);
		assertTrue(texts(detail.getWindow().getDecorView()).contains(String.format(detail.getString(R.string.dongwon_vote_participant_format), 1)));

		// voters of Rice: me
		tapText(detail.findViewById(R.id.ll_vote_detail_item_container), "Rice");
		ListView voters = detail.findViewById(R.id.lv_vote_user_list);
		waitFor("voters", () -> find(voters, "Bin") != null);
		// The adapter is kept so the wait below passes only when a new adapter replaces it,
		// meaning the voters' profiles were read again after the first list was shown.
		Object shown = voters.getAdapter();
		waitFor("the voters' profiles read again", () -> voters.getAdapter() != shown);

		// back to the list, which reads the votes again
		detail.getSupportFragmentManager().popBackStackImmediate();
		click(detail.findViewById(R.id.view_dontalk_title_bar_back));
		returnResult(list, detail);
		ListView votes = list.findViewById(R.id.lv_dongwon_vote_list);
		// Checks every row for a VoteInfo with this run's title and exactly one participant; rows
		// of any other type are skipped.
		waitFor("listed", () -> {
			for (int i = 0; i < votes.getCount(); i++) {
				Object item = votes.getItemAtPosition(i);
				if (item instanceof VoteInfo && title.equals(((VoteInfo) item).getTitle()) && ((VoteInfo) item).getTotalParticipateNumber() == 1) return true;
			}
			return false;
		});
	}
}
