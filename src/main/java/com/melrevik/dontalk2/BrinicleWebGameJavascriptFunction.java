/*
 * Connects a web page's JavaScript to native sound playback, file downloads and screen metrics for
 * a WebView. The page passes comma-separated sound URLs to downloadFiles, which fetches each one
 * on its own thread into the disk cache's download folder through mp3load. Each result is recorded
 * in mSoundHashMap on the constructor's Handler, but only while the WebView still shows the page
 * that started the batch; once the pending list is empty, the page's onDownloaded() is called.
 * playSound plays a recorded file through a MediaPlayer kept per sound ID, and initialize stops
 * and releases them all.
 */
package com.melrevik.dontalk2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrinicleWebGameJavascriptFunction {
    WebView mWebview;
    String mWebViewForm;

    HashMap<String, MediaPlayer> mMediaPlayerHash;
    HashMap<String, String> mSoundHashMap;

    Context mContext;
    List<String> mShoudDownloadList;
    Handler mHandle;

    public BrinicleWebGameJavascriptFunction(Context context, WebView webview, String webViewForm) {
        mWebview = webview;
        mWebViewForm = webViewForm;

        mMediaPlayerHash = new HashMap<String, MediaPlayer>();
        mContext = context;

        mSoundHashMap = new HashMap<String, String>();
        mShoudDownloadList = new ArrayList<String>();
        mHandle = new Handler();

        // 기존의 리소스 지움.
        String downPath = ImageFetcher.getDiskCachepath(mContext) + "/download/";
        // Only direct children of the download folder are deleted, so each new instance starts
        // with no saved sounds from earlier runs.
        File file = new File(downPath);
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                new File(file, children[i]).delete();
            }
        }
    }

    // ////////////////////////////////////////////////////
    // //////////////// Basic Functions /////////////////////
    // ////////////////////////////////////////////////////

    public void initialize() {
        // Players are released and the map is cleared, so later playSound calls create fresh
        // MediaPlayers instead of reusing released ones.
        for (Map.Entry<String, MediaPlayer> item : mMediaPlayerHash.entrySet()) {
            item.getValue().stop();
            item.getValue().release();
        }

        mMediaPlayerHash.clear();
    }

	@JavascriptInterface
    public void downloadFiles(final String songUrl) {
        // 기존의 데이터를 지움.
        synchronized (mSoundHashMap) {
            // mSoundHashMap also serves as the lock for mShoudDownloadList, so both are always
            // changed together under it.
            mSoundHashMap.clear();
            mShoudDownloadList.clear();
        }

		// params[0] is the URL list and params[1] is the page URL read when the task was
		// scheduled; the download threads compare against it later.
		final AsyncTask<String,Void,Void> asyncTask = new AsyncTask<String,Void,Void>() {
			@Override
			protected Void doInBackground(String... params) {
				String songUrl = params[0];
		        String[] songList;

				if (songUrl == null) {
					return null;
				}
				// 오디오 데이터중 아직 다운로드 되지 않는 자료를 다운받음.
				songList = songUrl.split(",");
				if (songList != null && songList.length > 0) {

					synchronized (mSoundHashMap) {
						for (String filePath : songList) {
							// Every URL is queued before any download starts, so the list cannot
							// empty early while threads are still being spawned. A URL listed
							// twice is queued twice and removed once per finished download.
							mShoudDownloadList.add(filePath);
						}
					}
					for (final String filePath : songList) {

						// 일단 파일이 존재하는지 확인
						synchronized (mSoundHashMap) {
							if (mSoundHashMap.containsKey(filePath)) {
								continue;
							}
						}

						// The page URL is captured per batch so that late results from an earlier
						// page are ignored.
						final String currentUrl = params[1];

						Thread thread = new Thread() {
							@Override
							public void run() {
								// The download runs on a plain thread, but the result is posted
								// back so that map updates and the JavaScript callback happen on
								// the Handler's thread.
								final String savedPath = mp3load(filePath, getFileName(filePath));
								mHandle.post(new Runnable() {
									@Override
									public void run() {
										// If the page has changed, the result is dropped and its
										// URL stays pending, so onDownloaded is not called for
										// that batch.
										if (currentUrl.equals(mWebview.getOriginalUrl())) {
											boolean finished;
											synchronized (mSoundHashMap) {
												mSoundHashMap.put(filePath, savedPath);

												// 다운 받은 항목을 제거.
												mShoudDownloadList.remove(filePath);
												// For example, "a.mp3,b.mp3" queues two entries; the
												// first result leaves one pending and the second
												// brings the count to 0, which triggers
												// onDownloaded.
												finished = mShoudDownloadList.size() <= 0;
											}
											if (finished) {
												// 다받음.
												onDownloaded();
											}
										}
									}
								});
							}
						};

						thread.start();
					}
				}
				return null;
			}
		};

		// The task is started from the Handler so that getOriginalUrl is read there. On Honeycomb
		// and later the thread pool executor is chosen so that this task does not wait behind
		// other AsyncTasks.
		mHandle.post(new Runnable() {
			@Override
			public void run() {
				if (Utils.hasHoneycomb()) {
					asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, songUrl, mWebview.getOriginalUrl());
				} else {
					asyncTask.execute(songUrl, mWebview.getOriginalUrl());
				}
			}
		});
    }

    public static String getFileName(String filePath) {
        String str_p = null;
        String[] str;

        if (filePath == null) {
            return str_p;
        }

        str = filePath.split("/");
        if (str != null && str.length > 0) {
            str_p = str[str.length - 1];
        }
        return str_p;
    }

    @JavascriptInterface
    public void playSound(final String soundID, final String filePath, final int playType) {
        File pathFile;

        try {
            // Players are keyed by sound ID, so the same file can play on several IDs at once,
            // while a new call on one ID replaces what that ID was playing.
            MediaPlayer mediaPlayer = mMediaPlayerHash.get(soundID);

            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mMediaPlayerHash.put(soundID, mediaPlayer);
            }

            // 기존에 재생되던 미디어를 정지 시킴.
            mediaPlayer.reset();

            // Get Media File Path
            String mediaPath = mSoundHashMap.get(filePath);
            // The lookup key is the original download URL, not a local path. A URL that has not
            // finished downloading leaves the player reset and silent.
            if (mediaPath == null) {
                return;
            }

            pathFile = new File(mediaPath);

            // A playType of 2 loops the sound; any other value plays it once.
            if (playType == 2) {
                // 루프 사운드.
                mediaPlayer.setLooping(true);
            } else {
                // 일회성 재생.
                mediaPlayer.setLooping(false);
            }

            // 데이터를 설정 하고 준비 하는 과정. 특히 prepareAsync를 통해서 미디어파일 준비하는 동안 UI Task가
            // 정지 되는현상을 막음.
            FileInputStream inStream = new FileInputStream(pathFile);
            mediaPlayer.setDataSource(inStream.getFD());
            inStream.close(); // Clean Up Stream
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Playback starts in the prepared listener, so the sound begins only after
            // asynchronous preparation finishes.
            mediaPlayer.prepareAsync();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void stopSound(String soundID) {
        MediaPlayer player = mMediaPlayerHash.get(soundID);
        if (player != null) {
            try {
                // Any exception from a player in an unusable state is swallowed, so stopSoundAll
                // can go on to the remaining IDs.
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Exception e) {

            }
        }
    }

    public void stopSoundAll() {
        for (String key : mMediaPlayerHash.keySet()) {
            stopSound(key);
        }
    }

    // ////////////////////////////////////////////////////
    // //////////////// Event Callback ////////////////////
    // ////////////////////////////////////////////////////

	@JavascriptInterface
    public void onDownloaded() { 
        // The javascript: scheme runs the named global function on the current page; the page must
        // define it.
        mWebview.loadUrl("javascript:onDownloaded();");
    }

	@JavascriptInterface
    public void onActivityPause() {
        mWebview.loadUrl("javascript:onBPause();");
    }

	@JavascriptInterface
    public void onActivityResume() {
        mWebview.loadUrl("javascript:onBResume();");
    }

    // ////////////////////////////////////////////////////
    // //////////////// Synchronous Sound. /////////////////
    // ////////////////////////////////////////////////////

	@JavascriptInterface
    public String mp3load(String songUrl, String fileName) {
        HttpURLConnection urlConnection = null;
        InputStream input = null;
        FileOutputStream outputStream = null;

        String filePath = null;

        try {
            URL url = new URL(songUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

			// 60*60*24*28 = 2419200 seconds allows a stored response up to 28 days stale to be
			// used.
			urlConnection.addRequestProperty("Cache-Control", "max-stale=" + 60 * 60 * 24 * 28); /* 28일 동안 캐시 사용가능. */
			urlConnection.setRequestProperty("User-Agent", "BrinicleLauncher");
            urlConnection.setUseCaches(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);

            // connect
            urlConnection.connect();

            // Files are saved by base name only, so two URLs ending in the same name overwrite
            // each other.
            String PATH = ImageFetcher.getDiskCachepath(mContext) + "/download/";
            File file = new File(PATH);
            file.mkdirs();

            // A null fileName throws here; the exception is caught and null is returned.
            fileName = new File(fileName).getName();
            filePath = PATH + fileName;

			File outputFile = new File(file, fileName);
			outputStream = new FileOutputStream(outputFile);

			input = urlConnection.getInputStream();

			byte[] data = new byte[8192];
			int count;
			while ((count = input.read(data)) != -1) {
				// writing data to file
				outputStream.write(data, 0, count);
			}

        } catch (Exception e) {
            // 연결 전에 실패하면 null, 이후에 실패하면 저장 경로를 그대로 반환.
        } finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return filePath;
    }

    // ////////////////////////////////////////////////////
    // /////////////// Window Functions ///////////////////
    // ////////////////////////////////////////////////////

    @JavascriptInterface
    public void requestScreenSize() {
        mHandle.post(new Runnable() {

            @Override
            public void run() {
                // Both values are in dp; the height already excludes the status bar and, when the
                // title is shown, the action bar.
                String execString = String.format("javascript:onResponseScreenSize(%d, %d);", getScreenWidth_(), getScreenHeight_());

                mWebview.loadUrl(execString);
            }
        });
    }

	/**
	 * 화면 너비를 dp 단위로 반환합니다.
	 */
	@JavascriptInterface
    private int getScreenWidth_() {
    	DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return pxToDp(displayMetrics.widthPixels);
    }

	/**
	 * 상태바(및 타이틀)를 제외한 화면 높이를 dp 단위로 반환합니다.
	 */
	@JavascriptInterface
    private int getScreenHeight_() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int heightPixels = displayMetrics.heightPixels;

        if (DontalkWebViewActivity.WEBVIEW_TITLE_REMOVE) {
            // 현재 removeTitle인 상태임으로 statusBar만 제거해주면 눈에 보이는 화면 High를 알 수 있음.
            heightPixels = heightPixels - getStatusBarHeight();
        } else {
            // The 40 dp action bar is converted to pixels. At density 2 that is 80 px, so 1920 −
            // 50 status − 80 = 1790 px, or 895 dp.
            int actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mContext.getResources().getDisplayMetrics());
            heightPixels = heightPixels - getStatusBarHeight() - actionBarHeight;
        }

        return pxToDp(heightPixels);
    }

    public int pxToDp(int pix) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // The result is truncated, e.g. 1080 px at density 3 gives 360 dp.
        return (int) ((float) pix / displayMetrics.density);
    }

	@JavascriptInterface
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; if it is not found, 0 is returned and nothing
        // is subtracted.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }
}
