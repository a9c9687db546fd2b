/*
 * AppInitializer creates implementations through a no-argument constructor, and a null
 * dependencies() list fails startup.
 */
package androidx.startup;

import android.content.Context;

import java.util.List;

/**
 * An initializer run by AppInitializer: dependencies() lists the initializer classes it depends
 * on, create(Context) creates the component.
 */
public interface Initializer {

    List dependencies();

    Object create(Context context);
}
