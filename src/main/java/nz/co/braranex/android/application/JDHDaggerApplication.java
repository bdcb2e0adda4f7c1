/*
 * Builds the Dagger 1 object graph as the application is created and uses it to supply the
 * application model. onCreate creates the graph from the subclass's modules and runs its static
 * injections before calling the base onCreate, because createModel injects this object from that
 * graph and returns the injected model. Startup work follows unless a subclass turns it off. The
 * proxy settings the base class asks for are routed to the debug hooks: enabled in debug builds,
 * with no host and port 0 unless a subclass supplies them.
 */
package nz.co.braranex.android.application;

import dagger.ObjectGraph;

import javax.inject.Inject;

import nz.co.braranex.android.qualifiers.InjectApplicationModel;
import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.model.JSAModel;

/**
 * A {@link JSAApplication} that holds the Dagger {@link ObjectGraph} of the application.
 * <p>
 * On create, the graph is built from {@link #getModules()} and its static injections are made;
 * then the application itself is injected, and its model is the graph's
 * {@link InjectApplicationModel} one; then, if {@link #shouldInitialise()}, {@link #onStartup()}
 * runs once.
 * </p>
 *
 */
public abstract class JDHDaggerApplication extends JSAApplication {

    @Inject
    @InjectApplicationModel
    JSAModel mApplicationModel;

    private ObjectGraph objectGraph;

    /**
     * @return the modules the graph is built from
     */
    protected abstract Object[] getModules();

    /**
     * @return the graph of this application, once {@link #onCreate()} has built it
     */
    public ObjectGraph getObjectGraph() {
        return objectGraph;
    }

    /**
     * @return whether {@link #onStartup()} runs on create
     */
    protected boolean shouldInitialise() {
        return true;
    }

    /**
     * Runs once on create, after the application has been injected and its model loaded.
     */
    protected void onStartup() {
    }

    /**
     * @return whether this is a debug build: by default, whether the application is debuggable
     */
    public boolean isDebugBuild() {
        return isDebuggable();
    }

    /**
     * @return whether the debug settings apply, among them the server of {@link #getServerHost()}
     */
    protected boolean isDebugEnabled() {
        return isDebugBuild();
    }

    /**
     * @return the host of the debug server that connections go through, or null for none
     */
    protected String getServerHost() {
        return null;
    }

    /**
     * @return the port of the debug server that connections go through
     */
    protected int getServerPort() {
        return 0;
    }

    /**
     * Starts the service each time the action is broadcast.
     */
    protected final void registerActionService(String action,
                                               Class<? extends JSABackgroundJobIntentService> serviceClass) {
        registerServiceAction(action, serviceClass);
    }

    @Override
    public void onCreate() {
        // getObjectGraph returns null until this line has run.
        objectGraph = ObjectGraph.create(getModules());
        objectGraph.injectStatics();
        super.onCreate();
        if (shouldInitialise()) {
            onStartup();
        }
    }

    /**
     * Injects the application; the model is the graph's.
     */
    @Override
    protected JSAModel createModel() {
        // Fills this object's @Inject fields, among them mApplicationModel, from the graph. The
        // graph must already exist; it is null before onCreate builds it.
        objectGraph.inject(this);
        return mApplicationModel;
    }

    @Override
    protected boolean isProxyEnabled() {
        // Follows isDebugEnabled, so overriding either that method or isDebugBuild changes what
        // this reports.
        return isDebugEnabled();
    }

    @Override
    protected String getProxyHost() {
        return getServerHost();
    }

    @Override
    protected int getProxyPort() {
        return getServerPort();
    }
}
