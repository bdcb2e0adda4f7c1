package uk.co.braratra.android.library.dagger;

import dagger.Module;
import dagger.Provides;

import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;
import nz.co.braranex.android.daggerdrawer.app.JDDReleaseActivityContainer;
import nz.co.braranex.android.daggerdrawer.qualifiers.InjectActivityContainer;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplicationModel;

/**
 * UI-layer bindings, built on top of the core module's application model.
 */
@Module(complete = false, library = true)
public class SDIUiCoreModule {

    @Provides @InjectActivityContainer JDDActivityContainer provideActivityContainer() {
        return new JDDReleaseActivityContainer();
    }

    /**
     * Requires the application model to be an SDIUiApplicationModel; any other subclass throws
     * ClassCastException here.
     */
    @Provides SDIUiApplicationModel provideUiApplicationModel(SDIApplicationModel applicationModel) {
        return (SDIUiApplicationModel)applicationModel;
    }
}
