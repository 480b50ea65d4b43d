/*
 * Screen that shows the user's single server-side chat backup (creation date, expiry, source OS,
 * size) and starts the backup, restore and delete flows. On creation it asks ChatRoomsManager for
 * the backup list and keeps the first entry in mBackupData; that field then decides what the
 * layout shows, whether restore and delete can run, and whether a new backup needs an overwrite
 * prompt. Backup runs as a chain of overlay fragments (password, then backup, then completion),
 * each added over android.R.id.content with its own back-stack entry. Every click handler and
 * async callback first checks mDestroyed, so late results are dropped once the activity is gone.
 * Back presses go to those overlay fragments before the activity handles them.
 */
package com.melrevik.dontalk2.backup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.domains.BackupAPIResponseData;
import com.melrevik.dontalk2.domains.BackupData;
import com.melrevik.dontalk2.file.FileInfoManager;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MessageBackupRestoreActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Minimum free space that both backup and restore require, compared directly with
     * Utils.getAvailableStorageSpace(); its unit is whatever that helper returns.
     */
    public static final long BACKUP_AVAILABLE_STORAGE_SPACE = 20L;
    /**
     * Set in onDestroy; handlers and server or dialog callbacks return early when it is true, so
     * they never touch views or the fragment manager of a destroyed activity.
     */
    boolean mDestroyed = false;
    View mProgressBar = null;
    TextView backupDate = null;
    TextView backupRange = null;
    TextView backupOs = null;
    TextView backupDataLength = null;
    View backupDelete = null;

    /**
     * Backup currently on the server, taken from index 0 of the fetched list; null means no backup
     * is known, which hides the delete button, blocks restore and skips the overwrite prompt.
     */
    BackupData mBackupData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wibeetalk_backup_restore_activity);

        TextView title = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
        title.setText(getString(R.string.wibeetalk_backup_restore));

        View button = findViewById(R.id.view_dontalk_title_bar_back);
        button.setVisibility(View.VISIBLE);
        // Global.canClick() is used to drop rapid repeated taps before the activity finishes.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Global.canClick() == false) {
                    return;
                }

                finish();
            }
        });

        View btn = findViewById(R.id.tv_wibeetalk_restore_btn);
        btn.setOnClickListener(this);

        btn = findViewById(R.id.tv_wibeetalk_backup_btn);
        btn.setOnClickListener(this);

        backupDate = (TextView) findViewById(R.id.tv_wibeetalk_backup_date);
        backupRange = (TextView) findViewById(R.id.tv_wibeetalk_restore_available_date);
        backupOs = (TextView) findViewById(R.id.tv_wibeetalk_backup_os);
        backupDataLength = (TextView) findViewById(R.id.tv_wibeetalk_backup_file_size);
        backupDelete = findViewById(R.id.tv_wibeetalk_backup_delete_btn);
        backupDelete.setOnClickListener(this);

        mProgressBar = findViewById(R.id.pb_wibeetalk_backup_restore_activity_progressbar);

        // Runs after every view is looked up, because its callback writes straight into those
        // fields.
        updateBackupData();
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragments =
                getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            // Walks from the last-added fragment down, so the topmost overlay gets the first
            // chance; the first one whose onBackPressed returns true consumes the press and the
            // activity's default is skipped.
            for (int idx = fragments.size() - 1; idx >= 0; --idx) {
                // Checks the index again in case the list got shorter while the loop was running.
                if (fragments.size() > idx) {
                    Fragment fragment = fragments.get(idx);
                    if (fragment instanceof MessageBackupFragment) {
                        MessageBackupFragment cur = (MessageBackupFragment) fragment;
                        if (cur.onBackPressed())
                            return;
                    }
                    else if (fragment instanceof MessageRestoreFragment) {
                        MessageRestoreFragment cur = (MessageRestoreFragment) fragment;
                        if (cur.onBackPressed())
                            return;
                    }
                    else if (fragment instanceof MessageBackupPasswordFragment) {
                        MessageBackupPasswordFragment cur = (MessageBackupPasswordFragment) fragment;
                        if (cur.onBackPressed())
                            return;
                    }
                    else if (fragment instanceof MessageRestorePasswordFragment) {
                        MessageRestorePasswordFragment cur = (MessageRestorePasswordFragment) fragment;
                        if (cur.onBackPressed())
                            return;
                    }
                }

            }
        }

        // No overlay handled the press, so the default behaviour runs (pop the back stack or
        // finish).
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (mDestroyed)
            return;

        if (Global.canClick() == false) {
            return;
        }

        // The room list is read once for both actions; if it is null or empty, backup and restore
        // are both refused with a one-button alert. Delete does not check it.
        ArrayList<RoomInfo> roomInfos = ChatRoomsManager.inst(this).getRoomsInfo();

        if (v.getId() == R.id.tv_wibeetalk_restore_btn) {
            if (roomInfos == null || roomInfos.size() == 0) {
                DontalkCustomAlertDialog alert = new DontalkCustomAlertDialog(this);
                alert.makeType5(getString(R.string.wibeetalk_restore_cannot_message),
                        null,
                        getString(R.string.ok));
                alert.show();
                return;
            }

            processMessageRestore();
        }
        else if (v.getId() == R.id.tv_wibeetalk_backup_btn) {
            if (roomInfos == null || roomInfos.size() == 0) {
                DontalkCustomAlertDialog alert = new DontalkCustomAlertDialog(this);
                alert.makeType5(getString(R.string.wibeetalk_backup_cannot_message),
                        null,
                        getString(R.string.ok));
                alert.show();
                return;
            }

            // When a backup already exists, OK dismisses the prompt and starts a new backup, and
            // cancel does nothing.
            if (mBackupData != null) {
                final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
                dialog.makeType6(getString(R.string.wibeetalk_backup_already_exist), null,
                        getString(R.string.cancel), getString(R.string.ok),
                        new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mDestroyed)
                                    return;

                                dialog.dismiss();
                                processMessageBackup();
                            }
                        });
                dialog.show();
            }
            else {
                processMessageBackup();
            }
        }
        else if (v.getId() == R.id.tv_wibeetalk_backup_delete_btn) {
            processMessageBackupDelete();
        }
    }

    /**
     * Storage check, then a password fragment; its result opens the backup fragment, and a created
     * backup opens the completion fragment. Each step pops the previous one first.
     */
    void processMessageBackup() {
        long availableSpace = Utils.getAvailableStorageSpace();
        // For example, if the helper returns 19, then 19 < 20, so the alert shows and no fragment
        // is added.
        if (availableSpace < BACKUP_AVAILABLE_STORAGE_SPACE) {
            DontalkCustomAlertDialog alert = new DontalkCustomAlertDialog(this);
            alert.makeType5(getString(R.string.wibeetalk_backup_not_enough_storage),
                    null,
                    getString(R.string.ok));
            alert.show();
            return;
        }

        MessageBackupPasswordFragment mf = new MessageBackupPasswordFragment();
        mf.setIOnPasswordSet(new MessageBackupPasswordFragment.IOnPasswordSet() {
            @Override
            public void onFinish(String password) {
                if (mDestroyed)
                    return;

                // The password fragment is popped whether or not a password came back; a null
                // password means the flow stops here.
                getSupportFragmentManager().popBackStack();

                if (password == null)
                    return;

                MessageBackupFragment backupFragment = new MessageBackupFragment(password);

                backupFragment.setIOnMessageBackupCallback(new MessageBackupFragment.IOnMessageBackupCallback() {
                    @Override
                    public void onBackupCreated(BackupData backup) {
                        if (mDestroyed)
                            return;

                        // A null backup returns before popBackStack, so the backup fragment stays
                        // on screen for the user to dismiss.
                        if (backup == null)
                            return;

                        getSupportFragmentManager().popBackStack();

                        // Stored before updateLayout so the screen shows the new backup at once;
                        // the completion fragment gets this same object.
                        mBackupData = backup;
                        updateLayout();

                        MessageBackupCompleteFragment bcf = new MessageBackupCompleteFragment(mBackupData);
                        // commitAllowingStateLoss lets the transaction go through even if the
                        // callback arrives after the activity state has been saved.
                        getSupportFragmentManager().beginTransaction()
                                .add(android.R.id.content, bcf, "MessageBackupCompleteFragment")
                                .addToBackStack("MessageBackupCompleteFragment")
                                .commitAllowingStateLoss();
                    }
                });

                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, backupFragment, "MessageBackupFragment")
                        .addToBackStack("MessageBackupFragment")
                        .commitAllowingStateLoss();
            }
        });

        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, mf, "MessageBackupPasswordFragment")
                .addToBackStack("MessageBackupPasswordFragment")
                .commitAllowingStateLoss();
    }

    /**
     * The backup must exist before storage is checked, so with no backup the user sees the
     * missing-data alert and not the storage alert.
     */
    void processMessageRestore() {
        if (mBackupData == null) {
            DontalkCustomAlertDialog alert = new DontalkCustomAlertDialog(this);
            alert.makeType5(getString(R.string.wibeetalk_backup_data_not_exist),
                    null,
                    getString(R.string.ok));
            alert.show();
            return;
        }

        long availableSpace = Utils.getAvailableStorageSpace();
        if (availableSpace < BACKUP_AVAILABLE_STORAGE_SPACE) {
            DontalkCustomAlertDialog alert = new DontalkCustomAlertDialog(this);
            alert.makeType5(getString(R.string.wibeetalk_backup_not_enough_storage),
                    null,
                    getString(R.string.ok));
            alert.show();
            return;
        }

        // The restore fragment gets only the backup's fileKey, and no callback is attached here.
        MessageRestoreFragment mrf = new MessageRestoreFragment(mBackupData.fileKey);
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, mrf, "MessageRestoreFragment")
                .addToBackStack("MessageRestoreFragment")
                .commitAllowingStateLoss();
    }

    /**
     * Does nothing without a known backup; initLayout also hides the delete button in that case.
     */
    void processMessageBackupDelete() {
        if (mBackupData == null) {
            return;
        }

        final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);

        dialog.makeType6(getString(R.string.wibeetalk_backup_delete_message), null,
                getString(R.string.cancel), getString(R.string.ok),
                new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDestroyed)
                            return;

                        dialog.dismiss();

                        // The progress bar stays visible until the server replies, and it is
                        // hidden before the result is checked, so it also clears on failure.
                        mProgressBar.setVisibility(View.VISIBLE);
                        ChatRoomsManager.inst(MessageBackupRestoreActivity.this).reqDeleteBackupChatData(MessageBackupRestoreActivity.this, new ChatRoomsManager.ResponseWithBackupAPIResponseData() {
                            @Override
                            public void onResult(boolean result, BackupAPIResponseData responseData) {
                                if (mDestroyed)
                                    return;

                                mProgressBar.setVisibility(View.GONE);

                                // On failure nothing is shown and mBackupData keeps the old
                                // backup.
                                if (result == false) {
                                    return;
                                }

                                Toast.makeText(MessageBackupRestoreActivity.this,
                                        getString(R.string.wibeetalk_backup_delete_complete),
                                        Toast.LENGTH_SHORT).show();

                                // Clearing the field before initLayout makes the layout and later
                                // restore or delete attempts agree that no backup exists.
                                mBackupData = null;
                                initLayout();
                            }
                        });
                    }
                });

        dialog.show();
    }

    void updateBackupData() {
        mProgressBar.setVisibility(View.VISIBLE);
        ChatRoomsManager.inst(this).reqGetBackupChatData(this, new ChatRoomsManager.ResponseWithBackupAPIResponseData() {
            @Override
            public void onResult(boolean result, BackupAPIResponseData responseData) {
                if (mDestroyed)
                    return;

                mProgressBar.setVisibility(View.GONE);
                // Success needs a true result, a non-null response and a non-empty list; only the
                // first entry is used. Any failure resets the layout instead of keeping earlier
                // data.
                if (result && responseData != null &&
                        responseData.backupChatDataList != null && responseData.backupChatDataList.size() > 0) {
                    mBackupData = responseData.backupChatDataList.get(0);

                    updateLayout();
                }
                else {
                    initLayout();
                }
            }
        });
    }

    void initLayout() {
        // Reset state: a placeholder in place of the date, dashes elsewhere, and the delete button
        // hidden because there is nothing to delete.
        backupDate.setText(R.string.wibeetalk_pay_empty_text);
        backupRange.setText("-");
        backupOs.setText("-");
        backupDataLength.setText("-");
        backupDelete.setVisibility(View.GONE);
    }

    void updateLayout() {
        // Falls back to the empty layout, so callers may call this even after the field has been
        // cleared.
        if (mBackupData == null) {
            initLayout();
            return;
        }

        // created and expire are read as "yyyy-MM-dd HH:mm:ss" at a fixed +09:00 offset; for
        // example "2020-01-02 03:04:05" becomes that wall time in that zone, which
        // Utils.getDisplayDate then formats with style 3.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
        try {
            Date createdDate = sdf.parse(mBackupData.created);
            Date expiredDate = sdf.parse(mBackupData.expire);

            String displayString = Utils.getDisplayDate(this, createdDate, 3);
            String expireString = Utils.getDisplayDate(this, expiredDate, 3);

            backupDate.setText(displayString);
            backupRange.setText(expireString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Codes 0 to 3 map to Android, iOS, Windows and Mac labels; any other value leaves
        // backupOs with its earlier text.
        switch (mBackupData.osType) {
            case 0: {
                backupOs.setText(R.string.wibeetalk_backup_os_android);
            }
            break;
            case 1: {
                backupOs.setText(R.string.wibeetalk_backup_os_ios);
            }
            break;
            case 2: {
                backupOs.setText(R.string.wibeetalk_backup_os_windows);
            }
            break;
            case 3: {
                backupOs.setText(R.string.wibeetalk_backup_os_mac);
            }
            break;
        }

        backupDelete.setVisibility(View.VISIBLE);

        // fileSize is converted with Global.Long and then formatted as a readable size by
        // FileInfoManager.
        long length = Global.Long(mBackupData.fileSize);
        String size = FileInfoManager.inst().getFileSizeFormatString(length);

        backupDataLength.setText(size);
    }
}
