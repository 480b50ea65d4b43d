/*
 * Builds a friend picker: it loads the signed-in user's friends in the background, shows them in
 * sections in a list, and keeps a newest-first list of chosen user ids with a matching strip of
 * avatar rows. Typing in the search box, resuming, or reloading after a context-menu action all go
 * through search(), which runs an AsyncTask, then reqList() refills the adapter and menuRefresh()
 * redraws it. Each click changes selected, updates the avatar strip and tells the
 * IOnConfirmAvailable listener the new count and whether confirming is allowed. The bounds and the
 * pre-select check must be set before the user starts picking. Async callbacks check mDetatched
 * before touching views.
 */
package com.melrevik.dontalk2.fragments;

import android.app.Activity;
import android.app.Service;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.melrevik.dontalk2.FriendSelectActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.store.DontalkStoreService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;
import java.util.List;

public class FriendSelectFragment extends Fragment {
	/**
	 * User taken from the long-pressed view's tag in onCreateContextMenu; onContextItemSelected
	 * acts on this user.
	 */
	UserInfo currentLongClicked;
	
	FriendListAdapter mFriendAdapter;
	View editDelete;
	EditText etSearch;
	ListView mFriendListView;
	LinearLayout mSelectedFrame;
	View mSearchBody;
	View mSearchLayout;
	/**
	 * List display mode read from shared preferences in onCreate and passed to the adapter; mode 1
	 * is the only one that re-measures slots on rotation.
	 */
	private int mCurrentListMode = 0;
	IOnConfirmAvailable mOnConfirmAvailableListener;
	ArrayList<String> mFriends;
	View mNoResultLayout;
	TextView mNoSearchResult;
	/**
	 * Number of item slots per row, recomputed by updateSlotCount from the screen size.
	 */
	public int mSlotCount = 3;
	View mProgressBar;
	/**
	 * -1 in mMin, mMax and mMaxEachSend means no bound, because mMax and mMaxEachSend are only
	 * checked when greater than zero, and with mMin at -1 any non-empty selection passes.
	 */
	int mMin = -1;
	int mMax = -1;
	int mMaxEachSend = -1;
	String mMaxOverMessage;
	String mMaxEachSendOverMessage;
	boolean mShouldCheckBeforeSelect = false;
	String mStoreRequestParam;
	/**
	 * True while a pre-select check request is pending; onItemClicked ignores all clicks until its
	 * callback clears it.
	 */
	boolean mIsRequesting = false;
	/**
	 * When true, picks past mMax are still allowed and the message shows only once, when the count
	 * is exactly mMax.
	 */
	boolean isMaxOverTouch = false;

    /**
     * Set in onDetach and cleared in onAttach; background and network callbacks return early when
     * it is set, so they do not touch views of a detached fragment.
     */
    private boolean mDetatched = false;

	public void setOnConfirmAvailableListener(IOnConfirmAvailable listener) {
		mOnConfirmAvailableListener = listener;
	}

	/**
	 * A max of 3 with isMaxOverTouch false shows mMaxOverMessage and refuses the fourth pick; with
	 * it true the fourth pick shows the message and goes through, and the fifth goes through
	 * silently.
	 */
	public void setSelectBound(int min, int max, String maxOverMessage, boolean isMaxOverTouch) {
		mMin = min;
		mMax = max;
		mMaxOverMessage = maxOverMessage;
		this.isMaxOverTouch = isMaxOverTouch;
	}

	public void setEachSendSelectBound(int maxEachSend, String maxEachSendOverMessage) {
		mMaxEachSend = maxEachSend;
		mMaxEachSendOverMessage = maxEachSendOverMessage;
	}

