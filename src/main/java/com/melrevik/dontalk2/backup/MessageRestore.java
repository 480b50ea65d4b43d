/*
 * Downloads a password-protected SQLCipher chat backup into the app database file named Backup and
 * merges its Chats rows into the local chats provider, all on a worker thread. run fetches the
 * file from the host given by ManageSetting plus the key. When a callback is registered, run stops
 * after the download; the caller then sets a password and calls start again, and that run sees
 * isDownloaded and the file present and goes straight to processRestore. processRestore skips
 * messages whose room and idx already exist locally, bulk-inserts the rest room by room and
 * refreshes each room's last chat, then empties and deletes the backup file. pause, resume and
 * cancel set flags that both the download listener and the restore loop poll.
 */
package com.melrevik.dontalk2.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.TalkSettings;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.infomanage.ManageSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public class MessageRestore implements Runnable {

    private Context mContext;
    /**
     * Created anew on each processRestore call with mPassword; it opens the downloaded Backup
     * file.
     */
    private MessageBackup.DatabaseHelper mOpenHelper;
    /**
     * When non-null, limits both the local scan and the backup query to this room. It starts null,
     * and while it is null only the room list from ChatRoomsManager limits the backup query.
     */
    private String mRoomIdx = null;
    /**
     * Each start call makes a new Thread, so the download run and the later restore run each get
     * their own.
     */
    Thread thread;
    /**
     * isPaused and isCancel are set from the caller's thread and polled on the worker thread.
     * Pausing makes the download listener and the restore loop sleep in 300 ms steps, and
     * cancelling ends either phase at its next check.
     */
    boolean isCancel = false;
    boolean isPaused = false;

    /**
     * processDownload fires the download events and processRestore fires the rest, all on the
     * worker thread that run executes on. onPasswordNotMatched fires when the backup file cannot
     * be opened with the current password.
     */
    public interface OnRestoreCallbacks {
        public void onDownloadStart();
        public void onDownloadProcess(long complete, long size);
        public void onDownloadComplete();
        public void onDownloadFailed();

        public void onStart(int totalCnt);
        public void onProcess(int current, int total);
        public void onFinish();

        public void onPasswordNotMatched();
    }

    OnRestoreCallbacks mCallback;
    public void setIOnRestoreCallbacks(OnRestoreCallbacks b) {
        mCallback = b;
    }

    /**
     * SQLCipher password for the backup file; it must be set through setPassword before the run
     * that restores.
     */
    private String mPassword = null;
    /**
     * Object key that is appended to the CDN host to form the download URL and is also passed to
     * the fetcher.
     */
    private String mKey = null;
    /**
     * Becomes true only after a download reported a positive size, which lets a later run on the
     * same instance keep the file instead of deleting and refetching it.
     */
    private boolean isDownloaded = false;

    public MessageRestore(Context context, String key) {
        mContext = context;
        mKey = key;
    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void pause() {
        isPaused = true;
    }

    public void resume() {
        isPaused = false;
    }

    public synchronized void cancel() {
        isCancel = true;
    }

    public boolean isCancel() { return isCancel; }


    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public void run() {
        // SQLCipher needs its native libraries loaded before processRestore opens the encrypted
        // database.
        SQLiteDatabase.loadLibs(mContext);
        File backupFile = mContext.getDatabasePath("Backup");

        // Before a download on this instance, any leftover Backup file is removed so the download
        // writes into a fresh file.
        if (isDownloaded == false) {
            if (backupFile.exists()) {
                backupFile.delete();
            }
        }

        try {
            // Downloads when nothing has been fetched yet, or when the fetched file is gone, for
            // example because a finished restore deleted it.
            if (isDownloaded == false || backupFile.exists() == false) {
                if (processDownload() == false) {
                    return;
                }

                if (isCancel) {
                    return;
                }

                // With a listener the restore is started by a later run, once the password is known
                if (mCallback != null) {
                    mCallback.onDownloadComplete();
                    return;
                }
            }

            // Reached straight after the download when no callback is set, or on a later run once
            // the file is present.
            if (processRestore() == false) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the per-room refresh to Global.runOnMainThread after a room's rows are inserted.
     * lastChat is the last row inserted for the room; because the backup query sorts by idx
     * ascending, it has the highest idx among the inserted rows.
     */
    private void loadRecoveryChats(final String roomidx, final ContentValues lastChat) {
        Global.runOnMainThread(new Runnable() {
            @Override
            public void run() {
        ChatRoomsManager chatRoomsManager = ChatRoomsManager.inst(mContext);
        chatRoomsManager.getChatInfo(roomidx).setChatLoaded(false);

        // The new TalkInfo is built from the inserted row's values and becomes the room's last
        // chat.
        TalkInfo talkInfo = new TalkInfo(lastChat);
        chatRoomsManager.updateLastChat(mContext, talkInfo);


        // Only rooms that include the admin account get their verify info updated, for every user
        // of the room, using the same last message.
        boolean bl = chatRoomsManager.isContainAdminAccount(mContext, roomidx);
        if (bl) {
            RoomInfo roomInfo = chatRoomsManager.getRoomInfo(roomidx);

            ArrayList<String> mUsers = roomInfo.getUsersidxFromName();
            chatRoomsManager.allUpdateVerifyInfo(mContext, roomidx, mUsers, talkInfo);
        }
            }
        });
    }
    /**
     * Streams the remote backup into the Backup file, forwarding progress to the callback, and
     * returns true only when the fetcher reports a positive size.
     */
    boolean processDownload() {
        File backupFile = mContext.getDatabasePath("Backup");
        FileOutputStream out;
        try {
            // The empty file is created before the host check, so a missing host leaves an empty
            // file behind while isDownloaded stays false.
            backupFile.createNewFile();
            String host = ManageSetting.inst().getAWSBackupChatDataCDNHost(mContext);
            // No host means no download: false is returned without onDownloadFailed and before
            // onDownloadStart.
            if (host == null) {
                return false;
            }

            if (mCallback != null) {
                mCallback.onDownloadStart();
            }

            // Host h and key k give h/k, because File.separator is / on Android.
            host += File.separator + mKey;
            out = new FileOutputStream(backupFile);
            long fileSize = ImageFetcher.getInstance().downloadUrlToStream(mContext,
                    host, mKey, out, new ImageFetcher.IOnDownloadProgress() {
                        @Override
                        public boolean onProgress(long complete, long total) {
                            // Cancellation is reported to the fetcher by returning true; every
                            // other path returns false.
                            if (isCancel) {
                                return true;
                            }

                            // While paused, this blocks the fetcher's thread in 300 ms sleeps, and
                            // a cancel during the pause returns true at once.
                            if (isPaused) {
                                while (isPaused) {
                                    if (isCancel) {
                                        return true;
                                    }
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (mCallback != null) {
                                mCallback.onDownloadProcess(complete, total);
                            }

                            return false;
                        }
                    });

            // A size of zero or less counts as failure. The partly written file stays on disk, but
            // because isDownloaded stays false the next run deletes it first.
            if (fileSize <= 0) {
                if (mCallback != null) {
                    mCallback.onDownloadFailed();
                }
                return false;
            }

            isDownloaded = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Restores backup rows into the local chats provider. It first indexes local message idx
     * values per room, then copies only the backup rows missing from that index, inserting them
     * one room at a time. It returns false on password failure, on a null cursor or on cancel
     * during the local scan, and true otherwise.
     */
    boolean processRestore() {
        mOpenHelper = new MessageBackup.DatabaseHelper(mContext, "Backup", 1, mPassword);
        SQLiteDatabase database = null;
        try {
            // A wrong password makes the open throw, which is reported as onPasswordNotMatched.
            database = mOpenHelper.getReadableDatabase(mPassword);
        } catch (Exception e) {
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onPasswordNotMatched();
            }
            return false;
        }

        ContentResolver resolver = mContext.getContentResolver();

        ArrayList<String> whereClauses = new ArrayList<String>();
        ArrayList<String> whereArgs = new ArrayList<String>();
        // With mRoomIdx set, its argument goes first in whereArgs so it lines up with the first
        // placeholder in both queries.
        if (mRoomIdx != null) {
            whereArgs.add(mRoomIdx);
            whereClauses.add("roomidx=?");
        }

        String selectionChats = null;
        // Joins the clauses with AND. With a single clause the result is just roomidx=?, and with
        // none selectionChats stays null, so the local query reads every chat.
        for (String whereString : whereClauses) {
            if (selectionChats != null && selectionChats.length() > 0) {
                whereString = selectionChats + " AND " + whereString;
            }
            selectionChats = whereString;
        }
        String[] selectChatsArg = null;
        if (whereArgs.size() > 0) {
            selectChatsArg = whereArgs.toArray(new String[whereArgs.size()]);
        }

        //파일이 복구될 디비 쿼리
        String[] checkColumns = new String[] {
            "roomidx",
            "idx"
        };
        // Maps a room id to the set of message idx values already stored locally; a backup row
        // whose idx is in its room's set is skipped.
        HashMap<String, Set<Long>> mapofIdxs = new HashMap<String, Set<Long>>();
        Cursor chatsTable = resolver.query(TalkSettings.Chats.CONTENT_URI_CHATS,
                checkColumns, selectionChats, selectChatsArg, "roomidx ASC, idx ASC");
        if (chatsTable == null) {
            return false;
        }

        try {
            int idxIdx = chatsTable.getColumnIndexOrThrow("idx");
            int roomidxIdx = chatsTable.getColumnIndexOrThrow("roomidx");

            while  (chatsTable.moveToNext()) {
                // Cancelling here returns before the backup cursor is opened, so the finally block
                // below does not run and the Backup file is kept.
                if (isCancel) return false;
                Long idx = chatsTable.getLong(idxIdx);
                String roomidx = chatsTable.getString(roomidxIdx);
                Set<Long> hashSetIdx = mapofIdxs.get(roomidx);
                if (hashSetIdx == null) {
                    hashSetIdx = new HashSet<Long>();
                    mapofIdxs.put(roomidx, hashSetIdx);
                }

                hashSetIdx.add(idx);
            }
        } finally {
            chatsTable.close();
        }

        //실제 백업되어 있는 디비에 access해서 로컬 디비에 복구 시작
        net.sqlcipher.Cursor backupTable;

        final String TABLES_CHATS = "Chats";

        ChatRoomsManager chatRoomsManager = ChatRoomsManager.inst(mContext);
        // Only rooms the chat manager currently knows are restored; when it has none, the backup
        // query keeps the earlier selection, or none at all, and reads every room.
        ArrayList<RoomInfo> roomInfoList = chatRoomsManager.getRoomsInfo();
        ArrayList<String> roomidxList = new ArrayList<String>();
        if (roomInfoList != null) {
            for (RoomInfo info : roomInfoList) {
                roomidxList.add(info.getRoomIdx());
            }
        }

        // Appends an OR group over the known rooms. For rooms A and B with no mRoomIdx, the
        // selection is " ( roomidx=? OR roomidx=? ) " with args [A, B]; with mRoomIdx R it becomes
        // "roomidx=? AND  ( roomidx=? OR roomidx=? ) " with args [R, A, B].
        if (roomidxList != null && roomidxList.size() > 0) {
            if (selectionChats == null) {
                selectionChats = "";
            }
            if (selectionChats != null && selectionChats.length() > 0) {
                selectionChats += " AND ";
            }
            selectionChats += " ( ";
            for (int i=0; i< roomidxList.size(); i++) {
                String roomidx = roomidxList.get(i);
                whereArgs.add(roomidx);
                if (i > 0) {
                    selectionChats += " OR ";
                }
                selectionChats += "roomidx=?";
            }
            selectionChats += " ) ";
        }

        // The array is rebuilt because whereArgs grew with the room ids.
        if (whereArgs.size() > 0) {
            selectChatsArg = whereArgs.toArray(new String[whereArgs.size()]);
        }

        // Sorting by room groups each room's rows together, which the batching below depends on:
        // it flushes whenever roomidx changes.
        final String ORDER_BY_CHAT = "roomidx ASC, idx ASC";

        backupTable = database.query(TABLES_CHATS, null, selectionChats, selectChatsArg, null, null, ORDER_BY_CHAT);
        if (backupTable == null) {
            return false;
        }


        if (mCallback != null) {
            // The total passed here is the same count used for each onProcess call.
            mCallback.onStart(backupTable.getCount());
        }

        ContentValues chatRows;
        ArrayList<ContentValues> cursorToRow;
        try {
            int idx = backupTable.getColumnIndexOrThrow("idx");
            int roomidx = backupTable.getColumnIndexOrThrow("roomidx");
            int type = backupTable.getColumnIndexOrThrow("type");
            int ckey = backupTable.getColumnIndexOrThrow("ckey");
            int text = backupTable.getColumnIndexOrThrow("text");
            int sticon = backupTable.getColumnIndexOrThrow("sticon");
            int anicon = backupTable.getColumnIndexOrThrow("anicon");
            int sender = backupTable.getColumnIndexOrThrow("sender");
            int listener = backupTable.getColumnIndexOrThrow("listener");
            int time = backupTable.getColumnIndexOrThrow("time");
            int pung = backupTable.getColumnIndexOrThrow("pung");
            int imageurl = backupTable.getColumnIndexOrThrow("imageurl");
            int soundurl = backupTable.getColumnIndexOrThrow("soundurl");
            int videourl = backupTable.getColumnIndexOrThrow("videourl");
            int thumburl = backupTable.getColumnIndexOrThrow("thumburl");
            int imagerate = backupTable.getColumnIndexOrThrow("imagerate");
            int name = backupTable.getColumnIndexOrThrow("name");
            int phone = backupTable.getColumnIndexOrThrow("phone");
            int users = backupTable.getColumnIndexOrThrow("users");
            int address = backupTable.getColumnIndexOrThrow("address");
            int addressLat = backupTable.getColumnIndexOrThrow("addressLat");
            int addressLng = backupTable.getColumnIndexOrThrow("addressLng");
            int metaData = backupTable.getColumnIndexOrThrow("metaData");
            int emoticonId = backupTable.getColumnIndexOrThrow("emoticonId");
            int senderText = backupTable.getColumnIndexOrThrow("senderText");
            int imageLinkUrl = backupTable.getColumnIndexOrThrow("imageLinkUrl");
            int senderThumburl = backupTable.getColumnIndexOrThrow("senderThumburl");
            int senderImageLinkUrl = backupTable.getColumnIndexOrThrow("senderImageLinkUrl");
            int metaFlag = backupTable.getColumnIndexOrThrow("metaFlag");
            int settingUrl = backupTable.getColumnIndexOrThrow("settingUrl");
            int contractText = backupTable.getColumnIndexOrThrow("contractText");
            int contractIconUrl = backupTable.getColumnIndexOrThrow("contractIconUrl");
            int settingText = backupTable.getColumnIndexOrThrow("settingText");
            int senderSettingUrl = backupTable.getColumnIndexOrThrow("senderSettingUrl");
            int senderSettingText = backupTable.getColumnIndexOrThrow("senderSettingText");
            int titleText = backupTable.getColumnIndexOrThrow("titleText");
            int senderTitleText = backupTable.getColumnIndexOrThrow("senderTitleText");
            int timeCapsule = backupTable.getColumnIndexOrThrow("timeCapsule");
            int version = backupTable.getColumnIndexOrThrow("mVer");
            int receiver = backupTable.getColumnIndexOrThrow("receiver");
            int mediaTime = backupTable.getColumnIndexOrThrow("mediaTime");


            // cursorToRow collects the rows to insert for the current room only; lastRoomIdx and
            // lastSetIdx track that room and its local idx set.
            cursorToRow = new ArrayList<ContentValues>();
            int processCount = 0;
            int totalCount = backupTable.getCount();


            String lastRoomIdx = null;
            Set<Long> lastSetIdx = null;

            while (backupTable.moveToNext()) {
                // While paused, the loop sleeps in 300 ms steps and leaves the wait early on
                // cancel.
                if (isPaused) {
                    while (isPaused) {
                        if (isCancel) {
                            break;
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // On cancel, rows collected for the current room are dropped without insert, while
                // earlier rooms stay inserted and onFinish never fires.
                if (isCancel) {
                    break;
                }

                {
                    // Every backup row is counted, skipped ones included, so current reaches total
                    // at the end.
                    processCount++;
                    if (mCallback != null) {
                        mCallback.onProcess(processCount, totalCount);
                    }
                    if (processCount % 100 == 0) {
                        Log.e("MessageRestore", "process : " + String.valueOf(processCount) + "/" + String.valueOf(totalCount));
                    }
                }

                // Despite its name, roomIdxKey holds the message idx and is matched against the
                // room's local idx set.
                long roomIdxKey = backupTable.getLong(idx);
                String _roomIdx = backupTable.getString(roomidx);
                // On the first row, the current room and its local set are taken without a flush.
                if (lastRoomIdx == null) {
                    lastRoomIdx = _roomIdx;
                    lastSetIdx = mapofIdxs.get(_roomIdx);
                }
                // A change of room flushes the previous room's batch through bulkInsert, then
                // refreshes that room from its last inserted row; rooms whose rows were all
                // skipped get no insert and no refresh.
                if (_roomIdx.equals(lastRoomIdx) == false) {
                    //방을 바꾼다.
                    if (lastRoomIdx != null && cursorToRow.size() > 0) {
                        ContentValues[] cvArray = cursorToRow.toArray(new ContentValues[cursorToRow.size()]);
                        resolver.bulkInsert(TalkSettings.Chats.CONTENT_URI_CHATS, cvArray);
                        loadRecoveryChats(lastRoomIdx, cursorToRow.get(cursorToRow.size()-1));
                    }

                    // A new list is made instead of clearing the old one, so the row handed to
                    // loadRecoveryChats is never altered afterwards.
                    cursorToRow = new ArrayList<ContentValues>();
                    lastRoomIdx = _roomIdx;
                    if (mapofIdxs.containsKey(_roomIdx)) {
                        lastSetIdx = mapofIdxs.get(_roomIdx);
                    } else {
                        lastSetIdx = null;
                    }
                }

                // A null set means the room has no local messages, so all of its backup rows are
                // inserted.
                if(lastSetIdx == null || lastSetIdx.contains(roomIdxKey) == false) {
                    chatRows = new ContentValues();
                    // container and pungclick are written as 1 for every restored row, whatever
                    // the backup holds.
                    chatRows.put("container", 1);
                    chatRows.put("idx", roomIdxKey);
                    chatRows.put("roomidx", _roomIdx);
                    chatRows.put("type", backupTable.getString(type));
                    chatRows.put("ckey", backupTable.getString(ckey));
                    chatRows.put("text", backupTable.getString(text));
                    chatRows.put("sticon", backupTable.getString(sticon));
                    chatRows.put("anicon", backupTable.getString(anicon));
                    chatRows.put("sender", backupTable.getString(sender));
                    chatRows.put("listener", backupTable.getString(listener));
                    chatRows.put("time", backupTable.getString(time));
                    chatRows.put("pung", backupTable.getInt(pung));
                    chatRows.put("pungclick", 1);
                    chatRows.put("imageurl", backupTable.getString(imageurl));
                    chatRows.put("soundurl", backupTable.getString(soundurl));
                    chatRows.put("videourl", backupTable.getString(videourl));
                    chatRows.put("thumburl", backupTable.getString(thumburl));
                    chatRows.put("imagerate", backupTable.getString(imagerate));
                    chatRows.put("name", backupTable.getString(name));
                    chatRows.put("phone", backupTable.getString(phone));
                    chatRows.put("users", backupTable.getString(users));
                    chatRows.put("address", backupTable.getString(address));
                    chatRows.put("addressLat", backupTable.getString(addressLat));
                    chatRows.put("addressLng", backupTable.getString(addressLng));
                    chatRows.put("metaData", backupTable.getString(metaData));
                    chatRows.put("emoticonId", backupTable.getString(emoticonId));
                    chatRows.put("senderText", backupTable.getString(senderText));
                    chatRows.put("imageLinkUrl", backupTable.getString(imageLinkUrl));
                    chatRows.put("senderThumburl", backupTable.getString(senderThumburl));
                    chatRows.put("senderImageLinkUrl", backupTable.getString(senderImageLinkUrl));
                    chatRows.put("metaFlag", backupTable.getString(metaFlag));
                    chatRows.put("settingUrl", backupTable.getString(settingUrl));
                    chatRows.put("contractText", backupTable.getString(contractText));
                    chatRows.put("contractIconUrl", backupTable.getString(contractIconUrl));
                    chatRows.put("settingText", backupTable.getString(settingText));
                    chatRows.put("senderSettingUrl", backupTable.getString(senderSettingUrl));
                    chatRows.put("senderSettingText", backupTable.getString(senderSettingText));
                    chatRows.put("titleText", backupTable.getString(titleText));
                    chatRows.put("senderTitleText", backupTable.getString(senderTitleText));
                    chatRows.put("timeCapsule", backupTable.getString(timeCapsule));
                    chatRows.put("mVer", backupTable.getString(version));
                    chatRows.put("receiver", backupTable.getString(receiver));
                    chatRows.put("mediaTime", backupTable.getLong(mediaTime));
                    cursorToRow.add(chatRows);
                }
            }

            // The final room is flushed here because no later room change triggers it; on cancel
            // this step and onFinish are skipped.
            if (isCancel == false) {
                if (lastRoomIdx != null && cursorToRow.size() > 0) {
                    ContentValues[] cvArray = cursorToRow.toArray(new ContentValues[cursorToRow.size()]);
                    resolver.bulkInsert(TalkSettings.Chats.CONTENT_URI_CHATS, cvArray);
                    loadRecoveryChats(lastRoomIdx, cursorToRow.get(cursorToRow.size()-1));
                }
                if (mCallback != null) {
                    mCallback.onFinish();
                }
                Log.e("MessageRestore", "finished");
            }
        } finally {
            // Whether the loop finishes, is cancelled or throws, the backup Chats table is
            // emptied, the database closed and its file deleted, so any later restore needs a
            // fresh download.
            backupTable.close();

            File dbFile = new File(database.getPath());
            database.delete(TABLES_CHATS, null, null);
            database.close();

            if (dbFile.exists()) {
                dbFile.delete();
            }
        }

        // True is returned even after a cancel inside the loop; only the missing onFinish tells
        // the two apart.
        return true;
    }

}
