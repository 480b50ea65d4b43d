/*
 * Runs the settings screen for one chat room, where the user can rename it, change or reset its
 * background, export its chats, import a matching recovery file, delete its messages or leave it.
 * Room data and every server or file job go through the ChatRoomsManager singleton. Sub-activities
 * return through onActivityResult by request code. Crop and preview fragments are added over
 * android.R.id.content. The mDestroyed flag is shared by the click handlers and the asynchronous
 * callbacks, and the caller learns of changes through result codes 1000 (leave) and 1001
 * (background changed).
 */
package com.melrevik.dontalk2.chatmanage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.BaseFragmentActivity;
import com.melrevik.dontalk2.ChatroomBackgroundSelectActivity;
import com.melrevik.dontalk2.CropImageFragment;
import com.melrevik.dontalk2.CropImageView;
import com.melrevik.dontalk2.DontalkSimpleTextEditActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.ProfileSlidingActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.fragments.ChatroomBackgroundConfirmFragment;
import com.melrevik.dontalk2.popupfragments.CustomProgressDialog;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.ImageUtils;
import com.melrevik.dontalk2.tools.ListMenuItemView;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.network.RequestManager;
import com.melrevik.permission.PermissionData;
import com.melrevik.permission.PermissionListener;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row clicks go through the single onClick below, except the Restore row, which gets its own
 * listener from updateImportMenu.
 */
public class ChatRoomSettingsActivity extends BaseFragmentActivity implements View.OnClickListener
{
	/**
	 * Tag used for the Log calls in exportDone and in the import flow.
	 */
	private final String TAG = "ChatRoomSettingsActivity";
	
	/**
	 * Request codes for the gallery pick and the camera capture; onActivityResult sends both into
	 * moveToCropFragment. The other request codes (1720 title edit, 1502 colour or pattern screen,
	 * 21 sharing) are written as literals.
	 */
	private static final int PICK_FROM_ALBUM_FOR_BACKGROUND = 5000;
	private static final int PICK_FROM_PHOTO_FOR_BACKGROUND = 5001;
	
	/**
	 * Set in onDestroy and checked by click handlers and asynchronous callbacks, so that late
	 * dialogs and server replies do not touch a destroyed screen.
	 */
	boolean mDestroyed = false;
	
