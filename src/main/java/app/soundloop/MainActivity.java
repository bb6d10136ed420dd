/*
 * Builds the whole screen in code: a header with a settings button, a playback card, a record
 * button and a scrolling list of saved clips with per-clip controls. Recording goes through one
 * Recorder, and looped playback through static PlayService calls. A 250 ms poll on the main thread
 * reads the service's active flag, paused flag and playing id. When any of these differs from the
 * last drawn values, the poll rebuilds the list and controls; otherwise it only rewrites the
 * status text. List edits go through edited, which saves via Store, redraws and asks the service
 * to reload. A separate MediaPlayer gives a quick play of one clip while the loop is stopped.
 * Settings are an overlay in the same frame that Back closes.
 */
package app.soundloop;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * The main screen: the list of recordings plus start, pause, rounds and gap.
 * Recording uses [Recorder]; playback is handled by [PlayService].
 */
public class MainActivity extends Activity {

    /**
     * Request code that onRequestPermissionsResult matches so that granting the microphone goes
     * straight on to beginRecording.
     */
    private static final int RQ_MIC = 7;

    /** The round choices, in order. -1 stands for infinite. */
    private static final int[] ROUND_CHOICES = {1, 2, 3, 4, 5, 6, 8, 10, 15, 20, 30, 50, 100, -1};

    /** The gap choices in seconds, in order, with 0 meaning no gap. */
    private static final int[] GAP_CHOICES = {0, 1, 2, 3, 5, 10};

    /** The play-count choices, in order. */
    private static final int[] COUNT_CHOICES = {1, 2, 3, 4, 5, 6, 8, 10};

    /**
     * Request code for the notification permission; the handler below branches only on RQ_MIC, and
     * playback starts without waiting for this answer.
     */
    private static final int RQ_NOTE = 8;

    /**
     * One Recorder for the activity's lifetime; its recording() state blocks starting the loop,
     * changes the record button and is checked again in onPause.
     */
    private final Recorder rec = new Recorder();

    /**
     * Replaced on every build, together with all the view fields below; handlers reach views
     * through these fields, so they always touch the current tree.
     */
    private FrameLayout root;
    /**
     * The settings overlay, recreated by build; detach pulls the previous one out of its old root
     * first.
     */
    private SettingsScreen settings;
    /**
     * Kept outside the views so that build can restore the overlay's visibility after a rebuild.
     */
    private boolean settingsOpen;
    /**
     * Column inside the scroll view that renderList empties and refills.
     */
    private LinearLayout listCol;
    private TextView status, status2, startBtn, pauseBtn, roundsBtn, gapBtn, recBtn;

    // The clip in a quick play and the player for it. Independent of the loop.
    private MediaPlayer preview;
    /**
     * Id of the clip in quick play, or empty when none; each row compares its clip id with this to
     * show ■ or ▶.
     */
    private String previewId = "";

    // The state last drawn. The list rebuilds only when it changes instead of on every poll.
    private boolean shownRunning, shownPaused;
    /**
     * refreshStatus calls equals on the id from PlayService.playingId(), so it relies on that id
     * being non-null.
     */
    private String shownId = "";

