/*
 * Drives the widget end to end through PingWidgetHost against a local HTTP server. Each test
 * changes the server's status, body and timing between steps. The server counts requests and can
 * hold its reply on two latches, so a test can look at the widget while a request is still open.
 * Tests check the widget's texts, the repeating alarm's interval, the sounds played, the stored
 * settings and the settings screen's result, including after the host simulates a process death.
 */
package com.prirotec.PingWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PingWidgetTest {
    private HttpServer server;
    /**
     * These fields are volatile because the server's handler runs on its own thread while the test
     * thread writes and reads them.
     */
    private volatile int status = 200;
    private volatile String body = "<b>pong</b>";
    private volatile int requests;
    /**
     * Both latches start at zero, so by default the handler neither signals nor waits; a test
     * installs fresh latches with a count of 1 to hold a request.
     */
    private volatile CountDownLatch arrived = new CountDownLatch(0);
    private volatile CountDownLatch reply = new CountDownLatch(0);
    private String url;
    private PingWidgetHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            arrived.countDown();
            try {
                // The wait gives up after 5 seconds and answers anyway, so a test that never
                // releases the latch still ends.
                reply.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The body is read after the wait, so a value set while a request is held is the one
            // sent.
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new PingWidgetHost();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A widget added by the host and set up on its settings screen. */
    private int placeWidget(int period) {
        // Confirming the settings already sends one request, so tests that count requests take
        // their baseline after this call.
        int id = host.addWidget();
        host.confirm(host.openSettings(id), url, period);
        return id;
    }

    @Test
    public void updateShowsTheAnswerAndRepeatsEveryPeriod() throws InterruptedException {
        int id = placeWidget(5);
        body = "<b>pong</b> again";
        int before = requests;
        // The host's own update broadcast carries an id array.
        host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(host.app, MyWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        host.deliverServices();

        assertEquals(before + 1, requests);
        // The response body "<b>pong</b> again" must appear as "pong again", with its tags
        // removed.
        assertEquals("pong again", host.text(id, R.id.update));
        assertEquals("Ok", host.text(id, R.id.status));
        assertTrue(host.text(id, R.id.time).matches("\\d\\d:\\d\\d:\\d\\d"));
        // The interval is 5 minutes × 60000 ms = 300000 ms.
        assertEquals(5 * 60000, host.alarmInterval());

        // A slow answer keeps "Request..." shown while the main thread goes on.
        arrived = new CountDownLatch(1);
        reply = new CountDownLatch(1);
        host.widgets.getViewFor(id).findViewById(R.id.update).performClick();
        // startServices does not wait for the worker, so the request stays held on the server
        // while the main thread checks the status; arrived.await first makes sure the request has
        // reached the server.
        host.startServices();
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        assertEquals("Request...", host.text(id, R.id.status));
        reply.countDown();
        host.deliverServices();
        assertEquals("Ok", host.text(id, R.id.status));
    }

    @Test
    public void tapAndAlarmTickEachRefresh() {
        int id = placeWidget(5);
        body = "tapped";
        host.tap(id);
        assertEquals("tapped", host.text(id, R.id.update));

        body = "ticked";
        int before = requests;
        // No simulated time passes between placement and the tap, so the next tick falls at minute
        // 5: four minutes bring no request, and the fifth brings exactly one.
        host.passMinutes(4);
        assertEquals(before, requests);
        host.passMinutes(1);
        assertEquals(before + 1, requests);
        assertEquals("ticked", host.text(id, R.id.update));
    }

    @Test
    public void errorsRetryEveryMinuteAndSoundPastTwoMinutes() {
        int id = placeWidget(5);
        status = 500;
        host.tap(id);
        assertEquals("Request ERROR!", host.text(id, R.id.update));
        // A failed request switches the alarm to a one-minute interval.
        assertEquals(60000, host.alarmInterval());

        // The failing tap is minute 0; failed retries at minutes 1 and 2 stay silent, and the one
        // at minute 3 plays the first sound.
        host.passMinutes(2);
        assertEquals(0, host.soundsPlayed);
        host.passMinutes(1);
        assertEquals(1, host.soundsPlayed);

        status = 200;
        body = "back";
        host.passMinutes(1);
        assertEquals("back", host.text(id, R.id.update));
        // Success restores the configured 5-minute interval, and no further sound is played.
        assertEquals(5 * 60000, host.alarmInterval());
        assertEquals(1, host.soundsPlayed);

        // A phone whose notification sound can't be opened gets no sound and no crash.
        ShadowMediaPlayer.resetStaticState();
        status = 500;
        host.tap(id);
        // If the worker thread died on the sound path, deliverServices would throw when it sees a
        // new worker thread.
        host.passMinutes(3);
        assertEquals("Request ERROR!", host.text(id, R.id.update));
    }

    @Test
    public void settingsShowStoreAndRebuildTheWidget() {
        int id = host.addWidget();
        WidgetSettingActivity settings = host.openSettings(id);
        host.confirm(settings, url, 15);

        ShadowActivity result = shadowOf(settings);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals(id, result.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(settings.isFinishing());
        assertEquals(url, MemoryProvider.getUrl(host.app, id));
        assertEquals(15, MemoryProvider.getPeriod(host.app, id));
        // Confirming fetched the default body at once, shown with its tags removed.
        assertEquals("pong", host.text(id, R.id.update));
        assertEquals(15 * 60000, host.alarmInterval());

        settings = host.openSettings(id);
        assertEquals(url, ((TextView) settings.findViewById(R.id.url)).getText().toString());
        assertEquals("15", ((Spinner) settings.findViewById(R.id.repeatTime)).getSelectedItem().toString());
        ((TextView) settings.findViewById(R.id.url)).setText("http://127.0.0.1:1/");
        // The edited URL is discarded because Cancel stores nothing.
        settings.findViewById(R.id.button_cancel).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(url, MemoryProvider.getUrl(host.app, id));

        // After the process died, the new settings apply at once.
        host.killProcess();
        // The service was recreated with no prior state, yet confirming with 30 must still
        // reschedule the alarm to 30 × 60000 ms.
        host.confirm(host.openSettings(id), url, 30);
        assertEquals(30 * 60000, host.alarmInterval());
    }

    @Test
    public void removalCancelsTheAlarm() {
        int id = placeWidget(5);
        host.sendToProvider(AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
        // alarmInterval returns -1 when no alarm is scheduled.
        assertEquals(-1, host.alarmInterval());
        int before = requests;
        // Ten minutes spans two whole periods, and still no request may arrive.
        host.passMinutes(10);
        assertEquals(before, requests);

        // After the process died, the restarted service still cancels the alarm.
        id = placeWidget(5);
        // The process dies between placing the widget and deleting it, so the deletion reaches a
        // freshly created service.
        host.killProcess();
        host.sendToProvider(AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
        assertEquals(-1, host.alarmInterval());
    }
}
