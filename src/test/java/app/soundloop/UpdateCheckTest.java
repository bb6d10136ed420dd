/*
 * Starts a local HTTP server that answers the update feed with the current value of latest and
 * points UpdateCheck.LATEST_URL at it. The tests then open MainActivity through the Screen
 * helpers. They check the dialog the launch check shows, the messages the settings button gives
 * for newer, current and failed answers, and that the automatic check asks only once a day. A last
 * test covers the notification posted when the package is replaced. Answers arrive off the main
 * thread, so each wait sleeps and idles the main looper in turns.
 */
package app.soundloop;

import static app.soundloop.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private HttpServer server;
    /**
     * Atomic because the handler runs on the server's own thread.
     */
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * Volatile because the test thread writes it while the server thread reads it.
     */
    private volatile int latest = 2;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/latest.json", x -> {
            asked.incrementAndGet();
            // With latest = 2 the body is {"versionCode": 2, "versionName": "1.1", "url": ...};
            // with 1 the name is "1.0".
            byte[] b = ("{\"versionCode\": " + latest + ", \"versionName\": \"1." + (latest - 1)
                    + "\", \"url\": \"http://localhost/get\"}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        // Set after start() so the chosen port is known.
        UpdateCheck.LATEST_URL = "http://localhost:" + server.getAddress().getPort() + "/latest.json";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The answer comes from another thread, onto the main looper. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 250 rounds of 20 ms, about 5 s, idling the looper each round so posted results
        // run; the final assert fails if time ran out.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Taps the settings screen's update button and waits for a new dialog. */
    private static void check(MainActivity a, String label) throws Exception {
        // Kept so the wait sees a new dialog, not the one already shown.
        AlertDialog before = dialog();
        tap(root(a), label);
        waitFor(() -> dialog() != before);
    }

    @Test
    public void statusSaysNewerLatestOrFailed() throws Exception {
        ActivityController<MainActivity> c = open();
        MainActivity a = c.get();
        // The feed says version 2, so the check made on launch reports 1.1.
        waitFor(() -> dialog() != null);
        assertEquals("Version 1.1 is out.", message());
        dialog().dismiss();
        // An unchanged copy of the configuration is replayed; the button label must survive it.
        c.configurationChange(new Configuration(a.getResources().getConfiguration()));
        icon(root(a), R.drawable.ic_settings).performClick();

        latest = 1;
        // The label still shows the launch result.
        check(a, "Version 1.1 available · Version 1.0");
        assertEquals("This is the latest version.", message());
        c.configurationChange(new Configuration(a.getResources().getConfiguration()));
        // After the "latest" answer and another configuration change, the label goes back to the
        // plain prompt.
        String label = "Check for updates · Version 1.0";
        latest = 2;
        check(a, label);
        assertEquals("Version 1.1 is out.", message());
        // The positive button opens the feed's url as a view intent.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/get", view.getDataString());

        // With the server gone the request cannot connect, which gives the failure message.
        server.stop(0);
        check(a, label);
        assertEquals("The update check failed.", message());
    }

    @Test
    public void autoChecksOnceADayAndSpeaksOnlyOfNewer() throws Exception {
        // The same version as installed, so the launch check finds nothing newer and stays silent.
        latest = 1;
        open();
        waitFor(() -> asked.get() == 1);
        // Gives a late answer time to post a dialog if one were coming.
        Thread.sleep(200);
        idle(0);
        assertNull(dialog());
        latest = 2;
        open();
        Thread.sleep(300);
        idle(0);
        // A second launch on the same day makes no request.
        assertEquals(1, asked.get());
        assertNull(dialog());
    }

    @Test
    public void replacedPackagePostsTheNotification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared first; the notification is then expected to carry ic_note.
        UpdateCheck.SMALL_ICON = 0;
        // Called directly with a different action, which must post nothing.
        new UpdateReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_ADDED));
        idle(0);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Sent as a real broadcast so the registered receiver gets it; idle delivers it.
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle(0);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_note, n.getSmallIcon().getResId());
        assertEquals("Updated to version 1.0", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("app.soundloop.MainActivity",
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
