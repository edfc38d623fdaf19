/*
 * Feeds rows to the home-screen widget's collection, showing only notes marked important. The
 * constructor loads the list and then asks every widget of WidgetUpdater to refresh
 * R.id.widgetentrylist. onDataSetChanged reloads the list. getViewAt builds each row with an
 * alternating translucent background, a text color chosen by how dark the important color is, the
 * note's date and text, and a fill-in intent with the note's creation time and folder name.
 */
package com.gallelor.qwicknote.listadapters;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.gallelor.qwicknote.App;
import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.RollNoteActivity;
import com.gallelor.qwicknote.WidgetUpdater;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.GUIUtils;
import com.gallelor.qwicknote.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("NewApi")
public class WidgetListProvider implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Holds the important notes in display order. getCount and getViewAt both index this list.
     */
    private ArrayList<NoteEntry> listItemList = new ArrayList<>();
    private Context context = null;

    public WidgetListProvider(Context context, Intent intent) {
        this.context = context;

        populateListItem();
        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(
                        new ComponentName(context, WidgetUpdater.class));

        // With no widgets placed, the id array is empty and no refresh is requested.
        for (int appWidgetId : appWidgetIds) {
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(
                    appWidgetId, R.id.widgetentrylist);
        }
    }

    private void populateListItem() {
        // Clearing first keeps repeated calls from stacking duplicates.
        listItemList.clear();
        ArrayList<NoteEntry> all = NoteEntry.getAllSavedNoteEntries(context);

        // if reversed needs to call on new list (different from rollnote
        // activity and entry adapter), as it causes funny resort
        Collections.sort(all);
        // When the preference is false, the sorted order is reversed before filtering. The
        // important notes keep that direction.
        if (!PreferenceUtils.getSortDirectionPreference(App.get())) {
            Collections.reverse(all);
        }

        for (NoteEntry item : all) {
            if (item.isImportant()) {
                listItemList.add(item);
            }
        }

    }

    @Override
    public int getCount() {
        return listItemList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, which is why hasStableIds returns false.
        return position;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        final RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                R.layout.list_row);

        // The alpha byte is added to prefsImportantColor. For example, 0x00336699 becomes
        // 0xaa336699 on even rows and 0x88336699 on odd rows, which gives the alternating stripes.
        if ((position % 2) == 0) {
            remoteView.setInt(R.id.contentRel, "setBackgroundColor",
                    0xaa000000 + App.get().prefsImportantColor);
        } else {

            remoteView.setInt(R.id.contentRel, "setBackgroundColor",
                    0x88000000 + App.get().prefsImportantColor);
        }

        // A value below 58 from isDarkBackground selects light grey text; otherwise the text is
        // black.
        if (GUIUtils.isDarkBackground(App.get().prefsImportantColor) < 58) {
            remoteView.setInt(R.id.content, "setTextColor",
                    Color.parseColor("#dddddd"));
            remoteView.setInt(R.id.heading, "setTextColor",
                    Color.parseColor("#dddddd"));
        } else {
            remoteView.setInt(R.id.content, "setTextColor",
                    Color.parseColor("#000000"));
            remoteView.setInt(R.id.heading, "setTextColor",
                    Color.parseColor("#000000"));
        }

        // If the list shrank after getCount, a later position still gets a colored row, but with
        // no text or click.
        if (position < listItemList.size()) {
            NoteEntry listItem = listItemList.get(position);
            remoteView.setTextViewText(R.id.heading, listItem.getDateAsString());
            remoteView.setTextViewText(R.id.content, listItem.getItemText());

            // By Android's rules, a fill-in intent is merged into the collection view's
            // pending-intent template when tapped. The two extras use string resources as keys.
            Intent fillInIntent = new Intent(context, RollNoteActivity.class);
            fillInIntent.putExtra(context.getResources().getString(
                    R.string.EXTRA_ENTRY_CREATION_TIME), listItem
                    .getCreationTimeMillis());
            fillInIntent.putExtra(context.getResources().getString(
                            R.string.EXTRA_ENTRY_FOLDER_NAME),
                    listItem.getFolderName());
            // The intent is set on both the text and its container, so a tap on either part of the
            // row opens the note.
            remoteView.setOnClickFillInIntent(R.id.content, fillInIntent);
            remoteView.setOnClickFillInIntent(R.id.contentRel, fillInIntent);

        }

        return remoteView;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {
        listItemList.clear();
        ArrayList<NoteEntry> all = NoteEntry.getAllSavedNoteEntries(context);
        for (NoteEntry item : all) {
            if (item.isImportant()) {
                listItemList.add(item);
            }
        }
        // populateListItem clears and rebuilds the list with sorting. The final contents are the
        // sorted, filtered notes.
        populateListItem();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes Android show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single list_row layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which change as notes are added, removed or re-sorted.
        return false;
    }
}
