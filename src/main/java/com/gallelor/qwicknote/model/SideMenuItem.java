/*
 * Holds one image resource id, which is given to the constructor and can be changed through the
 * setter.
 */
package com.gallelor.qwicknote.model;

public class SideMenuItem {
	
	public SideMenuItem(int resourceImageId){
		
		this.resourceImageId = resourceImageId;
	}
	
	public int getResourceImageId() {
		return resourceImageId;
	}
	public void setResourceImageId(int resourceImageId) {
		this.resourceImageId = resourceImageId;
	}
	
	private int resourceImageId = 0;

}
