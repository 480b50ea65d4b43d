/*
 * One option inside a vote message, holding its text and vote count; putAll fills both from a map.
 */
package com.melrevik.dontalk2.domains;

import com.melrevik.dontalk2.Global;

import java.io.Serializable;
import java.util.Map;

public class VoteMessageItemInfo implements Serializable {
    private static final long serialVersionUID = 6423279656954172073L;

    String description = null;
    int voteNumber = 0;

    public String getDescription() {
        return description;
    }

    public int getVoteNumber() {
        return voteNumber;
    }

    /**
     * Only non-null values overwrite a field, so a missing key leaves the previous value in place;
     * the count is handed to Global.Int as the raw object.
     */
    public void putAll(Map<String, Object> map) {
        if (map == null) {
            return;
        }

        if (map.get("description") != null) {
            this.description = map.get("description").toString();
        }

        if (map.get("voteNumber") != null) {
            this.voteNumber = Global.Int(map.get("voteNumber"));
        }
    }
}
