/*
 * Shows recommended friends in two groups, official accounts (idType 4) first and other users who
 * have not dropped out second, and lets the user add them, remove them from recommendations, open
 * a profile popup, send an invite through a share chooser or search by ID. The IDs live in the
 * static recUsers; reqList rebuilds the adapter's groups from it, and menuRefresh must follow to
 * redraw and decide on the empty footer. Each server callback first checks mDestroyed, which
 * onDestroy sets, and skips all view work once the activity is gone. Successful adds also post a
 * friend-reload notification through Global.postNoti.
 */
package com.melrevik.dontalk2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevik.dontalk2.chatmanage.ChatRoomsManager;
import com.melrevik.dontalk2.fragments.FriendListAdapter;
import com.melrevik.dontalk2.fragments.FriendListItem;
import com.melrevik.dontalk2.fragments.FriendSearchFragment;
import com.melrevik.dontalk2.infomanage.ManageContact;
import com.melrevik.dontalk2.popupfragments.DontalkCustomAlertDialog;
import com.melrevik.dontalk2.popupfragments.MyProfilePopupFragment;
import com.melrevik.dontalk2.service.DontalkService;
import com.melrevik.dontalk2.tools.CustomAlertLayoutBodyItem;
import com.melrevik.dontalk2.tools.CustomAlertViewInterface;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/************************************
 * 친구 추가 액티비티.
 */
public class FriendAddActivity extends BaseFragmentActivity {

	static final String	TAG	= "FriendAddActivity";
	FriendListAdapter	friendAdapter;
	/**
	 * Static and shared by every instance; assigning ManageContact's list to it aliases that list
	 * rather than copying it, so the sort in reqList reorders that same list object.
	 */
	public static ArrayList<String> recUsers;
	
	ListView			friendListView;
	View mProgressBar;
	View mNoResultLayout;
  TextView mNoSearchResult;

  /**
   * Set in onDestroy; checked at the start of every callback that can run after the activity ends.
   */
  boolean mDestroyed = false;
	@Override
	public void onDestroy() {
    mDestroyed = true;
		super.onDestroy();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.dontalk_friend_add_view);

      findViewById(R.id.ll_dontalk_liset_search_bar).setVisibility(View.GONE);

		mProgressBar	= findViewById(R.id.custom_progressbar);

		/**친구 초대와 친구 아이디 검색 메뉴 */
		setView();

		// 레이아웃 타이틀 뷰
    TextView title = (TextView) findViewById(R.id.tv_dontalk_title_bar_text);
		title.setText(getString(R.string.addfriend));
		View backView = findViewById(R.id.view_dontalk_title_bar_back);
    backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//친구 리스트 뷰.
		friendListView	= (ListView)findViewById(R.id.lvSuggestFriend);
		friendAdapter	= new FriendListAdapter(getApplicationContext(), 0, 1);
		friendAdapter.setCurrentAdapterMode(1);
		// The no-result footer is attached before the adapter is set; reqList removes it and
		// menuRefresh re-adds it only when there are no recommended friends.
		mNoResultLayout = getLayoutInflater().inflate(R.layout.dontalk_friends_list_noresult, null);
    mNoSearchResult = (TextView) mNoResultLayout.findViewById(R.id.tv_dontalk_friends_list_noresult);
    friendListView.addFooterView(mNoResultLayout);

		friendListView.setAdapter(friendAdapter);

	    // Uses whatever recommendations are already held, so the screen can be drawn before the
	    // request below returns.
	    recUsers = ManageContact.inst().recommendFriends;

	    // On success the groups are rebuilt from recUsers and redrawn; on failure the rows drawn
	    // below stay as they are.
	    ManageContact.inst().reqRecommendFriend(this, true, new Global.BoolBlock() {
			@Override
			public void onResult(boolean successed) {
        if( mDestroyed ){
          return;
        }
				if (successed) {
					reqList();
					menuRefresh();
				}
			}
		});
	   // Draws immediately rather than waiting for the request, so the screen is not empty while
	   // it runs.
	   reqList();
	   menuRefresh();

