/*
 * Shows the signed-in user's friends in a list or grid, with the user's own profile as a header
 * row, a search bar and a side index bar. Every refresh goes through search(), which runs a
 * background task that asks FriendsListUtils.getFriendsInfo for user indexes grouped under header
 * labels. onPostExecute stores that grouping in mUsersForName, mHeaderForName and mFriendsCount,
 * then reqList rebuilds the adapter sections and menuRefresh redraws the list or shows an empty or
 * no-result footer. Long-clicking a friend opens a dialog that toggles favorite, hide or block
 * through UserInfoManager and reloads on success. List or grid mode is read from the "dontalk"
 * shared preferences in onCreateView and again in onResume.
 */
package com.melrevik.dontalk2.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.MainMenuActivity;
import com.melrevik.dontalk2.ProfileSlidingActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.popupfragments.MyProfilePopupFragment;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.IndexScrollView;
import com.melrevik.dontalk2.tools.IndexableListView;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The instance is retained across activity recreation, so the fields below keep the last search
 * result while views are rebuilt by each onCreateView call.
 */
@SuppressLint("ValidFragment")
public class FriendsFragment extends Fragment {

	/**
	 * Key of the int list mode in the "dontalk" shared preferences; onCreateView and onResume both
	 * read it.
	 */
	public final static String FRIENDS_LIST_MODE_KEY = "friends_list_key";
	/**
	 * The default equals FRIENDS_LIST_MODE_LIST, so a missing preference gives the list layout.
	 */
	public final static int FRIENDS_LIST_MODE_DEFAULT = 0;
	public final static int FRIENDS_LIST_MODE_LIST = 0;
	public final static int FRIENDS_LIST_MODE_GRID = 1;
	/**
	 * Starting cells per grid row; updateSlotCount replaces it before the first adapter is built.
	 */
	public final static int FRIENDS_ROW_SLOT_COUNTS = 3;
	/**
	 * Minimum grid cell width in dp; updateSlotCount divides the screen size in pixels by its
	 * pixel value to get the cells per row.
	 */
	public final static float FRIENDS_GRID_ITEM_MIN_WIDTH_DP = 115f;
	/**
	 * Label of the favorites section; addFavoriteFriends puts it at the front of mHeaderForName,
	 * reqList skips it when adding name groups, and setLabels keeps it first.
	 */
	public final static char STAR_UNICODE = 9734;
	/**
	 * Mode the current adapter was built with; onResume compares it with the stored preference to
	 * detect a change.
	 */
	private int mCurrentListMode = FRIENDS_LIST_MODE_DEFAULT;

	/**
	 * Header label to user indexes under it, taken from index 0 of the getFriendsInfo result.
	 */
	HashMap<String, ArrayList<String>> mUsersForName;
	/**
	 * Header labels in display order, from index 1 of the getFriendsInfo result, possibly with the
	 * star label inserted at position 0.
	 */
	ArrayList<String> mHeaderForName = new ArrayList<String>();
	/**
	 * Only updated when a search result has at least three entries, so it stays zero until the
	 * first successful search.
	 */
	int mFriendsCount;

	public int mSlotCount = FRIENDS_ROW_SLOT_COUNTS;

	IndexableListView mFriendListView;

	FriendListAdapter mFriendAdapter;

	View mMyProfileLayout;
	View mMyProfileLayoutBody;
	View mMyProfileLayoutGrid;
	View mMyProfileLayoutList;

	/**
	 * User whose long-click dialog is open; while non-null, further long-clicks are refused, and
	 * the dialog's dismiss listener resets it to null.
	 */
	UserInfo currentLongClicked;

	public FriendsFragment() {
		setRetainInstance(true);
	}

