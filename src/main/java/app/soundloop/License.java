package app.soundloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The terms of use, in a dialog like the help.
 */
final class License {
    private License() {
    }

    static void show(Activity a) {
        TextView t = Ui.text(a, a.getString(R.string.terms_text), 14, Ui.TEXT, false);
        t.setPadding(Ui.dp(a, 20), Ui.dp(a, 12), Ui.dp(a, 20), Ui.dp(a, 12));
        t.setTextIsSelectable(true);
        ScrollView s = new ScrollView(a);
        s.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.terms).setView(s).setPositiveButton(R.string.close, null).show();
    }
}