		friendAdapter.setOnItemEventListener(new FriendListAdapter.IOnItemEventListener() {
			@Override
			public boolean onItemLongclicked(final UserInfo user) {
				if( mDestroyed ){
					return false;
				}
				final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(FriendAddActivity.this);
				dialog.setHeaderTitle(user.getUserName(getApplicationContext()), true, true);
				CustomAlertLayoutBodyItem[] items = new CustomAlertLayoutBodyItem[2];

				// 즐겨찾기 여부에 따라 첫 메뉴 문구가 바뀜
				String addTitle;
				// The first menu label reads as delete-favorite for favorites and as add for
				// everyone else.
				if( UserInfoManager.inst().isFavorite(user.useridx()) ){
					addTitle = getString(R.string.delete_favorite);
				}
				else{
					addTitle = getString(R.string.add);
				}
				// Dismisses the menu, then asks the server to add the user unless it is the
				// signed-in user; on success it redraws and posts a friend reload.
				items[0] = new CustomAlertLayoutBodyItem(addTitle, null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
					@Override
					public void onClick(View v) {
						if( mDestroyed ){
							return;
						}
						if( dialog != null ){
							dialog.dismiss();
						}
						if( !user.useridx().equals(UserInfoManager.inst().getMyUserInfo().useridx()) ){
							mProgressBar.setVisibility(View.VISIBLE);
							ManageContact.inst().reqAddFriendWith(FriendAddActivity.this, user.useridx(), new Global.BoolBlock() {
								@Override
								public void onResult(boolean successed) {
									if( mDestroyed ){
										return;
									}
									mProgressBar.setVisibility(View.GONE);
									if(successed)
									{
										reqList();
										menuRefresh();
										Global.postNoti(FriendAddActivity.this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
									}
								}
							});
						}
					}
				});

				// 공식 계정에는 삭제 메뉴를 두지 않음
				if( UserInfoManager.inst().getUserInfoWithIdx(FriendAddActivity.this, user.useridx()).getIdType() != 4 ){
					// Official accounts (idType 4) get no delete entry; the second slot is left
					// null instead.
					items[1] = new CustomAlertLayoutBodyItem(getString(R.string.menu_delete), null, false, new CustomAlertLayoutBodyItem.IOnCustomAlertLayoutBodyItemListener() {
						@Override
						public void onClick(View v) {
							if( mDestroyed ){
								return;
							}
							if( dialog != null ){
								dialog.dismiss();
							}
							if( !user.useridx().equals(UserInfoManager.inst().getMyUserInfo().useridx()) ){
								showFriendDeletePopup(user);
							}
						}
					});
				}
				else{
					items[1] = null;
				}
				// makeType3 always receives a two-slot array, the second slot possibly null.
				dialog.makeType3(items);
				dialog.show();
				return true;
			}

			@Override
			public void onHideClicked(final UserInfo user) {
			}

			@Override
			public void onAddClicked(UserInfo user) {
         if( mDestroyed ){
           return;
         }
			    // Ignores taps on the signed-in user's own row; otherwise the progress bar stays
			    // up until the add request answers.
			    if( user.useridx().equals(UserInfoManager.inst().getMyUserInfo().useridx()) )
			    {
			    	return;
			    }
				mProgressBar.setVisibility(View.VISIBLE);
				ManageContact.inst().reqAddFriendWith(FriendAddActivity.this, user.useridx(), new Global.BoolBlock() {
			        @Override
			        public void onResult(boolean successed) {
                if( mDestroyed ){
                  return;
                }
        				mProgressBar.setVisibility(View.GONE);

							if(successed)
							{
								   reqList();
						   		menuRefresh();

                Global.postNoti(FriendAddActivity.this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
							}
			        }
				});
			}

			@Override
			public void onItemClicked(UserInfo user) {
				//myprofilefragment 삽입
				if(!Global.canClick())
				  return;

        // Reached only after Global.canClick allows the tap; the popup is told it was opened from
        // this screen.
        MyProfilePopupFragment myProfileFragment = new MyProfilePopupFragment(user.useridx());
				myProfileFragment.setCallLocation(MyProfilePopupFragment.CALL_LOCATION.FRIEND_ADD);
				myProfileFragment.setSelected(true);
        // Adding or deleting from the profile refetches user info for the recommendations before
        // redrawing and posts a friend reload, while a plain profile update only rebuilds and
        // redraws.
        myProfileFragment.setIOnMyProfilePopupFriendADdCallback(new MyProfilePopupFragment.IOnMyProfilePopupFriendAddCallback() {
          @Override
          public void onFriendAdded() {
            if( mDestroyed ){
              return;
            }
            updateRecommendFriendList();
            Global.postNoti(FriendAddActivity.this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
          }
        });
        myProfileFragment.setIOnMyProfilePopupFriendDeleteCallback(new MyProfilePopupFragment.IOnMyProfilePopupFriendDeleteCallback() {
          @Override
          public void onFriendDelete() {
            if (mDestroyed) {
              return;
            }
            updateRecommendFriendList();
            Global.postNoti(FriendAddActivity.this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
          }
        });
				myProfileFragment.setIOnMyProfilePopupUserInfoUpdatedCallback(new MyProfilePopupFragment.IOnMyProfilePopupUserInfoUpdatedCallback() {

          @Override
          public void onUpdated() {
            if( mDestroyed ){
              return;
            }
            reqList();
            menuRefresh();
          }
        });
				// Placed over android.R.id.content with a back-stack entry so back closes the
				// popup; commitAllowingStateLoss lets the transaction go through even after state
				// has been saved.
				getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, myProfileFragment)
						.addToBackStack("myprofilepopupfragment")
						.commitAllowingStateLoss();
			}

			@Override
			public void onBlockClicked(UserInfo user) {
			}
		});

    }

	/**
	 * 추천 친구 삭제 확인 팝업.
	 */
	private void showFriendDeletePopup(final UserInfo user) {
		// Does nothing for a null user or after the activity is destroyed.
		if( mDestroyed || user == null ){
			return;
		}
		final DontalkCustomAlertDialog dialog = new DontalkCustomAlertDialog(this);
		dialog.makeType6(getString(R.string.dontalk_myprofile_dontalk_recom_friend_delete_caution), null, null, null,
				new CustomAlertViewInterface.IOnPositiveButtonClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the mDestroyed check, so it closes in every case.
				if( dialog != null ){
					dialog.dismiss();
				}
				if( mDestroyed ){
					return;
				}
				mProgressBar.setVisibility(View.VISIBLE);
				// Removes the user from recommendations on the server; on success the list is
				// redrawn, but no friend reload is posted.
				ManageContact.inst().reqRemoveRecommendFriendWith(FriendAddActivity.this, user.useridx(), new Global.BoolBlock() {
					@Override
					public void onResult(boolean successed) {
						if( mDestroyed ){
							return;
						}
						mProgressBar.setVisibility(View.GONE);
						if(successed)
						{
							reqList();
							menuRefresh();
						}
					}
				});
			}
		});
		dialog.show();
	}

	 /**친구 초대와 친구 아이디 검색 메뉴 */
	void setView(){
		// 초대하기 클릭시 Intent set.
		findViewById(R.id.ll_dontalk_friend_add_invite).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
        // Shares the default invite message as plain text through a chooser; startActivitySafely
        // logs instead of throwing when nothing can handle it.
        String inviteMessage = ChatRoomsManager.inst(FriendAddActivity.this).getDefaultInviteMessage();
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, inviteMessage);
				startActivitySafely(Intent.createChooser(intent, null));
			}
		});

		//아이디로 친구 추가 클릭시 FriendSearchFragment add.
		findViewById(R.id.ll_dontalk_friend_add_id_search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

        FriendSearchFragment fragment = new FriendSearchFragment();
        // When the search screen reports an added friend, recommendations are refetched and a
        // friend reload is posted.
        fragment.setIOnFriendAddCompleteCallback(new FriendSearchFragment.IOnFriendAddCompleteCallback() {
          @Override
          public void onComplete() {
            if( mDestroyed ){
              return;
            }
            updateRecommendFriendList();
            Global.postNoti(FriendAddActivity.this, DontalkService.DONTALK_INTENT_BROADCAST_ACTION_FRIEND_RELOAD);
          }
        });

        getSupportFragmentManager().beginTransaction()
            .add(android.R.id.content, fragment)
            .addToBackStack("FriendSearchFragment")
            .commit();
			}

		});
	}



    /*****
     * 리스트 갱신.
     */
    void reqList()
    {
    	// Clears the adapter and adds exactly two groups, so every call replaces the previous
    	// contents.
    	friendAdapter.clear();


    	// A null shared list is replaced with an empty one, which yields two groups with zero
    	// counts.
    	if(recUsers==null){
    		recUsers = new ArrayList<String>();
    	}

    	// 공식 계정을 앞에 두고, 나머지는 idx 순으로 정렬
			Collections.sort(recUsers, new Comparator<String>()
			{
				@Override
				public int compare(String object1, String object2)
				{
					// If either user has no info, the two IDs fall back to plain string order.
					UserInfo userInfo1 = UserInfoManager.inst().getUserInfoWithIdx(FriendAddActivity.this, object1);
					UserInfo userInfo2 = UserInfoManager.inst().getUserInfoWithIdx(FriendAddActivity.this, object2);
					if( userInfo1 == null || userInfo2 == null )
					{
						return object1.compareTo(object2);
					}
					else
					{
            boolean lhsIsOfficial = userInfo1.getIdType() == 4;
            boolean rhsIsOfficial = userInfo2.getIdType() == 4;
						if( lhsIsOfficial == rhsIsOfficial)
						{
							return object1.compareTo(object2);
						}
						else
						{
							// Exactly one side is official here: returning 1 when only the right
							// one is, and -1 otherwise, puts officials first; a regular "a" and an
							// official "b" sort as "b", "a".
							if(rhsIsOfficial)
							{
								return 1;
							}
							else
							{
								return -1;
							}
						}
					}
				}
			});

            //기업-친구 리스트.
            ArrayList<String> officials = new ArrayList<String>();
            ArrayList<String> friends = new ArrayList<String>();
    		// Officials are kept even when dropped out, while other dropped-out users are left
    		// out.
    		for(String userIdx : recUsers){
    			UserInfo user = UserInfoManager.inst().getUserInfoWithIdx(FriendAddActivity.this, userIdx);
    			if(user.getIdType() == 4)
    				officials.add(userIdx);
    			else if( !user.isDropOut() )
    				friends.add(userIdx);
    		}

    		 //기업-친구 리스트.
           {
        	   // Each header is the group label followed by a space and its count; three officials
        	   // give the label plus " 3".
        	   FriendListItem item = new FriendListItem(getString(R.string.dontalk_official_friend)
			    		+ " " + officials.size(), officials);
        	   friendAdapter.add(item);
           }

           //친구 리스트. friend
           {
               FriendListItem item = new FriendListItem(getString(R.string.recfriend)
        						+ " " + friends.size(), friends);
               friendAdapter.add(item);
           }

       	// Removes the empty footer so menuRefresh decides afresh whether to show it.
       	if( friendListView != null ){
       		friendListView.removeFooterView(mNoResultLayout);
       	}
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * 리스트 화면 갱신.
     */
    public void menuRefresh() {
        // Any exception while redrawing or adding the footer is swallowed.
        try
        {
            friendAdapter.notifyDataSetChanged();
            friendListView.invalidateViews();

            // 추천친구 없을경우
            if (friendAdapter.getRecommendFriendCount(this) == 0)
            {
                // Shown with the no-recommendation text when the adapter counts no recommended
                // friends.
                friendListView.addFooterView(mNoResultLayout);
                mNoSearchResult.setText(getString(R.string.no_recommend_friends));
            }
        }
        catch(Exception e){;}

    }

	@Override
	public void onBackPressed()
	{
        super.onBackPressed();

        return;
	}

  /**
   * Launches the intent and logs ActivityNotFoundException under TAG instead of letting it
   * propagate.
   */
  void startActivitySafely(Intent intent) {
    try {
      startActivity(intent);
    }
    catch (ActivityNotFoundException e) {
        Log.e(TAG, "Unable to launch.intent=" + intent, e);
    }
  }

  /**
   * Re-reads ManageContact's recommendation list; a non-empty list first has its users' info
   * requested and is redrawn once that request answers, successful or not, while an empty or null
   * list is redrawn at once.
   */
  void updateRecommendFriendList() {
    if( mDestroyed ){
      return;
    }

    recUsers = ManageContact.inst().recommendFriends;
    if( recUsers != null && recUsers.size() > 0){
      mProgressBar.setVisibility(View.VISIBLE);

      // The progress bar stays visible until this callback; if the activity is destroyed
      // meanwhile, the callback returns without hiding it.
      UserInfoManager.inst().requestGetUsersInfo(this, recUsers, new Global.BoolBlock() {

        @Override
        public void onResult(boolean successed) {
          if( mDestroyed ){
            return;
          }

          mProgressBar.setVisibility(View.GONE);
          reqList();
          menuRefresh();
        }
      });
    }
    else{

      reqList();
      menuRefresh();
    }
  }

}
