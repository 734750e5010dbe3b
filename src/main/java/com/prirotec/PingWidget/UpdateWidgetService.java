/*
 * Runs each widget's ping: for a start request it reads the widget's stored URL and period, issues
 * an HTTP GET on a single worker thread, and writes status, response text and time into that
 * widget's RemoteViews. MyWidgetProvider forwards update and delete broadcasts here, and the
 * per-widget PendingIntent built here sends update broadcasts back to the provider, both from a
 * repeating alarm and from a tap, closing the loop. The holder map is touched from onStart and
 * updateWidget, which run on the worker thread. On failure the alarm drops to one minute, on
 * recovery it returns to the stored period, and a long outage plays the notification sound.
 */
package com.prirotec.PingWidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Keeps one holder per widget id in memory; holders vanish if the process dies, and the next update
 * rebuilds them. Their alarms stay with the system.
 */
public class UpdateWidgetService extends Service {

    private static final String LOG = "aaa";
    private DefaultHttpClient httpClient;
    private AppWidgetManager appWidgetManager;
    private SimpleDateFormat timeFormat;
    /**
     * An entry exists from a widget's first update until a delete or configure request removes it.
     */
    private HashMap<Integer, WidgetHolder> mWidgetArr = new HashMap<Integer, WidgetHolder>();
    private AlarmManager am;
    // Runs each start in turn, so requests keep off the main thread and holders see one thread.
    final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // HH:mm:ss gives a 24-hour stamp for the widget's time field, e.g. 14:05:09.
        timeFormat = new SimpleDateFormat("HH:mm:ss");

