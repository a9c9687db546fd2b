/*
 * Robolectric test that runs AppInitializer on hand-built meta-data Bundles. A chain where Second
 * depends on First must run First, then Second, each exactly once across two discovery calls. A
 * two-class cycle must fail with a StartupException whose innermost cause reports the cycle.
 */
package androidx.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import app.ids.CounterIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppInitializer runs the initializers named in the provider's metadata, dependencies first, and refuses a cycle. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Static so that initializers created by reflection can record their create calls; it outlives
     * each test, so it is cleared before use.
     */
    static final List<String> RUN = new ArrayList<>();

    public static class First implements Initializer {
        public List dependencies() { return Collections.emptyList(); }
        public Object create(Context context) { RUN.add("First"); return "first"; }
    }

    public static class Second implements Initializer {
        public List dependencies() { return Collections.singletonList(First.class); }
        public Object create(Context context) { RUN.add("Second"); return "second"; }
    }

    public static class Loop1 implements Initializer {
        public List dependencies() { return Collections.singletonList(Loop2.class); }
        public Object create(Context context) { return null; }
    }

    public static class Loop2 implements Initializer {
        public List dependencies() { return Collections.singletonList(Loop1.class); }
        public Object create(Context context) { return null; }
    }

    @Test
    public void runsDependencyFirstOnceAndRefusesCycle() {
        Context context = RuntimeEnvironment.getApplication();
        String marker = context.getString(CounterIds.androidxStartup);
        Bundle metadata = new Bundle();
        metadata.putString(Second.class.getName(), marker);
        // Its value is not the marker, so discovery ignores this key.
        metadata.putString("other.meta", "ignored");
        RUN.clear();
        // A new instance instead of getInstance starts with an empty cache that the shared
        // instance cannot affect.
        AppInitializer startup = new AppInitializer(context);
        startup.discoverAndInitialize(metadata);
        // The second call finds Second and First already cached, so RUN stays [First, Second].
        startup.discoverAndInitialize(metadata);
        assertEquals("[First, Second]", RUN.toString());

        Bundle cycle = new Bundle();
        cycle.putString(Loop1.class.getName(), marker);
        try {
            // Another fresh instance, so the Loop classes do not meet the earlier cache.
            new AppInitializer(context).discoverAndInitialize(cycle);
            fail("cycle accepted");
        } catch (StartupException expected) {
            Throwable cause = expected;
            // The cycle's IllegalStateException is wrapped once at Loop2 and again at Loop1, so
            // the test walks to the innermost cause to find the message.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage(), cause.getMessage().contains("Cycle detected"));
        }
    }
}
