/*
 * Caches a folder row's icon and label views, kept in the tag.
 */
package com.gallelor.qwicknote.model;

import android.widget.ImageView;
import android.widget.TextView;

public class FolderItemViewHolder {

	public ImageView icon;

	public TextView text;
}
