/*
 * Builds the settings screen as a vertical layout with two parts: a top bar holding a back arrow
 * and a title, and a scrolling column with update, help, terms and about sections. Each button's
 * click handler either calls into UpdateCheck, License or About, or opens the static text dialog
 * defined here. onMeasure resets the side padding on every measure pass, so the content stays
 * centered and capped in width on wide screens. Sizes go through Ui.dp and follow the shared UI
 * scale, except the width cap, which does not.
 */
package app.soundloop;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Settings screen: update options, help/terms, and about, with a back arrow in the top bar.
 */
final class SettingsScreen extends LinearLayout {

    private final MainActivity a;

    SettingsScreen(MainActivity a) {
        super(a);
        this.a = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        // Top bar: back arrow + title.
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 8), 0);
        head.addView(Ui.iconButton(a, R.drawable.ic_back_arrow, 24, v -> a.onBackPressed()),
                Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.text(a, a.getString(R.string.settings), 22, Ui.TEXT, true),
                Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView sv = new ScrollView(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));
        sv.addView(col);
        // A height of 0 with weight 1 makes the scroll view take only the space the top bar
        // leaves, so the column scrolls instead of overflowing the screen.
        addView(sv, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        col.addView(heading(R.string.set_update_title));
        col.addView(Ui.text(a, a.getString(R.string.set_update_note), 13, Ui.DIM, false));
        // The label text is built once, when the screen is constructed, so it shows the update
        // state as of opening the screen.
        col.addView(Ui.button(a, UpdateCheck.label(a) + " · " + UpdateCheck.versionLine(a), Ui.BTN,
                        Ui.TEXT, v -> UpdateCheck.status(a)),
                gap(8));

        col.addView(heading(R.string.help_title));
        LinearLayout hb = new LinearLayout(a);
        hb.addView(Ui.button(a, a.getString(R.string.help), Ui.BTN, Ui.TEXT,
                        v -> textDialog(a, R.string.help, R.string.help_text)),
                Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        hb.addView(Ui.button(a, a.getString(R.string.terms), Ui.BTN, Ui.TEXT,
                        v -> License.show(a)),
                Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 4, 0));
        hb.addView(Ui.button(a, a.getString(R.string.about), Ui.BTN, Ui.TEXT, v -> {
            // ver starts empty, so About still opens with a blank version if the package lookup
            // throws.
            String ver = "";
            try {
                ver = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
            } catch (Exception ignored) {
            }
            About.show(a, "🔁", a.getString(R.string.app_name), ver, a.getString(R.string.about_tagline));
        }), Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(hb, gap(8));
    }

    /** Cap the content width on wide/landscape screens (centered). */
    @Override
    protected void onMeasure(int w, int h) {
        // The cap uses dpFixed, so it does not grow with Ui.k. At density 2 the cap is 1280px: a
        // 1080px width gives (1080-1280)/2 = -100, clamped to 0, and a 2000px width gives 360px on
        // each side.
        int side = Math.max(0, (android.view.View.MeasureSpec.getSize(w) - Ui.dpFixed(a, 640)) / 2);
        // Padding is only set when it differs, so repeated measure passes do not keep resetting
        // it.
        if (getPaddingLeft() != side || getPaddingRight() != side) setPadding(side, 0, side, 0);
        super.onMeasure(w, h);
    }

    /** A titled dialog of selectable text with Close: the help, and the terms (License). */
    static void textDialog(android.app.Activity a, int title, int text) {
        android.widget.TextView t = Ui.text(a, a.getString(text), 14, Ui.TEXT, false);
        t.setPadding(Ui.dp(a, 20), Ui.dp(a, 12), Ui.dp(a, 20), Ui.dp(a, 12));
        t.setTextIsSelectable(true);
        android.widget.ScrollView s = new android.widget.ScrollView(a);
        s.addView(t);
        // A null positive-button listener makes Close simply dismiss the dialog.
        new android.app.AlertDialog.Builder(a, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(title).setView(s).setPositiveButton(R.string.close, null).show();
    }

    private android.widget.TextView heading(int res) {
        android.widget.TextView t = Ui.text(a, a.getString(res), 16, Ui.ACCENT, true);
        t.setPadding(0, Ui.dp(a, 22), 0, Ui.dp(a, 4));
        return t;
    }

    /**
     * Only the top margin is set, scaled through Ui.dp, and the weight stays 0.
     */
    private LinearLayout.LayoutParams gap(int topDp) {
        return Ui.lpMargin(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                0, 0, topDp, 0, 0);
    }
}
