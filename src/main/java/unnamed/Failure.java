/*
 * Wraps a non-null throwable as a serializable value. Two Failures are equal when
 * Objects2.areEqual matches their causes, and the hash code is the cause's hash code.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable cause;

    public Failure(Throwable cause) {
        if (cause == null) throw new NullPointerException();
        this.cause = cause;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof Failure && Objects2.areEqual(cause, ((Failure) other).cause);
    }

    @Override
    public final int hashCode() {
        return cause.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + cause + ")";
    }
}
