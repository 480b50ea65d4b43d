/*
 * Checks that a signed-in user whose name is empty is sent from the main menu to the name editor,
 * and that saving a name there finishes it with RESULT_OK and updates the stored user info. The
 * empty name is set through the API first, since an earlier run may have left a name on the
 * account.
 */
package com.melrevik.dontalk2.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.melrevik.dontalk2.AppTest;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NicknameTest extends AppTest {

	@Test
	public void signedInUserWithoutANameIsAskedForOneFirst() {
		// Granted before the main menu is built, so that building it is not held up by permission
		// prompts.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
		signIn("nami@dontalk.example", "namipass1");
		// the account has no name yet (as when it was made; an earlier run may have named it)
		HashMap<String, Object> noName = new HashMap<>();
		noName.put("username", "");
		AtomicBoolean cleared = new AtomicBoolean();
		// Only the username key is sent, as an empty string; the wait ends once the update
		// callback has run, whatever its flag.
		UserInfoManager.inst().requestUpdateMyUserInfo(app, noName, null, ok -> cleared.set(true));
		waitFor("no name", cleared::get);

		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// Runs main-looper tasks queued up to one second ahead, so a delayed start of the name
		// editor takes place.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		ShadowActivity.IntentForResult edit = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(DontalkChatNameEditActivity.class.getName(), edit.intent.getComponent().getClassName());
		// The editor must be opened for a result with request code 1303.
		assertEquals(1303, edit.requestCode);

		// The editor is built from the intent the menu started, extras included.
		DontalkChatNameEditActivity a = Robolectric.buildActivity(DontalkChatNameEditActivity.class, edit.intent).setup().get();
		// Up to four digits after "Nami ", so the saved name differs between runs.
		String name = "Nami " + System.nanoTime() % 10000;
		((EditText) a.findViewById(R.id.et_dontalk_chatname_edit_full_chatname_edit)).setText(name);
		click(a.findViewById(R.id.tv_dontalk_chatname_edit_full_chatname_confirm));
		waitFor("saved", a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(name, UserInfoManager.inst().getMyUserInfo().getUsername());
	}
}
