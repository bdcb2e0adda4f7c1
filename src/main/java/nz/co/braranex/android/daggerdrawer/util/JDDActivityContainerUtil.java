package nz.co.braranex.android.daggerdrawer.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nz.co.braranex.android.daggerdrawer.R;
import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;
import nz.co.braranex.android.dynamic.JDHDynamicModule;
import nz.co.braranex.android.dynamic.JDHDynamicModuleProvider;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAPrintDatabaseTableUtil;
import nz.co.meldavia.android.util.JSATimeUtil;
import nz.co.meldavia.android.util.JSAUnitTestUtil;

/**
 * Utility class for adding pre-built actions and information to a {@link JDDActivityContainer}.
 *
 */
public class JDDActivityContainerUtil {

    /**
     * The tag is the container's class name, so log lines from this utility appear under that
     * name.
     */
    private static final String TAG = JDDActivityContainer.class.getSimpleName();

    /**
     * Maps the display density bucket to its resource qualifier name; any density without a case
     * here, including intermediate values, reports as unknown.
     */
    private static String getDensityName(DisplayMetrics displayMetrics) {
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_TV:
                return "tvdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";
            default:
                return "unknown";
        }
    }

    /**
     * Gets the {@link FragmentInfo} for a {@link FragmentActivity}.
     *
     * @param fragmentActivity the current fragment activity
     * @return the fragment information
     */
    @Nullable
    private static FragmentInfo getSupportFragmentInfo(@NonNull FragmentActivity fragmentActivity) {
        try {
            Class fragmentManagerClass;
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            fragmentManagerClass = fragmentManager.getClass();
            // Reads the private mAdded and mActive fields by reflection, so it depends on those
            // field names existing on the runtime class of the support fragment manager.
            Field mAdded = fragmentManagerClass.getDeclaredField("mAdded");
            mAdded.setAccessible(true);
            Field mActive = fragmentManagerClass.getDeclaredField("mActive");
            mActive.setAccessible(true);
            ArrayList addedFragments = (ArrayList) mAdded.get(fragmentManager);
            ArrayList activeFragments = (ArrayList) mActive.get(fragmentManager);

            // A null list is treated as empty so the info still builds with no fragments listed.
            addedFragments = addedFragments == null ? new ArrayList<Fragment>() : addedFragments;
            activeFragments = activeFragments == null ? new ArrayList<Fragment>() : activeFragments;
            return FragmentInfo.fromSupportFragments(addedFragments, activeFragments);
        } catch (IllegalAccessException iae) {
            Log.e(TAG, "error retrieving fragment manager info", iae);
        } catch (NoSuchFieldException nsf) {
            Log.e(TAG, "error retrieving fragment manager info", nsf);
        }
        return null;
    }

    /**
     * Gets the {@link FragmentInfo} for an {@link Activity}, using the support fragments of a
     * {@link FragmentActivity} and the framework fragments otherwise.
     *
     * @return the fragment information
     */
    @Nullable
    private static FragmentInfo getFragmentInfo(@NonNull Activity activity) {
        // Support fragments take precedence; a FragmentActivity never reports its framework
        // fragments here.
        if (activity instanceof FragmentActivity) {
            // retrieve the compatibility fragment information
            return getSupportFragmentInfo((FragmentActivity) activity);
        }

        // The framework fragment manager does not exist before Honeycomb, so older devices get
        // null.
        if (!JSADeviceUtil.isHoneycombOrLater()) {
            // only runs on honeycomb and above
            return null;
        }

        try {
            Class fragmentManagerClass;
            android.app.FragmentManager fragmentManager = activity.getFragmentManager();
            fragmentManagerClass = fragmentManager.getClass();
            // Same reflective lookup as the support path, against the framework fragment manager's
            // private fields.
            Field mAdded = fragmentManagerClass.getDeclaredField("mAdded");
            mAdded.setAccessible(true);
            Field mActive = fragmentManagerClass.getDeclaredField("mActive");
            mActive.setAccessible(true);
            ArrayList addedFragments = (ArrayList) mAdded.get(fragmentManager);
            ArrayList activeFragments = (ArrayList) mActive.get(fragmentManager);

            addedFragments = addedFragments == null ? new ArrayList<android.app.Fragment>() : addedFragments;
            activeFragments = activeFragments == null ? new ArrayList<android.app.Fragment>() : activeFragments;
            return FragmentInfo.fromFragments(addedFragments, activeFragments);
        } catch (IllegalAccessException iae) {
            Log.e(TAG, "error retrieving fragment manager info", iae);
        } catch (NoSuchFieldException nsf) {
            Log.e(TAG, "error retrieving fragment manager info", nsf);
        }
        return null;
    }

    /**
     * Adds basic information about the current {@link Activity}.
     * This includes the current class and fragment information.
     *
     * @param activity  the current activity
     * @param container the container to add items to
     * @return the handle to refresh the information
     */
    @NonNull
    public static OnDrawerOpenedUpdateHandle addActivityInformation(@NonNull final Activity activity,
                                                                    @NonNull JDDActivityContainer container) {
        // activity info
        String activityInformation = activity.getString(R.string.daggerdrawer_activity_information);
        container.addItem(activityInformation,
                activity.getString(R.string.daggerdrawer_activity_information_class),
                activity.getClass().getSimpleName());

        // Both fragment rows start empty and are filled by the first run of the runnable below.
        final JDDActivityContainer.TextViewContainerItem fragmentAdded = container.addItem(activityInformation,
                activity.getString(R.string.daggerdrawer_activity_information_added_fragments), "");
        final JDDActivityContainer.TextViewContainerItem fragmentActive = container.addItem(activityInformation,
                activity.getString(R.string.daggerdrawer_activity_information_active_fragments), "");

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FragmentInfo fragmentInfo = getFragmentInfo(activity);
                fragmentAdded.setValue(fragmentInfo != null ?
                        JSAArrayUtil.joinCollection(fragmentInfo.added, ", ") : "");
                // Reserves two lines per fragment name; for example three added fragments set six
                // lines, and no info sets zero.
                fragmentAdded.setLines(fragmentInfo != null ? fragmentInfo.added.size() * 2 : 0);
                fragmentActive.setValue(fragmentInfo != null ?
                        JSAArrayUtil.joinCollection(fragmentInfo.active, ", ") : "");
                fragmentActive.setLines(fragmentInfo != null ? fragmentInfo.active.size() * 2 : 0);
            }
        };
        // Fills the rows once now; the returned handle reruns the same lookup on each refresh.
        runnable.run();
        return new OnDrawerOpenedUpdateHandle() {
            @Override
            public void refresh() {
                runnable.run();
            }
        };
    }

    /**
     * Adds basic build information.
     *
     * @param context   the current application context
     * @param container the container to add items to
     */
    public static void addBuildInformation(@NonNull Context context,
                                           @NonNull JDDActivityContainer container) {
        String buildInformation = context.getString(R.string.daggerdrawer_build_information);
        // retrieving build config values
        try {
            // Loads BuildConfig from the application's package name, so it is found only when that
            // class sits in the package reported by the context.
            final Class buildConfigClazz = Class.forName(context.getPackageName() + ".BuildConfig");
            // Each field is read as a static value; if one is missing, the exception skips it and
            // every later field, while rows added earlier stay.
            container.addItem(buildInformation,
                    context.getString(R.string.daggerdrawer_build_information_build_type),
                    String.valueOf(buildConfigClazz.getDeclaredField("BUILD_TYPE").get(null)));
            container.addItem(buildInformation,
                    context.getString(R.string.daggerdrawer_build_information_build_flavour),
                    String.valueOf(buildConfigClazz.getDeclaredField("FLAVOR").get(null)));
            container.addItem(buildInformation,
                    context.getString(R.string.daggerdrawer_build_information_version_name),
                    String.valueOf(buildConfigClazz.getDeclaredField("VERSION_NAME").get(null)));
            container.addItem(buildInformation,
                    context.getString(R.string.daggerdrawer_build_information_version_code),
                    String.valueOf(buildConfigClazz.getDeclaredField("VERSION_CODE").get(null)));
        } catch (ClassNotFoundException cne) {
            // could not find build config
        } catch (NoSuchFieldException nse) {
            // could not find build config field
        } catch (IllegalAccessException iae) {
            // could not access the build config field
        }
    }

    /**
     * Adds information about the layout inflation time.
     *
     * @param context   context the current application context
     * @param container the container to add items to
     * @param duration the duration taken to inflate the main content
     */
    public static void addLayoutInformation(@NonNull Context context,
                                            @NonNull JDDActivityContainer container,
                                            long duration) {
        container.addItem(context.getString(R.string.daggerdrawer_layout_information),
                context.getString(R.string.daggerdrawer_layout_information_inflation_time),
                JSATimeUtil.formatDuration(duration, true));
    }

    /**
     * Adds all the registered {@link JDHDynamicModule}'s to spinners. This will create
     * one spinner per type. Multiple modules can be added to the same spinner.
     *
     * @param context   the current application context
     * @param container the container to add items to
     * @param provider  the {@link JDHDynamicModuleProvider} containing all the modules
     */
    public static void addDynamicModules(@NonNull Context context,
                                         @NonNull JDDActivityContainer container,
                                         @NonNull JDHDynamicModuleProvider provider) {
        // check for dynamic modules
        Map<Class<?>, DynamicSpinner> classSpinners = new LinkedHashMap<>();
        // One spinner is kept per module class; the linked map keeps them in the order their
        // classes first appear among the modules.
        for (final JDHDynamicModule module : provider.getModules()) {
            // get the existing or create a new one
            final Class<?> moduleClass = module.getModuleClass();
            DynamicSpinner spinner = classSpinners.get(moduleClass);
            spinner = spinner == null ?
                    new DynamicSpinner(context, container, provider, moduleClass) :
                    spinner;

            // add to a map and the spinner itself
            classSpinners.put(moduleClass, spinner);
            spinner.addModule(module);
        }
    }

    /**
     * Adds application utils items, such as clearing the application data.
     *
     * @param activity  the current activity
     * @param container the container to add items to
     */
    public static void addApplicationUtils(@NonNull final Activity activity,
                                           @NonNull JDDActivityContainer container) {
        container.addActionItem(activity.getString(R.string.daggerdrawer_application_utils),
                activity.getString(R.string.daggerdrawer_application_utils_clear_application_data),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSAUnitTestUtil.clearApplicationData(activity);
                    }
                });
    }

    /**
     * Adds basic information about the device.
     *
     * @param context   the current application context
     * @param container the container to add items to
     */
    public static void addDeviceInformation(@NonNull Context context,
                                            @NonNull JDDActivityContainer container) {
        String deviceInformation = context.getString(R.string.daggerdrawer_device_information);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        container.addItem(deviceInformation,
                context.getString(R.string.daggerdrawer_device_information_make),
                Build.MANUFACTURER);
        container.addItem(deviceInformation,
                context.getString(R.string.daggerdrawer_device_information_model),
                Build.MODEL);
        // Shown as height by width in pixels, for example 1920x1080.
        container.addItem(deviceInformation,
                context.getString(R.string.daggerdrawer_device_information_resolution),
                displayMetrics.heightPixels + "x" + displayMetrics.widthPixels);
        container.addItem(deviceInformation,
                context.getString(R.string.daggerdrawer_device_information_density),
                displayMetrics.densityDpi + "dpi (" + getDensityName(displayMetrics) + ")");
        container.addItem(deviceInformation,
                context.getString(R.string.daggerdrawer_device_information_release),
                Build.VERSION.RELEASE);
        // Reuses the release label for the API level, so two rows carry the same label.
        container.addItem(deviceInformation,
                context.getString(R.string.daggerdrawer_device_information_release),
                Integer.toString(Build.VERSION.SDK_INT));
    }

    /**
     * Adds basic memory information to the container.
     *
     * @param context   the current application context
     * @param container the container to add items to
     */
    public static void addMemoryInformation(@NonNull Context context,
                                            @NonNull JDDActivityContainer container) {
        final String memoryInformation = context.getString(R.string.daggerdrawer_memory_information);

        // heap usage, refreshed periodically by a ticker
        final JDDActivityContainer.TextViewContainerItem heapItem = container.addItem(memoryInformation,
                context.getString(R.string.daggerdrawer_memory_information_heap),
                JSAFileUtil.formatSize(Runtime.getRuntime().totalMemory() -
                        Runtime.getRuntime().freeMemory()));

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        container.addItem(memoryInformation,
                context.getString(R.string.daggerdrawer_memory_information_heap_recommended),
                activityManager.getMemoryClass() + " MB");

        container.addItem(memoryInformation,
                context.getString(R.string.daggerdrawer_memory_information_heap_max),
                JSAFileUtil.formatSize(Runtime.getRuntime().maxMemory()));

        // Refreshes the heap figure every 10000 milliseconds, that is every ten seconds.
        final JSATickerRunnable runnable = new JSATickerRunnable.SimpleTicker(10000L, new JSATickerRunnable.OnTickListener() {
            @Override
            public void onTick() {
                heapItem.setValue(JSAFileUtil.formatSize(Runtime.getRuntime().totalMemory() -
                        Runtime.getRuntime().freeMemory()));
            }
        });
        // Stops the ticker when the container is destroyed so it no longer updates the item.
        container.addLifecycleCallbacks(new JDDActivityContainer.ActivityContainerLifecycleCallbacks() {
            @Override
            public void onDestroy() {
                // stop the ticker
                runnable.stop();
            }
        });
        // Started only after the stop callback is registered.
        runnable.start();
    }

    /**
     * Adds basic database utilities, such as printing a database table and emailing the
     * application information.
     *
     * @param context   the current application context
     * @param container the container to add items to
     */
    public static void addDatabaseUtils(@NonNull final Context context,
                                        @NonNull JDDActivityContainer container) {
        String databaseUtils = context.getString(R.string.daggerdrawer_database_utils);
        container.addActionItem(databaseUtils,
                context.getString(R.string.JSAActivity_email_application_info_bundle),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSAApplicationUtil.emailApplicationInfo(context);
                    }
                });

        container.addActionItem(databaseUtils,
                context.getString(R.string.JSAActivity_print_database_table),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the first registered database helper is used; when there is none, a
                        // toast is shown in place of the dialog.
                        List<SQLiteOpenHelper> databaseHelpers = JSAApplicationUtil.getDatabaseHelpers((Application) context.getApplicationContext());
                        SQLiteDatabase databaseHelper = databaseHelpers.size() != 0 ? databaseHelpers.get(0).getReadableDatabase() : null;
                        if (databaseHelper != null) {
                            JSAPrintDatabaseTableUtil.createDialog(context, databaseHelper).show();
                        } else {
                            Toast.makeText(context, R.string.JSAPrintDatabaseTableDialog_application_database_not_found, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Simple container for {@link android.support.v4.app.Fragment} and {@link android.app.Fragment}
     * information.
     */
    private static final class FragmentInfo {
        private final List<String> added;
        private final List<String> active;

        private FragmentInfo() {
            added = new ArrayList<>();
            active = new ArrayList<>();
        }

        /**
         * Generates a new {@link FragmentInfo} using {@link android.support.v4.app.Fragment}.
         *
         * @param addedFragments  a list of added fragments
         * @param activeFragments a list of active fragments
         * @return a new instance of {@link FragmentInfo}
         */
        public static FragmentInfo fromSupportFragments(@NonNull final ArrayList<Fragment> addedFragments,
                                                        @NonNull final ArrayList<Fragment> activeFragments) {
            FragmentInfo fragmentInfo = new FragmentInfo();
            fragmentInfo.added.addAll(JSAArrayUtil.mapCollection(addedFragments, new JSAArrayUtil.MapFunction<Fragment, String>() {
                @Nullable
                @Override
                public String apply(@Nullable Fragment input) {
                    return input == null ? null : input.getClass().getSimpleName();
                }
            }));
            fragmentInfo.active.addAll(JSAArrayUtil.mapCollection(activeFragments, new JSAArrayUtil.MapFunction<Fragment, String>() {
                @Nullable
                @Override
                public String apply(@Nullable Fragment input) {
                    // Fragments already listed as added are mapped to null, so the active list
                    // holds only fragments that are active but not added.
                    return input == null || addedFragments.contains(input) ? null :
                            input.getClass().getSimpleName();
                }
            }));
            return fragmentInfo;
        }

        /**
         * Generates a new {@link FragmentInfo} using {@link android.app.Fragment}.
         *
         * @param addedFragments  a list of added fragments
         * @param activeFragments a list of active fragments
         * @return a new instance of {@link FragmentInfo}
         */

        public static FragmentInfo fromFragments(@NonNull final ArrayList<android.app.Fragment> addedFragments,
                                                 @NonNull final ArrayList<android.app.Fragment> activeFragments) {
            FragmentInfo fragmentInfo = new FragmentInfo();
            fragmentInfo.added.addAll(JSAArrayUtil.mapCollection(addedFragments, new JSAArrayUtil.MapFunction<android.app.Fragment, String>() {
                @Nullable
                @Override
                public String apply(@Nullable android.app.Fragment input) {
                    return input == null ? null : input.getClass().getSimpleName();
                }
            }));
            fragmentInfo.active.addAll(JSAArrayUtil.mapCollection(activeFragments, new JSAArrayUtil.MapFunction<android.app.Fragment, String>() {
                @Nullable
                @Override
                public String apply(@Nullable android.app.Fragment input) {
                    // Same rule as the support variant: added fragments are left out of the active
                    // list.
                    return input == null || addedFragments.contains(input) ? null :
                            input.getClass().getSimpleName();
                }
            }));
            return fragmentInfo;
        }
    }

    /**
     * Contains the dynamic module items of a single module class.
     */
    private static final class DynamicSpinner {
        private final Context context;
        private final JDDActivityContainer.SpinnerContainerItem spinnerItem;
        private final List<JDHDynamicModule> modules;
        private JDHDynamicModule<?> selectedModule;

        private DynamicSpinner(@NonNull Context context,
                               @NonNull JDDActivityContainer container,
                               @NonNull final JDHDynamicModuleProvider provider,
                               @NonNull final Class<?> moduleClass) {
            this.modules = new ArrayList<>();
            this.context = context;
            // The spinner begins on whatever module the provider holds for this class; if that one
            // is not in the list, index 0 is selected.
            this.selectedModule = provider.getModule(moduleClass);
            // Starts with an empty list at position 0; refreshSpinner fills it straight after.
            this.spinnerItem = container.addSpinnerItem(context.getString(R.string.daggerdrawer_dynamic_modules),
                    moduleClass.getSimpleName(),
                    new ArrayList(),
                    0,
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Position 0 is the none entry, so the provider's active module for
                            // this class is cleared.
                            if (i == 0) {
                                // selected index is 0, therefore its none
                                selectedModule = null;
                                provider.setActiveModule(moduleClass, null);
                            } else {
                                // accessing the module is 1 location before as 'none' is 0
                                JDHDynamicModule module = modules.get(i - 1);
                                provider.setActiveModule(moduleClass, module);
                                selectedModule = module;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
            refreshSpinner();
        }

        /**
         * Refresh the spinners list and select the current item.
         */
        private void refreshSpinner() {
            List<String> items = new ArrayList<>();
            // The none entry always sits at index 0, which moves every module one place down in
            // the spinner.
            items.add(0, context.getString(R.string.daggerdrawer_dynamic_modules_none));
            for (JDHDynamicModule module : modules) {
                items.add(module.getName());
            }
            int index = modules.indexOf(selectedModule);
            // A selected module not found in the list, or none selected, falls back to the none
            // entry at 0.
            spinnerItem.setItems(items, index == -1 ? 0 : index + 1);
        }

        /**
         * Adds an additional module to the spinner.
         *
         * @param module the new module to add
         */
        private void addModule(@NonNull JDHDynamicModule module) {
            // Each added module rebuilds the whole item list so the current selection stays in
            // sync.
            modules.add(module);
            refreshSpinner();
        }
    }

    /**
     * Provides a custom callback whenever the {@link JDDActivityContainer} opens.
     */
    public interface OnDrawerOpenedUpdateHandle {
        /**
         * Refreshes the information.
         */
        void refresh();
    }
}