	/**
	 * When checkBeforeSelect is true, each new pick is sent to DontalkStoreService with
	 * storeRequestParam and is added only after that call succeeds.
	 */
	public void setShouldCheckBeforeSelect(boolean checkBeforeSelect, String storeRequestParam) {
		mShouldCheckBeforeSelect = checkBeforeSelect;
		mStoreRequestParam = storeRequestParam;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so the selected list, when the activity is recreated;
		// onViewCreated rebuilds the avatar strip and confirm state from it.
		setRetainInstance(true);

		SharedPreferences preference = getActivity().getSharedPreferences("dontalk", Activity.MODE_PRIVATE);
		mCurrentListMode = preference.getInt("friends_list_key", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dontalk_select_friend_fragment, container, false);
		// Runs before the adapter is built so the adapter gets the slot count for the current
		// orientation.
		updateSlotCount();
		
		mProgressBar = v.findViewById(R.id.pb_dontalk_friend_select_view_progressBar);
		mFriendListView = (ListView) v.findViewById(R.id.lvFriend);
		mSearchLayout = v.findViewById(R.id.ll_dontalk_liset_search_bar);
		mSearchBody = mSearchLayout.findViewById(R.id.ll_dontalk_list_search); 
		
        mNoResultLayout = inflater.inflate(R.layout.dontalk_friends_list_noresult, null);
        mNoSearchResult = (TextView) mNoResultLayout.findViewById(R.id.tv_dontalk_friends_list_noresult);
        // The no-result footer is added before setAdapter, which ListView on older platform
        // versions requires. It stays invisible until menuRefresh finds the adapter empty.
        mFriendListView.addFooterView(mNoResultLayout);
        mNoResultLayout.setVisibility(View.INVISIBLE);
        
        mFriendAdapter = new FriendListAdapter(getActivity(), mCurrentListMode, mSlotCount);
        mFriendAdapter.setCurrentAdapterMode(3);
        mFriendListView.setAdapter(mFriendAdapter);
        
        mSelectedFrame = (LinearLayout) v.findViewById(R.id.ll_dontalk_select_friend_selected_frame);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle args = getArguments();
		// getArguments() must be non-null here. The ids in shouldRemove are later left out of
		// every section.
		shouldRemove = args.getStringArrayList("shouldRemove");

		etSearch = (EditText) mSearchLayout.findViewById(R.id.et_dontalk_list_search);
		etSearch.setImeActionLabel("Search", EditorInfo.IME_NULL);
		etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		etSearch.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action runs the search right away; an empty box searches
				// with null, which lists all friends.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (etSearch.getText().length() == 0)
						search(null);
					else
						search(etSearch.getText().toString());

					return true;
				}
				return false;
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Every edit starts a new search, and search() cancels the previous task, so only
				// the latest text fills the list. The clear button shows only while there is text.
				if (etSearch.getText().length() == 0) {
					editDelete.setVisibility(View.INVISIBLE);
					search(null);
				}
				else {
					editDelete.setVisibility(View.VISIBLE);
					search(etSearch.getText().toString());
				}
			}
		});
		// Assigned after the watcher is added, but the watcher only runs on later edits, so
		// editDelete is set by then.
		editDelete = mSearchLayout.findViewById(R.id.v_dontalk_list_search_delete);
		editDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etSearch != null) {
					etSearch.setText("");
				}
			}
		});	
		
		mFriendListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list hides the keyboard; returning false lets the list still scroll
				// and take clicks.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				return false;
			}
		});
		
		mFriendAdapter.setOnItemEventListener(new FriendListAdapter.IOnItemEventListener() {

			@Override
			public void onBlockClicked(UserInfo user) {
			}

			@Override
			public void onHideClicked(UserInfo user) {
			}

			@Override
			public boolean onItemLongclicked(UserInfo user) {
				return false;
			}

			@Override
			public void onAddClicked(UserInfo info) {
			}

			@Override
			public void onItemClicked(final UserInfo user) {
				// Clicks are dropped while a pre-select check is pending and for the signed-in
				// user's own row.
				if (mIsRequesting || user == null)
					return;

				if (user.useridx().equals(UserInfoManager.inst().getMyUserInfo().useridx()))
					return;

				// A click on a chosen user deselects them. Removal skips every bound and the store
				// check.
				if (isSelected(user.useridx())) {
					removeSelected(user.useridx());
				} else {
					if (mMax > 0 && selected.size() >= mMax) {
						if (!isMaxOverTouch) {
							if (mMaxOverMessage != null)
								Toast.makeText(getActivity(), mMaxOverMessage, Toast.LENGTH_SHORT).show();
							return;
						} else {
							if (mMaxOverMessage != null && selected.size() == mMax) {
								Toast.makeText(getActivity(), mMaxOverMessage, Toast.LENGTH_SHORT).show();
							}
						}

					}

					// With mMaxEachSend at 5, the message shows when the count is exactly 5 before
					// the pick, and the sixth pick still goes through.
					if (mMaxEachSend > 0 && selected.size() == mMaxEachSend) {
						if (mMaxEachSendOverMessage != null)
							Toast.makeText(getActivity(), mMaxEachSendOverMessage, Toast.LENGTH_SHORT).show();
					}

					// The store-check path returns early, so the count update and menuRefresh run
					// in the callback, after the outcome is known. A failed check leaves the user
					// unchosen.
					if (mShouldCheckBeforeSelect) {
						mProgressBar.setVisibility(View.VISIBLE);
						mIsRequesting = true;
						DontalkStoreService.inst().requestPostCheckSelectedUser(getActivity(), user.useridx(), user.getUserName(getActivity()), mStoreRequestParam, new DontalkStoreService.IOnPostCheckSelectedUser() {

							@Override
							public void onSuccess() {
								if (mDetatched)
									return;

								mProgressBar.setVisibility(View.GONE);
								mIsRequesting = false;
								addSelected(user.useridx());
								if (mOnConfirmAvailableListener != null) {
									mOnConfirmAvailableListener.onItemSelectedCountChanged(selected.size());
									// Confirm needs at least one chosen user and at least mMin of
									// them; with mMin 2 and one chosen, onConfirmNotAvailable is
									// sent.
									if (selected.size() > 0 && selected.size() >= mMin)
										mOnConfirmAvailableListener.onConfirmAvailable();
									else
										mOnConfirmAvailableListener.onConfirmNotAvailable();
								}
								menuRefresh();
							}

							@Override
							public void onFailure(String error, String errorCode) {
								if (mDetatched)
									return;

								mProgressBar.setVisibility(View.GONE);
								mIsRequesting = false;

								if (mDetatched)
									return;
								else if (error == null || error.length() <= 0)
									return;

								// A non-null error code other than "0" gets a modal dialog;
								// otherwise the message is shown as a toast. An empty or null
								// message shows nothing.
								if (errorCode != null && !"0".equals(errorCode)) {
									DontalkCustomAlertDialog alertDialog = new DontalkCustomAlertDialog(getActivity());
									alertDialog.makeType5(error, null, null);
									alertDialog.show();
								}
								else
									Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
							}
						});
						return;
					} else {
						addSelected(user.useridx());
					}
				}
				// Sent after every synchronous add or remove, so the host always sees the current
				// count and confirm state.
				if (mOnConfirmAvailableListener != null) {
					mOnConfirmAvailableListener.onItemSelectedCountChanged(selected.size());
					if (selected.size() > 0 && selected.size() >= mMin)
						mOnConfirmAvailableListener.onConfirmAvailable();
					else
						mOnConfirmAvailableListener.onConfirmNotAvailable();
				}
				menuRefresh();
			}

		});

		updateConfirmLayout();
		updateSelectedView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs the search again on each resume so hide, block or favorite changes made elsewhere
		// show up, keeping any text already typed.
		if (etSearch != null && etSearch.getText().length() != 0) {
			search(etSearch.getText().toString());
		}
		else {
			search(null);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// When hosted by FriendSelectActivity, the activity's listener replaces any listener set
		// earlier through setOnConfirmAvailableListener.
		if (activity != null && activity instanceof FriendSelectActivity) {
			mOnConfirmAvailableListener = ((FriendSelectActivity) activity).mFriendConfirmListener;
		}

		mDetatched = false;
	}

    @Override
    public void onDetach() {
        super.onDetach();

        mDetatched = true;
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		currentLongClicked = (UserInfo) v.getTag();
        menu.setHeaderTitle(getString(R.string.select_menu));
        // All four items share the view id; onContextItemSelected tells them apart by their order,
        // 0 to 3. Item 0 reads "delete favorite" or "favorite" depending on the user's current
        // state.
        menu.add(0, v.getId(), 0, UserInfoManager.inst().isFavorite(currentLongClicked.useridx())?getString(R.string.delete_favorite):getString(R.string.favorite));
        menu.add(0, v.getId(), 1, getString(R.string.hide_friend));
        menu.add(0, v.getId(), 2, getString(R.string.block_friend));
        menu.add(0, v.getId(), 3, getString(R.string.cancel));		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // Orders 0, 1 and 2 toggle favorite, hide and block, and reload the list only on success;
        // order 3, the cancel item, returns false.
        if (item.getOrder() == 0) {
			UserInfoManager.inst().toggleFavoriteFriend(getActivity(), currentLongClicked.useridx(), new Global.Response() {
				@Override
				public void onSuccess() {
					friendsReload();
				}
				
				@Override
				public void onFail() {
				}
			});
        }
        else if (item.getOrder() == 1) {
			UserInfoManager.inst().toggleHideFriend(getActivity(), currentLongClicked.useridx(), new Global.Response() {
				@Override
				public void onSuccess() {
					friendsReload();
				}
				
				@Override
				public void onFail() {
				}
			});    }
        else if (item.getOrder() == 2) {
			UserInfoManager.inst().toggleBlockFriend(getActivity(), currentLongClicked.useridx(), new Global.Response() {
				@Override
				public void onSuccess() {
					friendsReload();
				}
				
				@Override
				public void onFail() {
				}
			});    }
        else {
        	return false;
        }

		return true;		
	}	

	/**
	 * Returns the live list itself, newest pick first, not a copy.
	 */
	public ArrayList<String> getSelected() {
		return selected;
	}

	public void updateSlotCount() {
        // Slots are screen size divided by a 115-unit space, rounded down. If Global.getPixels
        // returns 230 and the portrait width is 1080, mSlotCount is 1080 / 230 = 4. Landscape uses
        // the screen height instead of the width.
        int singleSpace = Global.getPixels(getActivity(), 115);       
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	mSlotCount = Global.getScreenHeight(getActivity()) / singleSpace;
        }
        else {
            mSlotCount = Global.getScreenWidth(getActivity()) / singleSpace;
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only list mode 1 re-measures slots and redraws on rotation.
		if (mCurrentListMode == 1) {
			updateSlotCount();
	        if (mFriendAdapter != null) {
	        	mFriendAdapter.setSlotCount(mSlotCount);
	        	mFriendAdapter.notifyDataSetChanged();
	        }
		}
	}

	public void friendsReload() {
		if (etSearch != null && etSearch.getText().length() != 0) {
			search(etSearch.getText().toString());
		}
		else {
			search(null);
		}
	}

	AsyncTask<String, Void, ArrayList<String>> mSearchTask = null; 
	void search(final String keyword) {
		// Does nothing unless logged in. An older running task is cancelled first, and
		// onPostExecute checks isCancelled, so its late result is thrown away.
		if (UserInfoManager.inst().loginStatus == UserInfoManager.LoginStatus.LoginStatusLogin) {
			if (mSearchTask != null) {
				mSearchTask.cancel(true);
				mSearchTask = null;
			}
			mSearchTask = new AsyncTask<String, Void, ArrayList<String>>() {
				// Each task gets its own copies of the hide, block and delete lists.
				// doInBackground fills them and onPostExecute passes the same lists to reqList, so
				// both steps filter against one snapshot.
				List<String> hideFriends = new ArrayList<String>();
				List<String> blockFriends = new ArrayList<String>();
				List<String> deleteFriends = new ArrayList<String>();

				@Override
				protected ArrayList<String> doInBackground(String... params) {
					if (mDetatched || isCancelled())
						return null;

					String keyword = params[0];
					if (UserInfoManager.inst().loginStatus == UserInfoManager.LoginStatus.LoginStatusLogin) {
						List<String> aHideFriends = UserInfoManager.inst().getHideFriends();
						if (aHideFriends != null) {
							hideFriends.clear();
							hideFriends.addAll(aHideFriends);
						}
						List<String> aBlockFriends = UserInfoManager.inst().getBlockFriends();
						if (aBlockFriends != null) {
							blockFriends.clear();
							blockFriends.addAll(aBlockFriends);
						}
						List<String> aDeleteFriends = UserInfoManager.inst().getDeleteFriends();
						if (aDeleteFriends != null) {
							deleteFriends.clear();
							deleteFriends.addAll(aDeleteFriends);
						}
						// A null keyword asks FriendsListUtils for all friends. Ids in hidden,
						// blocked, deleted and shouldRemove are passed in so they can be left out.
						return FriendsListUtils.friends(getActivity(), keyword, hideFriends, blockFriends, deleteFriends, shouldRemove, 1);
					}
					return null;
				}

				@Override
				protected void onPostExecute(ArrayList<String> result) {
					try {
						if (mDetatched || isCancelled())
							return;

						// A null result keeps the previous mFriends, so an aborted background step
						// leaves the old list shown.
						if (result != null)
							mFriends = result;

						mSearchTask = null;
						// The footer is taken off before refilling; menuRefresh adds it back if
						// the list turns out empty.
						mFriendListView.removeFooterView(mNoResultLayout);
						reqList(hideFriends, blockFriends, deleteFriends);
						menuRefresh();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// When Utils.hasHoneycomb() is true, the task runs on AsyncTask's shared thread pool
			// instead of the default executor.
			if (Utils.hasHoneycomb())
				mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
			else
				mSearchTask.execute(keyword);
		}
	}

	public void reqList(List<String> hideFriends, List<String> blockFriends, List<String> deleteFriends) {
		mFriendAdapter.clear();
		
		// The new-friends and favorites sections appear only while the search box is empty, in
		// that order, above the all-friends section. Their headers carry their counts; with 12
		// friends the last header reads the friend2 string, a space and 12.
		if (etSearch.getText().toString().length() == 0) {
			addNewFriends(hideFriends, blockFriends, deleteFriends);
			addFavoriteFriends(hideFriends, blockFriends, deleteFriends);
		}

		if (mFriends != null) {
			// shallow copy
			ArrayList<String> temp = new ArrayList<String>();
			temp.addAll(mFriends);
			FriendListItem item = new FriendListItem(getString(R.string.friend2) + " " + mFriends.size(),
                    mFriends);
			mFriendAdapter.add(item);
		}
	}

	/**
	 * Ids excluded from every section, taken from the fragment's arguments.
	 */
	ArrayList<String> shouldRemove = null;
	/**
	 * Chosen user ids, newest first because addSelected inserts at index 0. Child views of
	 * mSelectedFrame are kept in the same order, so a list index matches a strip index.
	 */
	ArrayList<String> selected = new ArrayList<String>();
	/**
	 * Everything runs inside a try whose catch is empty, so an exception ends the refresh at that
	 * point with nothing reported.
	 */
	public void menuRefresh() {
		try {
			if (selected != null) {
				mFriendAdapter.setSelectedList(selected);
			}

			mFriendAdapter.notifyDataSetChanged();
			mFriendListView.setBackgroundResource(R.drawable.dontalk_white_background);
			mFriendListView.setCacheColorHint(getResources().getColor(R.color.dontalk_white));
			mFriendListView.invalidateViews();
			
			// An empty adapter with an empty search box means the user has no friends at all: the
			// empty message gets the theme image, the search bar is hidden and the host gets
			// onNoFriends. An empty adapter with text typed means no match: the search bar stays
			// and the host gets onHaveFriends.
			if (mFriendAdapter.getCount() == 0) {
            	mNoResultLayout.setVisibility(View.VISIBLE);
            	if (mFriendListView.getFooterViewsCount() == 0) {
                    mFriendListView.addFooterView(mNoResultLayout);
            	}

            	if (etSearch.getText().length() == 0) {
                    mNoSearchResult.setText(R.string.dontalk_friendslist_empty);
                    int topmargin = Global.getPixels(getActivity(), 75);
                    mNoSearchResult.setPadding(0, topmargin, 0, topmargin);
            		Drawable image = DontalkTheme.getThemeImageDrawable(getActivity(), "no_friend");
            		image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            		mNoSearchResult.setCompoundDrawablePadding(Global.getPixels(getActivity(), 20));
                    mNoSearchResult.setCompoundDrawables(null, image, null, null);
                    mSearchBody.setVisibility(View.GONE);
                    mFriendListView.setBackgroundResource(R.drawable.dontalk_gray_background);
                    mFriendListView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
                    Global.hideSoftKeyboard(getActivity());
					mOnConfirmAvailableListener.onNoFriends();
            	}
            	else {
                    mNoSearchResult.setText(R.string.no_search_result);
                    int topmargin = Global.getPixels(getActivity(), 25);
                    mNoSearchResult.setPadding(0, topmargin, 0, topmargin);
                    mNoSearchResult.setCompoundDrawables(null, null, null, null);
                    mSearchBody.setVisibility(View.VISIBLE);
					mOnConfirmAvailableListener.onHaveFriends();
            	}			
			}
			else {
				mSearchBody.setVisibility(View.VISIBLE);
				mOnConfirmAvailableListener.onHaveFriends();
		        
			}
		}
		catch (Exception e) {
		}
	}
	
	void addFavoriteFriends(final List<String> hideFriends, final List<String> blockFriends, final List<String> deleteFriends) {
		if (getActivity() == null) {
			return;
		}
		final FragmentActivity context = getActivity();
		ArrayList<String> temp = new ArrayList<String>();
		// The else binds to the id-type check, so a found user with id type 4 is skipped.
		// Otherwise an active, not dropped-out user is kept unless listed as hidden, blocked or
		// deleted.
		for (String useridx : UserInfoManager.inst().getFavorites()) {
			UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(context, useridx);
			if (user != null)
				if (user.getIdType() == 4) {
			}
			else if (user.getIsActive()) {
				if (!user.isDropOut()) {
					if (!hideFriends.contains(useridx))
						if (!blockFriends.contains(useridx))
							if (!deleteFriends.contains(useridx))
								temp.add(useridx);
				}
			}
		}
		
		if (shouldRemove != null)
			temp.removeAll(shouldRemove);
		// Favorites drop the signed-in user's own id, unlike new friends. The ids are then sorted
		// by FriendsListUtils before they go into the section.
		temp.remove(UserInfoManager.inst().getMyUserInfo().useridx());
		if (temp.size() > 0) {
			ArrayList<String> fav;
			fav = FriendsListUtils.sort(getActivity().getApplicationContext(), temp);
			FriendListItem item = new FriendListItem(getString(R.string.favorite) + " " + fav.size(),
                    fav);
			mFriendAdapter.add(item);
		}
	}
	
	void addNewFriends(final List<String> hideFriends, final List<String> blockFriends, final List<String> deleteFriends) {
		if (getActivity() == null) {
			return;
		}
		final FragmentActivity context = getActivity();
		ArrayList<String> temp = new ArrayList<String>();
		// Uses the same filter as addFavoriteFriends, applied to the new-friends ids; the result
		// is sorted and labelled with the new_friend string and the count.
		for (String useridx : UserInfoManager.inst().getNewFriends()) {
			UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(context, useridx);
			if (user != null)
				if (user.getIdType() == 4) {
			}
			else if (user.getIsActive()) {
				if (!user.isDropOut()) {
					if (!hideFriends.contains(useridx))
						if (!blockFriends.contains(useridx))
							if (!deleteFriends.contains(useridx))
								temp.add(useridx);
				}
			}
		}
		
		if (shouldRemove != null)
			temp.removeAll(shouldRemove);
		if (temp.size() > 0) {
			ArrayList<String> fav;
			fav = FriendsListUtils.sort(getActivity().getApplicationContext(), temp);
			FriendListItem item = new FriendListItem(getString(R.string.new_friend) + " " + fav.size(),
                    fav);
			mFriendAdapter.add(item);
		}
	}

	boolean isSelected(String useridx) {
		// indexOf returns -1 when absent, so this is true exactly when the id is in selected.
		int index = selected.indexOf(useridx);
		if (index >= 0 && index < selected.size())
			return true;

		return false;
	}
	
	void addSelected(String useridx) {
		// A duplicate id is not added to the list again, but a view is still inserted at the top
		// of the strip.
		if (!selected.contains(useridx))
			selected.add(0, useridx);

		addSelectedView(useridx, 0);
	}
	
	void removeSelected(String useridx) {
		// The index is read before removal so the strip row at the same position is removed; this
		// depends on list and strip sharing one order.
		int index = selected.indexOf(useridx);
		selected.remove(useridx);
		removeSelectedView(index);
	}

	public void resetSelected() {
		if (selected.size() < 0 || mSelectedFrame == null)
			return;

		selected.clear();
		mSelectedFrame.removeAllViews();
		mSelectedFrame.setVisibility(View.GONE);
		menuRefresh();

		if (mOnConfirmAvailableListener != null) {
			mOnConfirmAvailableListener.onItemSelectedCountChanged(0);
			mOnConfirmAvailableListener.onConfirmNotAvailable();
		}
	}
	
	void addSelectedView(final String useridx, int index) {
		if (getActivity() == null) {
			return;
		}
		// An index past the current child count, or below zero, is reset to 0, so the row goes to
		// the top and addView gets a valid position.
		if (mSelectedFrame.getChildCount() < index
				|| index < 0) {
			index = 0;
		}
		final FragmentActivity context = getActivity();
		final UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(context, useridx);
		mSelectedFrame.setVisibility(View.VISIBLE);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dontalk_friends_list_selected_item, null);
		
        final RoundedImageView imagePhoto = (RoundedImageView) v.findViewById(R.id.iv_dontalk_friends_list_selected_item_profile);
        imagePhoto.setCornerRadius(Global.getPixels(getActivity(), 50));
        // The small default thumbnail key is used unless the user has an available custom profile,
        // whose key takes its place.
        String url = userInfo.getDefaultSmallThumbnailPhotoKey(getActivity());
        
        String alreadyTag = null;
        
        if (UserInfoManager.inst().isAvailableCustomProfile(getActivity(), userInfo.useridx())) {
        	url = userInfo.getCustomProfileKey();
        }
        
		// The URL stored as a tag lets the async callbacks check that the photo view still wants
		// the image they loaded.
		alreadyTag = (String) imagePhoto.getTag(R.string.tag_friends_list_url);
		
        if (url != null && alreadyTag != null && alreadyTag.equals(url)
                && imagePhoto.getDrawable() != null) {
        	// draw 되어있으면 패스
        	return;
        }
        else
        	imagePhoto.setTag(R.string.tag_friends_list_url, url);

        if (userInfo.isDropOut()) {
        	DontalkTheme.setImage(getActivity(), imagePhoto, "img_profile_default_t_non");
        }
		if (url == null) {
			String defaultSmallThumb = Global.chooseDefaultSmallThumbBackground(Global.Int(userInfo.useridx()));
			DontalkTheme.setImage(getActivity(), imagePhoto, defaultSmallThumb);
		}
		
        // A "no_thumbnail" key shows the movie icon. Next a custom profile image is tried, and
        // only if setCustomProfileImage returns false is the image fetched by key.
        if ("no_thumbnail".equals(url)) {
        	imagePhoto.setImageResource(R.drawable.profile_default_movie_icon);
        }
        else if (UserInfoManager.inst().isAvailableCustomProfile(context, useridx)
        	&& UserInfoManager.setCustomProfileImage(context, imagePhoto, userInfo.getCustomProfileKey()))
        	;
        else {
            final String key = url;
            ImageWorker.IDownloadDrawableCallback callback = new ImageWorker.IDownloadDrawableCallback() {
                @Override
                public void onSuccess(BitmapDrawable drawable, boolean isCached) {
                    if (mDetatched)
                        return;

                    // 동일한 요청인지 확인
                    String checkKey = (String) imagePhoto.getTag(R.string.tag_friends_list_url);
                    // Set only if the tag still matches the key, so a later request for this view
                    // is not overwritten by an older download.
                    if (key != null && key.equals(checkKey)) {
                        imagePhoto.setImageDrawable(drawable);
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                }

                @Override
                public void onCacheHitFailed() {
                    if (mDetatched)
                        return;

                    String checkKey = (String) imagePhoto.getTag(R.string.tag_friends_list_url);
                    // When the image cannot be fetched, the default small thumbnail chosen from
                    // the user's numeric id is shown instead.
                    if (key != null && key.equals(checkKey)) {
                        // show default image
                        String defaultSmallThumb = Global.chooseDefaultSmallThumbBackground(Global.Int(userInfo.useridx()));
                        DontalkTheme.setImage(getActivity(), imagePhoto, defaultSmallThumb);
                    }
                }
            };
            ImageFetcher.loadImageWithS3Key(imagePhoto, url, UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_HEIGHT, callback);
        }
		((TextView)v.findViewById(R.id.tv_dontalk_friends_list_selected_item_name)).setText(userInfo.getUserName(getActivity()));
		// The id tag is what updateSelectedView reads to find where the existing strip rows begin.
		v.setTag(useridx);
		mSelectedFrame.addView(v, index);
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping an avatar deselects that user and sends the same count and confirm
				// updates as a list click.
				removeSelected(useridx);
                if (mOnConfirmAvailableListener != null) {
	                mOnConfirmAvailableListener.onItemSelectedCountChanged(selected.size());
	                if (selected.size() > 0 && selected.size() >= mMin)
	    				mOnConfirmAvailableListener.onConfirmAvailable();
	    			else
	    				mOnConfirmAvailableListener.onConfirmNotAvailable();
	            }
				menuRefresh();
			}
		});
	}
	
	void removeSelectedView(int index) {
		if (index >= 0 && mSelectedFrame != null
				&& mSelectedFrame.getChildCount() > index) {
			mSelectedFrame.removeViewAt(index);
		}
		// The strip is hidden once nothing is chosen.
		if (selected.size() == 0)
			mSelectedFrame.setVisibility(View.GONE);
	}
	
	void updateSelectedView() {
		// Syncs the strip to selected after the view is rebuilt. When there are more ids than rows
		// and no rows, every id is added in order. When some rows exist, ids are inserted above
		// them until the id on the top row is reached: selected [C, B, A] with rows [B, A] adds
		// only C at index 0. With fewer ids than rows, the extra rows are removed from the top.
		if (selected == null || selected.size() == 0) {
			mSelectedFrame.removeAllViews();
			mSelectedFrame.setVisibility(View.GONE);
		}
		int s1 = selected.size();
		int s2 = mSelectedFrame.getChildCount();
		if (s1 > s2) {
			if (s2 == 0)
				for (int i=0; i<s1 ; ++i) {
					addSelectedView(selected.get(i), i);
				}
			else {
				View topItem = mSelectedFrame.getChildAt(0);
				Object tag = topItem.getTag();
				if (tag == null)
					return;
				
				String useridx = tag.toString();
				int i = 0;

				while (i < s1 && !useridx.equals(selected.get(i))) {
					addSelectedView(selected.get(i), i);
					++i;
				}
			}
		} else if (s1 < s2) {
			for (int i=0; i<s2-s1 ; ++i)
				removeSelectedView(0);
		}
	}

	public void updateConfirmLayout() {
		// Sends nothing when the selection is empty, so the host's confirm state is left as it
		// was.
		if (mOnConfirmAvailableListener != null && selected.size() > 0) {
			mOnConfirmAvailableListener.onItemSelectedCountChanged(selected.size());
			if (selected.size() > 0 && selected.size() >= mMin)
				mOnConfirmAvailableListener.onConfirmAvailable();
			else
				mOnConfirmAvailableListener.onConfirmNotAvailable();
		}
	}

	/**
	 * Callbacks to the host: whether any friends are listed, each selection count change, and
	 * whether confirm may be enabled.
	 */
	public interface IOnConfirmAvailable {
		void onHaveFriends();
		void onNoFriends();
		void onHaveChatRooms();
		void onNoChatRooms();
		void onItemSelectedCountChanged(int count);
		void onConfirmNotAvailable();
		void onConfirmAvailable();
	}
}
