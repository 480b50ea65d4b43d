package com.melrevik.dontalk2.domains;

import com.melrevik.dontalk2.file.FileBoxSetting;
import com.melrevik.dontalk2.userobject.UserInfo;

import java.util.List;

/**
 * General API response that bundles optional sections (settings, version, master settings, user
 * data, notice, invite text, more-menu items, file box and server settings) on top of the base
 * status fields. A section left out stays null.
 */
public class DontalkAPIResponse extends DontalkAPIResponseBase {
	public SettingsInfo settings;
	public AppVersionInfo appVersion;
	public MasterSettingInfo masterSetting;
	public UserInfo userInfo;
	public UserInfo myUserInfo;
	public List<UserInfo> userInfoList;
	public String recommendURL;
	public String notiType;
	public FileBoxSetting fileBoxSetting;
	public NoticeInfo notice;
	public InviteMsgInfo inviteMsg;
	public List<MoreInfo> moreInfo;
	public ServerSettingInfo serverSetting;
	/**
	 * The only primitive with an explicit default, false unless the response sets it.
	 */
	public boolean isDeviceKeyChanged = false;
}
