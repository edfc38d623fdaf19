/*
 * Binds the drawer's folder list. Row 0 is always an "add" button, and each later row shows a
 * folder name from the list with a folder icon. A folder row is highlighted when its text equals
 * the hosting activity's last viewed folder name. Rows are inflated once and then reused through a
 * FolderItemViewHolder kept in the view tag. Binding any folder row also installs a long-click
 * listener on the drawer ListView, which opens a ConfirmDeleteDialog. The context must be a
 * RollNoteActivity that is also a FragmentActivity, because both getView and the listener cast it.
 */
package com.gallelor.qwicknote.listadapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallelor.qwicknote.App;
import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.RollNoteActivity;
import com.gallelor.qwicknote.customviews.ConfirmDeleteDialog;
import com.gallelor.qwicknote.model.FolderItemViewHolder;
import com.gallelor.qwicknote.model.SideMenuFolder;

import java.util.ArrayList;
import java.util.List;

public class FolderMenuListAdapter extends ArrayAdapter<SideMenuFolder> {

    public static int activeIdx = 1;
    private Activity ctx;
    /**
     * The constructor passes this same list to the ArrayAdapter, which uses it for the row count.
     * setCategoriesList replaces only this field, so getView then reads a list that the row count
     * may not follow.
     */
    private List<SideMenuFolder> categoriesList = new ArrayList<>();
    /**
     * The ListView that receives the long-click listener each time a folder row is bound.
     */
    ListView mRightDrawerList = null;

    public FolderMenuListAdapter(Activity context,
                                 ArrayList<SideMenuFolder> objects, ListView mRightDrawerList) {
        super(context, R.layout.folder_list_row, objects);
        this.ctx = context;
        this.categoriesList = objects;
        this.mRightDrawerList = mRightDrawerList;
    }

    public List<SideMenuFolder> getCategoriesList() {
        return categoriesList;
    }

    public void setCategoriesList(List<SideMenuFolder> categoriesList) {
        this.categoriesList = categoriesList;
    }

    public ListView getmRightDrawerList() {
        return mRightDrawerList;
    }

    public void setmRightDrawerList(ListView mRightDrawerList) {
        this.mRightDrawerList = mRightDrawerList;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        App.get().resetWidthAndHeightValues(ctx);
        FolderItemViewHolder holder;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder is created once.
        if (convertView == null) {
            convertView = View.inflate(ctx, R.layout.folder_list_row, null);
            // Set up the ViewHolder.
            holder = new FolderItemViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.folderimg);

            holder.text = (TextView) convertView.findViewById(R.id.foldertxt);

            // Store the holder with the view.
            convertView.setTag(holder);
        } else {
            // Reuse the ViewHolder from the recycled view.
            holder = (FolderItemViewHolder) convertView.getTag();
        }

        try {
            // Index 0 of categoriesList is therefore never shown as a folder.
            if (position == 0) {
                // if we are on first element then load the add new folder button
                holder.icon.setImageResource(R.drawable.add2);
                holder.icon.setAdjustViewBounds(true);
                holder.text.setText(ctx.getResources().getString(R.string.ADD));
                // A recycled folder row may carry the highlight.
                convertView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.icon.setImageResource(R.drawable.folder2);
                holder.icon.setAdjustViewBounds(true);

                // only show custom folders
                holder.text.setText(categoriesList.get(position)
                        .getFolderText());

                // If getLastViewedFolderName returns null, equals throws here. The catch below
                // logs it and returns the row without updating its background.
                if (((RollNoteActivity) ctx).getLastViewedFolderName().equals(holder.text.getText().toString())) {
                    convertView.setBackgroundColor(Color.parseColor("#33aa8834"));
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }

                // The listener belongs to the whole ListView, so each folder-row bind replaces the
                // previous one with an equivalent listener. Until at least one folder row binds,
                // long presses do nothing special.
                mRightDrawerList.setLongClickable(true);
                mRightDrawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View v,
                                                   int position, long id) {
                        // This position is the ListView's position from the callback, not
                        // getView's. Positions 0 (the add button) and 1 are never offered for
                        // deletion. Position 2 and above open the dialog, which gets this adapter
                        // and that position.
                        if (position > 1) {
                            // delete called from the folder menu adapter , its
                            // different from ListView one
                            ConfirmDeleteDialog confirmDialog = new ConfirmDeleteDialog();
                            confirmDialog.show((FragmentActivity) ctx,
                                    "", FolderMenuListAdapter.this,
                                    position);
                        }
                        // Returning true consumes every long press, including those on rows 0 and
                        // 1, so no ordinary click follows.
                        return true;
                    }
                });
            }

        } catch (Exception e) {
            // Any failure while binding is only logged, and the possibly half-bound row is still
            // returned.
            e.printStackTrace();
        }

        return convertView;
    }
}
