package unnamed;

import java.util.Iterator;

/**
 * An arithmetic progression of ints (Kotlin IntProgression). last is the last element actually
 * reached from first by step, so 0..10 by 3 ends at 9.
 */
public class IntStepProgression implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public IntStepProgression(int first, int last, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        this.first = first;
        this.last = progressionLastElement(first, last, step);
        this.step = step;
    }

    private static int mod(int a, int b) {
        int mod = a % b;
        return mod >= 0 ? mod : mod + b;
    }

    private static int differenceModulo(int a, int b, int c) {
        return mod(mod(a, c) - mod(b, c), c);
    }

    /** The last element of first..end by step that does not pass end. */
    static int progressionLastElement(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end : end - differenceModulo(end, start, step);
        }
        return start <= end ? end : end + differenceModulo(start, end, -step);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IntStepIterator(this.first, this.last, this.step);
    }
}
