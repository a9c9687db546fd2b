package e;

import android.content.Context;

import java.util.List;

/**
 * An initializer run by androidx.startup: a() lists the initializer classes it depends on,
 * b(Context) creates the component.
 */
public interface a_2 {

    List a();

    Object b(Context context);
}
