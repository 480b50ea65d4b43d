/*
 * Manages the emoticon store: it keeps the user's available packages, package details and item
 * details in memory, backs them with the "dontalk" SharedPreferences (package and item details
 * encrypted), and refreshes them through store-server requests that all share makeDefaultParams
 * and a "success" response code check. Icon rendering resolves an item by id, downloads its info
 * and file if needed, then decrypts the file on a three-thread pool and posts the bitmap back
 * through mHandler into a small LRU cache. Each load tags its view with the item id, and results
 * for a view that has since been bound to another item are dropped. The static half parses the
 * built-in emoticon, sticon and anicon sets from string resources into lookup maps. It re-parses
 * when the device language differs from the one recorded at the last parse, and it keeps the
 * recent-icon list in preferences, pruning entries those maps no longer contain.
 */
package com.melrevik.dontalk2.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.ServerUrls;
import com.melrevik.dontalk2.domains.AvailablePackageInfo;
import com.melrevik.dontalk2.domains.ETicketInfo;
import com.melrevik.dontalk2.domains.EmoticonIcon;
import com.melrevik.dontalk2.domains.PackageInfo;
import com.melrevik.dontalk2.domains.PackageItemInfo;
import com.melrevik.dontalk2.domains.RecommendEmoticonInfo;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.dontalk2.util.Inventory;
import com.melrevik.dontalk2.util.Purchase;
import com.melrevik.network.RequestManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.GsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DontalkStoreService {
	private static final String TAG = "DontalkStoreService";

	/**
	 * Key prefix for a package's encrypted JSON in preferences; the key is the prefix followed by
	 * the package id.
	 */
	private static final String PACKAGE_SAVE_PREFIX = "pkg_";
	private static final String PACKAGE_ITEM_SAVE_PREFIX = "pkg_item_";
	
	/**
	 * Pseudo error codes passed to purchase callbacks when the device is offline or the HTTP call
	 * itself fails, so callers can tell these cases from codes returned by the server.
	 */
	private final String NETWORK_ERROR_GET_PURCHASE = "90001";
	private final String NETWORK_ERROR_POST_PURCHASE = "90002";
	
	/**
	 * Upper bound on decrypted icon bitmaps held in memory; addIconForCache evicts the oldest
	 * entry once it is reached.
	 */
	private static final int ICON_CACHE_SIZE_MAX = 30;
	/**
	 * Maximum length of the persisted recent-icon list; addRecentIcon truncates to this many
	 * entries.
	 */
	public static final int RECENT_ICON_COUNT = 36;

	Gson mGson = new Gson();

	/**
	 * Stays null until it is first read from preferences or filled by a server refresh; every
	 * reader treats null as "not loaded yet" and loads it first.
	 */
	private List<AvailablePackageInfo> mUserAvailablePackageInfoList;
	/**
	 * Package id to full package info, filled from decrypted preference entries or from freshly
	 * downloaded packages. A package listed as available but absent here has not been downloaded.
	 */
	private HashMap<String, PackageInfo> mPackageInfoHash = new HashMap<String, PackageInfo>();
	/**
	 * Item id to item info, a memory cache in front of the encrypted "pkg_item_" preference
	 * entries.
	 */
	private HashMap<String, PackageItemInfo> mPackageItemInfoHash = new HashMap<String, PackageItemInfo>();

	/**
	 * Filename to decrypted bitmap, paired with mIconCacheFileNameList below; the two must always
	 * hold the same set of names.
	 */
	private HashMap<String, Bitmap> mIconCacheHashMap = new HashMap<String, Bitmap>();
	/**
	 * Access order for the icon cache, with the least recently used name at index 0 and the most
	 * recent at the end.
	 */
	private ArrayList<String> mIconCacheFileNameList = new ArrayList<String>();
	
	AsyncHttpClient mAsyncClient = RequestManager.inst().getAsyncHttpClient();
	
	/**
	 * Decryption of icon files runs on these three workers so the UI thread only receives finished
	 * bitmaps.
	 */
	private ExecutorService mIconLoaderService = Executors.newFixedThreadPool(3);
	/**
	 * All decrypted icon results are posted here before they touch views or the icon cache.
	 */
	private Handler mHandler;

	/**
	 * Holder idiom: the JVM creates the single instance when inst() first loads this nested class.
	 */
	private static class SingletonHolder {
		static final DontalkStoreService single = new DontalkStoreService();
	}

	/**
	 * new Handler() binds to the Looper of the calling thread, so the first inst() call has to
	 * happen on a thread that has one, normally the main thread; otherwise the constructor throws.
	 */
	private DontalkStoreService() {
		mHandler = new Handler();
	}

	public static DontalkStoreService inst() {
		return SingletonHolder.single;
	}
	
	/**
	 * Loads the available-package list saved by updateUserEmoticonPackage. A missing key gives an
	 * empty list and no package lookups; otherwise the JSON is deserialised and each listed
	 * package's details are pulled from preferences. Because the list is already set before
	 * setPackageInfoFromAvailableList runs, its own null check does not call back in here.
	 */
	void initAvailablePackageInfoListFromPreference(Context context) {
		SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);

		String avilablePackageInfoListJson = preference.getString("avilablePackageInfoList", null);
		
		if (avilablePackageInfoListJson == null) {
			mUserAvailablePackageInfoList = new ArrayList<AvailablePackageInfo>();
		} else {
			Type ListType = new TypeToken<List<AvailablePackageInfo>>() {}.getType();
			mUserAvailablePackageInfoList = mGson.fromJson(avilablePackageInfoListJson, ListType);
			
			setPackageInfoFromAvailableList(context);			
		}
	}

	/**
	 * Returns only the ids whose package details are loaded. For example, with available packages
	 * A and B and only A downloaded, the result is [A].
	 */
	public ArrayList<String> getAvailablePackageIdList(Context context) {
		ArrayList<String> packadgeIdList = new ArrayList<String>();

		if (mUserAvailablePackageInfoList == null) {
			initAvailablePackageInfoListFromPreference(context);
		}
		
		for (AvailablePackageInfo availablePackageInfo : mUserAvailablePackageInfoList) {
			String id = availablePackageInfo.getPackageId();			
			if (mPackageInfoHash.containsKey(id)) {
				packadgeIdList.add(id);
			} 
		}
		
		return packadgeIdList;
	}

	/**
	 * Unlike getAvailablePackageIdList, packages without loaded details are still returned when
	 * their download status is 1. They come back as a stub with only id and name and item type
	 * "-1", so callers can tell them apart from real packages.
	 */
	public List<PackageInfo> getAvailablePackgeInfoList(Context context) {
		ArrayList<PackageInfo> packageInfoList = new ArrayList<PackageInfo>();

		if (mUserAvailablePackageInfoList == null) {
			initAvailablePackageInfoListFromPreference(context);
		}

		for (AvailablePackageInfo availablePackageInfo : mUserAvailablePackageInfoList) {
			String id = availablePackageInfo.getPackageId();
			if (mPackageInfoHash.containsKey(id)) { 
				packageInfoList.add(mPackageInfoHash.get(id));
			} else {
				// getDownloadStatus() must be non-null here, because intValue() is called on it
				// directly.
				if (availablePackageInfo.getDownloadStatus().intValue() == 1) {
					PackageInfo emptyInfo = new PackageInfo();
					emptyInfo.setPackageId(availablePackageInfo.getPackageId());
					emptyInfo.setPackageName(availablePackageInfo.getPackageName());
					emptyInfo.setItemType("-1");
					packageInfoList.add(emptyInfo);
				}
			}
		}

		return packageInfoList;
	}
	
	/**
	 * Linear search over the available list; returns null when the id is not listed or the list is
	 * empty.
	 */
	public AvailablePackageInfo getAvailablePackageInfoById(Context context, String packageId) {
		AvailablePackageInfo resultInfo = null;
		
		if (mUserAvailablePackageInfoList == null) {
			initAvailablePackageInfoListFromPreference(context);
		}
		
		if (mUserAvailablePackageInfoList != null && mUserAvailablePackageInfoList.size() > 0) {
			for(AvailablePackageInfo info : mUserAvailablePackageInfoList) {
				// Stored package ids must be non-null, since equals is called on them.
				if (info.getPackageId().equals(packageId)) {
					resultInfo = info;
					break;
				}
			}
		}
		
		return resultInfo;
	}

	/**
	 * For each available package not yet in memory, reads "pkg_<id>" from preferences, decrypts it
	 * with the fixed key and parses it into mPackageInfoHash. Missing entries are skipped, and a
	 * failed decrypt or parse is only logged, so one bad entry never stops the others from
	 * loading.
	 */
	private void setPackageInfoFromAvailableList(Context context) {
		SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);

		if (mUserAvailablePackageInfoList == null) {
			initAvailablePackageInfoListFromPreference(context);
		}

		for (AvailablePackageInfo availablePackageInfo : mUserAvailablePackageInfoList) {
			String id = availablePackageInfo.getPackageId();
			// Already loaded packages are left as they are and are not re-read from preferences.
			if (mPackageInfoHash.containsKey(id)) {
			} else {
				try {
					final String key = String.format(PACKAGE_SAVE_PREFIX + "%s", id);
					final String tempPackageInfoJson = preference.getString(key, null);
					if (tempPackageInfoJson != null) {
						try {
							String decryptedPackageInfoString = Utils.decryptString("PLACEHOLDER_KEY_", tempPackageInfoJson);
							PackageInfo tempPackageInfo = mGson.fromJson(decryptedPackageInfoString,
									PackageInfo.class);
							mPackageInfoHash.put(id, tempPackageInfo);
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Forgets the package in memory and removes its preference entry; writing null with putString
	 * removes the key. The available list and the package's item entries are left untouched.
	 */
	public void removePackageInfoByID(Context context, String packageId, boolean serverDelete) {
		if (mPackageInfoHash.containsKey(packageId)) {
			mPackageInfoHash.remove(packageId);
		}

		SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		final String key = String.format("pkg_%s", packageId);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(key, null);
		// commit writes synchronously, so a following read in the same process already misses the
		// package.
		editor.commit();
		
		if (serverDelete) {
			// 서버에서 패키지 삭제
			requestPostDeletePackage(context, packageId, null);
		}
	}
		
	/**
	 * Looks in memory first, then decrypts the "pkg_item_<id>" preference entry and caches the
	 * parsed result. Returns null when neither has the item or when decryption or parsing fails.
	 */
	public PackageItemInfo getPackageItemInfoByID(Context context, String itemId) {
		if (mPackageItemInfoHash.containsKey(itemId)) {
			return mPackageItemInfoHash.get(itemId);
		} else {
			
			SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
			final String key = String.format("pkg_item_%s", itemId);
			final String tempPackageItemInfoJson = preference.getString(key, null);

			if (tempPackageItemInfoJson != null) {
				try {
					String decryptedItemInfoString = Utils.decryptString("PLACEHOLDER_KEY_", tempPackageItemInfoJson);

					PackageItemInfo itemInfo = mGson.fromJson(decryptedItemInfoString, PackageItemInfo.class);
					mPackageItemInfoHash.put(itemId, itemInfo);
					
					return itemInfo;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Refresh flow: fetches the available list from the server, replaces the in-memory list, saves
	 * it as JSON, loads details for any newly listed packages, then reports success and broadcasts
	 * "emoticonUpdated". On failure nothing stored is changed.
	 */
	public void updateUserEmoticonPackage(final Context context, final Global.Response callback) {

		requestGetUserAvailablePackageInfoList(context, new IOnGetAvailablePackageInfoList() {

			@Override
			public void onSuccess(List<AvailablePackageInfo> response) {
				// The list may still be null if no reader has loaded it from preferences yet.
				if (mUserAvailablePackageInfoList == null) {
					mUserAvailablePackageInfoList = new ArrayList<AvailablePackageInfo>();
				}
				
				// Contents are replaced in place, so callers holding the same list object see the
				// refreshed entries.
				mUserAvailablePackageInfoList.clear();
				mUserAvailablePackageInfoList.addAll(response);

				// pref 에 저장
				String serializedResponse = mGson.toJson(response);
				SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
				preference.edit().putString("avilablePackageInfoList", serializedResponse).commit();
				
				// Runs after the list is saved, so details are read for exactly the packages the
				// server now lists.
				setPackageInfoFromAvailableList(context);

				if (callback != null)
					callback.onSuccess();
				
				Global.postNoti(context, "emoticonUpdated");
			}

			@Override
			public void onFailure(Throwable e) {
				if (callback != null)
					callback.onFail();
			}
		});
	}

	/**
	 * Caches the package, stores the encrypted string that came from requestGetPackageInfo, then
	 * writes every item of the package in the background. getItemList() must be non-null.
	 */
	public void updateDownloadedPackageInfo(final Context context, final PackageInfo info, String encryptedInfoString) {
		mPackageInfoHash.put(info.getPackageId(), info);

		SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		final String key = String.format(PACKAGE_SAVE_PREFIX + "%s", info.getPackageId());
		try {
			preference.edit().putString(key, encryptedInfoString).commit();
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				List<PackageItemInfo> itemInfoList = info.getItemList();

				for(PackageItemInfo itemInfo : itemInfoList) {
					
					// Each item is cached in memory and written encrypted under its own key, so
					// items can later be resolved by id alone.
					updateDownloadedPackageItemInfo(context, itemInfo);
				}
				
				return null;
			}
			
		};
		
		// Runs the task on the serial executor explicitly, so these writes happen one at a time on
		// every API level.
		if (Utils.hasHoneycomb()) {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			task.execute();
		}
		
	}

	/**
	 * Caches the item, then stores its JSON encrypted with the fixed key under
	 * "pkg_item_<itemId>". If encryption or the write fails, only the memory entry remains and it
	 * is lost on restart. This method is called from AsyncTask background threads as well as
	 * directly.
	 */
	public void updateDownloadedPackageItemInfo(final Context context, final PackageItemInfo info) {
		mPackageItemInfoHash.put(info.getItemId(), info);

		SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		Log.e(TAG, "updateDownloadedPackageItemInfo(), thread id is " + android.os.Process.myTid());

		final String key = String.format("pkg_item_%s", info.getItemId());
		String itemInfoString = mGson.toJson(info);
		
		try {
			String encryptedItemInfoString;
			encryptedItemInfoString = Utils.encryptString("PLACEHOLDER_KEY_", itemInfoString);
			
			preference.edit().putString(key, encryptedItemInfoString).commit();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * onDownloadStart fires when a network fetch has to begin, before the final onSuccess or
	 * onFailure, so callers can show a pending state.
	 */
	public static interface IEmoticonSetCallback {
		void onSuccess();
		void onDownloadStart();
		void onFailure();
	}	

	/**
	 * Clears any tag left by an earlier load on this view, so the tag check in the private
	 * overload does not reject this new request.
	 */
	public void setIconImage(Context context, View view, PackageItemInfo itemInfo, IEmoticonSetCallback callback) {
		
		view.setTag(R.string.sticon_drawble_tag, null);
		setIconImage(context, view, itemInfo, false, callback);
	}

	/**
	 * Renders an item whose info is already known. Unencrypted files (no symmetric key) are
	 * decoded on the calling thread. Encrypted files come from the LRU cache when present, or are
	 * otherwise decrypted on the pool and posted back. A missing or empty file sends the request
	 * back through the id path with forceDownload set. The forceDownload parameter itself is not
	 * read in this overload.
	 */
	private void setIconImage(final Context context, final View view, final PackageItemInfo itemInfo, final boolean forceDownload, final IEmoticonSetCallback callback) {

		if (itemInfo == null || itemInfo.getItemFileName() == null) {
			if (callback != null)
				callback.onFailure();
			return;
		}
		
		// A tag for a different item means another load owns this view, so this request reports
		// failure instead of overwriting it.
		if (view.getTag(R.string.sticon_drawble_tag) != null && !view.getTag(R.string.sticon_drawble_tag).equals(itemInfo.getItemId())) {
			if (callback != null)
				callback.onFailure();
			return;
		}
		
		final String finalFilePath = getEmoticonFilePath(context, itemInfo.getItemFileName());
		File file = new File(finalFilePath);
		// A zero-length file counts as missing, so a partial download leads to a fresh fetch
		// rather than an empty image.
		if (file.exists() && file.length() > 0) {
			
			if (itemInfo.getSymmetricKey() == null) {
				// Type "2" reports success without setting an image when unencrypted; type "1" is
				// decoded from the file. Any other type fails.
				if ("2".equals(itemInfo.getItemType())) {
					if (callback != null)
						callback.onSuccess();
					
				} else if ("1".equals(itemInfo.getItemType())) {
					Bitmap poBitmap= BitmapFactory.decodeFile(finalFilePath);
					((ImageView)view).setImageBitmap(poBitmap);
					if (callback != null)
						callback.onSuccess();

				} else {
					// 미구현 or 이상한상황
					if (callback != null)
						callback.onFailure();
					return;					
				}
			} else if ( mIconCacheHashMap.containsKey(itemInfo.getItemFileName()) ) {

				if ("2".equals(itemInfo.getItemType())) {
					// Of type "2" items, only the group on/off icons get an image; others report
					// success with the view left unchanged.
					if ("groupIconOn".equals(itemInfo.getItemName()) || "groupIconOff".equals(itemInfo.getItemName())) {
					
						Bitmap poBitmap = getIconBitmapFromCache(itemInfo.getItemFileName());
						((ImageView)view).setImageBitmap(poBitmap);
					
					}
					
					
				} else {		
					Bitmap poBitmap = getIconBitmapFromCache(itemInfo.getItemFileName());
					((ImageView)view).setImageBitmap(poBitmap);
					
				}
				
				if (callback != null) 
					callback.onSuccess();
				
				return;
			} else {
			
				// Tag is set before the background work starts, so the posted result can check the
				// view still wants this item.
				view.setTag(R.string.sticon_drawble_tag, itemInfo.getItemId());
				
				// Decryption runs on the pool; every view change and cache insert below is posted
				// through mHandler.
				mIconLoaderService.execute(new Runnable() {
	
					@Override
					public void run() {
						
						if ("2".equals(itemInfo.getItemType())) {
	
							if ("groupIconOn".equals(itemInfo.getItemName()) || "groupIconOff".equals(itemInfo.getItemName())) {
								Bitmap poBitmap = null;
								try {
									poBitmap = decrypt(finalFilePath, itemInfo.getItemFileName(), itemInfo.getSymmetricKey());
								} catch (InvalidKeyException e) {
									e.printStackTrace();
								} catch (NoSuchAlgorithmException e) {
									e.printStackTrace();
								} catch (NoSuchPaddingException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								final Bitmap finalBitmap = poBitmap;
								
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										// By the time this runs the view may have been rebound to
										// another item; the result is then discarded and reported
										// as failure.
										if (!itemInfo.getItemId().equals(view.getTag(R.string.sticon_drawble_tag))) {
											if (callback != null)
												callback.onFailure();
											return;
										}
										
										// A failed decrypt gives null. It is not cached, but it is
										// still set on the view, clearing the image, and onSuccess
										// is still called.
										if (finalBitmap != null)
											addIconForCache(itemInfo.getItemFileName(), finalBitmap);
										
										((ImageView)view).setImageBitmap(finalBitmap);
	
										if (callback != null)
											callback.onSuccess();
									}
								});
							} else {
								mHandler.post(new Runnable() {
									// Other type "2" items need no bitmap, so only the tag check
									// and success are posted.
									@Override
									public void run() {
										if (!itemInfo.getItemId().equals(view.getTag(R.string.sticon_drawble_tag))) {
											if (callback != null)
												callback.onFailure();
											return;
										}
										
										if (callback != null)
											callback.onSuccess();
									}
								});
							}
						} else if ("1".equals(itemInfo.getItemType())) {
							Bitmap poBitmap = null;
							try {
								poBitmap = decrypt(finalFilePath, itemInfo.getItemFileName(), itemInfo.getSymmetricKey());
							} catch (InvalidKeyException e) {
								e.printStackTrace();
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							} catch (NoSuchPaddingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							final Bitmap finalBitmap = poBitmap;
							
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (!itemInfo.getItemId().equals(view.getTag(R.string.sticon_drawble_tag))) {
										if (callback != null)
											callback.onFailure();
										return;
									}
									
									if (finalBitmap != null)
										addIconForCache(itemInfo.getItemFileName(), finalBitmap);
									
									((ImageView)view).setImageBitmap(finalBitmap);
			
									if (callback != null)
										callback.onSuccess();
								}
							});
						} else {
							// 미구현 or 이상한상황
							return;					
						}
					}
					
				});
			}
			return ;
		} else {
			// The file is gone, so the cached info is dropped before the id path is entered with
			// forceDownload set, which fetches the info from the server again.
			if (mPackageItemInfoHash.containsKey(itemInfo.getItemId())) {
				mPackageItemInfoHash.remove(itemInfo.getItemId());
			}

			setIconImage(context, view, itemInfo.getItemId(), true, callback);
			return;				
			
		}
		
	}

	/**
	 * LRU insert. A name already present only moves to the end, and its stored bitmap is kept. A
	 * new name evicts index 0 once the cache holds 30 entries; for example, adding a 31st name
	 * removes the oldest and leaves 30.
	 */
	public void addIconForCache(String filename, Bitmap b) {
	
		if (filename == null || filename.length() == 0)
			return;
		
		if (mIconCacheFileNameList.contains(filename)) {
			mIconCacheFileNameList.remove(filename);
			mIconCacheFileNameList.add(filename);
		} else {
			if (mIconCacheFileNameList.size() >= ICON_CACHE_SIZE_MAX) {
				mIconCacheHashMap.remove(mIconCacheFileNameList.get(0));
				mIconCacheFileNameList.remove(0);
			}
	
			mIconCacheHashMap.put(filename, b);
			mIconCacheFileNameList.add(filename);
		}
	}

	/**
	 * Returns null when the name is not cached. A hit is moved to the end of the order list, so
	 * recently shown icons survive eviction longer.
	 */
	public Bitmap getIconBitmapFromCache(String filename) {
		if (mIconCacheFileNameList.contains(filename)) {
			mIconCacheFileNameList.remove(filename);
			mIconCacheFileNameList.add(filename);
		}
		
		return mIconCacheHashMap.get(filename);
	}
	
	/**
	 * Id-based entry point; as with the item overload, the stale view tag is cleared first.
	 */
	public void setIconImage(final Context context, final View view, final String itemID, IEmoticonSetCallback callback) {

		view.setTag(R.string.sticon_drawble_tag, null);
		setIconImage(context, view, itemID, false, callback);
	}
	
	/**
	 * Resolves the item by id. If it is unknown, or if forceDownload is set, the item info is
	 * fetched from the server, the file is downloaded and the item path is entered. If the item is
	 * known but its file is still downloading, the request joins that download. Otherwise it
	 * renders straight away.
	 */
	private void setIconImage(final Context context, final View view, final String itemID, final boolean forceDownload, final IEmoticonSetCallback callback) {
		if (itemID == null) {
			if (callback != null)
				callback.onFailure();
			return;				
		}
		
		if (view.getTag(R.string.sticon_drawble_tag) != null && !view.getTag(R.string.sticon_drawble_tag).equals(itemID)) {
			if (callback != null)
				callback.onFailure();
			return;
		}
		
		final PackageItemInfo finalItemInfo = getPackageItemInfoByID(context, itemID);
		
		// A placeholder image is set and onDownloadStart fired before the network call, so the
		// view never keeps a previous item's image while this one loads.
		if (finalItemInfo == null || forceDownload) {
			
			view.setTag(R.string.sticon_drawble_tag, itemID);

			if (callback != null)
				callback.onDownloadStart();
			
			((ImageView)view).setImageResource(R.drawable.icon_sticker_fail);

			requestGetPackageItemInfo(context, itemID, new IOnGetPackageItemInfo() {

				@Override
				public void onSuccess(final PackageItemInfo itemInfo) {
					
					// Checked again after the network round trip, because the view may have been
					// rebound meanwhile.
					if (view.getTag(R.string.sticon_drawble_tag) != null && !view.getTag(R.string.sticon_drawble_tag).equals(itemID)) {
						if (callback != null)
							callback.onFailure();
						return;
					}

					final long start = System.currentTimeMillis();
					EmoticonPackageDownloader.downloadPackageItem(context, itemInfo, new EmoticonPackageDownloader.IOnPackageItemDownload() {
						
						@Override
						public void onSuccess() {
							long end = System.currentTimeMillis();
							Log.e(TAG, "downloadPackageItem " + itemInfo.getItemId() + " time : " + (end - start));
							
							final String finalFilePath = getEmoticonFilePath(context, itemInfo.getItemFileName());
							File file = new File(finalFilePath);
							// Re-enters the item path only when the file really arrived and the
							// view still carries this id. Otherwise it reports failure instead of
							// retrying, which keeps a failed download from looping.
							if (file.exists() && file.length() > 0 && itemID.equals(view.getTag(R.string.sticon_drawble_tag))) {
								setIconImage(context, view, itemInfo, false, callback);
							} else {
								if (callback != null) 
									callback.onFailure();
							}
						}
						
						@Override
						public void onFailure() {
							if (callback != null) 
								callback.onFailure();
						}

					});
					
				}

				@Override
				public void onFailure(Throwable e) {
					if (callback != null)
						callback.onFailure();
				}
				
			});
			
			return ;
		} else {
			
			// Attaches to the download already running for this item instead of starting a second
			// one.
			if (EmoticonPackageDownloader.isDownloadingPackageItem(itemID)) {
				view.setTag(R.string.sticon_drawble_tag, itemID);
				
				if (callback != null)
					callback.onDownloadStart();
				
				((ImageView)view).setImageResource(R.drawable.icon_sticker_fail);
				
				EmoticonPackageDownloader.downloadPackageItem(context, finalItemInfo, new EmoticonPackageDownloader.IOnPackageItemDownload() {

					@Override
					public void onSuccess() {
						String finalFilePath = getEmoticonFilePath(context, finalItemInfo.getItemFileName());
						File file = new File(finalFilePath);
						if (file.exists() && file.length() > 0 && itemID.equals(view.getTag(R.string.sticon_drawble_tag))) {
							setIconImage(context, view, finalItemInfo, false, callback);
							
						} else {
							if (callback != null) 
								callback.onFailure();
						}
					}

					@Override
					public void onFailure() {
						if (callback != null) 
							callback.onFailure();
					}
					
				});
				
			} else {
				setIconImage(context, view, finalItemInfo, false, callback);
			}
		}
	}

	/**
	 * Decrypts an icon file and decodes it into a bitmap, logging the decrypt time. Every
	 * exception from decryptFromFile is caught inside, so the declared checked exceptions never
	 * leave this method and failures simply return null.
	 */
	static Bitmap decrypt(String filePath, String name, String symmetricKey) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException {
		Bitmap bitmap = null;

		long start = System.currentTimeMillis();

		try {
			byte[] resultBuffer = decryptFromFile(symmetricKey, filePath);

			long end = System.currentTimeMillis();

			Log.e(TAG, "Sticon Decrypt Time : " + (end - start) + "ms, name : " + name);

			if (resultBuffer != null) {
				bitmap = BitmapFactory.decodeByteArray(resultBuffer, 0, resultBuffer.length);
			}
		} catch (Exception e) {

		}

		return bitmap;
	}

	/**
	 * Decodes the file as stored, without using the symmetric key; decodeFile yields null for
	 * undecodable data, which is then wrapped in the drawable.
	 */
	public Drawable getIconDrawable(Context context, PackageItemInfo itemInfo) {
		if (itemInfo == null || itemInfo.getItemFileName() == null)
			return null;
		
		Bitmap poBitmap = BitmapFactory.decodeFile(getEmoticonFilePath(context, itemInfo.getItemFileName()));
	
		return new BitmapDrawable(context.getResources(), poBitmap);
	}

	/**
	 * Parameters sent with every store request: session token, user index, app version, a fixed OS
	 * type "0", and the default locale's country plus the ISO3 language. The current user info
	 * must be non-null.
	 */
	public RequestParams makeDefaultParams(Context context) {
		UserInfo myUserInfo = UserInfoManager.inst().getMyUserInfo();

		RequestParams params = new RequestParams();
		params.put("userToken", myUserInfo.getUserToken());
		params.put("externalID", myUserInfo.useridx());
		params.put("appVersion", Global.getVersion(context).toString());
		params.put("osType", "0");
		params.put("locale", Locale.getDefault().getCountry());
		params.put("language", Global.getISO3Language(context));
		return params;
	}

	public static interface IOnGetAvailablePackageInfoList {
		void onSuccess(List<AvailablePackageInfo> response);
		void onFailure(Throwable err);
	}
	
	// 사용자가 접근 가능한 패키지 리스트 리턴
	public void requestGetUserAvailablePackageInfoList(final Context context, final IOnGetAvailablePackageInfoList callback) {
		// Offline failure is posted instead of called directly, so the callback never runs inside
		// the caller's own call. new Handler() binds to the calling thread's Looper.
		if (Global.isNetworkAvailable(context) == false) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {  
					if (callback != null) {
						callback.onFailure(null);
					}
				}
			});
			return;
		}
		
		String url = ServerUrls.getServerStoreApi() + "/getAvailablePackage/idInfoList";
		RequestParams params = makeDefaultParams(context);
		
		// TypeToken keeps the generic types so Gson can build the wrapper with a typed contents
		// list.
		Type ResponseType = new TypeToken<DontalkResponse<List<AvailablePackageInfo>>>() {}.getType();

		mAsyncClient.post(url, params, new GsonHttpResponseHandler<DontalkResponse<List<AvailablePackageInfo>>>(mGson, ResponseType) {

			@Override
			public void onSuccess(DontalkResponse<List<AvailablePackageInfo>> response) {

				// A null response, null code or any code other than "success" all become
				// onFailure(null), which looks the same to the caller as the offline case.
				if (response == null || response.code == null || !response.code.equals("success")) {
					// 실패 - 이때 각각 Response 코드별로 대응로직을 추가할 수 있음
					if (callback != null) {
						callback.onFailure(null);
					}
					return;
				}
				
				// 성공
				if (callback != null) {
					callback.onSuccess(response.contents);
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				// Transport failures pass the library's Throwable on, unlike server-side failures,
				// which pass null.
				super.onFailure(e, errorResponse);
				
				if (callback != null) {
					callback.onFailure(e);
				}
			}

		});
	}

	public static interface IOnGetRecommendPackageInfo {
		void onSuccess(RecommendEmoticonInfo response);
		void onFailure(Throwable err);
	}

	// 추천 패키지 리스트 
	public void requestGetRecommendPackageInfo(final Context context, final IOnGetRecommendPackageInfo callback) {
		// Same offline, success and failure pattern as the available-list request, with the
		// recommendation endpoint and result type.
		if (Global.isNetworkAvailable(context) == false) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onFailure(null);
					}
				}
			});
			return;
		}

		String url = ServerUrls.getServerStoreApi() + "/getAvailablePackage/emoticonList";
		RequestParams params = makeDefaultParams(context);

		Type ResponseType = new TypeToken<DontalkResponse<RecommendEmoticonInfo>>() {}.getType();

		mAsyncClient.post(url, params, new GsonHttpResponseHandler<DontalkResponse<RecommendEmoticonInfo>>(mGson, ResponseType) {

			@Override
			public void onSuccess(DontalkResponse<RecommendEmoticonInfo> response) {

				if (response == null || response.code == null || !response.code.equals("success")) {
					// 실패 - 이때 각각 Response 코드별로 대응로직을 추가할 수 있음
					if (callback != null) {
						callback.onFailure(null);
					}
					return;
				}
				
				// 성공
				if (callback != null) {
					callback.onSuccess(response.contents);
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				
				if (callback != null) {
					callback.onFailure(e);
				}
			}

		});
	}
	
	public static interface IOnGetPackageInfo {
		void onSuccess(PackageInfo response, String encryptedResult);
		void onFailure(Throwable err);
	}
	
	// 패키지 내용 정보
	public void requestGetPackageInfo(final Context context, String packageId, final IOnGetPackageInfo callback) {
		// Offline is reported as onFailure(null), posted asynchronously like the other requests.
		if (Global.isNetworkAvailable(context) == false) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onFailure(null);
					}
				}
			});
			return;
		}
		
		// The package id is appended to the path as given, without encoding.
		String url = ServerUrls.getServerStoreApi() + "/getPackage/packageInfo/" + packageId;
		RequestParams params = makeDefaultParams(context);

		Type ResponseType = new TypeToken<DontalkResponse<PackageInfo>>() {}.getType();

		mAsyncClient.post(url, params, new GsonHttpResponseHandler<DontalkResponse<PackageInfo>>(mGson, ResponseType) {

			@Override
			public void onSuccess(final DontalkResponse<PackageInfo> result) {
				
				// On success the contents are re-serialised and encrypted with the fixed key in
				// the background, and the callback gets both the object and the ciphertext on the
				// main thread. These are the values updateDownloadedPackageInfo takes.
				if (result != null && result.code != null && result.code.equals("success")) {
					AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
						
						@Override
						protected String doInBackground(Void... params) {
							String encryptedInfoString = Utils.encryptString("PLACEHOLDER_KEY_", mGson.toJson(result.contents));
							
							return encryptedInfoString;
						}
						
						@Override
						protected void onPostExecute(String result2) {
							super.onPostExecute(result2);
							
							if (callback != null) {
								callback.onSuccess(result.contents, result2);
							}
						}
						
					};
					if (Utils.hasHoneycomb()) {
						// Serial executor, so encryption tasks from several responses finish in
						// the order they started.
						task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					} else {
						task.execute();
					}
				} else {
					if (callback != null) {
						callback.onFailure(null);
					}
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				
				if (callback != null) {
					callback.onFailure(e);
				}
			}

		});
	}
	
	public static interface IOnGetPackageItemInfo {
		void onSuccess(PackageItemInfo response);
		void onFailure(Throwable err);
	}
	
	// 아이템 내용 정보
	public void requestGetPackageItemInfo(final Context context, final String itemID, final IOnGetPackageItemInfo callback) {
		// Offline is reported as onFailure(null), the same as any server rejection.
		if (Global.isNetworkAvailable(context) == false) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onFailure(null);
					}
				}
			});
			return;
		}
		
		String url = ServerUrls.getServerStoreApi() + "/getPackageItem/packageItemInfo/" + itemID;
		RequestParams params = makeDefaultParams(context);
		
		Log.e(TAG, "requestGetPackageItemInfo(), start " + itemID);
		
		final long start = System.currentTimeMillis();
		
		Type ResponseType = new TypeToken<DontalkResponse<PackageItemInfo>>() {}.getType();

		mAsyncClient.post(url, params, new GsonHttpResponseHandler<DontalkResponse<PackageItemInfo>>(mGson, ResponseType) {

			@Override
			public void onSuccess(final DontalkResponse<PackageItemInfo> result) {

				
				long end = System.currentTimeMillis();
				Log.e(TAG, "requestGetPackageItemInfo(), success : " + itemID + " time : " + (end - start) + "ms");
				
				// The item is cached and persisted before the callback fires, so
				// getPackageItemInfoByID finds it as soon as the caller reacts.
				if (result != null && result.code != null && result.code.equals("success")) {
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						
						@Override
						protected Void doInBackground(Void... params) {
							// Writes memory and preferences from the background thread; see
							// updateDownloadedPackageItemInfo.
							updateDownloadedPackageItemInfo(context, result.contents);
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result2) {
							if (callback != null) {
								callback.onSuccess(result.contents);
							}							
						}
						
					};
					if (Utils.hasHoneycomb()) {
						task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					} else {
						task.execute();
					}
				} else {
					if (callback != null) {
						callback.onFailure(null);
					}
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				
				Log.e(TAG, "requestGetPackageItemInfo(), failure : " + itemID);
				
				if (callback != null) {
					callback.onFailure(e);
				}
			}

		});
	}
	
	public static interface IOnGetPurchaseInfo {
		void onSuccess(PurchaseInfo response);
		void onFailure(String code, String errorMessage);
	}	

	/**
	 * Creates a temporary order for a product. Server rejections pass on the server's code and
	 * message; being offline or a transport failure passes the fixed 90001 code with no message.
	 */
	public void requestGetPurchaseInfo(final Context context, String productId, final IOnGetPurchaseInfo callback) {
		if (Global.isNetworkAvailable(context) == false) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onFailure(NETWORK_ERROR_GET_PURCHASE, null);
					}
				}
			});
			return;
		}
		
		String url = ServerUrls.getServerStoreApi() + "/setOrder/tempOrder";
		RequestParams params = makeDefaultParams(context);
		params.put("productID", productId);

		Type contentType = new TypeToken<DontalkResponse<PurchaseInfo>>() {}.getType();
		
		mAsyncClient.post(url, params, new GsonHttpResponseHandler<DontalkResponse<PurchaseInfo>>(mGson, contentType) {

			@Override
			public void onSuccess(DontalkResponse<PurchaseInfo> response) {
				if (response != null && response.code != null && response.code.equals("success")) {
					// 성공
					if (callback != null) {
						callback.onSuccess(response.contents);
					}
				} else {
					// 실패 - 이때 각각 Response 코드별로 대응로직을 추가할 수 있음
					if (callback != null) {
						// Reads response.code directly, so this branch relies on a non-null
						// response.
						callback.onFailure(response.code, response.message);
					}
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				
				if (callback != null) {
					callback.onFailure(NETWORK_ERROR_GET_PURCHASE, null);
				}
			}

		});
	}

	/**
	 * Same flow as requestGetPurchaseInfo, but posts to the gift-order endpoint.
	 */
	public void requestGetGiftPurchaseInfo(final Context context, String productId, final IOnGetPurchaseInfo callback) {
		if (Global.isNetworkAvailable(context) == false) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onFailure(NETWORK_ERROR_GET_PURCHASE, null);
					}
				}
			});
			return;
		}
		
		String url = ServerUrls.getServerStoreApi() + "/setOrder/tempGiftOrder";
		RequestParams params = makeDefaultParams(context);
		params.put("productID", productId);

		Type contentType = new TypeToken<DontalkResponse<PurchaseInfo>>() {}.getType();
		
		mAsyncClient.post(url, params, new GsonHttpResponseHandler<DontalkResponse<PurchaseInfo>>(mGson, contentType) {

			@Override
			public void onSuccess(DontalkResponse<PurchaseInfo> response) {
				if (response != null && response.code != null && response.code.equals("success")) {
					// 성공
					if (callback != null) {
						callback.onSuccess(response.contents);
					}
				} else {
					// 실패 - 이때 각각 Response 코드별로 대응로직을 추가할 수 있음
					if (callback != null) {
						callback.onFailure(response.code, response.message);
					}
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				
				if (callback != null) {
					callback.onFailure(NETWORK_ERROR_GET_PURCHASE, null);
				}
			}

		});
	}

	
	public static interface IOnPostPurchaseInfo {
		void onSuccess();
		void onFailure(String code, String errorMessage);
	}	

	/**
	 * Confirms an order by sending the product id, the purchase's developer payload as the store
	 * order id and the purchase's raw JSON. Offline and transport failures use the fixed 90002
	 * code.
	 */
	public void requestPostPurchaseInfo(final Context context, String productId, Purchase purchase, final IOnPostPurchaseInfo callback) {
		if (Global.isNetworkAvailable(context) == false) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onFailure(NETWORK_ERROR_POST_PURCHASE, null);
					}
				}
			});
			return;
		}
		
		String url = ServerUrls.getServerStoreApi() + "/setOrder/confirmOrder";
		RequestParams params = makeDefaultParams(context);
		params.put("productID", productId);
		params.put("dStoreOrderID", purchase.getDeveloperPayload());
		params.put("inAppData", purchase.getOriginalJson());

		Type contentType = new TypeToken<DontalkResponse<String>>() {}.getType();
		
		mAsyncClient.post(url, params, new GsonHttpResponseHandler<DontalkResponse<String>>(mGson, contentType) {

			@Override
			public void onSuccess(DontalkResponse<String> response) {
				if (response != null && response.code != null && response.code.equals("success")) {
					// 성공
					if (callback != null) {
						callback.onSuccess();
					}
				} else {
					// 실패 - 이때 각각 Response 코드별로 대응로직을 추가할 수 있음
					if (callback != null) {
						callback.onFailure(response.code, response.message);
					}
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				
				if (callback != null) {
					callback.onFailure(NETWORK_ERROR_POST_PURCHASE, null);
				}
			}

		});
	}
	
	public static interface IOnPostCheckPlayStoreOrder {
		void onSuccess(ArrayList<String> response);
		void onFailure();
	}	
	// 구글 플레이 스토어 구매정보 확인
	public void requestPostCheckPlayStoreOrder(final Context context, Inventory inventory, final IOnPostCheckPlayStoreOrder callback) {
		// Offline and an empty or null inventory both fail without a request, with the failure
		// posted asynchronously.
		if (Global.isNetworkAvailable(context) == false) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onFailure();
					}
				}
			});
			return;
		}

		if (inventory == null || inventory.getAllPurchases().size() <= 0) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onFailure();
					}
				}
			});
			return;
		}

		String url = ServerUrls.getServerStoreApi() + "/setOrder/checkPlayStoreOrder";
		RequestParams params = makeDefaultParams(context);

		// ArrayList.clone copies only references, so clearing the original JSON below also clears
		// it on the Purchase objects held by the inventory.
		ArrayList<Purchase> purchaseList = new ArrayList<Purchase>();
		for(Purchase purchase : inventory.getAllPurchases()) {
			purchaseList.add(purchase);
		}
		if (purchaseList.size() > 0) {
			purchaseList = (ArrayList<Purchase>) purchaseList.clone();

			for(Purchase purchase : purchaseList) {
				purchase.setOriginalJson(null);
			}
		}
 		
		// The purchase list is sent as one JSON field; the server answers with a list of strings
		// passed to onSuccess.
		params.put("inAppDataList", mGson.toJson(purchaseList));

		Type contentType = new TypeToken<DontalkResponse<ArrayList<String>>>() {}.getType();
		
		mAsyncClient.post(url, params, new GsonHttpResponseHandler<DontalkResponse<ArrayList<String>>>(mGson, contentType) {

			@Override
			public void onSuccess(DontalkResponse<ArrayList<String>> response) {
				if (response != null && response.code != null && response.code.equals("success")) {
					// 성공
					if (callback != null)
						callback.onSuccess(response.contents);
				} else {
					// 실패 - 이때 각각 Response 코드별로 대응로직을 추가할 수 있음
					if (callback != null)
						callback.onFailure();
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				
				if (callback != null)
					callback.onFailure();
			}

		});
		
		
	}

	public static interface IOnPostDeletePackage {
		void onSuccess();
		void onFailure();
	}	
	// 서버에서 패키지 삭제
	public void requestPostDeletePackage(Context context, String packageId, final IOnPostDeletePackage callback) {
		// Any failure (offline, transport or server rejection) is reported through the same
		// argument-less onFailure.
		if (Global.isNetworkAvailable(context) == false) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onFailure();
					}
				}
			});
			return;
		}

		String url = ServerUrls.getServerStoreApi() + "/getAvailablePackage/deleteID";
		RequestParams params = makeDefaultParams(context);
		// removePackageInfoByID calls this with a null callback, so the result is ignored there.
		params.put("packageId", packageId);

		Type contentType = new TypeToken<DontalkResponse<String>>() {}.getType();
		
		mAsyncClient.post(url, params, new GsonHttpResponseHandler<DontalkResponse<String>>(mGson, contentType) {

			@Override
			public void onSuccess(DontalkResponse<String> response) {
				if (response != null && response.code != null && response.code.equals("success")) {
					// 성공
					if (callback != null)
						callback.onSuccess();
				} else {
					// 실패 - 이때 각각 Response 코드별로 대응로직을 추가할 수 있음
					if (callback != null)
						callback.onFailure();
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				
				if (callback != null)
					callback.onFailure();
			}

		});
		
		
	}

	public static interface IOnPostCheckSelectedUser {
		void onSuccess();
		void onFailure(String errorCode, String errorMessage);
	}	

	// 선택된 사용자 확인
	public void requestPostCheckSelectedUser(final Context context, String selectedIndex, String userName, String param, final IOnPostCheckSelectedUser callback) {
		// Offline and transport failures pass two nulls; server rejections pass real values.
		if (Global.isNetworkAvailable(context) == false) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onFailure(null, null);
					}
				}
			});
			return;
		}

		String url = ServerUrls.getServerStoreApi() + "/checkUser/checkSelectedUser";
		RequestParams params = makeDefaultParams(context);
		params.put("selectedIndex", selectedIndex);
		params.put("userName", userName);
		// The optional extra parameter is sent only when given.
		if (param != null) 
			params.put("param", param);

		Type contentType = new TypeToken<DontalkResponse<String>>() {}.getType();
		
		mAsyncClient.post(url, params, new GsonHttpResponseHandler<DontalkResponse<String>>(mGson, contentType) {

			@Override
			public void onSuccess(DontalkResponse<String> response) {
				// On rejection the server message goes in as the first argument (errorCode) and
				// the contents string as the second (errorMessage).
				if (response != null && response.code != null && response.code.equals("success")) {
					// 성공
					if (callback != null)
						callback.onSuccess();
				} else {
					// 실패 - 이때 각각 Response 코드별로 대응로직을 추가할 수 있음
					if (callback != null)
						callback.onFailure(response.message, response.contents);
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				
				if (callback != null)
					callback.onFailure(null, null);
			}

		});
		
		
	}
	
	
	public static interface IOnGetETicketInfo {
		void onSuccess(ETicketInfo response);
		void onFailure(String message);
	}
	
	/**
	 * A null ticket id is rejected like the offline case, before any URL is built.
	 */
	public void requestGetETicketInfo(final Context context, String eticketId, final IOnGetETicketInfo callback) {
		if (Global.isNetworkAvailable(context) == false || eticketId == null) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onFailure(null);
					}
				}
			});
			return;
		}

		String url = ServerUrls.getServerStoreApi() + "/getEticket/eticketInfo/" + eticketId;
		RequestParams params = makeDefaultParams(context);
		
		Type ResponseType = new TypeToken<DontalkResponse<ETicketInfo>>() {}.getType();

		mAsyncClient.post(url, params, new GsonHttpResponseHandler<DontalkResponse<ETicketInfo>>(mGson, ResponseType) {

			@Override
			public void onSuccess(DontalkResponse<ETicketInfo> response) {
				if (response != null && response.code != null && response.code.equals("success")) {
					// 성공
					if (callback != null) {
						callback.onSuccess(response.contents);
					}
				} else {
					// 실패 - 이때 각각 Response 코드별로 대응로직을 추가할 수 있음
					if (callback != null) {
						// Server rejections pass the server message; offline and transport
						// failures pass null.
						callback.onFailure(response.message);
					}
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				
				if (callback != null) {
					callback.onFailure(null);
				}
			}

		});
		
	}

	/**
	 * Downloaded item files live in the image disk cache under "Emoticon", named by the item's
	 * file name.
	 */
	public String getEmoticonFilePath(Context context, String fileName) {
		return ImageFetcher.getDiskCachepath(context) + "/Emoticon/" + fileName;
	}
	
	/**
	 * Built-in anicon files are copied into the app files directory by loadAniconFormAssets.
	 */
	public String getDefaultAniconFilePath(Context context, String fileName) {
		return context.getFilesDir() + "/" + fileName;
	}
	
	// 섬네일
	public void setDefaultIconImage(final Context context, final View view, final String packageID, final String requestUrl, final IEmoticonSetCallback callback) {

		// Loads a package thumbnail stored by package id: a cached non-empty file is decoded in an
		// AsyncTask, otherwise it is downloaded from requestUrl and decoded in the download
		// callback.
		if (packageID == null) {
			if (callback != null)
				callback.onFailure();
			return ;				
		}
		
		final String filepath = getEmoticonDefaultFilePath(context, packageID);
		File file = new File(filepath);
		if (file.exists() && file.length() > 0) {
			
			AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
				
				@Override
				protected Bitmap doInBackground(Void... params) {
					Bitmap poBitmap = null;
				
					poBitmap = BitmapFactory.decodeFile(filepath);
				
					return poBitmap;
				}
				
				@Override
				protected void onPostExecute(Bitmap bitmap) {
					((ImageView)view).setImageBitmap(bitmap);
					
					if (callback != null)
						callback.onSuccess();
					
					super.onPostExecute(bitmap);
				}
			};
			
			// Plain execute(), so decoding uses AsyncTask's default executor and the result
			// arrives on the main thread.
			task.execute();
			
			return ;
			
		} else {
			
			// An empty file is treated as a failed earlier download and moved aside before the
			// download starts.
			if (file.exists() && file.length() == 0) {
				file.renameTo(new File(file.getAbsolutePath() + ".delete"));
				file.delete();
			}
				  
			EmoticonPackageDownloader.downloadPackageDefaultImage(context, packageID, requestUrl, new EmoticonPackageDownloader.IOnPackageItemDownload() {

				@Override
				public void onSuccess() {
					
					String filepath = getEmoticonDefaultFilePath(context, packageID);
					File file = new File(filepath);
					// Re-checked after download, since a successful callback can still leave an
					// empty file.
					if (file.exists() && file.length() > 0) {
						Bitmap bitmap = BitmapFactory.decodeFile(filepath);
						((ImageView)view).setImageBitmap(bitmap);
						
						if (callback != null)
							callback.onSuccess();
					} else {
						if (callback != null)
							callback.onFailure();
					}
				}

				@Override
				public void onFailure() {
					if (callback != null)
						callback.onFailure();
				}
				
			});
			return ;
		}
	}

	public String getEmoticonDefaultFilePath(Context context, String packageId) {
		return ImageFetcher.getDiskCachepath(context) + "/Emoticon_default/" + packageId;
	}

	// 커스텀 URL 리퀘스트
	public void requestGetCustomUrl(Context context, String url) {
		// Fire-and-forget GET: when offline nothing is sent, and both response handlers ignore the
		// result.
		if (Global.isNetworkAvailable(context) == false)
			return;
		
		mAsyncClient.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
		});
	}
	
	/**
	 * Returns the recent-icon list. Data saved under the old "recentIconList" key is converted
	 * once into PackageItemInfo entries under "newRecentIconList", and the old key is cleared.
	 * Otherwise the new list is read and pruned of built-in entries the parsed sets no longer
	 * contain. It never returns null.
	 */
	@SuppressWarnings("unchecked")
	public static List<PackageItemInfo> getRecentIconList(Context context) {
		List<PackageItemInfo> recentIconList = null;
		
		SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		String recentIconListString = preference.getString("recentIconList", null);

		// serializeNulls keeps null fields in the stored JSON, so saved entries keep every key.
		Gson gson =  new GsonBuilder().serializeNulls().create();
		
		if (recentIconListString != null) {
			//------------------------------------------
			// 구버전 저장 정책에서 새롭게 저장하는 정책으로 변경함.
			//------------------------------------------
			
			try {
				List<EmoticonIcon> oldRecentIconList = gson.fromJson(recentIconListString, new TypeToken<List<EmoticonIcon>>() {}.getType());
				
				if (oldRecentIconList != null) {
					
					for(EmoticonIcon o : oldRecentIconList) {
						// The list is created lazily; an empty old list leaves it null, and it is
						// replaced by an empty list further down.
						if (recentIconList == null) {
							recentIconList = new ArrayList<PackageItemInfo>();
						}
						
						PackageItemInfo item = new PackageItemInfo();
						item.setItemName(o.getName());
						item.setItemFileName(o.getIcon());
						
						// Old types 0, 1 and 2 become "100", "101" and "102", the same codes the
						// emoticon, sticon and anicon parsers assign. Any other old type leaves
						// the item type unset.
						switch(o.getType()) {
						case 0:
							item.setItemType("100");
							break;
						case 1:
							item.setItemType("101");
							break;
						case 2:
							item.setItemType("102");
							break;
						}
						
						
						recentIconList.add(item);
						
						
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (recentIconList == null)
				recentIconList = new ArrayList<PackageItemInfo>();
			
			// The new key is committed before the old one is cleared, so the old data is removed
			// only after the converted list has been saved.
			if (recentIconList != null) {
				SharedPreferences.Editor editor = preference.edit();
				editor.putString("newRecentIconList", gson.toJson(recentIconList));
				editor.commit();
				
				editor.putString("recentIconList", null);
				editor.commit();
			}
			
		} else {
			// "[]" as default means a first run parses to an empty list instead of null.
			String newRecentIconListString = preference.getString("newRecentIconList", "[]");
			
			try {
				recentIconList = gson.fromJson(newRecentIconListString, new TypeToken<List<PackageItemInfo>>() {}.getType());
				
				ArrayList<PackageItemInfo> deleteRecentIconList = new ArrayList<PackageItemInfo>();
				for(PackageItemInfo recentItemInfo : recentIconList) {
					String type = recentItemInfo.getItemType();
					
					// Types "0", "1" and "2" are always kept; only built-in types are checked
					// against the parsed sets.
					if ("2".equals(type) || "0".equals(type) || "1".equals(type) ) {
						// 패스
					} else {
						if ("102".equals(type)) {
							// A check only runs once its map has been built; while a map is still
							// null, entries of that type are kept.
							if (aniconPathHashMap != null && aniconPathHashMap.containsKey(recentItemInfo.getItemId()) == false ) {
								deleteRecentIconList.add(recentItemInfo);
							}
						} else if ("101".equals(type)) {
							if (sticonPathHashMap != null && sticonPathHashMap.containsKey(recentItemInfo.getItemName()) == false ) {
								deleteRecentIconList.add(recentItemInfo);
							}
						} else if ("100".equals(type)) {
							if (emoticonPathHashMap != null) { 
								
								// Same key format as parseEmoticonFromJson. For example, an item
								// name " smile " becomes "/smile/". A null item name would throw
								// here, and the exception is caught by the surrounding block.
								String key = String.format("/%s/", recentItemInfo.getItemName().trim());
								if (emoticonPathHashMap.containsKey(key) == false)
									deleteRecentIconList.add(recentItemInfo);
							}							
						}
					}
				}
				
				// Writes back only when something was pruned, so a plain read does not commit to
				// preferences.
				if (deleteRecentIconList.size() > 0) {
					for(PackageItemInfo deleteRecentItemInfo : deleteRecentIconList) {
						recentIconList.remove(deleteRecentItemInfo);
					}
					
					SharedPreferences.Editor editor = preference.edit();
					editor.putString("newRecentIconList", gson.toJson(recentIconList));
					editor.commit();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			
			if (recentIconList == null)
				recentIconList = new ArrayList<PackageItemInfo>();
			
			
		}
		
		return recentIconList;
	}
	
	/**
	 * Moves the icon to the front of the recent list: an entry with the same item name is removed
	 * first, then the list is cut to 36. For example, 36 entries plus a new name give 37, and the
	 * last one is dropped. Icons with a null name never match an existing entry.
	 */
	public static void addRecentIcon(Context context, PackageItemInfo iconInfo) {
		if (iconInfo == null || context == null) 
			return ;
		
		List<PackageItemInfo> recentIconList = getRecentIconList(context);
		
		for(PackageItemInfo item : recentIconList) {
			if (item.getItemName() != null && item.getItemName().equals(iconInfo.getItemName())) {
				recentIconList.remove(item);
				// Stopping right after the removal keeps the for-each loop from continuing over a
				// modified list, which would throw ConcurrentModificationException.
				break;
			}
		}
		
		recentIconList.add(0 , iconInfo);
		
		if (recentIconList.size() > RECENT_ICON_COUNT)
			recentIconList = recentIconList.subList(0, RECENT_ICON_COUNT);
		
		SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		
		Gson gson =  new GsonBuilder().serializeNulls().create();
		
		editor.putString("newRecentIconList", gson.toJson(recentIconList));
		editor.commit();
	}
	
	/**
	 * Drops every recent entry from the given package and saves the rest. Matches are collected
	 * first and removed afterwards to avoid modifying the list while iterating it. packageId must
	 * be non-null.
	 */
	public static void removeRecentIconByPackageId(Context context, String packageId) {
		List<PackageItemInfo> recentIconList = getRecentIconList(context);
		
		List<PackageItemInfo> delList = new ArrayList<PackageItemInfo>(); 
		for(PackageItemInfo item : recentIconList) {
			if (packageId.equals(item.getPackageId())) {
				delList.add(item);
			}
		}
		for(PackageItemInfo item : delList) {
			recentIconList.remove(item);
		}
		
		SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		
		Gson gson =  new GsonBuilder().serializeNulls().create();
		
		editor.putString("newRecentIconList", gson.toJson(recentIconList));
		editor.commit();
		
	}
	
	/**
	 * Records the language the emoticon set was last parsed for; the emoticon getters compare it
	 * with the current language to decide whether to re-parse.
	 */
	public static void setEmoticonSetLanguage(Context context) {
		SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("EmoticonSetLanguage", Global.getISO3Language(context));
		editor.commit();
	}
	
	public static String getEmoticonSetLanguage(Context context) {
		SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		return preference.getString("EmoticonSetLanguage", null);
	}
	
	private static List<PackageInfo> emoticonGroupList = null;
	private static HashMap<String, Integer> emoticonPathHashMap;
	
	/**
	 * Re-parses when nothing has been parsed yet or the language has changed since. A null current
	 * language never forces a re-parse. The lock is the given context, so calls with different
	 * contexts do not exclude each other.
	 */
	public static List<PackageInfo> getEmoticonGroupList(Context context) {
		String currentLang =  Global.getISO3Language(context);
		if (emoticonGroupList == null || (currentLang != null && !currentLang.equals( getEmoticonSetLanguage(context) ) ) ) {
			synchronized (context) {
				parseEmoticonFromJson(context);
			}
		}
		
		return emoticonGroupList;
	}

	public static HashMap<String, Integer> getEmoticonPathHashMap(Context context) {
		String currentLang =  Global.getISO3Language(context);
		if (emoticonPathHashMap == null || (currentLang != null && !currentLang.equals( getEmoticonSetLanguage(context) ) ) ) {
			synchronized (context) {
				parseEmoticonFromJson(context);
			}
		}
		
		return emoticonPathHashMap;		
	}

	/**
	 * Emoticon keys in parse order, built alongside emoticonPathHashMap.
	 */
	private static ArrayList<String> revemoticons;

	/**
	 * Records the language first, then builds "/name/" keys mapping to drawable ids. Each drawable
	 * name is "menu_" plus the lowercased file name without ".png"; for example "Smile.PNG" gives
	 * "menu_smile". getIdentifier returns 0 when no such drawable exists. If parsing fails the
	 * list stays null, so getEmoticonGroupList retries, while the empty map already satisfies
	 * getEmoticonPathHashMap.
	 */
	private static void parseEmoticonFromJson(Context context) {
		setEmoticonSetLanguage(context);
		revemoticons = new ArrayList<String>();
		emoticonPathHashMap = new HashMap<String, Integer>();
		
		String json = context.getString(R.string.dontalk_default_emoticon);
		
		emoticonGroupList = null;
		
		Gson gson =  new Gson();
		
		try {
			emoticonGroupList = gson.fromJson(json, new TypeToken<List<PackageInfo>>() {}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (emoticonGroupList == null)
			return ;
		
		Iterator<PackageInfo> itPackage = emoticonGroupList.iterator();
		while(itPackage.hasNext()) {
			final PackageInfo thisPackage = itPackage.next();
			// Packages and items are tagged "100", the type getRecentIconList checks against this
			// map.
			thisPackage.setItemType("100");
			
			Iterator<PackageItemInfo> it = thisPackage.getItemList().iterator();
			while(it.hasNext()) {
				PackageItemInfo item = it.next();
				
				final String key = String.format("/%s/", item.getItemName().trim());
				
				String resourceName = "menu_" + item.getItemFileName().toLowerCase().replace(".png", "");
	
				item.setItemType("100");
				
				int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
				
				revemoticons.add(key);
				emoticonPathHashMap.put(key, resId);
			}
		}
	}
	
	/**
	 * Records the language the sticon set was parsed for, used by the sticon getters the same way
	 * as for emoticons.
	 */
	public static void setSticonSetLanguage(Context context) {
		SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("SticonSetLanguage", Global.getISO3Language(context));
		editor.commit();
	}
	
	public static String getSticonSetLanguage(Context context) {
		SharedPreferences preference = context.getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		return preference.getString("SticonSetLanguage", null);
	}	

	private static List<PackageInfo> sticonGroupList = null;
	private static HashMap<String, Integer> sticonPathHashMap = null;
	private static HashMap<String, String> deletedSticonPathHashMap = null;
	
	/**
	 * Same lazy, language-checked re-parse as the emoticon getters.
	 */
	public static List<PackageInfo> getSticonGroupList(Context context) {
		String currentLang =  Global.getISO3Language(context);
		if (sticonGroupList == null || (currentLang != null && !currentLang.equals( getSticonSetLanguage(context) ) ) ) {
			synchronized (context) {
				parseSticonFromJson(context);
			}
		}
		
		return sticonGroupList;
	}
	
	public static HashMap<String, Integer> getSticonPathHashMap(Context context) {
		String currentLang =  Global.getISO3Language(context);
		if (sticonPathHashMap == null || (currentLang != null && !currentLang.equals( getSticonSetLanguage(context) ) ) ) {
			synchronized (context) {
				parseSticonFromJson(context);
			}
		}
		
		return sticonPathHashMap;
	}
	
	/**
	 * Rebuilds under the same condition as getSticonPathHashMap and returns the deleted-set map
	 * filled by that parse.
	 */
	public static HashMap<String, String> getDeletedSticonPathHashMap(Context context) {
		String currentLang =  Global.getISO3Language(context);
		if (sticonPathHashMap == null || (currentLang != null && !currentLang.equals( getSticonSetLanguage(context) ) ) ) {
			synchronized (context) {
				parseSticonFromJson(context);
			}
		}
		
		return deletedSticonPathHashMap;
	}

	/**
	 * Uses the alternate sticon JSON when the current theme is 1, then maps item names to drawable
	 * ids. Each drawable name is the lowercased file name without ".png", with no prefix. Items of
	 * the deleted set also go into sticonPathHashMap, so recent entries naming them survive
	 * pruning in getRecentIconList.
	 */
	public static void parseSticonFromJson(Context context) {
		setSticonSetLanguage(context);
		sticonPathHashMap = new HashMap<String, Integer>();
		deletedSticonPathHashMap = new HashMap<String, String>();
		
		String json = null;
		if (DontalkTheme.getCurrentTheme() == 1)
			json = context.getString(R.string.dontalk_default_sticon_for_aka);
		else
			json = context.getString(R.string.dontalk_default_sticon);
		String deletedJson = context.getString(R.string.dontalk_deleted_sticon);
		
		sticonGroupList = null;
		List<PackageInfo> deletedSticonGroupList = null;
		Gson gson =  new GsonBuilder().serializeNulls().create();
		
		try {
			sticonGroupList = gson.fromJson(json, new TypeToken<List<PackageInfo>>() {}.getType());
			deletedSticonGroupList = gson.fromJson(deletedJson, new TypeToken<List<PackageInfo>>() {}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// When the main set fails to parse, the maps stay empty and the deleted set is not
		// processed.
		if (sticonGroupList == null)
			return ;
		
		Iterator<PackageInfo> itPackage = sticonGroupList.iterator();
		while(itPackage.hasNext()) {
			final PackageInfo thisPackage = itPackage.next();
			thisPackage.setItemType("101");
			
			Iterator<PackageItemInfo> it = thisPackage.getItemList().iterator();
			while(it.hasNext()) {
				PackageItemInfo item = it.next();
				item.setItemType("101");
				
				String resourceName = item.getItemFileName().toLowerCase().replace(".png", "");
				int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
				sticonPathHashMap.put(item.getItemName(), resId);
			}
		}
		
		itPackage = deletedSticonGroupList.iterator();
		while(itPackage.hasNext()) {
			final PackageInfo thisPackage = itPackage.next();
			thisPackage.setItemType("101");
			
			Iterator<PackageItemInfo> it = thisPackage.getItemList().iterator();
			while(it.hasNext()) {
				PackageItemInfo item = it.next();
				item.setItemType("101");
				
				String resourceName = item.getItemFileName().toLowerCase().replace(".png", "");
				int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
				sticonPathHashMap.put(item.getItemName(), resId);
			}
		}
	}

	private static List<PackageInfo> aniconGroupList;

	/**
	 * Parsed only once, with no language check, unlike the emoticon and sticon sets.
	 */
	public static List<PackageInfo> getAniconGroupList(Context context) {
		if (aniconGroupList == null) {
			parseAniconFromJson(context);
		}
		
		return aniconGroupList;
	}

	private static HashMap<String, PackageItemInfo> aniconPathHashMap;
	
	/**
	 * Maps each anicon item id to its info, tags it "102" and copies the item's asset file into
	 * the files directory.
	 */
	public static void parseAniconFromJson(Context context) {
		aniconPathHashMap = new HashMap<String, PackageItemInfo>();
		String json = context.getString(R.string.dontalk_default_anicon);
		
		aniconGroupList = null;
		Gson gson =  new GsonBuilder().serializeNulls().create();
		
		try {
			aniconGroupList = gson.fromJson(json, new TypeToken<List<PackageInfo>>() {}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (aniconGroupList == null)
			return ;
		
		Iterator<PackageInfo> itPackage = aniconGroupList.iterator();
		while(itPackage.hasNext()) {
			final PackageInfo thisPackage = itPackage.next();
			thisPackage.setItemType("102");
			
			Iterator<PackageItemInfo> it = thisPackage.getItemList().iterator();
			while(it.hasNext()) {
				PackageItemInfo item = it.next();
				
				item.setItemType("102");
				
				// Keyed by item id, which is what getRecentIconList and getDefaultAniconItemInfo
				// look up.
				aniconPathHashMap.put(item.getItemId(), item);
				
				loadAniconFormAssets(context, item.getItemFileName());
			}
		}
	}
	
	/**
	 * Returns null until the anicon set has been parsed.
	 */
	public PackageItemInfo getDefaultAniconItemInfo(String key) {
		if (aniconPathHashMap == null)
			return null;
		return aniconPathHashMap.get(key);
	}
	
	/**
	 * Copies a bundled asset to getDefaultAniconFilePath only when that file does not exist yet,
	 * so an existing copy is never overwritten. A missing asset is logged and skipped.
	 */
	public static void loadAniconFormAssets(Context context, String fileid) {
		AssetManager am = context.getAssets();
		InputStream istr;
		try {
			istr = am.open(fileid);
			File file = new File(inst().getDefaultAniconFilePath(context, fileid));
			if (file.exists() == false) {
				Utils.createFileFromInputStream(istr, file.getAbsolutePath());
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}		
	
	/**
	 * Used as the IV length for AES, whose block size is 16 bytes.
	 */
	public static final int KEY_BYTE_LENGTH = 16;
	
	/**
	 * The key string's UTF-8 bytes are used directly as the AES key, so they must be 16, 24 or 32
	 * bytes long or init throws. With NoPadding the file length must be a multiple of 16, and the
	 * decrypted bytes are returned as they are, including any trailing bytes in the last block.
	 * Returns null for a missing file, though only after the cipher has been set up.
	 */
	public static byte[] decryptFromFile(String key, String filepath) throws Exception {
		Log.e(TAG, "decrypt()");
		
		byte[] rawKey = key.getBytes("utf-8");
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");

		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		// 0 으로 채운 IV
		byte[] iv = new byte[KEY_BYTE_LENGTH];
		
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));

		File file = new File(filepath);
		
		if (!file.exists()) {
			return null;
		}
		
		FileInputStream fis = new FileInputStream(filepath);
		CipherInputStream cis = new CipherInputStream(fis, cipher);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		int block = 4096;
		byte[] d = new byte[block];
		int b;

		// Reads in 4 KB chunks until end of stream, collecting everything in memory before
		// returning it.
		while ((b = cis.read(d, 0, d.length)) != -1) {
			bos.write(d, 0, b);
		}

		fis.close();
		bos.flush();
		return bos.toByteArray();
	}	

}
