/*
 * Central registry for chat attachments: it classifies file names into type codes and icon
 * resources, formats sizes and expiry stamps, builds confirmation dialog text, and opens local
 * copies with a viewer app. A cache from file id to local path lives in mLocalPathMap and is
 * mirrored in the "dontalk_fileino" SharedPreferences file. List and delete responses refill
 * mFileInfoList and then drop cached paths for files the server no longer returns. Downloads are
 * tracked per file id in downloaders, and progress notifications sit in two maps: uploads by
 * client key, downloads by file id. A successful send stores the path, saves the talk and finishes
 * the upload notification.
 */
package com.melrevik.dontalk2.file;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.TalkModel;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.tools.FileDownloader;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.network.RequestManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Meant to be reached through inst(); every field below lives in memory on that instance, and
 * local paths and file box limits are also persisted to SharedPreferences.
 */
public class FileInfoManager {

    private String TAG = "FileInfoManager";

    /**
     * Type codes returned by getFileType; each icon lookup switches on them, and any other value
     * reaches the generic icon through the default branch.
     */
    public static final int FILE_TYPE_PICTURE = 0;
    public static final int FILE_TYPE_VIDEO = 1;
    public static final int FILE_TYPE_AUDIO = 2;
    public static final int FILE_TYPE_DOCUMENT = 3;
    public static final int FILE_TYPE_COMPRESS = 4;
    public static final int FILE_TYPE_OTHER = 5;

    /**
     * Comma-separated extension lists; getFileType tests the lower-cased extension with
     * String.contains against the lists in this order, so the first list that holds it decides the
     * type.
     */
    public static final String SUPPORT_IMAGE_FORMAT = "jpg, jpeg, gif, png, tif, bmp, tga, psd";
    public static final String SUPPORT_VIDEO_FORMAT = "mp4, m4v, avi, asf, wmv, mkv, ts, mpg, mpeg, mov, flv, ogv";
    public static final String SUPPORT_AUDIO_FORMAT = "mp3, wav, flac, tta, tak, aac, wma, ogg, m4a";
    public static final String SUPPORT_DOCUMENT_FORMAT = "doc, docx, hwp, txt, rtf, xml, pdf, wks, wps, xps, md, odf, csv, tsv, xls, xlsx, ppt, pptx, pages, key, numbers";
    public static final String SUPPORT_COMPRESS_FORMAT = "zip, gz, bz2, rar, 7z, lzh, alz";

    /**
     * Name of the SharedPreferences file that holds one entry per file id, whose value is the
     * local path of that file's copy.
     */
    public static final String PREFERENCE_FILE_KEY = "dontalk_fileino";

    Type typeFileInfo = new TypeToken<FileInfo>() {}.getType();

    /**
     * In-memory cache of file id to local path; getLocalPathData fills it lazily from the
     * preferences file, and the put, remove and clear methods keep the two in step.
     */
    HashMap<String, String> mLocalPathMap = new HashMap<>();

    /**
     * File box entries from the last list or delete response; parseFileInfoList clears and refills
     * this same instance, and getFileInfoList hands it out live, so holders of it see later
     * refreshes.
     */
    ArrayList<FileInfo> mFileInfoList = new ArrayList<>();

    /**
     * Limits last passed to setFileBoxSetting; the limit getters use its values first and read
     * preferences only when a field is null, and initData swaps in a fresh object.
     */
    FileBoxSetting setting;

    ImageDownloadManager mDownloadManager;

    /**
     * Active downloaders keyed by file id; an entry is added before start and removed by the
     * download callback on error, completion or cancel, or by cancelDownload, which lets a later
     * download of the same file begin again.
     */
    HashMap<String, FileBoxDownloader> downloaders = new HashMap<>();

    /**
     * Progress notifications; downloads are keyed by file id, uploads by the FileInfo's ckey.
     */
    HashMap<String, FileNotification> downloadNotis;
    HashMap<String, FileNotification> uploadNotis;

    /**
     * Map built by the last toToMap call with a non-null argument; each such call replaces it with
     * a new HashMap.
     */
    Map<String, Object> data = null;

    Gson mGson;

    /**
     * 20 MiB, that is 20,971,520 bytes; together with the 100 MiB limit (104,857,600 bytes) it
     * sets the thresholds for the video upload and download dialogs.
     */
    public static final long FILE_SIZE_TWENTY_MEGA_BYTE = 1024l * 1024 * 20;

    public static final long FILE_SIZE_ONE_HUNDRED_MEGA_BYTE = 1024l * 1024 * 100;

    public FileInfoManager() {
        setting = new FileBoxSetting();
        mDownloadManager = new ImageDownloadManager();
        mGson = new Gson();

        downloadNotis = new HashMap<>();
        uploadNotis = new HashMap<>();
    }

    /**
     * Returns the shared instance; the holder class is initialized on the first call, and class
     * initialization runs once, so the manager is built once and only when first needed.
     */
    public static FileInfoManager inst() {
        return SingletonHolder.single;
    }

    private static class SingletonHolder {
        static final FileInfoManager single = new FileInfoManager();
    }

    /**
     * Copies ten FileInfo fields into a new map under fixed keys; the id is stored under "fileID"
     * with that casing.
     */
    public Map<String, Object> toToMap(FileInfo fileInfo) {
        if (fileInfo != null) {
            data = new HashMap<>();
            data.put("fileStorageKey", fileInfo.getFileStorageKey());
            data.put("fileName", fileInfo.getFileName());
            data.put("fileSize", fileInfo.getFileSize());
            data.put("fileID", fileInfo.getFileId());
            data.put("sendTime", fileInfo.getSendTime());
            data.put("expireTime", fileInfo.getExpireTime());
            data.put("sendType", fileInfo.getSendType());
            data.put("sender", fileInfo.getSender());
            data.put("roomIdx", fileInfo.getRoomIdx());
            data.put("chatIdx", fileInfo.getChatIdx());
        }
        return data;
    }

    /**
     * A null info counts as FILE_TYPE_OTHER; otherwise the type comes from the file name alone.
     */
    public int getFileType(FileInfo fileInfo) {
        if (fileInfo == null) {
            return FileInfoManager.FILE_TYPE_OTHER;
        }
        String fileName = fileInfo.getFileName();
        return getFileType(fileName);
    }

