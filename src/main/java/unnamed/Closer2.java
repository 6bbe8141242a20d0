package unnamed;

import java.io.Closeable;
import java.io.IOException;

/** Closing helpers for try-with-resources style code (Kotlin use/closeFinally). */
public final class Closer2 {
    private Closer2() {
    }

    /**
     * Closes c after its block ended. With no failure (cause null) a close failure propagates;
     * after a failure, a close failure is added to cause as suppressed.
     */
    public static void closeFinally(Closeable c, Throwable cause) throws IOException {
        if (c == null) {
            return;
        }
        if (cause == null) {
            c.close();
            return;
        }
        try {
            c.close();
        } catch (Throwable closeError) {
            Throwables.addSuppressed(cause, closeError);
        }
    }

    /** Closes c; a RuntimeException is rethrown and any other failure is ignored. */
    public static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ignored) {
        }
    }
}
