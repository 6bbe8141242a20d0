package unnamed;

/** A closed int range first..last (Kotlin IntRange). */
public final class IntClosedRange extends IntStepProgression {
    public static final IntClosedRange EMPTY = new IntClosedRange(1, 0, 1);

    public IntClosedRange(int first, int last, int step) {
        super(first, last, step);
    }
}
