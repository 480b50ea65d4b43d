/*
 * Checks the share target. A text sent with ACTION_SEND to MainActivity is forwarded to
 * MainMenuActivity, which opens PostSendFriendSelectActivity to choose where the text goes. The
 * first share goes to one friend and opens her 1:1 room; the second goes to two rooms at once
 * through the chatroom selection fragment. Storage, phone and contacts permissions are granted up
 * front so no permission prompt interrupts the flow.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.melrevik.dontalk2.MainActivity;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.PostSendFriendSelectActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.fragments.ChatroomSelectFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShareTest extends ChatTest {

	/** Another app shares a text: the launcher's activity passes it on to the main screen, which asks where to. */
	PostSendFriendSelectActivity share(String text) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
				.setClassName(app, MainActivity.class.getName());
		// setup runs the launcher activity through its lifecycle, and it is expected to start
		// MainMenuActivity carrying the shared text.
		Robolectric.buildActivity(MainActivity.class, send).setup();
		Intent toMain = shadowOf(app).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), toMain.getComponent().getClassName());
		// The running main screen gets the forwarded intent as a new intent: it is paused first
		// and resumed after, the way a running activity receives one.
		main.pause();
		main.newIntent(toMain);
		main.resume();
		return next(main.get(), PostSendFriendSelectActivity.class);
	}

	@Test
	public void aSharedTextGoesToAFriendsRoomAndToSeveralRooms() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
		Phone hana = phone("1101"), tae = phone("1102");
		startApp("nari@chat.example", "naripass1");
		// A room with 1102 is made ahead of time so it shows in the room list for the second
		// share; the room with 1101 comes from the first share.
		roomWith("1102");

		// to a friend: her room opens and the text is sent there
		String first = "shared " + System.nanoTime();
		PostSendFriendSelectActivity select = share(first);
		tapText(select.getWindow().getDecorView(), "Hana");
		click(select.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		waitFor("the room opens", () -> shadowOf(app).peekNextStartedActivity() != null);
		ChatRoomActivity room = next(select, ChatRoomActivity.class);
		waitFor("Hana hears it", () -> hana.heardText(first) != null);
		waitFor("shown in the room", () -> texts(room.mListView).contains(first));
		// Closing the room before the next share keeps the manager from treating it as open.
		room.finish();
		room.onRoomClosed(false);

		// to two rooms at once
		String second = "to both " + System.nanoTime();
		PostSendFriendSelectActivity rooms = share(second);
		click(rooms.findViewById(R.id.rl_dontalk_friend_select_chatroom));
		// The room list lives in the ChatroomSelectFragment added when the chatroom tab is
		// clicked; findFirst().get() throws if that fragment is not there.
		View roomList = rooms.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof ChatroomSelectFragment).findFirst().get().getView();
		waitFor("the rooms", () -> find(roomList, "Tae") != null);
		tapText(roomList, "Hana");
		tapText(roomList, "Tae");
		click(rooms.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		waitFor("both hear it", () -> hana.heardText(second) != null && tae.heardText(second) != null);
		// 1122 is the signed-in account's idx, so the chat reached 1102 as sent by this account.
		assertEquals("1122", tae.heardText(second).get("sender"));
	}
}
