/*
 * Builds and uploads a chat backup in stages tracked by mState. A worker thread started by
 * startBackup copies chat rows into a fresh encrypted DB, uploads that file to the S3 backup
 * bucket with progress, and always deletes the local DB. On the main thread, registerBackup then
 * sends setBackupChatData and resolves the BackupData from the response, a follow-up query, or a
 * locally built record. The volatile isCancel flag, set by the cancel dialog or onDestroy, is
 * checked at every stage, and the uploaded object is deleted when the flow is cancelled or
 * registration fails. close defers popping the back stack until the fragment is resumed.
 */
package com.melrevik.dontalk2.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.google.gson.Gson;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.TalkSettings;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.domains.BackupAPIResponseData;
import com.melrevik.dontalk2.domains.BackupData;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 로컬 대화 (TalkProvider chats) 를 백업 파일 (SQLCipher DB, MessageBackup.DatabaseHelper) 로 만들어
 * 백업 버킷 (AWS_BACKUPCHATDATA_BUCKET) 에 올리고 서버에 등록한다 (setBackupChatData).
 * 끝나면 onBackupCreated(BackupData). 실패하거나 취소하면 스스로 닫힌다.
 */
public class MessageBackupFragment extends Fragment {
    private static final String TAG = "MessageBackupFragment";

    /** 백업 파일 이름 (databases/). 복구용 다운로드 파일 ("Backup") 과 겹치지 않게 한다. */
    static final String BACKUP_DATABASE_NAME = "MessageBackupUpload";
    /**
     * The file is deleted before each build, so DatabaseHelper.onCreate always creates the Chats
     * table on an empty file at this version.
     */
    static final int BACKUP_DATABASE_VERSION = 1;

    /** MessageRestore 가 읽는 Chats 테이블의 열들 (MessageBackup.DatabaseHelper 의 _id 제외 전부) */
    static final String[] BACKUP_COLUMNS = new String[] {
            "idx", "roomidx", "type", "ckey", "text", "sticon", "anicon", "sender", "listener", "time",
            "pung", "imageurl", "soundurl", "videourl", "thumburl", "imagerate", "name", "phone", "users",
            "address", "addressLat", "addressLng", "metaData", "emoticonId", "senderText", "imageLinkUrl",
            "senderThumburl", "senderImageLinkUrl", "metaFlag", "settingUrl", "contractText", "contractIconUrl",
            "settingText", "senderSettingUrl", "senderSettingText", "titleText", "senderTitleText",
            "timeCapsule", "mVer", "receiver", "mediaTime"
    };

    /**
     * Stages in order: READY, MAKING, UPLOADING, REGISTERING, DONE. updateLayout shows the
     * uploading text only for UPLOADING and REGISTERING. DONE makes onBackPressed and onDestroy
     * stop treating the flow as cancellable.
     */
    static final int STATE_READY = 0;
    static final int STATE_MAKING = 1;
    static final int STATE_UPLOADING = 2;
    static final int STATE_REGISTERING = 3;
    static final int STATE_DONE = 4;

    public interface IOnMessageBackupCallback {
        void onBackupCreated(BackupData backup);
    }

    /**
     * Receives the final BackupData. When no callback is set, onBackupRegistered closes the screen
     * instead.
     */
    IOnMessageBackupCallback mCallback = null;

    /**
     * Held only in memory and handed to the worker thread; onCreate treats null as a recreated
     * fragment.
     */
    String mPassword = null;
    Context mAppContext = null;
    final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Written on the main thread and read by the worker and by the upload progress callback, hence
     * volatile. Nothing resets it, so once set every later stage stops.
     */
    volatile boolean isCancel = false;
    int mState = STATE_READY;
    int mPercent = 0;
    /**
     * mPendingClose records a close requested while the fragment was not resumed, and onResume
     * carries it out. mResumed follows onResume and onPause so that close pops the back stack only
     * while resumed.
     */
    boolean mPendingClose = false;
    boolean mResumed = false;

