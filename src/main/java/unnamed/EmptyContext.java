/*
 * A single shared context with no elements, whose fold hands back the initial accumulator, so a
 * COUNT fold yields its starting zero.
 */
package unnamed;

/**
 * The context with no elements.
 */
public final class EmptyContext implements ExecutionContext {
    public static final EmptyContext INSTANCE = new EmptyContext();

    private EmptyContext() {
    }

    @Override
    public final Object fold(Object initial, BinaryFunction operation) {
        return initial;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
