/*
 * Checks the three ways of adding friends from the add screen: accepting a recommended user,
 * finding one by ID and adding them from their profile, and sending an invite through the share
 * sheet. Each addition is confirmed through the shared user manager's friend list rather than
 * through the screen alone. The search and profile screens are fragments placed in the activity's
 * content view, so the test waits for the content fragment to be replaced.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class FriendAddTest extends AppTest {

	@Test
	public void addsARecommendedFriendAFriendFoundByIdAndInvites() {
		signIn("u6020@dontalk.example", "pass6020");
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		click(main.findViewById(R.id.v_dontalk_main_activity_title_add));
		FriendAddActivity add = Ui.follow(FriendAddActivity.class);
		ListView list = add.findViewById(R.id.lvSuggestFriend);

		// Jake added me: he is recommended, + adds him
		waitFor("recommended", () -> find(list, "Jake") != null);
		// The recommended header carries the count of people who added this user.
		assertTrue(texts(list).contains("Recommended Friends 1"));
		click(Ui.row(list, "Jake").findViewById(R.id.v_dontalk_friends_list_item_add));
		waitFor("Jake added", () -> UserInfoManager.inst().getFriends().contains("6021"));
		// Adding the only recommended user empties the section and shows its empty text.
		waitFor("no more recommended", () -> find(list, "No recommended friends.") != null);

		// search by ID (any case) -> Kai's profile -> Add Friend
		tapText(Ui.screen(add), "Search by ID");
		// The search screen is the fragment currently in the activity's content container.
		Fragment search = add.getSupportFragmentManager().findFragmentById(android.R.id.content);
		((EditText) search.getView().findViewById(R.id.et_dontalk_friend_search_id)).setText("KAI22");
		tapText(search.getView(), "Search");
		// The search result replaces the search fragment, so a different content fragment means
		// the profile has opened.
		waitFor("Kai's profile", () -> add.getSupportFragmentManager().findFragmentById(android.R.id.content) != search);
		Fragment profile = add.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The profile fills its texts after it opens, so some time is let pass before they are
		// read.
		Ui.pass(100);
		assertTrue(texts(profile.getView()).containsAll(List.of("Kai", "Hi there")));
		tapText(profile.getView(), "Add Friend");
		waitFor("Kai added", () -> UserInfoManager.inst().getFriends().contains("6022"));
		// After the add, the profile's action changes to Chat.
		waitFor("Chat on Kai's profile", () -> texts(profile.getView()).contains("Chat"));

		// invite: the invite message goes out through the share sheet
		tapText(Ui.screen(add), "Invite");
		// The invite is sent through a chooser that wraps the actual send intent.
		Intent chooser = Ui.started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text shared is exactly the app's invite message.
		assertEquals(AppData.inviteMessage, send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
