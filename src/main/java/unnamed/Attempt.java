package unnamed;

/**
 * The deadline of the running delay-probe attempt, shared between the probe loop and its task
 * (Kotlin Ref.LongRef). Holds System.nanoTime() values.
 */
public final class Attempt {
    public long deadline;

    public Attempt() {
    }
}
