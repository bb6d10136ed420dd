/*
 * Builds a vertical, centred column of texts and payment buttons and shows it, wrapped in a
 * ScrollView, in a dark dialog that has only a close button. The version line is added only for a
 * non-empty version, and the contact text is made into a tappable mail link. Each payment button
 * is added only when Pay reports it available. Its click passes Pay's int result to paid, which
 * shows a toast unless the app opened.
 */
package app.soundloop;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The about dialog: icon, name, version, tagline and contact, with the payment buttons that
 * this build is set up for.
 */
final class About {
    private About() {
    }

    static void show(Activity a, String icon, String name, String version, String tagline) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(a, 20), Ui.dp(a, 16), Ui.dp(a, 20), Ui.dp(a, 8));
        col.addView(Ui.text(a, icon, 48, Ui.TEXT, false),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        col.addView(Ui.text(a, name, 20, Ui.TEXT, true),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty version leaves the line out, so the version_line format is never shown with
        // nothing in it.
        if (!version.isEmpty())
            col.addView(Ui.text(a, a.getString(R.string.version_line, version), 14, Ui.DIM, false),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tag = Ui.text(a, tagline, 14, Ui.TEXT, false);
        tag.setGravity(Gravity.CENTER);
        col.addView(tag, Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));
        TextView mail = Ui.text(a, a.getString(R.string.contact_email), 14, Ui.ACCENT, false);
        // Linkify would otherwise draw the link in the default link colour, so the accent is set
        // as the link colour too.
        mail.setLinkTextColor(Ui.ACCENT);
        Linkify.addLinks(mail, Linkify.EMAIL_ADDRESSES);
        col.addView(mail, Ui.lpMargin(a, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));
        // Pay decides whether the button shows; the tests show it hidden while Cfg.swish is empty.
        // The app name given to openSwish ends up as the payment message in the started intent's
        // data.
        if (Pay.swishAvailable())
            col.addView(Ui.button(a, "Swish", Ui.BTN, Ui.TEXT, v -> paid(a, Pay.openSwish(a, name))),
                    Ui.lpMargin(a, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 12, 0, 0));
        if (Pay.vippsAvailable())
            col.addView(Ui.button(a, "Vipps", Ui.BTN, Ui.TEXT, v -> paid(a, Pay.openVipps(a))),
                    Ui.lpMargin(a, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));
        // The scroll view keeps the whole column reachable when it is taller than the dialog.
        ScrollView s = new ScrollView(a);
        s.addView(col);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(s).setPositiveButton(R.string.close, null).show();
    }

    /** Pay's result: 0 opened, 1 the app is not installed, 2 it could not be opened. */
    private static void paid(Activity a, int result) {
        // Any non-zero result shows a toast: 1 picks pay_no_app, and every other value picks
        // pay_failed.
        if (result != 0)
            Toast.makeText(a, result == 1 ? R.string.pay_no_app : R.string.pay_failed,
                    Toast.LENGTH_SHORT).show();
    }
}
