/*
 * Plays the selected clips in a loop inside a foreground media service, so playback continues
 * without the Activity. The order of clips, repeats and rounds comes from a Loop. Each clip runs
 * in its own MediaPlayer: begin, then startPlay, then completion calls onDone, which advances the
 * Loop, waits the optional gap on the main handler and plays again. Errors go through onFail,
 * which skips ahead and stops after too many failures in a row. Control comes from intent actions
 * (the notification buttons) and from static methods that act on the single running instance,
 * inst. The flags active, paused, gapWaiting and pausedByFocus decide what applyPause does and
 * whether callbacks still act.
 */
package app.soundloop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

/**
 * Foreground service — audio plays outside the Activity, so it keeps going with the screen off,
 * across app switches and notifications. Audio focus: another app starting audio makes us PAUSE
 * (never duck) and, after a transient loss, resume by itself. Buttons are on the
 * system notification, reachable with the screen off.
 */
public class PlayService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * The notification buttons send PAUSE and STOP; any other action, or none, begins playback.
     */
    static final String ACT_START = "app.soundloop.START";
    static final String ACT_PAUSE = "app.soundloop.PAUSE";
    static final String ACT_STOP = "app.soundloop.STOP";

    private static final String TAG = "SoundLoop";
    private static final String CHANNEL = "playback";
    /**
     * startForeground and updateNote both use this id, so each update replaces the ongoing
     * notification.
     */
    private static final int NOTE_ID = 71;

    /** The running instance — set between onCreate and onDestroy. */
    static PlayService inst;

    /**
     * These static checks read inst, which is null when no service exists, so callers get false
     * rather than an error.
     */
    static boolean isActive() { return inst != null && inst.active; }
    static boolean isPaused() { return inst != null && inst.active && inst.paused; }

    /**
     * On the main looper this handler runs the gap timer and receives audio focus changes, so both
     * touch service state on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Using one Runnable instance lets removeCallbacks(startRunnable) cancel exactly the pending
     * gap restart.
     */
    private final Runnable startRunnable = new Runnable() {
        @Override public void run() { startPlay(); }
    };

    private AudioManager audioManager;
    private AudioFocusRequest focus;
    private MediaPlayer player;
    private PowerManager.WakeLock wakeLock;

    private boolean active;
    private boolean paused;
    private boolean pausedByFocus;   // paused by another AUDIO-app (not the notification button)
    private boolean gapWaiting;      // a pause comes between two plays
    /**
     * Reset to 0 after each clip that prepares successfully.
     */
    private int failures;            // failures in a row — so that we do not go in a loop

    private Loop loop;
    private List<Store.Clip> clips;

    // --- Status -------------------------------------------------------------

    static String playingId() {
        PlayService s = inst;
        // The index check guards against a selection shorter than the current Loop position.
        if (s == null || !s.active || s.loop == null || s.clips == null
                || s.loop.clip() >= s.clips.size()) return "";
        return s.clips.get(s.loop.clip()).id;
    }

    static String line(Context c) {
        PlayService s = inst;
        // Returns "" when no service is running or playback has stopped.
        return s == null || !s.active ? "" : s.describe();
    }

    static int positionMs() {
        try {
            // getCurrentPosition throws on a player in an invalid state, so that case and "no
            // player" both give 0.
            return inst != null && inst.player != null ? inst.player.getCurrentPosition() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // --- Control points -----------------------------------------------------

    static void reload() { if (inst != null) inst.reloadNow(); }
    static void stop() { if (inst != null) inst.stopAll(); }
    static void togglePause() { if (inst != null) inst.pauseToggle(); }

    // --- Service lifecycle --------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        inst = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as a start.
        String act = intent != null ? intent.getAction() : ACT_START;
        // A PAUSE arriving while nothing plays stops the service, so a stale button does not leave
        // an idle service running.
        if (ACT_STOP.equals(act)) stopAll();
        else if (ACT_PAUSE.equals(act)) { if (active) pauseToggle(); else stopAll(); }
        else begin();
        // After being killed, the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Clearing active first makes any callback that is still queued return without doing
        // anything.
        active = false;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        releaseLocks();
        // inst is cleared only if it still points to this instance.
        if (inst == this) inst = null;
        super.onDestroy();
    }

    // --- Start --------------------------------------------------------------

    private void begin() {
        // A start while already playing only reloads the selection and keeps the position.
        if (active) {
            reloadNow();
            return;
        }
        clips = Store.selected(this);
        // The service enters the foreground before the empty check, so every path through begin
        // posts the notification first.
        goForeground();
        if (clips.isEmpty()) {     // nothing selected — we simply stop
            stopAll();
            return;
        }
        loop = new Loop(Store.counts(clips), Store.rounds(this));
        active = true;
        paused = false;
        pausedByFocus = false;
        failures = 0;
        // This CPU lock keeps the loop going with the screen off during gap waits, when no
        // MediaPlayer holds its own wake lock.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "soundloop:loop");
        // Acquired again at every play but released once at stop, so it must not count.
        wakeLock.setReferenceCounted(false);
        askFocus();
        startPlay();
    }

    // --- Playback -----------------------------------------------------------

    private void startPlay() {
        gapWaiting = false;
        releasePlayer();
        if (!active || loop == null) return;
        // The timeout is 10 × 60 × 60 × 1000 = 36,000,000 ms, so the lock lapses by itself after
        // ten hours.
        if (wakeLock != null) wakeLock.acquire(10 * 60 * 60 * 1000L);   // max 10 h
        Store.Clip next = clips.get(loop.clip());
        Log.i(TAG, "play clip=" + (loop.clip() + 1) + "/" + clips.size()
                + " play=" + loop.play() + "/" + loop.count(loop.clip())
                + " round=" + loop.round() + " name=" + next.name);
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            // prepare() runs synchronously on the main thread, so a failure throws here and goes
            // to the catch below.
            player.setDataSource(next.file(this).getPath());
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnCompletionListener(mp -> onDone());
            // Returning true marks the error as handled, which keeps MediaPlayer from also calling
            // the completion listener.
            player.setOnErrorListener((mp, what, extra) -> { onFail(); return true; });
            player.prepare();
            if (!paused) player.start();
            // if paused right now, the service keeps it prepared; resuming is an immediate start
            failures = 0;
        } catch (Exception e) {
            Log.w(TAG, "cannot play " + next.name + ": " + e);
            onFail();
            return;
        }
        updateNote();
    }

    /** Problem with a file/channel — not back into the same error forever. */
    private void onFail() {
        releasePlayer();
        failures++;
        // A run of failures longer than one full pass ends playback. With 3 clips, the fifth
        // failure in a row (5 > 4) stops the service.
        if (failures > clips.size() + 1) {
            Toast.makeText(this, R.string.err_cannot_play, Toast.LENGTH_LONG).show();
            stopAll();
        } else {
            onDone();              // try the next clip
        }
    }

    /** The clip finished — advance the loop/pause/next play. */
    private void onDone() {
        releasePlayer();
        if (!active || loop == null) return;
        if (!loop.advance()) {     // the rounds are over
            stopAll();
            return;
        }
        // The gap setting is read at every clip boundary, so a change applies at the next gap. For
        // example, 3 s becomes a 3000 ms delay.
        int gap = Store.gapSec(this) * 1000;
        if (gap > 0) {
            gapWaiting = true;
            updateNote();
            // While paused nothing is posted; gapWaiting stays true, so a resume restarts at once.
            if (!paused) handler.postDelayed(startRunnable, gap);
        } else {
            startPlay();
        }
    }

    // --- Pause -------------------------------------------------------------

    private void pauseToggle() {
        if (!active) return;
        paused = !paused;
        // A manual toggle clears pausedByFocus, so a later focus gain does not override the user's
        // choice.
        pausedByFocus = false;
        applyPause();
    }

    /** Applies `paused` to the player/pause without touching pausedByFocus. */
    private void applyPause() {
        try {
            if (paused) {
                // Cancelling the pending gap restart means that resuming skips whatever is left of
                // the gap.
                handler.removeCallbacks(startRunnable);
                if (player != null) player.pause();
            } else if (gapWaiting) {
                handler.postDelayed(startRunnable, 0);
            } else if (player != null) {
                player.start();
            } else {
                // With no prepared player and no gap pending, a new player is built for the
                // current clip.
                startPlay();
            }
        } catch (RuntimeException ignored) {}
        updateNote();
    }

    // --- Reload the selection ----------------------------------------------

    /**
     * The selection changed while we are playing. The same clip continues if it is still there.
     */
    private void reloadNow() {
        if (!active || loop == null) return;
        // "" when the Loop position is past the list, so the search below finds nothing.
        String cur = loop.clip() < clips.size() ? clips.get(loop.clip()).id : "";
        List<Store.Clip> fresh = Store.selected(this);
        if (fresh.isEmpty()) {
            stopAll();
            return;
        }
        int idx = -1;
        // If several clips share the id, the last match is kept.
        for (int i = 0; i < fresh.size(); i++) if (fresh.get(i).id.equals(cur)) idx = i;
        boolean same = idx >= 0;
        // The position is kept but clamped. For example, index 4 with three clips left becomes
        // index 2.
        if (!same) idx = Math.min(loop.clip(), fresh.size() - 1);
        clips = fresh;
        loop.retarget(Store.counts(fresh), Store.rounds(this), idx);
        if (!same) {
            // the current file was removed — start over at the clip now in its place
            loop.firstPlay();
            // Any gap pending for the old clip is dropped.
            handler.removeCallbacks(startRunnable);
            if (paused) {
                // While paused, the stale player is released and gapWaiting is set, so resuming
                // starts the new clip immediately through applyPause.
                releasePlayer();
                gapWaiting = true;
            } else {
                startPlay();
            }
        }
        updateNote();
    }

    // --- Stopping -----------------------------------------------------------

    void stopAll() {
        // Clearing active stops updateNote and the callbacks from acting during teardown.
        active = false;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        releaseLocks();
        try {
            // STOP_FOREGROUND_REMOVE also removes the notification.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (RuntimeException ignored) {}
        // stopSelf leads to onDestroy, which repeats both releases; their null and isHeld checks
        // make the second call do nothing.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException ignored) {}
            player = null;
        }
    }

    private void releaseLocks() {
        // The timed lock may have lapsed already, hence the isHeld check.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (RuntimeException ignored) {}
        }
        wakeLock = null;
        if (focus != null && audioManager != null) audioManager.abandonAudioFocusRequest(focus);
        focus = null;
    }

    // --- Audio focus ---------------------------------------------------------
    // Losing focus pauses playback instead of ducking.

    private void askFocus() {
        // With setWillPauseWhenDucked(true), the system sends a duck request to onAudioFocusChange
        // instead of lowering the volume, and that handler pauses.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(this, handler)
                .build();
        audioManager.requestAudioFocus(focus);
    }

    @Override
    public void onAudioFocusChange(int change) {
        if (!active) return;
        if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                || change == AudioManager.AUDIOFOCUS_LOSS) {
            if (!paused) {
                paused = true;
                // Only a transient loss (ducking one too) marks the pause as focus-driven and
                // resumes on regain. After a permanent loss playback stays paused until the user
                // resumes.
                pausedByFocus = change != AudioManager.AUDIOFOCUS_LOSS;
                applyPause();
            }
        } else if (change == AudioManager.AUDIOFOCUS_GAIN && pausedByFocus) {
            paused = false;
            pausedByFocus = false;
            applyPause();
        }
    }

    // --- Text / notification ------------------------------------------------

    private String describe() {
        if (loop == null || clips == null || loop.clip() >= clips.size()) return "";
        int i = loop.clip();
        StringBuilder s = new StringBuilder(getString(R.string.st_clip, i + 1, clips.size()));
        // The play count appears only for clips set to repeat more than once.
        if (loop.count(i) > 1) s.append(" · ").append(getString(R.string.st_play, loop.play(), loop.count(i)));
        s.append(" · ").append(loop.forever()
                ? getString(R.string.st_round_inf, loop.round())
                : getString(R.string.st_round, loop.round(), loop.rounds()));
        return s.toString();
    }

    private PendingIntent act(String action, int code) {
        Intent i = new Intent(this, PlayService.class).setAction(action);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; separate request codes
        // keep the two buttons' intents apart.
        return PendingIntent.getService(this, code, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildNote() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created on the first build at low importance, so updates make no sound.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, getString(R.string.note_channel), NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        String title = (paused ? getString(R.string.note_paused) + " · " : "")
                + (loop != null && clips != null && loop.clip() < clips.size() ? clips.get(loop.clip()).name : "");
        // Tapping the notification opens the main screen, reusing it if it is already on top.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Icon none = Icon.createWithResource(this, R.drawable.ic_note);   // an action always needs an icon
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_note)
                .setContentTitle(title)
                .setContentText(describe())
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(none,
                        getString(paused ? R.string.note_resume : R.string.note_pause),
                        act(ACT_PAUSE, 1)).build())
                .addAction(new Notification.Action.Builder(none, getString(R.string.note_stop),
                        act(ACT_STOP, 2)).build())
                .build();
    }

    private void goForeground() {
        Notification note = buildNote();
        // From Android 10, a media-playback foreground type is passed with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTE_ID, note);
        }
    }

    private void updateNote() {
        // After stopAll, notify would post again the notification that stopForeground removed.
        if (!active) return;
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTE_ID, buildNote());
        } catch (RuntimeException ignored) {}
    }
}
