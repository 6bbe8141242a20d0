package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator of a delimited-ranges sequence (IterableSequence kind 0): splits the source text at
 * the matches the range finder reports and yields the index range of each piece between them.
 * "1.22.333" split at '.' gives 0..0, 2..3 and 5..7.
 */
public final class DelimitedRangesIterator implements Iterator {
    public final IterableSequence seq;
    // -1 not computed, 0 done, 1 an item is ready.
    public int nextState = -1;
    public int currentStartIndex;
    public int nextSearchIndex;
    public IntClosedRange nextItem;

    public DelimitedRangesIterator(IterableSequence seq) {
        this.seq = seq;
        this.currentStartIndex = 0;
        this.nextSearchIndex = 0;
    }

    private void calcNext() {
        CharSequence input = (CharSequence) this.seq.source;
        if (this.nextSearchIndex < 0) {
            this.nextState = 0;
            this.nextItem = null;
            return;
        }
        if (this.nextSearchIndex > input.length()) {
            this.nextItem = new IntClosedRange(this.currentStartIndex, input.length() - 1, 1);
            this.nextSearchIndex = -1;
        } else {
            Pair match = (Pair) ((BinaryFunction) this.seq.transform).invoke(input, Integer.valueOf(this.nextSearchIndex));
            if (match == null) {
                this.nextItem = new IntClosedRange(this.currentStartIndex, input.length() - 1, 1);
                this.nextSearchIndex = -1;
            } else {
                int index = ((Number) match.first).intValue();
                int length = ((Number) match.second).intValue();
                this.nextItem = new IntClosedRange(this.currentStartIndex, index - 1, 1);
                this.currentStartIndex = index + length;
                // An empty match moves the search on by one so it cannot repeat.
                this.nextSearchIndex = this.currentStartIndex + (length == 0 ? 1 : 0);
            }
        }
        this.nextState = 1;
    }

    @Override
    public boolean hasNext() {
        if (this.nextState == -1) {
            calcNext();
        }
        return this.nextState == 1;
    }

    @Override
    public Object next() {
        if (this.nextState == -1) {
            calcNext();
        }
        if (this.nextState == 0) {
            throw new NoSuchElementException();
        }
        IntClosedRange result = this.nextItem;
        this.nextItem = null;
        this.nextState = -1;
        return result;
    }
}
