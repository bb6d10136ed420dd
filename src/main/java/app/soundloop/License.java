/*
 * Shows the terms title and text through SettingsScreen's shared text dialog.
 */
package app.soundloop;

import android.app.Activity;

/**
 * The terms of use, in a dialog like the help.
 */
final class License {
    private License() {
    }

    static void show(Activity a) {
        SettingsScreen.textDialog(a, R.string.terms, R.string.terms_text);
    }
}
