package app.soundloop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared look for the app's custom screens: colors, rounded corners, button sizes. dp values
 * and text sizes are scaled by {@code k}.
 */
final class Ui {
    private Ui() {
    }

    static final int BG = Color.parseColor("#0F1419");
    static final int CARD = Color.parseColor("#1B232C");
    static final int BTN = Color.parseColor("#2A3440");
    static final int TEXT = Color.parseColor("#E8EAED");
    static final int DIM = Color.parseColor("#9AA5B1");
    static final int ACCENT = Color.parseColor("#5AB0FF");
    static final int GO = Color.parseColor("#3FB950");
    static final int STOP = Color.parseColor("#E5484D");

    /** pixels for "dp" — includes the UI scale */
    static int dp(Context c, float v) {
        // Example: at density 2 with k = 1.5, dp(10) gives 30px and dpFixed(10) gives 20px.
        return Math.round(k * v * c.getResources().getDisplayMetrics().density);
    }

    /** like dp(), but WITHOUT the UI scale. */
    static int dpFixed(Context c, float v) {
        // Corner radii and strokes use this, so shapes keep the same size whatever k is.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** UI scale applied by dp() and text(). */
    static float k = 1f;

    static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(dpFixed(c, radiusDp));
        return gd;
    }

    static GradientDrawable outlined(int fill, int strokeColor, float radiusDp, Context c) {
        GradientDrawable gd = round(fill, radiusDp, c);
        gd.setStroke(dpFixed(c, 2), strokeColor);
        return gd;
    }

    /** Everything pressable gets visible click feedback. */
    static View pressable(View v, int color, float radiusDp, Context c) {
        // The translucent white ripple has no mask, so it is clipped to the rounded background
        // layer.
        v.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(Color.parseColor("#44FFFFFF")),
                round(color, radiusDp, c), null));
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence t, float sp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(t);
        // k scales the sp size, so text grows together with the dp-based padding.
        tv.setTextSize(k * sp);
        tv.setTextColor(color);
        // This keeps the current typeface family and only adds bold.
        if (bold) tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
        return tv;
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    /** Button-sized label with click feedback, min size scales. */
    static TextView button(Context c, CharSequence t, int bg, int fg, View.OnClickListener l) {
        TextView b = text(c, t, 15, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        b.setMinHeight(dp(c, 44));
        pressable(b, bg, 10, c);
        b.setOnClickListener(l);
        return b;
    }

    /** A drawable-resource icon tinted with the given color. */
    static android.widget.ImageView icon(Context c, int res, int tint) {
        android.widget.ImageView iv = new android.widget.ImageView(c);
        iv.setImageResource(res);
        iv.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
        return iv;
    }

    /** Icon-only button: the icon is sizeDp square, the tap target at least 44dp each way. */
    static LinearLayout iconButton(Context c, int res, int sizeDp, View.OnClickListener l) {
        LinearLayout b = new LinearLayout(c);
        b.setGravity(Gravity.CENTER);
        b.addView(icon(c, res, Ui.TEXT), new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        // A transparent background, so only the ripple shows when pressed.
        pressable(b, Color.TRANSPARENT, 22, c);
        b.setOnClickListener(l);
        // These minimums go through dp(), so the 44dp tap target grows with k while the icon keeps
        // sizeDp.
        b.setMinimumWidth(dp(c, 44));
        b.setMinimumHeight(dp(c, 44));
        return b;
    }

    /** Toggle chip, accent-filled with black bold text when on; single line, min 44dp wide. */
    static TextView chip(Context c, CharSequence t, boolean on, View.OnClickListener l) {
        // When on, the text is black and bold; when off, it is normal-weight TEXT.
        TextView chip = text(c, t, 14, on ? Color.BLACK : Ui.TEXT, on);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
        chip.setMinHeight(dp(c, 40));
        chip.setMinWidth(dp(c, 44));
        pressable(chip, on ? ACCENT : BTN, 20, c);
        chip.setOnClickListener(l);
        return chip;
    }
}
