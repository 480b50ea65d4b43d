/*
 * Checks the More tab of the main menu after sign-in. The list holds a profile header, a row of
 * built-in items and a row with the server's item, which has a remote icon and an action URL.
 * Clicks on the store item, the server's item and the header are each checked by the activity they
 * start.
 */
package com.melrevik.dontalk2.store;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melrevik.dontalk2.DontalkWebViewActivity;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.MyProfileFragmentActivity;
import com.melrevik.dontalk2.R;

import org.junit.Test;

import org.robolectric.Robolectric;

public class MoreTabTest extends StoreAppTest {
	@Test
	public void moreTabShowsTheServersMenuAndTheProfileHeader() throws Exception {
		signIn("hana@dontalk.example", "hanapass1");
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		ListView list = main.findViewById(R.id.lv_dontalk_more_listview);
		// Three children: row 0 is the profile header, row 1 the built-in items and row 2 the
		// server's item.
		waitFor("the More menu", () -> list.getChildCount() == 3);
		View row = list.getChildAt(1);
		assertEquals("[Emoticon, Notices, Settings]", texts(row).toString());
		View games = list.getChildAt(2);
		assertEquals("[Games]", texts(games).toString());
		// its icon is an S3 key of the server's
		android.widget.ImageView icon = games.findViewById(R.id.iv_dontalk_more_item_icon);
		waitFor("the S3 icon", () -> icon.getDrawable() != null);
		View notices = row.findViewById(R.id.dontalk_more_list_item2);
		// Before the store is opened, the notices item shows its new marker as VISIBLE.
		assertEquals(View.VISIBLE, notices.findViewById(R.id.v_dontalk_more_new).getVisibility());

		// the emoticon store opens, and its "new" badge goes once the server has the time
		click(row.findViewById(R.id.dontalk_more_list_item1));
		Intent store = nextStarted();
		assertEquals(DontalkWebViewActivity.class.getName(), store.getComponent().getClassName());
		// The store opens in the web view with mode extra 1; -1 is only the default returned when
		// the extra is absent.
		assertEquals(1, store.getIntExtra("dontalk_webview_mode", -1));
		// The badge must become INVISIBLE, not GONE, and the row is looked up again inside the
		// condition on each check.
		waitFor("the badge time", () -> list.getChildAt(1)
				.findViewById(R.id.v_dontalk_more_new).getVisibility() == View.INVISIBLE);

		// an item of the server's with an action URL opens it
		click(list.getChildAt(2).findViewById(R.id.dontalk_more_list_item1));
		// The server's item starts a view intent whose data is a dontalk details link carrying the
		// item's URL.
		assertTrue(nextStarted().getDataString().startsWith("dontalk://details?moveTo=11&url="));

		// the header opens my profile
		click(list.getChildAt(0).findViewById(R.id.ll_dontalk_more_header_myprofile));
		assertEquals(MyProfileFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
