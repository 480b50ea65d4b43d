/*
 * Builds the data behind a friends list. Friend indexes from UserInfoManager are pruned by the
 * hidden, blocked and deleted lists, then by a mode-specific rule and an optional name or phone
 * filter, then stripped of drop-out users and sorted. getFriendsInfo runs that pipeline through
 * friends and sort, buckets the survivors by AlphabeticIndex label and orders the labels for
 * section headers. The remaining methods give a bare count, or the blocked and hidden lists
 * without inactive and drop-out users. Every method is static and reads the shared UserInfoManager
 * singleton.
 */
package com.melrevik.dontalk2.fragments;

import android.content.Context;

import com.melrevik.dontalk2.Global;
import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.icu.AlphabeticIndex;
import com.melrevik.dontalk2.tools.Utils;
import com.melrevik.dontalk2.userobject.UserInfo;
import com.melrevik.dontalk2.userobject.UserInfoManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FriendsListUtils {

	/**
	 * Passed as mode to friends; any other value skips both mode-specific steps there.
	 */
	public static final int FRIENDS_LIST_MODE_NORMAL = 0;
	public static final int FRIENDS_LIST_MODE_SELECT = 1;

	/**
	 * Returns a three-element list in fixed order, so callers read it by position and cast: index
	 * 0 is the label-to-indexes map, index 1 the ordered header labels, index 2 the friend count
	 * as an Integer. The hide, block and delete lists are output parameters. Each is cleared and
	 * refilled from the manager when the manager returns a list, and otherwise stays as passed,
	 * before being used as a filter.
	 */
	public static ArrayList<Object> getFriendsInfo(Context context, String filter,
			List<String> hideList, List<String> blockList, List<String> deleteList,
			List<String> excludeList, int mode) {

		ArrayList<Object> result = new ArrayList<Object>();

		HashMap<String, ArrayList<String>> usersForName = new HashMap<String, ArrayList<String>>();
		ArrayList<String> headerForName = new ArrayList<String>();

		List<String> hideFriends = UserInfoManager.inst().getHideFriends();
		if(hideFriends!=null) {
			hideList.clear();
			hideList.addAll(hideFriends);
		}
		List<String> blockFriends = UserInfoManager.inst().getBlockFriends();
		if(blockFriends!=null) {
			blockList.clear();
			blockList.addAll(blockFriends);
		}
		List<String> deleteFriends = UserInfoManager.inst().getDeleteFriends();
		if(deleteFriends!=null) {
			deleteList.clear();
			deleteList.addAll(deleteFriends);
		}

		ArrayList<String> friendList = friends(context, filter, hideList, blockList, deleteList, excludeList, mode);
		// Stays 0, with an empty map and header list, when friends returns null, so the result
		// still has all three entries.
		Integer friendCount = 0;

		if(friendList!=null) {
			friendCount = friendList.size();
			usersForName = getUsersForName(context, friendList);
			headerForName = getHeaderForName(usersForName.keySet());
		}

		result.add(usersForName);
		result.add(headerForName);
		result.add(friendCount);

		return result;
	}

	public static ArrayList<String> friends(Context context, String filter, List<String> hideList, List<String> blockList,
			List<String> deleteList, List<String> excludeList, int mode) {

		ArrayList<String> people = new ArrayList<String>();
		// Removal below uses remove(Object), which drops only the first equal entry, so an index
		// present twice in the friend list keeps one copy.
		people.addAll(UserInfoManager.inst().getFriends());
		ArrayList<String> needRemoveFromList = new ArrayList<String>();

		if(hideList!=null) {
			int count = hideList.size();
			for (int i = 0; i < count; i++) {
				String key = hideList.get(i);
				people.remove(key);
			}
		}
		if(blockList!=null) {
			int count = blockList.size();
			for(int i=0; i<count; i++) {
				String key = blockList.get(i);
				people.remove(key);
			}
		}
		if(deleteList!=null) {
			int count = deleteList.size();
			for (int i = 0; i < count; i++) {
				String key = deleteList.get(i);
				people.remove(key);
			}
		}

		// Selection mode drops accounts with id type 4, inactive accounts, the current user and
		// anything in excludeList. Iterating from the end keeps remove(i) from skipping the
		// element that shifts into slot i.
		if(mode == FRIENDS_LIST_MODE_SELECT) {
			for(int i=people.size()-1; i>=0; i--) {
				String indexKey = people.get(i);
    			UserInfo info = UserInfoManager.inst().getUserInfoWithIdx(context, indexKey);
    			if(info.getIdType() == 4)
    				people.remove(i);
    			else if(!info.getIsActive()) {
    				people.remove(i);
    			}
    		}
			people.remove(UserInfoManager.inst().getMyUserInfo().useridx());
			if(excludeList!=null)
				people.removeAll(excludeList);
		} else if(mode == FRIENDS_LIST_MODE_NORMAL) {
			// Normal mode drops only add-friends entries that are inactive and whose displayed
			// name equals the inactive-account string.
			List<String> addFriends = UserInfoManager.inst().getMyUserInfo().getAddFriends();
			if(addFriends!=null) {
				for(String index : addFriends) {
					UserInfo info = UserInfoManager.inst().getUserInfoWithIdx(context, index);
					String userName = info.getUserName(context);
					if(!info.getIsActive()) {
						if(context.getString(R.string.dontalk_account_inactive).equals(userName)) {
							people.remove(index);
						}
					}
				}
			}
		}

		// A friend stays if Utils.initialCompare accepts the upper-cased filter against the
		// upper-cased name, or if the name contains it. Otherwise a synced friend still stays when
		// hasPhone matches the trimmed filter. Example: filter " ab" tests names with " AB" but
		// phones with "ab".
		if(filter!=null) {
			String trimmed = filter.trim();
			List<String> syncFriends = UserInfoManager.inst().getSyncFriends();
			filter = filter.toUpperCase();
			// Matches are collected here and removed after the loop, so the indexed walk over
			// people is not shifted mid-loop.
			int count = people.size();
			for(int i=0; i<count; i++) {
				String indexKey = people.get(i);
				UserInfo info = UserInfoManager.inst().getUserInfoWithIdx(context, indexKey);
				String userName = info.getUserName(context);
				if(userName!=null) {
					userName = userName.toUpperCase();
				}

				if(!Utils.initialCompare(filter, userName)) {
					if(!userName.contains(filter)) {
						if(syncFriends.contains(indexKey)==true) {
							if(!info.hasPhone(context, trimmed)) {
								needRemoveFromList.add(indexKey);
							}
						} else {
							needRemoveFromList.add(indexKey);
						}
					}
				}
			}

			for(String value : needRemoveFromList)
				people.remove(value);
		}

		ArrayList<String> dup = new ArrayList<String>(people);
		return sort(context, dup);
	}

	/**
	 * Drops drop-out users, then sorts with UserInfoManager.CompareBaseLocale into a new list,
	 * leaving the argument unchanged.
	 */
	public static ArrayList<String> sort(Context context, ArrayList<String> people) {
		ArrayList<String> newList = new ArrayList<String>();
		for(String index : people) {
			if(UserInfoManager.inst().getUserInfoWithIdx(context, index).isDropOut())
				continue;
			newList.add(index);
		}
		Collections.sort(newList, new UserInfoManager.CompareBaseLocale(context));
		return newList;
	}

	/**
	 * Buckets each index under the AlphabeticIndex label of its user name for the default locale,
	 * keeping input order inside a bucket. Null or drop-out users are skipped.
	 */
	private static HashMap<String, ArrayList<String>> getUsersForName(Context context, List<String> people) {
		HashMap<String, ArrayList<String>> usersForName = new HashMap<String, ArrayList<String>>();

		String icuPath = Global.getIcuDataPath(context);
		Locale locale = Locale.getDefault();
		AlphabeticIndex index = AlphabeticIndex.getInstance(locale, icuPath);

		AlphabeticIndex.setLocale(locale, icuPath);

		for(String key : people) {
			UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(context, key);
			if(userInfo==null || userInfo.isDropOut())
				continue;

			String label = index.getLabel(userInfo.getUserName(context));
			ArrayList<String> names = usersForName.get(label);
			if(names == null) {
				names = new ArrayList<String>();
				usersForName.put(label, names);
			}
			names.add(key);
		}
		return usersForName;
	}

	/**
	 * Example: labels {"#", "B", "A"} give ["A", "B", "#"]. "#" is held back, the rest are sorted
	 * by the default-locale Collator, then "#" is appended last.
	 */
	private static ArrayList<String> getHeaderForName(Set<String> key) {
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<String> etcList = new ArrayList<String>();
		for(String value : key) {
			if(value.equals("#")) {
				etcList.add(value);
			} else {
				result.add(value);
			}
		}

		final Collator cmp = Collator.getInstance(Locale.getDefault());
		Collections.sort(result, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                return cmp.compare(lhs, rhs);
            }
        });

		result.addAll(etcList);
		return result;
	}

	/**
	 * Applies only the hide, block and delete removals, with no mode rule, filter or drop-out
	 * exclusion, so it can exceed the count from getFriendsInfo. Example: 10 friends with 2 hidden
	 * and 1 blocked gives 7.
	 */
	public static int getFriendsCount(Context context, List<String> hideList, List<String> blockList, List<String> deleteList) {
		ArrayList<String> people = new ArrayList<String>();
		people.addAll(UserInfoManager.inst().getFriends());

		if(hideList!=null) {
			int count = hideList.size();
			for (int i = 0; i < count; i++) {
				String key = hideList.get(i);
				people.remove(key);
			}
		}
		if(blockList!=null) {
			int count = blockList.size();
			for(int i=0; i<count; i++) {
				String key = blockList.get(i);
				people.remove(key);
			}
		}
		if(deleteList!=null) {
			int count = deleteList.size();
			for (int i = 0; i < count; i++) {
				String key = deleteList.get(i);
				people.remove(key);
			}
		}

		return people.size();
	}

	/**
	 * Works on a copy of the manager's block list, walking backwards so remove(i) skips nothing.
	 * It removes inactive users shown with the inactive-account name, and drop-out users.
	 */
	public static ArrayList<String> getBlockFriendList(Context context) {
		List<String> blockList = UserInfoManager.inst().getBlockFriends();
		ArrayList<String> dup = new ArrayList<String>(blockList);

		for(int i=dup.size()-1; i>=0; i--) {
			UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(context, dup.get(i));
			boolean isInactive = !userInfo.getIsActive();

			if(isInactive &&
					userInfo.getUserName(context).equals(context.getString(R.string.dontalk_account_inactive))) {
				dup.remove(i);
			} else if(userInfo.isDropOut()) {
				dup.remove(i);
			}
		}

		return dup;
	}

	/**
	 * Same pruning as getBlockFriendList, applied to a copy of the hidden list.
	 */
	public static ArrayList<String> getHiddenFriendList(Context context) {
		List<String> hideList = UserInfoManager.inst().getHideFriends();
		ArrayList<String> dup = new ArrayList<String>(hideList);

		for(int i=dup.size()-1; i>=0; i--) {
			UserInfo userInfo = UserInfoManager.inst().getUserInfoWithIdx(context, dup.get(i));
			boolean isInactive = !userInfo.getIsActive();

			if(isInactive &&
					userInfo.getUserName(context).equals(context.getString(R.string.dontalk_account_inactive))) {
				dup.remove(i);
			} else if(userInfo.isDropOut()) {
				dup.remove(i);
			}
		}

		return dup;
	}
}
