package app.soundloop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs the update check's post-update step after this app has been replaced by a new version.
 */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The post-update step only runs for the replaced-package action, and a null intent is
        // ignored.
        if (intent != null
                && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // This is set before afterReplaced runs, because the receiver may start in a process
            // where nothing has set it yet.
            UpdateCheck.SMALL_ICON = R.drawable.ic_note;
            UpdateCheck.afterReplaced(ctx);
        }
    }
}
