/*
 * Runs the home-screen note widget. onUpdate restarts WidgetService, tells the widgets their list
 * data changed and calls update. update gives each widget a list backed by WidgetService, a
 * row-click template that opens RollNoteActivity, and three buttons that broadcast custom actions
 * back here. onReceive turns those actions into RollNoteActivity launches, with extras marking add
 * and camera. onEnabled sends this class an update broadcast marked with WIDGET_IDS_KEY, which
 * onReceive handles by refreshing all widgets and resetting reminder alarms; update does nothing
 * until the static ids array is set.
 */
package com.gallelor.qwicknote;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

public class WidgetUpdater extends AppWidgetProvider {

    /**
     * Each action names one button; the buildButton methods put it on the broadcast and onReceive
     * matches it, so both sides must use the same constant.
     */
    private static final String ICON_CLICKED = "com.gallelor.qwicknote.ICON_CLICKED";
    private static final String ADD_CLICKED = "com.gallelor.qwicknote.ADD_CLICKED";
    private static final String CAMERA_CLICKED = "com.gallelor.qwicknote.CAMERA_CLICKED";
    /**
     * Static, so the array set by onUpdate or onReceive is kept between receiver objects; update
     * returns without work while it is null.
     */
    private static int[] ids = null;
	/**
	 * Only the presence of this extra key matters: onReceive uses it to tell onEnabled's own
	 * broadcast apart from other update broadcasts.
	 */
	public static final String WIDGET_IDS_KEY ="roll1NoteK3y";

    @SuppressLint("NewApi")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // update each of the widgets with the remote adapter
    	ids = appWidgetIds;
    	// Stops and restarts WidgetService before the lists are refreshed.
    	context.stopService(new Intent(context, WidgetService.class));
    	context.startService(new Intent(context,WidgetService.class));

