/*
 * Drives the my-profile screen against the app's server. It edits the name and status message,
 * turns the ID search off, adds a photo and a video, adds and deletes a sub-account, and edits the
 * public profile. Robolectric only records the intents a screen starts. So each started screen is
 * taken from Ui.started, built with that intent, and its result fed back through
 * shadowOf(screen).receiveResult. Server calls finish later, so each check waits through waitFor
 * on UserInfoManager's state or on the texts shown.
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.EditText;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import com.melrevik.dontalk2.authentication.DontalkAccountRegisterActivity;
import com.melrevik.dontalk2.ffmpegvideo.VideoRecorderActivity;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.popupfragments.MyProfilePopupFragment;
import com.melrevik.dontalk2.userobject.MultiProfile;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MyProfileTest extends AppTest {

	/**
	 * Opens the More tab, then its my-profile header. Ui.pass(100) lets the tab change settle
	 * before the second click, and Ui.follow returns the profile activity that click started.
	 */
	private MyProfileFragmentActivity openMyProfile() {
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		click(main.findViewById(R.id.ll_dontalk_main_activity_tab_more));
		Ui.pass(100);
		click(main.findViewById(R.id.ll_dontalk_more_header_myprofile));
		return Ui.follow(MyProfileFragmentActivity.class);
	}

	/** Types into the simple text editor the screen opened and hands its result back. */
	private void edit(Activity screen, String text) {
		// The editor is built from the very intent the screen started, so the result can be handed
		// back against that request.
		Intent asked = Ui.started(DontalkSimpleTextEditActivity.class);
		DontalkSimpleTextEditActivity editor = Robolectric.buildActivity(DontalkSimpleTextEditActivity.class, asked).setup().get();
		((EditText) editor.findViewById(R.id.et_dontalk_simple_edit_view_edit)).setText(text);
		click(editor.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		// The right title-bar button has to finish the editor. Its result code and intent are then
		// delivered to the screen as onActivityResult would get them.
		assertTrue(editor.isFinishing());
		shadowOf(screen).receiveResult(asked, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	@Test
	public void editsNameAndStatusMessageAndHidesFromTheIdSearch() {
		signIn("u6050@dontalk.example", "pass6050");
		MyProfileFragmentActivity profile = openMyProfile();
		// The account's name, message, search switch label and search ID must show before anything
		// is edited.
		assertTrue(texts(Ui.screen(profile)).containsAll(List.of("Sam", "Hello", "Let friends find me by my ID", "sam50")));

		click(profile.findViewById(R.id.rl_dontalk_profile_view_chatname_edit));
		edit(profile, "Sammy");
		waitFor("the new name", () -> find(Ui.screen(profile), "Sammy") != null);
		click(profile.findViewById(R.id.rl_dontalk_profile_view_message_edit));
		edit(profile, "Out fishing");
		waitFor("the new message", () -> find(Ui.screen(profile), "Out fishing") != null);
		// The new name must reach UserInfoManager too, not only the screen.
		assertEquals("Sammy", UserInfoManager.inst().getMyUserInfo().getUsername());

		// the search-ID switch off: nobody finds sam50 any more
		assertTrue(UserInfoManager.inst().getMyUserInfo().isProfileSearchFlag());
		click(profile.findViewById(R.id.view_dontalk_profile_view_search_available_switch));
		waitFor("switched off", () -> !UserInfoManager.inst().getMyUserInfo().isProfileSearchFlag());
		AtomicReference<Boolean> found = new AtomicReference<>();
		// Searches for the old search ID; the callback's ret is kept, and false is what the test
		// expects once the switch is off.
		UserInfoManager.inst().requestfindFriend2(app, "sam50", (ret, res) -> found.set(ret));
		waitFor("the search", () -> found.get() != null);
		assertFalse(found.get());
	}

	/** What the camera app does: it writes the picture where it was asked to. */
	public static void takePicture(Intent capture) throws Exception {
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The file is written at MyProfilePopupFragment.CAMERAPATH, the path the profile reads
		// after the camera returns, and not at a path from the intent. The parent folder is
		// created first.
		File file = new File(MyProfilePopupFragment.CAMERAPATH);
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * Returns the HTTP status of a GET on the URL. The tests expect 200, showing the uploaded key
	 * can be fetched.
	 */
	private static int httpStatus(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		return c.getResponseCode();
	}

	@Test
	public void takesAProfilePhotoAndAProfileVideo() throws Exception {
		// Camera and audio are granted up front, before the photo and video flows are started.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		signIn("u6051@dontalk.example", "pass6051");
		MyProfileFragmentActivity profile = openMyProfile();
		GridView photos = profile.findViewById(R.id.gv_dontalk_profile_view_pic);

		// + -> Take Photo -> the camera writes the file -> crop -> upload
		click(photos.getChildAt(0).findViewById(R.id.iv_dontalk_my_profile_photo_item_view_photo));
		tapText(dialog(), "Take Photo");
		// Ui.started() with no class takes the last started intent, which takePicture checks to be
		// ACTION_IMAGE_CAPTURE.
		Intent camera = Ui.started();
		takePicture(camera);
		// RESULT_OK with no data: the picture is read from the file written above. Ui.pass then
		// lets the crop fragment be added to android.R.id.content before it is looked up.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		Ui.pass(100);
		CropImageFragment crop = (CropImageFragment) profile.getSupportFragmentManager().findFragmentById(android.R.id.content);
		click(crop.getView().findViewById(R.id.btn_ok));
		// Waits until the upload has added one entry to the profile list. Media type 0 marks the
		// photo here, and 1 marks the video later.
		waitFor("the photo", () -> UserInfoManager.inst().getMyUserInfo().getMultiProfileList().size() == 1);
		MultiProfile photo = UserInfoManager.inst().getMyUserInfo().getMultiProfileList().get(0);
		assertEquals(0, photo.getMediaType());
		assertEquals(200, httpStatus(ManageSetting.s3urlForKey(app, photo.getProfileKey())));
		// Position 0 stays the + cell clicked to add, so one photo makes two cells.
		waitFor("two cells", () -> photos.getAdapter().getCount() == 2);

		// + -> Record Video -> the recorder hands back a video and its thumbnail -> upload
		click(photos.getChildAt(0).findViewById(R.id.iv_dontalk_my_profile_photo_item_view_photo));
		tapText(dialog(), "Record Video");
		Intent recorder = Ui.started(VideoRecorderActivity.class);
		// The video is 2048 zero bytes; only its upload and key are checked, not what it holds.
		File video = new File(app.getCacheDir(), "rec.mp4");
		try (FileOutputStream out = new FileOutputStream(video)) {
			out.write(new byte[2048]);
		}
		File thumb = new File(app.getCacheDir(), "rec.jpg");
		Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(thumb));
		// The recorder's result carries the video and thumbnail under the "path" and
		// "thumbnailPath" extras.
		shadowOf(profile).receiveResult(recorder, Activity.RESULT_OK,
				new Intent().putExtra("path", video.getPath()).putExtra("thumbnailPath", thumb.getPath()));
		waitFor("the video", () -> UserInfoManager.inst().getMyUserInfo().getMultiProfileList().size() == 2);
		// The newest entry is listed first: the clip at 0, and the earlier photo moves to 1, as
		// the last assert checks.
		MultiProfile clip = UserInfoManager.inst().getMyUserInfo().getMultiProfileList().get(0);
		assertEquals(1, clip.getMediaType());
		assertEquals(200, httpStatus(ManageSetting.s3urlForKey(app, clip.getProfileKey())));
		assertEquals(photo.getProfileKey(), UserInfoManager.inst().getMyUserInfo().getMultiProfileList().get(1).getProfileKey());
	}

	@Test
	public void addsAndRemovesASubAccount() {
		signIn("u6052@dontalk.example", "pass6052");
		MyProfileFragmentActivity profile = openMyProfile();

		// add: terms -> id (checked as free) and a 4-digit password -> join
		tapText(Ui.screen(profile), "Add Sub Account");
		Intent register = Ui.started(DontalkAccountRegisterActivity.class);
		DontalkAccountRegisterActivity terms = Robolectric.buildActivity(DontalkAccountRegisterActivity.class, register).setup().get();
		click(terms.findViewById(R.id.ll_dontalk_signup_terms_view_new_agree_all));
		// Agreeing to all the terms starts MakeSubAccountActivity, which is built here with that
		// intent.
		Intent make = Ui.started(MakeSubAccountActivity.class);
		MakeSubAccountActivity form = Robolectric.buildActivity(MakeSubAccountActivity.class, make).setup().get();
		((EditText) form.findViewById(R.id.et_dontalk_account_management_sub_account_make_account_id)).setText("umakid6052");
		click(form.findViewById(R.id.tv_dontalk_account_management_sub_account_make_id_check));
		// The ID check answers with a dialog, which is dismissed before the password is typed.
		waitFor("the id check", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) form.findViewById(R.id.et_dontalk_account_management_sub_account_make_password)).setText("5829");
		((EditText) form.findViewById(R.id.et_dontalk_account_management_sub_account_make_password_confirm)).setText("5829");
		click(form.findViewById(R.id.btn_subaccount_join));
		// Once the manager lists one sub-account, the success dialog is dismissed, and Ui.pass
		// lets the form finish.
		waitFor("the sub-account", () -> UserInfoManager.inst().getSubAccounts().size() == 1);
		ShadowDialog.getLatestDialog().dismiss();
		Ui.pass(10);
		assertTrue(form.isFinishing());
		// Results go back in reverse order of opening: the form's to the terms screen, then the
		// terms screen's to the profile, which then lists the new ID.
		shadowOf(terms).receiveResult(make, shadowOf(form).getResultCode(), null);
		shadowOf(profile).receiveResult(register, shadowOf(terms).getResultCode(), null);
		Ui.pass(100);
		assertNotNull(find(Ui.screen(profile), "umakid6052"));

		// remove it
		click(profile.findViewById(R.id.tv_dontalk_account_management_sub_account_item_delete));
		tapText(dialog(), "Delete");
		// Both the manager's list and the screen must lose the sub-account.
		waitFor("removed", () -> UserInfoManager.inst().getSubAccounts().isEmpty() && find(Ui.screen(profile), "umakid6052") == null);
	}

	@Test
	public void editsThePublicProfile() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		signIn("u6053@dontalk.example", "pass6053");
		MyProfileFragmentActivity profile = openMyProfile();
		TextView use = profile.findViewById(R.id.tv_dontalk_profile_view_public_profile_use);
		assertEquals("Set", use.getText().toString()); // on unless turned off

		// the public profile popup: switch it off and on again
		int refreshes = requests("getMyUserInfo");
		click(profile.findViewById(R.id.rl_dontalk_profile_view_public_profile));
		Fragment popup = profile.getSupportFragmentManager().findFragmentById(android.R.id.content);
		waitFor("the popup's refresh of my profile", () -> requests("getMyUserInfo") > refreshes);
		settle();
		click(popup.getView().findViewById(R.id.view_dontalk_profile_layout_public_use_switch));
		// Each tap flips the flag between 1 and 0 and the profile's label between "Set" and
		// "Unset".
		waitFor("off", () -> UserInfoManager.inst().getMyUserInfo().getPublicProfileFlag() == 0 && "Unset".contentEquals(use.getText()));
		click(popup.getView().findViewById(R.id.view_dontalk_profile_layout_public_use_switch));
		waitFor("on", () -> UserInfoManager.inst().getMyUserInfo().getPublicProfileFlag() == 1 && "Set".contentEquals(use.getText()));

		// edit it: a name of its own and a photo of its own; the real profile keeps its own
		tapText(popup.getView(), "Public Profile");
		Intent open = Ui.started(MyPublicProfileEditActivity.class);
		MyPublicProfileEditActivity edit = Robolectric.buildActivity(MyPublicProfileEditActivity.class, open).setup().get();
		// The public editor opens with the real name and message.
		assertTrue(texts(Ui.screen(edit)).containsAll(List.of("Vic", "Real message")));
		click(edit.findViewById(R.id.rl_dontalk_public_profile_edit_view_chatname_edit));
		edit(edit, "V.");
		waitFor("the public name", () -> "V.".equals(UserInfoManager.inst().getMyUserInfo().getPublicProfileName()));
		// Renaming the public profile leaves the real username as it was.
		assertEquals("Vic", UserInfoManager.inst().getMyUserInfo().getUsername());

		click(edit.findViewById(R.id.rl_dontalk_public_profile_edit_view_profile_photo_layout));
		tapText(dialog(), "Take Photo");
		Intent camera = Ui.started();
		takePicture(camera);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		Ui.pass(100);
		CropImageFragment crop = (CropImageFragment) edit.getSupportFragmentManager().findFragmentById(android.R.id.content);
		click(crop.getView().findViewById(R.id.btn_ok));
		// The public photo list stays null until the photo is uploaded.
		waitFor("the public photo", () -> UserInfoManager.inst().getMyUserInfo().getPublicProfilePhotoList() != null);
		MultiProfile photo = UserInfoManager.inst().getMyUserInfo().getPublicProfilePhotoList().get(0);
		assertEquals(200, httpStatus(ManageSetting.s3urlForKey(app, photo.getProfileKey())));
		assertEquals("V.", UserInfoManager.inst().getMyUserInfo().getPublicProfileName());
		// The photo went only to the public profile, so the real profile's photo list stays null.
		assertNull(UserInfoManager.inst().getMyUserInfo().getMultiProfileList());
	}
}
