/*
 * Runs the app's startup initializers. discoverAndInitialize reads the meta-data of this package's
 * InitializationProvider entry and keeps each key whose value equals the startup string resource
 * and whose class implements Initializer. doInitialize then builds each kept class by reflection,
 * runs its dependencies first and caches each create(Context) result in the initialized map, so a
 * class runs once per instance. A path set made once per discovery call detects cycles. Every
 * failure comes out as StartupException, and trace sections wrap the whole run and each component.
 */
package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import androidx.tracing.Trace;

import app.ids.CounterIds;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class that initializes components within an application.
 * <p>
 * Discovers initializers listed in the metadata of the InitializationProvider.
 * <p>
 * Each initializer discovered is then resolved and initialized.
 */
public final class AppInitializer {

    /**
     * Lock object for creating the shared instance once.
     */
    private static final Object lock = new Object();

    /**
     * Volatile so the double-checked read in getInstance(Context) never sees a partly built
     * instance.
     */
    private static volatile AppInitializer instance = null;

    final Context context;
    /**
     * Classes accepted from meta-data; it only grows, so a later call revisits classes found
     * earlier.
     */
    final Set discovered;
    /**
     * Maps each initializer class to what its create returned; containsKey, not a null check,
     * decides whether it ran, so a null result still counts as done.
     */
    final Map initialized;

    AppInitializer(Context context) {
        // Keeps the application context, so the shared instance does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        this.discovered = new HashSet<>();
        this.initialized = new HashMap<>();
    }

    /**
     * Initializes one component after its dependencies and caches the result. "initializing" holds
     * the components on the current path of dependencies; meeting one of them again means a cycle.
     */
    private Object doInitialize(Class component, Set initializing) {
        Object result;
        boolean isTracingEnabled = Trace.isEnabled();
        try {
            if (isTracingEnabled) {
                Trace.beginSection(component.getSimpleName());
            }
            // Checked before the cache because a class on the path is not cached yet. Example:
            // Loop1 needs Loop2, which needs Loop1; the inner call finds Loop1 on the path {Loop1,
            // Loop2} and throws.
            if (initializing.contains(component)) {
                String message = String.format(
                        "Cannot initialize %s. Cycle detected.", component.getName()
                );
                throw new IllegalStateException(message);
            }

            // Each component is created at most once per instance; later requests get the cached
            // result.
            if (!initialized.containsKey(component)) {
                initializing.add(component);
                try {
                    // Needs a no-argument constructor. A missing one, or a class that is not an
                    // Initializer, fails here or on the cast and is wrapped below; dependency
                    // classes get only this cast, no isAssignableFrom check.
                    Constructor constructor = component.getDeclaredConstructor();
                    Initializer initializer = (Initializer) constructor.newInstance();
                    // A null list throws NullPointerException at isEmpty, which also ends up as
                    // StartupException.
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Object clazz : dependencies) {
                            // Dependencies run before this component's create(context), depth
                            // first.
                            if (!initialized.containsKey(clazz)) {
                                // The same path set is passed down, so it holds the whole chain.
                                // Example: Second lists First; First is created and cached before
                                // Second.create runs, giving the order First, Second.
                                doInitialize((Class) clazz, initializing);
                            }
                        }
                    }

                    // The initializer gets the application context held by this instance, not the
                    // caller's.
                    result = initializer.create(context);
                    // Taken off the path only after success, and cached only then.
                    initializing.remove(component);
                    initialized.put(component, result);
                }
                catch (Throwable throwable) {
                    // Every failure, including one already wrapped by a dependency, is wrapped
                    // again at each level.
                    throw new StartupException(throwable);
                }
            } else {
                // Returns the cached value, which may be null.
                result = initialized.get(component);
            }

            return result;


        } finally {
            Trace.endSection();
        }
    }

    /**
     * @param context A context to initialize App Startup library with
     * @return The shared instance
     */
    public static AppInitializer getInstance(Context context) {
        // Double-checked locking: the lock is taken only while no instance exists.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // Only the first caller's context is used; later callers get the instance
                    // built from it.
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Discovers initializers within an application.
     */
    void discoverAndInitialize() {
        try {
            Trace.beginSection("Startup");
            ComponentName provider = new ComponentName(
                    context.getPackageName(), InitializationProvider.class.getName()
            );
            // Throws NameNotFoundException if the manifest declares no such provider for this
            // package.
            ProviderInfo providerInfo = context.getPackageManager()
                    .getProviderInfo(
                            provider, PackageManager.GET_META_DATA
                    );
            Bundle metadata = providerInfo.metaData;
            // Null metadata means no initializers are found.
            discoverAndInitialize(metadata);

        } catch (PackageManager.NameNotFoundException exception) {
            throw new StartupException(exception);
        } finally {
            Trace.endSection();
        }
    }

    void discoverAndInitialize(Bundle metadata) {
        // Read once per call and compared with every meta-data value.
        String startupMetadataValue = context.getString(CounterIds.androidxStartup);
        if (metadata != null) {

            try {
                // One path set for all top-level classes; successful ones leave it, so it is empty
                // between iterations.
                Set initializing = new HashSet<>();
                for (String key : metadata.keySet()) {
                    // Only keys whose value equals this string resource are read as class names;
                    // any other metadata is ignored.
                    if (startupMetadataValue.equals(metadata.getString(key, null))) {
                        // Class.forName also runs the class's static initialization; a key that
                        // names no class throws ClassNotFoundException, which is wrapped below.
                        Class clazz =
                                Class.forName(key);
                        // validation
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            // Reached only for Initializer types; other classes are dropped
                            // without error.
                            discovered.add(clazz);
                        }
                    }
                }

                // The discovered set grows across calls; components already cached are not run
                // again.
                for (Object component : discovered) {
                    // HashSet order is unspecified, so independent initializers run in no fixed
                    // order; only dependencies() imposes one.
                    doInitialize((Class) component, initializing);
                }

            } catch (ClassNotFoundException exception) {
                throw new StartupException(exception);
            }

        }
    }
}
