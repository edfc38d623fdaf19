/*
 * Groups the widgets of one note row as public fields with no logic of its own: two edit fields, a
 * checkbox, three attachment layouts, two text views and several image views.
 */
package com.gallelor.qwicknote.model;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NoteEntryViewHolder {
	
	  public ImageView image;
	  public TextView text;
	  public TextView date;
	  public EditText edittext;
	  public ImageView backimportantimg;
	  public ImageView backeditimg;
	  public ImageView backalarmimg;
	  public ImageView backattachimg;
	  public ImageView backcopyimg;
	  public ImageView backshareimg;
	  public ImageView alarmimage;
	  public RelativeLayout attachment1rel;
	  public RelativeLayout attachment2rel;
	  public RelativeLayout attachment3rel;
	  public EditText backedittext;
	  public CheckBox checkbox;

}
