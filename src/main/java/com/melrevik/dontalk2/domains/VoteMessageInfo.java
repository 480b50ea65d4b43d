/*
 * Builds the summary of a vote carried inside a chat message from a key/value map, using the
 * public key constants as the map keys. The constructor reads the id, title, state and item count,
 * then turns each map in the item list into a VoteMessageItemInfo through its putAll. Anything
 * absent keeps its default: null strings, state NEW, a count of zero and a null item list.
 */
package com.melrevik.dontalk2.domains;

import com.melrevik.dontalk2.Global;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VoteMessageInfo implements Serializable {

    private static final long serialVersionUID = -2377866774650614638L;

    /**
     * Allowed values for state.
     */
    public static final int VOTE_MESSAGE_STATE_NEW = 0;
    public static final int VOTE_MESSAGE_STATE_COMPLETE = 1;
    public static final int VOTE_MESSAGE_STATE_DELETED = 2;

    public static final String VOTE_IDX = "voteIdx";
    public static final String VOTE_TITLE = "title";
    public static final String VOTE_STATE = "state";
    public static final String VOTE_ITEM_COUNT = "itemCount";
    public static final String VOTE_ITEM_LIST = "itemList";

    String voteIdx = null;
    String title = null;
    int state = VOTE_MESSAGE_STATE_NEW;
    int itemCount = 0;
    List<VoteMessageItemInfo> itemList = null;

    public VoteMessageInfo(Map<String, Object> map) {
        if (map == null) {
            return;
        }

        if (map.containsKey(VOTE_IDX)) {
            voteIdx = map.get(VOTE_IDX).toString();
        }

        if (map.containsKey(VOTE_TITLE)) {
            title = map.get(VOTE_TITLE).toString();
        }

        // State and count are checked for a non-null value rather than for key presence, and their
        // text is passed to Global.Int.
        if (map.get(VOTE_STATE) != null) {
            state = Global.Int(map.get(VOTE_STATE).toString());
        }

        if (map.get(VOTE_ITEM_COUNT) != null) {
            itemCount = Global.Int(map.get(VOTE_ITEM_COUNT).toString());
        }

        if (map.get(VOTE_ITEM_LIST) != null) {
            map.get(VOTE_ITEM_LIST).toString();

            // Any exception while building the list, such as the value not being a list of maps,
            // is caught and printed, so construction still finishes and itemList keeps whatever
            // items were added before the failure, possibly none.
            try {
                if (itemList == null) {
                    itemList = new ArrayList<VoteMessageItemInfo>();
                }

                itemList.clear();

                List<Map<String, Object>> items = (List<Map<String, Object>>) map.get(VOTE_ITEM_LIST);
                if (items != null) {
                    for (Map<String, Object> item : items) {
                        VoteMessageItemInfo info = new VoteMessageItemInfo();
                        info.putAll(item);

                        itemList.add(info);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getVoteIdx() {
        return voteIdx;
    }

    public String getTitle() {
        return title;
    }

    public int getState() {
        return state;
    }

    public int getItemCount() {
        return itemCount;
    }

    public List<VoteMessageItemInfo> getItemList() {
        return itemList;
    }
}
