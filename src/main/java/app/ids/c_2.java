package app.ids;

/**
 * An unchecked exception wrapping the failure of a startup initializer.
 */
public final class c_2 extends RuntimeException {

    public c_2(Throwable t) {
        super(t);
    }
}
