/*
 * Stand-in for the Dropbox Sync SDK's DbxAccount (com.dropbox.sync.android), which is not served by any
 * registry; a local folder stands in for the Dropbox account (see DbxAccountManager).
 */
package com.dropbox.sync.android;

import java.io.File;

/**
 * A linked account; its files are those of a local folder.
 */
public class DbxAccount {

	private final DbxAccountManager manager;
	private final File dir;

	DbxAccount(DbxAccountManager manager, File dir) {
		this.manager = manager;
		this.dir = dir;
	}

	public boolean isLinked() {
		return manager.hasLinkedAccount();
	}

	File getDir() {
		return dir;
	}
}
