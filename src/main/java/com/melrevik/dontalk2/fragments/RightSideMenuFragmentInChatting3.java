/*
 * Builds and drives the right-hand slide-out menu of a chat room: a member list with an invite
 * header, plus buttons for alarm, favorite, album, vote, settings and leaving the room. It reads
 * room and member state from the hosting ChatRoomActivity and calls back into it to close the
 * menu, open other screens, or reload the chat after a profile change. onCreateView finds the
 * views and attaches the list header and footer, and onViewCreated wires the click listeners and
 * then fills the menu through menuRefresh and updateUserInfo. The mDetatched flag, set in onAttach
 * and onDetach, lets refresh calls arriving from outside return early while no activity is
 * attached.
 */
package com.melrevik.dontalk2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.GalleryActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.chatmanage.ChatRoomActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomSettingsActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.popupfragments.MyProfilePopupFragment;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;
import com.melrevik.dontalk2.vote.VoteListActivity;

import java.util.ArrayList;

public class RightSideMenuFragmentInChatting3 extends Fragment {

	public final static int FRIENDS_ROW_SLOT_COUNTS = 3;
	public final static float FRIENDS_GRID_ITEM_MIN_WIDTH_DP = 115;
	/**
	 * Slots per row handed to ChatroomUserListAdapter; it is read only when the adapter is first
	 * built, so changing it later has no effect on an existing adapter.
	 */
	public int mSlotCount = 3;

	/**
	 * Implemented by the host; onShowContent(true) is invoked only after a room rename succeeds.
	 */
	public interface IOnRightSideMenuFragmentInChatting3Callback {
		public void onShowContent(boolean _invite);
	}

	IOnRightSideMenuFragmentInChatting3Callback mCallback;

	public void setCallback(IOnRightSideMenuFragmentInChatting3Callback c) {
		mCallback = c;
	}

	ChatRoomActivity activity;

	ListView mUserListView;

	ChatroomUserListAdapter mUserAdapter;

	ArrayList<String> mChattingFriendsList;

	int mCurrentListMode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives activity re-creation, so fields such as mCallback and
		// mCurrentListMode persist and onCreate/onDestroy run once for the fragment's real
		// lifetime.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dontalk_chatroom_right_menu_view, container, false);

		// Registering even a null listener marks the root clickable, so taps on empty parts of the
		// menu are consumed instead of reaching views underneath.
		rootView.setOnClickListener(null);

		// The host must be a ChatRoomActivity; any other host makes this cast throw.
		activity = (ChatRoomActivity) this.getActivity();

