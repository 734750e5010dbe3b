/*
 * Turns widget broadcasts into start requests for UpdateWidgetService, one per widget id, so the
 * network work happens in the service. Update broadcasts arrive either from the system with an
 * array of ids, or with a single id from the PendingIntent the service builds for its alarm and
 * tap target. Delete broadcasts are forwarded so the service can cancel that widget's alarm.
 */
package com.prirotec.PingWidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyWidgetProvider extends AppWidgetProvider {
    private static final String LOG = "aaa";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.e(LOG, "onUpdate");
        // A null or empty id array starts nothing.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            for(int id : appWidgetIds){
                Log.w(LOG, "onUpdate method called, appWidgetIds: " + id);
                updateWidgetViaService(context, id);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG, "OnReceive:Action: " + action);
        // A missing id is INVALID_APPWIDGET_ID, so an update falls through to the id-array branch.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.d(LOG, "EXTRA_APPWIDGET_ID = " + widgetId);
        // Only delete and update actions lead to work; any other action is logged and dropped.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            //remove related service alarm
            Intent updateIntent = new Intent(context.getApplicationContext(),
                    UpdateWidgetService.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The id is passed on as received, and the service decides which alarm to cancel.
            context.startService(updateIntent);
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // A single id comes from the service's own PendingIntent, fired by the repeating alarm
            // or by a tap on the widget.
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                updateWidgetViaService(context, widgetId);
            }
            else{
                int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    for(int id : appWidgetIds){
                        Log.w(LOG, "onUpdate method called, appWidgetIds: " + id);
                        updateWidgetViaService(context, id);
                    }
                }
            }
        }
    }

    /**
     * Starts one update for a single widget id.
     */
    public void updateWidgetViaService(Context context, int appWidgetId) {
        // Each call becomes a separate onStartCommand that the service queues on its worker, so
        // rapid taps line up several requests.
        Intent updateIntent = new Intent(context.getApplicationContext(),
                UpdateWidgetService.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        context.startService(updateIntent);
    }

}
