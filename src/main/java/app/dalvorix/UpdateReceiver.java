/*
 * Acts only on the broadcast that this app's package was replaced. It sets UpdateCheck.SMALL_ICON,
 * then runs UpdateCheck.afterReplaced.
 */
package app.dalvorix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Runs the post-update step once the app package was replaced. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        if (intent == null
                || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            return;
        }
        // Set before afterReplaced runs.
        UpdateCheck.SMALL_ICON = R.drawable.ic_refresh;
        UpdateCheck.afterReplaced(c);
    }
}
