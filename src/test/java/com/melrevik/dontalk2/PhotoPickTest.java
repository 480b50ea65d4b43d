/*
 * Tests the album picker ImageFolderActivity over images listed by MediaFiles' media provider. It
 * covers the album list, picking through the preview, the select limit, the one-tap profile mode,
 * cropping with rotation, and the filter preset names. Each test adds PNGs, opens the activity
 * with a max count and a control mode, and lays it out at 480 x 800 so list and grid children
 * exist. It waits for each thumbnail before clicking, since a photo can be picked only once it is
 * enabled. Picked photos come back in the result intent as a serializable list under
 * "multiPhotoInfoList".
 */
package com.melrevik.dontalk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevik.dontalk2.multiphoto.ImageFolderActivity;
import com.melrevik.dontalk2.multiphoto.MultiPhotoSelectModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PhotoPickTest extends MediaTest {

	/**
	 * Each test starts with no images and the media provider registered.
	 */
	@Before
	public void images() {
		MediaFiles.install();
	}

	/**
	 * Albums load later, so this returns only once the folder list has an entry.
	 */
	private ImageFolderActivity openAlbums(int mode) {
		Intent intent = new Intent(app, ImageFolderActivity.class)
				.putExtra(ImageFolderActivity.IMAGE_FOLDER_LIST_INTENT_EXTRA_NAME_MAX_SELECT_COUNT, 20)
				.putExtra(ImageFolderActivity.INAGE_FOLDER_LIST_INTENT_EXTRA_NAME_CONTROL_MODE, mode);
		ImageFolderActivity a = Robolectric.buildActivity(ImageFolderActivity.class, intent).setup().get();
		ListView folders = a.findViewById(R.id.imagefolder_listView);
		waitFor("albums", () -> folders.getAdapter().getCount() > 0);
		return a;
	}


	/**
	 * Waits for the activity to finish and requires RESULT_OK. The cast is unchecked because
	 * getSerializableExtra returns a Serializable.
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<MultiPhotoSelectModel> result(Activity a) {
		waitFor("result", a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return (ArrayList<MultiPhotoSelectModel>) shadowOf(a).getResultIntent().getSerializableExtra("multiPhotoInfoList");
	}

	/** The preview of one photo picked in the chat-room mode; returns the preview's view. */
	private View preview(ImageFolderActivity a, int folder, int photo) {
		ListView folders = a.findViewById(R.id.imagefolder_listView);
		// Laid out again after each screen change, since ListView and GridView create their child
		// views only during layout.
		layout(a);
		click(folders.getChildAt(folder));
		waitFor("grid", () -> a.findViewById(R.id.gridGallery) != null);
		layout(a);
		GridView grid = a.findViewById(R.id.gridGallery);
		MultiPhotoSelectModel item = (MultiPhotoSelectModel) grid.getAdapter().getItem(photo);
		// a photo can be picked once its thumbnail is shown
		waitFor("thumbnail", item::isEnable);
		click(grid.getChildAt(photo));
		// Opens the preview pager for the picked photo. Its parent is returned because the title
		// bar and edit buttons are found under it.
		click(a.findViewById(R.id.btn_detail));
		waitFor("preview", () -> a.findViewById(R.id.pager) != null);
		layout(a);
		return (View) a.findViewById(R.id.pager).getParent();
	}

	@Test
	public void picksPhotosFromAnAlbumThroughThePreview() throws Exception {
		MediaFiles.addImage("Camera", "blue.png", 64, 48, Color.BLUE);
		File red = MediaFiles.addImage("Camera", "red.png", 64, 48, Color.RED);
		MediaFiles.addImage("Screenshots", "shot.png", 32, 32, Color.GREEN);

		ImageFolderActivity a = openAlbums(ImageFolderActivity.IMAGE_FOLDER_LIST_INTENT_EXTRA_VALUE_CHATTINGROOM_MODE);
		ListView folders = a.findViewById(R.id.imagefolder_listView);
		// "all" (newest first) and the two albums (by bucket id)
		assertEquals(3, folders.getAdapter().getCount());
		layout(a);
		// The "all" row counts all three images.
		assertEquals("3", ((TextView) folders.getChildAt(0).findViewById(R.id.txv_imagefoldersize)).getText().toString());

		// Newest first by DATE_ADDED, which MediaFiles sets to 1000 + id: shot (1003) at 0, red
		// (1002) at 1, blue (1001) at 2, so position 1 is red.png.
		View preview = preview(a, 0, 1);
		assertEquals("(1/1)", ((TextView) preview.findViewById(R.id.tv_dontalk_title_bar_text)).getText().toString());
		// send from the preview: the picked photo goes back to the caller
		click(preview.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		ArrayList<MultiPhotoSelectModel> picked = result(a);
		assertEquals(1, picked.size());
		assertEquals(red.getAbsolutePath(), picked.get(0).getPath());
		// Not edited, so the original file's path comes back.
		assertFalse(picked.get(0).isEdited());
	}

	@Test
	public void profileModeReturnsOnOneTapAndChatModeStopsAtItsLimit() throws Exception {
		File first = MediaFiles.addImage("Camera", "a.png", 32, 32, Color.RED);
		MediaFiles.addImage("Camera", "b.png", 32, 32, Color.BLUE);
		MediaFiles.addImage("Camera", "c.png", 32, 32, Color.GREEN);

		// chat room, at most 2 photos: a third one is refused
		Intent chat = new Intent(app, ImageFolderActivity.class).putExtra(ImageFolderActivity.IMAGE_FOLDER_LIST_INTENT_EXTRA_NAME_MAX_SELECT_COUNT, 2);
		ImageFolderActivity a = Robolectric.buildActivity(ImageFolderActivity.class, chat).setup().get();
		GridView grid = grid(a);
		// Three taps with a limit of 2: the third is refused, two stay selected, and a toast names
		// the limit.
		for (int i = 0; i < 3; i++) click(grid.getChildAt(i));
		assertEquals(2, ((com.melrevik.dontalk2.multiphoto.MultiPhotoSelectAdapter) grid.getAdapter()).getSelected().size());
		assertEquals("You can select up to 2 photos.", ShadowToast.getTextOfLatestToast());

		// profile (as MyProfileFragmentActivity asks, 1325): one tap picks the photo and goes back
		Intent profile = new Intent(app, ImageFolderActivity.class)
				.putExtra(ImageFolderActivity.IMAGE_FOLDER_LIST_INTENT_EXTRA_NAME_MAX_SELECT_COUNT, ImageFolderActivity.SELECT_PHOTO_PROFILE_MAX_COUNT)
				.putExtra(ImageFolderActivity.INAGE_FOLDER_LIST_INTENT_EXTRA_NAME_CONTROL_MODE, ImageFolderActivity.IMAGE_FOLDER_LIST_INTENT_EXTRA_VALUE_PORFILE_MODE);
		ImageFolderActivity p = Robolectric.buildActivity(ImageFolderActivity.class, profile).setup().get();
		GridView photos = grid(p);
		// Looks up a.png's position rather than assuming it; in "all" it is the oldest.
		int pos = 0;
		while (!((MultiPhotoSelectModel) photos.getAdapter().getItem(pos)).getPath().equals(first.getAbsolutePath())) pos++;
		click(photos.getChildAt(pos));
		assertEquals(first.getAbsolutePath(), result(p).get(0).getPath());
	}

	/** The grid of the "all" album, its thumbnails shown. */
	private GridView grid(ImageFolderActivity a) {
		ListView folders = a.findViewById(R.id.imagefolder_listView);
		waitFor("albums", () -> folders.getAdapter().getCount() > 0);
		layout(a);
		click(folders.getChildAt(0));
		waitFor("grid", () -> a.findViewById(R.id.gridGallery) != null);
		layout(a);
		GridView grid = a.findViewById(R.id.gridGallery);
		// Waits for every item's thumbnail, so any cell can be clicked afterwards.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			MultiPhotoSelectModel item = (MultiPhotoSelectModel) grid.getAdapter().getItem(i);
			waitFor("thumbnail", item::isEnable);
		}
		return grid;
	}

	@Test
	public void cropsAndRotatesAPickedPhoto() throws Exception {
		File photo = MediaFiles.addImage("Camera", "wide.png", 64, 48, Color.RED);
		ImageFolderActivity a = openAlbums(ImageFolderActivity.IMAGE_FOLDER_LIST_INTENT_EXTRA_VALUE_CHATTINGROOM_MODE);
		View preview = preview(a, 0, 0);

		click(preview.findViewById(R.id.ll_dontalk_image_edit_crop));
		waitFor("crop screen", () -> a.findViewById(R.id.crop_view) != null);
		layout(a);
		// (a second tap within 200 ms is ignored)
		shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
		click(a.findViewById(R.id.ll_dontalk_crop_image_rotate));
		// the 90 degree turn is animated
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		click(a.findViewById(R.id.btn_ok));
		// The crop view going away means the crop was saved and the preview is back.
		waitFor("crop saved", () -> a.findViewById(R.id.crop_view) == null);

		click(preview.findViewById(R.id.tv_dontalk_title_bar_right_text_btn));
		MultiPhotoSelectModel edited = result(a).get(0);
		assertTrue(edited.isEdited());
		// The edited photo is a new file, not the picked one.
		assertFalse(photo.getAbsolutePath().equals(edited.getPath()));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(edited.getPath(), size);
		// the whole photo (to the pixel the crop frame rounds to), turned upright
		assertEquals(47, size.outWidth, 1);
		assertEquals(63, size.outHeight, 1);
	}

	@Test
	public void opensTheFilterPresetsOfAPickedPhoto() throws Exception {
		MediaFiles.addImage("Camera", "wide.png", 64, 48, Color.RED);
		ImageFolderActivity a = openAlbums(ImageFolderActivity.IMAGE_FOLDER_LIST_INTENT_EXTRA_VALUE_CHATTINGROOM_MODE);
		View preview = preview(a, 0, 0);

		click(preview.findViewById(R.id.ll_dontalk_image_edit_filter));
		// The filter tap shows the preset row in the preview.
		assertEquals(View.VISIBLE, preview.findViewById(R.id.ll_dontalk_multiphoto_viewpager_filter_layout).getVisibility());
		LinearLayout presets = preview.findViewById(R.id.ll_dontalk_multiphoto_viewpager_filter_parent);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < presets.getChildCount(); i++) {
			names.add(((TextView) presets.getChildAt(i).findViewById(R.id.tv_dontalk_image_filter_item_name)).getText().toString());
		}
		assertEquals(List.of("Original", "Vivid", "Shiny", "Warm", "Cool", "Mono", "Toy", "Shadow"), names);
		// The filtered thumbnails and the filtered photo come from GPUImage.getBitmapForMultipleFilters, whose
		// PixelBuffer needs EGL/OpenGL ES: Robolectric has none (EGLImpl's native init is missing), so it stops there.
	}
}
