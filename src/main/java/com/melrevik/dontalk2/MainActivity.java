/*
 * Acts as the app's entry trampoline: it first checks required permissions, then reads the
 * launching intent and forwards the user elsewhere, usually to MainMenuActivity, before finishing
 * itself. The path is onCreate to checkRequiredPermissions, then either a permission popup with a
 * runtime request or a trip to system settings, or checkIntent directly;
 * onRequestPermissionsResult and onActivityResult loop back into checkRequiredPermissions until
 * checkIntent is reached. checkIntent branches on the intent action: VIEW deep links (with
 * processMoveTo for moveTo links), single and multiple shares, and service-defined room, file and
 * file-box actions. Branches that must wait show the intro layout through setContentlayout and
 * leave through startActivityAfterDelay or a parsing callback.
 */
package com.melrevik.dontalk2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.melrevik.dontalk2.chatmanage.ChatRoomActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.file.FileInfoManager;
import com.melrevik.dontalk2.file.FileNotification;
import com.melrevik.dontalk2.fragments.ChattingFragment;
import com.melrevik.dontalk2.pcmanage.PCManageActivity;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.store.EmoticonPackageDownloadActivity;
import com.melrevik.dontalk2.tools.CustomProgressBar;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.permission.PermissionData;
import com.melrevik.permission.PermissionDialog;
import com.melrevik.permission.PermissionManager;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity {
	/**
	 * Position codes are matched by string equality in processMoveTo against the moveTo query
	 * parameter, so a link such as moveTo=14 selects the chat room branch.
	 */
	public static final String MOVETO_POSITION_STORE = "1";
	public static final String MOVETO_POSITION_POINT = "2";
	public static final String MOVETO_POSITION_GALLERY = "4";
	public static final String MOVETO_POSITION_NOTICE = "5";
	public static final String MOVETO_POSITION_HELP = "6";
	public static final String MOVETO_POSITION_GAME = "7";
	public static final String MOVETO_POSITION_FRIEND_ADD = "8";
	public static final String MOVETO_POSITION_MYACCOUNT = "9";
	public static final String MOVETO_POSITION_BROWSER = "10";
	public static final String MOVETO_POSITION_WEBVIEW = "11";
	public static final String MOVETO_POSITION_PACKAGE_INSTALL = "12";
	public static final String MOVETO_POSITION_ETICKET_DETAIL = "13";
	public static final String MOVETO_POSITION_CHATROOM_ENTER = "14";
	public static final String MOVETO_POSITION_CUSTOM_CONFIRM = "15";
	public static final String MOVETO_POSITION_CUSTOM_ALERT = "16";
	public static final String MOVETO_POSITION_CUSTOM_TOAST = "17";
	public static final String MOVETO_POSITION_MAIN_PAGE = "18";
	public static final String MOVETO_POSITION_SETTINGS = "19";
	public static final String MOVETO_POSITION_PC_MANAGEMENT = "20";
	public static final String MOVETO_POSITION_FILE_BOX = "21";

	public static final String MOVETO_POSITION_GAME_AUTH = "1000";
	public static final String MOVETO_POSITION_GAME_SIGNUP = "1001";

	/**
	 * Query parameter names read from a VIEW deep link in checkIntent; SCHEME_ACTION_CALLBACK_DATA
	 * is also reused as the extra key on the callback intent.
	 */
	public static String SCHEME_ACTION_ACTIVITY = "activity";
	public static String SCHEME_ACTION_BROWSERABLE_URL = "browsableUrl";
	public static String SCHEME_ACTION_CALLBACK = "callback";
	public static String SCHEME_ACTION_CALLBACK_DATA = "CallbackData";

	/**
	 * Also read back as an extra name, because checkIntent copies every query pair into extras
	 * under its own name before processMoveTo runs.
	 */
	public static String SCHEME_ACTION_MOVETO = "moveTo";
	public static String SCHEME_ACTION_MOVETO_KEY_PACKAGE_ID = "packageId";
	public static String SCHEME_ACTION_MOVETO_KEY_ETICKET_ID = "eTicketId";
	public static String SCHEME_ACTION_MOVETO_KEY_ROOM_IDX = "roomIdx";

	public static final String SCHEME_URL = "dontalk://details?";

	/**
	 * Enforced in the SEND_MULTIPLE branch: sharing 21 images shows a limit toast and finishes
	 * without forwarding any of them.
	 */
	public static final int MULTI_IMAGE_SHARE_MAX_COUNT = 20;
	/**
	 * Created with the activity, so its posted runnables (the delayed start and the delayed finish
	 * in onPause) run on the main thread.
	 */
	Handler mHandler = new Handler();

	/**
	 * Delay in milliseconds, passed to postDelayed, for the intro screen on a plain launch;
	 * deep-link actions use 500 instead.
	 */
	private static final int DELAY_TIME = 1000;
	private String TAG = "MainActivity";

	/**
	 * Stays null until setContentlayout runs, so every branch that shows it calls setContentlayout
	 * first.
	 */
	CustomProgressBar progressBar = null;
	/**
	 * Set by finish() and read by onPause to schedule a second finish.
	 */
	boolean mFinished = false;
	/**
	 * Key into the private "dontalk" preferences; once true, startActivityAfterDelay skips the
	 * warning dialog.
	 */
	public final String AKA_NETWORK_WARNNING_NO_MORE_CHECKED = "aka_network_warnning";

	@Override
	public void finish() {
		// Set before super.finish() so an onPause triggered by the finish already sees the flag.
		mFinished = true;
		super.finish();
		if (!Utils.hasHoneycomb())
	    {
	        // fade transition on pre-Honeycomb devices
	        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// No layout is set here; the intro layout appears only on branches that wait, so immediate
		// forwards show nothing.
		Utils.updateStatusBarColor(this, getWindow());

		// Runs on every creation; intent dispatch only happens once this reaches checkIntent.
		checkRequiredPermissions();
	}


	private static final int PERMISSION_REQUEST = 10001;
	private static final int PERMISSION_SETTING_REQUEST = 10002;
	private void checkRequiredPermissions() {
		// A null or empty result means every required permission is held, and control goes
		// straight to checkIntent.
		final ArrayList<PermissionData.PERMISSION> notAcceptList = PermissionManager.inst().checkRequiredPermissions(this);

		if(notAcceptList != null && notAcceptList.size() > 0) {
			// Copied so selective permissions can be added to the popup without changing
			// notAcceptList, which is the only list actually requested.
			final ArrayList<PermissionData.PERMISSION> pendingList = new ArrayList<PermissionData.PERMISSION>(notAcceptList);

			// Only on the first showing, recorded through setShownRequiredNoticePopup, are
			// selective permissions appended for display; later popups list just the missing
			// required ones.
			if(!PermissionManager.inst().isShownRequiredNoticePopup(this)) {
				PermissionManager.inst().setShownRequiredNoticePopup(this);

				ArrayList<PermissionData.PERMISSION> additionalList = PermissionManager.inst().getPermissionLIstByType(PermissionData.PERMISSION_TYPE.TYPE_SELECTIVE_PERMISSION);
				if(additionalList != null) {
					for(PermissionData.PERMISSION permission : additionalList) {
						pendingList.add(permission);
					}
				}
			}
			
			// The popup's three outcomes: OK requests or accepts permissions, cancel ends the
			// activity without launching anything, and settings opens the system page.
			PermissionManager.inst().showPermissionNoticePopup(this, 0, pendingList, new PermissionDialog.IOnPermissionDialogCallback() {
				
				@Override
				public void onOk(PermissionDialog permissionDialog) {
					if(permissionDialog != null) {
						permissionDialog.dismiss();
					}
					
					// On newer platforms the missing permissions are requested at runtime and the
					// answer arrives in onRequestPermissionsResult; on older ones the agreement is
					// stored and dispatch proceeds at once.
					if(PermissionManager.isMashmallow()) {
						PermissionManager.inst().requestPermission(MainActivity.this, notAcceptList, PERMISSION_REQUEST);
					} else {
						PermissionManager.inst().setAgreeForMashmallowUner(MainActivity.this);
						checkIntent();
					}
				}
				
				@Override
				public void onCancel(PermissionDialog permissionDialog) {
					if(permissionDialog != null) {
						permissionDialog.dismiss();
					}
					
					finish();
				}

				@Override
				public void onMoveToSetting(PermissionDialog permissionDialog) {
					if(permissionDialog != null) {
						permissionDialog.dismiss();
					}

					// Opens this app's details page in system settings; returning fires
					// onActivityResult with PERMISSION_SETTING_REQUEST, which re-runs the check.
					Intent appIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
					appIntent.addCategory(Intent.CATEGORY_DEFAULT);
					appIntent.setData(Uri.parse("package:" + getPackageName()));
					appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					appIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivityForResult(appIntent, PERMISSION_SETTING_REQUEST);
				}
			});
		} else {
			checkIntent();
		}
	}
	
	/**
	 * Dispatches on the intent action; each recognised branch returns after starting, scheduling
	 * or finishing, and only other actions (including a null action) fall through to the
	 * running-task check at the end.
	 */
	private void checkIntent() {
		Intent checkIntent = getIntent();
		Uri uri = checkIntent.getData();
		int flags = checkIntent.getFlags();
		// A launch from recents replays the old intent, so its action is cleared to stop a stale
		// deep link or share from running again; the launch then takes the running-task path.
		if ((flags&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			checkIntent.setAction(null);
		} 
		
		Log.e(TAG, "onCreate(), action is " + checkIntent.getAction());
		if (Intent.ACTION_VIEW.equals(checkIntent.getAction())) {
			// Deep-link parameters are tried in a fixed order: activity, browsableUrl, moveTo,
			// action, and otherwise a plain main-menu launch; the first one present wins.
			String activityUrl = uri.getQueryParameter(SCHEME_ACTION_ACTIVITY);
			if (activityUrl != null) {
				Intent starterActivityIntent = new Intent();
				// setClassName with a Context resolves the class name within this app's package,
				// so the parameter names a class, not a package plus class.
				starterActivityIntent.setClassName(MainActivity.this, activityUrl);
				starterActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				// The optional callback target is nested as EXTRA_INTENT; e.g.
				// activity=A&callback=B&CallbackData=x starts A carrying an intent for B with
				// extra CallbackData=x.
				String callbackUrl = uri.getQueryParameter(SCHEME_ACTION_CALLBACK);
				if (callbackUrl != null) {
					Intent callbackIntent = new Intent();
					callbackIntent.setClassName(MainActivity.this, callbackUrl);
					callbackIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
					String data = uri.getQueryParameter(SCHEME_ACTION_CALLBACK_DATA);
					if (data != null) {
						callbackIntent.putExtra(SCHEME_ACTION_CALLBACK_DATA, data);
					}
					starterActivityIntent.putExtra(Intent.EXTRA_INTENT, callbackIntent);
				}
				
				startActivity(starterActivityIntent);
				finish();
				
				return;
			}
			
			String sBrowserableUri = uri.getQueryParameter(SCHEME_ACTION_BROWSERABLE_URL);
			// An empty browsableUrl is treated like a missing one and falls on to the moveTo
			// check.
			if( sBrowserableUri != null && sBrowserableUri.length() > 0) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse(sBrowserableUri));
				startActivity(intent);
				finish();
				return;
			}
			
			String moveTo = uri.getQueryParameter(SCHEME_ACTION_MOVETO);
			if (moveTo != null) {
				Intent newIntent = new Intent(MainActivity.this, MainMenuActivity.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				try {
					// Every query pair becomes a string extra, so moveTo, url, message, packageId
					// and the rest reach processMoveTo; any URI syntax or parse error finishes
					// without launching anything.
					List<NameValuePair> params = URLEncodedUtils.parse(new URI(uri.toString()), "UTF-8");
					for (NameValuePair param : params) {
						newIntent.putExtra(param.getName(), param.getValue());
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					MainActivity.this.finish();
					return;
				}
				processMoveTo(newIntent);
				return;
			}
			
			String action = uri.getQueryParameter("action");
			if(action != null) {
				String urlScheme = null;
				// Only these send actions forward the full link as urlScheme; any other action
				// value still opens the main menu, but without it.
				if(action.equals("SendCombination") || action.equals("SendImage") || action.equals("SendMessage") || action.equals("SendProduct") || action.equals("SendExpandCombination")) {
					Uri intentUri = checkIntent.getData();
					urlScheme = intentUri != null ? intentUri.toString() :null ;
				}
				// The intro view is shown during the 500 ms wait or behind the warning dialog.
				setContentlayout();
				
				Intent newIntent = new Intent(MainActivity.this, MainMenuActivity.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (urlScheme != null) {
					newIntent.putExtra("urlScheme", urlScheme);
				}
				startActivityAfterDelay(newIntent, 500);
				return;
			} else {
				// A VIEW link with none of the known parameters opens the main menu immediately.
				Intent newIntent = new Intent(MainActivity.this, MainMenuActivity.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(newIntent);
				finish();
				return;
			}
			
			
			
        } else if (Intent.ACTION_SEND.equals(checkIntent.getAction())) {
        	try {
        		String sharedFileMimeType = checkIntent.getType();
            	HashMap<String, String> externalParams = new HashMap<String, String>();
            	// A share with no MIME type is checked for a data Uri instead, and only strings
            	// containing "dontalk" are forwarded as urlScheme; anything else just finishes.
            	if (sharedFileMimeType != null) {
                	if ("text/plain".equals(checkIntent.getType())) {
                		    // Plain text shares carry text in EXTRA_TEXT; when that is absent the
                		    // EXTRA_STREAM value is forwarded as a file share instead.
                		    if(checkIntent.getStringExtra(Intent.EXTRA_TEXT) == null) {
	        					Parcelable pathUri = checkIntent.getParcelableExtra(Intent.EXTRA_STREAM);
	        					externalParams.put("fileForExternalShare", ""+pathUri);
	        				} else {
	        					String shareTextMessage = checkIntent.getStringExtra(Intent.EXTRA_TEXT);
			                    externalParams.put("textForExternalShare", ""+shareTextMessage);
	        				}
                		
            		
        				DontalkService.launchMainMenuActivity(MainActivity.this, null, externalParams, 1);
        				finish();
                } else {
                	// Non-text shares are resolved through Utils.parsingSharedFileUri, and the
                	// activity stays up with the progress bar visible until onComplete finishes
                	// it.
                	setContentlayout();
                	
                	progressBar.setVisibility(View.VISIBLE);
                	
                	Parcelable pathUri = checkIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                	String sharedUri = "" + pathUri;
                	ArrayList<String> listOfFilePath = new ArrayList<String>();
                	listOfFilePath.add(sharedUri);
                	
                	final Context context = this;
                	final String type = sharedFileMimeType;
                	Utils.parsingSharedFileUri(this, sharedFileMimeType, listOfFilePath, new Utils.OnParsingSharedFileUriCallback() {
						
						@Override
						public void onComplete(ArrayList<String> arrayListOfSharedFile) {
							progressBar.setVisibility(View.GONE);
							
							// An empty or null result means the shared stream could not be
							// resolved, so the user gets a toast and nothing is forwarded.
							if (arrayListOfSharedFile == null || arrayListOfSharedFile.size() == 0) {
								Toast.makeText(context,
										context.getString(R.string.cannot_load_file),
										Toast.LENGTH_SHORT).show();
								MainActivity.this.finish();
								return;
							}
							
							HashMap<String, String> externalParams = new HashMap<String, String>();
							// Chosen by MIME prefix: images pass the whole resolved list as an
							// extra on an explicit intent, while video and other files forward
							// only the first resolved path.
							if(type.indexOf("image/") == 0) {
								Intent intent = new Intent(context, MainMenuActivity.class);
			    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    				intent.putExtra("imageForExternalShare", arrayListOfSharedFile);
			        			DontalkService.launchMainMenuActivity(context, intent, 1);
								
							} else if(type.indexOf("video/") == 0) {
							    externalParams.put("videoForExternalShare", arrayListOfSharedFile.get(0));
		        				DontalkService.launchMainMenuActivity(context, null, externalParams, 1);
		                		
							} else {
							    externalParams.put("fileForExternalShare", arrayListOfSharedFile.get(0));
		        				DontalkService.launchMainMenuActivity(context, null, externalParams, 1);
							}
            				MainActivity.this.finish();
						}
					});
                }
            } else {
            	Uri uri2 = checkIntent.getData();
            	if (uri2 != null) {
            		String urlScheme = uri2.toString();
            		if (urlScheme.indexOf("dontalk") > -1) {
            			externalParams.put("urlScheme", urlScheme);
                		DontalkService.launchMainMenuActivity(MainActivity.this, null, externalParams, 1);
                	} 
            	}
            	
            	finish();
            }
        	} catch (Exception e) {
        		e.printStackTrace();
        		finish();
        	}
        	return;
        	
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(checkIntent.getAction())) {
        	if (checkIntent != null) {
				
				String type = checkIntent.getType();
				if (type != null) {
					if(type.indexOf("image/") == 0) {
						ArrayList<Parcelable> imageUris = checkIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
						if (imageUris != null && imageUris.size() > 0) {
							if (imageUris.size() > MULTI_IMAGE_SHARE_MAX_COUNT) {
								Toast.makeText(MainActivity.this, 
		        						String.format(getString(R.string.dontalk_multiphoto_limlitchoice), MULTI_IMAGE_SHARE_MAX_COUNT), 
		        						Toast.LENGTH_SHORT).show();
								finish();
							} else {
								ArrayList<String> imageUriStrings = new ArrayList<String>();
								for (Parcelable imageUri : imageUris) {
									// Each item's MIME type is looked up on its own; items whose
									// type is null are skipped, and a single non-image item aborts
									// the whole share, e.g. two photos plus one video gives a
									// toast and finish.
									String mimetype = Utils.getMimeType(this, Uri.parse(imageUri.toString()));
									if (mimetype != null) {
										if (mimetype.contains("image")) {
											imageUriStrings.add(imageUri.toString());
										} else {
											Toast.makeText(MainActivity.this, 
							        						getString(R.string.dontalk_multi_image_cannot_contains_another_contents), 
							        						Toast.LENGTH_SHORT).show();
											finish();
											return;
										}
									}
								}
								
								// Only the items that passed the per-item check are resolved,
								// using the same progress and callback flow as the single share.
								if (imageUriStrings.size() > 0) {
									setContentlayout();
									
									progressBar.setVisibility(View.VISIBLE);
									
									final Context context = this;
		        					final String mimetype = type;
									ArrayList<String> listOfFilePath = imageUriStrings;
				                	Utils.parsingSharedFileUri(this, type, listOfFilePath, new Utils.OnParsingSharedFileUriCallback() {
										
										@Override
										public void onComplete(ArrayList<String> arrayListOfSharedFile) {
											progressBar.setVisibility(View.GONE);
											
											if (arrayListOfSharedFile == null || arrayListOfSharedFile.size() == 0) {
						    					Toast.makeText(context,
														context.getString(R.string.cannot_load_file),
														Toast.LENGTH_SHORT).show();
												MainActivity.this.finish();
												return;
											}
											
											HashMap<String, String> externalParams = new HashMap<String, String>();
											if(mimetype.indexOf("image/") == 0) {
												Intent intent = new Intent(context, MainMenuActivity.class);
							    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							    				intent.putExtra("imageForExternalShare", arrayListOfSharedFile);
							        			DontalkService.launchMainMenuActivity(context, intent, 1);
												
											} else if(mimetype.indexOf("video/") == 0) {
											    externalParams.put("videoForExternalShare", arrayListOfSharedFile.get(0));
						        				DontalkService.launchMainMenuActivity(context, null, externalParams, 1);
						                		
											} else {
											    externalParams.put("fileForExternalShare", arrayListOfSharedFile.get(0));
						        				DontalkService.launchMainMenuActivity(context, null, externalParams, 1);
											}
											
											MainActivity.this.finish();
										}
									});
								}
								
							}
						} 
					} else {
						Toast.makeText(MainActivity.this, 
        						getString(R.string.dontalk_multi_image_cannot_contains_another_contents), 
        						Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					Toast.makeText(MainActivity.this, 
    						getString(R.string.dontalk_multi_image_cannot_contains_another_contents), 
    						Toast.LENGTH_SHORT).show();
					finish();
				}
			}
        	return;
        	
		} else if (DontalkService.DONTALK_INTENT_ACTION_OPEN_ROOM.equals(checkIntent.getAction())) {
			String ridx = checkIntent.getStringExtra("roomidx");
			// A popup message activity held statically by the service is closed first, so it does
			// not stay above the room being opened.
			if (DontalkService.mPopupMessageActivity != null) {
				DontalkService.mPopupMessageActivity.finish();
				DontalkService.mPopupMessageActivity = null;
			}
			
			// A missing roomidx, or the value "0", means the notification is a file notification
			// rather than a chat room one.
			if (ridx != null && !ridx.equals("0")) {
				ChattingFragment.openRoomWithRoomIdx(this, ridx);
			} else {
				String notiMode = checkIntent.getStringExtra(FileNotification.NOTI_EXTRA_KEY_MODE);
				// The id defaults to 0 when absent and is used both to find the file notification
				// and to cancel the system notification.
				int notiId = checkIntent.getIntExtra(FileNotification.NOTI_EXTRA_KEY_ID, 0);
				
				FileNotification noti = FileInfoManager.inst().findNotification(notiMode, notiId);
				Log.e(TAG, "notiMode is " + notiMode);
				// When no matching file notification is found, the system notification with that
				// id is cancelled and the main menu opens.
				if (noti == null) {
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(notiId);
					DontalkService.launchMainMenuActivity(this, null, null, 1);
					finish();
					return;
				}

				// Upload notifications only close this activity; every other mode, including a
				// null one, also opens the main menu.
				if (notiMode == null || !notiMode.equals(FileNotification.NOTI_EXTRA_VALUE_UPLOAD)) {
					DontalkService.launchMainMenuActivity(this, null, null, 1);
				}
				
			}
			
			finish();

			
			return;
		} else if ( DontalkService.DONTALK_INTENT_ACTION_OPEN_FILE.equals(checkIntent.getAction())) {
			String fileID = checkIntent.getStringExtra(FileNotification.INTENT_KEY_FILE_ID);
			// With a file id the file is opened directly; without one the main menu is shown.
			if (fileID != null) {
				FileInfoManager.inst().openFile(this, fileID);
			} else {
				DontalkService.launchMainMenuActivity(this, null, null, 1);
			}
			
			finish();
			return;
		} else if ( DontalkService.DONTALK_INTENT_ACTION_OPEN_FILE_BOX.equals(checkIntent.getAction())) {
			String fileID = checkIntent.getStringExtra(FileNotification.INTENT_KEY_FILE_ID);
			// The file id is passed on even when null, and the main menu receives the file-box
			// action so it can handle it.
			HashMap<String,String> params = new HashMap<String,String>();
			params.put(FileNotification.INTENT_KEY_FILE_ID, fileID);
			DontalkService.launchMainMenuActivity(this, DontalkService.DONTALK_INTENT_ACTION_OPEN_FILE_BOX, params, 1);
			finish();
			return;
		}
		
		// Reached only for unrecognised actions such as a launcher start; getRunningTasks(1)
		// returns at most one task, so the loop sets both names from the current top task.
		String croot = null;
		String topActivityClassName = null;
		try {
	        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
	        for ( ActivityManager.RunningTaskInfo task : taskInfo ) {
		        topActivityClassName = task.topActivity.getClassName(); 
		        croot = task.baseActivity.getClassName();
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // the app is already running in the foreground task, nothing to launch
        if (croot != null && croot.contains(getPackageName()) && (croot.contains("MainMenuActivity") || croot.contains("ChatRoomActivity") || croot.contains("MyProfileFragmentActivity"))) {
        	finish();
        } else if (topActivityClassName != null && topActivityClassName.contains(getPackageName()) && (topActivityClassName.contains("MainMenuActivity") || topActivityClassName.contains("ChatRoomActivity") || topActivityClassName.contains("MyProfileFragmentActivity"))) {
        	finish();
        } else {
        	// A fresh start: show the intro layout and open the main menu after DELAY_TIME (1000
        	// ms) or after the warning dialog.
        	Intent newIntent = new Intent(this, MainMenuActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	startActivityAfterDelay(newIntent, DELAY_TIME);
        	setContentlayout();
        }
	}
	
	/**
	 * Starts the intent and finishes, either after a delay or, when the CONFIG_SUPPORT_CHINA_AKA
	 * flag is on and the user has not opted out, only after the user confirms a warning dialog.
	 */
	public void startActivityAfterDelay(final Intent intent, long delay) {
		if ( Global.CONFIG_SUPPORT_CHINA_AKA) {
			final SharedPreferences prefs = getSharedPreferences("dontalk", MODE_PRIVATE);
			boolean neverShowUserAgain = prefs.getBoolean(AKA_NETWORK_WARNNING_NO_MORE_CHECKED, false);
			if ( !neverShowUserAgain ) {
				final AKANetworkWarnningDialog dialog = new AKANetworkWarnningDialog(this);
				dialog.setOnAKANetworkWarnningListener(new AKANetworkWarnningDialog.IOnAKANetworkWarnningListener() {

					@Override
					public void onExitClicked() {
						// Exit sends the task to the background and finishes without starting the
						// target, so the app is left instead of continuing.
						moveTaskToBack(true);
						MyApplication.mainActivityFinished(getApplicationContext());
						finish();
					}

					@Override
					public void onConfirmed(boolean neverShowAgain) {
						// The opt-out is stored only when the user checks it; confirming also
						// starts the target at once, with no delay.
						if ( neverShowAgain ) {
							prefs.edit().putBoolean(AKA_NETWORK_WARNNING_NO_MORE_CHECKED, true).commit();
						}
						
						startActivity(intent);
						finish();
					}
				});

				// Non-cancelable, so the dialog can only be closed through its exit or confirm
				// choices.
				dialog.setCancelable(false);
				dialog.show();
				return;
			}
		}

		// Starting and then finishing in the same runnable keeps this intro screen off the back
		// stack.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				startActivity(intent);
				finish();
			}
		}, delay);
	}
	
	/**
	 * Locks portrait, inflates the intro view and binds the progress bar; it must run before any
	 * use of progressBar.
	 */
	void setContentlayout() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.dontalk_intro_view);
		progressBar =  (CustomProgressBar) findViewById(R.id.custom_progressbar);
	}

	@Override
    public void onPause(){
		super.onPause();
		// Only after finish() has been called is another finish posted 500 ms later.
		if ( mFinished ) {
			final Runnable finishRunnable = new Runnable() {
				public void run() {
					finish();
				}
			};
			mHandler.postDelayed(finishRunnable, 500);
		}
	}
	
	/**
	 * Opens the screen chosen by the moveTo extra; a user who is not logged in is sent to the main
	 * menu instead, whatever the position.
	 */
	private void processMoveTo(Intent intent) {
		if (UserInfoManager.inst().loginStatus != UserInfoManager.LoginStatus.LoginStatusLogin) {
			DontalkService.launchMainMenuActivity(MainActivity.this, null, null, 0);
			finish();
			return;
		}
		
		String position = intent.getStringExtra(SCHEME_ACTION_MOVETO);
		
    	// The web view positions differ only in the dontalk_webview_mode value: store 1, point 0,
    	// notice 14, help 15, and webview 8, which also needs url. Each forwards an optional
    	// title.
    	if (MOVETO_POSITION_STORE.equals(position)) {
    		Intent newIntent = new Intent(this, DontalkWebViewActivity.class);
    		newIntent.putExtra("dontalk_webview_mode", 1);
    		String actionBarTitle = intent.getStringExtra("dontalk_webview_init_title");
    		if (actionBarTitle != null) {
    			newIntent.putExtra("dontalk_webview_init_title", actionBarTitle);
    		}
			startActivity(newIntent);
			finish();
			return;
		} else if (MOVETO_POSITION_POINT.equals(position)) {
    		Intent newIntent = new Intent(this, DontalkWebViewActivity.class);
    		newIntent.putExtra("dontalk_webview_mode", 0);
    		String actionBarTitle = intent.getStringExtra("dontalk_webview_init_title");
    		if (actionBarTitle != null) {
    			newIntent.putExtra("dontalk_webview_init_title", actionBarTitle);
    		}
			startActivity(newIntent);
			finish();
			return;
		} else if (MOVETO_POSITION_GALLERY.equals(position)) {
    		Intent newIntent = new Intent(this, GalleryActivity.class);
    		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			startActivity(newIntent);
			finish();
			return;
		} else if (MOVETO_POSITION_NOTICE.equals(position)) {
    		Intent newIntent = new Intent(this, DontalkWebViewActivity.class);
    		newIntent.putExtra("dontalk_webview_mode", 14);
    		String actionBarTitle = intent.getStringExtra("dontalk_webview_init_title");
    		if (actionBarTitle != null) {
    			newIntent.putExtra("dontalk_webview_init_title", actionBarTitle);
    		}
			startActivity(newIntent);
			finish();
			return;
		} else if (MOVETO_POSITION_HELP.equals(position)) {
			Intent newIntent = new Intent(this, DontalkWebViewActivity.class);
    		newIntent.putExtra("dontalk_webview_mode", 15);
    		String actionBarTitle = intent.getStringExtra("dontalk_webview_init_title");
    		if (actionBarTitle != null) {
    			newIntent.putExtra("dontalk_webview_init_title", actionBarTitle);
    		}
			startActivity(newIntent);
			finish();
			return;
		} else if (MOVETO_POSITION_GAME.equals(position)) {
			
    		finish();
			return;
		} else if (MOVETO_POSITION_FRIEND_ADD.equals(position)) {
    		Intent newIntent = new Intent(this, FriendAddActivity.class);
    		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			startActivity(newIntent);
			finish();
			return;
		} else if (MOVETO_POSITION_MYACCOUNT.equals(position)) {
			Intent newIntent = new Intent(this, MyProfileFragmentActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			startActivity(newIntent);
			finish();
			return;
		} else if (MOVETO_POSITION_BROWSER.equals(position)) {
			// A null url ends the activity; otherwise the url is handed to an external VIEW
			// intent.
			String url = intent.getStringExtra("url");
			if (url == null) {
				finish();
				return;
			}
			
			Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(newIntent);
			finish();
			return;
		} else if (MOVETO_POSITION_WEBVIEW.equals(position)) {
			String url = intent.getStringExtra("url");
			if (url == null) {
				finish();
				return;
			}
			
			// The optional param is forwarded only when present.
			String param = intent.getStringExtra("param");
			Intent newIntent = new Intent(this, DontalkWebViewActivity.class);
			newIntent.putExtra("dontalk_webview_mode", 8);
			newIntent.putExtra("url", url);
			if (param != null) {
				newIntent.putExtra("param", param);
			}
			String actionBarTitle = intent.getStringExtra("dontalk_webview_init_title");
    		if (actionBarTitle != null) {
    			newIntent.putExtra("dontalk_webview_init_title", actionBarTitle);
    		}
			startActivity(newIntent);
			finish();
			return;
		} else if (MOVETO_POSITION_PACKAGE_INSTALL.equals(position)) {
			// The incoming intent is reused with setClass, so all query extras and the CLEAR_TOP
			// and SINGLE_TOP flags reach the target; a missing id just finishes.
			String packageId = intent.getStringExtra(SCHEME_ACTION_MOVETO_KEY_PACKAGE_ID);
			if (packageId != null) {
				intent.setClass(this, EmoticonPackageDownloadActivity.class);
				startActivity(intent);
			}
			
			finish();
			return;	
		} else if (MOVETO_POSITION_ETICKET_DETAIL.equals(position)) {
			// Same reuse as the package branch: the eTicketId must be present, or the activity
			// only finishes.
			String eTicketId = intent.getStringExtra(SCHEME_ACTION_MOVETO_KEY_ETICKET_ID);
			if (eTicketId != null) {
				intent.setClass(this, ETicketDetailActivity.class);
				startActivity(intent);
			}
			
			finish();
			return;	
		} else if (MOVETO_POSITION_CHATROOM_ENTER.equals(position)) {
			String ridx = intent.getStringExtra(SCHEME_ACTION_MOVETO_KEY_ROOM_IDX);
			if (ridx == null) {
				finish();
				return;	
			}
			
			// Room info loads through a listener, so this branch returns at once and the listener
			// finishes the activity; the application context is used for the toasts and the new
			// activity.
			final Context context = getApplicationContext();
			ChatRoomsManager.inst(context).reqGetRoomInfoWithId(context, ridx, new ChatRoomsManager.OnRoomInfoLoadListener() {
				
				@Override
				public void onRoomInfoLoaded(RoomInfo roomInfo, boolean result) {
					if(result) {
						ArrayList<String> usersidxFromName = roomInfo.getUsersidxFromName();
						boolean isJoin = false;
						String useridx = UserInfoManager.inst().getMyUserInfo().useridx();
						// The room opens only when the logged-in user's idx appears in the room's
						// user list; otherwise the not-created toast is shown.
						for(String idx : usersidxFromName) {
							if(idx != null && idx.equals(useridx)) {
								isJoin = true;
								break;
							}
						}

						if(isJoin) {
							// The previous chat room is closed and the room's users are passed to
							// reqRemoveNewFriend before ChatRoomActivity starts.
							ChattingFragment.closeOldChatRoom(context);

							ArrayList<String> idxs = roomInfo.getUsersidxFromName();
							UserInfoManager.inst().reqRemoveNewFriend(context, idxs, null);

							Log.e(TAG, "openRoomWithRoomInfo(), start ChatRoomActivity !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
							Intent intent = new Intent(context, ChatRoomActivity.class);
							intent.putExtra("roomidx", roomInfo.getRoomIdx());
							intent.putExtra("mayLockScreen", false);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);		
						} else {
					    	Toast.makeText(context, context.getResources().getString(R.string.chats_room_nocreated), 
					    			Toast.LENGTH_LONG).show();
						}
						finish();
					} else {
				    	Toast.makeText(context, context.getResources().getString(R.string.chats_room_nocreated), 
				    			Toast.LENGTH_LONG).show();
						finish();
					}
				}
			});
			return;	
		} else if (MOVETO_POSITION_CUSTOM_CONFIRM.equals(position)) {
			String message = intent.getStringExtra("message");
			String actionUrl = intent.getStringExtra("actionUrl");
			// Confirm needs both message and actionUrl, and alert needs message; the whole
			// incoming intent, with its extras, is forwarded.
			if (message != null && actionUrl != null) {
				intent.setClass(this, CustomConfirmActivity.class);
				startActivity(intent);
			}
			
			finish();
			return;	
		} else if (MOVETO_POSITION_CUSTOM_ALERT.equals(position)) {
			String message = intent.getStringExtra("message");
			if (message != null) {
				intent.setClass(this, CustomAlertActivity.class);
				startActivity(intent);
			}
			
			finish();
			return;	
		} else if (MOVETO_POSITION_CUSTOM_TOAST.equals(position)) {
			String message = intent.getStringExtra("message");
			// The duration defaults to 0, the value of Toast.LENGTH_SHORT.
			int duration = intent.getIntExtra("duration", 0);
			if (message != null) {
		    	Toast.makeText(this, message, duration).show();
			}
			
			finish();
			return;	
		} else if (MOVETO_POSITION_MAIN_PAGE.equals(position)) {
    		// The main-page position only closes this activity.
    		finish();
    		return;
		} else if (MOVETO_POSITION_SETTINGS.equals(position)) {
    		Intent newIntent = new Intent(this, SettingActivity.class);
			startActivity(newIntent);
			finish();
			return;
		} else if(MOVETO_POSITION_PC_MANAGEMENT.equals(position)) {
			startActivity(new Intent(this, PCManageActivity.class));
			finish();
			return;
		} else if(MOVETO_POSITION_FILE_BOX.equals(position)) {
			startActivity(new Intent(this, DontalkFileBoxActivity.class));
			finish();
			return;
		}
        // Positions that match no branch reach here without starting anything.
        return;
	}
	


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == PERMISSION_REQUEST) {
			// A result counts as granted when it is 0, the value of PERMISSION_GRANTED; empty
			// permission arrays leave isAllGranted true, so dispatch continues.
			boolean isAllGranted = true;
			if (permissions != null && permissions.length > 0) {
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults != null && grantResults.length > i) {
						if (grantResults[i] != 0) {
							isAllGranted = false;
							break;
						}
					}
				}
			}

			if (isAllGranted) {

				checkIntent();
			} else {
				// Any denial repeats the check, which shows the popup again, so the loop ends only
				// when all are granted, the user cancels, or the user goes to settings.
				checkRequiredPermissions();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every return from the settings page re-checks the permissions, whatever resultCode says.
		if (requestCode == PERMISSION_SETTING_REQUEST) {
			checkRequiredPermissions();
		}
	}

	@Override
	public void onBackPressed() {
		// back is ignored on the intro screen
	}


}
