/*
 * Per-widget state the service keeps: views, alarm and tap intent, backoff flag, last success
 * time.
 */
package com.prirotec.PingWidget;

import android.app.PendingIntent;
import android.widget.RemoteViews;

public class WidgetHolder {
    public RemoteViews remoteViews;
    public PendingIntent pendingIntent;
    public boolean isErrorNow = false;
    public long lastNoErrorTime = 0;
}
