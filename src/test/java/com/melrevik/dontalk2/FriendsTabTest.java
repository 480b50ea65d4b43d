/*
 * Covers the friends tab of the main screen: its sections, search, index bar and grid mode, the
 * long-press menu's favourite, hide and block actions, and opening a friend's profile to rename
 * them or start a chat. The helpers read section headers and user idxs straight from the list
 * adapter, so checks do not depend on which rows are laid out. Other checks read on-screen texts
 * and need time to pass first so that the rows are drawn. Favourite, hide and block are also
 * checked after a fresh sign-in, to show that the server keeps them.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrevik.dontalk2.fragments.FriendListAdapter;
import com.melrevik.dontalk2.fragments.FriendListItem;
import com.melrevik.dontalk2.fragments.FriendsFragment;
import com.melrevik.dontalk2.tools.IndexScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.List;

public class FriendsTabTest extends AppTest {

	/**
	 * The list has a header (the user's own profile row), so its adapter is a header wrapper
	 * around the friend adapter.
	 */
	static FriendListAdapter adapter(FriendsFragment f) {
		return (FriendListAdapter) ((HeaderViewListAdapter) f.getListView().getAdapter()).getWrappedAdapter();
	}

	/**
	 * Each item becomes "header:[idxs]"; for example, the A section holding user 6004 reads
	 * "A:[6004]".
	 */
	static List<String> rows(FriendsFragment f) {
		FriendListAdapter a = adapter(f);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			FriendListItem it = a.getItem(i);
			out.add(it.getHeaderName() + ":" + it.getUserIdxs());
		}
		return out;
	}

	static FriendsFragment friendsTab(MainMenuActivity main) {
		// The fragment and its list view are created after the activity starts, so both are waited
		// for before the rows are read.
		waitFor("friends tab", () -> main.getFriendsFragment() != null && main.getFriendsFragment().getListView() != null);
		FriendsFragment f = main.getFriendsFragment();
		waitFor("friends", () -> !rows(f).isEmpty());
		return f;
	}

	/**
	 * Setting the text filters the list; the wait ends once the sections match, which also covers
	 * filtering done later on.
	 */
	private static void search(FriendsFragment f, String text, List<String> expected) {
		((EditText) f.getView().findViewById(R.id.et_dontalk_list_search)).setText(text);
		waitFor("search " + text, () -> rows(f).equals(expected));
	}

	@Test
	public void friendsTabShowsSectionsSearchesIndexesAndTurnsToAGrid() {
		signIn("u6001@dontalk.example", "pass6001");
		ActivityController<MainMenuActivity> started = Robolectric.buildActivity(MainMenuActivity.class).setup();
		MainMenuActivity main = started.get();
		FriendsFragment f = friendsTab(main);
		// Special sections come first (new friends, then favourites), then Latin letters, then
		// Korean initials, and # last for a name starting with a digit. User 6005 appears both as
		// new and under #, and 6004 both as a favourite and under A.
		assertEquals(List.of("New Friends 1:[6005]", "Favorites 1:[6004]", "A:[6004]", "B:[6003]", "ㄱ:[6002]", "#:[6005]"), rows(f));
		Ui.pass(100);
		// Screen texts include the header's own profile name and the section titles, unlike the
		// adapter rows.
		List<String> shown = texts(f.getListView()); // the rows on the screen, from the top
		assertEquals(List.of("My Profile", "Hana", "New Friends 1", "7eleven", "Favorites 1", "Alice", "A", "Alice"), shown.subList(0, 8));

		search(f, "bri", List.of("B:[6003]"));
		Ui.pass(100);
		assertEquals(List.of("B", "Brian", "Busy"), texts(f.getListView()));
		search(f, "ㄱㅁ", List.of("ㄱ:[6002]")); // Korean initials of 김민수
		// The digits are a friend's phone number from the contacts, so search matches numbers as
		// well as names.
		search(f, "60020002", List.of("ㄱ:[6002]")); // the phone of a friend from the contacts
		search(f, "", List.of("New Friends 1:[6005]", "Favorites 1:[6004]", "A:[6004]", "B:[6003]", "ㄱ:[6002]", "#:[6005]"));

		// the index bar: shown by a fling, a touch at its bottom jumps to the last section (#)
		IndexScrollView index = (IndexScrollView) ((RelativeLayout) f.getView().findViewById(R.id.rl_dontalk_friend_indexbar_container)).getChildAt(1);
		// One label per section that has friends, plus the favourites star.
		assertEquals(5, index.getLabelsCount()); // ☆ A B ㄱ #
		index.show();
		Ui.pass(100);
		View bar = index.findViewById(R.id.ll_dontalk_friends_index_scroll_view_container);
		long now = SystemClock.uptimeMillis();
		// A touch one pixel above the bar's bottom edge lands on the last label.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, index.getHeight() - 1, 0));
		assertEquals("#", ((TextView) index.findViewById(R.id.tv_dontalk_friends_index_selected)).getText().toString());
		// The adapter's position for section 4 (the # section) is shifted by one because the list
		// view counts its header row first.
		assertEquals(adapter(f).getPositionForSection(4) + 1, f.getListView().getSelectedItemPosition());

		// friend settings (title bar) -> grid; back on the tab the list is a grid
		click(main.findViewById(R.id.v_dontalk_main_activity_title_settings));
		FriendRegistActivity settings = Ui.follow(FriendRegistActivity.class);
		tapText(Ui.screen(settings), "Grid");
		settings.finish();
		// Pausing and resuming makes the tab re-read the list mode that was changed in settings.
		started.pause().resume();
		waitFor("grid", () -> f.getCurrentFriendsListMode() == FriendsFragment.FRIENDS_LIST_MODE_GRID && !rows(f).isEmpty());
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.rl_dontalk_friends_header_myprofile_grid).getVisibility());
	}

	@Test
	public void longPressingAFriendFavouritesHidesOrBlocksIt() {
		signIn("u6010@dontalk.example", "pass6010");
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		FriendsFragment f = friendsTab(main);
		// Each of this account's three friends sits alone in its own letter section.
		assertEquals(List.of("E:[6011]", "F:[6012]", "G:[6013]"), rows(f));
		Ui.pass(100);

		longClick(Ui.row(f.getListView(), "Eli"));
		tapText(dialog(), "Favorites");
		// Favouriting adds a favourites section and leaves the friend in its letter section too.
		waitFor("favourite", () -> rows(f).equals(List.of("Favorites 1:[6011]", "E:[6011]", "F:[6012]", "G:[6013]")));
		assertEquals("Added to Favorites.", ShadowToast.getTextOfLatestToast());

		// Time is let pass so the previous dialog has closed and the list is drawn before the next
		// long press.
		Ui.pass(100);
		longClick(Ui.row(f.getListView(), "Finn"));
		tapText(dialog(), "Hide");
		// A hidden friend leaves every section.
		waitFor("hidden", () -> rows(f).equals(List.of("Favorites 1:[6011]", "E:[6011]", "G:[6013]")));

		Ui.pass(100);
		longClick(Ui.row(f.getListView(), "Gus"));
		tapText(dialog(), "Block");
		// Blocking removes the friend in the same way; the favourite is untouched.
		waitFor("blocked", () -> rows(f).equals(List.of("Favorites 1:[6011]", "E:[6011]")));

		// the server keeps the states: a new sign-in gets them back
		resetSingletonsQuietly();
		signIn("u6010@dontalk.example", "pass6010");
		UserInfoManager m = UserInfoManager.inst();
		assertEquals(List.of(true, true, true), List.of(m.isFavorite("6011"), m.isHide("6012"), m.isBlock("6013")));
	}

	@Test
	public void tappingAFriendShowsItsProfileAndStartsAOneToOneChat() {
		signIn("u6001@dontalk.example", "pass6001");
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		FriendsFragment f = friendsTab(main);
		((EditText) f.getView().findViewById(R.id.et_dontalk_list_search)).setText("bri");
		waitFor("Brian", () -> rows(f).equals(List.of("B:[6003]")));
		Ui.pass(100);
		// The search above narrows the list so that the friend's row is on screen to tap.
		tapText(f.getListView(), "Brian");

		Intent open = Ui.started(ProfileSlidingActivity.class);
		assertEquals("6003", open.getStringExtra("useridx"));
		// The profile is built from the intent that was sent, since that activity is not started
		// on its own.
		ProfileSlidingActivity profile = Robolectric.buildActivity(ProfileSlidingActivity.class, open).setup().get();
		Ui.pass(100);
		assertTrue(texts(Ui.screen(profile)).containsAll(List.of("Brian", "Busy", "Chat")));

		// a name of my own for him, kept when his profile comes again from the server
		click(profile.findViewById(R.id.view_dontalk_profile_layout_edit));
		Intent editing = Ui.started(DontalkSimpleTextEditActivity.class);
		DontalkSimpleTextEditActivity editor = Robolectric.buildActivity(DontalkSimpleTextEditActivity.class, editing).setup().get();
		((EditText) editor.findViewById(R.id.et_dontalk_simple_edit_view_edit)).setText("Bri");
		click(editor.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		// The editor's result is delivered to the profile by hand, as the system would do on
		// return.
		shadowOf(profile).receiveResult(editing, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		waitFor("the new name", () -> find(Ui.screen(profile), "Bri") != null);
		AtomicBoolean refreshed = new AtomicBoolean();
		// Fetching the profile again from the server must not overwrite the local name.
		UserInfoManager.inst().requestGetUsersInfo(app, List.of("6003"), refreshed::set);
		waitFor("his profile from the server", refreshed::get);
		assertEquals("Bri", UserInfoManager.inst().getUserInfoWithIdx(app, "6003").getUserName(app));

		int before = requests("getRoomInfoWithUsers");
		tapText(Ui.screen(profile), "Chat");
		// The profile closes once the room request has been answered, so its finishing marks the
		// end of the request.
		waitFor("the room request and its answer", profile::isFinishing);
		// Exactly one room request is made for the chat.
		assertEquals(before + 1, requests("getRoomInfoWithUsers"));
	}

	/**
	 * Wraps resetSingletons' checked exception, so a test without a throws clause can call it.
	 */
	private void resetSingletonsQuietly() {
		try {
			resetSingletons();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
