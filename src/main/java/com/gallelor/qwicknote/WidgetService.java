/*
 * Hands each widget list a WidgetListProvider built from the application context and the
 * requesting intent, which carries the widget id set by WidgetUpdater.
 */
package com.gallelor.qwicknote;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.gallelor.qwicknote.listadapters.WidgetListProvider;

@SuppressLint("NewApi")
public class WidgetService extends RemoteViewsService {

    @SuppressLint("NewApi")
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new WidgetListProvider(this.getApplicationContext(), intent));
    }

}
