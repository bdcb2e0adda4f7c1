/*
 * An immutable pairing of a display name, a module class and one module object of that class; the
 * type parameter ties getModule's result to getModuleClass. Equality is by instance, because
 * equals is not overridden.
 */
package nz.co.braranex.android.dynamic;

import android.support.annotation.NonNull;

/**
 * A named module that can be swapped in while the application runs: of all the modules that
 * share a module class, the {@link JDHDynamicModuleProvider} holds at most one as active.
 *
 * @param <T> the module class
 */
public class JDHDynamicModule<T> {
    private final String name;
    private final Class<T> moduleClass;
    private final T module;

    public JDHDynamicModule(@NonNull String name, @NonNull Class<T> moduleClass, @NonNull T module) {
        this.name = name;
        this.moduleClass = moduleClass;
        this.module = module;
    }

    /**
     * @return the name shown for this module
     */
    @NonNull
    public String getName() {
        return name;
    }

    /**
     * @return the class this module is one choice of
     */
    @NonNull
    public Class<T> getModuleClass() {
        return moduleClass;
    }

    /**
     * @return the module itself
     */
    @NonNull
    public T getModule() {
        return module;
    }
}
