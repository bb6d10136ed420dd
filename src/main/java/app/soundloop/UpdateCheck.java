/*
 * Fetches a small JSON document about the latest version on a background thread and reports the
 * answer on the UI thread. Every successful fetch stores its versionCode and versionName in the
 * private "soundloop" preferences. label compares that stored code with the installed versionCode
 * to word the settings entry. auto allows itself one check a day by storing the time before
 * checking, while status checks on demand and always answers. afterReplaced stands apart: it posts
 * a notification that opens MainActivity.
 */
package app.soundloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The update check: reads {"versionCode", "versionName", "url"} of the latest version from the
 * update server, at most once a day by itself or when asked, and says when a newer one is out.
 */
final class UpdateCheck {
    private UpdateCheck() {
    }

    /** Where the latest version is told. */
    static String LATEST_URL = "http://localhost:8765/latest.json";

    /** The small icon of the after-update notification. */
    static int SMALL_ICON;

    private static final String CHANNEL = "updates";
    private static final int NOTE_ID = 72;
    /**
     * The last factor is a long, so the product is a long: 86,400,000 ms.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    /**
     * Every key used here (updChecked, updCode, updName) lives in this one private preferences
     * file.
     */
    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("soundloop", Context.MODE_PRIVATE);
    }

    /** This app's installed version; the app's own package is always there. */
    private static PackageInfo installed(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The fallback object keeps Java's default fields: versionCode 0 and a null
            // versionName.
            return new PackageInfo();
        }
    }

    static String versionLine(Context a) {
        return a.getString(R.string.version_line, installed(a).versionName);
    }

    /**
     * A stored code above the installed one, e.g. 3 against 2, gives the update-available text
     * with the stored name. Anything else, including no check yet (default 0), gives the plain
     * check text.
     */
    @SuppressWarnings("deprecation")
    static String label(Context a) {
        // The last check's find, kept until a check finds no newer version.
        return p(a).getInt("updCode", 0) > installed(a).versionCode
                ? a.getString(R.string.update_available, p(a).getString("updName", ""))
                : a.getString(R.string.update_check);
    }

    /** Checks now and says the result. */
    static void status(Activity a) {
        check(a, false);
    }

    /** Checks by itself at most once a day, and speaks only of a newer version. */
    static void auto(Activity a) {
        long now = System.currentTimeMillis();
        // The time is stored before the network call, so a failed check also waits a full day
        // before the next automatic try.
        if (now - p(a).getLong("updChecked", 0) < DAY_MS) return;
        p(a).edit().putLong("updChecked", now).apply();
        check(a, true);
    }

    /** The network off the UI thread, the answer on it. */
    private static void check(Activity a, boolean quiet) {
        // One plain thread per check; the result goes back through runOnUiThread so the dialog is
        // built on the main thread.
        new Thread(() -> {
            JSONObject latest = fetch();
            a.runOnUiThread(() -> tell(a, latest, quiet));
        }).start();
    }

    /** The latest version's document, or null when the check failed. */
    private static JSONObject fetch() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(LATEST_URL).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Copies 4 KB chunks into memory until read gives no more bytes.
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                JSONObject o = new JSONObject(b.toString("UTF-8"));
                // getInt throws when versionCode is missing or not a number, so the catch turns
                // such a document into a null result.
                o.getInt("versionCode");
                return o;
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static void tell(Activity a, JSONObject latest, boolean quiet) {
        boolean newer = latest != null && latest.optInt("versionCode") > installed(a).versionCode;
        // Stored after every successful fetch, even one that is not newer, so label stops offering
        // an old find once the server names a version that isn't newer.
        if (latest != null)
            p(a).edit().putInt("updCode", latest.optInt("versionCode"))
                    .putString("updName", latest.optString("versionName")).apply();
        // Quiet checks stay silent unless there is a newer version. No dialog is built on an
        // activity that finished or was destroyed while the network call ran.
        if ((quiet && !newer) || a.isFinishing() || a.isDestroyed()) return;
        AlertDialog.Builder d = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.set_update_title);
        if (newer) {
            // The get button opens the document's url field with ACTION_VIEW.
            d.setMessage(a.getString(R.string.update_new, latest.optString("versionName")))
                    .setPositiveButton(R.string.update_get, (x, i) -> a.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(latest.optString("url")))))
                    .setNegativeButton(R.string.close, null);
        } else {
            d.setMessage(latest == null ? R.string.update_failed : R.string.update_latest)
                    .setPositiveButton(R.string.close, null);
        }
        d.show();
    }

    /** After this app was replaced by a new version: says so in a notification that opens it. */
    static void afterReplaced(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an id that already exists does not add a second one, so this can
        // run after every update.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                ctx.getString(R.string.set_update_title), NotificationManager.IMPORTANCE_DEFAULT));
        // NEW_TASK is needed to start an activity from a plain Context. FLAG_IMMUTABLE is required
        // for PendingIntents on recent Android, and FLAG_UPDATE_CURRENT refreshes an earlier one
        // with the same request code.
        PendingIntent open = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The fixed NOTE_ID makes a later update replace this notification instead of stacking.
        // Auto-cancel removes it once tapped, and the title shows the version name that is
        // installed now.
        nm.notify(NOTE_ID, new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(ctx.getString(R.string.updated_to, installed(ctx).versionName))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
