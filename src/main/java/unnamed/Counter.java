package unnamed;

/** A mutable int captured by lambdas (Kotlin Ref.IntRef). */
public final class Counter {
    public int value;

    public Counter() {
    }
}
