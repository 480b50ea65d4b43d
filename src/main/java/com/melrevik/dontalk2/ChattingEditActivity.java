/*
 * Shows the chat rooms in edit mode so the user can tick several and leave them all in one
 * request. updateRooms loads and sorts the room list on a background thread; its result fills
 * `rooms` with the manager's current RoomInfo objects, which RoomsAdapter shows. ItemClickListener
 * toggles a room index in `selected`, and updateSelectedCount keeps the count label and the done
 * button in step with it. The done button asks for confirmation, then sends a copy of `selected`
 * to reqGetOutOfRoomList. On success it clears the selection, reloads the rooms, updates the
 * unread badge and removes those rooms' text history.
 */
package com.melrevik.dontalk2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.ChattingListItemView;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.tools.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChattingEditActivity extends BaseFragmentActivity {

	/**
	 * Only one load is kept; updateRooms cancels the previous task before starting a new one.
	 */
	AsyncTask<Void, Void, ArrayList<RoomInfo>> mSearchTask = null;
	/**
	 * Rows shown by RoomsAdapter; null until the first load finishes.
	 */
	public ArrayList<RoomInfo> rooms = null;
	
	RoomsAdapter roomsAdapter;
	ListView roomsListView;
	/**
	 * Set in onDestroy so a running load stops early and its result is ignored.
	 */
	boolean mDestroyed = false;
	View mProgressBar;
	TextView mSelectedCountView;
	TextView mDoneBtn;
	
	/**
	 * Room index strings in tap order; a toggle adds or removes an index, so each room appears at
	 * most once.
	 */
	ArrayList<String> selected = new ArrayList<String>();//삭제할 대상들
	
	private LinearLayout noResultLayout;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dontalk_chatting_edit_view);
		
		mProgressBar = findViewById(R.id.custom_progressbar);
		
		noResultLayout = (LinearLayout)findViewById(R.id.ll_chatting_view_noresult);

		((TextView)findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_chatting_edit_title));
		
		final View backView = findViewById(R.id.view_dontalk_title_bar_back);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChattingEditActivity.this.finish();
			}
		});
		
		mSelectedCountView = (TextView)findViewById(R.id.tv_dontalk_title_bar_subtext);
		mDoneBtn = (TextView)findViewById(R.id.tv_dontalk_title_bar_right_text_btn);
		mDoneBtn.setText(getString(R.string.chatting_exit_ok));
		mDoneBtn.setVisibility(View.VISIBLE);
		mDoneBtn.setEnabled(false);
		mDoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Returns early when Global.canClick() is false or nothing is ticked.
				if(!Global.canClick()) return;
				if (selected.size() <= 0)
					return;

				final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(ChattingEditActivity.this);
				
				dialog.makeType6(ChattingEditActivity.this.getString(R.string.chatting_exit_confirm), null, null,
					ChattingEditActivity.this.getString(R.string.chatting_exit_ok),
					new CustomAlertViewInterface.IOnPositiveButtonClickListener(){
						
					@Override
					public void onClick(View view) {
						if(dialog != null)dialog.dismiss();
						mProgressBar.setVisibility(View.VISIBLE);
						// Copies the selection so clearing `selected` on success does not change
						// the list sent or the list later passed to removeTextHistory.
						final ArrayList<String> params = new ArrayList<String>();
						params.addAll(selected);
						
						ChatRoomsManager.inst(ChattingEditActivity.this).reqGetOutOfRoomList(ChattingEditActivity.this, params, new Global.BoolBlock() {
							@Override
							public void onResult(boolean result) {
								// The progress bar is hidden on both outcomes; on failure the
								// selection is kept so the user can try again.
								mProgressBar.setVisibility(View.GONE);
								if (result) {
									selected.clear();
									updateSelectedCount();
									updateRooms();
									ChatRoomsManager.inst(ChattingEditActivity.this).updateUnreadCountBadge(ChattingEditActivity.this);
									
									ChatRoomsManager.inst(ChattingEditActivity.this.getApplicationContext()).removeTextHistory(ChattingEditActivity.this.getApplicationContext(), params);
								}
								
							}
						});
					}
				});
				
				dialog.show();
			}
		});
		
		DontalkTheme.setImage(this, this.findViewById(R.id.iv_chatting_view_no_contents), "bg_no_contents");
		
		//초기화
		updateRooms();

		roomsListView = (ListView)findViewById(R.id.lvRooms);
		roomsAdapter = new RoomsAdapter(this);
		roomsListView.setAdapter(roomsAdapter);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void updateRooms(){
		// A task cancelled here does not get onPostExecute, so its stale result never replaces
		// `rooms`.
		if (mSearchTask != null) {
			mSearchTask.cancel(true);
			mSearchTask = null;
		}
		
		mSearchTask = new AsyncTask<Void, Void, ArrayList<RoomInfo>>() {
			@Override
			protected ArrayList<RoomInfo> doInBackground(Void... params) {
				if (mDestroyed == true || isCancelled() == true)
					return null;

				//방목록을 순서대로 가지고 온다.
				ArrayList<RoomInfo> ret = new ArrayList<RoomInfo>();
				
				@SuppressWarnings("unchecked")
				ArrayList<RoomInfo> rooms = (ArrayList<RoomInfo>)ChatRoomsManager.inst(ChattingEditActivity.this).getRoomsInfo().clone();
				
				if (rooms != null) {
					for (RoomInfo a : rooms) {
						ret.add(a);
					}

					// Favorites sort first; for example A favorite and B not gives compare(A, B) =
					// -1, so A comes first. Rooms with the same favorite state are compared by
					// their last-chat strings in reverse, so the greater string comes first, and
					// rooms with no chat ("") sort after those with one.
					Collections.sort(ret, new Comparator<RoomInfo>(){
						@Override
						public int compare(RoomInfo obj1, RoomInfo obj2) {
							if (obj1.getRoomFavorite() == obj2.getRoomFavorite()) {
								try {
									return getLastChatTime(obj2).compareTo(getLastChatTime(obj1));
								} catch (Exception e) {
									return 0;
								}
							}
							return obj2.getRoomFavorite() ? 1 : -1;
						}
					});
				} else {
					return null;
				}
			
				return ret;
			}

			@Override
			protected void onPostExecute(ArrayList<RoomInfo> result) {
				if (mDestroyed == true)
					return;

				if (result != null) {
					//방 목록 새로 작성.
					rooms = new ArrayList<RoomInfo>();
					
					//실제 사용되는것은 ChatRoomManager의 데이타임
					for (RoomInfo info : result) {
						// Uses the manager's live RoomInfo for each index and drops rooms the
						// manager no longer has.
						RoomInfo ret = ChatRoomsManager.inst(ChattingEditActivity.this).getRoomInfo(info.getRoomIdx());
						if(ret != null)
							rooms.add(ret);
					}
					
					// Calls the activity's notifyDataSetChanged, which also toggles the no-result
					// layout.
					notifyDataSetChanged();
				}
			}

		};

		// search...
		if (Utils.hasHoneycomb()) {
			mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mSearchTask.execute();
		}		
	}
	
	/**
	 * Refreshes the list and shows the empty layout when `rooms` has no entries; any exception
	 * here is swallowed.
	 */
	void notifyDataSetChanged(){
		try{
			roomsAdapter.notifyDataSetChanged();
			this.roomsListView.invalidateViews();
			
			//listView데이타가 없으면
			if(rooms.size() <= 0){
				noResultLayout.setVisibility(View.VISIBLE);			
			}else{
				noResultLayout.setVisibility(View.GONE);			
			}
		}catch(Exception e){
			
		}
	}
	
	////Adapter///////
	public class ItemClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			if(rooms == null || rooms.size() <= 0)return;
			
			if(view.getTag() == null || rooms.size() == 0)
				return;
			
			// The tag is the row position, set in getView on every bind.
			RoomInfo room = rooms.get((Integer)view.getTag());
			if (room == null)
				return;
			String roomIdx = room.getRoomIdx();

			//체크 유무
			if (isSelected(roomIdx)) {
				selected.remove(roomIdx);
			} else {
				selected.add(roomIdx);
			}
			updateSelectedCount();
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Binds each room to a ChattingListItemView; edit mode 1 is set only when a view is first
	 * created, and recycled views keep it.
	 */
	public class RoomsAdapter extends BaseAdapter {

		public RoomsAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return rooms != null ? rooms.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = new ChattingListItemView(ChattingEditActivity.this);

				ChattingListItemView chattingListItemView = ((ChattingListItemView)view);
				// edit mode
				chattingListItemView.setItemMode(1);
			}

			if (rooms != null && rooms.size() > position) {
				ChattingListItemView chattingListItemView = ((ChattingListItemView)view);
				chattingListItemView.setRoomInfo(rooms, position);

				//라인...
				if (position + 1 == this.getCount()) {
					view.findViewById(R.id.view_chatting_row_bottom_line).setVisibility(View.VISIBLE); 
				} else {
					view.findViewById(R.id.view_chatting_row_bottom_line).setVisibility(View.GONE);
					
				}
				
				if (rooms != null && rooms.size() > position) {
					//이벤트 및 편집이 가능 하게 하는 장치
					view.setOnClickListener(new ItemClickListener());
					
					//채팅방 정보 입력
					chattingListItemView.setRoomInfo(rooms, position);
					
					//체크박스 처리
					view.setTag(position);
					
					//채팅목록의 우측 초이스
					View choiceView = view.findViewById(R.id.v_dontalk_chatting_row_item_select);

					String idx = rooms.get(position).getRoomIdx();
					// The right-side choice mark shows the on or off drawable depending on whether
					// this room's index is in `selected`.
					if (isSelected(idx)) {
						choiceView.setBackgroundResource(R.drawable.friend_btn_s_on);
					} else {
						choiceView.setBackgroundResource(R.drawable.friend_btn_s_off);
					}
					
				}
			} else {
				// For a position outside `rooms`, only the tag area is hidden.
				view.findViewById(R.id.ll_dontalk_main_item_tag).setVisibility(View.GONE);				
			}
			return view;
		}
	}
	
	/**
	 * Returns the last chat's time as a string, or "" when the room has no last chat or no time,
	 * which makes such rooms sort last.
	 */
	public String getLastChatTime(RoomInfo roomInfo){
		String strRoomIdx = roomInfo.getRoomIdx();
		TalkInfo lastChatInfo = ChatRoomsManager.inst(this).getLastChatForRoomIdx(strRoomIdx);
		if (lastChatInfo != null && lastChatInfo.getTime() != null) {
			return lastChatInfo.getTime().toString();
		} else {
			return "";
		}
	}
	
	/**
	 * True when roomid equals an entry in `selected`.
	 */
	boolean isSelected(String roomid) {
		
		final int idx = selected.indexOf(roomid);

		if (idx < 0)
			return false;
		if (idx >= selected.size())
			return false;
		
		return true;
	}
	
	/**
	 * Shows the count and enables done only while at least one room is ticked; INVISIBLE keeps the
	 * label's space in the title bar.
	 */
	void updateSelectedCount() {
		if (selected.size() > 0) {
			mSelectedCountView.setVisibility(View.VISIBLE);
			mSelectedCountView.setText(String.valueOf(selected.size()));
			mDoneBtn.setEnabled(true);
		} else {
			mSelectedCountView.setVisibility(View.INVISIBLE);
			mDoneBtn.setEnabled(false);
		}
	}
}
