package app.soundloop;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recorded clips and the playback settings (rounds, gap), kept in SharedPreferences with
 * the audio files on disk.
 */
final class Store {
    private Store() {
    }

    static final class Clip {
        String id;
        String name;
        long dur;
        /** Times the clip plays per cycle; at least 1 when loaded. */
        int count = 1;
        /** Plays in the cycle when on. */
        boolean on = true;

        File file(Context c) {
            return new File(dir(c), id + ".m4a");
        }
    }

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("soundloop", Context.MODE_PRIVATE);
    }

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "clips");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    // --- library (JSON in prefs, audio next to it on disk) ---

    static List<Clip> clips(Context c) {
        List<Clip> out = new ArrayList<>();
        try {
            // The whole list is read in one try. An entry that fails, such as one with no "id",
            // ends the read: clips before it are kept and later ones are dropped.
            JSONArray a = new JSONArray(p(c).getString("clips", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Clip cl = new Clip();
                cl.id = o.getString("id");
                cl.name = o.optString("name", "");
                cl.dur = o.optLong("dur", 0);
                // Negative counts also become 1.
                cl.count = Math.max(1, o.optInt("n", 1)); // clamp 0 to 1
                cl.on = o.optBoolean("on", true);
                out.add(cl);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    static void save(Context c, List<Clip> cs) {
        JSONArray a = new JSONArray();
        // If a put fails, the loop stops but the clips added so far are still written.
        try {
            for (Clip cl : cs)
                a.put(new JSONObject().put("id", cl.id).put("name", cl.name).put("dur", cl.dur)
                        .put("n", cl.count).put("on", cl.on));
        } catch (Exception ignored) {
        }
        p(c).edit().putString("clips", a.toString()).apply();
    }

    /**
     * The cycle's clips, in library order: every clip switched on with an existing, non-empty
     * file.
     */
    static List<Clip> selected(Context c) {
        List<Clip> out = new ArrayList<>();
        for (Clip cl : clips(c))
            if (cl.on && cl.file(c).length() > 0) out.add(cl);
        return out;
    }

    /** Play counts of the given clips, in list order. */
    static int[] counts(List<Clip> clips) {
        int[] k = new int[clips.size()];
        for (int i = 0; i < k.length; i++) k[i] = clips.get(i).count;
        return k;
    }

    static Clip fresh(Context c) {
        Clip cl = new Clip();
        // The id also names the audio file, as "<id>.m4a".
        cl.id = "c" + System.currentTimeMillis();
        // numbered name, skipping any number already taken
        List<Clip> all = clips(c);
        // Counting starts at size + 1 and steps up past taken names. Example: with "Clip 1" and
        // "Clip 3", it tries "Clip 3" (taken) and picks "Clip 4".
        int n = all.size() + 1;
        while (nameTaken(all, "Clip " + n)) n++;
        cl.name = "Clip " + n;
        return cl;
    }

    private static boolean nameTaken(List<Clip> all, String name) {
        for (Clip cl : all) if (name.equals(cl.name)) return true;
        return false;
    }

    static void add(Context c, Clip clip) {
        List<Clip> all = clips(c);
        all.add(clip);
        save(c, all);
    }

    static void delete(Context c, String id) {
        List<Clip> all = clips(c);
        // Only the first matching clip is removed, and its audio file is deleted first. The list
        // is saved even when no id matches.
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).id.equals(id)) {
                all.get(i).file(c).delete();
                all.remove(i);
                break;
            }
        save(c, all);
    }

    // --- rounds ---

    /** Default 1. */
    static int rounds(Context c) {
        return p(c).getInt("rounds", 1);
    }

    static void setRounds(Context c, int n) {
        // Only 0 is replaced, and negative values are stored as given.
        p(c).edit().putInt("rounds", n == 0 ? 1 : n).apply(); // 0 is stored as 1
    }

    // --- gap ---

    /** Gap in seconds, never negative; default 0. */
    static int gapSec(Context c) {
        // This is clamped on read too, so a stored negative value reads as 0.
        return Math.max(0, p(c).getInt("gap", 0));
    }

    static void setGapSec(Context c, int sec) {
        p(c).edit().putInt("gap", Math.max(0, sec)).apply();
    }
}
