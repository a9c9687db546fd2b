package androidx.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import app.ids.c_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** a_2 runs the initializers named in the provider's metadata, dependencies first, and refuses a cycle. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    static final List<String> RUN = new ArrayList<>();

    public static class First implements e.a_2 {
        public List a() { return Collections.emptyList(); }
        public Object b(Context context) { RUN.add("First"); return "first"; }
    }

    public static class Second implements e.a_2 {
        public List a() { return Collections.singletonList(First.class); }
        public Object b(Context context) { RUN.add("Second"); return "second"; }
    }

    public static class Loop1 implements e.a_2 {
        public List a() { return Collections.singletonList(Loop2.class); }
        public Object b(Context context) { return null; }
    }

    public static class Loop2 implements e.a_2 {
        public List a() { return Collections.singletonList(Loop1.class); }
        public Object b(Context context) { return null; }
    }

    @Test
    public void runsDependencyFirstOnceAndRefusesCycle() {
        Context context = RuntimeEnvironment.getApplication();
        String marker = context.getString(e.b_2.a);
        Bundle metadata = new Bundle();
        metadata.putString(Second.class.getName(), marker);
        metadata.putString("other.meta", "ignored");
        RUN.clear();
        a_2 startup = new a_2(context);
        startup.b(metadata);
        startup.b(metadata);
        assertEquals("[First, Second]", RUN.toString());

        Bundle cycle = new Bundle();
        cycle.putString(Loop1.class.getName(), marker);
        try {
            new a_2(context).b(cycle);
            fail("cycle accepted");
        } catch (c_2 expected) {
            Throwable cause = expected;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage(), cause.getMessage().contains("Cycle detected"));
        }
    }
}
