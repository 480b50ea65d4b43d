/*
 * Shows the signed-in user's friends in an editable list where each friend can be hidden or
 * blocked, with a search bar that filters by name. Each text change, Enter key, resume or
 * successful hide/block call leads to search, which cancels any pending task and starts a
 * background task that copies the hidden, blocked and deleted lists from UserInfoManager and asks
 * FriendsListUtils for matches. On the UI thread, the result is stored in mFriends, reqList
 * rebuilds the adapter, and menuRefresh redraws and may add an empty-state footer. mDestroyed, set
 * in onDestroy, makes late callbacks return without touching views.
 */
package com.melrevik.dontalk2;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.fragments.FriendListAdapter;
import com.melrevik.dontalk2.fragments.FriendListItem;
import com.melrevik.dontalk2.fragments.FriendsListUtils;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;
import java.util.List;

public class FriendEditActivity extends BaseFragmentActivity {
	ListView mFriendListView;
	FriendListAdapter mFriendAdapter;
	View mNoResultLayout,mProgressBar;
	TextView mNoSearchResult;
	// 0 = list mode, 1 = grid mode
	private int mCurrentListMode = 1;
	/**
	 * Last non-null search result; a search that yields null (for example when not logged in)
	 * leaves the previous matches on screen.
	 */
	ArrayList<String> mFriends;
	/**
	 * Columns that fit across the screen, recomputed by updateSlotCount; the default only matters
	 * before onCreate calls it.
	 */
	public int mSlotCount = 3;
	View mSearchLayout;
	EditText etSearch;
	View editDelete;
	/**
	 * Checked at the top of every asynchronous callback so results arriving after onDestroy do not
	 * touch views.
	 */
	boolean mDestroyed = false;
	View mSearchBody;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dontalk_friend_add_view);
		
		// Same preference key FriendListModeSettingActivity writes; an unset key gives 0,
		// replacing the field's initial 1.
		mCurrentListMode = getSharedPreferences("dontalk",MODE_PRIVATE).getInt("friends_list_key", 0);
	    // Must run before the adapter is built below, because the adapter receives mSlotCount at
	    // construction.
	    updateSlotCount();
	    
	    findViewById(R.id.ll_dontalk_friend_add_invite_search_frame).setVisibility(View.GONE);
	    
	    mProgressBar = findViewById(R.id.custom_progressbar);
		((TextView)findViewById(R.id.tv_dontalk_title_bar_text)).setText(getString(R.string.dontalk_edit_friends));
		View view = findViewById(R.id.view_dontalk_title_bar_back);
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		mFriendListView = (ListView) findViewById(R.id.lvSuggestFriend);
		
		mSearchLayout = findViewById(R.id.ll_dontalk_liset_search_bar);
		mSearchBody = mSearchLayout.findViewById(R.id.ll_dontalk_list_search);
		// Inflated with the list as parent but not attached, so it can be managed as a footer; it
		// is removed after each search and re-added by menuRefresh only when the adapter is empty.
		mNoResultLayout = getLayoutInflater().inflate(R.layout.dontalk_friends_list_noresult, mFriendListView,false);
		mNoSearchResult = (TextView)mNoResultLayout.findViewById(R.id.tv_dontalk_friends_list_noresult);
		mFriendListView.addFooterView(mNoResultLayout);	
		
		mFriendAdapter = new FriendListAdapter(getApplicationContext(),mCurrentListMode, mSlotCount);
		
		mFriendAdapter.setCurrentAdapterMode(2);
		mFriendListView.setAdapter(mFriendAdapter);
		
		etSearch = (EditText)mSearchLayout.findViewById(R.id.et_dontalk_list_search);
		etSearch.setImeActionLabel("Search", EditorInfo.IME_ACTION_UNSPECIFIED);
		etSearch.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
		editDelete = mSearchLayout.findViewById(R.id.v_dontalk_list_search_delete);
		editDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(etSearch!=null) etSearch.setText("");				
			}
		});
		
		etSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						Global.hideSoftKeyboard(FriendEditActivity.this);

						// An empty box passes null rather than an empty string, matching
						// afterTextChanged and friendsReload.
						if (etSearch.getText().length() == 0) {
							search(null);
						} else {
							search(etSearch.getText().toString());
						}
						// Returning true consumes the Enter press so the EditText does not handle
						// it further.
						return true;
					}
					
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
				// Every edit restarts the search; typing three letters starts three searches, each
				// cancelling the one before it inside search().
				if(etSearch.getText().length()==0)
				{
					// INVISIBLE rather than GONE keeps the delete button's space so the field does
					// not shift.
					editDelete.setVisibility(View.INVISIBLE);
					search(null);
				}
				else
				{
					editDelete.setVisibility(View.VISIBLE);
					search(etSearch.getText().toString());
				}
			}
		});
		
		etSearch.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				etSearch.setCursorVisible(true);
				return false;
			}
		});
		
		mFriendAdapter.setOnItemEventListener(new FriendListAdapter.IOnItemEventListener() {
			
			@Override
			public void onItemClicked(final UserInfo user) {
				if(mDestroyed || !Global.canClick()) return ;
				
				// In list mode (0) a tap does nothing here; hide and block then arrive through
				// onHideClicked and onBlockClicked instead of this dialog.
				if (mCurrentListMode != 0)
				{
					final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(FriendEditActivity.this);
					dialog.setHeaderTitle(user.getUserName(getApplicationContext()), true, true);
					dialog.makeType3(
							new CustomAlertLayoutBodyItem(getString(R.string.hide_iphone), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
								@Override
								public void onClick(final View view) {
									if(mDestroyed) return ;
									if(dialog != null) dialog.dismiss();
									// The spinner stays up until the toggle answers; success and
									// failure both hide it unless the activity is already
									// destroyed.
									mProgressBar.setVisibility(View.VISIBLE);
									UserInfoManager.inst().toggleHideFriend(getApplicationContext(), user.useridx(), new Global.Response() { 
										@Override
										public void onSuccess() {
											if(mDestroyed) return ;
											// Reruns the search with the current box text so the
											// list reflects the toggled state.
											friendsReload();
											mProgressBar.setVisibility(View.GONE);
										}
										
										@Override
										public void onFail() {
											if(mDestroyed) return ;
											Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
											mProgressBar.setVisibility(View.GONE);
										}
									});
								}									
							}),
							
							new CustomAlertLayoutBodyItem(getString(R.string.block), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
								@Override
								public void onClick(final View view) {
									if(mDestroyed) return ;
									if(dialog != null) dialog.dismiss();
									
									mProgressBar.setVisibility(View.VISIBLE);
									UserInfoManager.inst().toggleBlockFriend(getApplicationContext(), user.useridx(), new Global.Response() { 
										@Override
										public void onSuccess() {
											if(mDestroyed) return ;
											friendsReload();
											mProgressBar.setVisibility(View.GONE);
										}
										
										@Override
										public void onFail() {
											if(mDestroyed) return ;
											Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
											mProgressBar.setVisibility(View.GONE);
										}
									});
								}									
							}));
					dialog.show();
				}
			}
			@Override
			public void onBlockClicked(UserInfo user) {
				if (mDestroyed || !Global.canClick())
					return;

				mProgressBar.setVisibility(View.VISIBLE);
				UserInfoManager.inst().toggleBlockFriend(
						getApplicationContext(), user.useridx(),
						new Global.Response() {
							@Override
							public void onSuccess() {
								if (mDestroyed)
									return;
								mProgressBar.setVisibility(View.GONE);
								friendsReload();
							}

							@Override
							public void onFail() {
								if (mDestroyed)
									return;
								Toast.makeText(FriendEditActivity.this,
										getString(R.string.network_error),
										Toast.LENGTH_LONG).show();
								mProgressBar.setVisibility(View.GONE);
							}
						});
			}

			@Override
			public void onHideClicked(UserInfo user) {
				if (mDestroyed || !Global.canClick())
					return;

				mProgressBar.setVisibility(View.VISIBLE);
				UserInfoManager.inst().toggleHideFriend(
						getApplicationContext(), user.useridx(),
						new Global.Response() {
							@Override
							public void onSuccess() {
								if (mDestroyed)
									return;
								mProgressBar.setVisibility(View.GONE);
								friendsReload();
							}

							@Override
							public void onFail() {
								if (mDestroyed)
									return;
								Toast.makeText(FriendEditActivity.this,
										getString(R.string.network_error),
										Toast.LENGTH_LONG).show();
								mProgressBar.setVisibility(View.GONE);
							}
						});
			}
			// Returning false leaves long presses unconsumed.
			@Override
			public boolean onItemLongclicked(final UserInfo user) { return false;	}
			
			@Override
			public void onAddClicked(UserInfo user) { } 
		});
	}

	/**
	 * Integer division floors the count: if Global.getPixels(this, 115) gives 345 and the screen
	 * is 1080 wide, 1080 / 345 = 3 slots. In landscape the screen height is divided instead, and a
	 * dimension smaller than the slot width yields 0.
	 */
	public void updateSlotCount() {
		int minSlotWidth = Global.getPixels(this, 115);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mSlotCount = Global.getScreenHeight(this) / minSlotWidth;
		} else {
			mSlotCount = Global.getScreenWidth(this) / minSlotWidth;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only grid mode (1) depends on the slot count; the mode itself is read once in onCreate,
		// so a change made elsewhere is not seen here.
		if (mCurrentListMode == 1) {
			updateSlotCount();
			if (mFriendAdapter != null) {
				mFriendAdapter.setSlotCount(mSlotCount);
				mFriendAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Set before super.onDestroy so any callback running afterwards sees the flag.
		mDestroyed = true;
		super.onDestroy();
	}
	
	/**
	 * The search in flight, kept so a newer search can cancel it.
	 */
	AsyncTask<String, Void, ArrayList<String>> mSearchTask = null;
	void search(String name) {
		
		try {
			
			// A cancelled AsyncTask does not get onPostExecute, so a stale search never overwrites
			// newer results; the isCancelled checks cover the remaining window.
			if (mSearchTask != null) {
				mSearchTask.cancel(true);
				mSearchTask = null;
			}

			mSearchTask = new AsyncTask<String, Void, ArrayList<String>>() {
				// Per-task copies filled on the background thread and handed to reqList on the UI
				// thread once the task completes.
				List<String> hideFriends = new  ArrayList<String>();
				List<String> blockFriends = new  ArrayList<String>();
				List<String> deleteFriends = new  ArrayList<String>();
				@Override
				protected ArrayList<String>  doInBackground(String... params) {
					
					// Cancellation is only checked here before the work starts;
					// FriendsListUtils.friends itself runs to completion.
					if(mDestroyed || isCancelled())return null;
					String name = params[0];
					
					// When not logged in the task returns null, and onPostExecute then keeps the
					// old mFriends.
					if(UserInfoManager.inst().loginStatus == UserInfoManager.LoginStatus.LoginStatusLogin)
					{
						List<String> hide_friends = UserInfoManager.inst().getHideFriends();
						// A null list from UserInfoManager leaves the copy empty.
						if(hide_friends != null) 
						{
							hideFriends.clear();
							hideFriends.addAll(hide_friends);
						}
						
						List<String> block_friends = UserInfoManager.inst().getBlockFriends();
						if(block_friends != null) 
						{
							blockFriends.clear();
							blockFriends.addAll(block_friends);
						}
						
						List<String> delete_friends = UserInfoManager.inst().getDeleteFriends();
						if(delete_friends != null) 
						{
							deleteFriends.clear();
							deleteFriends.addAll(delete_friends);
						}

						ArrayList<String> matchedFriends = null;
						matchedFriends = FriendsListUtils.friends(getApplicationContext(), 
												name, hideFriends, blockFriends, deleteFriends,
												null, 0);
						return matchedFriends;
					}
					
					return null;						
				}
				
				@Override
				protected void onPostExecute(ArrayList<String> matchedFriends) {
					try {
						
						if(mDestroyed || isCancelled())return;
						if(matchedFriends != null)
						{
							mFriends = matchedFriends;
						}
						
						// Cleared so the next search does not try to cancel a task that has
						// already finished.
						FriendEditActivity.this.mSearchTask = null;
						// Removing the footer first prevents it being added twice, since
						// menuRefresh re-adds it whenever the adapter is empty.
						mFriendListView.removeFooterView(mNoResultLayout);
						reqList(hideFriends, blockFriends, deleteFriends);
						menuRefresh();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			};

			// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor;
			// the thread pool keeps searches from queuing behind unrelated AsyncTasks.
			if (Utils.hasHoneycomb()) {
				mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
			} else {
				mSearchTask.execute(name);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onCreate starts no search, so this call also performs the first load, and later reloads
		// pick up changes made on other screens.
		friendsReload();
	}
	
	/**
	 * Same empty-to-null rule as the key and text listeners; etSearch is null only before onCreate
	 * assigns it.
	 */
	public void friendsReload() {
		
		if(etSearch!=null)
		{
			if (etSearch.getText().toString().length() == 0) 
				search(null);
			else
				search(etSearch.getText().toString());
		}
		else
			search(null);
	}
	
	/**
	 * Clears the adapter and adds a single FriendListItem titled with the friend label and count,
	 * so 12 matches give the label followed by " 12".
	 */
	public void reqList(List<String> hideFriends, List<String> blockFriends, List<String> deleteFriends)
	{
		if (mFriendAdapter != null) {
			mFriendAdapter.clear();
			// If no search has ever produced a result, the adapter stays empty and menuRefresh
			// shows the empty-state footer.
			if (mFriends != null) 
			{
				List<String> listCollection = new ArrayList<String>();
				listCollection.addAll(mFriends);
				FriendListItem item = new FriendListItem(getString(R.string.friend2)+" "+mFriends.size(), mFriends);
				mFriendAdapter.add(item);
			}
		}
	}
	
	/**
	 * Resets the list to a white background, then handles an empty adapter in one of two ways:
	 * with no search text it shows the empty-friends message with a theme icon, hides the search
	 * bar, turns the background gray and closes the keyboard; with text it shows the no-result
	 * message and keeps the search bar visible. Any exception is swallowed.
	 */
	public void menuRefresh() {
		
		try {
			
			mFriendAdapter.notifyDataSetChanged();
			mFriendListView.setBackgroundResource(R.drawable.dontalk_white_background);
			mFriendListView.setCacheColorHint(getResources().getColor(R.color.dontalk_white));
			mFriendListView.invalidateViews();
			
			if (mFriendAdapter.getCount() == 0) {
				
				if(etSearch.getText().length()==0)
				{
					mFriendListView.addFooterView(mNoResultLayout);
					mNoSearchResult.setText(R.string.dontalk_friendslist_empty);
					int padding = Global.getPixels(this, 75);
					mNoSearchResult.setPadding(0, padding, 0, padding);
					Drawable icon = DontalkTheme.getThemeImageDrawable(this, "no_friend");
					// setCompoundDrawables draws with the drawable's current bounds, so they must
					// be set to its intrinsic size first or the icon may not appear.
					icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
					mNoSearchResult.setCompoundDrawablePadding(Global.getPixels(this, 20));
					mNoSearchResult.setCompoundDrawables(null, icon, null, null);
					// Nothing is left to search when the whole list is empty, so the search bar is
					// hidden.
					mSearchBody.setVisibility(View.GONE);					
					mFriendListView.setBackgroundResource(R.drawable.dontalk_gray_background);
					mFriendListView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
					Global.hideSoftKeyboard(this);
				}
				else
				{
					mFriendListView.addFooterView(mNoResultLayout);
					mNoSearchResult.setText(R.string.no_search_result);
					int padding = Global.getPixels(this, 25);
					mNoSearchResult.setPadding(0, padding, 0, padding);
					mNoSearchResult.setCompoundDrawables(null, null, null, null);
					mSearchBody.setVisibility(View.VISIBLE);
				}
				
			}
			
		} catch (Exception e) {
		}
	}
}
