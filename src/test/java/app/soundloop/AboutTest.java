/*
 * Robolectric tests for the help, terms and About dialogs and for the About screen's payment
 * buttons. settings opens MainActivity and taps the settings icon, about taps About and returns
 * the latest dialog's view, and install registers a package with a launcher activity. Cfg's payee
 * numbers are set per test and emptied after each one, so buttons never carry over into the next
 * test.
 */
package app.soundloop;

import static app.soundloop.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @After
    public void noNumbers() {
        Cfg.swish = "";
        Cfg.vipps = "";
    }

    private static MainActivity settings() {
        MainActivity a = open().get();
        icon(root(a), R.drawable.ic_settings).performClick();
        return a;
    }

    private static View about(MainActivity a) {
        tap(root(a), "About");
        return shadowOf(dialog()).getView();
    }

    private static void install(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(p);
        // Without this launcher ResolveInfo the package would be installed but a launcher query
        // for it would find no activity.
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = pkg;
        r.activityInfo.name = pkg + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), r);
    }

    @Test
    public void helpTermsAndAboutOpenFromSettings() {
        MainActivity a = settings();
        tap(root(a), "Help");
        assertEquals("Help", shadowOf(dialog()).getTitle().toString());
        assertTrue(shows(shadowOf(dialog()).getView(), a.getString(R.string.help_text)));
        dialog().dismiss();
        tap(root(a), "Terms");
        assertEquals("Terms", shadowOf(dialog()).getTitle().toString());
        assertTrue(shows(shadowOf(dialog()).getView(), a.getString(R.string.terms_text)));
        dialog().dismiss();
        View v = about(a);
        for (String t : new String[]{"🔁", "SoundLoop", "Version 1.0",
                "Record short clips and play them in a loop.", "contact@example.com"})
            assertTrue(t, shows(v, t));
        // With both Cfg numbers empty (the @After default), neither payment button appears.
        assertFalse(shows(v, "Swish"));
        assertFalse(shows(v, "Vipps"));
    }

    @Test
    public void swishOpensTheAppOrToasts() {
        Cfg.swish = "070-123 45 67";
        MainActivity a = settings();
        // The first tap comes before the app is installed, so Pay returns the not-installed result
        // and About shows its toast. After install, the same tap starts an activity instead.
        tap(about(a), "Swish");
        assertEquals("That app is not installed.", ShadowToast.getTextOfLatestToast());
        install(Pay.SWISH_PKG);
        tap(about(a), "Swish");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("se.bankgirot.swish", i.getPackage());
        // The data carries the typed number normalised to international digits, and the app name
        // as the message.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=SoundLoop", i.getDataString());
    }

    @Test
    public void vippsCopiesTheNumberAndLaunches() {
        Cfg.vipps = "070 123 45 67";
        install("no.dnb.vipps");
        MainActivity a = settings();
        tap(about(a), "Vipps");
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The Vipps flow puts the normalised number, with a leading plus, on the clipboard before
        // it launches the app.
        assertEquals("+46701234567", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("no.dnb.vipps", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void numberAndMessageRules() {
        // A leading 0, 0046 or +46 all normalise to the same 46-prefixed digits with separators
        // dropped, and too short a number gives "" in both forms. cleanMessage trims, drops <, >
        // and #, and caps the message at 50 characters. swishUrl gives "" for an unusable number.
        assertEquals("46701234567", Pay.swishNumber("0701234567"));
        assertEquals("46701234567", Pay.swishNumber("+46 70-123 45 67"));
        assertEquals("46701234567", Pay.swishNumber("0046701234567"));
        assertEquals("", Pay.swishNumber("070123"));
        assertEquals("", Pay.vippsNumber("070123"));
        assertEquals("+46701234567", Pay.vippsNumber("0701234567"));
        assertEquals("Hi there, ok!", Pay.cleanMessage("  Hi <there>, ok! "));
        assertEquals("a".repeat(50), Pay.cleanMessage("#" + "a".repeat(60)));
        assertEquals("", Pay.swishUrl("12", "x"));
    }
}
