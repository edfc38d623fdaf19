/*
 * Caches a side-menu row's icon view, kept in the row tag.
 */
package com.gallelor.qwicknote.model;

import android.widget.ImageView;

public class MenuItemViewHolder {

	public ImageView icon;

}
