/*
 * Shows the user's chat rooms as a searchable list, with favorite rooms first and then the most
 * recent chat, and opens a chat room when a row is tapped. Room data comes from the shared
 * ChatRoomsManager. updateRooms filters and sorts a clone of the manager's room list on a
 * background AsyncTask, and updateRoomsSync does the same work on the calling thread. Both then
 * rebuild mRooms from the manager's own RoomInfo objects and refresh the adapter, and both record
 * the room with the latest chat in the manager's recentRoomInfo. RoomsAdapter binds the rows and
 * stores each touch-down point in x and y for the long-press popup. The static open helpers close
 * any open chat room before they start ChatRoomActivity.
 */
package com.melrevik.dontalk2.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.Log;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.RoomInfo;
import com.melrevik.dontalk2.TalkInfo;
import com.melrevik.dontalk2.chatmanage.ChatRoomActivity;
import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.popupfragments.ChattingPopupMenuFragment;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.ChattingListItemView;
import com.melrevik.dontalk2.tools.LockableListView;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * setRetainInstance keeps this instance across configuration changes, so fields such as mRooms,
 * popup and mSearchTask outlive the activity that hosted the fragment.
 */
@SuppressLint("ValidFragment")
public class ChattingFragment extends Fragment implements View.OnClickListener {
    private static String TAG;

    /**
     * Rows currently shown, in display order. Each refresh replaces the whole list rather than
     * editing it, and row tags index into it.
     */
    public ArrayList<RoomInfo> mRooms = null;
    ChatRoomsManager mChatRoomsManager = null;
    /**
     * Popup returned by MainMenuActivity for a long-pressed row. updateRooms dismisses it and
     * clears this field, because a refresh can change which room sits at the popup's position.
     */
    public ChattingPopupMenuFragment popup = null;

    LockableListView mRoomsListView;
    private RoomsAdapter mRoomsAdapter;

    public EditText etSearch;
    /**
     * Clear button inside the search bar, visible only while the search text is non-empty.
     */
    View editDelete;

    View mSearchBody;
    View mSearchLayout;
    /**
     * Inflated with no parent so it can be added and removed as a list footer.
     * notifyDataSetChanged attaches it only while mRooms is empty.
     */
    View mNoResultLayout;
    TextView mNoSearchResult;

