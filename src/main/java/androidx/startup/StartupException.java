/*
 * Unchecked wrapper that AppInitializer throws for lookup, reflection, cycle and initializer
 * failures.
 */
package androidx.startup;

/**
 * An unchecked exception wrapping the failure of a startup initializer.
 */
public final class StartupException extends RuntimeException {

    public StartupException(Throwable t) {
        super(t);
    }
}
