/*
 * Checks emoticon packages reached by deep link. MainActivity forwards the link to the package
 * download activity, which installs a package the account owns and closes without RESULT_OK for
 * one it does not own. After an install, the settings screen lists the new package first and
 * reorders it through the drag list's drop listener. It then deletes the package through a confirm
 * dialog, which sets the result, removes the id from the store service's list and sends a delete
 * request to the server.
 */
package com.melrevik.dontalk2.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.melrevik.dontalk2.OwnServer;
import com.melrevik.dontalk2.MainActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.chatmanage.EmoticonSettingActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class EmoticonInstallTest extends StoreAppTest {
	// dontalk://details?moveTo=12&packageId= from a store page or a message: MainActivity hands it to the installer
	Intent deepLink(String packageId) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dontalk://details?moveTo=12&packageId=" + packageId));
		Robolectric.buildActivity(MainActivity.class, link).setup();
		Intent next = nextStarted();
		// The test checks only that MainActivity starts the download activity, and returns that
		// intent for the caller to build.
		assertEquals(EmoticonPackageDownloadActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void deepLinkInstallsAnOwnedPackageAndTheSettingsReorderAndDeleteIt() throws Exception {
		try (OwnServer paid = paidFor()) {
			signIn("hana@dontalk.example", "hanapass1");
			ActivityController<EmoticonPackageDownloadActivity> installer = Robolectric.buildActivity(EmoticonPackageDownloadActivity.class, deepLink("9002")).setup();
			// The install counts as done when the installer sets RESULT_OK; the store service's
			// available ids must then hold the package.
			waitFor("the install", () -> shadowOf(installer.get()).getResultCode() == Activity.RESULT_OK);
			assertTrue(DontalkStoreService.inst().getAvailablePackageIdList(app).contains("9002"));

			// the emoticon tabs: the new package first, then the built-in sets
			EmoticonSettingActivity settings = Robolectric.buildActivity(EmoticonSettingActivity.class).setup().get();
			DragSortListView list = settings.findViewById(R.id.lv_dontalk_emoticon_setting_listview);
			EmoticonSettingActivity.EmoticonSettingAdapter adapter = (EmoticonSettingActivity.EmoticonSettingAdapter) list.getAdapter();
			assertEquals("Dancing Cats", adapter.getItem(0).getGroupName());
			// The second row's name is read rather than written in, so the reorder checks hold
			// whatever built-in set follows.
			String second = adapter.getItem(1).getGroupName();

			// a drag ends in the list's drop listener
			dropListener(list).drop(0, 1);
			assertEquals(second, adapter.getItem(0).getGroupName());
			assertEquals(EmoticonSettingActivity.EMOTICON_SETTING_RESULT_RESORTED, shadowOf(settings).getResultCode());
			// The sort order is saved as one string in the "dontalk" preferences; the check
			// compares where each name first occurs, so the moved set must now come before the
			// package.
			assertTrue(app.getSharedPreferences("dontalk", 0).getString("groupNameSortList", "").indexOf(second)
					< app.getSharedPreferences("dontalk", 0).getString("groupNameSortList", "").indexOf("Dancing Cats"));

			// deleting it asks first, then tells the server and the chat room
			int deletes = requests("STORE /getAvailablePackage/deleteID 1901");
			// After the drop the package sits at row 1, so its delete icon is found on that child
			// view.
			View row = list.getChildAt(1);
			click(row.findViewById(R.id.iv_dontalk_emoticon_setting_view_item_delete));
			tapInDialog(settings.getString(R.string.menu_delete));
			assertEquals(EmoticonSettingActivity.EMOTICON_SETTING_RESULT_DELETED, shadowOf(settings).getResultCode());
			// The result intent lists the deleted package ids under "deleted"; here the list holds
			// only 9002.
			assertEquals(new ArrayList<>(java.util.List.of("9002")), shadowOf(settings).getResultIntent().getStringArrayListExtra("deleted"));
			assertFalse(DontalkStoreService.inst().getAvailablePackageIdList(app).contains("9002"));
			waitFor("the server's delete", () -> requests("STORE /getAvailablePackage/deleteID 1901") > deletes);
		}
	}

	@Test
	public void deepLinkRefusesAPackageThatIsNotMine() {
		signIn("hana@dontalk.example", "hanapass1");
		ActivityController<EmoticonPackageDownloadActivity> installer = Robolectric.buildActivity(EmoticonPackageDownloadActivity.class, deepLink("9003")).setup();
		// For a package the account does not own, the installer finishes on its own; its result
		// must not be RESULT_OK and the id must stay out of the available list.
		waitFor("the installer to close", () -> installer.get().isFinishing());
		assertNotEquals(Activity.RESULT_OK, shadowOf(installer.get()).getResultCode());
		assertFalse(DontalkStoreService.inst().getAvailablePackageIdList(app).contains("9003"));
	}

	/**
	 * Reads DragSortListView's private mDropListener by reflection so a drop can be delivered
	 * directly; NoSuchFieldException propagates if the field is not there.
	 */
	static DragSortListView.DropListener dropListener(DragSortListView list) throws Exception {
		Field f = DragSortListView.class.getDeclaredField("mDropListener");
		f.setAccessible(true);
		return (DragSortListView.DropListener) f.get(list);
	}

}
