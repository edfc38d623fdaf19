/*
 * Binds the side-menu icon rows, each a single ImageView reused through a MenuItemViewHolder in
 * the row's tag. Only row 0 gets top padding. That padding is half the screen height left over
 * after the remaining items at 65 dip each, so the items sit lower on tall screens. In landscape,
 * 60 dip more is added. Every other row is reset to zero padding.
 */
package com.gallelor.qwicknote.listadapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.gallelor.qwicknote.App;
import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.model.MenuItemViewHolder;
import com.gallelor.qwicknote.model.SideMenuItem;
import com.gallelor.qwicknote.utils.OSUtils;

import java.util.ArrayList;
import java.util.List;

public class MenuIconsListAdapter extends ArrayAdapter<SideMenuItem> {

    public static int activeIdx = 1;
    private Activity ctx;
    /**
     * Recomputed whenever row 0 binds, and it keeps the last value computed.
     */
    private int firstMenuItemMarginTop = 0;

    private List<SideMenuItem> menuItemsList = new ArrayList<>();

    public MenuIconsListAdapter(Activity context, ArrayList<SideMenuItem> objects) {
        super(context, R.layout.drawer_list_item, objects);
        this.ctx = context;

        this.menuItemsList = objects;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        App.get().resetWidthAndHeightValues(ctx);
        MenuItemViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(ctx, R.layout.drawer_list_item, null);
            // Set up the ViewHolder.
            holder = new MenuItemViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iconimg);
            // Store the holder with the view.
            convertView.setTag(holder);
        } else {
            // Reuse the ViewHolder from the recycled view.
            holder = (MenuItemViewHolder) convertView.getTag();
        }

        try {

            if (position == 0) {

                if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    // Example: height 1920, 10 items, getDip(ctx, 65) returning 195 gives (1920 -
                    // 9*195) / 2 = 82. Integer division truncates, and with too many items the
                    // margin stays at 0 rather than going negative.
                    firstMenuItemMarginTop = Math.max(0, (App.get().height - (menuItemsList.size() - 1)
                            * (OSUtils.getDip(ctx, 65))) / 2);

                    // In landscape the first row sits 60 dip below the computed margin.
                    convertView.setPadding(0, firstMenuItemMarginTop + OSUtils.getDip(ctx, 60), 0, 0);
                } else if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    firstMenuItemMarginTop = Math.max(0, (App.get().height - (menuItemsList.size() - 1)
                            * (OSUtils.getDip(ctx, 65))) / 2);
                    convertView.setPadding(0, firstMenuItemMarginTop, 0, 0);
                }
            } else {
                // A recycled view that was row 0 would otherwise keep its large top padding.
                convertView.setPadding(0, 0, 0, 0);
            }

            // An index outside menuItemsList throws, and the catch below leaves the previous image
            // in place.
            holder.icon.setImageResource(menuItemsList.get(position).getResourceImageId());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
