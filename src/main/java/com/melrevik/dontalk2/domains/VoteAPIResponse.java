/*
 * Response type for vote requests that adds a single vote, a vote list and a completed-vote list
 * to the shared response base; each field is null unless it is assigned.
 */
package com.melrevik.dontalk2.domains;

import java.util.List;

public class VoteAPIResponse extends DontalkAPIResponseBase {
    VoteInfo vote = null;
    List<VoteInfo> voteList = null;
    List<VoteInfo> completedVoteList = null;

    public VoteInfo getVote() {
        return vote;
    }

    public List<VoteInfo> getVoteList() {
        return voteList;
    }

    public List<VoteInfo> getCompletedVoteList() {
        return completedVoteList;
    }
}
