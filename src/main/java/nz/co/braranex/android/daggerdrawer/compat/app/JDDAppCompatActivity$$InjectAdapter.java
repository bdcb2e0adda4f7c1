/*
 * Lets Dagger's runtime linker create and inject JDDAppCompatActivity instances. attach must run
 * before get, newInstance or injectMembers, because it resolves the two bindings that
 * injectActivity reads, and both stay null until then. Injection fills the activity's qualified
 * container-provider field first. It then hands the same object to the superclass's members
 * binding so that inherited fields are injected too.
 */
package nz.co.braranex.android.daggerdrawer.compat.app;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

import nz.co.braranex.android.compat.ui.JDHDaggerAppCompatActivity;
import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;

/**
 * A Dagger inject adapter for {@link nz.co.braranex.android.daggerdrawer.compat.app.JDDAppCompatActivity}.
 *
 */
public final class JDDAppCompatActivity$$InjectAdapter extends Binding<JDDAppCompatActivity>
        implements MembersInjector<JDDAppCompatActivity>, Provider<JDDAppCompatActivity> {
    /**
     * Resolves the Provider<JDDActivityContainer> that carries the InjectActivityContainer
     * qualifier.
     */
    private Binding<Provider<JDDActivityContainer>> containerProviderBinding;
    private Binding<JDHDaggerAppCompatActivity> supertypeBinding;

    /**
     * Constructor which maps the binding keys to {@link JDDAppCompatActivity}.
     */
    public JDDAppCompatActivity$$InjectAdapter() {
        // The first key serves provision requests, the second serves members-injection requests,
        // and false marks the binding as not a singleton.
        super("nz.co.braranex.android.daggerdrawer.compat.app.JDDAppCompatActivity", "members/nz.co.braranex.android.daggerdrawer.compat.app.JDDAppCompatActivity", false, JDDAppCompatActivity.class);
    }

    @Override
    public JDDAppCompatActivity get() {
        return newInstance();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        containerProviderBinding = (Binding<Provider<JDDActivityContainer>>) linker.requestBinding("@nz.co.braranex.android.daggerdrawer.qualifiers.InjectActivityContainer()/javax.inject.Provider<nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer>",
                JDDAppCompatActivity.class, getClass().getClassLoader());
        // Requests only the superclass's members binding, so it injects fields and never
        // constructs anything; false allows that supertype to have no injections.
        supertypeBinding = (Binding<JDHDaggerAppCompatActivity>) linker.requestBinding("members/nz.co.braranex.android.compat.ui.JDHDaggerAppCompatActivity",
                JDDAppCompatActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void injectMembers(JDDAppCompatActivity object) {
        injectActivity(object);
    }

    /**
     * Injects the members of {@link JDDAppCompatActivity}.
     *
     * @param object the {@link JDDAppCompatActivity}
     */
    public void injectActivity(JDDAppCompatActivity object) {
        // The provider itself is stored; the container is only obtained from it later, in the
        // activity's onCreate.
        object.mActivityContainerProvider = containerProviderBinding.get();
        supertypeBinding.injectMembers(object);
    }

    /**
     * Returns a new instance of {@link JDDAppCompatActivity}
     * @return a new {@link JDDAppCompatActivity}
     */
    public JDDAppCompatActivity newInstance() {
        JDDAppCompatActivity result = new JDDAppCompatActivity();
        injectActivity(result);
        return result;
    }
}