    /**
     * Example: "Report.Final.PDF" splits into three parts, the last one "PDF" is lower-cased to
     * "pdf" and found in the document list, giving FILE_TYPE_DOCUMENT; a name with no dot such as
     * "README" gives one part and so FILE_TYPE_OTHER.
     */
    public int getFileType(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return FILE_TYPE_OTHER;
        }
        // split takes a regular expression, hence the escaped dot; trailing empty parts are
        // dropped, so "name." yields a single part and is treated as having no extension.
        String[] fileNameArray =  fileName.split("\\.");
        if (fileNameArray == null || fileNameArray.length < 2) {
            return FILE_TYPE_OTHER;
        }
        String extension = fileNameArray[fileNameArray.length - 1];
        if (FileInfoManager.SUPPORT_IMAGE_FORMAT.contains(extension.toLowerCase())) {
            return FILE_TYPE_PICTURE;
        } else if (FileInfoManager.SUPPORT_VIDEO_FORMAT.contains(extension.toLowerCase())) {
            return FILE_TYPE_VIDEO;
        } else if (FileInfoManager.SUPPORT_AUDIO_FORMAT.contains(extension.toLowerCase())) {
            return FILE_TYPE_AUDIO;
        } else if (FileInfoManager.SUPPORT_DOCUMENT_FORMAT.contains(extension.toLowerCase())) {
            return FILE_TYPE_DOCUMENT;
        } else if (FileInfoManager.SUPPORT_COMPRESS_FORMAT.contains(extension.toLowerCase())) {
            return FILE_TYPE_COMPRESS;
        } else {
            return FILE_TYPE_OTHER;
        }
    }

    /**
     * Status-bar icon per file type, used by finishUploadNotification and
     * finishDownloadNotification.
     */
    public int getFileNotificationIconResourceId(String fileName) {
        switch (getFileType(fileName)) {
            case FileInfoManager.FILE_TYPE_PICTURE:
                return R.drawable.ic_stat_notify_file_pic;
            case FileInfoManager.FILE_TYPE_VIDEO:
                return R.drawable.ic_stat_notify_file_video;
            case FileInfoManager.FILE_TYPE_AUDIO:
                return R.drawable.ic_stat_notify_file_voice;
            case FileInfoManager.FILE_TYPE_DOCUMENT:
                return R.drawable.ic_stat_notify_file_docu;
            case FileInfoManager.FILE_TYPE_COMPRESS:
                return R.drawable.ic_stat_notify_file_zip;
            default:
                return R.drawable.ic_stat_notify_file_etc;
        }
    }

    /**
     * Same type switch as above, choosing from the chat_ic_type drawables.
     */
    public int getFileMessageIconResourceId(String fileName) {
        switch (getFileType(fileName)) {
            case FileInfoManager.FILE_TYPE_PICTURE:
                return R.drawable.chat_ic_type_pic;
            case FileInfoManager.FILE_TYPE_VIDEO:
                return R.drawable.chat_ic_type_video;
            case FileInfoManager.FILE_TYPE_AUDIO:
                return R.drawable.chat_ic_type_voice;
            case FileInfoManager.FILE_TYPE_DOCUMENT:
                return R.drawable.chat_ic_type_docu;
            case FileInfoManager.FILE_TYPE_COMPRESS:
                return R.drawable.chat_ic_type_zip;
            default:
                return R.drawable.chat_ic_type_etc;
        }
    }

    /**
     * Same type switch again, choosing from the chat_ic_filebox drawables.
     */
    public int getFileBoxListIconResourceId(String fileName) {
        switch (getFileType(fileName)) {
            case FileInfoManager.FILE_TYPE_PICTURE:
                return R.drawable.chat_ic_filebox_pic;
            case FileInfoManager.FILE_TYPE_VIDEO:
                return R.drawable.chat_ic_filebox_movie;
            case FileInfoManager.FILE_TYPE_AUDIO:
                return R.drawable.chat_ic_filebox_voice;
            case FileInfoManager.FILE_TYPE_DOCUMENT:
                return R.drawable.chat_ic_filebox_docu;
            case FileInfoManager.FILE_TYPE_COMPRESS:
                return R.drawable.chat_ic_filebox_zip;
            default:
                return R.drawable.chat_ic_filebox_etc;
        }
    }

    /**
     * The key is the file id modulo 1000 as a directory, then "f_o_" plus a postfix from Utils;
     * for example id 123456 gives "456/f_o_" followed by that postfix, so non-negative ids spread
     * over at most 1000 directories.
     */
    public String makeStorageKey(Context context, long fileId) {
        // fileID를 이용해 저장소 key값을 생성한다.
        long first = fileId % 1000;
        return String.valueOf(first) + File.separator + "f_o_" + Utils.getFileBoxPostfix(context, fileId);
    }

    /**
     * -1 is taken as an unknown size and shown as a bare "0".
     */
    public String getFileSizeFormatString(long fileSize) {
        if (fileSize == -1) {
            return "0";
        }
        // The size is turned into text and parsed back into a double; the "0" check below then
        // yields "0 bytes" instead of taking the log of zero.
        String sFileSize = String.valueOf(fileSize);
        String[] magnitude = {"bytes", "KB", "MB", "GB", "TB", "PB"};
        DecimalFormat df = new DecimalFormat("#,###.##");
        Double ds = Double.parseDouble(sFileSize);
        String sizeStr = null;
        if (sFileSize == null || "0".equals(sFileSize)) {
            sizeStr = "0 " + magnitude[0];
        } else {
            // The unit index is the floor of the log base 1024; 1536 gives about 1.06, index 1,
            // and 1536 / 1024 = 1.5, shown as "1.5 KB", while 5,242,880 gives index 2 and "5 MB".
            // Sizes must stay below 1024 to the sixth power so the index stays within the six
            // units.
            int index = (int) Math.floor(Math.log(ds) / Math.log(1024));
            sizeStr = df.format(ds / Math.pow(1024, Math.floor(index))) + " " + magnitude[index];
        }
        return sizeStr;
    }

    // 만료날짜(yyyyMMddHHmmss) -> 표시용 날짜 문자열로 반환
    public String getFileExpireTimeString(Context context, String expireTimeAsString) {
        // The stamp is read in the fixed GMT+09:00 zone, not the device zone; a parse failure is
        // only printed and the method returns null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        TimeZone tz = TimeZone.getTimeZone("GMT+0900");
        dateFormat.setTimeZone(tz);
        Date expireTime = null;
        try {
            expireTime = dateFormat.parse(expireTimeAsString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (expireTime != null) {
            return Utils.getDisplayDate(context, expireTime, 2);
        }
        return null;
    }

    /**
     * Same parsing as getFileExpireTimeString, but returns epoch milliseconds; 0 stands for a
     * stamp that could not be parsed.
     */
    public long getFileExpireTimeToMilliseconds(Context context, String expireTimeAsString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        TimeZone tz = TimeZone.getTimeZone("GMT+0900");
        dateFormat.setTimeZone(tz);
        Date expireTime = null;
        try {
            expireTime = dateFormat.parse(expireTimeAsString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (expireTime != null) {
            return expireTime.getTime();
        }
        return 0;
    }

    /************************************************
     Local Paht
     *************************************************/

    public void putLocalPathData(Context context, FileInfo fileInfo, String localPath) {
        // Writes the path both to the cache and to the preferences file; commit writes
        // synchronously, so the entry is stored when this returns, and a second call for the same
        // id overwrites it.
        if (context == null || fileInfo == null || localPath == null)
            return;

        String fildID = fileInfo.getFileId();

        if (mLocalPathMap == null) {
            mLocalPathMap = new HashMap<String, String>();
        }

        mLocalPathMap.put(fildID, localPath);

        SharedPreferences share = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(fildID, localPath);
        editor.commit();
    }

    /**
     * Memory-only variant, used when a path read back from preferences is cached, so the same
     * value is not written to disk again.
     */
    public void putLocalPathToMap(String fileID, String localPath) {
        if (fileID == null || localPath == null)
            return;

        if (mLocalPathMap == null) {
            mLocalPathMap = new HashMap<String, String>();
        }

        mLocalPathMap.put(fileID, localPath);
    }

    /**
     * Looks in memory first, then in preferences; a hit from preferences is copied into the map so
     * later lookups skip the disk. An empty cached string also triggers the preferences read, and
     * null is returned when neither place holds the id.
     */
    public String getLocalPathData(Context context, FileInfo fileInfo) {
        if (fileInfo == null)
            return null;

        String fileID = fileInfo.getFileId();

        String locaPath = getLocalPathFromMap(fileID);

        if (locaPath == null || locaPath.isEmpty()) {
            SharedPreferences share = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
            locaPath = share.getString(fileID, null);

            if (locaPath != null)
                putLocalPathToMap(fileInfo.getFileId(), locaPath);
        }

        return locaPath;
    }

    /**
     * Same two-level lookup, keyed directly by the file id.
     */
    public String getLocalPathData(Context context, String fileID) {
        if (fileID == null)
            return null;

        String locaPath = getLocalPathFromMap(fileID);

        if (locaPath == null || locaPath.isEmpty()) {
            SharedPreferences share = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
            locaPath = share.getString(fileID, null);

            if (locaPath != null)
                putLocalPathToMap(fileID, locaPath);
        }

        return locaPath;
    }

    /**
     * Reads only the memory cache and returns null on a miss, without touching preferences.
     */
    public String getLocalPathFromMap(String fileID) {
        if (fileID == null)
            return null;

        if (mLocalPathMap == null)
            return null;

        return mLocalPathMap.containsKey(fileID) ? mLocalPathMap.get(fileID) : null;
    }

    /**
     * Removes the id from both the cache and the preferences file; an id that is not stored leaves
     * both unchanged.
     */
    public void removeLocalPath(Context context, String fileID) {
        if (fileID == null)
            return;

        if (mLocalPathMap != null)
            mLocalPathMap.remove(fileID);

        SharedPreferences share = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();

        editor.remove(fileID);
        editor.commit();
    }

    /**
     * Wipes every entry in the local-path preferences file and leaves the in-memory map as it is;
     * clearLocalPath clears both.
     */
    public void clearSharedPreferenceLocalPath(Context context) {
        if (context == null)
            return;

        SharedPreferences share = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();

        editor.clear();
        editor.commit();
    }

    public void clearLocalPath(Context context) {
        if (context == null)
            return;

        if (mLocalPathMap != null)
            mLocalPathMap.clear();

        clearSharedPreferenceLocalPath(context);
    }

    /**
     * Prunes cached paths whose id is absent from the server list; an empty list clears every path
     * from memory and preferences. Only ids in the memory map are checked, so an entry held only
     * in preferences stays until it is read back into the map.
     */
    public void removeInvalidLocalPath(Context context, ArrayList<FileInfo> fileInfos) {
        if (context == null || fileInfos == null)
            return;

        if (fileInfos.size() == 0) {
            clearLocalPath(context);
        } else {
            Set<String> keys = mLocalPathMap.keySet();

            if (keys == null || keys.size() == 0)
                return;

            // The keys are copied first because removeLocalPath removes from mLocalPathMap, and
            // removing while iterating its keySet would throw ConcurrentModificationException.
            ArrayList<String> deleteKey = new ArrayList<String>();

            for (String key : keys) {

                deleteKey.add(key);
            }

            for (String key : deleteKey) {
                boolean bValid = isContainKeyInFileInfos(fileInfos, key);

                if (!bValid) {
                    removeLocalPath(context, key);
                }
            }
        }
    }

    /**
     * Linear scan comparing ids with equals; a null list or id counts as not contained.
     */
    boolean isContainKeyInFileInfos(ArrayList<FileInfo> fileInfos, String fildID) {
        if (fileInfos == null || fildID == null)
            return false;

        for (FileInfo fileInfo : fileInfos) {
            if (fildID.equals(fileInfo.getFileId()))
                return true;
        }

        return false;
    }

    /**
     * Resets all file box state: the fetched list, local paths in memory and in preferences, and
     * the limit settings.
     */
    public void initData(Context context) {
        if (mFileInfoList != null)
            mFileInfoList.clear();

        clearLocalPath(context);

        setting = new FileBoxSetting();
    }

    /************************************************
     Local Paht - END
     *************************************************/

    /************************************************
     Download/Upload
     *************************************************/
    public void downloadFile(final Context context, FileInfo fileInfo) {
        // A null info, a running download, or any downloader already registered for the id makes
        // this a no-op, so one file never gets two downloaders at once.
        if(fileInfo == null || iDownloading(fileInfo.getFileId())) {
            Log.e(TAG, "fileDownLoad(), file is download processing ######################");
            return;
        }

        if (downloaders.containsKey(fileInfo.getFileId())) {
            Log.e(TAG, "fileDownLoad(), contains key in hashmap ######################");
            return;
        }

        // Captured for the callback, which removes the entry by this id once the download ends in
        // any of the three ways.
        final String id = fileInfo.getFileId();

        FileBoxDownloader fileBoxDownloader = new FileBoxDownloader(context, fileInfo, new FileDownloader.IOnFileDownLoaderCallback() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onError(int respCode) {
                downloaders.remove(id);
            }

            @Override
            public void onComplete(String result) {
                downloaders.remove(id);
            }

            @Override
            public void onCancelled() {
                downloaders.remove(id);
            }
        });

        // Registered before start, so iDownloading and getFileBoxDownloader already find it while
        // it runs.
        downloaders.put(fileInfo.getFileId(), fileBoxDownloader);

        startDownlaod(context, fileInfo.getFileId());
    }

    /**
     * Starts the downloader registered for the id and does nothing when none is registered.
     */
    private void startDownlaod(Context context, String fildID) {
        if (downloaders == null) {
            return;
        }

        FileBoxDownloader fileBoxDownloader = downloaders.get(fildID);
        if (fileBoxDownloader == null) {
            return ;
        }

        fileBoxDownloader.start();
    }

    /**
     * Stops the downloader and unregisters it right away, so a new download of the same file can
     * be requested at once.
     */
    public void cancelDownload(String fildID) {
        Log.e(TAG, "downloadCancel(), #####################################");
        if (downloaders == null) {
            return ;
        }

        FileBoxDownloader fileBoxDownloader = downloaders.get(fildID);
        if (fileBoxDownloader == null) {
            Log.e(TAG, "downloadCancel(), can't found file box downloader");
            return ;
        }
        Log.e(TAG, "downloadCancel(), called downloader.stop()");
        fileBoxDownloader.stop();
        downloaders.remove(fildID);
    }

    public FileBoxDownloader getFileBoxDownloader(String _fildID) {
        if (downloaders == null)
            return null;

        return downloaders.get(_fildID);
    }

    /**
     * Serializes the ids as a JSON array, for example ["a","b"]; a null list gives null.
     */
    public String getConvertFileIdListToString(ArrayList<String> fileIDArray) {
        if (fileIDArray == null)
            return null;

        return mGson.toJson(fileIDArray);
    }
    /************************************************
     Download/Upload - END
     *************************************************/


    /************************************************
     Requset to API server
     *************************************************/
    public long getCurrentTime() {
        // Returns the current time as the number formed by its yyyyMMddHHmmss digits in GMT+09:00,
        // not epoch milliseconds; it has the same form as expiry stamps, so isExpired compares the
        // two by plain numeric order.
        long now = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        TimeZone tz = TimeZone.getTimeZone("GMT+0900");
        dateFormat.setTimeZone(tz);

        String nowString = dateFormat.format(new Date(now));

        return Global.Long(nowString);
    }

    /**
     * Clears and refills the shared mFileInfoList from the response's "fileInfoList" array;
     * elements that are not maps are skipped, a missing array leaves the list empty, and the same
     * list instance is returned, never null.
     */
    private ArrayList<FileInfo> parseFileInfoList(Context context, Map<String, Object> ret) {
        mFileInfoList.clear();

        ArrayList<?> objArray;

        if (ret.get("fileInfoList") != null) {
            objArray = (ArrayList<?>) ret.get("fileInfoList");

            for (Object obj : objArray) {
                if (obj instanceof Map) {
                    Map data = (Map) obj;
                    FileInfo fileInfo = new FileInfo(data);
                    mFileInfoList.add(fileInfo);
                }
            }
        }

        return mFileInfoList;
    }

    /**
     * Returns the live shared list, not a copy.
     */
    public ArrayList<FileInfo> getFileInfoList() {
        return mFileInfoList;
    }

    /**
     * Linear search by id through the last fetched list; null entries are skipped and no match
     * gives null.
     */
    public FileInfo getFileInfo(String fileID) {
        for (int i = 0; i < mFileInfoList.size(); i++) {
            FileInfo fileInfo = mFileInfoList.get(i);

            if (fileInfo == null)
                continue;

            if (fileInfo.getFileId().equals(fileID)) {
                return fileInfo;
            }
        }

        return null;
    }

    /**
     * Merges into an existing entry with the same id via putAll, returns early when that very
     * object is already stored, and otherwise inserts the new entry at the front of the list.
     */
    public void updateFileInfo(FileInfo fileInfo) {
        if (fileInfo == null)
            return;

        FileInfo currentFileInfo = getFileInfo(fileInfo.getFileId());

        if (currentFileInfo != null) {
            if (currentFileInfo == fileInfo)
                return;

            currentFileInfo.putAll(fileInfo);
        } else {
            mFileInfoList.add(0, fileInfo);
        }
    }

    /**
     * Registers a sent file with the server. A null talk or missing file info completes the
     * callback with false and sends nothing; otherwise the callback always gets the server's
     * success flag and response, after the local handling below.
     */
    public void reqSendFileMessage(final Context context, final TalkInfo talk, final RequestManager.Response2 callback) {
        if (talk == null) {
            if (callback != null) callback.onComplete(false, null);
            return;
        }

        final String myIdx = talk.getSender();
        final String targetIdx = talk.getListener();
        final String roomIdx = talk.getRoomIdx();
        final String ckey = talk.getCkey();

        FileInfo fileInfo = talk.getFileInfo();
        if (fileInfo == null) {
            if (callback != null) callback.onComplete(false, null);
            return;
        }

        // The local path is read here so it can be put back on the FileInfo built from the
        // response.
        final String fileStorageKey = fileInfo.getFileStorageKey();
        final String fileName = fileInfo.getFileName();
        final long fileSize = fileInfo.getFileSize();
        final int sendType = fileInfo.getSendType();
        final String path = fileInfo.getLocalPath();

        Map<String, Object> sendFileBlock = new HashMap<>();
        sendFileBlock.put("command", "sendFileMessage");
        sendFileBlock.put("useridx", myIdx);
        // A missing listener is sent as an empty string instead of being left out.
        if (targetIdx != null) {
            sendFileBlock.put("listener", targetIdx);
        } else {
            sendFileBlock.put("listener", "");
        }
        sendFileBlock.put("fileStorageKey", fileStorageKey);
        sendFileBlock.put("fileName", fileName);
        sendFileBlock.put("fileSize", fileSize);
        sendFileBlock.put("roomIdx", roomIdx);
        sendFileBlock.put("sendType", sendType);
        sendFileBlock.put("ckey", ckey);

        RequestManager.inst().requestApi(context, sendFileBlock, new RequestManager.Response2() {
            @Override
            public void onComplete(boolean success, Map<String, Object> ret) {
                // The outcome here is decided by Global.safeRet and the presence of "fileInfo",
                // not by the success flag.
                if (Global.safeRet(ret) && ret.get("fileInfo") != null) {
                    Map data = (Map) ret.get("fileInfo");
                    FileInfo fileInfo = new FileInfo(data);
                    fileInfo.setLocalPath(path); // 파일 정보에 로컬 경로 저장

                    talk.setFileBoxMetaData(fileInfo); // DB의 Talk 아이템에 파일 정보 저장
                    TalkModel.updateItemInDatabase(context, talk);

                    FileInfoManager.inst().putLocalPathData(context, fileInfo, path); // 파일의 로컬 경로를 저장한다.

                    // 업로드 노티피케이션 제거
                    FileInfoManager.inst().finishUploadNotification(context, fileInfo);

                    // 전송 타입이 2가 아니면 전송 성공 메시지 브로드캐스팅
                    if (fileInfo.getSendType() != 2) {
                        Intent intent = new Intent();
                        intent.setAction(DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FILE_SEND_SUCCESS);
                        intent.putExtra("roomidx", talk.getRoomIdx());
                        intent.putExtra("file_send_type", fileInfo.getSendType());
                        context.sendBroadcast(intent);
                    }
                } else {
                    // A "msg" string from the server is shown as a short toast before the
                    // notification is cancelled by the talk's ckey.
                    if (ret != null && ret.get("msg") != null) {
                        String msg = (String) ret.get("msg");
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }

                    // 업로드 실패 노티피케이션 제거
                    FileInfoManager.inst().cancelUploadNotification(ckey);
                }

                if (callback != null)
                    callback.onComplete(success, ret);
            }
        });
    }

    /**
     * Fetches the file box list; fildIDs, when given, is sent as a list under "fileIDs".
     */
    public void reqGetFileBoxList(final Context context, String myIdx, ArrayList<String> fildIDs, final RequestManager.Response2 callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("command", "getFileBoxList");
        data.put("useridx", myIdx);

        if (fildIDs != null) {
            data.put("fileIDs", fildIDs);
        }

        RequestManager.inst().requestApi(context, data, new RequestManager.Response2() {
            @Override
            public void onComplete(final boolean success, final Map<String, Object> ret) {
                // The response is handled on the main thread, so the shared list and the
                // local-path cache change there, and the callback also runs on the main thread.
                Global.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success && Global.safeRet(ret)) {
                            // Replaces mFileInfoList with the response contents before pruning, so
                            // getFileInfo and isExpired(String) then see the new list.
                            ArrayList<FileInfo> fileInfoList = parseFileInfoList(context, ret);

                            if (fileInfoList != null) {                   // 서버로 부터 파일정보를 받지 못했을때, 모두삭제됨.
                                removeInvalidLocalPath(context, fileInfoList);
                            }
                        }

                        if (callback != null)
                            callback.onComplete(success, ret);
                    }
                });
            }
        });
    }

    /**
     * Deletes file box entries; fileIDs is sent as one string, unlike the list taken by
     * reqGetFileBoxList. The returned list replaces mFileInfoList and prunes cached paths as in
     * the list request, but directly in RequestManager's callback, without posting to the main
     * thread.
     */
    public void reqDeleteFieBox(final Context context, String myIdx, String fileIDs, final RequestManager.Response2 callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("command", "deleteFileBox");
        data.put("useridx", myIdx);

        if (fileIDs != null) {
            data.put("fileIDs", fileIDs);
        }

        RequestManager.inst().requestApi(context, data, new RequestManager.Response2() {
            @Override
            public void onComplete(boolean success, Map<String, Object> ret) {
                if (success && Global.safeRet(ret)) {
                    ArrayList<FileInfo> fileInfoList = parseFileInfoList(context, ret);

                    if (fileInfoList != null) {                     // 서버로 부터 파일정보를 받지 못했을때, 모두삭제됨.
                        FileInfoManager.inst().removeInvalidLocalPath(context, fileInfoList);
                    }
                }

                if (callback != null)
                    callback.onComplete(success, ret);
            }
        });
    }

    /**
     * Sends checkFileBox for one file id and passes the result to the callback unchanged.
     */
    public void reqCheckFileBox(final Context context, String myIdx, String fildID, final RequestManager.Response2 callback) {
        Map<String, Object> data = new HashMap<>();
        data.put("command", "checkFileBox");
        data.put("useridx", myIdx);
        data.put("fileID", fildID);

        RequestManager.inst().requestApi(context, data, new RequestManager.Response2() {
            @Override
            public void onComplete(boolean success, Map<String, Object> ret) {
                if (callback != null)
                    callback.onComplete(success, ret);
            }
        });
    }

    /************************************************
     Various dialog messages
     *************************************************/
    public SpannableStringBuilder getUplodDialogText(Context context, String fileName, long fileSize) {
        // Builds the file name, a blank line, the size, a blank line and the send notice, then
        // styles the size in red bold; the spans start at the first occurrence of the size text.
        String fileSizeString = getFileSizeFormatString(fileSize);
        String originText = fileName + "\n\n" + fileSizeString + "\n\n" + context.getString(R.string.dontalk_file_send_notification);
        SpannableStringBuilder builder = new SpannableStringBuilder(originText);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#EB504C")), originText.indexOf(fileSizeString), originText.indexOf(fileSizeString) + fileSizeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(Global.getPixels(context, 30)), originText.indexOf(fileSizeString), originText.indexOf(fileSizeString), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), originText.indexOf(fileSizeString), originText.indexOf(fileSizeString) + fileSizeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Same layout and styling as the upload text, with the download notice at the end.
     */
    public SpannableStringBuilder getDownloadDialogText(Context context, String fileName, long fileSize) {
        String fileSizeString = getFileSizeFormatString(fileSize);
        String originText = fileName + "\n\n" + fileSizeString + "\n\n" + context.getString(R.string.dontalk_big_file_content_download_alert_message_default);
        SpannableStringBuilder builder = new SpannableStringBuilder(originText);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#EB504C")), originText.indexOf(fileSizeString), originText.indexOf(fileSizeString) + fileSizeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(Global.getPixels(context, 30)), originText.indexOf(fileSizeString), originText.indexOf(fileSizeString), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), originText.indexOf(fileSizeString), originText.indexOf(fileSizeString) + fileSizeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Returns styled confirmation text for a video upload, or null when no dialog is needed; a
     * null path or missing file also gives null.
     */
    public SpannableStringBuilder getVideoUploadDialogText(Context context, String path) {
        if (path == null)
            return null;

        File f = new File(path);

        if (f == null || f.exists() == false)
            return null;

        // Spaces are removed from the name shown in the dialog.
        String fileName = f.getName().replace(" ", "");
        long fileSize = f.length();
        String fileSizeString = getFileSizeFormatString(fileSize);
        String originText = fileName + "\n\n" + fileSizeString + "\n\n" + context.getString(R.string.dontalk_file_send_notification);

        // No dialog up to 20 MiB on any network, or up to 100 MiB on Wi-Fi; for example 60 MiB on
        // Wi-Fi returns null, while 60 MiB off Wi-Fi goes on to the message choice.
        if (fileSize <= FILE_SIZE_TWENTY_MEGA_BYTE)
            return null;

        if (Global.isWiFiAvailable(context) && fileSize > FILE_SIZE_TWENTY_MEGA_BYTE && fileSize <= FILE_SIZE_ONE_HUNDRED_MEGA_BYTE)
            return null;

        // The size is above 20 MiB here. On Wi-Fi only a file above 100 MiB that fails the codec
        // check adds the not-playable notice; off Wi-Fi a playable file gets the cellular notice,
        // and an unplayable one gets the combined notice above 100 MiB or the cellular notice
        // otherwise. For example 150 MiB playable on Wi-Fi shows only name and size.
        boolean isPlayable = Utils.checkCodecCompatibility(path);
        String message = null;
        if (Global.isWiFiAvailable(context)) {
            if (fileSize > FILE_SIZE_ONE_HUNDRED_MEGA_BYTE && !isPlayable) {
                message = context.getString(R.string.dontalk_video_content_upload_alert_message_not_playable);
            }
        } else {
            if (isPlayable) {
                if (fileSize > FILE_SIZE_TWENTY_MEGA_BYTE)
                    message = context.getString(R.string.dontalk_video_content_upload_alert_message_cellular);
            } else {
                if (fileSize > FILE_SIZE_TWENTY_MEGA_BYTE) {
                    if (fileSize > FILE_SIZE_ONE_HUNDRED_MEGA_BYTE) {
                        message = context.getString(R.string.dontalk_video_content_upload_alert_message_cellular_and_not_playable);
                    } else {
                        message = context.getString(R.string.dontalk_video_content_upload_alert_message_cellular);
                    }
                }
            }
        }

        if (message != null) {
            originText += "\n\n" + message;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(originText);
        // These spans cover the size text with red color, an absolute size from Global.getPixels
        // with 20, and bold.
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#EB504C")), originText.indexOf(fileSizeString), originText.indexOf(fileSizeString) + fileSizeString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(Global.getPixels(context, 20)), originText.indexOf(fileSizeString), originText.indexOf(fileSizeString) + fileSizeString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), originText.indexOf(fileSizeString), originText.indexOf(fileSizeString) + fileSizeString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return builder;
    }

    /**
     * Shows the file name by default.
     */
    public SpannableStringBuilder getVideoDownloadDialogText(Context context, String fileName, long fileSize) {
        return getVideoDownloadDialogText(context, fileName, fileSize, true);
    }

    /**
     * Returns null up to 100 MiB; above that the size and download notice are shown, plus a
     * cellular notice when Wi-Fi is not available, so 150 MiB off Wi-Fi gets both. isShowName
     * false leaves out the name line.
     */
    public SpannableStringBuilder getVideoDownloadDialogText(Context context, String fileName, long fileSize, boolean isShowName) {
        String fileSizeString = getFileSizeFormatString(fileSize);

        String originText = null;
        if (isShowName)
            originText = fileName + "\n\n" + fileSizeString + "\n\n" + context.getString(R.string.dontalk_big_file_content_download_alert_message_default);
        else
            originText = fileSizeString + "\n\n" + context.getString(R.string.dontalk_big_file_content_download_alert_message_default);

        if (fileSize <= FILE_SIZE_ONE_HUNDRED_MEGA_BYTE)
            return null;

        String message = null;
        if (!Global.isWiFiAvailable(context)) {
            message = context.getString(R.string.dontalk_video_content_download_alert_message_cellular);
        }

        if (message != null) {
            originText += "\n\n" + message;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(originText);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#EB504C")), originText.indexOf(fileSizeString), originText.indexOf(fileSizeString) + fileSizeString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(Global.getPixels(context, 20)), originText.indexOf(fileSizeString), originText.indexOf(fileSizeString) + fileSizeString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), originText.indexOf(fileSizeString), originText.indexOf(fileSizeString) + fileSizeString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return builder;
    }

    public Gson getGson() {
        return mGson;
    }

    /**
     * Replaces the in-memory setting and persists each non-null field to the "dontalk" preferences
     * file; a null field leaves its stored value as it was. setting must be non-null.
     */
    public void setFileBoxSetting(Context context, FileBoxSetting setting) {
        this.setting = setting;

        SharedPreferences.Editor editor = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE).edit();
        if (setting.getLimitedSize() != null) {
            editor.putString("file_box_limit_size", setting.getLimitedSize());
        }
        if (setting.getLimittedType() != null) {
            editor.putString("file_box_limit_type", setting.getLimittedType());
        }
        if (setting.getLimitedTime() != null) {
            editor.putString("file_box_limit_time", setting.getLimitedTime());
        }
        editor.commit();
    }

    /**
     * Uses the in-memory value, or the stored preference when that is null, and converts the text
     * with Global.Long.
     */
    public long getLimitedSize(Context context) {
        String value = setting.getLimitedSize();
        if (value == null) {
            SharedPreferences sf = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
            String defaultValue = null;
            value = sf.getString("file_box_limit_size", defaultValue);
        }

        return Global.Long(value);
    }

    /**
     * Same fallback order as getLimitedSize, but the value is returned as text.
     */
    public String getLimittedType(Context context) {
        String value = setting.getLimittedType();
        if (value == null) {
            SharedPreferences sf = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
            String defaultValue = null;
            value = sf.getString("file_box_limit_type", defaultValue);
        }

        return value;
    }

    /**
     * Same fallback and conversion as getLimitedSize, for the time limit.
     */
    public long getLimitedTime(Context context) {
        String value = setting.getLimitedTime();
        if (value == null) {
            SharedPreferences sf = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
            String defaultValue = null;
            value = sf.getString("file_box_limit_time", defaultValue);
        }

        return Global.Long(value);
    }

    /**
     * Returns the text after the last dot: "clip.final.mp4" gives "mp4", and a string with no dot
     * comes back whole because lastIndexOf gives -1 and the substring then starts at 0.
     */
    public static String getExtension (String uri) {
        int dot = uri.lastIndexOf(".");

        return uri.substring(dot + 1, uri.length());
    }

    /**
     * Expired only when getCurrentTime is strictly greater than a non-empty stamp in the same
     * digit form; a missing or empty stamp counts as not expired.
     */
    public boolean isExpired(FileInfo fileInfo) {
        if (fileInfo == null || fileInfo.getExpireTime() == null) {
            return false;
        }

        if (fileInfo.getExpireTime().isEmpty())
            return false;

        long expireTime = Global.Long(fileInfo.getExpireTime());

        if (FileInfoManager.inst().getCurrentTime() > expireTime) {
            return true;
        }

        return false;
    }

    /**
     * Looks the file up in mFileInfoList first; an id not in the last fetched list counts as not
     * expired.
     */
    public boolean isExpired(String fileID) {
        if (fileID == null) {
            return false;
        }

        FileInfo fileInfo = getFileInfo(fileID);

        if (fileInfo == null || fileInfo.getExpireTime() == null) {
            return false;
        }

        long expireTime = Global.Long(fileInfo.getExpireTime());

        if (FileInfoManager.inst().getCurrentTime() > expireTime) {
            return true;
        }

        return false;
    }

    /**
     * A file that has not expired may always be sent again; an expired one only when its local
     * copy still exists on disk.
     */
    public boolean checkSendAvailable(Context context, FileInfo fileInfo) {
        if (context == null)
            return false;

        if (fileInfo == null)
            return false;

        if (isExpired(fileInfo)) {
            String localPath = getLocalPathData(context, fileInfo);

            if (localPath == null)
                return false;
            else {
                File localFile = new File(localPath);

                if (localFile == null || localFile.exists() == false)
                    return false;
            }
        }

        return true;
    }

    /**
     * fileInfo must be non-null; it delegates by file id.
     */
    public void openFile(Context context, FileInfo fileInfo) {
        openFile(context, fileInfo.getFileId());
    }

    /**
     * Opens the local copy with a viewer app; a missing path, a missing file or a null URI shows
     * the cannot-load toast and stops.
     */
    public void openFile(Context context, String fileID) {
        if (fileID == null) {
            return;
        }

        String localPath = getLocalPathData(context, fileID);

        if (localPath == null) {
            Toast.makeText(context, R.string.cannot_load_file, Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(localPath);
        if (file == null || file.exists() == false) {
            Toast.makeText(context, R.string.cannot_load_file, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);

        // The URI comes from Global.getFileUriForExternal, which is also given the intent.
        Uri uri = Global.getFileUriForExternal(context, mediaIntent, file);
        if (uri == null) {
            Toast.makeText(context, R.string.cannot_load_file, Toast.LENGTH_SHORT).show();
            return;
        }

        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        if (mime == null) {
            mime = "*/*";
        }
        mediaIntent.setDataAndType(uri, mime);
        // When no activity can handle the intent, startActivity throws; the exception is caught
        // and the dontalk_filebox_limited_fileext_message toast is shown instead.
        try {
            context.startActivity(mediaIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.dontalk_filebox_limited_fileext_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only while a registered downloader reports running; an unregistered id gives false.
     */
    public boolean iDownloading(String fileID) {
        if (fileID == null)
            return false;

        FileBoxDownloader fileBoxDownloader = getFileBoxDownloader(fileID);
        if (fileBoxDownloader == null)
            return false;

        return fileBoxDownloader.isRunning();
    }

    /************************************************
     Notifications
     *************************************************/
    public FileNotification getUploadNotification(FileInfo fileInfo) {
        // Returns the upload notification stored for the info's ckey without creating one.
        if (fileInfo == null)
            return null;

        if (uploadNotis == null) {
            uploadNotis = new HashMap<>();
        }

        String ckey = fileInfo.getCkey();
        FileNotification noti = uploadNotis.get(ckey);

        return noti;
    }

    /**
     * Reuses or creates the notification for the ckey, then re-inits it with the upload icon,
     * uploading title, room and upload type; fileInfo must be non-null.
     */
    public FileNotification setUploadNotification(Context context, FileInfo fileInfo) {
        String ckey = fileInfo.getCkey();
        if (uploadNotis == null) {
            uploadNotis = new HashMap<>();
        }

        FileNotification noti = uploadNotis.get(ckey);

        if (noti == null) {
            noti = new FileNotification(context);
            uploadNotis.put(ckey, noti);
        }

        String title = context.getString(R.string.dontalk_file_notification_uploading);
        noti.init(fileInfo.getFileName(), R.drawable.ic_stat_notify_up_white, title, fileInfo.getRoomIdx(), FileNotification.NOTI_EXTRA_VALUE_UPLOAD);

        return noti;
    }

    /**
     * Sets progress to percent; does nothing when no upload notification exists for the ckey.
     */
    public void updateUploadNotification(String only_file_name, FileInfo fileInfo, int percent) {
        String ckey = fileInfo.getCkey();
        if (uploadNotis == null) {
            uploadNotis = new HashMap<>();
        }

        FileNotification noti = uploadNotis.get(ckey);

        if (noti == null)
            return;

        noti.update(percent);
    }

    /**
     * Shows the completion state with the file-type icon and file id, then unregisters the entry,
     * so later calls for the same ckey do nothing.
     */
    public void finishUploadNotification(Context context, FileInfo fileInfo) {
        if (context == null || fileInfo == null)
            return;

        String ckey = fileInfo.getCkey();
        if (uploadNotis == null) {
            uploadNotis = new HashMap<>();
        }

        FileNotification noti = uploadNotis.get(ckey);

        if (noti == null)
            return;

        String finish_msg = context.getString(R.string.dontalk_file_notification_upload_complete);
        String only_file_name = fileInfo.getFileName();
        noti.finish(FileInfoManager.inst().getFileNotificationIconResourceId(only_file_name), finish_msg, fileInfo.getFileId());

        uploadNotis.remove(ckey);
    }

    /**
     * Cancels the notification for the info's ckey and unregisters it.
     */
    public void cancelUploadNotification(FileInfo fileInfo) {
        if (fileInfo == null)
            return;

        String ckey = fileInfo.getCkey();
        if (uploadNotis == null) {
            uploadNotis = new HashMap<>();
        }
        FileNotification noti = uploadNotis.get(ckey);

        if (noti == null)
            return;

        noti.cancel();
        uploadNotis.remove(ckey);
    }

    /**
     * Same as the FileInfo overload for callers that have only the ckey, as reqSendFileMessage
     * does on failure.
     */
    public void cancelUploadNotification(String ckey) {
        if (ckey == null)
            return;

        if (uploadNotis == null) {
            uploadNotis = new HashMap<>();
        }

        FileNotification noti = uploadNotis.get(ckey);

        if (noti == null)
            return;

        noti.cancel();
        uploadNotis.remove(ckey);
    }

    /**
     * Handled like a cancel: the notification is cancelled and unregistered.
     */
    public void errorUploadNotification(FileInfo fileInfo) {
        if (fileInfo == null)
            return;

        String ckey = fileInfo.getCkey();
        if (uploadNotis == null) {
            uploadNotis = new HashMap<>();
        }

        FileNotification noti = uploadNotis.get(ckey);

        if (noti == null)
            return;

        noti.cancel();
        uploadNotis.remove(ckey);
    }

    /**
     * Returns the download notification stored for the file id without creating one.
     */
    public FileNotification getDownloadNotification(FileInfo fileInfo) {
        if (fileInfo == null)
            return null;

        if (downloadNotis == null) {
            downloadNotis = new HashMap<>();
        }

        String fileID = fileInfo.getFileId();
        FileNotification noti = downloadNotis.get(fileID);

        return noti;
    }

    /**
     * Reuses or creates the notification for the file id, then re-inits it with the download icon,
     * downloading title, room and download type.
     */
    public FileNotification setDownloadNotification(Context context, FileInfo fileInfo) {
        if (fileInfo == null)
            return null;

        if (downloadNotis == null) {
            downloadNotis = new HashMap<>();
        }

        String fileID = fileInfo.getFileId();
        FileNotification noti = downloadNotis.get(fileID);

        if (noti == null) {
            noti = new FileNotification(context);
            downloadNotis.put(fileID, noti);

        }
        String title = context.getString(R.string.dontalk_file_notification_downloading);
        noti.init(fileInfo.getFileName(), R.drawable.ic_stat_notify_down_white, title, fileInfo.getRoomIdx(), FileNotification.NOTI_EXTRA_VALUE_DOWNLOAD);
        return noti;
    }

    /**
     * Sets progress to percent; does nothing when no download notification exists for the file id.
     */
    public void updateDownloadNotification(FileInfo fileInfo, int percent) {
        if (fileInfo == null)
            return;

        if (downloadNotis == null) {
            downloadNotis = new HashMap<>();
        }

        String fileID = fileInfo.getFileId();
        FileNotification noti = downloadNotis.get(fileID);

        if (noti == null)
            return;

        noti.update(percent);
    }

    /**
     * Shows the completion state with the file-type icon, then unregisters the entry; context must
     * be non-null when a notification is found.
     */
    public void finishDownloadNotification(Context context, FileInfo fileInfo) {
        if (fileInfo == null)
            return;

        if (downloadNotis == null) {
            downloadNotis = new HashMap<>();
        }

        String fileID = fileInfo.getFileId();
        FileNotification noti = downloadNotis.get(fileID);

        if (noti == null)
            return;

        String finish_msg = context.getString(R.string.dontalk_file_notification_download_complete);
        String only_file_name = fileInfo.getFileName();
        noti.finish(inst().getFileNotificationIconResourceId(only_file_name), finish_msg, fileID);

        downloadNotis.remove(fileID);
    }

    /**
     * Cancels the notification for the file id and unregisters it; fileInfo must be non-null.
     */
    public void cancelDownloadNotification(FileInfo fileInfo) {
        if (downloadNotis == null) {
            downloadNotis = new HashMap<>();
        }

        String fileID = fileInfo.getFileId();
        FileNotification noti = downloadNotis.get(fileID);

        if (noti == null)
            return;

        noti.cancel();
        downloadNotis.remove(fileID);
    }

    /**
     * Handled like a cancel: the notification is cancelled and unregistered.
     */
    public void errorDownloadNotification(FileInfo fileInfo) {
        if (downloadNotis == null) {
            downloadNotis = new HashMap<>();
        }

        String fileID = fileInfo.getFileId();
        FileNotification noti = downloadNotis.get(fileID);

        if (noti == null)
            return;

        noti.cancel();
        downloadNotis.remove(fileID);
    }

    /**
     * Scans the map chosen by type for a notification with the given id; a type that is neither
     * download nor upload, or no match, gives null.
     */
    public FileNotification findNotification(String type, int notiId) {
        if (FileNotification.NOTI_EXTRA_VALUE_DOWNLOAD.equals(type)) {
            if (downloadNotis == null) {
                return null;
            }

            Set<String> keys = downloadNotis.keySet();

            for (String key : keys) {
                FileNotification noti = downloadNotis.get(key);
                if (noti.getId() == notiId)
                    return noti;
            }
        } else if (FileNotification.NOTI_EXTRA_VALUE_UPLOAD.equals(type)) {
            if (uploadNotis == null) {
                return null;
            }

            Set<String> keys = uploadNotis.keySet();

            for (String key : keys) {
                FileNotification noti = uploadNotis.get(key);
                if (noti.getId() == notiId)
                    return noti;
            }
        }

        return null;
    }
}