		// The right-alignment rule is applied only when the container produced RelativeLayout
		// params; other parents keep their default placement.
		if (rootView.getLayoutParams() != null
				&& rootView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams) rootView.getLayoutParams()).addRule(
					RelativeLayout.ALIGN_PARENT_RIGHT);
		}

		// The list mode must be loaded before setFriendsLayout builds the adapter, because it is
		// passed to the adapter constructor only once.
		updateCurrentListMode();

		mUserListView = (ListView) rootView.findViewById(R.id.lv_dontalk_chatroom_right_menu_listView);

		if (Utils.hasHoneycomb()) {
			mUserListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		}

		mBtnAlarmSetting = rootView.findViewById(R.id.ll_dontalk_chatroom_right_menu_alarm_setting_container);

		mBtnFavoriteSetting = rootView.findViewById(R.id.ll_dontalk_chatroom_right_menu_alarm_favorite_container);

		mBtnRoomAlbum = rootView.findViewById(R.id.ll_dontalk_chatroom_right_menu_album);
		mBtnRoomSetting = rootView.findViewById(R.id.ll_dontalk_chatroom_right_menu_settings);
		mBtnRoomExit = rootView.findViewById(R.id.ll_dontalk_chatroom_right_menu_exit);
		mBtnVote = rootView.findViewById(R.id.ll_dontalk_chatroom_right_menu_vote);

		// A 0.5 dp spacer footer, converted to pixels by Global.getPixels, draws a thin gap after
		// the last member row.
		View footerView = new View(getActivity());
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				Global.getPixels(getActivity(), 0.5f));
		footerView.setLayoutParams(lp);
		mUserListView.addFooterView(footerView);

		mHeaderView = inflater.inflate(R.layout.dontalk_chatroom_right_menu_grid_header, null);
		mInviteButton = mHeaderView.findViewById(R.id.ll_dontalk_chatroom_right_menu_grid_header_invite);
		mHeaderGap = mHeaderView.findViewById(R.id.view_dontalk_chatroom_right_menu_grid_header_gap);
		// Header and footer are attached here, before setFriendsLayout calls setAdapter in
		// onViewCreated; older ListView versions reject addHeaderView after an adapter is set.
		mUserListView.addHeaderView(mHeaderView);

		return rootView;
	}

	View mHeaderView;
	View mInviteButton;
	View mHeaderGap;

	View mBtnAlarmSetting;
	View mBtnFavoriteSetting;
	View mBtnRoomSetting;
	View mBtnRoomAlbum;
	View mBtnRoomExit;
	View mBtnVote;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mChattingFriendsList = new ArrayList<String>();

		// Dropping the adapter reference forces setFriendsLayout to build a new adapter and bind
		// it to the freshly inflated ListView, instead of refilling one tied to a previous view.
		mUserAdapter = null;

		mBtnAlarmSetting.setOnClickListener(mBtnAlarmSettingClickListener);
		mBtnFavoriteSetting.setOnClickListener(mBtnFavoriteSettingClickListener);
		mBtnRoomAlbum.setOnClickListener(mBtnRoomAlbumClickListener);
		mBtnRoomSetting.setOnClickListener(mBtnRoomSettingClickListener);
		mBtnRoomExit.setOnClickListener(mBtnRoomExitClickListener);
		mInviteButton.setOnClickListener(mFriendAddClickListener);
		mBtnVote.setOnClickListener(mBtnVoteClickListener);

		// menuRefresh sets header and button visibility before updateUserInfo fills the list.
		menuRefresh();
		updateUserInfo();
	}

	boolean mDetatched = false;

	@Override
	public void onDetach() {
		super.onDetach();

		mDetatched = true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mDetatched = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mUserAdapter != null) {
			// Recycling happens only here, when the retained fragment is finally destroyed, not on
			// every view rebuild.
			mUserAdapter.recycle();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored for every request code.
		if (resultCode != Activity.RESULT_OK)
			return;

		if (requestCode == 1501) {
			if (data != null) {
				// The returned "fontsize" falls back to the current size when the extra is
				// missing, so an empty result leaves the font unchanged.
				int fontSize = data.getIntExtra("fontsize",
						activity.getFontSize());

				activity.setFontSize(fontSize);

				// The font size is stored per room, e.g. room idx 42 gives the key
				// "42_chatFontSize" in the "dontalk" preferences.
				String fontKey = String.format("%s_chatFontSize",
						activity.getChatRoomIdx());

				SharedPreferences pref = getActivity().getSharedPreferences(
						"dontalk", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = pref.edit();
				ed.putInt(fontKey, activity.getFontSize());
				ed.commit();
			}
		} else if (requestCode == 1720) {

			String strRoomName = data.getStringExtra("result");

			activity.setProgressBarVisibility(View.VISIBLE);

			// A null name is normalised to "" before being sent, so the rename request always
			// receives a non-null string.
			if(strRoomName == null || strRoomName.isEmpty()) {
				strRoomName = "";
			}

		
			ChatRoomsManager.inst(activity).reqChangeRoomName(activity, strRoomName, activity.getChatRoomIdx(), new Global.BoolBlock() {
				@Override
				public void onResult(boolean success) {
					// The progress bar is hidden on both success and failure; only success updates
					// the title and notifies mCallback.
					activity.setProgressBarVisibility(View.GONE);

					if (success) {
						if ( ChatRoomsManager.inst(activity).curChatRoom == null ) return;
						ChatRoomsManager.inst(activity).curChatRoom.setRoomTitle();
						
						
						if ( mCallback != null ) {
							mCallback.onShowContent(true);
						}						
					}
				}
			});
		}
	}

	public void menuRefresh() {
		// Returns without touching views when the fragment is detached, has no host, or its view
		// is not yet created or already destroyed.
		if (mDetatched || activity == null || getView() == null) {
			return;
		}

		updateAlarmState();
		updateFavoriteState();
		updateHeaderView();

		// Rooms containing an admin account hide the vote and album buttons along with both
		// dividers; otherwise all four are shown again, so repeated refreshes toggle cleanly.
		if (activity.isContainAdminAccount(getActivity())) {
			mBtnVote.setVisibility(View.GONE);
			mBtnRoomAlbum.setVisibility(View.GONE);
			getView().findViewById(R.id.view_dontalk_chatroom_right_menu_divider1).setVisibility(View.GONE);
			getView().findViewById(R.id.view_dontalk_chatroom_right_menu_divider2).setVisibility(View.GONE);
		} else {
			mBtnVote.setVisibility(View.VISIBLE);
			mBtnRoomAlbum.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.view_dontalk_chatroom_right_menu_divider1).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.view_dontalk_chatroom_right_menu_divider2).setVisibility(View.VISIBLE);
		}
	}

	public void updateUserInfo() {
		// The body runs while attached, and also while detached if the activity still has at least
		// two member idxs; in both cases it stops when there is no view.
		if (!mDetatched
				|| (activity != null && activity.usersidx != null && activity.usersidx
						.size() >= 2)) {

			View view = getView();

			if (view == null)
				return;

			mChattingFriendsList.clear();

			String myidx = UserInfoManager.inst().getMyUserInfo().useridx();

			// Null and empty idxs and the user's own idx are skipped, then the own idx is inserted
			// at index 0, e.g. [B, me, "", A] becomes [me, B, A]; duplicate idxs other than one's
			// own are kept.
			for (int i = 0; i < activity.usersidx.size(); i++) {
				if (activity.usersidx.get(i) != null && !activity.usersidx.get(i).equals(myidx)) {
					if (activity.usersidx.get(i) != null && activity.usersidx.get(i).length() > 0) {
						mChattingFriendsList.add(activity.usersidx.get(i));
					}
				}
			}

			// own idx always comes first
			mChattingFriendsList.add(0, myidx);

			setFriendsLayout(mChattingFriendsList);
		}
	}

	private void updateAlarmState() {
		if( mDetatched || activity == null || activity.roominfo == null ) return;

		boolean alarmState = activity.roominfo.getRoomAlarm();

		View mIcon = (View) getView().findViewById(R.id.view_dontalk_chatroom_right_menu_alarm_setting);

		TextView txtView = (TextView) getView().findViewById(
				R.id.tv_dontalk_chatroom_right_menu_alarm_setting);

		// On and off states use different icon drawables and text colors; the same pattern repeats
		// in updateFavoriteState.
		if (alarmState) {
			mIcon.setBackgroundResource(R.drawable.chat_icon_on);
			txtView.setTextColor(Color.parseColor("#e91f1f"));
		} else {
			mIcon.setBackgroundResource(R.drawable.chat_icon_off);
			txtView.setTextColor(Color.parseColor("#7d7d7d"));
		}

	}
	
	private void updateFavoriteState() {
		
		if( mDetatched || activity == null || activity.roominfo == null ) return;
		
		boolean state =  activity.roominfo.getRoomFavorite();
		
		View mIcon = (View) getView().findViewById(R.id.view_dontalk_chatroom_right_menu_favorite_setting);
		
		TextView txtView = (TextView) getView().findViewById(
				R.id.tv_dontalk_chatroom_right_menu_favorite_setting);

		if (state) {
			mIcon.setBackgroundResource(R.drawable.chat_icon_on);
			txtView.setTextColor(Color.parseColor("#e91f1f"));
		} else {
			mIcon.setBackgroundResource(R.drawable.chat_icon_off);
			txtView.setTextColor(Color.parseColor("#7d7d7d"));
		}
	}
	

	private void setFriendsLayout(ArrayList<String> friendsList) {

		// The first call builds the adapter with the application context, the stored list mode and
		// mSlotCount; later calls only clear, refill and notify the existing one.
		if (mUserAdapter == null) {
			mUserAdapter = new ChatroomUserListAdapter(
					this.getActivity().getApplicationContext(), mCurrentListMode,
					mSlotCount);

			mUserAdapter
					.setIOnChatroomUserListAdapterCallback(new ChatroomUserListAdapter.IOnChatroomUserListAdapterCallback() {
						@Override
						public void onShowProfilePopup(String idx) {
							if (idx != null) {
								MyProfilePopupFragment fragment = new MyProfilePopupFragment(
										idx);
								
								// The list always holds the own idx plus the others, so a size of
								// 2 means a one-to-one room; there the popup disables starting a
								// chat.
								if( mChattingFriendsList.size() == 2 ) {
									fragment.setChatAvailable(false);
									fragment.setCallLocation(MyProfilePopupFragment.CALL_LOCATION.ONE_AND_ONE_CHATROOM);
								} else {
									fragment.setCallLocation(MyProfilePopupFragment.CALL_LOCATION.GROUP_CHATROOM);	
								}
								
								fragment.setSelected(true);
								
								fragment.setIOnMyProfilePopupUserInfoUpdatedCallback(new MyProfilePopupFragment.IOnMyProfilePopupUserInfoUpdatedCallback() {
									@Override
									public void onUpdated() {
										// activity is declared as ChatRoomActivity, so this check
										// amounts to a null test; the else branch runs only
										// without a host, where menuRefresh returns early.
										if( activity != null &&  activity instanceof ChatRoomActivity) {
											activity.setUsersidxFromName(activity.roominfo);
											activity.chatListReload(false, true);
											activity.setRoomTitle();
											activity.setNewAnnounceBox();
											activity.updateWhisperUserNameIfNeeded();
										} else {
											menuRefresh();
											updateUserInfo();
										}
									}
								});
								
								fragment.setIOnMyProfilePopupChatNameEditComplete(new MyProfilePopupFragment.IOnMyProfilePopupChatNameEditCompleteCallback() {
									
									@Override
									public void onComplete() {
										if( activity != null &&  activity instanceof ChatRoomActivity) {
											activity.setUsersidxFromName(activity.roominfo);
											activity.chatListReload(false, true);
											activity.setRoomTitle();
											activity.setNewAnnounceBox();
											activity.updateWhisperUserNameIfNeeded();
										} else {
											menuRefresh();
											updateUserInfo();
										}
									}
								});
								
								fragment.setIOnMyProfilePopupFriendADdCallback(new MyProfilePopupFragment.IOnMyProfilePopupFriendAddCallback() {
									@Override
									public void onFriendAdded() {
										if( activity != null &&  activity instanceof ChatRoomActivity) {
											activity.setUsersidxFromName(activity.roominfo);
											activity.chatListReload(false, true);
											activity.setRoomTitle();
											activity.setNewAnnounceBox();
											activity.updateWhisperUserNameIfNeeded();
										} else {
											menuRefresh();
											updateUserInfo();
										}
									}
								});
								
								fragment.setIOnMyProfilePopupOkButtonCallback(new MyProfilePopupFragment.IOnMyProfilePopupOkButtonCallback() {
									@Override
									public void onClick() {
										// The menu is closed after OK only when the profiled user
										// has not dropped out.
										if( UserInfoManager.inst().getUserInfoWithIdx(getActivity(), idx).isDropOut() == false ) {
											activity.closeRightMenu(false);
										}
									}
								});
								
								// All menus are hidden before the popup is added over
								// android.R.id.content; the "popup" back-stack entry lets Back
								// remove it.
								activity.hideAllMenu();
								
								activity.getSupportFragmentManager()
										.beginTransaction()
										.add(android.R.id.content, fragment)
										.addToBackStack("popup").commit();
							}
						}
					});

			if (Utils.hasHoneycomb()) {
				mUserAdapter.addAll(friendsList);
			} else {
				for (String u : friendsList) {
					mUserAdapter.add(u);
				}
			}

			mUserListView.setAdapter(mUserAdapter);
		} else {
			mUserAdapter.clear();

			if (Utils.hasHoneycomb()) {
				mUserAdapter.addAll(friendsList);
			} else {
				for (String u : friendsList) {
					mUserAdapter.add(u);
				}
			}

			mUserAdapter.notifyDataSetChanged();
		}
	}

	public void inviteFriends() {
		ArrayList<String> uidxs = activity.getChatRoomUsers();

		// More than two members invite into this room; with two or fewer, e.g. a one-to-one chat,
		// a new room is made.
		if (uidxs.size() > 2) {
			activity.showFriendSelectActivityForChatting(ChatRoomActivity.INVITE_TYPE_INVITE_ROOM);
		} else {
			activity.showFriendSelectActivityForChatting(ChatRoomActivity.INVITE_TYPE_MAKE_ROOM);
		}
	}

	private void updateCurrentListMode() {
		mCurrentListMode = getActivity().getSharedPreferences("dontalk", Context.MODE_PRIVATE).getInt("friends_list_key", 0);
	}

	View.OnClickListener mFriendAddClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (!Global.canClick())
				return;

			// Starts from the activity's availability check; each rule below can only clear it,
			// never set it.
			boolean available = false;

			if (null != activity) {
				available = ChatRoomActivity.isAvailableUserInChatroom(
						activity, activity.usersidx);
			}

			if (null != activity && null != activity.usersidx) {
				int userCount = activity.usersidx.size();

				// For a two-member room, a blocked or a deleted friend each show their own toast,
				// so both may appear on one tap.
				if (userCount == 2) {
					// 대화방내에 받은 친구 imsi 있으면 새로운 대화방에 초대 안되게 막자
					boolean bContainBlockFriend = UserInfoManager.inst()
							.isContainBlockFriend(activity.usersidx);

					if (bContainBlockFriend) {
						Toast.makeText(
								RightSideMenuFragmentInChatting3.this.getActivity(),
								getString(R.string.dontalk_chatroom_right_side_menu_invite_caution),
								Toast.LENGTH_SHORT).show();
						available = false;
					}

					boolean bContainDeleteFriend = UserInfoManager.inst()
							.isContainDeleteFriend(activity.usersidx);

					if (bContainDeleteFriend) {
						Toast.makeText(
								RightSideMenuFragmentInChatting3.this.getActivity(),
								getString(R.string.dontalk_chatroom_right_side_menu_invite_caution_delete_user),
								Toast.LENGTH_SHORT).show();
						available = false;
					}
				}

				// The 200-member limit is checked for any room size and formatted into the warning
				// text.
				if (userCount >= 200) {
					Toast.makeText(
							RightSideMenuFragmentInChatting3.this.getActivity(),
							String.format(
									getString(R.string.dontalk_chatroom_max_count_caution),
									200), Toast.LENGTH_SHORT).show();

					available = false;
				}
			}

			// The menu is closed before the friend picker opens, and only when every check passed.
			if (available) {
				activity.closeRightMenu(false);

				inviteFriends();
			}
		}
	};

	
	
	View.OnClickListener mBtnAlarmSettingClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if( !Global.canClick() ) return;
			
			// The state is captured before the request so the success handler sets the exact
			// opposite, even if roominfo changes meanwhile; a failure leaves both model and icon
			// untouched.
			final boolean orgState = activity.roominfo.getRoomAlarm();
			
			activity.setProgressBarVisibility(View.VISIBLE);
			
			ChatRoomsManager.inst(getActivity()).reqRoomAlarm(getActivity(), !orgState, activity.getChatRoomIdx(), new Global.BoolBlock() {
				@Override
				public void onResult(boolean success) {
					activity.setProgressBarVisibility(View.GONE);
					
					if( success ) {
						
						if( ChatRoomsManager.inst(activity).curChatRoom == null ) return;
						
						activity.roominfo.setRoomAlarm(!orgState);
						updateAlarmState();
					}
				}
			});
		}
	};
	
	View.OnClickListener mBtnFavoriteSettingClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if( !Global.canClick() ) return;
			
			final boolean orgState = activity.roominfo.getRoomFavorite();
			
			activity.setProgressBarVisibility(View.VISIBLE);
			
			ChatRoomsManager.inst(getActivity()).reqRoomFavorite(getActivity(), !orgState, activity.getChatRoomIdx(), new Global.BoolBlock() {
				@Override
				public void onResult(boolean success) {
					activity.setProgressBarVisibility(View.GONE);
					
					if( success ) {
						if( ChatRoomsManager.inst(activity).curChatRoom == null ) return;
						
						// After a successful toggle the current room refreshes its title before
						// the new favorite state is stored and redrawn.
						ChatRoomsManager.inst(activity).curChatRoom.setRoomTitle();
						activity.roominfo.setRoomFavorite(!orgState);
						updateFavoriteState();
					}
				}
			});
		}
	};

	View.OnClickListener mBtnRoomAlbumClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (!Global.canClick())
				return;

			ChatRoomsManager mgr = ChatRoomsManager.inst(getActivity());

			// The Handler is created on the click (UI) thread, so posting to it runs the gallery
			// launch there whatever thread delivers the load callback.
			final Handler handle = new Handler();

			mgr.loadFloatingChatsForRoomIdx(activity,
					activity.roominfo.getRoomIdx(),
					new ChatRoomsManager.OnFloatingChatsLoadListener() {

						@Override
						public void onfloatingDataLoaded(boolean success) {
							// The success flag is not consulted; the gallery opens after every
							// load attempt.
							handle.post(new Runnable() {

								@Override
								public void run() {

									activity.closeRightMenu(false);

									Intent intent = new Intent(
											getActivity(),
											GalleryActivity.class);
									intent.putExtra("roomidx",
											activity.roominfo.getRoomIdx());
									intent.putExtra("gallery_type", 2);

									TalkInfo lastData = ChatRoomsManager
											.inst(getActivity())
											.getLastChatForRoomIdx(
													activity.roominfo
															.getRoomIdx());

									// lastIdxForCheck is added only when the room has a last chat;
									// otherwise the extra is absent.
									if (lastData != null)
										intent.putExtra("lastIdxForCheck",
												lastData.getIdx());

									startActivity(intent);

								}
							});

						}
					});

		}
	};

	View.OnClickListener mBtnRoomSettingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!Global.canClick())
				return;

			activity.closeRightMenu(false);

			Intent intent = new Intent(getActivity(),
					ChatRoomSettingsActivity.class);
			intent.putExtra("roomidx", activity.roominfo.getRoomIdx());
			// The activity, not this fragment, starts the settings screen, so the 1661 result goes
			// to the activity's onActivityResult rather than to the handler above.
			activity.startActivityForResult(intent, 1661);
		}
	};

	View.OnClickListener mBtnRoomExitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (!Global.canClick())
				return;

			final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(
					getActivity());
			// Leaving happens only through the dialog's positive button, which dismisses the
			// dialog before calling clickRoomOut.
			dialog.makeType6(
					getString(R.string.chatting_exit_confirm),
					null,
					null,
					null,
					new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
						@Override
						public void onClick(View v) {

							if (dialog != null)
								dialog.dismiss();

							activity.clickRoomOut();
						}
					});

			dialog.show();
		}
	};

	View.OnClickListener mBtnVoteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (!Global.canClick())
				return;

			activity.closeRightMenu(false);

			Intent intent = new Intent(getActivity(), VoteListActivity.class);
			// The room idx is sent under the "roomIdx" key, unlike the "roomidx" key used for the
			// album and settings screens.
			intent.putExtra("roomIdx", activity.getChatRoomIdx());
			activity.startActivity(intent);
		}
	};

	public void updateHeaderView() {
		// Inviting starts allowed; an admin account in the room blocks it outright, and otherwise
		// a dropped-out member in a two-member room or an inactive member in a room under three
		// users blocks it.
		boolean canInviteUser = true;

		if (null != activity && activity.isContainAdminAccount(activity)) {
			canInviteUser = false;
		} else {
			if (activity != null && activity.usersidx.size() == 2) {

				boolean containDroped = activity.isContainDropoutAccount(activity);

				canInviteUser = !containDroped;
			}

			ArrayList<String> idxListInChatRoom = activity.getChatRoomUsers();
			
			// in a one-to-one room, an inactive member blocks inviting
			if(idxListInChatRoom.size() < 3) {
				for(String userIdx : idxListInChatRoom) {										
					if(!UserInfoManager.inst().getUserInfoWithIdx(activity, userIdx).getIsActive()) {
						canInviteUser = false;
					}
				}	
			}
		}

		// The invite button and the gap view are mutually exclusive: exactly one is visible, so
		// the header height stays filled when inviting is blocked.
		if (canInviteUser) {
			mInviteButton.setVisibility(View.VISIBLE);
			mHeaderGap.setVisibility(View.GONE);
		} else {
			mInviteButton.setVisibility(View.GONE);
			mHeaderGap.setVisibility(View.VISIBLE);
		}
	}
}
