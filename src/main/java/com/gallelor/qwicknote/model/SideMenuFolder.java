package com.gallelor.qwicknote.model;

/**
 * Folder entry of the right side menu, carrying the folder name. Two folders are equal when their
 * names are equal, so a list's contains() finds a folder already added under the same name.
 */
public class SideMenuFolder {

	public SideMenuFolder(String folderText){

		this.folderText = folderText;
	}

	public String getFolderText() {
		return folderText;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SideMenuFolder && folderText.equals(((SideMenuFolder) o).folderText);
	}

	@Override
	public int hashCode() {
		return folderText.hashCode();
	}

	private String folderText = "";

}
