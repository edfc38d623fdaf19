/*
 * Stand-in for the Dropbox Sync SDK's DbxFileInfo (com.dropbox.sync.android), which is not served by any
 * registry; a local folder stands in for the Dropbox account (see DbxAccountManager).
 */
package com.dropbox.sync.android;

import java.util.Date;

/**
 * What listFolder reports about one file or folder.
 */
public class DbxFileInfo {

	public final DbxPath path;
	public final boolean isFolder;
	public final Date modifiedTime;

	DbxFileInfo(DbxPath path, boolean isFolder, Date modifiedTime) {
		this.path = path;
		this.isFolder = isFolder;
		this.modifiedTime = modifiedTime;
	}
}