    TextView tvMessage;
    TextView tvPercent;
    ProgressBar progressBar;

    public MessageBackupFragment() {
    }

    public MessageBackupFragment(String password) {
        mPassword = password;
    }

    public void setIOnMessageBackupCallback(IOnMessageBackupCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not recreated on configuration changes, so onCreate and
        // startBackup run once and the worker keeps updating this same object.
        setRetainInstance(true);

        // The application context outlives the activity, so the worker and later callbacks can
        // keep using it after the activity goes away.
        mAppContext = getActivity().getApplicationContext();

        // 비밀번호는 저장하지 않으므로, 다시 만들어진 경우에는 백업을 할 수 없다
        if (mPassword == null) {
            // The fragment is not resumed yet, so the close is deferred to onResume.
            mPendingClose = true;
            return;
        }

        startBackup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wibeetalk_backup_progress_view, container, false);
        view.setOnClickListener(null);

        TextView title = (TextView) view.findViewById(R.id.tv_dontalk_title_bar_text);
        title.setText(getString(R.string.wibeetalk_backup_progress_title));

        View back = view.findViewById(R.id.view_dontalk_title_bar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Global.canClick()) {
                    return;
                }
                // When onBackPressed returns false (done, already cancelled or detached), this tap
                // has no effect.
                onBackPressed();
            }
        });

        tvMessage = (TextView) view.findViewById(R.id.tv_wibeetalk_backup_progress_message);
        tvPercent = (TextView) view.findViewById(R.id.tv_wibeetalk_backup_progress_percent);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_wibeetalk_backup_progress_bar);
        // postProgress already clamps every percent to 0..100, matching this max.
        progressBar.setMax(100);

        // Applies whatever stage and percent were reached before this view existed, for example
        // after a rotation.
        updateLayout();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        if (mPendingClose) {
            close();
        }
    }

    @Override
    public void onPause() {
        mResumed = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cleared so that updateLayout, which tests tvMessage, skips UI work while no view exists.
        tvMessage = null;
        tvPercent = null;
        progressBar = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // 화면이 닫혔다면 진행 중인 백업을 멈춘다 (업로드 뒤의 서버 등록을 하지 않는다)
        if (mState != STATE_DONE) {
            isCancel = true;
        }
        super.onDestroy();
    }

    /**
     * 백업 중이면 중단할지 묻는다.
     */
    public boolean onBackPressed() {
        // False leaves back handling to the caller. True means the confirmation dialog has taken
        // over.
        if (mState == STATE_DONE || isCancel || getActivity() == null) {
            return false;
        }

        final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(getActivity());
        dialog.makeType6(getString(R.string.wibeetalk_backup_cancel_message), null,
                getString(R.string.cancel), getString(R.string.ok),
                new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The backup may finish while the dialog is open; confirming then does
                        // nothing.
                        if (mState == STATE_DONE) {
                            return;
                        }
                        // The worker sees the flag at its next check. If the upload had already
                        // finished, the worker deletes the uploaded object instead of registering
                        // it.
                        isCancel = true;
                        close();
                    }
                });
        dialog.show();
        return true;
    }

    void updateLayout() {
        if (tvMessage == null) {
            return;
        }

        switch (mState) {
            case STATE_UPLOADING:
            case STATE_REGISTERING:
                tvMessage.setText(R.string.wibeetalk_backup_progress_uploading);
                break;
            default:
                tvMessage.setText(R.string.wibeetalk_backup_progress_making);
                break;
        }
        progressBar.setProgress(mPercent);
        tvPercent.setText(mPercent + "%");
    }

    /**
     * Called from the worker thread. The Runnable applies state on the main thread so views are
     * touched only there, and posts that arrive after a cancel are dropped. Example: a percent of
     * 130 is stored as 100, and -5 as 0.
     */
    void postProgress(final int state, final int percent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isCancel) {
                    return;
                }
                mState = state;
                mPercent = Math.max(0, Math.min(100, percent));
                updateLayout();
            }
        });
    }

    /**
     * Starts from onCreate. The password is copied into a local so the thread uses the value given
     * at construction.
     */
    void startBackup() {
        mState = STATE_MAKING;
        mPercent = 0;

        final String password = mPassword;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The key is fixed before the upload so the same key can later register or delete
                // the object.
                final String fileKey = makeFileKey(mAppContext);
                long size = 0;
                boolean uploaded = false;
                String bucket = null;
                try {
                    File file = makeBackupFile(mAppContext, password);
                    // A null file means the query returned nothing, the copy was cancelled, or no
                    // file was created. The finally block still deletes the local DB, and because
                    // uploaded stays false the code below reports failure unless the flow was
                    // cancelled.
                    if (file == null || isCancel) {
                        return;
                    }

                    size = file.length();
                    bucket = ManageSetting.inst().getAWSBackupChatDataBucket(mAppContext);
                    // The bar restarts at 0 for the upload phase after the making phase reached
                    // its end.
                    postProgress(STATE_UPLOADING, 0);

                    int ret = Global.uploadFileToS3BucketInMultiPartWay(mAppContext, fileKey, file.getAbsolutePath(), bucket,
                            new Global.BoolBlockWithProgressPercentageCustom() {
                                @Override
                                public void onResult(String key, int responseCode) {
                                }

                                @Override
                                public void onStart(Upload upload) {
                                }

                                @Override
                                public boolean onProgressPercentage(String key, long percent) {
                                    postProgress(STATE_UPLOADING, (int) percent);
                                    // Hands the current cancel flag back to the uploader on every
                                    // progress report.
                                    return isCancel;
                                }
                            });
                    // Only REASON_CODE_SUCCESS counts as uploaded. Any other code leads to
                    // onBackupFailed.
                    uploaded = ret == Global.REASON_CODE_SUCCESS;
                    if (!uploaded) {
                        Log.e(TAG, "backup upload failed, " + ret);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "backup failed", e);
                } finally {
                    // The local backup DB is removed on every path (success, cancel or exception),
                    // because only the uploaded copy is used afterwards.
                    mAppContext.deleteDatabase(BACKUP_DATABASE_NAME);
                }

                // A cancel overrides both outcomes: an already uploaded object is removed from the
                // bucket, and no dialog or registration follows.
                if (isCancel) {
                    if (uploaded) {
                        deleteUploadedFile(mAppContext, bucket, fileKey);
                    }
                    return;
                }

                if (!uploaded) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onBackupFailed();
                        }
                    });
                    return;
                }

                // Registration is posted to the main thread because it updates views and reads the
                // fragment's activity.
                final long fileSize = size;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        registerBackup(fileKey, fileSize);
                    }
                });
            }
        }).start();
    }

    /**
     * 로컬 대화를 백업 DB 에 쓴다. 취소되었거나 실패하면 null.
     */
    File makeBackupFile(Context context, String password) {
        // SQLCipher's native libraries must be loaded before any DB is opened. The old file is
        // deleted so each build starts from an empty table.
        SQLiteDatabase.loadLibs(context);
        context.deleteDatabase(BACKUP_DATABASE_NAME);

        Cursor cursor = context.getContentResolver().query(TalkSettings.Chats.CONTENT_URI_CHATS,
                BACKUP_COLUMNS, "idx>0", null, "roomidx ASC, idx ASC");
        if (cursor == null) {
            return null;
        }

        MessageBackup.DatabaseHelper helper = new MessageBackup.DatabaseHelper(context,
                BACKUP_DATABASE_NAME, BACKUP_DATABASE_VERSION, password);
        SQLiteDatabase database = null;
        try {
            // The same password opens, and so encrypts, the backup file being built.
            database = helper.getWritableDatabase(password);
            int total = cursor.getCount();
            int count = 0;
            int lastPercent = -1;

            // All inserts run in one transaction. If the loop is cancelled or throws,
            // endTransaction runs without setTransactionSuccessful, so the inserts are rolled
            // back. The outer finally still closes the cursor, the DB and the helper.
            database.beginTransaction();
            try {
                while (cursor.moveToNext()) {
                    if (isCancel) {
                        return null;
                    }

                    database.insert(MessageBackup.TABLE_CHATS, null, toContentValues(cursor));

                    ++count;
                    // Progress is posted only when the whole percent changes, and the long
                    // multiply avoids int overflow. Example with 250 rows: 0% is posted at row 1,
                    // 1% at row 3, 2% at row 5, 3% at row 8, and so on, 101 posts in all.
                    int percent = total > 0 ? (int) (count * 100L / total) : 100;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        postProgress(STATE_MAKING, percent);
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            cursor.close();
            if (database != null) {
                database.close();
            }
            helper.close();
        }

        File file = context.getDatabasePath(BACKUP_DATABASE_NAME);
        // Returns null when the file was not created.
        return file.exists() ? file : null;
    }

    /**
     * Copies each column with its stored SQLite type, so INTEGER columns such as idx stay numbers
     * and NULL stays null instead of becoming text.
     */
    static ContentValues toContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); ++i) {
            String column = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    values.putNull(column);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(column, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(column, cursor.getBlob(i));
                    break;
                default:
                    values.put(column, cursor.getString(i));
                    break;
            }
        }
        return values;
    }

    static String makeFileKey(Context context) {
        String useridx = null;
        UserInfo me = UserInfoManager.inst().getMyUserInfo();
        if (me != null) {
            useridx = me.useridx();
        }
        // Example: useridx 123 gives "bk_123_" followed by the postfix from Utils.getKeyPostfix.
        // With no user the key starts with "bk_0_".
        return "bk_" + (useridx != null ? useridx : "0") + "_" + Utils.getKeyPostfix(context, null);
    }

    /**
     * Makes a blocking S3 call, so callers run it off the main thread. A null bucket or key means
     * there is nothing to delete. Errors are only logged.
     */
    static void deleteUploadedFile(Context context, String bucket, String key) {
        if (bucket == null || key == null) {
            return;
        }
        try {
            Global.getS3Client(context).deleteObject(bucket, key);
        } catch (Exception e) {
            Log.e(TAG, "deleteUploadedFile failed", e);
        }
    }

    /**
     * 올린 백업 파일을 서버에 등록한다 (이전 백업을 대신한다).
     */
    void registerBackup(final String fileKey, final long fileSize) {
        // Posted from the worker thread, so a cancel may have happened in between.
        if (isCancel) {
            return;
        }
        mState = STATE_REGISTERING;
        // While registering, the bar is shown full with the uploading text.
        mPercent = 100;
        updateLayout();

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("command", "setBackupChatData");
        params.put("fileKey", fileKey);
        // size is the file's byte length, measured before the local copy was deleted.
        params.put("size", fileSize);

        // 재로그인 처리에서 startActivity 를 하므로 가능하면 Activity 로 요청한다
        final Context requestContext = getActivity() != null ? getActivity() : mAppContext;
        RequestManager.inst().requestApi(requestContext, params, new RequestManager.Response2() {
            @Override
            public void onComplete(final boolean success, final Map<String, Object> ret) {
                // Both outcomes are handled on the main thread and ignored after a cancel.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancel) {
                            return;
                        }

                        // On failure the uploaded object is deleted on a new thread because the S3
                        // call blocks, then onBackupFailed shows the error.
                        if (!success || !Global.safeRet(ret)) {
                            Log.e(TAG, "setBackupChatData failed, " + ret);
                            final String bucket = ManageSetting.inst().getAWSBackupChatDataBucket(mAppContext);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    deleteUploadedFile(mAppContext, bucket, fileKey);
                                }
                            }).start();
                            onBackupFailed();
                            return;
                        }

                        // The response map is turned into BackupAPIResponseData and searched for
                        // the entry whose fileKey matches the one just uploaded.
                        BackupData backup = findBackupData(parseResponse(ret), fileKey);
                        if (backup != null) {
                            onBackupRegistered(backup);
                            return;
                        }

                        // 응답에 백업 정보가 없으면 서버에서 다시 읽는다
                        ChatRoomsManager.inst(mAppContext).reqGetBackupChatData(requestContext,
                                new ChatRoomsManager.ResponseWithBackupAPIResponseData() {
                                    @Override
                                    public void onResult(final boolean result, final BackupAPIResponseData responseData) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isCancel) {
                                                    return;
                                                }

                                                BackupData backup = result ? findBackupData(responseData, fileKey) : null;
                                                if (backup == null) {
                                                    // If the follow-up query also fails or lacks the
                                                    // entry, a locally built record is used, so the
                                                    // callback always receives a BackupData.
                                                    backup = makeLocalBackupData(fileKey, fileSize);
                                                }
                                                onBackupRegistered(backup);
                                            }
                                        });
                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * Converts the map to a typed object by writing it to JSON and reading it back with Gson. Any
     * conversion error yields null, which findBackupData treats as no match.
     */
    static BackupAPIResponseData parseResponse(Map<String, Object> ret) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(gson.toJson(ret), BackupAPIResponseData.class);
        } catch (Exception e) {
            Log.e(TAG, "parseResponse failed", e);
        }
        return null;
    }

    /**
     * fileKey must not be null. Null entries are skipped, and the first entry with an equal
     * fileKey is returned.
     */
    static BackupData findBackupData(BackupAPIResponseData data, String fileKey) {
        if (data == null || data.backupChatDataList == null) {
            return null;
        }
        for (BackupData backup : data.backupChatDataList) {
            if (backup != null && fileKey.equals(backup.fileKey)) {
                return backup;
            }
        }
        return null;
    }

    BackupData makeLocalBackupData(String fileKey, long fileSize) {
        // Formats the current device time with the server pattern in UTC+9, the same zone used
        // when backup dates are parsed for display.
        SimpleDateFormat sdf = new SimpleDateFormat(BackupData.BACKUP_DATE_FORMAT, Locale.KOREA);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0900"));

        BackupData backup = new BackupData();
        UserInfo me = UserInfoManager.inst().getMyUserInfo();
        backup.useridx = me != null ? me.useridx() : null;
        backup.fileKey = fileKey;
        backup.fileSize = String.valueOf(fileSize);
        backup.osType = BackupData.BACKUP_OS_TYPE_ANDROID;
        backup.deviceKey = Global.getDeviceKey(mAppContext);
        backup.created = sdf.format(new Date());
        backup.expire = null;
        return backup;
    }

    void onBackupRegistered(BackupData backup) {
        // DONE is set before the callback so that a later onDestroy does not flag a cancel.
        mState = STATE_DONE;
        if (mCallback != null) {
            mCallback.onBackupCreated(backup);
        }
        else {
            close();
        }
    }

    void onBackupFailed() {
        if (isCancel) {
            return;
        }
        // DONE keeps onBackPressed from offering the cancel dialog again.
        mState = STATE_DONE;

        // The error dialog is shown only while resumed. Otherwise close defers the pop, and no
        // message is shown.
        if (getActivity() != null && mResumed) {
            DontalkCustomAlertDialog alert = new DontalkCustomAlertDialog(getActivity());
            alert.makeType5(getString(R.string.wibeetalk_backup_cannot_message), null, getString(R.string.ok));
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    close();
                }
            });
            alert.show();
        }
        else {
            close();
        }
    }

    /**
     * 이 화면을 닫는다 (MessageBackupRestoreActivity 가 "MessageBackupFragment" 로 back stack 에 넣었다).
     */
    void close() {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        if (!mResumed) {
            mPendingClose = true;
            return;
        }
        mPendingClose = false;
        try {
            // Pops this named entry and everything above it. If the pop throws
            // IllegalStateException, the close stays pending for the next onResume.
            fm.popBackStack("MessageBackupFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            mPendingClose = true;
        }
    }
}
