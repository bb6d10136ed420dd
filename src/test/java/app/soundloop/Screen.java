/*
 * Lets tests drive the app in Robolectric the way a user would. It finds shown text views and icon
 * buttons by walking the view tree, taps them, and then runs the main looper so posted work lands
 * before the next assertion. A clip is made playable by writing a one-byte file and registering
 * its duration with ShadowMediaPlayer. start taps Start and then builds the service from the
 * intent the activity asked to start, since Robolectric starts no service by itself.
 */
package app.soundloop;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test helper: the app's screens as a user sees and taps them. */
final class Screen {
    private Screen() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> open() {
        // setup takes the activity through creation to resumed and visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void idle(long ms) {
        // idleFor moves the paused main looper's clock on by ms and runs everything due by then;
        // idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Start on the main screen, then the service as Android starts it. */
    static PlayService start(MainActivity a) {
        tap(root(a), "Start");
        Intent i = shadowOf(a.getApplication()).getNextStartedService();
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        return Robolectric.buildService(PlayService.class, i).create().startCommand(0, 1).get();
    }

    /** A stored clip with a non-empty file that the shadow player plays for ms. */
    static Store.Clip clip(String name, int count, long ms) throws Exception {
        Store.Clip k = new Store.Clip();
        // The id is "c" plus the name, which is what the playingId checks expect, e.g. "cA".
        k.id = "c" + name;
        k.name = name;
        k.count = count;
        k.dur = ms;
        playable(k.file(app()), ms);
        Store.add(app(), k);
        return k;
    }

    static void playable(File f, long ms) throws Exception {
        // One byte keeps the file non-empty. The MediaInfo gives it a duration of ms and no
        // preparation delay.
        Files.write(f.toPath(), new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) ms, 0));
    }

    /** The file that the running recording writes, filled as a real recorder would. */
    static File recording(MainActivity a) throws Exception {
        // Reaches the activity's private rec and the Recorder's private clip by reflection to find
        // the file being written.
        java.lang.reflect.Field rec = MainActivity.class.getDeclaredField("rec");
        java.lang.reflect.Field clip = Recorder.class.getDeclaredField("clip");
        rec.setAccessible(true);
        clip.setAccessible(true);
        File f = ((Store.Clip) clip.get(rec.get(a))).file(a);
        // Registers it as 1000 ms long, so a kept recording plays as a one-second clip.
        playable(f, 1000);
        return f;
    }

    /** Every shown text view with this text, in screen order. */
    static List<TextView> all(View v, String text) {
        List<TextView> out = new ArrayList<>();
        // A hidden view hides its whole subtree, so nothing under it is matched.
        if (v.getVisibility() != View.VISIBLE) return out;
        // Matches the whole text exactly, case included.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(all(((ViewGroup) v).getChildAt(i), text));
        return out;
    }

    static boolean shows(View v, String text) {
        return !all(v, text).isEmpty();
    }

    static void tap(View v, String text) {
        // Throws IndexOutOfBoundsException when no shown view has the text, so the test fails at
        // the tap.
        all(v, text).get(0).performClick();
        idle(0);
    }

    static View root(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    /** The button around the shown icon of this drawable. */
    static View icon(View v, int res) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Returns the ImageView's parent, the view that takes the click, and null when nothing
        // shown matches.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res)
            return (View) v.getParent();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = icon(((ViewGroup) v).getChildAt(i), res);
                if (found != null) return found;
            }
        return null;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void choose(int item) {
        // clickOnItem picks a list entry by its index from the top, counting from 0.
        shadowOf(dialog()).clickOnItem(item);
        idle(0);
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle(0);
    }
}
