package unnamed;

/** Holder of the reflection factory the lambdas consult when they render themselves. */
public final class ReflectionSupport {
    public static final Object factory = new Object();

    private ReflectionSupport() {
    }
}