	/**
	 * Set in onDetach and cleared in onAttach; every async callback checks it so no toasts or
	 * reloads run after the fragment has left its activity.
	 */
	private boolean mDetatched = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mDetatched = false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mDetatched = true;
	}

	public int getFriendsCount() {
		return mFriendsCount;
	}

	public int getCurrentFriendsListMode() {
		return mCurrentListMode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dontalk_friend_view, container,
				false);

		// Must run before setAdapter at the end of this method, because the adapter is built with
		// mSlotCount.
		updateSlotCount();

		mFriendListView = (IndexableListView) view.findViewById(R.id.lvFriend);

		if (Utils.hasHoneycomb()) {
			mFriendListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		}

		RelativeLayout layoutContainer = (RelativeLayout) view
				.findViewById(R.id.rl_dontalk_friend_indexbar_container);
		// The index bar is created in code, stretched over its container and handed to the list
		// view, but starts hidden.
		IndexScrollView indexScrollView = new IndexScrollView(getActivity(),
				mFriendListView);
		layoutContainer.addView(indexScrollView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mFriendListView.setIndexScrollView(indexScrollView);
		indexScrollView.setVisibility(View.GONE);

		// header //////////////////////////////////////////////////////////////
		mMyProfileLayout = inflater.inflate(
				R.layout.dontalk_friends_list_header, null);

		mSearchLayout = view.findViewById(R.id.ll_dontalk_liset_search_bar);
		mSearchBody = mSearchLayout
				.findViewById(R.id.ll_dontalk_list_search);

		mMyProfileLayoutBody = mMyProfileLayout
				.findViewById(R.id.ll_dontalk_list_myprofile);

		mMyProfileLayoutGrid = mMyProfileLayoutBody
				.findViewById(R.id.rl_dontalk_friends_header_myprofile_grid);

		mMyProfileLayoutList = mMyProfileLayoutBody
				.findViewById(R.id.ll_dontalk_friends_header_myprofile_list);

		// round mask
		RoundedImageView gridImageView = (RoundedImageView)mMyProfileLayoutGrid.findViewById(R.id.iv_dontalk_friends_list_item_profile);
		// The 90 dp radius for the grid image and 45 dp for the list image make the profile
		// pictures render as rounded masks with a thin divider-coloured border.
		gridImageView.setCornerRadius(Global.getPixels(getActivity(), 90f));
		gridImageView.setBorderWidth(Global.getPixels(getActivity(), 0.5f));
		gridImageView.setBorderColor(getResources().getColor(R.color.dontalk_divide_line));
		((RoundedImageView)mMyProfileLayoutList.findViewById(R.id.iv_dontalk_friends_list_item_profile)).setCornerRadius(Global.getPixels(getActivity(), 45f));
		((RoundedImageView)mMyProfileLayoutList.findViewById(R.id.iv_dontalk_friends_list_item_profile)).setBorderWidth(Global.getPixels(getActivity(), 0.5f));
		((RoundedImageView)mMyProfileLayoutList.findViewById(R.id.iv_dontalk_friends_list_item_profile)).setBorderColor(getResources().getColor(R.color.dontalk_divide_line));

		mMyProfileLayoutList
		.findViewById(R.id.ll_dontalk_main_item_tag).setVisibility(
				View.GONE);
		
		// measure(0, 0) passes unspecified specs, so the slot reports its natural height; the
		// background image and its blind are then sized to that height so they cover exactly the
		// profile slot.
		View mMyProfileLayoutUser = mMyProfileLayoutGrid
				.findViewById(R.id.ll_dontalk_list_myprofile_slot);
		mMyProfileLayoutUser.measure(0, 0);
		int slotItemheight = mMyProfileLayoutUser
				.getMeasuredHeight();
		mMyProfileLayoutGrid
				.findViewById(R.id.iv_dontalk_friends_grid_background)
				.getLayoutParams().height = slotItemheight;
		mMyProfileLayoutGrid
				.findViewById(R.id.v_dontalk_friends_grid_background_blind)
				.getLayoutParams().height = slotItemheight;

		// The header is added here before setAdapter runs, which older ListView versions require
		// for header views.
		mFriendListView.addHeaderView(mMyProfileLayout);

		// footer
		mNoResultLayout = inflater.inflate(R.layout.dontalk_friends_list_noresult, null);
		mNoSearchResult = (TextView) mNoResultLayout.findViewById(R.id.tv_dontalk_friends_list_noresult);

		mFriendListView.setFastScrollEnabled(true);

		etSearch = (EditText) mSearchLayout.findViewById(R.id.et_dontalk_list_search);
		etSearch.setImeActionLabel("Search", EditorInfo.IME_ACTION_UNSPECIFIED);
		etSearch.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
				| EditorInfo.IME_ACTION_SEARCH);

		editDelete = mSearchLayout.findViewById(R.id.v_dontalk_list_search_delete);
		// Clearing the text fires mSearchTextWatcher, which hides this button and starts an
		// unfiltered search.
		editDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(etSearch != null) {
					etSearch.setText("");
				}
			}
		});

		etSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key-down hides the keyboard and searches; empty text maps to a null
				// query meaning the full list. Returning true consumes the key so it is not
				// handled again.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {

					if (getActivity() != null) {
						Global.hideSoftKeyboard(getActivity());
					}

					if (etSearch.getText().length() == 0) {
						search(null);
					} else {
						search(etSearch.getText().toString());
					}

					return true;
				}
				return false;
			}
		});
		etSearch.addTextChangedListener(mSearchTextWatcher);
		
		// Touching the field shows the cursor that hideSearchCursor hides; returning false lets
		// normal focus handling continue.
		etSearch.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				etSearch.setCursorVisible(true);
				return false;
			}
		});

		// Any touch on the list hides the soft keyboard; returning false keeps scrolling and
		// clicks working.
		mFriendListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getActivity() == null) {
					return false;
				}
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getApplicationContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				return false;
			}
		});

		// Must be read before setAdapter, since the adapter is created for this mode.
		mCurrentListMode = getActivity()
				.getSharedPreferences("dontalk",
						Context.MODE_PRIVATE).getInt(FRIENDS_LIST_MODE_KEY,
						FRIENDS_LIST_MODE_DEFAULT);

		setAdapter();

		friendsReload();

		return view;
	}

	/**
	 * Builds a new adapter with the application context, current mode and slot count and installs
	 * it, replacing any previous one; onResume recycles the old adapter before calling this.
	 */
	void setAdapter() {
		mFriendAdapter = new FriendListAdapter(getActivity()
				.getApplicationContext(), mCurrentListMode, mSlotCount);
		mFriendListView.setAdapter(mFriendAdapter);

		mFriendAdapter
				.setOnItemEventListener(new FriendListAdapter.IOnItemEventListener() {
					@Override
					public void onItemClicked(UserInfo user) { // 개인정보
						// Ignores the click when Global.canClick(500) returns false, when the
						// fragment has no activity, or when the user is null.
						if (!Global.canClick(500)
								|| getActivity() == null || user == null) {
							return;
						}

						ArrayList<String> friendList = new ArrayList<String>();

						// For the user's own profile the paging list holds just that one index;
						// otherwise it holds every user in header order, e.g. headers [A, B] with
						// A to [u1, u2] and B to [u3] give [u1, u2, u3]. Labels with no entry in
						// mUsersForName add nothing.
						if (user.useridx().equals(
								UserInfoManager.inst().getMyUserInfo()
										.useridx())) {
							friendList.add(UserInfoManager.inst()
									.getMyUserInfo().useridx());
						} else {
							Iterator<String> iter = mHeaderForName.iterator();
							while (iter.hasNext()) {
								String label = iter.next();
								ArrayList<String> listInLabel = mUsersForName
										.get(label);
								if (listInLabel != null) {
									Iterator<String> iterForUser = listInLabel
											.iterator();
									while (iterForUser.hasNext()) {
										String userIdx = iterForUser.next();
										friendList.add(userIdx);
									}
								}
							}
						}

						Intent intent = new Intent(getActivity(),
								ProfileSlidingActivity.class);
						intent.putStringArrayListExtra("friendsList",
								friendList);
						intent.putExtra("useridx", user.useridx());
						intent.putExtra("call_location",
								MyProfilePopupFragment.CALL_LOCATION.OTHER);
						// Started from the activity with request code 1000, so the activity, not
						// this fragment, receives the result.
						getActivity().startActivityForResult(intent, 1000);
					}

					@Override
					public boolean onItemLongclicked(final UserInfo user) {
						// Only one dialog at a time. Pager scrolling is locked while the dialog is
						// open and released by the dismiss listener.
						if (currentLongClicked == null && getActivity() != null) {
							if (getActivity() instanceof MainMenuActivity) {
								((MainMenuActivity) getActivity())
										.lockPagerScroll();
							}
							currentLongClicked = user;

							FragmentActivity mActivity = getActivity();
							final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(
									mActivity);
							dialog.setHeaderTitle(
									user.getUserName(getActivity()
											.getApplicationContext()), true,
									true);

							// The first item's text reflects the current favorite state, so the
							// same item adds or removes the favorite.
							String favoriteString = UserInfoManager.inst()
									.isFavorite(user.useridx()) ? getString(R.string.delete_favorite)
									: getString(R.string.favorite);
							CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener favoriteListener = new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
								@Override
								public void onClick(View v) {
									// Each item dismisses the dialog first and shows the
									// activity's progress bar until the UserInfoManager callback
									// hides it again.
									if (dialog != null) {
										dialog.dismiss();
									}
									if (getActivity() == null) {
										return;
									}
									if (getActivity() instanceof MainMenuActivity) {
										((MainMenuActivity) getActivity())
												.setProgressBarVisibility(View.VISIBLE);
									}
									UserInfoManager.inst()
											.toggleFavoriteFriend(
													getActivity()
															.getApplicationContext(),
													user.useridx(),
													new Global.Response() {
														@Override
														public void onSuccess() {
															if (mDetatched
																	|| getActivity() == null) {
																return;
															}

															// Checked after the toggle succeeded, so the toast
															// describes the new state.
															if (UserInfoManager
																	.inst()
																	.isFavorite(
																			user.useridx())) {
																Toast.makeText(
																		getActivity(),
																		R.string.likeiconclicktoast1,
																		Toast.LENGTH_LONG)
																		.show();
															} else {
																Toast.makeText(
																		getActivity(),
																		R.string.likeiconclicktoast2,
																		Toast.LENGTH_LONG)
																		.show();
															}
															friendsReload();
															if (getActivity() != null
																	&& getActivity() instanceof MainMenuActivity) {
																((MainMenuActivity) getActivity())
																		.setProgressBarVisibility(View.GONE);
															}
														}

														@Override
														public void onFail() {
															if (mDetatched
																	|| getActivity() == null) {
																return;
															}

															Toast.makeText(
																	getActivity(),
																	getString(R.string.network_error),
																	Toast.LENGTH_LONG)
																	.show();
															if (getActivity() != null
																	&& getActivity() instanceof MainMenuActivity) {
																((MainMenuActivity) getActivity())
																		.setProgressBarVisibility(View.GONE);
															}
														}
													});
								}
							};
							CustomAlertLayoutBodyItem favoriteItem = new CustomAlertLayoutBodyItem(
									favoriteString, null, false,
									favoriteListener);

							String hideString = getString(R.string.hide_iphone);
							CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener hideListener = new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
								@Override
								public void onClick(View v) {
									if (dialog != null) {
										dialog.dismiss();
									}

									if (getActivity() == null) {
										return;
									}
									if (getActivity() instanceof MainMenuActivity) {
										((MainMenuActivity) getActivity())
												.setProgressBarVisibility(View.VISIBLE);
									}
									UserInfoManager.inst().toggleHideFriend(
											getActivity()
													.getApplicationContext(),
											user.useridx(), new Global.Response() {
												@Override
												public void onSuccess() {
													if (mDetatched
															|| getActivity() == null) {
														return;
													}

													friendsReload();

													// Unlike the favorite toggle, hide broadcasts a
													// friend reload so other listeners refresh their
													// lists too.
													Global.postNoti(getActivity(), DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);

													if (getActivity() != null
															&& getActivity() instanceof MainMenuActivity) {
														((MainMenuActivity) getActivity())
																.setProgressBarVisibility(View.GONE);
													}
												}

												@Override
												public void onFail() {
													if (mDetatched
															|| getActivity() == null) {
														return;
													}

													Toast.makeText(
															getActivity(),
															getString(R.string.network_error),
															Toast.LENGTH_LONG)
															.show();
													if (getActivity() != null
															&& getActivity() instanceof MainMenuActivity) {
														((MainMenuActivity) getActivity())
																.setProgressBarVisibility(View.GONE);
													}
												}
											});
								}
							};
							CustomAlertLayoutBodyItem hideItem = new CustomAlertLayoutBodyItem(
									hideString, null, false, hideListener);

							String blockString = getString(R.string.block);
							CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener blockListener = new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
								@Override
								public void onClick(View v) {
									if (dialog != null) {
										dialog.dismiss();
									}

									if (getActivity() == null) {
										return;
									}
									if (getActivity() instanceof MainMenuActivity) {
										((MainMenuActivity) getActivity())
												.setProgressBarVisibility(View.VISIBLE);
									}
									UserInfoManager
											.inst()
											.toggleBlockFriend(
													getActivity()
															.getApplicationContext(),
													user.useridx(),
													new Global.Response() {
														@Override
														public void onSuccess() {
															if (mDetatched
																	|| getActivity() == null) {
																return;
															}
															friendsReload();

															// Block likewise broadcasts the friend reload after
															// refreshing this list.
															Global.postNoti(getActivity(), DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);

															if (getActivity() != null
																	&& getActivity() instanceof MainMenuActivity) {
																((MainMenuActivity) getActivity())
																		.setProgressBarVisibility(View.GONE);
															}
														}

														@Override
														public void onFail() {
															if (mDetatched
																	|| getActivity() == null) {
																return;
															}

															Toast.makeText(
																	getActivity(),
																	getString(R.string.network_error),
																	Toast.LENGTH_LONG)
																	.show();
															if (getActivity() != null
																	&& getActivity() instanceof MainMenuActivity) {
																((MainMenuActivity) getActivity())
																		.setProgressBarVisibility(View.GONE);
															}
														}
													});
								}
							};
							CustomAlertLayoutBodyItem blockItem = new CustomAlertLayoutBodyItem(
									blockString, null, false, blockListener);

							// The three items appear in the order favorite, hide, block.
							dialog.makeType3(new CustomAlertLayoutBodyItem[] { favoriteItem, hideItem, blockItem });

							dialog.show();

							// Resets currentLongClicked and releases the pager however the dialog
							// closes, including after an item click.
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									currentLongClicked = null;
									if (getActivity() instanceof MainMenuActivity) {
										((MainMenuActivity) getActivity())
												.releasePagerScroll();
									}
								}
							});

							return true;
						}

						// Returned when a dialog is already open or there is no activity, leaving
						// the long-click unhandled.
						return false;
					}

					// These three events are accepted but do nothing here.
					@Override
					public void onAddClicked(UserInfo user) {

					}

					@Override
					public void onHideClicked(UserInfo user) {

					}

					@Override
					public void onBlockClicked(UserInfo user) {

					}
				});
	}

	/**
	 * Integer division gives whole cells per row. In landscape the screen height is divided
	 * instead of the width. For example, if Global.getPixels gives 345 for 115 dp and the width is
	 * 1080, the result is 1080 / 345 = 3.
	 */
	public void updateSlotCount() {
		int minWidthPixels = Global.getPixels(getActivity(),
				FRIENDS_GRID_ITEM_MIN_WIDTH_DP);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mSlotCount = Global.getScreenHeight(getActivity())
					/ minWidthPixels;
		} else {
			mSlotCount = Global.getScreenWidth(getActivity())
					/ minWidthPixels;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only grid mode depends on the slot count. The labels are recomputed in both modes
		// because the available height changes with orientation.
		if (mCurrentListMode == FRIENDS_LIST_MODE_GRID) {
			updateSlotCount();
			if (mFriendAdapter != null) {
				mFriendAdapter.setSlotCount(mSlotCount);
				mFriendAdapter.notifyDataSetChanged();
			}
		}

		setLabels();
	}

	/**
	 * Re-runs search with the current text, so a reload keeps any active filter; with no search
	 * field yet it loads the full list.
	 */
	public void friendsReload() {
		if (etSearch != null) {
			if (etSearch.getText().toString().length() == 0) {
				search(null);
			} else {
				search(etSearch.getText().toString());
			}
		} else {
			search(null);
		}
	}

	/**
	 * Cancels any running search first, so only the latest query's result gets applied to the
	 * list.
	 */
	void search(String query) {
		try {
			if (mSearchTask != null) {
				mSearchTask.cancel(true);
				mSearchTask = null;
			}
			mSearchTask = new AsyncTask<String, Void, ArrayList<Object>>() {
				// Passed to getFriendsInfo in the background and then handed to reqList, so what
				// it puts in them filters the new-friend and favorite sections.
				List<String> hideFriends = new ArrayList<String>();
				List<String> blockFriends = new ArrayList<String>();
				List<String> deleteFriends = new ArrayList<String>();

				@Override
				protected ArrayList<Object> doInBackground(String... params) {

					// Stops before touching the activity if the fragment is detached or this task
					// was cancelled.
					if (mDetatched || getActivity() == null || isCancelled()) {
						return null;
					}

					String query = params[0];

					// When not logged in the result is null, so onPostExecute keeps the previous
					// grouping but still rebuilds and refreshes the list.
					if (UserInfoManager.inst().loginStatus == UserInfoManager.LoginStatus.LoginStatusLogin) {
						return FriendsListUtils.getFriendsInfo(
								getActivity().getApplicationContext(), query,
								hideFriends, blockFriends, deleteFriends, null,
								0);

					} else {
						return null;
					}
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(ArrayList<Object> result) {
					try {
						if (mDetatched || isCancelled()) {
							return;
						}

						// The result must hold the label map at index 0, the header list at 1 and
						// an Integer friend count at 2; anything shorter leaves the old data in
						// place.
						if (result != null && result.size() >= 3) {
							mUsersForName = (HashMap<String, ArrayList<String>>) result
									.get(0);
							mHeaderForName = (ArrayList<String>) result.get(1);

							mFriendsCount = (Integer) result.get(2);
						
						}

						mSearchTask = null;

						if (mFriendListView != null) {
							// The footer is removed before the rebuild; menuRefresh adds it back
							// only when the adapter ends up empty.
							mFriendListView.removeFooterView(mNoResultLayout);
						}

						reqList(hideFriends, blockFriends, deleteFriends);

						menuRefresh();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// From Honeycomb on, the thread pool executor is used so the search does not queue
			// behind other AsyncTasks on the default serial executor.
			if (Utils.hasHoneycomb()) {
				mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { query });
			} else {
				mSearchTask.execute(new String[] { query });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	AsyncTask<String, Void, ArrayList<Object>> mSearchTask = null;

	@Override
	public void onResume() {
		super.onResume();

		// Exceptions from hiding the cursor are swallowed so resuming always continues.
		try {
			hideSearchCursor();
		} catch (Exception e) {
		}

		int newListMode = getActivity()
				.getSharedPreferences("dontalk",
						Context.MODE_PRIVATE).getInt(FRIENDS_LIST_MODE_KEY,
						FRIENDS_LIST_MODE_DEFAULT);

		// When the mode was changed elsewhere, the profile header is hidden until reqList shows
		// the right variant, the old adapter is recycled, and a new one is built for the new mode
		// and slot count.
		if (mCurrentListMode != newListMode) {
			mCurrentListMode = newListMode;
			if (mMyProfileLayoutBody != null) {
				mMyProfileLayoutBody.setVisibility(View.GONE);
			}
			if (mFriendAdapter != null) {
				mFriendAdapter.recycle();
			}

			updateSlotCount();
			setAdapter();
		}

		// Both branches search with the current text; friendsReload does the same for empty text.
		if (etSearch.getText().toString().length() == 0) {
			friendsReload();
		} else {
			search(etSearch.getText().toString());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		etSearch.clearFocus();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Releases the adapter's resources, recursively recycles the view tree and cancels any running
	 * search.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mFriendAdapter != null) {
			mFriendAdapter.recycle();
		}
		if (getView() != null) {
			Utils.recursiveRecycle(getView());
		}
		if (mSearchTask != null) {
			 mSearchTask.cancel(true);
		}
		mSearchTask = null;
	}

	/**
	 * Shows the header variant matching the current mode and then binds the user's own data into
	 * it.
	 */
	void addMyProfile() {
		mMyProfileLayoutBody.setVisibility(View.VISIBLE);
		if (mCurrentListMode == FRIENDS_LIST_MODE_LIST) {
			mMyProfileLayoutGrid.setVisibility(View.GONE);
			mMyProfileLayoutList.setVisibility(View.VISIBLE);
		} else if (mCurrentListMode == FRIENDS_LIST_MODE_GRID) {
			mMyProfileLayoutGrid.setVisibility(View.VISIBLE);
			mMyProfileLayoutList.setVisibility(View.GONE);
		}
		setMyProfile();
	}

	void removeMyProfile() {
		mMyProfileLayoutBody.setVisibility(View.GONE);
	}

	/**
	 * Does nothing until an adapter exists, because binding goes through
	 * mFriendAdapter.setUserSlot. The list variant hides its bottom divider; the grid variant also
	 * passes its background image and blind view.
	 */
	void setMyProfile() {
		if (mFriendAdapter != null) {
			UserInfo myInfo = UserInfoManager.inst().getMyUserInfo();

			View slot = null;
			ImageView homeBG = null;
			View backBlendView = null;
			if (mCurrentListMode == FRIENDS_LIST_MODE_LIST) {
				slot = mMyProfileLayoutList;
				mMyProfileLayoutList.findViewById(R.id.v_dontalk_friends_list_item_bottom_divider)
				.setVisibility(View.GONE);
			} else if (mCurrentListMode == FRIENDS_LIST_MODE_GRID) {
				slot = mMyProfileLayoutGrid
						.findViewById(R.id.ll_dontalk_list_myprofile_slot);
				homeBG = (ImageView) mMyProfileLayoutGrid
						.findViewById(R.id.iv_dontalk_friends_grid_background);
				backBlendView = mMyProfileLayoutGrid
						.findViewById(R.id.v_dontalk_friends_grid_background_blind);
			}

			mFriendAdapter.setUserSlot(myInfo, slot, homeBG, backBlendView);

			View tagLayout = mMyProfileLayoutBody
					.findViewById(R.id.ll_dontalk_main_item_tag);
			TextView tagView = (TextView) mMyProfileLayoutBody
					.findViewById(R.id.tv_dontalk_main_item_tag_name);
			String myUserIdx = UserInfoManager.inst().getMyUserIdx();
			// The "my profile" tag is shown only when the stored own index matches the bound
			// user's index.
			if (myUserIdx != null && myUserIdx.equals(myInfo.useridx())) {
				tagLayout.setVisibility(View.VISIBLE);
				tagView.setText(getString(R.string.my_profile));
			}

		}
	}

	/**
	 * Adds a "new friend" section from UserInfoManager's new-friend list, skipping inactive users
	 * whose name is the inactive-account text, dropped-out users, and anyone in the hide, block or
	 * delete lists. The title is the section string plus the count, e.g. three kept users give
	 * "<new friend text> 3". This section gets no label, so the index bar has no entry for it.
	 */
	void addNewFriends(List<String> hideFriends, List<String> blockFriends,
			List<String> deleteFriends) {
		if (getActivity() == null) {
			return;
		}
		Context context = getActivity();

		ArrayList<String> newFriends = new ArrayList<String>();
		List<String> hashSeveAddedfriend = UserInfoManager.inst()
				.getNewFriends();
		for (String userIdx : hashSeveAddedfriend) {

			UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(
					context, userIdx);
			String userName = userInfo.getUserName(context);
			if (!userInfo.getIsActive()
					&& context.getString(R.string.dontalk_account_inactive)
							.equals(userName)) {
				continue; // 친구 현황에서 빼버린다.
			}

			// disabled 된 사람이면 안 들어가도록.
			if (userInfo.isDropOut()) {
				continue;
			}

			if (hideFriends.contains(userIdx)) {
				continue;
			}

			if (blockFriends.contains(userIdx)) {
				continue;
			}

			if (deleteFriends.contains(userIdx)) {
				continue;
			}

			newFriends.add(userIdx);
		}

		if (newFriends.size() > 0) {
			newFriends = FriendsListUtils.sort(getActivity()
					.getApplicationContext(), newFriends);

			FriendListItem listItem = new FriendListItem(getString(
					R.string.new_friend) + " " + newFriends.size(), newFriends);
			mFriendAdapter.add(listItem);
		}
	}

	/**
	 * Builds the favorites section with the same filters as addNewFriends. When at least one
	 * favorite remains, the star label is inserted at the front of mHeaderForName and set on the
	 * section, so the index bar can jump to it.
	 */
	void addFavoriteFriends(List<String> hideFriends, List<String> blockFriends,
			List<String> deleteFriends) {
		if (getActivity() == null) {
			return;
		}
		Context context = getActivity();

		ArrayList<String> like = new ArrayList<String>();
		List<String> hashSeveFriends = UserInfoManager.inst().getFavorites();
		for (String userIdx : hashSeveFriends) {

			UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(
					context, userIdx);
			String userName = userInfo.getUserName(context);
			if (!userInfo.getIsActive()
					&& context.getString(R.string.dontalk_account_inactive)
							.equals(userName)) {
				continue; // 친구 현황에서 빼버린다.
			}

			// disabled 된 사람이면 안 들어가도록.
			if (userInfo.isDropOut()) {
				continue;
			}

			if (hideFriends.contains(userIdx)) {
				continue;
			}

			if (blockFriends.contains(userIdx)) {
				continue;
			}

			if (deleteFriends.contains(userIdx)) {
				continue;
			}

			like.add(userIdx);
		}

		if (like.size() > 0) {
			Character starCharacter = new Character(STAR_UNICODE);
			if (mHeaderForName != null) {
				mHeaderForName.add(0, String.valueOf(starCharacter));
			}

			like = FriendsListUtils.sort(getActivity()
					.getApplicationContext(), like);
			
			FriendListItem listItem = new FriendListItem(getString(
					R.string.favorite) + " " + like.size(), like);
			listItem.setLabel(String.valueOf(starCharacter));
			mFriendAdapter.add(listItem);
		}

		return;
	}

	/**
	 * Clears the adapter and adds sections in order: new friends, favorites, then one section per
	 * header label with a non-empty user list. While the search text is non-empty the profile
	 * header is hidden and the new and favorite sections are skipped, so only matching name groups
	 * appear.
	 */
	public void reqList(List<String> hideFriends, List<String> blockFriends,
			List<String> deleteFriends) {
		if (mFriendAdapter != null) {

			mFriendAdapter.clear();

			if(etSearch != null && etSearch.getText().length() != 0) {
				removeMyProfile();
			} else {
				addMyProfile();

				addNewFriends(hideFriends, blockFriends, deleteFriends);

				addFavoriteFriends(hideFriends, blockFriends, deleteFriends);
			}
			if (mHeaderForName != null) {

				// Runs after addFavoriteFriends so the star label, when present, is already in
				// mHeaderForName.
				setLabels();

				for (int i = 0; i < mHeaderForName.size(); i++) {

					// The star label is skipped because the favorites section was already added
					// above.
					if(!String.valueOf(STAR_UNICODE).equals(mHeaderForName.get(i))) {
						ArrayList<String> listInLabel = mUsersForName
								.get(mHeaderForName.get(i));
						if (listInLabel == null) {
							listInLabel = new ArrayList<String>();
						}

						if (listInLabel.size() > 0) {
							FriendListItem listItem = new FriendListItem(
									mHeaderForName.get(i), listInLabel);
							mFriendAdapter.add(listItem);
						}
					}
				}
			}
		}
	}

	/**
	 * Fits the index bar labels into the visible content height: screen size minus status bar,
	 * title bar, tab bar and a 20 dp margin, with 25 dp per label.
	 */
	public void setLabels() {
		if (mDetatched || mHeaderForName == null) {
			return;
		}

		int labelItemHeight = 25;
		
		int screenHeight = Global.getScreenHeight(getActivity());
		int currentOritentation = getResources().getConfiguration().orientation;
		// In landscape the screen width is used as the height, matching the swap in
		// updateSlotCount.
		int contentHeight = (currentOritentation == Configuration.ORIENTATION_LANDSCAPE ? Global
				.getScreenWidth(getActivity()) : screenHeight)
				- Global.getStatusBarHeight(getActivity())
				- getResources().getDimensionPixelSize(R.dimen.dontalk_main_title_height)
				- getResources().getDimensionPixelSize(R.dimen.dontalk_main_tabbar_height)
				- Global.getPixels(getActivity(), 20f); // delta

		// Despite its name, labelCount holds the pixel height of one 25 dp label; dividing by it
		// gives how many labels fit.
		int labelCount = Global.getPixels(getActivity(), labelItemHeight);

		ArrayList<String> labels = new ArrayList<String>();
		// Works on a copy so removing the star here does not change mHeaderForName.
		List<String> copied = new ArrayList<String>(mHeaderForName);
		int labelLength = contentHeight / labelCount;
		// too many labels to fit: keep the star and the last label, sample the rest evenly
		if(labelLength > 0 && labelLength < copied.size()) {
			if (String.valueOf(new Character(STAR_UNICODE))
					.equals(copied.get(0))) {
				labels.add(String.valueOf(new Character(STAR_UNICODE)));
				copied.remove(0);
				labelLength--;
			}
			
			String latestAlphabet = null;
			
			if(copied.size() > 0) {
				latestAlphabet = copied.get(copied.size() - 1);
				labelLength--;
			}
			
			if(copied.size() > 0) {
				float ratio = (float)copied.size() / (float)labelLength;
				for (int i = 0; i < labelLength; i++) {
					labels.add(copied.get((int) (i * ratio)));
				}
				
			}
			
			if(latestAlphabet != null) {
				labels.add(latestAlphabet);
			}
			
		} else {
			// Used when all labels fit or when not even one fits; every label is then passed on
			// unchanged.
			labels.addAll(copied);
		}

		// The adapter and the list view get the same label list, so sections and index bar stay in
		// step.
		if (mFriendAdapter != null) {
			mFriendAdapter
					.setLabels(labels);
		}

		if (mFriendListView != null) {
			mFriendListView.setLabels(labels);
		}
	}

	/**
	 * Scrolls to the top and redraws after a rebuild. If the list view or adapter is not ready
	 * yet, it re-posts itself every 100 ms until both exist. Exceptions are swallowed.
	 */
	public void menuRefresh() {

		try {
			if (getListView() != null && mFriendAdapter != null) {

				getListView().scrollTo(0, 0);

				mFriendAdapter.notifyDataSetChanged();

				mFriendListView
						.setBackgroundResource(R.drawable.dontalk_white_background);
				mFriendListView.setCacheColorHint(getResources().getColor(
						R.color.dontalk_white));

				getListView().invalidateViews();

				// An empty result with no search text shows the empty-friends message with 75 dp
				// padding, hides the search bar and greys the background; with search text it
				// shows the no-result message with 25 dp padding and keeps the search bar visible.
				if (mFriendAdapter.getCount() == 0) {
					if(etSearch.getText().length() == 0) {
						mFriendListView.addFooterView(mNoResultLayout);
						mNoSearchResult.setText(R.string.dontalk_friendslist_empty);
						int padding = Global.getPixels(getActivity(), 75);
						mNoSearchResult.setPadding(0, padding, 0, padding);
						mSearchBody.setVisibility(View.GONE);
						mFriendListView
								.setBackgroundResource(R.drawable.dontalk_gray_background);
						mFriendListView.setCacheColorHint(getResources().getColor(
								android.R.color.transparent));
						hideSearchCursor();
					} else {
						mFriendListView.addFooterView(mNoResultLayout);
						mNoSearchResult.setText(R.string.no_search_result);
						int padding = Global.getPixels(getActivity(), 25);
						mNoSearchResult.setPadding(0, padding, 0, padding);
						mSearchBody.setVisibility(View.VISIBLE);
					}
				} else {
					mSearchBody.setVisibility(View.VISIBLE);
				}

			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						menuRefresh();
					}
				}, 100);
			}
		} catch (Exception e) {

		}
	}

	public ListView getListView() {
		return mFriendListView;
	}

	/**
	 * Needs etSearch, so it only works after onCreateView; onResume wraps its call in a try block.
	 */
	public void hideSearchCursor() {
		etSearch.setCursorVisible(false);
		if(getActivity() != null) {
		Global.hideSoftKeyboard(getActivity());
		}
	}

	View mSearchLayout;
	View mSearchBody;
	View editDelete; 
	EditText etSearch;
	TextView mNoSearchResult;
	View mNoResultLayout;
	
	/**
	 * Every edit shows or hides the delete button and starts a new search, which cancels the
	 * previous one, so typing quickly only applies the final text.
	 */
	TextWatcher mSearchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (etSearch.getText().length() == 0) {
				editDelete.setVisibility(View.INVISIBLE);
				search(null);
			} else {
				editDelete.setVisibility(View.VISIBLE);
				search(etSearch.getText().toString());
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Posting the scroll lets pending layout finish first, so the smooth scroll starts from the
	 * current content.
	 */
	public void scrollTop() {
		if (mFriendListView != null) {
			mFriendListView.post(new Runnable() {
				@Override
				public void run() {
					mFriendListView.smoothScrollToPosition(0);
				}
			});
		}
	}
}
