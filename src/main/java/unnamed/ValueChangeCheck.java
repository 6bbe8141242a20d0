/*
 * compute returns true once NetworkProbe's generation differs from the value captured at
 * construction.
 */
package unnamed;

public final class ValueChangeCheck implements CancelCheck {

    public final long expected;

    public ValueChangeCheck(long expected) {
        this.expected = expected;
    }

    @Override
    public final Object compute() {
        return NetworkProbe.getGeneration() != expected;
    }

}
