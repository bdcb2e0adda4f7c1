/*
 * Keeps the registered modules in a list and, separately, a map from module class to the chosen
 * module. Choices and lookups go by the class key alone: setActiveModule does not require the
 * module to be registered or to report that class.
 */
package nz.co.braranex.android.dynamic;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the registered {@link JDHDynamicModule}s and which of them is active for each module class.
 */
public class JDHDynamicModuleProvider {
    private final List<JDHDynamicModule> modules;
    private final Map<Class<?>, JDHDynamicModule> activeModules = new HashMap<>();

    public JDHDynamicModuleProvider(@NonNull JDHDynamicModule... modules) {
        // Copies the arguments into a list of its own, so later writes to a passed array are not
        // seen; getModules returns this list itself, so changes made through it are.
        this.modules = new ArrayList<>(Arrays.asList(modules));
    }

    /**
     * @return every registered module, in the order given
     */
    @NonNull
    public List<JDHDynamicModule> getModules() {
        return modules;
    }

    /**
     * @param moduleClass the module class
     * @return the active module of the class, or null when none is
     */
    @Nullable
    public JDHDynamicModule getModule(@NonNull Class<?> moduleClass) {
        return activeModules.get(moduleClass);
    }

    /**
     * Makes a module the active one of its class; null leaves the class without one.
     *
     * @param moduleClass the module class
     * @param module      the module, or null
     */
    public void setActiveModule(@NonNull Class<?> moduleClass, @Nullable JDHDynamicModule module) {
        // Storing null makes getModule return null, the same as for a class never set.
        activeModules.put(moduleClass, module);
    }
}
