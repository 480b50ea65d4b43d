/*
 * One option of a vote: its own id, the id of the vote it belongs to, its text, the users who
 * picked it and its vote count, all exposed through plain getters.
 */
package com.melrevik.dontalk2.domains;

import java.io.Serializable;
import java.util.ArrayList;

public class VoteItemInfo implements Serializable {
    private static final long serialVersionUID = 8720526614005935685L;

    /**
     * Declared as an inner, non-static class, so each VoteUser is tied to an enclosing
     * VoteItemInfo instance, and serializing a VoteUser also serializes that enclosing object.
     */
    public class VoteUser implements Serializable {
        private static final long serialVersionUID = -3252308328590663707L;

        String userIdx = null;
        String createDate = null;

        public String getUserIdx() {
            return userIdx;
        }

        public String getCreateDate() {
            return createDate;
        }
    }

    String voteItemIdx = null;
    String voteIdx = null;
    String description = null;
    ArrayList<VoteUser> userList = null;
    int voteNumber = 0;

    public String getVoteItemIdx() {
        return voteItemIdx;
    }

    public String getVoteIdx() {
        return voteIdx;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<VoteUser> getUserList() {
        return userList;
    }

    public int getVoteNumber() {
        return voteNumber;
    }
}
