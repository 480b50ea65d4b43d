/*
 * Checks the friend picker in two modes: started from the chats tab to open a new chat, and
 * started with count limits and an exclusion list, as a store page asks for it. Picked user idxs
 * come back in the result intent. In the first mode that result is handed back to the main screen,
 * which must then ask the server for the picked friends' room. Launched activities are not started
 * on their own, so the test builds the picker from the intent that was sent.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class FriendSelectTest extends AppTest {

	/**
	 * Waits until the list has loaded a known friend's row, so that callers can tap rows at once.
	 */
	private static ListView friends(FriendSelectActivity select) {
		ListView list = select.findViewById(R.id.lvFriend);
		waitFor("friends", () -> find(list, "Brian") != null);
		return list;
	}

	@Test
	public void aNewChatPicksFriendsAndAsksForTheirRoom() {
		signIn("u6001@dontalk.example", "pass6001");
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		click(main.findViewById(R.id.ll_dontalk_main_activity_tab_chats));
		Ui.pass(500);
		click(main.findViewById(R.id.v_dontalk_main_activity_title_friend_invite));
		// The intent the main screen sent is reused, so the request code and extras match what the
		// main screen waits for.
		Intent asked = Ui.started(FriendSelectActivity.class);
		FriendSelectActivity select = Robolectric.buildActivity(FriendSelectActivity.class, asked).setup().get();
		ListView list = friends(select);
		TextView ok = select.findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		// The confirm button stays disabled until at least one friend is picked.
		assertFalse(ok.isEnabled());

		click(Ui.row(list, "Brian"));
		click(Ui.row(list, "7eleven"));
		assertTrue(ok.isEnabled());
		click(ok);
		ArrayList<String> users = shadowOf(select).getResultIntent().getStringArrayListExtra(FriendSelectActivity.SELECT_USERS);
		// The order of the picked users is not part of the contract, so it is sorted before
		// comparing.
		assertEquals(List.of("6003", "6005"), users.stream().sorted().toList());

		// back on the main screen the room of the picked friends (and me) is asked for
		int before = requests("getRoomInfoWithUsers");
		// Delivering the picker's result to the main screen is what triggers the room lookup.
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		waitFor("the room request", () -> requests("getRoomInfoWithUsers") == before + 1);
	}

	@Test
	public void aStorePageLimitsAndNarrowsThePick() {
		signIn("u6001@dontalk.example", "pass6001");
		// what DontalkWebViewActivity's selectFriends(1, 1, "6002") asks for
		Intent asked = new Intent(app, FriendSelectActivity.class).putExtra("minCount", 1).putExtra("maxCount", 1)
				.putExtra("shouldRemove", new ArrayList<>(List.of("6002")));
		FriendSelectActivity select = Robolectric.buildActivity(FriendSelectActivity.class, asked).setup().get();
		ListView list = friends(select);
		// The section header counts three friends because the removed user is left out.
		assertNotNull(find(list, "Friends 3")); // 김민수 left out

		click(Ui.row(list, "Brian"));
		click(Ui.row(list, "7eleven"));
		click(select.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		// With a maximum of one, the second tap is not added: only 6003 from the first tap is
		// returned.
		assertEquals(List.of("6003"), shadowOf(select).getResultIntent().getStringArrayListExtra(FriendSelectActivity.SELECT_USERS));
	}
}
