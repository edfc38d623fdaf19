/*
 * Stand-in for the Dropbox Sync SDK's DbxPath (com.dropbox.sync.android), which is not served by any
 * registry; a local folder stands in for the Dropbox account (see DbxAccountManager).
 */
package com.dropbox.sync.android;

/**
 * A path in the account's files, "/" for the root.
 */
public class DbxPath {

	public static final DbxPath ROOT = new DbxPath("/");
	private final String path;

	private DbxPath(String path) {
		this.path = path;
	}

	/**
	 * The path of name inside the folder parent.
	 */
	public DbxPath(DbxPath parent, String name) {
		this(parent.path.endsWith("/") ? parent.path + name : parent.path + "/" + name);
	}

	@Override
	public String toString() {
		return path;
	}
}
