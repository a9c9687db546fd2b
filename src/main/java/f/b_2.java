package f;

import android.os.Build;
import android.os.Trace;

/**
 * Tracing through android.os.Trace.
 */
public final class b_2 {

    /**
     * Whether tracing is enabled (never before API 29, which added Trace.isEnabled).
     */
    public static boolean d() {
        return Build.VERSION.SDK_INT >= 29 && Trace.isEnabled();
    }

    /**
     * Begins a section named sectionName.
     */
    public static void a(String sectionName) {
        Trace.beginSection(sectionName);
    }

    /**
     * Ends the section begun last.
     */
    public static void b() {
        Trace.endSection();
    }
}
