package e;

/**
 * The string resource whose value marks an initializer in the provider's metadata.
 */
public final class b_2 {

    public static int a = app.ids.CounterIds.counterId;
}
