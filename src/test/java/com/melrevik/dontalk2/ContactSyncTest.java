/*
 * Checks that friend sync matches address-book numbers to users, both when it is started by hand
 * from friend settings and when it runs by itself on the main screen. The nested provider serves
 * whatever is in its static row list as phone-contact rows, so the test fills that list before
 * each sync it expects to find someone. Each sync is detected by a rise in the server's
 * syncContact request count together with the spinner's animation being cleared. The automatic run
 * is forced by setting the stored last auto-sync time back and then pausing and resuming the main
 * screen.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;

import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncTest extends AppTest {

	/** The phone's address book. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so the test can refill it after the provider is registered; it is cleared at the
		 * start of the test so rows from an earlier run in the same JVM do not leak in. Each entry
		 * is {name, number}.
		 */
		public static final List<String[]> rows = new ArrayList<>(); // name, number

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the projection, selection and sort order and always returns every row.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor's column order (id, number, name) differs from the row order (name,
			// number), hence the swapped indices below.
			MatrixCursor c = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME });
			// Contact ids are 1-based positions, so the first row gets id 1 and the second id 2.
			for (int i = 0; i < rows.size(); i++) c.addRow(new Object[] { i + 1, rows.get(i)[1], rows.get(i)[0] });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void syncsContactsNowAndAutomatically() {
		Contacts.rows.clear();
		Contacts.rows.add(new String[] { "Mona from work", "010-6031-0031" });
		// Registered under the contacts authority so reads of the phone contacts reach this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		signIn("u6030@dontalk.example", "pass6030");
		ActivityController<MainMenuActivity> main = Robolectric.buildActivity(MainMenuActivity.class).setup();
		Ui.pass(100);
		assertFalse(ManageSetting.inst().getFirendAutoSyncFlag(app)); // the first start leaves auto-sync off

		// friend settings: sync now finds Mona by her number
		click(main.get().findViewById(R.id.v_dontalk_main_activity_title_settings));
		FriendRegistActivity settings = Ui.follow(FriendRegistActivity.class);
		View spinner = settings.findViewById(R.id.view_dontalk_friend_sync);
		// The baseline count, so the wait below can tell that exactly one new sync request was
		// made.
		int syncs = requests("syncContact");
		click(spinner);
		// The sync counts as finished only when its request was made and the spinner's animation
		// has been cleared.
		waitFor("the sync", () -> requests("syncContact") == syncs + 1 && spinner.getAnimation() == null);
		assertTrue(UserInfoManager.inst().getFriends().contains("6031"));
		assertTrue(UserInfoManager.inst().isSyncFriend("6031"));
		assertEquals(List.of("6031"), UserInfoManager.inst().getNewFriends());
		// The expected name is not the address-book display name, so this checks that the name
		// shown comes from the user's profile.
		assertEquals("Mona", UserInfoManager.inst().getUserInfoWithIdx(app, "6031").getUserName(app));
		// The sync date must read as four digits, a dot, two digits, a dot, two digits, a space,
		// then two digits, a colon and two digits.
		assertTrue(((TextView) settings.findViewById(R.id.tv_dontalk_friend_sync_date)).getText().toString().matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));

		// auto-sync on; an hour later the main screen syncs by itself and finds the new contact
		click(settings.findViewById(R.id.view_dontalk_friend_regist_auto_sync));
		assertTrue(ManageSetting.inst().getFirendAutoSyncFlag(app));
		// Turning auto-sync on starts a sync of its own, which makes it the second sync since the
		// baseline.
		waitFor("the sync of the switch", () -> requests("syncContact") == syncs + 2 && spinner.getAnimation() == null);
		settings.finish();
		// The number is written with a country prefix instead of a leading zero, and the sync is
		// still expected to match it to user 6032.
		Contacts.rows.add(new String[] { "Nico", "+82 10-6032-0032" });
		// 2 × 3600000 ms puts the last auto-sync two hours in the past; commit() writes
		// synchronously so the resume below reads the new value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastAutoSyncTime", System.currentTimeMillis() - 2 * 3600000).commit();
		// The resume is what triggers the automatic check; no button is pressed.
		main.pause().resume();
		waitFor("Nico synced", () -> UserInfoManager.inst().getFriends().contains("6032"));
	}
}
