/*
 * Runs chat backup through MessageBackupRestoreActivity against the server. A chat from Hana is
 * stored here, backed up with a password, deleted locally, refused under a wrong password,
 * restored under the right one, and finally the backup itself is deleted. The local store is
 * checked by the chat's ckey taken from Hana's echo, and the server's backup list is checked
 * through backups(). Each step waits on the screen or a dialog before the next tap, since the
 * screen's server calls finish later.
 */
package com.melrevik.dontalk2.chatmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.backup.MessageBackupRestoreActivity;
import com.melrevik.dontalk2.domains.BackupAPIResponseData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

public class BackupTest extends ChatTest {

	/**
	 * Asks the server for this account's backups and waits for the callback. The ok flag is
	 * ignored, so a callback with null data keeps the wait going until it times out.
	 */
	BackupAPIResponseData backups() {
		AtomicReference<BackupAPIResponseData> res = new AtomicReference<>();
		ChatRoomsManager.inst(app).reqGetBackupChatData(app, (ok, data) -> res.set(data));
		waitFor("the backups", () -> res.get() != null);
		return res.get();
	}

	@Test
	public void chatsAreBackedUpWithAPasswordRestoredAndTheBackupDeleted() throws Exception {
		Phone hana = phone("1101");
		startApp("moon@chat.example", "moonpass1");
		String roomIdx = roomWith("1101");
		String keep = "keep me " + System.nanoTime();
		hana.send(roomIdx, keep);
		// The chat counts as stored here only once Hana's phone has heard the server's copy and
		// the local store holds it under that copy's ckey.
		waitFor("the chat here", () -> hana.heardText(keep) != null
				&& ChatRoomsManager.inst(app).findChatInChatsWithCkey(app, roomIdx, (String) hana.heardText(keep).get("ckey"), "1101") != null);
		String ckey = (String) hana.heardText(keep).get("ckey");

		// back up with a password (an older backup is replaced)
		MessageBackupRestoreActivity screen = Robolectric.buildActivity(MessageBackupRestoreActivity.class).setup().get();
		// The backup button is pressed only after the progress bar hides, that is, after the
		// screen has read the existing backups.
		waitFor("the screen read the backups", () -> screen.findViewById(R.id.pb_wibeetalk_backup_restore_activity_progressbar).getVisibility() != View.VISIBLE);
		click(screen.findViewById(R.id.tv_wibeetalk_backup_btn));
		// When a dialog shows here (an earlier backup can cause one), OK goes on with the backup.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.ok));
		}
		((EditText) screen.findViewById(R.id.et_wibeetalk_backup_password_edit)).setText("sunflower77");
		((EditText) screen.findViewById(R.id.et_wibeetalk_backup_password_confirm_edit)).setText("sunflower77");
		click(screen.findViewById(R.id.tv_wibeetalk_backup_password_ok_btn));
		waitFor("backed up", () -> screen.getSupportFragmentManager().findFragmentByTag("MessageBackupCompleteFragment") != null);
		BackupAPIResponseData saved = backups();
		// Exactly one entry, whether or not an older backup existed before.
		assertEquals(1, saved.backupChatDataList.size());
		String fileKey = saved.backupChatDataList.get(0).fileKey;

		// the chats are gone here, then restored from the backup with its password
		ChatRoomsManager.inst(app).deleteAllChatInRoom(app, roomIdx);
		assertNull(ChatRoomsManager.inst(app).findChatInChatsWithCkey(app, roomIdx, ckey, "1101"));
		// Pops every fragment so the screen's main buttons are back before the restore.
		screen.getSupportFragmentManager().popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		click(screen.findViewById(R.id.tv_wibeetalk_restore_btn));
		waitFor("asked for the password", () -> screen.findViewById(R.id.et_wibeetalk_restore_password_edit) != null);
		// a wrong password restores nothing: the app says so and asks again
		((EditText) screen.findViewById(R.id.et_wibeetalk_restore_password_edit)).setText("sunflower76");
		click(screen.findViewById(R.id.tv_wibeetalk_restore_password_ok_btn));
		waitFor("refused", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.checkbrierror5)) != null);
		// The refused restore left the store untouched.
		assertNull(ChatRoomsManager.inst(app).findChatInChatsWithCkey(app, roomIdx, ckey, "1101"));
		tapText(dialog(), screen.getString(R.string.ok));
		waitFor("asked again", () -> screen.findViewById(R.id.et_wibeetalk_restore_password_edit) != null);
		((EditText) screen.findViewById(R.id.et_wibeetalk_restore_password_edit)).setText("sunflower77");
		click(screen.findViewById(R.id.tv_wibeetalk_restore_password_ok_btn));
		waitFor("restored", () -> ShadowDialog.getLatestDialog() != null
				&& find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.wibeetalk_restore_complete_message)) != null);
		assertNotNull(ChatRoomsManager.inst(app).findChatInChatsWithCkey(app, roomIdx, ckey, "1101"));

		// the backup is deleted from the server
		ShadowDialog.getLatestDialog().dismiss();
		click(screen.findViewById(R.id.tv_wibeetalk_backup_delete_btn));
		tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.ok));
		// backups() runs on each poll, and each call makes a new server request with its own wait.
		waitFor("deleted", () -> backups().backupChatDataList.isEmpty());
		assertTrue(fileKey.length() > 0);
	}
}
