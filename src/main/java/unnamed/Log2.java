package unnamed;

import android.util.Log;

/**
 * Failure and logging helpers in the style of Kotlin's check/require/error. The throwing members
 * return void so that callers write {@code Log2.x(...); return ...;}; the log members never throw.
 */
public final class Log2 {
    public static final String TAG = "jservice";

    private Log2() {
    }

    /** Kotlin check()/error(): throws IllegalStateException with the message unchanged. */
    public static void illegalState(String msg) {
        throw new IllegalStateException(msg);
    }

    /** Kotlin require(): throws IllegalArgumentException with the message unchanged. */
    public static void requireFailed(String msg) {
        throw new IllegalArgumentException(msg);
    }

    /** Index check failure, e.g. "toIndex (5) is greater than size (3).". */
    public static void indexFailed(String before, int index, String between, int bound, String after) {
        throw new IndexOutOfBoundsException(before + index + between + bound + after);
    }

    /**
     * Throws an IOException (an HTTP/2 protocol error) without declaring it, since the callers
     * declare nothing.
     */
    public static void protocolFailed(String msg) {
        Log2.<RuntimeException>sneakyThrow(new java.io.IOException(msg));
    }

    /** Marks a branch that cannot be reached. */
    public static void unreachable() {
        throw new IllegalStateException("Unreachable code was reached.");
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