        httpClient = new DefaultHttpClient();
        HttpParams httpParameters = httpClient.getParams();
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        final int timeoutConnection = 59 * 1000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        final int timeoutSocket = 59 * 1000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        // One client serves every request; with 59 s connect and read limits a stalled server can
        // hold the worker, and every start queued behind it, for a minute or more.
        httpClient.setParams(httpParameters);
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                onStart(intent, startId);
            }
        });
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }
    @Override
    public void onStart(Intent intent, int startId) {
        // A sticky restart after the process died brings no intent.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // A missing id is INVALID_APPWIDGET_ID, which updateWidget ignores.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        Log.i(LOG, "Service received " + action + ", widgetId = " + widgetId);
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
// Получили новую задача и создаём обновление UI
            updateWidget(widgetId);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // Cancelling the holder's own PendingIntent stops the repeating alarm; without the
            // holder, a later update for this id builds fresh views and a new alarm.
            if(mWidgetArr.containsKey(widgetId)){
                am.cancel(mWidgetArr.get(widgetId).pendingIntent);
                mWidgetArr.remove(widgetId);
            } else {
                // No holder after the process died: the same broadcast still matches its alarm.
                am.cancel(PendingIntent.getBroadcast(getApplicationContext(), widgetId,
                        new Intent(getApplicationContext(), MyWidgetProvider.class)
                                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE), 0));
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(action)) {
            // Dropping the old holder and alarm first makes updateWidget rebuild both with the
            // period now stored, instead of keeping the old interval.
            if(mWidgetArr.containsKey(widgetId)) {
                am.cancel(mWidgetArr.get(widgetId).pendingIntent);
                mWidgetArr.remove(widgetId);
            }
            updateWidget(widgetId);
        }
        super.onStart(intent, startId);
    }
    private void updateWidget(int widgetId) {
        if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The stored period is in minutes: 5 becomes 300000 ms, and an unset period gives
            // 60000 ms.
            int period = MemoryProvider.getPeriod(this, widgetId) * 60000;
            // An empty URL still goes to the request below, and whatever it throws ends in the
            // catch as an error.
            String url = MemoryProvider.getUrl(this, widgetId);
            Log.e(LOG, "updateWidget!  widgetId = " + widgetId + ", periodTime = " + period + ", url = " + url);


            // Only the first update for an id, or the first after a delete, configure or process
            // restart, builds the holder and starts its alarm; later updates and taps reuse both,
            // so they do not reset the alarm.
            if(!mWidgetArr.containsKey(widgetId)) {
                Log.d(LOG, "Create remoteViews for " + widgetId);

                WidgetHolder widgetHolder = new WidgetHolder();
                widgetHolder.remoteViews = new RemoteViews(getApplicationContext()
                        .getPackageName(), R.layout.widget_layout);

                Intent clickIntent = new Intent(getApplicationContext(), MyWidgetProvider.class);
                clickIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Request code widgetId keeps each widget's PendingIntent distinct, since intents
                // that differ only in extras match; flags 0 returns the existing one if present,
                // so am.cancel with it later finds this alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                        widgetId, clickIntent,
                        0);
                widgetHolder.remoteViews.setOnClickPendingIntent(R.id.update, pendingIntent);
                widgetHolder.pendingIntent = pendingIntent;


                //setting click
                Intent settingIntent = new Intent(getApplicationContext(), WidgetSettingActivity.class);
                settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                PendingIntent pendingSIntent =
                        PendingIntent.getActivity(getApplicationContext(), widgetId, settingIntent, 0);
                // The settings button opens WidgetSettingActivity for this widget id.
                widgetHolder.remoteViews.setOnClickPendingIntent(R.id.setting, pendingSIntent);

                // Starting the clock at creation lets the outage sound fire even if every request
                // fails from the start.
                widgetHolder.lastNoErrorTime = System.currentTimeMillis();
                mWidgetArr.put(widgetId, widgetHolder);

                // The first alarm fires one period from now, then every period;
                // ELAPSED_REALTIME_WAKEUP wakes the device and ignores wall-clock changes.
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + period, period, pendingIntent);

            }
            else{
                Log.d(LOG, "Use exists remoteViews for " + widgetId);
            }



            // Shows "Request..." before the blocking request, which runs on the service's worker
            // thread.
            if(mWidgetArr.containsKey(widgetId)){
                mWidgetArr.get(widgetId).remoteViews.setTextViewText(R.id.status, "Request...");
                mWidgetArr.get(widgetId).remoteViews.setTextViewText(R.id.time, timeFormat.format(new Date()));
                appWidgetManager.updateAppWidget(widgetId, mWidgetArr.get(widgetId).remoteViews);
            }

            boolean isError = false;
            Spanned responseString = null;
            try {
                HttpResponse response = httpClient.execute(new HttpGet(url));
                StatusLine statusLine = response.getStatusLine();
                // Only 200 counts as success; any other code closes the response stream and
                // throws, so it ends in the same catch as network failures.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // The whole body is read into memory and parsed as HTML, so tags become styled
                    // text in the widget.
                    responseString = Html.fromHtml(out.toString());
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    responseString = Html.fromHtml("error code=" + statusLine.getStatusCode() + "<br //>" + statusLine.getReasonPhrase());
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (Exception e) {
                isError = true;
                responseString = Html.fromHtml("Request ERROR!");
                e.printStackTrace();
            }
            Log.e(LOG, "isError = " + isError + ", lastNoErrorTimeMinus = " + (System.currentTimeMillis() - mWidgetArr.get(widgetId).lastNoErrorTime));
            if(mWidgetArr.containsKey(widgetId)) {
                mWidgetArr.get(widgetId).remoteViews.setTextViewText(R.id.status, isError ? "Error" : "Ok");
                if (responseString != null) {
                    // The response text goes into the update view, the same view whose tap sends a
                    // new request.
                    mWidgetArr.get(widgetId).remoteViews.setTextViewText(R.id.update, responseString);
                }
                mWidgetArr.get(widgetId).remoteViews.setTextViewText(R.id.time, timeFormat.format(new Date()));
                appWidgetManager.updateAppWidget(widgetId, mWidgetArr.get(widgetId).remoteViews);

                if (!isError && mWidgetArr.containsKey(widgetId)) {
                    // Recording success before the sound check below means a successful run never
                    // plays the sound.
                    mWidgetArr.get(widgetId).lastNoErrorTime = System.currentTimeMillis();
                }

                // The first failure replaces the alarm with a 60 s repeat; isErrorNow keeps later
                // failures from restarting it, so retries keep a one-minute rhythm.
                if (isError && mWidgetArr.containsKey(widgetId)) {
                    if (!mWidgetArr.get(widgetId).isErrorNow) {
                        am.cancel(mWidgetArr.get(widgetId).pendingIntent);
                        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000, 60000, mWidgetArr.get(widgetId).pendingIntent);
                        mWidgetArr.get(widgetId).isErrorNow = true;
                    }
                } else {
                    if (!isError && mWidgetArr.containsKey(widgetId)) {
                        // The first success after errors restores the stored period, reread so a
                        // change made meanwhile applies; e.g. 10 minutes gives 600000 ms.
                        if (mWidgetArr.get(widgetId).isErrorNow) {
                            int period2 = MemoryProvider.getPeriod(this, widgetId) * 60000;
                            am.cancel(mWidgetArr.get(widgetId).pendingIntent);
                            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + period2, period2, mWidgetArr.get(widgetId).pendingIntent);
                            mWidgetArr.get(widgetId).isErrorNow = false;
                        }
                    }
                }

                // Plays after more than 120000 ms without success: with a 5-minute period the
                // first failure already plays, while with a 1-minute period the first retry is
                // silent and failing runs past 120 s play until a success resets the time.
                if (mWidgetArr.get(widgetId).lastNoErrorTime > 0
                        && System.currentTimeMillis() - mWidgetArr.get(widgetId).lastNoErrorTime > 120000) {
                    Log.e(LOG, "PLAY SOUND!!!");
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    // getRingtone gives null when the phone's notification sound can't be opened.
                    if (r != null) {
                        r.play();
                    }
                }
            }
        }
    }
    @Override
    public void onDestroy() {
        // Stops the worker taking new tasks; a request already running is not interrupted.
        worker.shutdown();
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is used only through start requests.
        return null;
    }


}