	/**
	 * Room index read from the "roomidx" extra; it keys the room lookup, the preference names, the
	 * background file paths and recovery file matching.
	 */
	String roomIdx;
	RoomInfo roomInfo;
	/**
	 * Shared spinner shown while the rename request and the request after an import are running.
	 */
	View mProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dontalk_chatroom_settings);
		
		// Without a room index or a known room the method stops here: the layout shows, but no row
		// has a listener and updateImportMenu never runs.
		roomIdx = getIntent().getStringExtra("roomidx");
		if(roomIdx == null) {
			return;
		}
		
		roomInfo = ChatRoomsManager.inst(this).getRoomInfo(roomIdx);
		if(roomInfo == null) {
			return;
		}
		
		mProgressBar = findViewById(R.id.custom_progressbar);
		
		((TextView)findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_chatroom_right_menu_settings));
		
		View v = findViewById(R.id.view_dontalk_title_bar_back);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		ListMenuItemView view = (ListMenuItemView) findViewById(R.id.ll_dontalk_chatroom_settings_roomname);
		view.setOnClickListener(this);
		view.setSubTitle(getString(R.string.dontalk_chatroom_settings_roomname));
		// The same 30 is passed as "max" to the title editor in changeRoomTitle.
		view.setMessage(ChatRoomsManager.inst(this).roomtitleForRoominfo(this, roomInfo), 30);
		view.setArrowVisibility(View.VISIBLE);
		
		view = (ListMenuItemView) findViewById(R.id.ll_dontalk_chatroom_settings_background);
		view.setOnClickListener(this);
		view.setMessage(getString(R.string.dontalk_chatroom_settings_background));
		view.setArrowVisibility(View.VISIBLE);
		
		view = (ListMenuItemView) findViewById(R.id.ll_dontalk_chatroom_settings_save);
		view.setOnClickListener(this);
		view.setMessage(getString(R.string.chatting_export));
		
		// The Restore row gets no listener here; updateImportMenu shows it and attaches one only
		// when a matching recovery file exists.
		view = (ListMenuItemView) findViewById(R.id.ll_dontalk_chatroom_settings_restore);
		view.setMessage(getString(R.string.chatting_import));
		
		view = (ListMenuItemView) findViewById(R.id.ll_dontalk_chatroom_settings_delete);
		view.setOnClickListener(this);
		view.setMessage(getString(R.string.chatting_delete));
		
		findViewById(R.id.tv_dontalk_chatroom_settings_roomexit).setOnClickListener(this);
		
		// Runs last, once roomInfo is set, because the check reads the room type.
		updateImportMenu();
	}
	
	/**
	 * Hides the Restore row, then shows it again only when ExportTalk's export directory holds a
	 * file whose name starts with the recovery prefix and whose remaining name, passed through
	 * ExportTalk.encryption with the key from getExportFileEncryptKey(roomIdx), gives back
	 * roomIdx. Rooms of type 1 never get the row. It is called from onCreate and again after each
	 * export, so a newly written recovery file reveals the row.
	 */
	void updateImportMenu() {
		if(mDestroyed) {
			return;
		}
		
		View view = (ListMenuItemView) findViewById(R.id.ll_dontalk_chatroom_settings_restore);
		final String TMP_PREFIX = "dontalk2_chats_recovery_";
		
		// Hidden first so every refresh starts from the same state; each early return below leaves
		// the row hidden.
		view.setVisibility(View.GONE);
		if(roomInfo.getRoomType() == 1) {
			return;
		}
		
		File downloadDir = ExportTalk.getExportFileDir(this);
		if(downloadDir == null) {
			return;
		}
		
		File dontalkChatsFiles[] = downloadDir.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String filename) {
				if(filename.startsWith(TMP_PREFIX)) {
					return true;
				} else {
					return false;
				}
			}
		});
		
		// listFiles returns null when the path is not a readable directory.
		if(dontalkChatsFiles == null) {
			return;
		}
		
		for(final File recoveryFile : dontalkChatsFiles) {
			String fullpath = recoveryFile.getPath();
			int offset = -1;
			if( (offset = fullpath.lastIndexOf(TMP_PREFIX)) < 0 ) {
				return;
			}
			// Takes the part of the path after the last occurrence of the prefix, which is the
			// only part matched against the room.
			String msg = fullpath.substring(offset + TMP_PREFIX.length());
			// Comparing the decoded value with roomIdx ties a file to this room; files from other
			// rooms give a different value or null and are skipped.
			String targetIdx = ExportTalk.encryption(ExportTalk.getExportFileEncryptKey(roomIdx), msg);
			if(targetIdx != null && targetIdx.equals(roomIdx)) {
				view.setVisibility(View.VISIBLE);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(ChatRoomSettingsActivity.this);
						dialog.makeType6(
								getString(R.string.chatting_import_message),
								null,
								null,
								null,
								new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
									@Override
									public void onClick(View view) {
										if( dialog != null ) {
											dialog.dismiss();
										}
										importChat(ChatRoomSettingsActivity.this, roomIdx, recoveryFile);
									}
								});
						dialog.show();
					}
				});
				// The first matching file wins; its listener asks for confirmation and then
				// imports exactly that file.
				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		if(mDestroyed) {
			return;
		}
		
		// Clicks are dropped whenever Global.canClick() returns false.
		if(!Global.canClick()) {
			return;
		}
		
		int id = view.getId();
		if(id == R.id.ll_dontalk_chatroom_settings_roomname) {
			changeRoomTitle();
		} else if(id == R.id.ll_dontalk_chatroom_settings_background) {
			changeBackground();
		} else if(id == R.id.ll_dontalk_chatroom_settings_delete) {
			chatContentRemove();
		} else if(id == R.id.ll_dontalk_chatroom_settings_save) {
			clickChatExport();
		} else if(id == R.id.tv_dontalk_chatroom_settings_roomexit) {
			final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
			dialog.makeType6(
					getString(R.string.chatting_exit_confirm),
					null,
					null,
					null,
					new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
						@Override
						public void onClick(View view) {
							if(dialog != null) {
								dialog.dismiss();
							}
							// Result code 1000 tells the calling screen that the user confirmed
							// leaving the room; this screen itself only finishes.
							setResult(1000);
							finish();
						}
					});
			dialog.show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mDestroyed = true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled sub-activities leave every setting as it was.
		if(resultCode != RESULT_OK) {
			return;
		}
		
		// 1720 is the request code that changeRoomTitle uses; the edited text comes back in the
		// "result" extra.
		if(requestCode == 1720) {
			// room title change
			String newTitle = data.getStringExtra("result");
			
			mProgressBar.setVisibility(View.VISIBLE);
			ChatRoomsManager.inst(this).reqChangeRoomName(ChatRoomSettingsActivity.this, newTitle, roomIdx, new Global.BoolBlock() {
				@Override
				public void onResult(boolean result) {
					// The server reply can arrive after the screen has closed, so it is ignored
					// then.
					if(mDestroyed) {
						return;
					}
					
					mProgressBar.setVisibility(View.GONE);
					// On success the label is rebuilt from roomInfo through roomtitleForRoominfo.
					// An open chat room, if there is one, refreshes its own title too.
					if(result == true) {
						ListMenuItemView view = (ListMenuItemView) findViewById(R.id.ll_dontalk_chatroom_settings_roomname);
						view.setMessage(ChatRoomsManager.inst(ChatRoomSettingsActivity.this).roomtitleForRoominfo(ChatRoomSettingsActivity.this, roomInfo), 30);
						
						if(ChatRoomsManager.inst(ChatRoomSettingsActivity.this).curChatRoom == null) {
							return;
						}
						ChatRoomsManager.inst(ChatRoomSettingsActivity.this).curChatRoom.setRoomTitle();
					}
				}
			});
		} else if(requestCode == PICK_FROM_ALBUM_FOR_BACKGROUND) {
			Uri photoUri = data.getData();
			moveToCropFragment(photoUri);
		} else if (requestCode == PICK_FROM_PHOTO_FOR_BACKGROUND) {
			// A capture started with EXTRA_OUTPUT writes the photo to the given file instead of
			// returning it in the Intent, so the URI is built from CAMERAPATH and data is not
			// read.
			Uri photoUri = Uri.fromFile(new File(ProfileSlidingActivity.CAMERAPATH));
			moveToCropFragment(photoUri);
		} else if(requestCode == 1502) {
			setResult(1001);
		}
	}
	
	/**
	 * Opens the text editor filled with the current title, shows roomnameForList2 as the hint,
	 * limits input to 30 characters and sets "blank_prmit" to true; the answer returns under
	 * request code 1720.
	 */
	void changeRoomTitle() {
		String title = ChatRoomsManager.inst(this).roomtitleForRoominfo(this, roomInfo);
		String hint = ChatRoomsManager.inst(this).roomnameForList2(this, roomInfo);
		
		Intent intent = new Intent(this, DontalkSimpleTextEditActivity.class);
		intent.putExtra("title", R.string.room_title_change);
		intent.putExtra("edit_data", title);
		intent.putExtra("hint", hint);
		intent.putExtra("max", 30);
		intent.putExtra("blank_prmit", true);
		startActivityForResult(intent, 1720);
	}
	
	/**
	 * Shows a menu with album, camera and colour or pattern choices, plus a fourth item that
	 * restores the shared default background. That item is built only when the room has its own
	 * background, either the preference key made of roomIdx plus "_room_backgroundImage" or a
	 * background file reported by ChatRoomsManager. Otherwise that array slot is null.
	 */
	void changeBackground() {
		SharedPreferences pref = getSharedPreferences("dontalk", Context.MODE_PRIVATE);
		String backgroundPrefname = String.format("%s_room_backgroundImage", roomIdx);
		String backgroundFilename = String.format("%s_room_backgroundImage.jpg", roomIdx);
		File Backgroundfile = new File(Utils.getInternalDataDirPath(this), backgroundFilename);
		
		final DontalkCustomAlertDialog bgMenu = new DontalkCustomAlertDialog(this);
		
		CustomAlertLayoutBodyItem[] buttonItems = new CustomAlertLayoutBodyItem[]{
				new CustomAlertLayoutBodyItem(getString(R.string.photo_select), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
					@Override
					public void onClick(View view) {
						doTakeAlbumActionFoBackground();
						if( bgMenu != null )
							bgMenu.dismiss();
					}
				}),
				new CustomAlertLayoutBodyItem(getString(R.string.camera_select), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
					@Override
					public void onClick(View view) {
						doTakePhotoActionFoBackground();
						if( bgMenu != null )
							bgMenu.dismiss();
					}
				}),
				new CustomAlertLayoutBodyItem(getString(R.string.bg_color), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
					@Override
					public void onClick(View view) {
						if(roomInfo == null) {
							return;
						}
						
						Intent intent = new Intent(ChatRoomSettingsActivity.this, ChatroomBackgroundSelectActivity.class);
						intent.putExtra("roomIndex", roomIdx);
						intent.putExtra("title", ChatRoomSettingsActivity.this.getString(R.string.dontalk_right_menu_chatroom_background_settings));
						startActivityForResult(intent, 1502);
						if( bgMenu != null )
							bgMenu.dismiss();
					}
				}),
				pref.contains(backgroundPrefname) || ChatRoomsManager.inst(this).existChatroomBackgroundFile(this, roomIdx)
						? new CustomAlertLayoutBodyItem(getString(R.string.chatting_set_current_whole_background_setting), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
					@Override
					public void onClick(View view) {
						if( bgMenu != null )
							bgMenu.dismiss();
						
						// The reset preview first tries the default background image file shared
						// by all rooms.
						File file = new File(ChatRoomsManager.inst(ChatRoomSettingsActivity.this).getChatroomDefaultBackgroundFilePath(ChatRoomSettingsActivity.this));
						Bitmap bmImg = null;						
						
						String backgroundColor = null;
						BitmapDrawable backgroundDrawable = null;
						String backgroundTextColor = null;
						ChatRoomBackgroundItem backgroundItem = null;
						if(file.exists())
						{
							try {
								bmImg = ImageUtils.getBitmapFromFilePath(ChatRoomSettingsActivity.this, file.getAbsolutePath());
							} catch (Exception e) {
								bmImg = null;
							}
						} else {
							// Without that file the default comes from preferences. With no
							// "def_room_backgroundImage" key the first entry of the background
							// list is used, and if that list is empty or its first entry is null,
							// the default colour resource is used.
							SharedPreferences speakingPref = getSharedPreferences("dontalk", Context.MODE_PRIVATE);
							int bgImageIndex = 0;
							boolean setImage = false;
							if(speakingPref.contains("def_room_backgroundImage") == false) {
								List<ChatRoomBackgroundItem> list = ChatRoomBackground.inst(ChatRoomSettingsActivity.this).getBackgroundList();
								if(list != null && list.size() > 0) {
									backgroundItem = list.get(0);
									if(backgroundItem != null) {
										bgImageIndex = backgroundItem.getIndex();
										setImage = true;
									}
								} 
							}
							
							if(speakingPref.contains("def_room_backgroundImage") == false && !setImage) {
								// Integer.toHexString on an ARGB colour int gives eight hex digits
								// when alpha is nonzero; for example 0xFF336699 becomes
								// "#ff336699".
								backgroundColor = "#"+Integer.toHexString(getResources().getColor(R.color.dontalk_chatroom_default_background_color));
								
							} else {
								// The stored index is read only when the first-list-item fallback
								// did not set one; either way the item is then looked up in the
								// background hash.
								if(!setImage) {
									bgImageIndex = speakingPref.getInt("def_room_backgroundImage", 0);
								}
								HashMap<Integer, ChatRoomBackgroundItem> hash = ChatRoomBackground.inst(ChatRoomSettingsActivity.this).getBackgroundHash();
								if(hash.containsKey(bgImageIndex) == true)
								{
									backgroundItem = hash.get(bgImageIndex);
									backgroundTextColor = backgroundItem.getTextColor();
									// Type 0 items supply a colour string and type 1 items a theme
									// pattern drawable; a missing colour or resource returns with
									// no preview. An index that is absent from the hash falls back
									// to the default colour.
									if(backgroundItem.getType() == 0)
									{
										if(backgroundItem.getColor() == null)
											return;
										try
										{
											backgroundColor = backgroundItem.getColor();
										}
										catch (Exception e) {
											e.printStackTrace();
										}
									}
									else if(backgroundItem.getType() == 1)
									{
										if(backgroundItem.getResource() == null)
											return;
										try
										{
											backgroundDrawable = DontalkTheme.getThemeChatroomBackgroundPattern(ChatRoomSettingsActivity.this, backgroundItem.getResource());
										}
										catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								else
								{
									backgroundColor = "#"+Integer.toHexString(getResources().getColor(R.color.dontalk_chatroom_default_background_color));
								}
							}
						}
						
						// The preview opens only if a bitmap, colour or pattern was found; an
						// image file that fails to decode, with no colour set, leaves the tap with
						// no visible effect.
						if(bmImg != null || backgroundColor != null || backgroundDrawable != null){
							ChatroomBackgroundConfirmFragment Cropfragment = new ChatroomBackgroundConfirmFragment();
							if(bmImg != null) {
								Cropfragment.setImageBitmap(bmImg);
							}
							if(backgroundColor != null) {
								Cropfragment.setColorValue(backgroundColor);
							}
							if(backgroundDrawable != null) {
								Cropfragment.setDrawable(backgroundDrawable);
							}
							if(backgroundTextColor != null) {
								Cropfragment.setTextColor(backgroundTextColor);
							}
							if(backgroundItem != null) {
								Cropfragment.setChatroomBackgroundItem(backgroundItem);
							}
							Cropfragment.setOnChatroomBackgroundConfirm(new ChatroomBackgroundConfirmFragment.IOnChatroomBackgroundConfirm() {
								@Override
								public void onConfirm() {
									if(mDestroyed) {
										return;
									}
									// Confirming deletes this room's own background file and
									// removes its preference key, the two sources that enable the
									// reset item. An open chat room, if there is one, then redraws
									// its background.
									new File(ChatRoomsManager.inst(ChatRoomSettingsActivity.this).getChatroomBackgroundFilePath(ChatRoomSettingsActivity.this, roomIdx)).delete();
									SharedPreferences.Editor editor = getSharedPreferences("dontalk", Context.MODE_PRIVATE).edit();
									editor.remove(backgroundPrefname);
									editor.commit();
									
									Toast.makeText(ChatRoomSettingsActivity.this, getString(R.string.default_bg_setting), Toast.LENGTH_SHORT).show();
									
									if(ChatRoomsManager.inst(ChatRoomSettingsActivity.this).curChatRoom == null) {
										return;
									}
									ChatRoomsManager.inst(ChatRoomSettingsActivity.this).curChatRoom.setBackground();
								}
								
								@Override
								public void onCancel() {
									
								}
								
							});
							
							// commitAllowingStateLoss runs the transaction even after the activity
							// state was saved, and the "popup" back-stack entry lets Back close
							// the preview.
							getSupportFragmentManager().beginTransaction().add(android.R.id.content, Cropfragment)
																			.addToBackStack("popup")
																			.commitAllowingStateLoss();
						}
					}
				}) : null,
		};
		
		
		bgMenu.makeType3(buttonItems);
		bgMenu.show();
	}
	
	/**
	 * Gallery pick of any image type; the chosen URI arrives in onActivityResult under
	 * PICK_FROM_ALBUM_FOR_BACKGROUND.
	 */
	void doTakeAlbumActionFoBackground() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_FROM_ALBUM_FOR_BACKGROUND);
	}
	
	void doTakePhotoActionFoBackground() {
		// An old capture file is deleted first so the crop step only sees the photo from this
		// capture.
		final File f = new File(ProfileSlidingActivity.CAMERAPATH);
		if(f.exists() == true) {
			f.delete();
		}
		
		ArrayList<PermissionData.PERMISSION> pers = new ArrayList<PermissionData.PERMISSION>();
		pers.add(PermissionData.PERMISSION.CAMERA);
		
		// The camera opens only after checkSelectPermission grants camera access; cancel and deny
		// do nothing.
		checkSelectPermission(pers, new PermissionListener() {
			@Override
			public void onComplete() {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Global.getFileUriForExternal(ChatRoomSettingsActivity.this, intent, f));
				startActivityForResult(intent, PICK_FROM_PHOTO_FOR_BACKGROUND);
			}
			
			@Override
			public void onCancel() {
			}
			
			@Override
			public void onDeny() {
				
			}
		});
	}
	
	/**
	 * Adds a CropImageFragment over the content view that crops to the ratio from
	 * Global.getChattingRoomListViewRete. Its callback removes the cropper, then either reports an
	 * unreadable file or opens the confirmation preview with the cropped bitmap.
	 */
	void moveToCropFragment(Uri path) {
		final CropImageFragment Cropfragment = new CropImageFragment();
		Cropfragment.setMode(CropImageView.EDIT_MODE.CUSTOM);
		
		Cropfragment.setCustomRate(Global.getChattingRoomListViewRete(this));
		CropImageFragment.CropCallBack callback = new CropImageFragment.CropCallBack() {
			
			@Override
			public void callbackMethod(final Bitmap bitmap) {
				// The cropper is finished and popped before the preview is added, so the preview
				// replaces it instead of stacking on top of it.
				Cropfragment.finish();
				getSupportFragmentManager().popBackStack();
				
				if(bitmap == null) {
					DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(ChatRoomSettingsActivity.this);
					dialog.makeType5(getString(R.string.cannot_load_file), null, null);
					dialog.show();
				} else {
					ChatroomBackgroundConfirmFragment Cropfragment = new ChatroomBackgroundConfirmFragment();
					Cropfragment.setImageBitmap(bitmap);
					Cropfragment.setOnChatroomBackgroundConfirm(new ChatroomBackgroundConfirmFragment.IOnChatroomBackgroundConfirm() {
						
						@Override
						public void onConfirm() {
							try{
								// The bitmap is written to this room's background path; on any
								// exception a toast appears and the method stops, so the
								// preference key is left as it was.
								String backgroundFilename = ChatRoomsManager.inst(ChatRoomSettingsActivity.this).getChatroomBackgroundFilePath(ChatRoomSettingsActivity.this, roomIdx);
								File file = new File(backgroundFilename);
								ImageUtils.ProfileImageWriterBitmapNotRecycle(bitmap, file.getPath());
							} catch(Exception e){
								Toast.makeText(ChatRoomSettingsActivity.this, "error", Toast.LENGTH_SHORT).show();
								return;
							}
							
							// After a successful write, the per-room key is cleared; it is the
							// same key that the reset item in changeBackground removes.
							SharedPreferences.Editor editor = ChatRoomSettingsActivity.this.getSharedPreferences("dontalk", Context.MODE_PRIVATE).edit();
							editor.remove(String.format("%s_room_backgroundImage", roomIdx));
							editor.commit();
							
							Toast.makeText(ChatRoomSettingsActivity.this, getString(R.string.dontalk_chatroom_background_changed), Toast.LENGTH_SHORT).show();
							
							// 1001 tells the caller that the background changed.
							setResult(1001);
						}
						
						@Override
						public void onCancel() {
							
						}
						
					});
					
					getSupportFragmentManager()
									.beginTransaction()
									.add(android.R.id.content, Cropfragment)
									.addToBackStack("popup")
									.commitAllowingStateLoss();
				}
			}
			
			@Override
			public void onFinish() {
				// The CAMERAPATH file is removed whenever the cropper finishes, whether the image
				// came from the camera or from the gallery.
				File picFile = new File(ProfileSlidingActivity.CAMERAPATH);
				if(picFile.exists()) {
					picFile.delete();
				}
			}
		};
		Cropfragment.setLastFlow(true);
		Cropfragment.setCallBack(callback);
		Cropfragment.setPath(path);
		Cropfragment.setFilter(true);
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, Cropfragment)
														.addToBackStack("CropImageFragment")
														.commitAllowingStateLoss();
	}
	
	/**
	 * Asks for confirmation, then deletes every chat in the room through ChatRoomsManager. With a
	 * chat room open, its list reloads and it is told that all chats were removed, then the dialog
	 * closes and this screen finishes. With none open, the handler returns right after the delete.
	 */
	void chatContentRemove() {
		final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
		dialog.makeType6(
				getString(R.string.chatting_content_delete),
				null,
				null,
				null,
				new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
					@Override
					public void onClick(View view) {
						if(mDestroyed) {
							return;
						}
						
						ChatRoomsManager.inst(ChatRoomSettingsActivity.this).deleteAllChatInRoom(ChatRoomSettingsActivity.this, roomIdx);
						if(ChatRoomsManager.inst(ChatRoomSettingsActivity.this).curChatRoom == null) {
							return;
						}
						ChatRoomsManager.inst(ChatRoomSettingsActivity.this).curChatRoom.listReload(true);
						ChatRoomsManager.inst(ChatRoomSettingsActivity.this).curChatRoom.chatRemovedAll();
						
						if(dialog != null) {
							dialog.dismiss();
						}
						
						finish();
					}
				});
		dialog.show();
	}
	
	/**
	 * Collects the indexes of the other members, skipping your own index and empty entries; each
	 * is parsed with Integer.valueOf, so it must be a decimal integer string. More than one other
	 * member, or room type 1, goes straight to text export (option 2). Otherwise a menu offers
	 * recovery export (option 1), which asks first when a recovery file for this room already
	 * exists, or text export (option 2).
	 */
	void clickChatExport() {
		final ArrayList<Integer> chattingFriendsList = new ArrayList<Integer>();
		ArrayList<String> users = roomInfo.getUsersidxFromName();
		for(int i = 0; i < users.size(); i++) {
			// 대화 내에 자신을 제외한 유저들
			if(users.get(i).equals(UserInfoManager.inst().getMyUserInfo().useridx()) == false) {
				if(users.get(i) != null && users.get(i).length() > 0) {
					chattingFriendsList.add(Integer.valueOf(users.get(i)));
				}
			}
		}
		
		// Example: you plus two others gives a list of size 2, so the chats export straight to
		// text with no menu.
		if(chattingFriendsList.size() > 1 || roomInfo.getRoomType() == 1) {
			// 내보내기 옵션 없이 바로 txt 만듦
			exportChat(ChatRoomSettingsActivity.this, 2, chattingFriendsList);
			
		} else {
			final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
			dialog.makeType3(
					new CustomAlertLayoutBodyItem(
							getString(R.string.chatting_export_to_recovery),
							getString(R.string.chatting_export_to_recovery_sub),
							false,
							new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
								@Override
								public void onClick(View view) {
									if(dialog != null) {
										dialog.dismiss();
									}
									
									boolean fIsExportedBefore = false;
									// Uses the same prefix-and-decode match as updateImportMenu,
									// here only to warn that an earlier recovery export exists.
									File downloadDir = ExportTalk.getExportFileDir(ChatRoomSettingsActivity.this);
									if(downloadDir != null) {
										final String TMP_PREFIX = "dontalk2_chats_recovery_";
										File dontalkChatsFiles[] = downloadDir.listFiles(new FilenameFilter(){
											@Override
											public boolean accept(File dir, String filename) {
												if(filename.startsWith(TMP_PREFIX)) {
													return true;
												} else {
													return false;
												}
											}
										});
										if(dontalkChatsFiles != null) {
											int offset = -1;
											for(File importFile : dontalkChatsFiles) {
												String fullpath = importFile.getPath();
												if( (offset = fullpath.lastIndexOf(TMP_PREFIX)) >= 0 ) {
													String msg = fullpath.substring(offset + TMP_PREFIX.length());
													String targetIdx = ExportTalk.encryption(ExportTalk.getExportFileEncryptKey(roomIdx), msg);
													if(targetIdx != null && targetIdx.equals(roomIdx)) {
														fIsExportedBefore = true;
														break;
													}
												}
											}
										}
									}
									
									if(fIsExportedBefore) {
										final DontalkCustomAlertDialog dialog1 = new DontalkCustomAlertDialog(ChatRoomSettingsActivity.this);
										dialog1.makeType6(
												getString(R.string.dontalk_last_export_chat_exist),
												null,
												null,
												null,
												new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
													@Override
													public void onClick(View view) {
														if(mDestroyed) {
															return;
														}
														
														if(dialog1 != null) {
															dialog1.dismiss();
														}
														exportChat(ChatRoomSettingsActivity.this, 1, chattingFriendsList);
													}
												});
										dialog1.show();
									} else {
										exportChat(ChatRoomSettingsActivity.this, 1, chattingFriendsList);
									}
								}
							}),
					new CustomAlertLayoutBodyItem(
							getString(R.string.chatting_export_to_text),
							getString(R.string.chatting_export_to_text_sub),
							false,
							new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
								@Override
								public void onClick(View view) {
									if(dialog != null) {
										dialog.dismiss();
									}
									exportChat(ChatRoomSettingsActivity.this, 2, chattingFriendsList);
								}
							})
			);
			dialog.show();
		}
	}
	
	/**
	 * Shows a progress dialog that Back cannot dismiss; its cancel button calls cancelExport and
	 * closes it. startExport reports start, progress and finish through the callbacks, and the
	 * finish goes to exportDone.
	 */
	private void exportChat(final Context context, final int option, final ArrayList<Integer> chattingFriendsList) {
		final CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setMessage(context.getString(R.string.chatting_export));
		dialog.show();
		
		dialog.setCancelListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ChatRoomsManager.inst(context).cancelExport();
				dialog.dismiss();
			}
		});
		
		ChatRoomsManager.inst(this).startExport(context, roomIdx, 1, option, chattingFriendsList, new ExportTalk.ExportCallbacks(){
			int mProgressValue = 0;
			@Override
			public void onStart(int totalCount) {
				String message = null;
				
				mProgressValue = 0;
				message = String.format(context.getString(R.string.chatting_exporting), mProgressValue);
				dialog.setMessage(message);
			}

			@Override
			public void onProcess(int doneCount, int totalCount) {
				// Percentage by integer division: 37 done of 200 gives 3700 / 200 = 18. The dialog
				// updates only when the percentage rises, so repeated callbacks at the same
				// percent are skipped. totalCount must be above zero.
				int progressValue = (doneCount * 100) / totalCount;
				if( mProgressValue >= progressValue ) {
					return;
				}
				mProgressValue = progressValue;
				String message = null;
				
				message = String.format(context.getString(R.string.chatting_exporting), mProgressValue);
				dialog.setMessage(message);
				dialog.setProgress(progressValue);
			}

			@Override
			public void onFinish(final String filepath, final int result) {
				if(mDestroyed) {
					return;
				}
				
				dialog.dismiss();
				ChatRoomSettingsActivity.this.exportDone(context, filepath, result, chattingFriendsList);
			}
		});
	}
	
	/**
	 * Result 1 shows the saved path relative to external storage, with a button to send the file;
	 * 2 shows an error; 3 only refreshes the import menu and shows no dialog. Any other value
	 * shows a dialog with an empty message. Dismissing the dialog refreshes the import menu, so a
	 * new recovery file reveals Restore.
	 */
	public void exportDone(final Context context, final String filepath, final int result, ArrayList<Integer> chattingFriendsList) {
		final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(context);
		final String friends = getExportFriendName(context, chattingFriendsList);
		
		String messageText = "";
		Log.e(TAG, "exportDone(), result is " + result);
		if(result == 1) {
			// Trimming example: for external storage "/sdcard", of length 7, length is 8, and
			// "/sdcard/exports/a.txt" becomes "exports/a.txt". This expects filepath to lie under
			// that directory.
			int length = getExternalStorageDirectory(context).length() + 1;
			messageText = String.format(context.getString(R.string.chatting_export_done_msg), filepath.substring(length));
		} else if (result == 2) {
			messageText = String.format(context.getString(R.string.chatting_export_error));
		} else if (result == 3) {
			updateImportMenu();
			return;
		}
		
		if(result == 1) {
			dialog.makeType6(
					messageText,
					null,
					context.getString(R.string.ok),
					context.getString(R.string.dontalk_send),
					new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
						@Override
						public void onClick(View view) {
							// The send button shares the file; the dialog then closes and its
							// dismiss listener refreshes the import menu.
							sendExportChatsFileToEmail(context, friends, filepath);
							if(dialog != null) {
								dialog.dismiss();
							}
						}
					});
		} else {
			dialog.makeType5(
					messageText,
					null,
					null
					);
		}
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				updateImportMenu();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Returns the first member's name alone, or formatted with the number of remaining members; it
	 * returns an empty string when context is null or the list is empty. Example: three members
	 * give the first name with 2.
	 */
	String getExportFriendName(Context context, ArrayList<Integer> chattingFriendsList) {
		String name = "";
		
		if(context == null) {
			return name;
		}
		
		int size = chattingFriendsList.size();
		if(size > 0) {
			String userIdx = chattingFriendsList.get(0).toString();
			name = UserInfoManager.inst().getUserInfoWithIdx(context, userIdx).getUserName(context);
			if(size - 1 > 0) {
				name = String.format(context.getString(R.string.chats_room_multiusers), name, (size - 1));
			}
		}
		
		return name;
	}
	
	String getExternalStorageDirectory(Context context) {
		// 외부 저장소 경로 구하기
		String externalDir = Environment.getExternalStorageDirectory().getPath();
		if(externalDir == null) {
			externalDir = context.getCacheDir().getPath();
		}
		
		return externalDir;
	}
	
	/**
	 * Builds an ACTION_SEND Intent with a subject made from the member names and the export file
	 * attached as EXTRA_STREAM through Global.getFileUriForExternal. Request code 21 has no branch
	 * in onActivityResult, so the outcome is not handled.
	 */
	void sendExportChatsFileToEmail(Context context, String name, String filepath) {
		
		
		String subject = String.format(context.getString(R.string.chatting_export_email_subject), name);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		File f = new File(filepath);
		sendIntent.putExtra(Intent.EXTRA_STREAM, Global.getFileUriForExternal(context, sendIntent, f));
		
		sendIntent.putExtra(Intent.EXTRA_TEXT, ""); // message contents
		
		startActivityForResult(sendIntent, 21);
	}
	
	/**
	 * Shows a progress dialog like exportChat's, whose cancel button calls cancelImport. On result
	 * 1 it calls reqAddChatRoom for the room, lets an open chat room load the recovered chats,
	 * then reports through importDone. Any other result goes straight to importDone.
	 */
	private void importChat(final Context context, final String roomIdx, File file) {
		final CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setMessage(context.getString(R.string.chatting_import));
		dialog.setCancelListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ChatRoomsManager.inst(context).cancelImport();
				dialog.dismiss();
			}
		});
		dialog.show();
		
		ChatRoomsManager.inst(context).startImport(context, file.getPath(), roomIdx, 1, new ImportTalk.ImportCallbacks(){
			int mProgressValue = 0;
			@Override
			public void onStart(int totalCount) {
				String message = null;
				
				mProgressValue = 0;
				message = String.format(context.getString(R.string.chatting_importing), mProgressValue);
				dialog.setMessage(message);
				dialog.setProgress(0);
			}

			@Override
			public void onProcess(int doneCount, int totalCount) {
				// Same integer percentage as the export; only rising values redraw the dialog.
				int progressValue = (doneCount * 100) / totalCount;
				if( mProgressValue >= progressValue ) {
					return;
				}
				mProgressValue = progressValue;
				String message = null;
				
				message = String.format(context.getString(R.string.chatting_importing), mProgressValue);
				dialog.setMessage(message);
				dialog.setProgress(mProgressValue);
			}

			@Override
			public void onFinish(final int result) {
				// After the screen is destroyed the callback returns before dismissing the dialog
				// or calling importDone.
				if(mDestroyed) {
					return;
				}
				
				dialog.dismiss();
				
				if(result != 1) {
					ChatRoomSettingsActivity.this.importDone(context, result);
					return;
				}
				
				mProgressBar.setVisibility(View.VISIBLE);
				// The spinner stays visible until the server replies.
				ChatRoomsManager.inst(context).reqAddChatRoom(context, roomIdx, new RequestManager.Response2(){
					@Override
					public void onComplete(boolean result, Map<String, Object> ret) {
						mProgressBar.setVisibility(View.GONE);
						
						if(result == true) {
							Log.e(TAG, "reqAddChatRoom(), ret is " + ret);
							ChatRoomsManager chatRoomsManager = ChatRoomsManager.inst(ChatRoomSettingsActivity.this);
							if(chatRoomsManager.curChatRoom != null) {
								chatRoomsManager.curChatRoom.loadRecoveryChats(context);
							}
							
							// Inside this branch result is true, so this always passes 1.
							ChatRoomSettingsActivity.this.importDone(context, result == true ? 1 : 2);
						} else {
							ChatRoomSettingsActivity.this.importDone(context, 2);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Result 1 shows the done message, 2 the error, and 3 shows nothing. Any other value shows a
	 * dialog with an empty message, and a null context returns at once.
	 */
	public void importDone(final Context context, final int result) {
		if(context == null) {
			return;
		}
		
		String message = "";
		if(result == 1) {
			message = context.getString(R.string.chatting_import_done_msg);
		} else if (result == 2) {
			message = context.getString(R.string.chatting_import_error);
		} else if(result == 3) {
			return;
		}
		
		final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(context);
		dialog.makeType5(
				message,
				null,
				null
				);
		dialog.show();
	}
}
