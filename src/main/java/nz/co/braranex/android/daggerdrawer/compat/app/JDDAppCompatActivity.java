/*
 * Activity that gets an injected, qualified provider of an activity container. It resolves the
 * container once in onCreate and registers it with JDDActivity on the first onStart. The injected
 * field must already be set when onCreate reads it.
 */
package nz.co.braranex.android.daggerdrawer.compat.app;

import android.os.Bundle;
import android.support.annotation.NonNull;

import javax.inject.Inject;
import javax.inject.Provider;

import nz.co.braranex.android.compat.ui.JDHDaggerAppCompatActivity;
import nz.co.braranex.android.daggerdrawer.app.JDDActivity;
import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;
import nz.co.braranex.android.daggerdrawer.qualifiers.InjectActivityContainer;

/**
 * An extended {@link nz.co.braranex.android.compat.ui.JDHDaggerAppCompatActivity} which contains extra functionality.
 *
 */
public class JDDAppCompatActivity extends JDHDaggerAppCompatActivity {
    @Inject
    @InjectActivityContainer
    Provider<JDDActivityContainer> mActivityContainerProvider;
    private JDDActivityContainer activityContainer;
    private boolean containerShown;

    /**
     * Returns the current {@link JDDActivityContainer}.
     *
     * @return the current container
     */
    @NonNull
    protected JDDActivityContainer getActivityContainer() {
        // Null until onCreate has run.
        return activityContainer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the provider field is read only once the superclass has
        // finished creating the activity.
        activityContainer = mActivityContainerProvider.get();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // containerShown is never reset, so each activity instance registers its container once,
        // even across repeated stop and start cycles.
        if (containerShown) {
            return;
        }
        containerShown = true;
        JDDActivity.register(activityContainer);
    }
}