    /**
     * True between onDetach and the next onAttach. Both update paths check it, so results are not
     * applied while the fragment has no host activity.
     */
    boolean mDetatched = false;
    public ChattingFragment() {
        super();
        setRetainInstance(true);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the application context rather than the activity, so the shared manager is not
        // handed a short-lived activity.
        mChatRoomsManager = ChatRoomsManager.inst(getActivity().getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Recycles each row view the adapter created that is still reachable, then the whole
        // fragment view tree.
        if(mRoomsAdapter != null)
            mRoomsAdapter.recycle();

        if(getView() != null)
            Utils.recursiveRecycle(getView());
    }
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
    public void onResume() {
        super.onResume();
        // Rooms may have changed while the fragment was paused, so the list is rebuilt each time
        // it becomes visible.
        updateRooms();
        hideSearchCursor();
    }
    public void hideSearchCursor() {
        // The cursor stays hidden until the field is touched (see its touch listener in
        // onCreateView).
        etSearch.setCursorVisible(false);

        if(getActivity() != null)
        Global.hideSoftKeyboard(getActivity());
    }

    /**
     * Every edit starts a new background search. updateRooms cancels any search still running, so
     * only the result for the latest text is applied.
     */
    TextWatcher mSearchTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            if(etSearch.getText().length() == 0) {
                editDelete.setVisibility(View.INVISIBLE);
                updateRooms();
            }
            else {
                editDelete.setVisibility(View.VISIBLE);
                updateRooms();
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.chatting_view, container, false);

        /***************
         * Search Bar
         *
         * 검색바 layout 초기화
         ******************/
        mSearchLayout = root.findViewById(R.id.ll_dontalk_liset_search_bar);
        mSearchBody = mSearchLayout.findViewById(R.id.ll_dontalk_list_search);

        // No parent is given here, so the layout can later be added as a footer and removed again.
        mNoResultLayout = inflater.inflate(R.layout.dontalk_friends_list_noresult, null);
        mNoSearchResult =(TextView)mNoResultLayout.findViewById(R.id.tv_dontalk_friends_list_noresult);

        etSearch = (EditText) mSearchLayout.findViewById(R.id.et_dontalk_list_search);
        etSearch.setImeActionLabel("Search", 0);
        // NO_EXTRACT_UI keeps the keyboard from opening its full-screen editor in landscape, and
        // IME_ACTION_SEARCH shows a search action key.
        etSearch.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        etSearch.setHint(R.string.dontalk_chatting_list_search_hint);
        // Returning false lets the EditText still handle the touch normally (focus, caret
        // placement) after the cursor is shown.
        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            etSearch.setCursorVisible(true);
            return false;
            }
        });
        etSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Only the ACTION_DOWN of Enter triggers a refresh, so one key press gives one search.
            // The event is consumed, so no newline reaches the field; the matching ACTION_UP falls
            // through and returns false.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                updateRooms();
                if(getActivity() != null)
                Global.hideSoftKeyboard(getActivity());
                return true;
            }
            return false;
            }
        });
        etSearch.addTextChangedListener(mSearchTextWatcher);

        editDelete = mSearchLayout.findViewById(R.id.v_dontalk_list_search_delete);
        editDelete.setOnClickListener(new View.OnClickListener() {

             public void onClick(View v) {
             // Setting empty text fires mSearchTextWatcher, which hides this button and refreshes
             // the list.
             if(etSearch != null)
                 etSearch.setText("");
             }
        });

        // Runs before the list view and adapter exist. The task's onPostExecute is posted to the
        // main thread, so it cannot run until this method has returned and both are set.
        updateRooms();

        mRoomsListView = (LockableListView)root.findViewById(R.id.lvRooms);
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        mRoomsListView.addFooterView(mNoResultLayout);

        if (Utils.hasHoneycomb()) {
            mRoomsListView.setOverScrollMode(LockableListView.OVER_SCROLL_NEVER);
            }
        mRoomsAdapter = new RoomsAdapter(getActivity().getApplicationContext());
        mRoomsListView.setAdapter(mRoomsAdapter);
        // Any touch on the list hides the keyboard. Returning false leaves scrolling and row
        // clicks unaffected.
        mRoomsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                /**********
                 * 키보드 내림 (Keyboard dismiss)
                 **********/
                if(getActivity() == null) return false;
                InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                return false;
            }
        });

        // Fills mRooms at once so the first layout already has rows. The asynchronous updateRooms
        // started above later replaces them.
        updateRoomsSync();
        return root;
    }

    /**
     * Same filtering, recent-room tracking and sorting as the background task in updateRooms, but
     * it runs on the calling thread and matches the search text case-sensitively.
     */
    public void updateRoomsSync(){
        if (getActivity() == null) return;

        ArrayList<RoomInfo> rooms;
        // ArrayList.clone is shallow, so the loop and the sort work on a separate list that still
        // holds the manager's RoomInfo objects.
        ArrayList<RoomInfo> roomsInfo = (ArrayList<RoomInfo>) mChatRoomsManager.getRoomsInfo().clone();  /* roomsinfo - 유저의 방리스트 */

        rooms = new ArrayList<RoomInfo>();

        if (roomsInfo != null) {
            // recentRoomInfo is cleared, then set to the room with the greatest last-chat time
            // across all rooms, not only the ones that match the search. Times are compared as
            // strings, and a room with no chat gives "", which is lower than any non-empty string,
            // so it never replaces a room that has a chat.
            mChatRoomsManager.recentRoomInfo = null;
            String search = etSearch.getText().toString();
            for(RoomInfo roomInfo : roomsInfo) {
                if(search == null || search.length() == 0)
                    rooms.add(roomInfo);
                else {
                    String otherName = roomtitleForRoominfo(roomInfo);

                    // A room matches when Utils.initialCompare accepts the query against the room
                    // title, or when the title contains the query as a substring (query "an"
                    // matches "Dan").
                    if(Utils.initialCompare(search, otherName) || otherName.indexOf(search) >= 0) {
                    rooms.add(roomInfo);
                    }
                }

                    /* 가장 최신, 최후에 대화한 채팅방 정보를 recentRoomInfo에 넣어준다  */
                if(mChatRoomsManager.recentRoomInfo == null) {
                        mChatRoomsManager.recentRoomInfo = roomInfo;
                } else {
                    try {
                        if(getLastChatTime(mChatRoomsManager.recentRoomInfo).compareTo(getLastChatTime(roomInfo)) < 0) mChatRoomsManager.recentRoomInfo = roomInfo;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Favorites sort first. Within the same favorite state, rooms sort by last-chat time
            // string, newest first. If a time lookup throws, the pair counts as equal.
            Collections.sort(rooms, new Comparator<RoomInfo>() {
                @Override
                public int compare(RoomInfo lhs, RoomInfo rhs) {
                    boolean leftFavorite = lhs.getRoomFavorite();
                    boolean rightFavorite = rhs.getRoomFavorite();
                    if(leftFavorite == rightFavorite) {
                        try {
                            return getLastChatTime(rhs).compareTo(getLastChatTime(lhs));
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                    // Reached only when the favorite flags differ. Example: lhs favorite and rhs
                    // not gives -1, so lhs comes first.
                    return rightFavorite?1:-1;
                }
            });
        }

        if(mDetatched)
            return;

        if(rooms != null) {
            mRooms = new ArrayList<RoomInfo>();
            for(RoomInfo info : rooms) {
                // Each room is fetched again by index from the manager, so mRooms holds the
                // manager's current objects. A room the manager no longer returns is dropped.
                RoomInfo roomInfo = mChatRoomsManager.getRoomInfo(info.getRoomIdx());
                if(roomInfo != null)
                    mRooms.add(roomInfo);
            }

          notifyDataSetChanged();

            // After every refresh, a notification with the SETCHATTINGBTN action is posted through
            // Global.postNoti.
            Global.postNoti(getActivity(), DontalkService.DONTALK_INTENT_BROADCAST_ACTION_MAINFRAGMENT_SETCHATTINGBTN);
            Log.d("d", "mRooms.size() " + mRooms.size() );
        }

    }

    /**
     * Background search started by the latest updateRooms call. Each call cancels the previous
     * task before it replaces this field.
     */
    AsyncTask<Void, Void, ArrayList<RoomInfo>> mSearchTask = null;
    /**
     * Asynchronous refresh: dismisses any row popup, cancels the previous search, then filters and
     * sorts on a worker thread and applies the result on the main thread in onPostExecute.
     */
    public void updateRooms() {
        if (getActivity() == null) return;

        if (popup != null) {
            popup.popbackStack(null);
            popup = null;
        }

        if(mSearchTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older search
            // never overwrites the result of a newer one.
            mSearchTask.cancel(true);
            mSearchTask = null;
        }

        mSearchTask = new AsyncTask<Void, Void, ArrayList<RoomInfo>>() {
            @Override
            protected ArrayList<RoomInfo> doInBackground(Void... params) {
                ArrayList<RoomInfo> rooms;
                ArrayList<RoomInfo> roomsInfo = null;

                // Checked only once, before the work begins. A task cancelled later still finishes
                // the loop, but its result is discarded.
                if(mDetatched || isCancelled())
                    return null;

                rooms = new ArrayList<RoomInfo>();
                roomsInfo = (ArrayList<RoomInfo>) mChatRoomsManager.getRoomsInfo().clone();

                if (roomsInfo != null) {
                    mChatRoomsManager.recentRoomInfo = null;
                    String search = null;
                    if (etSearch.getText().length() > 0) search = etSearch.getText().toString();
                    // Both the query and each title are upper-cased, so matching ignores case:
                    // "dan" becomes "DAN" and matches the title "Dan".
                    if (search != null) search = search.toUpperCase();

                    for (RoomInfo roomInfo : roomsInfo) {
                        if (search == null || search.length() == 0) {
                            rooms.add(roomInfo); // 모든 채팅방을 rooms 에 add 한다 .
                        } else {
                            String otherName = roomtitleForRoominfo(roomInfo);
                            if (otherName != null) otherName = otherName.toUpperCase();
                            /* search 조건에 따라 rooms 에 필요한 채팅방만 담는다 */
                            if (Utils.initialCompare(search, otherName) || otherName.indexOf(search) >= 0) {
                                rooms.add(roomInfo);
                            }
                        }
                        if (mChatRoomsManager.recentRoomInfo == null) {
                            mChatRoomsManager.recentRoomInfo = roomInfo;
                        } else {
                            try {
                                if (getLastChatTime(mChatRoomsManager.recentRoomInfo).compareTo(getLastChatTime(roomInfo)) < 0) {
                                    mChatRoomsManager.recentRoomInfo = roomInfo;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    /* 리스트에서 갱신날짜가 최신순으로 앞에 오게 된다 */
                    Collections.sort(rooms, new Comparator<RoomInfo>() {
                        @Override
                        public int compare(RoomInfo lhs, RoomInfo rhs) {
                            boolean leftFavorite = lhs.getRoomFavorite();
                            boolean rightFavorite = rhs.getRoomFavorite();
                            if (leftFavorite == rightFavorite) {
                                try {
                                    return getLastChatTime(rhs).compareTo(getLastChatTime(lhs));
                                } catch (Exception e) {
                                    return 0;
                                }
                            }
                            return rightFavorite ? 1 : -1;
                        }
                    });
                    return rooms;
                }

                // Returning null makes onPostExecute leave mRooms and the list unchanged.
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<RoomInfo> rooms) {
                // Checked again on the main thread, because the fragment may have been detached
                // while the background work ran.
                if(mDetatched || getActivity() == null)
                    return;

                if(rooms != null) {
                    mRooms = new ArrayList<RoomInfo>();
                    for(RoomInfo info : rooms) {
                        RoomInfo roomInfo = mChatRoomsManager.getRoomInfo(info.getRoomIdx());
                        if(roomInfo != null)
                            mRooms.add(roomInfo);
                    }

                    notifyDataSetChanged();

                    Global.postNoti(getActivity(), DontalkService.DONTALK_INTENT_BROADCAST_ACTION_MAINFRAGMENT_SETCHATTINGBTN);
                }
            }
            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        };

        // From Honeycomb on, plain execute() runs tasks one at a time on a single thread. The
        // thread pool lets a new search start without waiting for a cancelled one to finish.
        if (Utils.hasHoneycomb())
            mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mSearchTask.execute();
    }

    /**
     * Sort key for a room: the string form of its last chat's time, or "" when the room has no
     * last chat or the chat has no time. Callers compare these strings lexically.
     */
    public String getLastChatTime(RoomInfo myRoomInfo) {
        String roomIdx = myRoomInfo.getRoomIdx();
        TalkInfo talk = mChatRoomsManager.getLastChatForRoomIdx(roomIdx);
        return talk != null && talk.getTime() != null ? talk.getTime().toString() : "";
    }

    /**
     * Refreshes the adapter and picks one of three looks. With rows present, the footer is removed
     * and the search bar shown. With no rooms and no query, the search bar is hidden and an
     * empty-rooms message with an illustration appears on gray. With no match for a query, a plain
     * no-result message appears. Any exception is printed and swallowed.
     */
    void notifyDataSetChanged() {
        try {
            mRoomsAdapter.notifyDataSetChanged();

            // White background and cache hint are set on every call, so the gray look of the empty
            // state is undone once rows return.
            mRoomsListView.setBackgroundResource(R.drawable.dontalk_white_background);
            mRoomsListView.setCacheColorHint(getResources().getColor(R.color.dontalk_white));

            mRoomsListView.invalidateViews();
            if(mRooms.size() <= 0) {
                // Re-added only when absent, so the list never holds the footer twice.
                if(mRoomsListView.getFooterViewsCount() == 0)
                    mRoomsListView.addFooterView(mNoResultLayout);

                if(etSearch.getText().length() == 0) {
                    // Nothing to search in an empty room list, so the search bar body is hidden.
                    mSearchBody.setVisibility(View.GONE);
                    mNoSearchResult.setText(R.string.dontalk_chatroom_empty);
                    // Global.getPixels turns 75.0f into a pixel count for this activity. The same
                    // value pads top and bottom of the message.
                    int pix = Global.getPixels(getActivity(), 75.0f);
                    mNoSearchResult.setPadding(0, pix, 0, pix);
                    Drawable d = DontalkTheme.getThemeImageDrawable(getActivity(), "bg_no_contents");
                    // setCompoundDrawables uses the drawable's bounds as given, so they are set to
                    // its intrinsic size first.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    mNoSearchResult.setCompoundDrawablePadding(Global.getPixels(getActivity(), 20.0f));
                    mNoSearchResult.setCompoundDrawables(null, d, null, null);
                    mRoomsListView.setBackgroundResource(R.drawable.dontalk_gray_background);
                    // Transparent cache hint so the gray background, not a solid colour, shows
                    // behind the list while it scrolls.
                    mRoomsListView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
                } else {
                    mSearchBody.setVisibility(View.VISIBLE);
                    mNoSearchResult.setText(R.string.no_search_result);
                    int pix = Global.getPixels(getActivity(), 25.0f);
                    mNoSearchResult.setPadding(0, pix, 0, pix);
                    mNoSearchResult.setCompoundDrawables(null, null, null, null);
                }
            } else {
                // The only footer added in this file is mNoResultLayout, so any footer present is
                // taken to be it.
                if(mRoomsListView.getFooterViewsCount() > 0) {
                    mRoomsListView.removeFooterView(mNoResultLayout);
                }

                mSearchBody.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when there is no activity; otherwise the manager builds the title from the room.
     */
    String roomtitleForRoominfo(RoomInfo roomInfo) {
        if(getActivity() == null) return "";

        return mChatRoomsManager.roomtitleForRooms(getActivity().getApplicationContext(), roomInfo);
    }


    /**
     * Takes the row's screen position and subtracts the status bar height (top of the visible
     * display frame), so y is relative to the window content. It reads the row's favorite and
     * alarm flags, locks list scrolling and asks the host for the popup. The host must be a
     * MainMenuActivity, or the cast throws.
     */
    void showLongClickPopup(View v) {
        if(getActivity() == null) return;

        int location[] = {0, 0};
        v.getLocationOnScreen(location);

        Window w= getActivity().getWindow();
        Rect r = new Rect();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        int statusbarHeight = r.top;

        Integer pos = (Integer) (v.getTag());
        // The view tag is the row's index into mRooms. A missing or out-of-range index shows no
        // popup.
        if(mRooms == null || pos == null || mRooms.size() <= pos) return;

        RoomInfo roomInfo = mRooms.get(pos);
        boolean favorite = roomInfo.getRoomFavorite();
        boolean bell = roomInfo.getRoomAlarm();

        // Locks list scrolling while the popup is open, so the row stays under it.
        setPopupShownState(true);

        popup = ((MainMenuActivity)getActivity()).showChattingRoomsMenu(v, location[0], location[1]-statusbarHeight, pos, favorite, bell);
    }

    public void setPopupShownState(boolean shown) {
        if (mRoomsListView != null)
            mRoomsListView.setLockState(shown);
    }

    @Override
    public void onClick(View v) {
        if( ! Global.canClick(500)) return;
        Integer pos = (Integer)(v.getTag());
        // The row's tag is read as its index into mRooms. A stale index or a missing activity
        // ignores the tap.
        if(pos == null || mRooms.size() <= pos || getActivity() == null) return;
        RoomInfo roomInfo = mRooms.get(pos);
        Global.hideSoftKeyboard(getActivity());
        openRoomWithRoomInfo(getActivity(), roomInfo, null);
    }

    /**
     * Finishes the chat room the manager records as current and calls onRoomClosed(false) on it,
     * so starting a room never leaves the previous one open.
     */
    public static void closeOldChatRoom(Context context) {
        if(ChatRoomsManager.inst(context).curChatRoom != null) {
            ChatRoomsManager.inst(context).curChatRoom.finish();
            ChatRoomsManager.inst(context).curChatRoom.onRoomClosed(false);
        }
    }

    /**
     * Closes the current room, asks UserInfoManager to remove the room's users from the new-friend
     * list and ignores the outcome, then starts ChatRoomActivity. SINGLE_TOP reuses that activity
     * if it is already on top of the task.
     */
    public static void openRoomWithRoomInfo(Context context, RoomInfo roomInfo, ArrayList<TalkInfo> sendingContentsInfo) {
        closeOldChatRoom(context);
        /*-인원이 어떤경우라도 새 친구 사용자만 삭제 처리 */
        ArrayList<String> rInfo = roomInfo.getUsersidxFromName();
        UserInfoManager.inst().reqRemoveNewFriend(context, rInfo, new Global.Response() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail() {
            }
        });
        Log.e(TAG, "openRoomWithRoomInfo(), start ChatRoomActivity !!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        Intent cIntent = new Intent(context, ChatRoomActivity.class);
        cIntent.putExtra("roomidx", roomInfo.getRoomIdx());
        cIntent.putExtra("mayLockScreen", false);
        // ArrayList has no Parcelable overload, so the Serializable form of putExtra is used, and
        // every TalkInfo must serialize when the intent is delivered.
        if(sendingContentsInfo != null)
            cIntent.putExtra("sendingContentsInfo", sendingContentsInfo);

        cIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(cIntent);
    }

    /**
     * Lighter variant: ignores a null index, passes no mayLockScreen or pending contents, and does
     * not touch the new-friend list.
     */
    public static void openRoomWithRoomIdx(Context context,  String roomIdx) {
        if(roomIdx == null) return;
        closeOldChatRoom(context);
        Intent cIntent = new Intent(context, ChatRoomActivity.class);
        cIntent.putExtra("roomidx", roomIdx);
        cIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(cIntent);
    }

    /**
     * Count follows mRooms. getItem and getItemId return placeholders, and each row view binds
     * itself from mRooms by position.
     */
    public class RoomsAdapter extends BaseAdapter {
        /**
         * Weak references let discarded row views be collected while recycle can still reach the
         * live ones.
         */
        private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

       public RoomsAdapter(Context context) {
        }
        public void recycle() {
            for(WeakReference<View> ref : mRecycleList) {
                try {
                Utils.recursiveRecycle(ref.get());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getCount() {
             return mRooms != null ? mRooms.size() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView reuses rows, so listeners and backgrounds are set on every bind, not only
            // when a new ChattingListItemView is created.
            ChattingListItemView h = null;
            if(convertView == null) {
                convertView = new ChattingListItemView(getActivity());
                mRecycleList.add(new WeakReference<View>(convertView));
            }

            final View view = convertView.findViewById(R.id.rl_content);
            final View mask = convertView.findViewById(R.id.view_profile_mask);

            view.setOnClickListener(ChattingFragment.this);

            // If the last touch-down point lies outside the row's visible area, the long press
            // only restores the row's background and is not consumed. Otherwise a row cut off at
            // the top or bottom is first scrolled fully into view, and the popup is posted to run
            // after that layout; a fully visible row shows it at once.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View v) {
                    Rect r = new Rect();
                    v.getGlobalVisibleRect(r);
                    if (r.contains(x, y) == false) { //자손의 영역을 벗어날때

                        if (v.isSelected()) {
                             v.setBackgroundColor(getResources().getColor(R.color.dontalk_focused_background));
                             mask.setBackgroundResource(R.drawable.chat_bg_thumb_r);
                        } else {
                            v.setBackgroundResource(0);
                            mask.setBackgroundResource(R.drawable.chat_bg_thumb);
                        }
                        return false;
                    }
                    v.setPressed(false);

                    if (v.getTag() != null) {
                        int pos = Integer.valueOf(v.getTag().toString());
                        Rect listR = new Rect();
                        Point listPoint = new Point();
                        mRoomsListView.getGlobalVisibleRect(listR, listPoint);
                        int location[] = {0, 0};
                        v.getLocationInWindow(location);
                        // Example: the row's top is at 300 in the window and the list's top at
                        // 320, so gap is -20 and the row is partly hidden above the list.
                        int gap = location[1] - listPoint.y;
                        if (gap < 0) {
                             mRoomsListView.setSelection(pos);//선택한 어댑터로 포커스 이동
                             new Handler().post(new Runnable() {
                                  public void run() {
                                       showLongClickPopup(v);
                                  }
                              });
                          } else {
                                Rect visibleRect = new Rect();
                                Point point = new Point();
                                v.getGlobalVisibleRect(visibleRect, point);

                                int height = v.getMeasuredHeight();
                                int vheight = visibleRect.bottom - visibleRect.top;

                                if (vheight < height) {

                                    // Shifts the row up by its hidden part. Example: height 120,
                                    // visible 80, point.y 600, list top 200 gives 600 - 40 - 200 =
                                    // 360 as the row's new offset from the list top.
                                    int top = point.y - (height - vheight) - listR.top;
                                    // setSelectionFromTop counts header rows, so the adapter
                                    // position is offset by the header count.
                                    mRoomsListView.setSelectionFromTop(pos + mRoomsListView.getHeaderViewsCount(), top);//선택한 어댑터로 포커스 이동

                                    new Handler().post(new Runnable() {
                                        public void run() {
                                            showLongClickPopup(v);
                                        }
                                    });
                                } else {
                                showLongClickPopup(v);
                                }

                    }
                    }
                return true;
                }
            });
            view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                    // Masking drops the pointer-index bits, so only a plain touch-down of any
                    // pointer is handled here.
                    if ((event.getAction()&MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) {
                        return false;
                    }
                    x = y = 0;
                    // Raw screen coordinates go to the fragment fields x and y, which the
                    // long-click listener reads later.
                    x = (int)event.getRawX();
                    y = (int)event.getRawY();

                    Rect r = new Rect();
                    v.getGlobalVisibleRect(r);
                    if (r.contains(x, y) == false) { //자손의 영역을 벗어날때
                       if (v.isSelected()) {
                             v.setBackgroundColor(getResources().getColor(R.color.dontalk_focused_background));
                             mask.setBackgroundResource(R.drawable.chat_bg_thumb_r);
                       } else {
                           v.setBackgroundResource(0);
                           mask.setBackgroundResource(R.drawable.chat_bg_thumb);
                       }
                       // Consuming a down outside the row keeps it from becoming pressed or
                       // clickable for that gesture.
                       return true; //선택적....자식에서 이벤트 소모
                   } else {
                       //해당 영역 안에 있을 때
                       v.setBackgroundResource(R.drawable.dontalk_chattingroom_button_selector);
                       mask.setBackgroundResource(R.drawable.dontalk_profile_mask_selector_w);
                       return false;
                      }
                    }
            });
            View divider = convertView.findViewById(R.id.view_chatting_row_bottom_line);
            // Only the last row shows the bottom divider: with 5 rooms, position 4 shows it and
            // positions 0 to 3 hide it.
            if((position + 1) == getCount())
                divider.setVisibility(View.VISIBLE);
            else
                divider.setVisibility(View.GONE);

            // mRooms may have been replaced since the count was taken, so an out-of-range position
            // returns the view without binding room data.
            if(mRooms == null || mRooms.size() <= position)
                return convertView;

            h =(ChattingListItemView)convertView;
            h.setRoomInfo(mRooms, position);

            // A reused row may still carry the pressed selector, so its background is reset to
            // match its selected state.
            if (view.isSelected()) {
                view.setBackgroundColor(getResources().getColor(R.color.dontalk_focused_background));
                mask.setBackgroundResource(R.drawable.chat_bg_thumb_r);
            } else {
                view.setBackgroundResource(0);
                mask.setBackgroundResource(R.drawable.chat_bg_thumb);
            }
            return convertView;
        }
    }

    /**
     * Scrolls to the first room with unread messages, or to the top. Posting waits until the list
     * has finished any pending layout.
     */
    public void scrollTop() {
        if (mRoomsListView != null) {
            final int  position = getNoreadRoomPosition();
            mRoomsListView.post( new Runnable() {
                public void run() {
                    if (Utils.hasHoneycomb())
                        mRoomsListView.smoothScrollToPositionFromTop(position, - Global.getPixels(getActivity() , 0.5f));
                    else
                        mRoomsListView.smoothScrollToPosition(position);
                }
            } );
        }
    }
    /**
     * Raw coordinates of the latest ACTION_DOWN on any row, shared by all rows and read by the
     * long-press check.
     */
    int x, y;

    /**
     * Returns the index of the first room with an unread count above zero, else 0. Example: unread
     * counts [0, 0, 3, 1] give 2.
     */
    private int getNoreadRoomPosition(){
    if(mRooms != null){
             for (int i = 0; i <  mRooms.size(); i++) {
             RoomInfo myRoomInfo = mRooms.get(i);
                 if (myRoomInfo.getUnReadCount() > 0) {
                     return i;
                 }
             }
    }
        return 0;
    }
}
