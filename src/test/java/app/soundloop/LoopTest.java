/*
 * Tests Loop's counting directly, and PlayService end to end under Robolectric. The clips are
 * shadow media of a set length in ms, and time moves only through idle on the main looper. The
 * @After clears PlayService.inst so a service from one test is never seen by the next.
 */
package app.soundloop;

import static app.soundloop.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoopTest {

    @After
    public void noService() {
        PlayService.inst = null;
    }

    /**
     * Formats the position as clip,play,round so whole sequences compare as one string.
     */
    private static String at(Loop l) {
        return l.clip() + "," + l.play() + "," + l.round();
    }

    @Test
    public void loopRules() {
        Loop l = new Loop(new int[]{2, 1}, 2);
        List<String> seen = new ArrayList<>();
        // The do-while records the start position before the first advance and stops on the false
        // return, so the last entry is the final play.
        do seen.add(at(l)); while (l.advance());
        assertEquals("[0,1,1, 0,2,1, 1,1,1, 0,1,2, 0,2,2, 1,1,2]", seen.toString());

        Loop endless = new Loop(new int[]{1}, -1);
        // With rounds -1 and a single one-play clip, every advance starts a new round: 50 advances
        // take round from 1 to 51.
        for (int i = 0; i < 50; i++) assertTrue(endless.advance());
        assertTrue(endless.forever());
        assertEquals("0,1,51", at(endless));

        Loop r = new Loop(new int[]{3, 1}, 2);
        // Two advances on counts {3,1} leave clip 0, play 3, round 1.
        r.advance();
        r.advance();
        // Moving onto clip 1 with count 4 keeps play 3, since 3 ≤ 4. Moving later onto clip 0 with
        // count 2 clamps play to 2.
        r.retarget(new int[]{1, 4, 2}, 5, 1);
        assertEquals("1,3,1", at(r));
        assertEquals(5, r.rounds());
        assertEquals(4, r.count(1));
        r.retarget(new int[]{2}, 5, 0);
        assertEquals("0,2,1", at(r));
        r.firstPlay();
        assertEquals("0,1,1", at(r));
    }

    @Test
    public void startPlaysTheClipsInOrderForTheRoundsThenStops() throws Exception {
        // The third clip is unticked, so only A (twice) and B (once) play, over 2 rounds: six
        // one-second plays.
        clip("A", 2, 1000);
        clip("B", 1, 1000);
        clip("Off", 1, 1000);
        List<Store.Clip> all = Store.clips(app());
        all.get(2).on = false;
        Store.save(app(), all);
        Store.setRounds(app(), 2);
        MainActivity a = open().get();
        PlayService s = start(a);
        idle(300);
        // Reads the private wakeLock field by reflection to check that it is released once the
        // service stops itself.
        java.lang.reflect.Field held = PlayService.class.getDeclaredField("wakeLock");
        held.setAccessible(true);
        PowerManager.WakeLock lock = (PowerManager.WakeLock) held.get(s);
        assertTrue(shows(root(a), "▶ Clip 1 of 2 · play 1 of 2 · round 1 of 2"));
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            seen.add(PlayService.playingId() + " " + PlayService.line(a));
            // Each step records the playing clip id and the status line, then moves time on by one
            // clip length.
            idle(1000);
        }
        // The "play x of y" part appears only for clips whose count is above 1, as B's lines show.
        assertEquals("[cA Clip 1 of 2 · play 1 of 2 · round 1 of 2, cA Clip 1 of 2 · play 2 of 2 · round 1 of 2, "
                + "cB Clip 2 of 2 · round 1 of 2, cA Clip 1 of 2 · play 1 of 2 · round 2 of 2, "
                + "cA Clip 1 of 2 · play 2 of 2 · round 2 of 2, cB Clip 2 of 2 · round 2 of 2]", seen.toString());
        assertFalse(PlayService.isActive());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(lock.isHeld());
        assertTrue(shows(root(a), "Start"));
    }

    @Test
    public void editsWhilePlayingTakeEffectAtOnce() throws Exception {
        clip("A", 2, 1000);
        clip("B", 2, 1000);
        MainActivity a = open().get();
        start(a);
        // At 1300 ms clip A is 300 ms into its second play. Choosing list item 2 raises its count
        // to ×3.
        idle(1300);
        all(root(a), "×2").get(0).performClick();
        choose(2);
        idle(250);
        assertEquals("cA", PlayService.playingId());
        assertTrue(shows(root(a), "▶ Clip 1 of 2 · play 2 of 3 · round 1 of 1"));
        // Unticking A moves playback onto B at once: after 250 ms B's position is 250, and it is
        // now clip 1 of 1.
        all(root(a), "✓").get(0).performClick();
        idle(250);
        assertEquals("cB", PlayService.playingId());
        assertEquals(250, PlayService.positionMs());
        assertTrue(shows(root(a), "▶ Clip 1 of 1 · play 1 of 2 · round 1 of 1"));
        // Unticking the last clip stops the service right away; the Start label comes back after
        // the next refresh.
        tap(root(a), "✓");
        assertFalse(PlayService.isActive());
        idle(250);
        assertTrue(shows(root(a), "Start"));
    }

    @Test
    public void pauseFromTheCardResumeFromTheNotification() throws Exception {
        clip("A", 1, 1000);
        MainActivity a = open().get();
        PlayService s = start(a);
        idle(400);
        tap(root(a), "Pause");
        // Three seconds while paused must not let the one-second clip finish.
        idle(3000);
        assertTrue(PlayService.isPaused());
        assertTrue(shows(root(a), "⏸ Clip 1 of 1 · round 1 of 1"));
        Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(71);
        assertEquals("Resume", n.actions[0].title.toString());
        // Hands the Resume action's saved intent straight to onStartCommand, as the system does
        // when the action is tapped.
        s.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(PlayService.isPaused());
        AudioFocusRequest focus = shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().audioFocusRequest;
        // Focus is requested with pause-when-ducked, so a can-duck loss pauses playback instead of
        // lowering it, and regaining focus resumes.
        assertTrue(focus.willPauseWhenDucked());
        focus.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(PlayService.isPaused());
        focus.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(PlayService.isPaused());
        // 400 ms were played before the pause, so 500 ms more keep the service active and another
        // 200 ms end the clip.
        idle(500);
        assertTrue(PlayService.isActive());
        idle(200);
        assertFalse(PlayService.isActive());
    }

    @Test
    public void theGapComesBetweenPlays() throws Exception {
        clip("A", 2, 1000);
        Store.setGapSec(app(), 2);
        MainActivity a = open().get();
        start(a);
        // With a 2 s gap, the first play ends at 1 s and the gap holds position 0 until 3 s. At
        // 3.5 s the second play is 500 ms along, and 600 ms later the only round is over.
        idle(1500);
        assertEquals(0, PlayService.positionMs());
        idle(2000);
        assertTrue(PlayService.isActive());
        assertEquals(500, PlayService.positionMs());
        idle(600);
        assertFalse(PlayService.isActive());
    }
}
