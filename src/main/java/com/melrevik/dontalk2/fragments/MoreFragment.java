/*
 * Shows the "more" tab: a ListView whose header holds the user's profile photo plus friend-add and
 * profile entries, and whose rows lay out menu entries from ManageSetting three per row.
 * onCreateView builds the header and calls updateMyProfile and updateMenu, and onResume refreshes
 * the photo. Tapping an entry opens its action URL or a built-in screen. It then asks
 * ManageSetting to update the badge time and rebuilds the menu when that reports true. mDetatched,
 * set in onAttach and onDetach, makes late image and badge callbacks skip work once the fragment
 * has left its activity.
 */
package com.melrevik.dontalk2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevik.dontalk2.DontalkWebViewActivity;
import com.melrevik.dontalk2.FriendAddActivity;
import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.MyApplication;
import com.melrevik.dontalk2.MyProfileFragmentActivity;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.SettingActivity;
import com.melrevik.dontalk2.domains.MoreInfo;
import com.melrevik.dontalk2.imagecache.ImageFetcher;
import com.melrevik.dontalk2.imagecache.ImageWorker;
import com.melrevik.dontalk2.infomanage.ManageSetting;
import com.melrevik.dontalk2.theme.DontalkTheme;
import com.melrevik.dontalk2.tools.RoundedImageView;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MoreFragment extends Fragment {

	/**
	 * Built-in menu ids. An entry with one of these ids and no name or icon of its own falls back
	 * to a string and drawable from the app. Without an action URL it opens the matching screen.
	 */
	static final String MORE_INFO_SETTINGS = "moreMenuSetting";
	static final String MORE_INFO_NOTICE = "moreMenuNotice";
	static final String MORE_INFO_EMOTICON = "moreMenuEmoticon";

	/**
	 * Each ListView row holds this many entries, matching the three item slots in the row layout.
	 */
	static final int MORE_GRID_COLUMN_COUNT = 3;

	public static final String MORE_INFO_LIST_KEY = "more_info_list";
	List<MoreInfo> mMoreInfoList;

	ListView mListView;
	MoreAdapter mMoreAdapter;
	View mHeaderView;

	/**
	 * Set by onDetach and cleared by onAttach; asynchronous callbacks check it before touching
	 * views.
	 */
	boolean mDetatched = false;

	/**
	 * Notified at the end of each updateMenu rebuild.
	 */
	IOnBadgeUpdatedListener mBadgeUpdateListener;

	public void setBadgeUpdateListener(IOnBadgeUpdatedListener listener) {
		mBadgeUpdateListener = listener;
	}

	public interface IOnBadgeUpdatedListener {
		public void onBadgeUpdated();
	}

	public MoreFragment() {
		// The instance is retained across configuration changes, so fields such as
		// mBadgeUpdateListener survive while onCreateView builds fresh views.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dontalk_more_view, container, false);
		mListView = (ListView)view.findViewById(R.id.lv_dontalk_more_listview);
		
        // Over-scroll mode is set only when Utils.hasHoneycomb reports true.
        if(Utils.hasHoneycomb()) {
        	mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        //INFO : 마이 프로필
        mHeaderView = (View)inflater.inflate(R.layout.dontalk_more_view_header, null);

        DontalkTheme.setBackground(
        		getActivity(), 
        		mHeaderView.findViewById(R.id.v_dontalk_more_header_friend_add_icon), 
        		"icon_add_friend");
	
        //INFO : 친구추가
        mHeaderView.findViewById(R.id.ll_dontalk_more_header_friend_add).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Global.canClick guards every click handler here, in the header and in menu
				// entries.
				if(!Global.canClick())
					return;

				Intent intent = new Intent(getActivity(), FriendAddActivity.class);
				startActivity(intent);
			}
		});
        
        //INFO : 마이 프로필
        mHeaderView.findViewById(R.id.ll_dontalk_more_header_myprofile).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Global.canClick())
					return;

				Intent intent = new Intent(getActivity(), MyProfileFragmentActivity.class);
				getActivity().startActivity(intent);
			}
		});
        
        final RoundedImageView myPhoto = (RoundedImageView)mHeaderView.findViewById(R.id.iv_dontalk_more_header_profile);
        // Corner radius and border width are given in dp and converted to pixels through
        // Global.getPixels.
        myPhoto.setCornerRadius(Global.getPixels(getActivity(), 55f));
        myPhoto.setBorderWidth(Global.getPixels(getActivity(), 0.5f));
        myPhoto.setBorderColor(getResources().getColor(R.color.dontalk_divide_line));
        
        // The header is added before updateMenu calls setAdapter, since older ListView versions
        // reject header views added after an adapter is set.
        mListView.addHeaderView(mHeaderView);
		
		updateMyProfile();
		updateMenu();
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateMyProfile();
	}

	/**
	 * Does nothing before the header exists or after detach. The thumbnail key decides the photo:
	 * null shows a default background chosen from the user index, "no_thumbnail" shows the movie
	 * icon, and any other key is loaded asynchronously.
	 */
	public void updateMyProfile() {
		if(!mDetatched && mHeaderView!=null) {
			final UserInfo mUserInfo = UserInfoManager.inst().getMyUserInfo();

			final RoundedImageView myPhoto = (RoundedImageView)mHeaderView.findViewById(R.id.iv_dontalk_more_header_profile);
	        final String key = mUserInfo.getDefaultSmallThumbnailPhotoKey(getActivity());

	        if(key==null) {
	        	DontalkTheme.setImage(getActivity(), myPhoto, 
	        			Global.chooseDefaultSmallThumbBackground(Global.Int(mUserInfo.useridx())));
	        } else if("no_thumbnail".equals(key)) {
	        	myPhoto.setImageResource(R.drawable.profile_default_movie_icon);
	        } else {
	        	ImageWorker.IDownloadDrawableCallback callback = new ImageWorker.IDownloadDrawableCallback() {

					@Override
					public void onSuccess(final BitmapDrawable drawable, boolean initial) {
						if(mDetatched)
							return;
						
						myPhoto.setImageDrawable(drawable);
					}

					@Override
					public void onFailure(int errorType) {
					}

					@Override
					public void onCacheHitFailed() {
						// Falls back to the default background only when the view's tag still
						// holds this key, so a view now tagged with another key is left alone.
						if( (key!=null && key.equals(myPhoto.getTag(R.string.tag_friends_list_url)))) {
							DontalkTheme.setImage(getActivity(), myPhoto,
		        					Global.chooseDefaultSmallThumbBackground(Global.Int(mUserInfo.useridx())));
						}
					}
	        	};
	        	
	        	ImageFetcher.loadImageWithS3Key(
	        		myPhoto,
	        		key,
	        		UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_WIDTH, UserInfoManager.PROFILE_SMALL_THUMB_IMAGE_HEIGHT,
					callback);
	        }
		}
	}

	@Override
	public void onDetach() {
		mDetatched = true;
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		mDetatched = false;
		super.onAttach(activity);
	}

	/**
	 * Splits the entries into rows of three. Example: 7 entries give rows [0,1,2], [3,4,5], [6],
	 * with the last, partial row added after the loop. A null list gives an empty adapter. Each
	 * call replaces the adapter with a new one.
	 */
	public void updateMenu() {
		if(getActivity()==null)
			return;
		
		mMoreInfoList = ManageSetting.inst().getMoreInfoList(getActivity());
		
		ArrayList<ArrayList<MoreInfo>> moreInfoRowList = 
				new ArrayList<ArrayList<MoreInfo>>();
		ArrayList<MoreInfo> moreInfoList = null;
		if(mMoreInfoList!=null) {
			for(int i=0; i<mMoreInfoList.size(); i++) {
				MoreInfo moreInfo = (MoreInfo)mMoreInfoList.get(i);
				
				int column = i % MORE_GRID_COLUMN_COUNT;
				if(moreInfoList==null)
					moreInfoList = new ArrayList<MoreInfo>();
				
				moreInfoList.add(moreInfo);

				if(column==MORE_GRID_COLUMN_COUNT-1) {
					moreInfoRowList.add(moreInfoList);
					moreInfoList = null;
				}
			}
			if(moreInfoList!=null) {
				moreInfoRowList.add(moreInfoList);
			}
		}
		
		mMoreAdapter = new MoreAdapter(getActivity(), android.R.id.text1, 
				moreInfoRowList);
		
		mListView.setAdapter(mMoreAdapter);
		
		if(null != mBadgeUpdateListener) {
			mBadgeUpdateListener.onBadgeUpdated();
		}
	}

	/**
	 * Looks the name up by the default locale's country code, such as "KR" for ko_KR, then under
	 * the "default" key, then as a built-in string for the three known ids. Other ids without a
	 * name give null.
	 */
	String getMoreInfoName(MoreInfo moreInfo) {
		String name = null;

		if(moreInfo.getName()!=null) {
			Locale locale = Locale.getDefault();
	    	String country = locale.getCountry();

    		HashMap<String, String> map = moreInfo.getName();
    		name = map.get(country);
			if(name == null) {
				name = map.get("default");
			}
   		}

   		if(name == null) {
   			if(MORE_INFO_SETTINGS.equals(moreInfo.getMoreId())) {
   				name = getString(R.string.title_setting);
   			} else if(MORE_INFO_NOTICE.equals(moreInfo.getMoreId())) {
   				name = getString(R.string.title_announce);
   			} else if(MORE_INFO_EMOTICON.equals(moreInfo.getMoreId())) {
   				name = getString(R.string.dontalk_emoticon);
   			}
   		}

   		return name;
	}

	/**
	 * Each adapter item is one row of up to three entries, as built by updateMenu.
	 */
	public class MoreAdapter extends ArrayAdapter<ArrayList<MoreInfo>> {

		public MoreAdapter(Context context, int resource,
				List<ArrayList<MoreInfo>> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ArrayList<MoreInfo> moreInfoList = getItem(position); 

			View view = null;
			if(convertView==null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.dontalk_more_list_item, null);
				view.setOnClickListener(null);
			} else {
				view = convertView;
			}
			
			// Recycled row views keep the previous row's listeners and visibility, so all three
			// slots are hidden and cleared first. Unused slots stay invisible but keep their space
			// in the row.
			View item1 = (View)view.findViewById(R.id.dontalk_more_list_item1);
			item1.setOnClickListener(null);
			item1.setVisibility(View.INVISIBLE);
			
			View item2 = (View)view.findViewById(R.id.dontalk_more_list_item2);
			item2.setOnClickListener(null);
			item2.setVisibility(View.INVISIBLE);
			
			View item3 = (View)view.findViewById(R.id.dontalk_more_list_item3);
			item3.setOnClickListener(null);
			item3.setVisibility(View.INVISIBLE);
			
			if(moreInfoList!=null && moreInfoList.size() > 0) {
				
				for(int i=0; i<moreInfoList.size(); i++) {
					final MoreInfo info = (MoreInfo)moreInfoList.get(i);
					
					// Entries with no id are skipped, so their slot stays hidden.
					if(info==null || info.getMoreId()==null) {
						continue;
					}
					
					View item = null;
					
					// Row lists hold at most three entries, so the column equals the position
					// inside the row.
					int column = i % MORE_GRID_COLUMN_COUNT; 
					
					if(column==0) {
						item = item1;
					} else if(column==1) {
						item = item2;
					} else if(column==2) {
						item = item3;
					}
					
					if(item!=null) {
						item.setVisibility(View.VISIBLE);
						setMoreInfo(item, info);
						
						item.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(!Global.canClick())
									return;

								// The display name doubles as the analytics label; a null name
								// becomes the text "null" through string concatenation.
								String gaName = getMoreInfoName(info);

								MyApplication application = (MyApplication)getActivity().getApplication();
						        application.sendClickEvent("더보기_" + gaName);
								
								// An action URL takes precedence over the built-in ids and opens
								// through ACTION_VIEW. Any exception from startActivity, such as
								// no activity handling the URI, is swallowed.
								if(info.getActionUrl()!=null) {
									Intent moreActivity = 
											new Intent(Intent.ACTION_VIEW, Uri.parse(info.getActionUrl()));
									if(gaName!=null)
										moreActivity.putExtra("dontalk_webview_init_title",
												gaName);
									try {
										startActivity(moreActivity);
									} catch(Exception e) {}
								} else if(MORE_INFO_SETTINGS.equals(info.getMoreId())) {
									Intent intent = new Intent(getActivity(), SettingActivity.class);
									startActivity(intent);
								} else if(MORE_INFO_NOTICE.equals(info.getMoreId())) {
									Intent intent = new Intent(getActivity(), DontalkWebViewActivity.class);
									intent.putExtra("dontalk_webview_mode", 14);
									if(gaName!=null)
										intent.putExtra("dontalk_webview_init_title",
											gaName);
									startActivity(intent);
								} else if(MORE_INFO_EMOTICON.equals(info.getMoreId())) {
									Intent intent = new Intent(getActivity(), DontalkWebViewActivity.class);
									intent.putExtra("dontalk_webview_mode", 1);
									if(gaName!=null)
										intent.putExtra("dontalk_webview_init_title",
											gaName);
									startActivity(intent);
								}
								
								// Runs after any navigation. When ManageSetting reports true and
								// the fragment is still attached, the menu is rebuilt so the
								// badges shown come from the refreshed list.
								if(info.getMoreId()!=null) {
									ManageSetting.inst().updateMoreBadgeTime(getActivity(), 
											info.getMoreId(),
									new Global.BoolBlock() {

										@Override
										public void onResult(boolean result) {
											if(mDetatched)
												return;
											
											if(result) {
												updateMenu();
											}
										}
									});
								}
							}
						});
					}
				}
			}
			return view;
		}
		
	    /**
	     * Fills one slot with its icon, its name and the new marker.
	     */
	    void setMoreInfo(View itemView, MoreInfo info) {
	    	String itemImageUrl = null;
	    	HashMap<String, String> icon = info.getIcon();
	    	// The icon URL comes from the "default" key, replaced by "aka" when theme 1 is active
	    	// and that key exists. With no URL, the built-in drawable for a known id is used. An
	    	// unknown id keeps whatever image the recycled view already had.
	    	if(icon!=null) {
	    		itemImageUrl = icon.get("default");
	    		if(DontalkTheme.getCurrentTheme() == 1) {
	    			itemImageUrl = (icon.containsKey("aka")) ? icon.get("aka") : itemImageUrl;
	    		}
	    	}
	    	
			final ImageView itemImageView = (ImageView)itemView.findViewById(R.id.iv_dontalk_more_item_icon);

			// 44 dp converted to pixels, used as both the target width and height for the
			// download.
			int size = Global.getPixels(getActivity(), 44f);
	    	if(itemImageUrl!=null) {			
			    ImageFetcher.loadImageWithS3Key(
	        		itemImageView,
	        		itemImageUrl,
	        		size, size, new ImageWorker.IDownloadDrawableCallback() {

					@Override
					public void onSuccess(BitmapDrawable drawable, boolean initial) {
						if(mDetatched)
							return;
						
						itemImageView.setImageDrawable(drawable);
					}

					@Override
					public void onFailure(int errorType) {
						if(mDetatched)
							return;
						
						// A failed download shows the expired-photo drawable instead.
						itemImageView.setImageResource(R.drawable.chat_ic_photo_expired);
					}

					@Override
					public void onCacheHitFailed() {
					}
		        });
		    } else {		    	
		    	if(MORE_INFO_SETTINGS.equals(info.getMoreId())) {
		    		itemImageView.setImageResource(R.drawable.more_ic_setting);
		    	} else if(MORE_INFO_NOTICE.equals(info.getMoreId())) {
		    		itemImageView.setImageResource(R.drawable.more_ic_notice);
		    	} else if(MORE_INFO_EMOTICON.equals(info.getMoreId())) {
		    		itemImageView.setImageResource(R.drawable.more_ic_emoticon);
		    	}
		    }
	    	
			String itemName = getMoreInfoName(info);					
			((TextView)itemView.findViewById(R.id.tv_dontalk_more_item_name)).setText(itemName);
			
			View itemNew = itemView.findViewById(R.id.v_dontalk_more_new);
			// The badge is an Integer, and any positive value shows the new marker.
			if(info.getBadge().intValue()>0) {
				itemNew.setVisibility(View.VISIBLE);
			} else {
				itemNew.setVisibility(View.INVISIBLE);
			}
	    }
	}

	/**
	 * Posting defers the scroll to the list's message queue, after pending layout work.
	 */
	public void scrollTop() {
		if(mListView!=null) {
			mListView.post(new Runnable() {
				
				@Override
				public void run() {
					mListView.smoothScrollToPosition(0);
				}
			});
		}
	}
	
	/**
	 * A null or "0" badge hides both markers. "N" shows only the new dot, and any other value is
	 * shown as text in the count badge.
	 */
	public void updateRecommendFriendBadge(String badge) {
		if(mHeaderView==null)
			return;
		
		TextView tvFriendAddBadge = 
				(TextView)mHeaderView.findViewById(
						R.id.tv_dontalk_more_header_friend_add_bdage);
		
		View vFriendAddBadgeNew = 
				mHeaderView.findViewById(
						R.id.view_dontalk_more_header_friend_add_bdage_new);
		
		if(badge==null ||
				"0".equals(badge)) {
			tvFriendAddBadge.setVisibility(View.GONE);
			vFriendAddBadgeNew.setVisibility(View.GONE);
			
		} else {			
			if("N".equals(badge)) {
				tvFriendAddBadge.setVisibility(View.GONE);
				vFriendAddBadgeNew.setVisibility(View.VISIBLE);
			} else {
				tvFriendAddBadge.setVisibility(View.VISIBLE);
				vFriendAddBadgeNew.setVisibility(View.GONE);
				
				tvFriendAddBadge.setText(badge);
			}
		}
	}
}
