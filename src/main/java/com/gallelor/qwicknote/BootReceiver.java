/*
 * On boot completion, asks NoteReminderService to start if needed and then broadcasts a refresh to
 * every WidgetUpdater widget.
 */
package com.gallelor.qwicknote;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Actions other than boot completion are ignored.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			onDeviceReboot(context);
		}
	}

	private void onDeviceReboot(Context context) {
		// Start the reminder service if needed
		NoteReminderService.startServiceIfNeeded(context);
		updateWidgets(context, null);
	}
	
	@SuppressLint("NewApi")
	public void updateWidgets(Context context, Parcelable key){
		// Runs only on API level 11 and up; on older devices no refresh is sent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
		   Intent updateIntent = new Intent(context, WidgetUpdater.class);
		   updateIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		   AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
           int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetUpdater.class));
           // All WidgetUpdater widget ids go under the standard extra and a second key. The intent
           // names WidgetUpdater explicitly, so only that receiver gets the broadcast.
           updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
           updateIntent.putExtra("roll1NoteK3y", ids);
           context.sendBroadcast(updateIntent);
		}
	}
}
