/*
 * Describes one emoticon tab: a name, its icon list, the on and off group-icon strings, and a type
 * code.
 */
package com.melrevik.dontalk2.domains;

import java.util.List;

public class EmoticonGroup {
	/**
	 * Type codes for setGroupType; the unset default 0 equals EMOTICONGROUP_TYPE_BASIC.
	 */
	public static final int EMOTICONGROUP_TYPE_BASIC = 0;
	public static final int EMOTICONGROUP_TYPE_STICON = 1;
	public static final int EMOTICONGROUP_TYPE_ANICON = 2;
    private String groupName;
    private List<EmoticonIcon> icons;
    private String groupIconOn;
    private String groupIconOff;
	private int type;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the stored list itself, so edits through it change this group; it is null until
     * setIcons is called.
     */
    public List<EmoticonIcon> getIcons() {
        return icons;
    }

    public void setIcons(List<EmoticonIcon> icons) {
        this.icons = icons;
    }

    public String getGroupIconOn() {
        return groupIconOn;
    }

    public void setGroupIconOn(String groupIconOn) {
        this.groupIconOn = groupIconOn;
    }

    public String getGroupIconOff() {
        return groupIconOff;
    }

    public void setGroupIconOff(String groupIconOff) {
        this.groupIconOff = groupIconOff;
    }

	public void setGroupType(int type) {
		this.type = type;
	}
	
	public int getGroupType() {
		return type;
	}
}
