/*
 * Builds an EditText and, from API 29 up, swaps its text cursor for an accent drawable with no
 * corner radius and 2 dp width. Older versions keep the default cursor.
 */
package app.soundloop;

import android.content.Context;
import android.os.Build;
import android.widget.EditText;

/**
 * An EditText whose cursor stays visible on the dark dialogs: from API 29 a 2 dp accent bar.
 */
final class FixedCursorEditText extends EditText {
    FixedCursorEditText(Context c) {
        super(c);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.graphics.drawable.GradientDrawable bar = Ui.round(Ui.ACCENT, 0, c);
            bar.setSize(Ui.dpFixed(c, 2), 0);
            setTextCursorDrawable(bar);
        }
    }
}
