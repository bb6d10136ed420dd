/*
 * Turns a configured phone number into a payment-app handoff. Raw input is reduced to a Swedish
 * "46…" number, and an optional message is limited to a small character set, before either is put
 * into a link. Swish is opened with a payment link, trying a web link and then a data link, each
 * pinned to the Swish package. For Vipps/MobilePay no link is built: the number goes to the
 * clipboard and the first installed app is launched. Both launchers return 0 when an app opened, 1
 * when none is installed and 2 for any other failure.
 */
package app.soundloop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Optional payment launchers.
 */
final class Pay {

    /**
     * Both openSwish intents are limited to this package, so another app cannot take the payment
     * link.
     */
    static final String SWISH_PKG = "se.bankgirot.swish";
    /**
     * Checked in array order; openVipps uses the first one that is installed.
     */
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    private Pay() {
    }

    /**
     * Keeps only digits and then normalizes the prefix. For example "070-123 45 67" gives
     * "0701234567" and then "46701234567", and "0046701234567" loses its first two digits. The
     * result must be 46 plus 8 to 10 digits, otherwise it is "".
     */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        String n = d.toString();
        if (n.startsWith("0046")) n = n.substring(2);
        else if (n.startsWith("0")) n = "46" + n.substring(1);
        return n.matches("46\\d{8,10}") ? n : "";
    }

    /**
     * Uses the same Swedish normalization, so only numbers that become "46…" pass, shown with a
     * leading "+".
     */
    static String vippsNumber(String raw) {
        String n = swishNumber(raw);
        return n.isEmpty() ? "" : "+" + n;
    }

    /**
     * Keeps letters, digits and the listed punctuation, and stops once 50 characters are kept. The
     * trim runs afterwards, so the result can be shorter than 50.
     */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < m.length() && b.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        return b.toString().trim();
    }

    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // Only the message needs URI encoding; the number is digits only.
        return "https://app.swish.nu/1/p/sw/?sw=" + n + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /**
     * The payee and message are marked non-editable in the JSON payload, which is URI-encoded
     * whole into the data parameter.
     */
    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        String json = "{\"version\":1,\"payee\":{\"value\":\"" + n + "\",\"editable\":false}"
                + (msg.isEmpty() ? "" : ",\"message\":{\"value\":\"" + msg.replace("\\", "").replace("\"", "") + "\",\"editable\":false}")
                + "}";
        return "swish://payment?data=" + Uri.encode(json);
    }

    static boolean installed(Context context, String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; any other
            // runtime failure is also treated as not installed.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    static boolean swishAvailable() {
        // True only when the configured Swish value normalizes to a valid number.
        return !swishNumber(Cfg.swishRaw()).isEmpty();
    }

    static boolean vippsAvailable() {
        return !vippsNumber(Cfg.vippsRaw()).isEmpty();
    }

    /** 0=opened, 1=no app, 2=failed */
    static int openSwish(Activity activity, String message) {
        // The number is checked before the install check, so a bad configuration reports 2 even
        // without the app.
        String url = swishUrl(Cfg.swishRaw(), message);
        if (url.isEmpty()) return 2;
        if (!installed(activity, SWISH_PKG)) return 1;
        for (String candidate : new String[]{url, swishDataUrl(Cfg.swishRaw(), message)}) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(candidate))
                        .setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        return 2;
    }

    static int openVipps(Activity activity) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        // The first installed package found wins, e.g. Vipps before MobilePay when both are
        // installed.
        for (String p : VIPPS_PKGS) if (installed(activity, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;
        // The number is copied before launching, so it stays on the clipboard even if the launch
        // then fails.
        copySensitive(activity, number);
        try {
            activity.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return 2;
        }
    }

    private static void copySensitive(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // From Android 13, the sensitive flag hides the copied number in the system clipboard
        // preview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        clipboard.setPrimaryClip(clip);
    }
}
