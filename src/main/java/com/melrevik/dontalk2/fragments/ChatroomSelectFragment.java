/*
 * Shows a searchable list of chat rooms and lets the user pick a bounded number of them, reporting
 * the selection to a confirm listener. Room data comes from ChatRoomsManager. updateRooms filters
 * and sorts it on a background AsyncTask, then replaces the rooms list on the main thread, and
 * notifyDataSetChanged redraws the adapter and the empty or no-result footer. Search edits, the
 * keyboard search action and the manager's load callback each call updateRooms, which cancels any
 * earlier task. Row clicks toggle room ids in selected, and the adapter reads that list to draw
 * each row's select button.
 */
package com.melrevik.dontalk2.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.FriendSelectActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager.OnLoadListener;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.ChattingListItemView;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChatroomSelectFragment extends Fragment {
	public EditText etSearch;
	View editDelete;
	ListView roomsListView;
	RoomsAdapter roomsAdapter;
	/**
	 * The list the adapter shows. It stays null until the first background filter finishes, and
	 * onPostExecute then replaces it with a new list instead of changing it in place.
	 */
	public ArrayList<RoomInfo> rooms = null;
	
    /**
     * Hard cap checked before mMax. Reaching it shows a toast, while reaching mMax ignores the
     * click without any message.
     */
    static final int MAX_SELECTABLE_COUNT = 10;
    
    /**
     * Room ids (getRoomIdx) in click order. Ids are stored instead of positions, so the selection
     * survives changes to the filter and the sort.
     */
    ArrayList<String> selected = new ArrayList<String>();
 	FriendSelectFragment.IOnConfirmAvailable mOnConfirmAvailableListener;
 	/**
 	 * A value of -1 means no bound. mMax is only checked when it is above zero, and with mMin at
 	 * -1 any non-empty selection enables confirm.
 	 */
 	int mMin = -1;
 	int mMax = -1;
 	/**
 	 * The last toast is kept so that a repeated click at the cap cancels it before showing a new
 	 * one, instead of stacking them.
 	 */
 	Toast toastView = null;
	

	// search
    View mSearchLayout;
    View mSearchBody;
	TextView mNoSearchResult;
	View mNoResultLayout;
	
    
    public void setOnConfirmAvailableListener(FriendSelectFragment.IOnConfirmAvailable listener) {
		mOnConfirmAvailableListener = listener;
	}

	
	/**
	 * For example, setSelectBound(2, 5) enables confirm at two selections and silently ignores a
	 * sixth pick.
	 */
	public void setSelectBound(int minCount, int maxCount) {
		mMin = minCount;
		mMax = maxCount;
	}
	
	private ChatRoomsManager mChatRoomsManager = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reset on every attach because setRetainInstance keeps this same instance across activity
		// recreation.
		mDetatched = false;
		// When hosted by FriendSelectActivity, this replaces any listener set earlier through
		// setOnConfirmAvailableListener.
		if (activity != null && activity instanceof FriendSelectActivity) {
			mOnConfirmAvailableListener = ((FriendSelectActivity) activity).mFriendConfirmListener;
		}
	}
	
	/**
	 * Read by the background task and by onPostExecute, so results are dropped once the fragment
	 * is detached.
	 */
	boolean mDetatched = false;
	@Override
	public void onDetach() {
		super.onDetach();
		mDetatched = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps selected, rooms and mSearchTask across configuration
		// changes, while the views are rebuilt in onCreateView.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dontalk_select_chatroom_fragment, container, false);
        

        mSearchLayout = rootView.findViewById(R.id.ll_dontalk_liset_search_bar);
        mSearchBody   = mSearchLayout.findViewById(R.id.ll_dontalk_list_search);
        // Inflated without a parent because it is attached to the list as a footer, not placed in
        // the layout.
        mNoResultLayout = inflater.inflate(R.layout.dontalk_friends_list_noresult, null);
		mNoSearchResult = (TextView) mNoResultLayout.findViewById(R.id.tv_dontalk_friends_list_noresult);
		
        etSearch = (EditText)mSearchLayout.findViewById(R.id.et_dontalk_list_search);
        etSearch.setImeActionLabel("Search", 0);
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        etSearch.setHint(R.string.dontalk_chatting_list_search_hint);
        etSearch.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The cursor is only shown after the user first touches the field. Returning false
                // lets normal focus handling continue.
                etSearch.setCursorVisible(true);
                return false;
            }
        });
        
        // Must be set before loadRoomsInfo below and before any updateRooms call, because both use
        // it.
        mChatRoomsManager = ChatRoomsManager.inst(getActivity());

        etSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    updateRooms();
                    
                    Global.hideSoftKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
        
        etSearch.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable s) {
                // Both branches refilter, so every keystroke starts a new task. Only the
                // visibility of the clear button differs.
                if(etSearch.getText().length() == 0){
                    editDelete.setVisibility(View.INVISIBLE);
                    updateRooms();
                } else {
                    editDelete.setVisibility(View.VISIBLE);
                    updateRooms();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
        });
        editDelete = (View)mSearchLayout.findViewById(R.id.v_dontalk_list_search_delete);
        editDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if ( etSearch != null ) {
                    // Clearing the text fires afterTextChanged, which hides this button and
                    // reloads the full list.
                    etSearch.setText("");
                }
            }
        });
        
        // The load result flag is ignored: once the manager reports loaded, the list is refiltered
        // with the current search text.
        mChatRoomsManager.loadRoomsInfo(getActivity(), new OnLoadListener() {
            
            @Override
            public void onLoaded(boolean f) {
                updateRooms();
            }
        });
        
		roomsListView = (ListView)rootView.findViewById(R.id.lvRooms);
		// The footer is attached before setAdapter and starts invisible, so it does not flash
		// before the first load. notifyDataSetChanged later removes it or adds it again.
		roomsListView.addFooterView(mNoResultLayout);
		mNoResultLayout.setVisibility(View.INVISIBLE);
		roomsAdapter = new RoomsAdapter(getActivity().getApplicationContext());
		roomsListView.setAdapter(roomsAdapter);
		
        roomsListView.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touching the list dismisses the keyboard. Returning false still lets scrolling
                // and row clicks through.
                Global.hideSoftKeyboard(getActivity());
                return false;
            }
        });
        
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Restores the confirm bar for a selection kept by the retained instance after the view is
		// rebuilt.
		updateConfirmLayout();
	}
	
	/**
	 * Only one filter task is tracked. Each updateRooms call cancels the previous task before
	 * starting a new one.
	 */
	AsyncTask<Void, Void, ArrayList<RoomInfo>> mSearchTask = null;
	
	public void updateRooms() {
	    if ( getActivity() == null ) {
	        return;
	    }
	    
	    final Context context = getActivity();
        if (mSearchTask != null) {
            // AsyncTask does not call onPostExecute for a cancelled task, so a stale result never
            // overwrites rooms.
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
        mSearchTask = new AsyncTask<Void, Void, ArrayList<RoomInfo>>() {
            protected ArrayList<RoomInfo> doInBackground(Void... params) {
                
                if ( mDetatched || isCancelled() ) {
                    return null;
                }
                
                ArrayList<RoomInfo> filteredRooms = new ArrayList<RoomInfo>();
                // A shallow copy, so the loop below walks a fixed snapshot even if the manager's
                // own list changes meanwhile.
                ArrayList<RoomInfo> roomsInfo     = (ArrayList<RoomInfo>)mChatRoomsManager.getRoomsInfo().clone();
                
                if ( roomsInfo == null ) {
                    return null;
                }
                
                // The text is read on the background thread and upper-cased, as is the title
                // below, so matching ignores case.
                String filter = etSearch.getText().toString().toUpperCase();
                
                
                for ( RoomInfo room : roomsInfo ) {
                	// Skip rooms that include an admin user
                	if (room.getUsersidxFromName() != null ) {
                		boolean isInvalidUsers = false;
                		for (String userIdx : room.getUsersidxFromName()) {
	                		UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(context, userIdx);
	                		// Members that UserInfoManager cannot resolve do not exclude the room.
	                		// A single matching member is enough to skip it.
	                		if (userInfo != null) {
		                		if (userInfo.getIdType() == 4) {
		                			isInvalidUsers = true;
		                			break;
		                		}
	                		}
                		}
	
                		if (isInvalidUsers) continue;
                	}
                	
                    String roomTitle = roomtitleForRoominfo(room);
                    if ( roomTitle != null ) {
                        roomTitle = roomTitle.toUpperCase();
                    }
                    
                    // toString never yields null, so in practice this means an empty search, which
                    // keeps every room not skipped above.
                    if ( filter == null || filter.length() == 0 ) {
                        filteredRooms.add(room);
                        continue;
                    }
                    
                    // A room matches through Utils.initialCompare or by substring. For example,
                    // the filter "AB" matches the title "XABY" through indexOf.
                    if ( ( Utils.initialCompare(filter, roomTitle) )
                            || ( roomTitle.indexOf(filter) >= 0 ) ) {
                        filteredRooms.add(room);
                    } 
                }
                
                // Favorites first, then by last chat time, newest first
                Collections.sort(filteredRooms, new Comparator<RoomInfo>() {
                    // Favorites come first: if lhs is a favorite and rhs is not, rFav is false and
                    // -1 puts lhs first. Equal flags compare the time strings with the arguments
                    // swapped, so larger strings come first. A room with no last chat yields ""
                    // and sorts after the others, and any exception treats the pair as equal.
                    public int compare(RoomInfo lhs, RoomInfo rhs) {
                        boolean lFav = lhs.getRoomFavorite();
                        boolean rFav = rhs.getRoomFavorite();
                        
                        if (lFav == rFav) {
                        	try {
                        		String l = getLastChatTime(rhs);
                        		String r = getLastChatTime(lhs);
                        		return l.compareTo(r);
                        	} catch (Exception e) {
                        		return 0;
                        	}
                        }
                        else
                        	return rFav ? 1 : -1;
                    }
                });
                return filteredRooms;
            }
            
            @Override
            protected void onPostExecute(ArrayList<RoomInfo> result) {
                if ( mDetatched ) {
                    return;
                }
                if ( result != null ) {
                	// The list is rebuilt from the manager's current RoomInfo for each id, so rows
                	// show the latest objects. Ids the manager no longer knows are dropped.
                	rooms = new ArrayList<RoomInfo>();
              	  for (RoomInfo r : result) {
                  	  RoomInfo temp = mChatRoomsManager.getRoomInfo(r.getRoomIdx());
    				  if (temp != null) {
    					  rooms.add(temp);
    				  }
                  }
                    
                    notifyDataSetChanged();
                }
            }
            
        };
        
        // From Honeycomb on, execute() runs tasks one after another, so the thread pool lets a new
        // search start while a cancelled one is still finishing.
        if ( Utils.hasHoneycomb() ) {
            mSearchTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new Void[0] );
        } else {
            mSearchTask.execute(new Void[0]);
        }
	}

    /**
     * Returns "" when the room has no last chat or that chat has no time, which sorts those rooms
     * last.
     */
    public String getLastChatTime(RoomInfo roomInfo) {
        String timeString = "";
        String roomIdx = roomInfo.getRoomIdx();
        
        TalkInfo lastTalkInfo = mChatRoomsManager.getLastChatForRoomIdx(roomIdx);
        
        if ( lastTalkInfo == null ||
                lastTalkInfo.getTime() == null ) {
            return timeString;
        }
        timeString = lastTalkInfo.getTime().toString();
        
        return timeString;
    }
	
	String roomtitleForRoominfo(RoomInfo roomInfo) {
	    // Returns an empty title when detached, so filtering off the UI thread can still run.
	    if ( getActivity() == null ) {
	        return "";
	    }
	    return mChatRoomsManager.roomtitleForRooms(getActivity(), roomInfo);
	}
	
	void notifyDataSetChanged() {
		// Any exception here is swallowed, so a failure partway through leaves the views as they
		// were at that point.
		try {
		roomsAdapter.notifyDataSetChanged();
		roomsListView.setBackgroundResource(R.drawable.dontalk_white_background);
		roomsListView.setCacheColorHint(getResources().getColor(R.color.dontalk_white));
		roomsListView.invalidateViews();
		// Empty list: with no search text, the footer shows the empty-rooms message with a themed
		// image, 75dp padding and a gray background, and the search bar is hidden. With search
		// text, it shows the no-result message with 25dp padding and no image.
		if(rooms.size() <= 0){
		    mNoResultLayout.setVisibility(View.VISIBLE);
		    // Adds the footer again if an earlier non-empty refresh removed it.
		    if ( roomsListView.getFooterViewsCount() == 0 ) {
			    roomsListView.addFooterView(mNoResultLayout);
		    }
		    if( etSearch.getText().length() == 0){
		        mSearchBody.setVisibility(View.GONE);
		        mNoSearchResult.setText(R.string.dontalk_chatroom_empty);
		        int padding = Global.getPixels(getActivity(), 75);
		        mNoSearchResult.setPadding(0, padding, 0, padding);
		        
		        Drawable emptyImage = DontalkTheme.getThemeImageDrawable(getActivity(), "bg_no_contents");
		        emptyImage.setBounds(0, 0, 
		        		emptyImage.getIntrinsicWidth(), 
		        		emptyImage.getIntrinsicHeight());
		        mNoSearchResult.setCompoundDrawablePadding(Global.getPixels(getActivity(), 20));
		        mNoSearchResult.setCompoundDrawables(null, emptyImage, null, null);
		        roomsListView.setBackgroundResource(R.drawable.dontalk_gray_background);
		        roomsListView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		    } else {
		        mSearchBody.setVisibility(View.VISIBLE);
                mNoSearchResult.setText(R.string.no_search_result);
                int padding = Global.getPixels(getActivity(), 25);
                mNoSearchResult.setPadding(0, padding, 0, padding);
                mNoSearchResult.setCompoundDrawables(null, null, null, null);
		    }
		} else {
		    if ( roomsListView.getFooterViewsCount() > 0 ) {
		        roomsListView.removeFooterView(mNoResultLayout);
		    }
		    mSearchBody.setVisibility(View.VISIBLE);
		}
		} catch (Exception e) {
		}
	}
	
	public class RoomsAdapter extends BaseAdapter {
		public RoomsAdapter(Context context) {
		}
		
		@Override
		public int getCount() {
			// Counts only rooms. The footer is handled separately by ListView.
			return rooms == null ? 0 : rooms.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null because rows read rooms directly by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
			    // New rows are created in item mode 1. Recycled rows keep that mode.
			    convertView = new ChattingListItemView(getActivity());
			    ((ChattingListItemView)convertView).setItemMode(1);
			}

			// Only the last row shows its bottom divider.
			if ( position + 1 == getCount() ) {
			    convertView.findViewById(R.id.view_chatting_row_bottom_line).setVisibility(View.VISIBLE);
			} else {
			    convertView.findViewById(R.id.view_chatting_row_bottom_line).setVisibility(View.GONE);
			}

			if (rooms == null || rooms.size() <= position)
				return convertView;

			// The position stored as the tag is what ItemClickListener uses to find the clicked
			// room.
			convertView.setOnClickListener(new ItemClickListener());
			
			((ChattingListItemView)convertView).setRoomInfo(rooms, position);
			convertView.setTag(position);
            View selectBtn = convertView.findViewById(R.id.v_dontalk_chatting_row_item_select);
            String roomIdx = rooms.get(position).getRoomIdx();
            if ( isSelected(roomIdx) ) {
                selectBtn.setBackgroundResource(R.drawable.friend_btn_s_on);
            } else {
                selectBtn.setBackgroundResource(R.drawable.friend_btn_s_off);
            }
			return convertView;
		}
	}
	
	/**
	 * True when the id is present in selected. indexOf gives -1 when it is absent.
	 */
	boolean isSelected(String userIdx) {
		int index = selected.indexOf(userIdx); 
		return ( index >= 0 && index < selected.size() );
	}
	
	public void resetSelected() {
	    // Does nothing if nothing is selected. Otherwise it clears the selection, redraws the rows
	    // and reports a count of zero with confirm unavailable.
	    if ( selected.size() > 0 ) {
	        selected.clear();
	        notifyDataSetChanged();
	        if ( mOnConfirmAvailableListener != null ) {
	            mOnConfirmAvailableListener.onItemSelectedCountChanged(0);
	            mOnConfirmAvailableListener.onConfirmNotAvailable();
	        }
	    }
	}

	/**
	 * Returns the fragment's own list, so changes made by a caller change the selection.
	 */
	public ArrayList<String> getSelected() {
		return selected;
	}
	
	public class ItemClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (rooms == null || rooms.size() <= 0)
				return;

			if (v.getTag() == null || rooms.size() == 0)
				return;

            // The tag holds the position set in getView, so it refers to rooms as it was when the
            // row was last bound.
            int pos = (Integer) v.getTag();
            
            RoomInfo info = rooms.get(pos);

			if (info == null)
				return;

			String idx = info.getRoomIdx();
			if (isSelected(idx)) {
				selected.remove(idx);
			} else {
				if (selected.size() >= MAX_SELECTABLE_COUNT) {
				    
				    if ( toastView != null ) {
				        toastView.cancel();
                    }
                    toastView = Toast.makeText(getActivity(),
                            getString(R.string.dontalk_chtroom_select_max_message),
                            Toast.LENGTH_SHORT);
                    toastView.show();
					return;
				}

				if (mMax > 0 && selected.size() >= mMax) {
					return;
				}
				
				selected.add(idx);
			}
			
	        if ( mOnConfirmAvailableListener != null ) {
	        	mOnConfirmAvailableListener.onItemSelectedCountChanged(selected.size());
	        	// With mMin 2, one selection reports not available and two report available. With
	        	// mMin -1, any selection above zero is enough.
	        	if (selected.size() > 0 && selected.size() >= mMin) {
					mOnConfirmAvailableListener.onConfirmAvailable();
				} else {
					mOnConfirmAvailableListener.onConfirmNotAvailable();
				}
	        }

			notifyDataSetChanged();
		}
	}

	/**
	 * Reflects the filtered rooms list, so an active search with no matches reports no chat rooms.
	 */
	public void menuRefresh() {
		if (mOnConfirmAvailableListener != null && rooms != null && rooms.size() > 0)
			mOnConfirmAvailableListener.onHaveChatRooms();
		else if (mOnConfirmAvailableListener != null)
			mOnConfirmAvailableListener.onNoChatRooms();
	}
	
	public void updateConfirmLayout() {
        // Unlike the click handler, this reports nothing when the selection is empty.
        if (mOnConfirmAvailableListener != null && selected != null && selected.size() > 0) {
			mOnConfirmAvailableListener.onItemSelectedCountChanged(selected.size());
			if (selected.size() > 0 && selected.size() >= mMin) {
				mOnConfirmAvailableListener.onConfirmAvailable();
			} else {
				mOnConfirmAvailableListener.onConfirmNotAvailable();
			}
        }
	}

}
