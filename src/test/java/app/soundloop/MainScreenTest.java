/*
 * Robolectric tests of MainActivity as a user drives it. They cover the texts on opening and the
 * settings panel across rotation and back presses. They cover recording that is kept, discarded or
 * too short, and the microphone and notification permission requests. They cover the clip list's
 * tick, count, rename, move, delete and quick play. All lookups and taps go through Screen, and
 * PlayService.inst is cleared after each test.
 */
package app.soundloop;

import static app.soundloop.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void noService() {
        PlayService.inst = null;
    }

    @Test
    public void opensWithItsTexts() {
        View r = root(open().get());
        for (String t : new String[]{"SoundLoop", "No clips ticked", "Record a clip or tick one in the list.",
                "Start", "Rounds: 1 round", "Gap: none", "● Record", "No recordings yet. Tap Record to make one."})
            assertTrue(t, shows(r, t));
    }

    @Test
    public void settingsPanelOpensClosesAndSurvivesRotation() {
        ActivityController<MainActivity> c = open();
        MainActivity a = c.get();
        icon(root(a), R.drawable.ic_settings).performClick();
        // The update entry joins the update label with the installed version line.
        assertTrue(shows(root(a), "Check for updates · Version 1.0"));
        icon(root(a), R.drawable.ic_back_arrow).performClick();
        assertFalse(shows(root(a), "Settings"));
        icon(root(a), R.drawable.ic_settings).performClick();
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange returns the same activity, so the rotation is handled without
        // recreating it and the panel stays open.
        c.configurationChange(turned);
        assertSame(a, c.get());
        assertTrue(shows(root(a), "Settings"));
        // The first back press only closes the panel; the second finishes the activity.
        a.onBackPressed();
        assertFalse(shows(root(a), "Settings"));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Records for ms with a file written, then stops; returns the recording's file. */
    private static File record(MainActivity a, long ms) throws Exception {
        // Granting RECORD_AUDIO first skips the permission request, so tapping Record starts
        // recording at once.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(root(a), "● Record");
        File f = recording(a);
        idle(ms);
        assertTrue(shows(root(a), "Recording…"));
        return f;
    }

    @Test
    public void recordingKeepsOrDeletesTheClip() throws Exception {
        MainActivity a = open().get();
        File f = record(a, 1200);
        // The stop label shows the elapsed time as m:ss, so 1.2 s reads 0:01.
        tap(root(a), "■ Stop recording 0:01");
        assertEquals("Keep this recording (0:01)?", shadowOf(dialog()).getTitle().toString());
        // The clip is already stored while the keep dialog is still open.
        assertEquals(1, Store.clips(a).size());
        AlertDialog keep = dialog();
        // The neutral button plays the recording, shown by the ■ symbol, and leaves the dialog
        // open. Keeping ends that playback.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(keep.isShowing());
        assertTrue(shows(root(a), "■"));
        keep.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse("the listen stops with the dialog", shows(root(a), "■"));
        assertTrue(shows(root(a), "Clip 1"));
        assertTrue(shows(root(a), "1 clips · 1 plays a round"));

        File g = record(a, 800);
        tap(root(a), "■ Stop recording 0:01");
        // Negative discards the second recording: its file is deleted and the list is back to one
        // clip, while the first file stays.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, Store.clips(a).size());
        assertFalse(g.exists());
        assertTrue(f.exists());
    }

    @Test
    public void shortRecordingIsDroppedAndLeavingSaves() throws Exception {
        ActivityController<MainActivity> c = open();
        MainActivity a = c.get();
        record(a, 300);
        // A 300 ms recording is refused with a toast and nothing is stored.
        tap(root(a), "■ Stop recording 0:00");
        assertEquals("Too short, not saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.clips(a).isEmpty());

        record(a, 2000);
        // Pausing the activity while recording saves the recording without asking.
        c.pause();
        assertEquals("Recording saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Store.clips(a).size());
    }

    @Test
    public void recordAsksForTheMic() {
        MainActivity a = open().get();
        tap(root(a), "● Record");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Denying the request shows a toast and leaves recording off.
        a.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Recording needs the microphone permission.", ShadowToast.getTextOfLatestToast());
        assertFalse(shows(root(a), "Recording…"));
    }

    @Test
    public void tickAndCountChangeTheRound() throws Exception {
        clip("A", 1, 1000);
        clip("B", 1, 1000);
        MainActivity a = open().get();
        assertTrue(shows(root(a), "2 clips · 2 plays a round"));
        // Unticking the second clip and then choosing list item 2 (×3) for the first each change
        // the summary after a 250 ms refresh.
        all(root(a), "✓").get(1).performClick();
        idle(250);
        assertTrue(shows(root(a), "1 clips · 1 plays a round"));
        tap(root(a), "×1");
        choose(2);
        assertTrue(shows(root(a), "×3"));
        idle(250);
        assertTrue(shows(root(a), "1 clips · 3 plays a round"));
        // Ticking B again with ○ gives 2 clips and 3 + 1 = 4 plays.
        tap(root(a), "○");
        idle(250);
        assertTrue(shows(root(a), "2 clips · 4 plays a round"));
    }

    @Test
    public void renameIgnoresEmptyAndCutsLong() throws Exception {
        clip("A", 1, 1000);
        MainActivity a = open().get();
        tap(root(a), "A");
        EditText e = findEdit();
        // A blank name is ignored and the old one kept; a long name is trimmed and cut to 60
        // characters.
        e.setText("   ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("A", Store.clips(a).get(0).name);
        tap(root(a), "A");
        findEdit().setText(" " + "x".repeat(70) + " ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("x".repeat(60), Store.clips(a).get(0).name);
    }

    private static EditText findEdit() {
        // The rename dialog's view is a FrameLayout whose first child is the edit field.
        return (EditText) ((FrameLayout) shadowOf(dialog()).getView()).getChildAt(0);
    }

    @Test
    public void moveAndDelete() throws Exception {
        clip("A", 1, 1000);
        clip("B", 1, 1000);
        Store.Clip c = clip("C", 1, 1000);
        MainActivity a = open().get();
        // ▲ on the first row and ▼ on the last change nothing; ▼ on the first row swaps it with
        // the second.
        all(root(a), "▲").get(0).performClick();
        all(root(a), "▼").get(2).performClick();
        assertEquals("A B C", names(Store.clips(a)));
        all(root(a), "▼").get(0).performClick();
        assertEquals("B A C", names(Store.clips(a)));
        all(root(a), "🗑").get(2).performClick();
        assertEquals("Delete \"C\"?", shadowOf(dialog()).getMessage().toString());
        // Cancelling keeps all three clips. Confirming removes C from the list and the screen and
        // deletes its file.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, Store.clips(a).size());
        all(root(a), "🗑").get(2).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("B A", names(Store.clips(a)));
        assertFalse(c.file(a).exists());
        assertFalse(shows(root(a), "C"));
    }

    private static String names(List<Store.Clip> cs) {
        StringBuilder b = new StringBuilder();
        for (Store.Clip k : cs) b.append(b.length() > 0 ? " " : "").append(k.name);
        return b.toString();
    }

    @Test
    public void quickPlayStartsStopsAndWaitsForTheLoop() throws Exception {
        clip("A", 1, 1000);
        MainActivity a = open().get();
        // Quick play toggles between ▶ and ■, and goes back to ▶ by itself when the 1 s clip ends.
        tap(root(a), "▶");
        assertTrue(shows(root(a), "■"));
        tap(root(a), "■");
        assertTrue(shows(root(a), "▶"));
        tap(root(a), "▶");
        idle(1100);
        assertTrue("back to ▶ at the end", shows(root(a), "▶"));

        start(a);
        idle(300);
        // While the loop service runs, quick play is refused with a toast.
        tap(root(a), "▶");
        assertEquals("Stop the loop first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roundsAndGapDialogsStoreTheChoice() {
        MainActivity a = open().get();
        tap(root(a), "Rounds: 1 round");
        // In the rounds list, item 13 is endless (stored as -1) and item 2 is three rounds. In the
        // gap list, item 3 is 3 s.
        choose(13);
        assertEquals(-1, Store.rounds(a));
        assertTrue(shows(root(a), "Rounds: endless"));
        tap(root(a), "Rounds: endless");
        choose(2);
        assertTrue(shows(root(a), "Rounds: 3 rounds"));
        tap(root(a), "Gap: none");
        choose(3);
        assertEquals(3, Store.gapSec(a));
        assertTrue(shows(root(a), "Gap: 3 s"));
    }

    @Test
    public void startRefusesAndAsksForNotificationsOnce() throws Exception {
        MainActivity a = open().get();
        // With no ticked clip, Start only shows a toast and no service starts.
        tap(root(a), "Start");
        assertEquals("Tick at least one clip.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a.getApplication()).getNextStartedService());

        clip("A", 1, 1000);
        // record grants RECORD_AUDIO as well. While it records, Start is refused before any
        // notification permission is asked.
        record(a, 1000);
        tap(root(a), "Start");
        assertEquals("Stop recording first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getLastRequestedPermission());
        tap(root(a), "■ Stop recording 0:01");
        dialog().dismiss();

        // The first real start asks for POST_NOTIFICATIONS but starts the service without waiting
        // for the answer.
        tap(root(a), "Start");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(shadowOf(a.getApplication()).getNextStartedService());
        a.onRequestPermissionsResult(8, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A new activity after the denial starts without asking again, so the denial is remembered
        // beyond one activity.
        MainActivity b = open().get();
        tap(root(b), "Start");
        assertNull(shadowOf(b).getLastRequestedPermission());
        assertNotNull(shadowOf(b.getApplication()).getNextStartedService());
    }
}
