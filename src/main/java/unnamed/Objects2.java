package unnamed;

/** Kotlin Intrinsics counterparts: null-safe equality and the lateinit failure. */
public final class Objects2 {
    private Objects2() {
    }

    /** Null-safe {@code a.equals(b)}, as Kotlin's {@code ==}. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Throws the failure of reading a lateinit property before it was set. */
    public static void throwUninitialized(String name) {
        throw new RuntimeException("lateinit property " + name + " has not been initialized");
    }
}
