/*
 * Shows the user's hidden friends in a list and lets each one be unhidden or blocked. onCreate
 * builds the screen with an empty adapter, then calls setHiddenFriendsList, which reads the hidden
 * ids, sorts them in the background and hands them to HiddenFriendsAdapter. getView lays out each
 * row and, for known users, calls setCellForUser to draw the picture and wire the two action
 * buttons. After a successful action a friend-reload broadcast is posted and setHiddenFriendsList
 * runs again, so the row disappears. Every async handler that touches views first checks
 * mDestroyed.
 */
package com.melrevik.dontalk2;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevik.dontalk2.fragments.FriendsListUtils;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;

public class HiddenFriendsActivity extends BaseFragmentActivity {
	HiddenFriendsAdapter mAdapter;
	/**
	 * Progress overlay shown while a hide or block request is in flight, and hidden again in both
	 * the success and failure handlers.
	 */
	View mProgressBar;
	/**
	 * Set in onDestroy; async callbacks return early when it is true so they leave the views of a
	 * finished activity alone.
	 */
	boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dontalk_hidden_friends_view);

		TextView tvTitle = (TextView)findViewById(R.id.tv_dontalk_title_bar_text);
		tvTitle.setText(R.string.dontalk_left_menu_hidden_friend_manage);

		mProgressBar = findViewById(R.id.custom_progressbar);

		mAdapter = new HiddenFriendsAdapter(new ArrayList<String>());

		ListView list = (ListView) findViewById(R.id.lv_dontalk_hidden_friends_list_frame);
		list.setAdapter(mAdapter);

		View vBack = findViewById(R.id.view_dontalk_title_bar_back);
		vBack.setVisibility(View.VISIBLE);
		vBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelFragment();
			}
		});

		// Runs last because onPostExecute writes into the adapter and title views created above.
		setHiddenFriendsList();
	}

	/**
	 * Fetches the hidden ids on the calling thread, sorts them in AsyncTask's background step and
	 * applies them in onPostExecute. Called from onCreate and again after each successful unhide
	 * or block, each call starting a fresh task.
	 */
	public void setHiddenFriendsList() {
		final ArrayList<String> hiddenfriends = FriendsListUtils.getHiddenFriendList(this);

		new AsyncTask<Void, Void, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				ArrayList<String> friendList =
					FriendsListUtils.sort(getApplicationContext(), hiddenfriends);

				return friendList;
			}

			@Override
			protected void onPostExecute(ArrayList<String> list) {
				// The task may finish after the user has left the screen, in which case nothing is
				// updated.
				if (mDestroyed) {
					return;
				}

				mAdapter.setFriendsList(list);

				TextView tvCount = (TextView) findViewById(R.id.tv_dontalk_title_bar_subtext);
				// The title subtext shows the count, e.g. "3" for three ids, and is made invisible
				// (still taking space) when the list is empty.
				if (list.size() > 0) {
					tvCount.setVisibility(View.VISIBLE);
					tvCount.setText(String.valueOf(list.size()));
				} else {
					tvCount.setVisibility(View.INVISIBLE);
				}

				mAdapter.notifyDataSetChanged();

				// The empty-state layout is shown only when the sorted list has no ids.
				if (list.size() == 0) {
					findViewById(R.id.lv_dontalk_hidek_friends_empty_layout).setVisibility(View.VISIBLE);
				}
			}
		}.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
	}


	/**
	 * Adapter over sorted hidden user ids; each row's user data is looked up from UserInfoManager
	 * at bind time rather than stored.
	 */
	public class HiddenFriendsAdapter extends BaseAdapter {
		ArrayList<String> mHiddenFriends;

		public HiddenFriendsAdapter(ArrayList<String> list) {
			mHiddenFriends = list;
		}

		/**
		 * Replaces the backing list reference without copying and refreshes the list view.
		 */
		public void setFriendsList(ArrayList<String> list) {
			mHiddenFriends = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mHiddenFriends.size();
		}

		@Override
		public Object getItem(int position) {
			return mHiddenFriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Only freshly inflated rows get the rounded styling and default picture; recycled
			// rows already have them and are just rebound below.
			if (v == null) {
				LayoutInflater inflater = getLayoutInflater();
				v = inflater.inflate(R.layout.dontalk_friends_list_item, parent, false);

				RoundedImageView ivProfileImage =
					(RoundedImageView)v.findViewById(R.id.iv_dontalk_friends_list_item_profile);
				// A corner radius of 45 and a border of 0.5 are converted to pixels for the
				// current screen by Global.getPixels.
				ivProfileImage.setCornerRadius(Global.getPixels(HiddenFriendsActivity.this, 45.0f));
				ivProfileImage.setBorderWidth(Global.getPixels(HiddenFriendsActivity.this, 0.5f));
				ivProfileImage.setBorderColor(getResources().getColor(R.color.dontalk_divide_line));
				DontalkTheme.setImage(HiddenFriendsActivity.this, ivProfileImage, "img_profile_default_s_01");
			}

			String useridx = mHiddenFriends.get(position);

			// May be null when the id has no known user; the else branch further down handles
			// that.
			final UserInfo userinfo = UserInfoManager.inst().getUserInfoWithIdx(HiddenFriendsActivity.this, useridx);

			View vTag = v.findViewById(R.id.ll_dontalk_main_item_tag);
			View vUpperDivider = v.findViewById(R.id.v_dontalk_friends_list_item_top_divider);

			// The first row shows the section header and hides its top divider; other rows do the
			// opposite. Both branches set visibility because rows are recycled.
			if (position == 0) {
				vTag.setVisibility(View.VISIBLE);

				TextView tvTag = (TextView)v.findViewById(R.id.tv_dontalk_main_item_tag_name);
				tvTag.setText(R.string.dontalk_hidden_friends_list);

				vUpperDivider.setVisibility(View.INVISIBLE);
			} else {
				vTag.setVisibility(View.GONE);
				vUpperDivider.setVisibility(View.VISIBLE);
			}

			View vBottomDivider = v.findViewById(R.id.v_dontalk_friends_list_item_bottom_divider);
			// Only the last row shows a bottom divider; e.g. with 4 items, position 3 matches
			// because 4 == 3 + 1.
			if (getCount() == position + 1) {
				vBottomDivider.setVisibility(View.VISIBLE);
			} else {
				vBottomDivider.setVisibility(View.INVISIBLE);
			}

			if (userinfo != null) {
				setCellForUser(userinfo, v);
			} else {
				DontalkTheme.setImage(HiddenFriendsActivity.this,
					(RoundedImageView)v.findViewById(R.id.iv_dontalk_friends_list_item_profile), "img_profile_default_s_01");
				((TextView)v.findViewById(R.id.tv_dontalk_friends_list_item_name)).setText("");
				v.findViewById(R.id.tv_dontalk_friends_list_item_hide).setVisibility(View.GONE);
				v.findViewById(R.id.tv_dontalk_friends_list_item_block).setVisibility(View.GONE);
			}

			return v;
		}

		}

		/**
		 * Binds one row for a known user: chooses a picture key, draws the picture, sets the name
		 * and attaches the unhide and block actions. Called on every bind, so listeners are
		 * replaced each time a row is recycled.
		 */
		public void setCellForUser(final UserInfo userinfo, final View v) {
			final RoundedImageView ivFriendPic = (RoundedImageView)v.findViewById(R.id.iv_dontalk_friends_list_item_profile);

			// The removed-account image is set first; the key selection below still runs and may
			// draw over it.
			if (userinfo.isDropOut()) {
				DontalkTheme.setImage(this, ivFriendPic, "img_profile_default_t_non");
			}

			String profileKey = null;
			// true while the key refers to a small thumbnail (custom or default)
			boolean bSmallThumb = true;

			// Key preference: custom profile key, then the default small thumbnail key, then the
			// default full thumbnail key, which turns bSmallThumb off.
			if (UserInfoManager.inst().isAvailableCustomProfile(this, userinfo.useridx())) {
				profileKey = userinfo.getCustomProfileKey();
			} else {
				profileKey = userinfo.getDefaultSmallThumbnailPhotoKey(this);

				if (profileKey == null) {
					profileKey = userinfo.getDefaultThumbnailPhotoKey(this);
					bSmallThumb = false;
				}
			}

			// The requested size follows the key: small-thumbnail dimensions unless the full
			// thumbnail fallback was chosen.
			if (profileKey != null) {
				int nWidth =  UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_WIDTH;
				int nHeight = UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_HEIGHT;

				if (bSmallThumb == false) {
					nWidth =  UserInfoManager.PROFILE_THUMB_IMAGE_WIDTH;
					nHeight = UserInfoManager.PROFILE_THUMB_IMAGE_HEIGHT;
				}


				// The literal "no_thumbnail" means there is nothing to fetch, so a default
				// background picked from the user index is drawn, the same fallback used when no
				// key was found.
				if ("no_thumbnail".equals(profileKey)) {
					DontalkTheme.setImage(this, ivFriendPic, Global.chooseDefaultSmallThumbBackground(Global.Int(userinfo.useridx())));
				} else if (UserInfoManager.inst().isAvailableCustomProfile(this, userinfo.useridx())) {
					UserInfoManager.setCustomProfileImage(this, ivFriendPic, profileKey);
				} else {
					final String key = profileKey;

					// Asynchronous fetch at the chosen size; results are applied to the captured
					// ivFriendPic.
					ImageFetcher.loadImageWithS3Key(ivFriendPic,
																		key, nWidth, nHeight, new ImageWorker.IDownloadDrawableCallback() {
						@Override
						public void onSuccess(BitmapDrawable drawable, boolean bCache) {
							if (mDestroyed) {
								return;
							}

							ivFriendPic.setImageDrawable(drawable);
						}

						// A failed download changes nothing, so the view keeps its current image.
						@Override
						public void onFailure(int status) {

						}

						@Override
						public void onCacheHitFailed() {
							if (mDestroyed) {
								return;
							}

							DontalkTheme.setImage(HiddenFriendsActivity.this, ivFriendPic, Global.chooseDefaultSmallThumbBackground(Global.Int(userinfo.useridx())));
						}
					});
				}
			} else {
				DontalkTheme.setImage(this, ivFriendPic, Global.chooseDefaultSmallThumbBackground(Global.Int(userinfo.useridx())));
			}

			TextView tvFriendAlias = (TextView)v.findViewById(R.id.tv_dontalk_friends_list_item_name);
			tvFriendAlias.setText(userinfo.getUserName(this));

			View vFriendMessage = v.findViewById(R.id.tv_dontalk_friends_list_item_message);
			vFriendMessage.setVisibility(View.GONE);

			final TextView tvHide = (TextView)v.findViewById(R.id.tv_dontalk_friends_list_item_hide);
			tvHide.setVisibility(View.VISIBLE);
			tvHide.setText(getString(R.string.dontalk_hidden_friends_block_cancel));

			tvHide.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mProgressBar.setVisibility(View.VISIBLE);

					// On success the friend-reload broadcast is posted so other screens refresh,
					// then this list is rebuilt without the unhidden user; on failure only the
					// overlay is cleared.
					UserInfoManager.inst().releaseHideFriend(HiddenFriendsActivity.this, userinfo.useridx(), new Global.Response() {

						@Override
						public void onSuccess() {
							if (mDestroyed) {
								return;
							}

							mProgressBar.setVisibility(View.GONE);

							Global.postNoti(HiddenFriendsActivity.this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
							setHiddenFriendsList();
						}

						@Override
						public void onFail() {
							if (mDestroyed) {
								return;
							}

							mProgressBar.setVisibility(View.GONE);
						}
					});
				}
			});

			final TextView tvBlock = (TextView)v.findViewById(R.id.tv_dontalk_friends_list_item_block);
			tvBlock.setVisibility(View.VISIBLE);
			tvBlock.setText(getString(R.string.block));

			tvBlock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mProgressBar.setVisibility(View.VISIBLE);

					// Blocking is two chained requests: the hide toggle, then, only if it
					// succeeds, the block toggle. The list reloads only after both succeed; a
					// failure at either step just clears the overlay.
					UserInfoManager.inst().toggleHideFriend(HiddenFriendsActivity.this, userinfo.useridx(), new Global.Response() {

						@Override
						public void onSuccess() {
							// Started without checking mDestroyed; the handlers of this request do
							// that check.
							UserInfoManager.inst().toggleBlockFriend(HiddenFriendsActivity.this, userinfo.useridx(), new Global.Response() {

								@Override
								public void onSuccess() {
									if (mDestroyed) {
										return;
									}

									mProgressBar.setVisibility(View.GONE);

									Global.postNoti(HiddenFriendsActivity.this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
									setHiddenFriendsList();
								}

								@Override
								public void onFail() {
									if (mDestroyed) {
										return;
									}

									mProgressBar.setVisibility(View.GONE);
								}
							});
						}

						@Override
						public void onFail() {
							if (mDestroyed) {
								return;
							}

							mProgressBar.setVisibility(View.GONE);
						}
					});
				}
			});

		}

		private void cancelFragment() {
			finish();
		}
	}