		// Notifies every widget of this provider, not only those in appWidgetIds, so each list
		// adapter reloads; the version check admits only releases after HONEYCOMB.
		int[] widgetIDs = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context,WidgetUpdater.class));

	    for (int i : widgetIDs) {
	    	if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){
	    		AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(i, R.id.widgetentrylist);
	    	}
	    }

    	// Builds and pushes the full views for the requested widgets.
    	update(context, appWidgetManager, appWidgetIds, appWidgetIds);

        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }
    @SuppressLint("NewApi")
	public void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Object clickedButton) {

        // update each of the widgets with the remote adapter

        if (ids!=null) {

        	int N = appWidgetIds.length;

            // Perform this loop procedure for each App Widget that belongs to
            // this provider
            for (int i = 0; i < N; i++) {

                // Get the layout for the App Widget and attach an on-click
                // listener

                RemoteViews views = updateWidgetListView(context,
                        appWidgetIds[i]);

                // List rows launch RollNoteActivity through this template, combined with any
                // fill-in intent a row sets.
                Intent startActivityIntent = new Intent(context, RollNoteActivity.class);

                PendingIntent startActivityPendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        startActivityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);


                views.setPendingIntentTemplate(R.id.widgetentrylist,
                        startActivityPendingIntent);

                // All three buttons use request code 0 but different actions, so the system keeps
                // them as three separate PendingIntents, and FLAG_UPDATE_CURRENT replaces the
                // extras of a matching one.
                views.setOnClickPendingIntent(R.id.widget_icon,
                        buildButtonPendingIntent(context));


                views.setOnClickPendingIntent(R.id.widget_add,
                        buildButtonPendingAddIntent(context));

                views.setOnClickPendingIntent(R.id.widget_camera,
                        buildButtonPendingCameraIntent(context));

                // updateAppWidget replaces the widget's whole view set, which is why every click
                // target is set again above.
                appWidgetManager.updateAppWidget(appWidgetIds[i], views);

                // Tell the AppWidgetManager that the widget data has changed
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){
                	appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widgetentrylist);
                }

            }

        }

    }

    @SuppressLint("NewApi")
	@Override
    public void onReceive(Context context, Intent intent) {

        if (ICON_CLICKED.equals(intent.getAction())) {
            Intent startActivityIntent = new Intent(context, RollNoteActivity.class);
            // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP finishes
            // the activities above an existing RollNoteActivity in its task.
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(startActivityIntent);
            // Each launch is followed by re-registering the icon click through a partial widget
            // update.
            updateWidgetPictureAndButtonListener(context);

        } else if (ADD_CLICKED.equals(intent.getAction())) {
            Intent startActivityIntent = new Intent(context, RollNoteActivity.class);
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The extra's key comes from a string resource, and its value is always true.
            startActivityIntent.putExtra(context.getResources().getString(R.string.EXTRA_ENTRY_ADD), true);
            context.startActivity(startActivityIntent);
            updateWidgetPictureAndButtonListener(context);

        } else if (CAMERA_CLICKED.equals(intent.getAction())) {
            Intent startActivityIntent = new Intent(context, RollNoteActivity.class);
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityIntent.putExtra(context.getResources().getString(R.string.EXTRA_ENTRY_CAMERA), true);
            context.startActivity(startActivityIntent);
            updateWidgetPictureAndButtonListener(context);

        } else if (intent.getAction().equals(
                AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			// Only onEnabled's broadcast carries this key. It holds the same array as
			// EXTRA_APPWIDGET_IDS, which is the one read here.
			if(intent.hasExtra(WidgetUpdater.WIDGET_IDS_KEY)){
	            ids = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);



	            AppWidgetManager appWidgetManager = AppWidgetManager
	                    .getInstance(context);
	        	if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){
	        		appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.widgetentrylist);
	        	}
	            // onUpdate already calls update with these ids, so this path builds the views
	            // twice, the second time with a null last argument.
	            this.onUpdate(context, appWidgetManager, ids);

	            this.update(context, AppWidgetManager.getInstance(context),ids,null);


				int[] widgetIDs = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context,WidgetUpdater.class));

			    for (int i : widgetIDs) {
			    	if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){
			    		AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(i, R.id.widgetentrylist);
			    	}
			    }
			} else {
				// The system's own update (a widget added, the periodic update) goes to onUpdate.
				super.onReceive(context, intent);
			}

            AlarmManagerBroadcastReceiver mgr = new AlarmManagerBroadcastReceiver();

            // Runs for every APPWIDGET_UPDATE broadcast, with or without the key, after the
            // widgets are handled.
            NoteReminderService.resetAlarms(context, mgr);

        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * The intent carries only an action and no component, so the broadcast reaches whichever
     * receivers declare that action.
     */
    public static PendingIntent buildButtonPendingIntent(Context context) {

        Intent intent = new Intent();
        intent.setAction(ICON_CLICKED);

        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    public static PendingIntent buildButtonPendingAddIntent(Context context) {

        Intent intent = new Intent();
        intent.setAction(ADD_CLICKED);

        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }

    public static PendingIntent buildButtonPendingCameraIntent(Context context) {

        Intent intent = new Intent();
        intent.setAction(CAMERA_CLICKED);

        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

    }


    /**
     * Builds fresh views that hold only the icon click and pushes them to every widget of this
     * provider.
     */
    public static void updateWidgetPictureAndButtonListener(Context context) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widgetlayout);

        // re-register for click listener
        remoteViews.setOnClickPendingIntent(R.id.widget_icon,
                WidgetUpdater.buildButtonPendingIntent(context));

        WidgetUpdater.pushWidgetUpdate(context.getApplicationContext(),
                remoteViews);

    }

    @SuppressLint("NewApi")
    public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {

        ComponentName myWidget = new ComponentName(context,
                WidgetUpdater.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // A partial update keeps each widget's list adapter and its other buttons.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(myWidget), remoteViews);

    }

    /**
     * Runs when the first widget of this provider is placed; the explicit broadcast to this class
     * makes onReceive take its WIDGET_IDS_KEY path for every existing widget.
     */
    @SuppressLint("NewApi")
    @Override
    public void onEnabled(Context context) {

        super.onEnabled(context);

        // request an update of all widgets of this provider

        Intent intent = new Intent(context, WidgetUpdater.class);

        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager awm = AppWidgetManager.getInstance(context);

        int[] ids = awm.getAppWidgetIds(new ComponentName(context,
                WidgetUpdater.class));

        // The same array goes under both keys: the system key is the one read, and the private key
        // only marks the broadcast.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    	intent.putExtra(WidgetUpdater.WIDGET_IDS_KEY, ids);

        context.sendBroadcast(intent);

    }

    /**
     * Builds one widget's views: the icon click, plus a list whose adapter WidgetService supplies
     * for that widget id.
     */
    @SuppressLint("NewApi")
    private RemoteViews updateWidgetListView(Context context,
	            int appWidgetId) {

	        // which layout to show on widget

	        RemoteViews remoteViews = new RemoteViews(
	                context.getPackageName(), R.layout.widgetlayout);



            // re-register for click listener
            remoteViews.setOnClickPendingIntent(R.id.widget_icon,
                    WidgetUpdater.buildButtonPendingIntent(context));


	        // set up the collection

	        Intent svcIntent = new Intent(context, WidgetService.class);

	        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
	                appWidgetId);

	        // Intent equality ignores extras, so the intent's own URI form is set as its data.
	        // Widgets 5 and 7 then get different data, and the system binds a separate adapter to
	        // each instead of sharing one.
	        svcIntent.setData(Uri.parse(svcIntent
	                .toUri(Intent.URI_INTENT_SCHEME)));

	        remoteViews.setRemoteAdapter(R.id.widgetentrylist, svcIntent);

	        // empty_view is shown in place of the list when the adapter has no items.
	        remoteViews.setEmptyView(R.id.widgetentrylist, R.id.empty_view);

	        return remoteViews;
	  }

}
