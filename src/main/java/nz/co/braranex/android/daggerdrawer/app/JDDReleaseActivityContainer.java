/*
 * Uses the layout as the whole content view and returns the framework content frame that holds it.
 * It still sets the activity, so JDDActivity.register works and destroy callbacks run, while
 * drawerItems stays null.
 */
package nz.co.braranex.android.daggerdrawer.app;

import android.app.Activity;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

/**
 * The {@link JDDActivityContainer} of release builds: the content fills the activity and there is no
 * drawer, so items added are kept but never shown.
 *
 */
public class JDDReleaseActivityContainer extends JDDActivityContainer {

    @Override
    public ViewGroup inflateContent(@NonNull Activity activity, @LayoutRes int layoutId) {
        this.activity = activity;
        activity.setContentView(layoutId);
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }
}
