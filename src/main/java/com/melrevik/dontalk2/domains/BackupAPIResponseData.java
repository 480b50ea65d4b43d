/*
 * API response that adds a list of backup records to the base status fields.
 */
package com.melrevik.dontalk2.domains;

import java.util.List;

public class BackupAPIResponseData extends DontalkAPIResponseBase {
	public List<BackupData> backupChatDataList;
}
