/*
 * Stand-in for the Dropbox Sync SDK's DbxFileSystem (com.dropbox.sync.android), which is not served by any
 * registry; a local folder stands in for the Dropbox account (see DbxAccountManager).
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The files of a linked account: paths map onto the account's local folder.
 */
public class DbxFileSystem {

	private final File root;

	private DbxFileSystem(File root) {
		this.root = root;
	}

	public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
		if (account == null || !account.isLinked()) {
			throw new DbxException.Unauthorized("No linked account");
		}
		return new DbxFileSystem(account.getDir());
	}

	private File fileOf(DbxPath path) {
		return new File(root, path.toString());
	}

	/**
	 * The files and folders directly inside the folder, with their modification times.
	 */
	public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
		List<DbxFileInfo> infos = new ArrayList<DbxFileInfo>();
		File[] files = fileOf(path).listFiles();
		if (files != null) {
			for (File file : files) {
				infos.add(new DbxFileInfo(new DbxPath(path, file.getName()), file.isDirectory(), new Date(file.lastModified())));
			}
		}
		return infos;
	}

	public boolean exists(DbxPath path) throws DbxException {
		return fileOf(path).exists();
	}

	public boolean isFile(DbxPath path) throws DbxException {
		return fileOf(path).isFile();
	}

	public boolean isFolder(DbxPath path) throws DbxException {
		return fileOf(path).isDirectory();
	}

	/**
	 * Creates the file, empty, and opens it.
	 */
	public DbxFile create(DbxPath path) throws IOException {
		File file = fileOf(path);
		file.getParentFile().mkdirs();
		DbxFile dbxFile = new DbxFile(file);
		dbxFile.writeString("");
		return dbxFile;
	}

	public DbxFile open(DbxPath path) throws DbxException {
		File file = fileOf(path);
		if (!file.isFile()) {
			throw new DbxException.NotFound(path.toString());
		}
		return new DbxFile(file);
	}
}
