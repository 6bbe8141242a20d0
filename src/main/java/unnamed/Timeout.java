package unnamed;

/**
 * Deadline and timeout settings of a source or sink. Blocking waits are bracketed by enter()
 * and exit(); they do no timing themselves, since the socket timeouts bound every wait.
 */
public class Timeout {
    /** Shared timeout with neither deadline nor timeout. */
    public static final Timeout NONE = new Timeout();

    public long timeoutNanos;
    public long deadlineNanoTime;

    public Timeout() {
    }

    /** Clears the deadline. */
    public void resetDeadline() {
        this.deadlineNanoTime = 0L;
    }

    /** Clears the timeout. */
    public void resetTimeout() {
        this.timeoutNanos = 0L;
    }

    /** Called before a blocking wait. */
    public void enter() {
    }

    /** Called after a blocking wait, on every path. */
    public void exit() {
    }
}