    /**
     * Bound to the main looper, so the poll runs on the UI thread and may touch views directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, which gives four refreshes a second for as long as the chain
     * is alive.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
            // The chain lasts only until a callback removal drops the pending post, as onStop and
            // onDestroy do.
            ui.postDelayed(this, 250);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Fill the window with the background colour.
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        // build runs before registerBackGesture and before onStart posts the poll, so the view
        // fields exist by the first refresh.
        build();
        registerBackGesture();
    }

    @Override
    protected void onStart() {
        super.onStart();
        UpdateCheck.auto(this);
        // Posted rather than called, so the first refresh runs on the next pass of the main loop
        // after onStart.
        ui.post(poll);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the poll while the screen is hidden; onStart posts it again.
        ui.removeCallbacks(poll);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing false gives a saved toast instead of the keep dialog, since the screen is going
        // away.
        if (rec.recording()) finishRecording(false);   // When the screen goes away end and save the recording.
        // Releases any quick-play player so it does not keep sounding once the screen is paused.
        stopPreview();
    }

    @Override
    protected void onDestroy() {
        stopPreview();
        // A null token removes every pending post on this handler, the poll included.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Rebuild the interface for the new size instead of stretching it. */
    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Only runs for changes the activity declares it handles; rec, preview and settingsOpen
        // are fields, so they survive, and build draws them again.
        build();
    }

    /** Remove the settings screen from its parent before building its replacement. */
    private static void detach(View v) {
        // Does nothing on the first build, when settings is still null.
        if (v != null && v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
    }

    /** Build the whole interface. */
    void build() {
        detach(settings);
        // Scale up on large screens.
        Configuration cfg = getResources().getConfiguration();
        // A smallest width of 600 dp or more, such as 800, yields 1.15; 411 yields 1. It is set
        // before any view of this build is made.
        Ui.k = cfg.smallestScreenWidthDp >= 600 ? 1.15f : 1f;
        settings = new SettingsScreen(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        // Pad the root by the system bars, the cutout and the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // The union of the system bars, the display cutout and the keyboard, so the content
            // also rises above the keyboard.
            Insets in = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
                            | WindowInsetsCompat.Type.ime());
            v.setPadding(in.left, in.top, in.right, in.bottom);
            // Consumed here so that no child applies the same insets a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        // Asks for a fresh inset pass so that the listener runs for the newly set root.
        ViewCompat.requestApplyInsets(root);

        // The main column; Col limits its width on wide screens.
        Col main = new Col(this);
        main.setOrientation(LinearLayout.VERTICAL);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 8), 0);
        // The title takes weight 1, which pushes the settings icon to the right edge.
        head.addView(Ui.text(this, getString(R.string.app_title), 22, Ui.TEXT, true),
                Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(Ui.iconButton(this, R.drawable.ic_settings, 24, v -> showSettings(true)),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        main.addView(head, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Playback status with start, pause and the row of settings.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(Ui.CARD, 14, this));
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));

        // The status texts start empty; refreshStatus fills them.
        status = Ui.text(this, "", 16, Ui.TEXT, true);
        status2 = Ui.text(this, "", 13, Ui.DIM, false);
        card.addView(status);
        card.addView(status2);

        LinearLayout r1 = new LinearLayout(this);
        // Button labels start empty and are set by applyControls.
        startBtn = Ui.button(this, "", Ui.GO, Color.BLACK, v -> onStartStop());
        pauseBtn = Ui.button(this, "", Ui.BTN, Ui.TEXT, v -> PlayService.togglePause());
        r1.addView(startBtn, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r1.addView(pauseBtn, Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0, 0));
        card.addView(r1, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 10, 0, 0));

        LinearLayout r2 = new LinearLayout(this);
        roundsBtn = Ui.chip(this, "", false, v -> roundsDialog());
        gapBtn = Ui.chip(this, "", false, v -> gapDialog());
        // Both chips take equal weight, and their 4 dp inner margins add up to an 8 dp gap between
        // them.
        r2.addView(roundsBtn, Ui.lpMargin(this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        r2.addView(gapBtn, Ui.lpMargin(this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        card.addView(r2, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));

        main.addView(card, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 4, 12, 0));

        // The record button, in its own colour.
        recBtn = Ui.button(this, "", Ui.STOP, Color.WHITE, v -> onRecord());
        main.addView(recBtn, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 10, 12, 0));

        ScrollView sv = new ScrollView(this);
        listCol = new LinearLayout(this);
        listCol.setOrientation(LinearLayout.VERTICAL);
        listCol.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 24));
        sv.addView(listCol);
        // Height 0 with weight 1 gives the scroll view whatever height remains below the record
        // button.
        main.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(main, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after main, so the overlay draws on top and covers the whole frame when visible.
        root.addView(settings, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        settings.setVisibility(settingsOpen ? View.VISIBLE : View.GONE);

        // Rows first, then the control labels, then the status; refreshStatus may rebuild again if
        // the shown state has changed.
        renderList();
        applyControls();
        refreshStatus();
    }

    void showSettings(boolean on) {
        settingsOpen = on;
        settings.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    static String clock(long ms) {
        // Rounds to the nearest second: 59,500 ms gives 60 s, shown as "1:00"; 65,000 gives
        // "1:05". Minutes are not capped, so 3,600,000 gives "60:00".
        long s = (ms + 500) / 1000;
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    /** Rebuild the rows. */
    private void renderList() {
        listCol.removeAllViews();
        // A fresh list is read on each render; every row's handlers share it and mutate it in
        // place before saving.
        List<Store.Clip> all = Store.clips(this);
        if (all.isEmpty()) {
            TextView t = Ui.text(this, getString(R.string.list_empty), 14, Ui.DIM, false);
            t.setPadding(Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 4), 0);
            listCol.addView(t);
            return;
        }
        // Mark whichever is playing now so the row you are listening to stands out.
        String playing = PlayService.playingId();
        for (int i = 0; i < all.size(); i++) {
            // Compared by id, so at most one row, the one matching the service's playing id, gets
            // the outline.
            View row = row(all, i, all.get(i).id.equals(playing));
            listCol.addView(row, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));
        }
    }

    /**
     * i is the row's position when it was drawn; move stays correct because edited rebuilds every
     * row after each change.
     */
    private View row(List<Store.Clip> all, int i, boolean playingNow) {
        Store.Clip clip = all.get(i);
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setBackground(playingNow
                ? Ui.outlined(Ui.CARD, Ui.ACCENT, 12, this)       // The row playing now, outlined in colour.
                : Ui.round(Ui.CARD, 12, this));
        int p = Ui.dp(this, 10);
        v.setPadding(p, Ui.dp(this, 8), p, Ui.dp(this, 8));

        // Top row: checkbox, name, length.
        LinearLayout l1 = new LinearLayout(this);
        l1.setGravity(Gravity.CENTER_VERTICAL);
        // Toggles the clip's selection on the shared list, then saves the whole list through
        // edited.
        l1.addView(Ui.chip(this, clip.on ? "✓" : "○", clip.on, x -> {
                    clip.on = !clip.on;
                    edited(all);
                }),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        TextView name = Ui.text(this, clip.name, 16, Ui.TEXT, true);
        name.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8));
        name.setOnClickListener(x -> renameDialog(all, clip));
        l1.addView(name, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        l1.addView(Ui.text(this, clock(clip.dur), 14, Ui.DIM, false),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        v.addView(l1);

        // Bottom row: listen, play count, move, delete.
        LinearLayout l2 = new LinearLayout(this);
        l2.setGravity(Gravity.CENTER_VERTICAL);
        boolean pv = clip.id.equals(previewId);
        l2.addView(Ui.chip(this, pv ? "■" : "▶", pv, x -> togglePreview(clip)),
                Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6, 0));
        // Shows the play count as, for example, "×3", and is highlighted only when the count is
        // above one.
        l2.addView(Ui.chip(this, "×" + clip.count, clip.count > 1, x -> countDialog(all, clip)),
                Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6, 0));
        // Moves the clip up by one; on the top row the bounds check in move makes this a no-op.
        l2.addView(Ui.chip(this, "▲", false, x -> move(all, i, -1)),
                Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6, 0));
        l2.addView(Ui.chip(this, "▼", false, x -> move(all, i, 1)),
                Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6, 0));
        // A zero-width spacer with weight 1 that pushes the delete chip to the right end.
        l2.addView(new View(this), Ui.lp(0, 1, 1));
        l2.addView(Ui.chip(this, "🗑", false, x -> deleteDialog(all, clip)),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        v.addView(l2, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 4, 0, 0));
        return v;
    }

    /** Save a change to the list, redraw it, and reload the running loop so it takes effect now. */
    private void edited(List<Store.Clip> all) {
        // Store.save runs first, so the list is saved before the service is told to reload.
        Store.save(this, all);
        renderList();
        applyControls();
        PlayService.reload();
    }

    private void move(List<Store.Clip> all, int i, int delta) {
        int j = i + delta;
        // Out-of-range targets return untouched: with three clips, i=0 with delta -1, or i=2 with
        // delta 1, does nothing.
        if (j < 0 || j >= all.size()) return;
        // Swaps the two entries in place; edited then saves the new order.
        Store.Clip t = all.get(i);
        all.set(i, all.get(j));
        all.set(j, t);
        edited(all);
    }

    /** An AlertDialog in the device's default dark theme. */
    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    }

    private void countDialog(List<Store.Clip> all, Store.Clip clip) {
        String[] items = new String[COUNT_CHOICES.length];
        int cur = 0;
        for (int i = 0; i < items.length; i++) {
            // Label for each choice: 1 reads as once, and the others as a count such as 4.
            items[i] = COUNT_CHOICES[i] == 1
                    ? getString(R.string.once) : getString(R.string.times, COUNT_CHOICES[i]);
            // cur stays 0 when the clip's count is not among the choices; a count of 7, for
            // example, preselects "once".
            if (COUNT_CHOICES[i] == clip.count) cur = i;
        }
        dialog().setTitle(R.string.count_title)
                .setSingleChoiceItems(items, cur, (dlg, which) -> {
                    clip.count = COUNT_CHOICES[which];
                    dlg.dismiss();
                    edited(all);
                })
                .show();
    }

    private void renameDialog(List<Store.Clip> all, Store.Clip clip) {
        final FixedCursorEditText e = new FixedCursorEditText(this);
        e.setText(clip.name);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        e.setTextColor(Ui.TEXT);
        // Selecting all the text lets typing replace the old name at once.
        e.selectAll();
        FrameLayout f = new FrameLayout(this);
        f.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);
        f.addView(e);
        dialog().setTitle(R.string.rename_title).setView(f)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (d, i) -> {
                    // Surrounding spaces are trimmed; an empty result keeps the old name.
                    String n = e.getText().toString().trim();
                    if (!n.isEmpty()) {
                        // Names longer than 60 characters keep their first 60; a 75-character
                        // entry is cut to 60.
                        clip.name = n.length() > 60 ? n.substring(0, 60) : n;
                        edited(all);
                    }
                })
                .show();
    }

    private void deleteDialog(List<Store.Clip> all, Store.Clip clip) {
        dialog().setMessage(getString(R.string.delete_ask, clip.name))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (d, i) -> deleteClip(clip))
                .show();
    }

    private void deleteClip(Store.Clip clip) {
        // Stops the quick play first if it is this clip, so no player is left on the deleted clip.
        if (clip.id.equals(previewId)) stopPreview();
        Store.delete(this, clip.id);
        renderList();
        applyControls();
        PlayService.reload();
    }

    private void roundsDialog() {
        String[] items = new String[ROUND_CHOICES.length];
        int cur = 0;
        for (int i = 0; i < items.length; i++) {
            items[i] = roundsText(ROUND_CHOICES[i]);
            // The stored value is compared with each choice; a stored -1 preselects the last,
            // infinite entry.
            if (ROUND_CHOICES[i] == Store.rounds(this)) cur = i;
        }
        dialog().setTitle(R.string.rounds_title)
                .setSingleChoiceItems(items, cur, (d, which) -> {
                    Store.setRounds(this, ROUND_CHOICES[which]);
                    d.dismiss();
                    applyControls();
                    PlayService.reload();
                })
                .show();
    }

    private void gapDialog() {
        String[] items = new String[GAP_CHOICES.length];
        int cur = 0;
        for (int i = 0; i < items.length; i++) {
            items[i] = gapText(GAP_CHOICES[i]);
            if (GAP_CHOICES[i] == Store.gapSec(this)) cur = i;
        }
        dialog().setTitle(R.string.gap_title)
                .setSingleChoiceItems(items, cur, (d, which) -> {
                    // Only stored; the service is not reloaded for a gap change.
                    Store.setGapSec(this, GAP_CHOICES[which]);
                    d.dismiss();
                    applyControls();
                })
                .show();
    }

    private String roundsText(int rounds) {
        // Negative means infinite, 1 uses the singular text, and any other count, such as 8, is
        // formatted into the plural text.
        return rounds < 0 ? getString(R.string.rounds_inf)
                : rounds == 1 ? getString(R.string.rounds_one) : getString(R.string.rounds_n, rounds);
    }

    private String gapText(int sec) {
        // Zero or less shows the no-gap text; 3, for example, shows a three-second gap.
        return sec <= 0 ? getString(R.string.gap_none) : getString(R.string.gap_s, sec);
    }

    private void onStartStop() {
        // The same button stops the loop when it is active, so Start and Stop are one control.
        if (PlayService.isActive()) {
            PlayService.stop();
            return;
        }
        // Starting is refused while recording, with a hint to stop the recording first.
        if (rec.recording()) {
            toast(R.string.toast_stop_rec);
            return;
        }
        // At least one ticked clip is needed; otherwise a toast asks the user to tick one.
        if (Store.selected(this).isEmpty()) {
            toast(R.string.toast_tick);
            return;
        }
        // Any quick play ends before the loop starts, so the two players never overlap.
        stopPreview();
        askNotifications();
        startForegroundService(new Intent(this, PlayService.class)
                .setAction(PlayService.ACT_START));
    }

    private void askNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 on, so older versions
        // return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            return;
        // Ask only once.
        SharedPreferences p = getSharedPreferences("soundloop", MODE_PRIVATE);
        if (p.getBoolean("askedNote", false)) return;
        // The flag is stored before asking, so the request is made at most once, whatever the
        // answer.
        p.edit().putBoolean("askedNote", true).apply();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, RQ_NOTE);
    }

    // ---- Refresh. Nothing redraws on its own, so poll while on screen ----

    private void applyControls() {
        boolean on = PlayService.isActive();
        boolean paused = PlayService.isPaused();

        startBtn.setText(on ? R.string.btn_stop : R.string.btn_start);
        // The start button turns into a stop-coloured Stop with white text while the loop is
        // active.
        Ui.pressable(startBtn, on ? Ui.STOP : Ui.GO, 10, this);
        startBtn.setTextColor(on ? Color.WHITE : Color.BLACK);
        // Pause only shows while the loop is active, and its label flips to Resume when paused.
        pauseBtn.setVisibility(on ? View.VISIBLE : View.GONE);
        pauseBtn.setText(paused ? R.string.btn_resume : R.string.btn_pause);

        roundsBtn.setText(getString(R.string.lbl_rounds, roundsText(Store.rounds(this))));
        gapBtn.setText(getString(R.string.lbl_gap, gapText(Store.gapSec(this))));

        recBtn.setText(rec.recording()
                ? getString(R.string.rec_stop, clock(rec.elapsedMs()))
                : getString(R.string.rec_start));
    }

    private void refreshStatus() {
        // Returns until build has created the views.
        if (status == null) return;
        boolean on = PlayService.isActive();
        boolean paused = PlayService.isPaused();
        String pid = PlayService.playingId();

        // The list rebuilds only on change, since the poll runs four times a second.
        if (on != shownRunning || paused != shownPaused || !pid.equals(shownId)) {
            shownRunning = on;
            shownPaused = paused;
            shownId = pid;
            renderList();
            applyControls();
        }

        // Recording takes priority over playback status; the return skips the rest.
        if (rec.recording()) {
            recBtn.setText(getString(R.string.rec_stop, clock(rec.elapsedMs())));
            status.setText(getString(R.string.st_recording));
            status2.setText(getString(R.string.st_recording_hint));
            return;
        }

        if (on) {
            // Prefixes ⏸ when paused and ▶ when playing, ahead of PlayService's own status line.
            status.setText((paused ? "⏸ " : "▶ ") + PlayService.line(this));
            // Under the status, name the sound playing now and how far through it is, against
            // its own length.
            String nm = "";
            String len = "";
            // Scans every clip for the playing id; with no match, the name and length stay empty
            // and the line reads like " · 0:12 / ".
            for (Store.Clip k : Store.clips(this)) {
                if (k.id.equals(pid)) { nm = k.name; len = clock(k.dur); }
            }
            status2.setText(nm + " · " + clock(PlayService.positionMs()) + " / " + len);
            return;
        }

        List<Store.Clip> sel = Store.selected(this);
        int plays = 0;
        // Adds up the play counts of the ticked clips: two clips with counts 2 and 3 report 2
        // selected and 5 plays.
        for (Store.Clip k : sel) plays += k.count;
        status.setText(sel.isEmpty()
                ? getString(R.string.st_none)
                : getString(R.string.st_ready, sel.size(), plays));
        status2.setText(getString(sel.isEmpty() ? R.string.st_none_hint : R.string.st_ready_hint));
    }

    // ---- Recording ----

    private void onRecord() {
        // A second tap stops the recording and passes true, so the keep dialog follows.
        if (rec.recording()) {
            finishRecording(true);
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Returns at once; on a grant, onRequestPermissionsResult calls beginRecording.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RQ_MIC);
            return;
        }
        beginRecording();
    }

    private void beginRecording() {
        PlayService.stop();       // Stop the loop and any quick play before recording.
        stopPreview();
        // When the recorder cannot start, only the toast shows and the screen-on flag is never
        // set.
        if (!rec.start(this)) {
            toast(R.string.err_mic);
            return;
        }
        // Keep the screen on while recording.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyControls();
        refreshStatus();
    }

    private void finishRecording(boolean ask) {
        // A null clip is reported as too short; the screen-on flag is cleared either way.
        Store.Clip k = rec.stop(this);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (k == null) {
            toast(R.string.toast_too_short);
        } else {
            Store.add(this, k);
            // The clip is already stored before the dialog, so Keep only has to close it.
            if (ask) keepDialog(k); else toast(R.string.toast_saved);
        }
        renderList();
        applyControls();
        refreshStatus();
    }

    /** Offer a listen first; the dialog closes, which ends the player, once you decide. */
    private void keepDialog(Store.Clip clip) {
        // The title shows the new clip's length via clock; Keep closes with the clip kept, and
        // Delete removes it through deleteClip.
        dialog().setTitle(getString(R.string.keep_title, clock(clip.dur)))
                .setPositiveButton(R.string.keep, null)
                .setNegativeButton(R.string.delete, (d, i) -> deleteClip(clip))
                .setNeutralButton(R.string.listen, null)
                .setOnDismissListener(d -> { stopPreview(); renderList(); })
                .show()
                // Override the button after display so tapping listen does not close.
                .getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(v -> togglePreview(clip));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == RQ_MIC) {
            // An empty result array, which an interrupted request can give, is treated as a
            // denial.
            if (res.length > 0 && res[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) beginRecording();
            else toast(R.string.err_mic_denied);
        }
    }

    // ---- Quick play ----

    private void togglePreview(Store.Clip clip) {
        // Read before stopPreview clears previewId, which would otherwise make every tap look new.
        boolean same = clip.id.equals(previewId);
        stopPreview();
        if (same) { renderList(); return; }   // Tapping the same clip again stops it.
        // Any earlier quick play is already stopped by this point, so the loop check only blocks
        // starting a new one.
        if (PlayService.isActive()) {
            // No quick play while the loop runs; say so rather than look broken.
            toast(R.string.toast_loop_running);
            return;
        }
        MediaPlayer p = new MediaPlayer();
        try {
            p.setDataSource(clip.file(this).getPath());
            // Prepared synchronously, so a file that cannot be read fails here, inside the try.
            p.prepare();
            // At the end of the clip, the player is released and the row returns to ▶.
            p.setOnCompletionListener(x -> {
                stopPreview();
                renderList();
            });
            p.start();
            preview = p;
            previewId = clip.id;
        } catch (Exception e) {
            p.release();
            toast(R.string.err_cannot_play);
        }
        // Redraws so that the row shows ■ for the clip now in quick play.
        renderList();
    }

    private void stopPreview() {
        // Cleared even when no player exists, so the rows always go back to ▶.
        previewId = "";
        if (preview != null) {
            try {
                // Failures on release are ignored, since the player is dropped either way.
                preview.release();
            } catch (RuntimeException ignored) {
            }
            preview = null;
        }
    }

    private void toast(int msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** Back closes the open panel rather than leaving the app. */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // When the overlay is open, Back only hides it; otherwise the default Back action runs.
        if (settingsOpen) showSettings(false);
        else super.onBackPressed();
    }

    private void registerBackGesture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, the gesture goes through this callback, which routes to the
            // same onBackPressed logic.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::onBackPressed);
        }
    }

    /**
     * A column that keeps its content to a centred width of at most 640 device-independent pixels.
     */
    private static final class Col extends LinearLayout {
        Col(Activity a) { super(a); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Full width offered by the parent, in pixels.
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Half the excess over the capped width goes on each side; if Ui.dpFixed gives 1280 px
            // for 640, a 1600 px width gets 160 px per side, and anything narrower gets 0.
            int side = Math.max(0, (w - Ui.dpFixed(getContext(), 640)) / 2);
            // Padding is set only when it changes, since setting it asks for another layout pass
            // on every measure.
            if (getPaddingLeft() != side || getPaddingRight() != side) {
                setPadding(side, 0, side, 0);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
