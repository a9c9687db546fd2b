package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import app.ids.c_2;

import f.b_2;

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
public final class a_2 {

    /**
     * Lock object for creating the shared instance once.
     */
    private static final Object e_3 = new Object();

    /**
     * Volatile so the double-checked read in d(Context) never sees a partly built instance.
     */
    private static volatile a_2 d = null;

    final Context c;
    final Set b;
    final Map a;

    a_2(Context context) {
        // Keeps the application context, so the shared instance does not hold on to the caller's
        // context.
        this.c = context.getApplicationContext();
        this.b = new HashSet<>();
        this.a = new HashMap<>();
    }

    /**
     * Initializes one component after its dependencies and caches the result. "initializing" holds
     * the components on the current path of dependencies; meeting one of them again means a cycle.
     */
    private Object c(Class component, Set initializing) {
        Object result;
        boolean isTracingEnabled = b_2.d();
        try {
            if (isTracingEnabled) {
                b_2.a(component.getSimpleName());
            }
            if (initializing.contains(component)) {
                String message = String.format(
                        "Cannot initialize %s. Cycle detected.", component.getName()
                );
                throw new IllegalStateException(message);
            }

            // Each component is created at most once per instance; later requests get the cached
            // result.
            if (!a.containsKey(component)) {
                initializing.add(component);
                try {
                    Constructor constructor = component.getDeclaredConstructor();
                    e.a_2 initializer = (e.a_2) constructor.newInstance();
                    List dependencies = initializer.a();
                    if (!dependencies.isEmpty()) {
                        for (Object clazz : dependencies) {
                            // Dependencies run before this component's b(c), depth first.
                            if (!a.containsKey(clazz)) {
                                c((Class) clazz, initializing);
                            }
                        }
                    }

                    result = initializer.b(c);
                    // Taken off the path only after success, and cached only then.
                    initializing.remove(component);
                    a.put(component, result);
                }
                catch (Throwable throwable) {
                    // Every failure, including one already wrapped by a dependency, is wrapped
                    // again at each level.
                    throw new c_2(throwable);
                }
            } else {
                result = a.get(component);
            }

            return result;


        } finally {
            b_2.b();
        }
    }

    /**
     * @param context A context to initialize App Startup library with
     * @return The shared instance
     */
    public static a_2 d(Context context) {
        // Double-checked locking: the lock is taken only while no instance exists.
        if (d == null) {
            synchronized (e_3) {
                if (d == null) {
                    d = new a_2(context);
                }
            }
        }
        return d;
    }

    /**
     * Discovers initializers within an application.
     */
    void a() {
        try {
            b_2.a("Startup");
            ComponentName provider = new ComponentName(
                    c.getPackageName(), InitializationProvider.class.getName()
            );
            ProviderInfo providerInfo = c.getPackageManager()
                    .getProviderInfo(
                            provider, PackageManager.GET_META_DATA
                    );
            Bundle metadata = providerInfo.metaData;
            // Null metadata means no initializers are found.
            b(metadata);

        } catch (PackageManager.NameNotFoundException exception) {
            throw new c_2(exception);
        } finally {
            b_2.b();
        }
    }

    void b(Bundle metadata) {
        String startupMstadataValue = c.getString(e.b_2.a);
        if (metadata != null) {

            try {
                Set initializing = new HashSet<>();
                for (String key : metadata.keySet()) {
                    // Only keys whose value equals this string resource are read as class names;
                    // any other metadata is ignored.
                    if (startupMstadataValue.equals(metadata.getString(key, null))) {
                        Class clazz =
                                Class.forName(key);
                        // validation
                        if (e.a_2.class.isAssignableFrom(clazz)) {
                            b.add(clazz);
                        }
                    }
                }

                // Set b grows across calls; components already cached are not run again.
                for (Object component : b) {
                    c((Class) component, initializing);
                }

            } catch (ClassNotFoundException exception) {
                throw new c_2(exception);
            }

        }
    }
}
