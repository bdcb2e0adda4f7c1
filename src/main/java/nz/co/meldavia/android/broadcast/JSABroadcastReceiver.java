package nz.co.meldavia.android.broadcast;

import android.content.Intent;

/**
 * Alternative to {@link android.content.BroadcastReceiver} that receives the action string along with the intent.
 */
@Deprecated
public interface JSABroadcastReceiver {

    /**
     * Event for performing an action for the specified intent.
     *
     * @param action
     *              the intent action string.
     * @param intent
     *              the broadcast intent.
     */
    void onAction(String action, Intent intent);
}
