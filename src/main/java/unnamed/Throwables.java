package unnamed;

/** Throwable helpers (Kotlin ExceptionsKt). */
public final class Throwables {
    private Throwables() {
    }

    /** Adds s to t's suppressed exceptions, unless they are the same throwable. */
    public static void addSuppressed(Throwable t, Throwable s) {
        if (t != s) {
            t.addSuppressed(s);
        }
    }
}
