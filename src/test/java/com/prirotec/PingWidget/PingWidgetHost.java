package com.prirotec.PingWidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The widget's host, in place of a phone: it places the widget, delivers its broadcasts, runs its
 * services in one UpdateWidgetService and waits for its worker thread, opens its settings screen
 * and lets time pass.
 * Run: mvn -B -q test -Dtest=PingWidgetHost -Durl=URL -Dperiod=MINUTES -Dminutes=N
 * The tests drive the app through the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class PingWidgetHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
    /**
     * Every media player created in this run. Those before index soundsChecked have already been
     * counted.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private ServiceController<UpdateWidgetService> service;
    /**
     * Each start gets a larger id, as on a device.
     */
    private int startId;
    /**
     * The worker thread last seen. A different thread later means it was replaced.
     */
    private Thread worker;
    private int soundsChecked;
    int soundsPlayed;

    public PingWidgetHost() {
        // The host has a notification sound and a ring volume, so the ringtone can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Alarms are put on the main looper's clock, so idleFor fires them.
        ShadowAlarmManager.setAutoSchedule(true);
        createService();
    }

    @Test
    public void run() {
        int id = addWidget();
        print("added", id);

        WidgetSettingActivity settings = openSettings(id);
        Spinner repeatTime = settings.findViewById(R.id.repeatTime);
        System.out.println("settings shows: url=" + ((TextView) settings.findViewById(R.id.url)).getText()
                + " period=" + repeatTime.getSelectedItem());
        // Without -Durl and -Dperiod the URL is empty and the period is 1. -Dminutes defaults to
        // 0, which skips the loop.
        confirm(settings, System.getProperty("url", ""), Integer.getInteger("period", 1));
        System.out.println("settings result: " + shadowOf(settings).getResultCode());
        print("configured", id);

        tap(id);
        print("tapped", id);

        for (int minute = 1; minute <= Integer.getInteger("minutes", 0); minute++) {
            passMinutes(1);
            print("minute " + minute, id);
        }

        sendToProvider(AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
        print("removed", id);
    }

    /** Places one widget; the host's update broadcast reaches MyWidgetProvider. */
    int addWidget() {
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        deliverServices();
        return id;
    }

    WidgetSettingActivity openSettings(int id) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() runs the activity through onCreate and onResume, so the fields already show the
        // stored settings.
        return Robolectric.buildActivity(WidgetSettingActivity.class, intent).setup().get();
    }

    /** Types the URL, selects the period and clicks OK. */
    void confirm(WidgetSettingActivity settings, String url, int period) {
        ((EditText) settings.findViewById(R.id.url)).setText(url);
        Spinner repeatTime = settings.findViewById(R.id.repeatTime);
        @SuppressWarnings("unchecked")
        ArrayAdapter<CharSequence> periods = (ArrayAdapter<CharSequence>) repeatTime.getAdapter();
        // Periods are found by their text in the list. A period not in repeat_time gives position
        // -1.
        repeatTime.setSelection(periods.getPosition(String.valueOf(period)));
        settings.findViewById(R.id.button_ok).performClick();
        deliverServices();
    }

    /** Taps the widget's update view; its click broadcast is delivered once the looper idles. */
    void tap(int id) {
        widgets.getViewFor(id).findViewById(R.id.update).performClick();
        deliverServices();
    }

    /** Sends a broadcast for one widget to MyWidgetProvider. */
    void sendToProvider(String action, int id) {
        app.sendBroadcast(new Intent(action).setClass(app, MyWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        deliverServices();
    }

    /** Alarms fire as the clock passes; their broadcasts are delivered after each minute. */
    void passMinutes(int minutes) {
        for (int i = 0; i < minutes; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            deliverServices();
        }
    }

    /** Hands each started service's intent to the one UpdateWidgetService and waits for them. */
    void deliverServices() {
        // Sounds start on the worker, so players are checked only after it has run. Counting from
        // soundsChecked keeps a player still STARTED from being counted twice.
        startServices();
        awaitWorker();
        for (ShadowMediaPlayer player : players.subList(soundsChecked, players.size())) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                soundsPlayed++;
                System.out.println("sound played");
            }
        }
        soundsChecked = players.size();
    }

    /** Hands each started service's intent to the service, as a device does, without waiting. */
    void startServices() {
        // Idling first delivers pending broadcasts, whose startService calls fill the queue
        // drained below. Starts made during startCommand are picked up too.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The process dies: a new UpdateWidgetService, which the system restarts without an intent. */
    void killProcess() {
        createService();
        // The old controller is dropped without onDestroy. A null intent is what a sticky restart
        // carries.
        service.get().onStartCommand(null, Service.START_FLAG_RETRY, ++startId);
        awaitWorker();
    }

    private void createService() {
        service = Robolectric.buildService(UpdateWidgetService.class).create();
        // Cleared so the new service's thread becomes the reference and is not taken for a crash.
        worker = null;
        awaitWorker();
    }

    /** Waits for the service's worker; a new worker thread means the last one died of an exception. */
    private void awaitWorker() {
        Thread current;
        try {
            // get() blocks until this task has run on the worker. A failed or interrupted wait
            // fails the test.
            current = service.get().worker.submit(Thread::currentThread).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (worker != null && current != worker) {
            throw new AssertionError("UpdateWidgetService crashed on its worker thread");
        }
        worker = current;
    }

    String text(int id, int viewId) {
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    long alarmInterval() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Returns -1 when nothing is scheduled. Only the next alarm is looked at.
        return alarm == null ? -1 : alarm.getIntervalMs();
    }

    private void print(String step, int id) {
        long interval = alarmInterval();
        System.out.println(step + ": update=" + text(id, R.id.update) + " | status=" + text(id, R.id.status)
                + " | time=" + text(id, R.id.time) + " | alarm=" + (interval < 0 ? "none" : interval));
    }
}
