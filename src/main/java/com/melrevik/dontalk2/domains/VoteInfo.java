/*
 * Serializable record of one vote: its settings, dates, creator, room, totals and options. No
 * setters or constructors are declared here, so the package-private fields are read through plain
 * getters, and the integer fields start at the defaults named by the public constants.
 */
package com.melrevik.dontalk2.domains;

import java.io.Serializable;
import java.util.ArrayList;

public class VoteInfo implements Serializable {
    private static final long serialVersionUID = 5099377982605512419L;

    /**
     * Allowed values for responseType.
     */
    public static final int VOTE_RESPONSE_TYPE_SINGLE = 0;
    public static final int VOTE_RESPONSE_TYPE_MULTI = 1;

    public static final int VOTE_KIND_ROOM = 0;

    /**
     * Allowed values for isComplete, kept as an int flag rather than a boolean.
     */
    public static final int VOTE_COMPLETE_NOT = 0;
    public static final int VOTE_COMPLETE_DONE = 1;

    /**
     * Allowed values for isAnonymity.
     */
    public static final int VOTE_ANONYMITY_NOT = 0;
    public static final int VOTE_ANONYMITY = 1;

    int responseType = VOTE_RESPONSE_TYPE_SINGLE;       // 0 : 단일 선택, 1 : 다중 선택
    int kind = VOTE_KIND_ROOM;                          // 0 : 방에서 생성
    String voteIdx = null;
    String createDate = null;
    String endDate = null;
    String userIdx = null;
    String title = null;
    String completeDate = null;                         // 투표 종료 날짜
    int isComplete = VOTE_COMPLETE_NOT;
    String roomIdx = null;
    int isAnonymity = VOTE_ANONYMITY_NOT;
    int totalVoteNumber = 0;                            // 전체 투표수
    int totalParticipateNumber = 0;                     // 투표 참여자 수
    /**
     * Both the list and the single VoteItemInfo start null and have no fallback in their getters,
     * so callers must check for null before reading them.
     */
    ArrayList<VoteItemInfo> itemList = null;
    VoteItemInfo item = null;

    public int getResponseType() {
        return responseType;
    }

    public int getKind() {
        return kind;
    }

    public String getVoteIdx() {
        return voteIdx;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getUserIdx() {
        return userIdx;
    }

    public String getTitle() {
        return title;
    }

    public String getCompleteDate() {
        return completeDate;
    }

    public int getIsComplete() {
        return isComplete;
    }

    public String getRoomIdx() {
        return roomIdx;
    }

    public int getIsAnonymity() {
        return isAnonymity;
    }

    public int getTotalVoteNumber() {
        return totalVoteNumber;
    }

    public int getTotalParticipateNumber() {
        return totalParticipateNumber;
    }

    public ArrayList<VoteItemInfo> getItemList() {
        return itemList;
    }

    public VoteItemInfo getItem() {
        return item;
    }
}
