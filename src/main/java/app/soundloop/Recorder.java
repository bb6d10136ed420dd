package app.soundloop;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;

/**
 * Mic recording → MPEG-4/AAC file of a fresh clip. Mono at 44.1 kHz, 96 kbit/s.
 */
final class Recorder {

    private MediaRecorder recorder;
    private Store.Clip clip;
    private long startTime;

    boolean recording() {
        return recorder != null;
    }

    /** How many ms we have been recording; for the display. */
    long elapsedMs() {
        return recorder == null ? 0 : SystemClock.elapsedRealtime() - startTime;
    }

    /** Failure = false (e.g. mic permission is not there or the mic is busy). On failure it cleans up after itself. */
    boolean start(Context context) {
        // Only one recording at a time. A second start returns false and leaves the current one
        // running.
        if (recorder != null) return false;
        Store.Clip c = Store.fresh(context);
        File file = c.file(context);
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioChannels(1);
            r.setAudioSamplingRate(44100);
            r.setAudioEncodingBitRate(96000);
            r.setOutputFile(file.getPath());
            r.prepare();
            r.start();
        } catch (Exception e) {     // permission missing / hardware mic busy
            try {
                r.release();
            } catch (RuntimeException ignored) {}
            // The partly created file is removed on failure.
            file.delete();
            return false;
        }
        // Fields are set only after a successful start, so recording() stays false after a
        // failure.
        recorder = r;
        clip = c;
        startTime = SystemClock.elapsedRealtime();
        return true;
    }

    /** @return the saved clip — or null (too short / broken file / recording did not run). */
    Store.Clip stop(Context context) {
        if (recorder == null) return null;
        MediaRecorder r = recorder;
        Store.Clip c = clip;
        long dur = elapsedMs();
        // Fields are cleared before stop, so a throw still leaves the recorder idle.
        recorder = null;
        clip = null;
        boolean stopped = true;
        try {
            r.stop();       // throws when stopping too early
        } catch (RuntimeException e) {
            stopped = false;
        }
        try {
            r.release();
        } catch (RuntimeException ignored) {}
        File file = c.file(context);
        // Recordings under 600 ms, or with an empty file, are discarded.
        if (!stopped || dur < 600 || file.length() == 0) {
            file.delete();
            return null;
        }
        // The stored duration is wall-clock time between start and stop, not the length read from
        // the file.
        c.dur = dur;
        return c;
    }
}
