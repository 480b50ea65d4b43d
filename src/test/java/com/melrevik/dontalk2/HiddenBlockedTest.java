/*
 * Walks a set of friends through the hide, block, unblock and delete states using three management
 * screens: the friend editor, hidden friends and blocked friends. Each step is confirmed in the
 * shared user manager and by the row leaving the screen, since the screens refresh their lists
 * once the server answers. A friend is moved from hidden to blocked, which must clear the hidden
 * state at the same time.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class HiddenBlockedTest extends AppTest {

	@Test
	public void editsHidesAndBlocksThenUnblocksAndDeletes() {
		signIn("u6040@dontalk.example", "pass6040");
		// The manager is read once; all of its flags are checked against this single instance.
		UserInfoManager m = UserInfoManager.inst();
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

		// edit friends (title menu): Hide Pia, Block Quinn
		click(main.findViewById(R.id.v_dontalk_main_activity_title_menu));
		FriendEditActivity edit = Ui.follow(FriendEditActivity.class);
		ListView list = edit.findViewById(R.id.lvSuggestFriend);
		waitFor("friends", () -> find(list, "Pia") != null);
		tapText(Ui.row(list, "Pia"), "Hide");
		// The edit list drops the friend once hidden, so the wait checks both the state and the
		// row.
		waitFor("Pia hidden", () -> m.isHide("6041") && find(list, "Pia") == null);
		tapText(Ui.row(list, "Quinn"), "Block");
		waitFor("Quinn blocked", () -> m.isBlock("6042") && find(list, "Quinn") == null);
		// The third friend is untouched and stays in the edit list.
		assertTrue(texts(list).contains("Rex"));
		edit.finish();

		// friend settings -> hidden friends: Pia moves to the blocked ones
		click(main.findViewById(R.id.v_dontalk_main_activity_title_settings));
		FriendRegistActivity settings = Ui.follow(FriendRegistActivity.class);
		// The hidden-friends entry shows a count of one.
		assertTrue(texts(Ui.screen(settings)).containsAll(List.of("(1)")));
		click(settings.findViewById(R.id.rl_dontalk_friend_list_manage_hidden));
		HiddenFriendsActivity hidden = Ui.follow(HiddenFriendsActivity.class);
		// The hidden list holds a single friend, so a screen-wide tap on Block hits that friend's
		// button.
		tapText(Ui.screen(hidden), "Block");
		waitFor("Pia blocked", () -> !m.isHide("6041") && m.isBlock("6041") && find(Ui.screen(hidden), "Pia") == null);
		hidden.finish();

		// blocked friends: unblock Quinn, delete Pia
		click(settings.findViewById(R.id.rl_dontalk_friend_list_manage_block));
		BlockFriendsActivity blocked = Ui.follow(BlockFriendsActivity.class);
		ListView blockedList = blocked.findViewById(R.id.lv_dontalk_block_friends_list_frame);
		// The blocked list now holds both the friend blocked directly and the one moved from
		// hidden.
		assertTrue(texts(blockedList).containsAll(List.of("Pia", "Quinn")));
		tapText(Ui.row(blockedList, "Quinn"), "Unset");
		waitFor("Quinn unblocked", () -> !m.isBlock("6042") && find(Ui.screen(blocked), "Quinn") == null);
		// After the unblock only one row remains, so the screen-wide Delete belongs to that
		// friend.
		tapText(Ui.screen(blocked), "Delete");
		tapText(dialog(), "OK");
		// A deleted friend is no longer counted as blocked.
		waitFor("Pia deleted", () -> m.isDelete("6041") && !m.isBlock("6041") && find(Ui.screen(blocked), "Pia") == null);
	}
}
