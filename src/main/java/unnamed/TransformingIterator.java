package unnamed;

import java.util.Iterator;

/**
 * Iterator of a transforming sequence (IterableSequence kind 1): the source sequence's elements
 * mapped through the transform.
 */
public final class TransformingIterator implements Iterator {
    public final Iterator iterator;
    public final IterableSequence seq;

    public TransformingIterator(IterableSequence seq) {
        this.seq = seq;
        this.iterator = ((Sequence) seq.source).iterator();
    }

    @Override
    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public Object next() {
        return ((Function1) this.seq.transform).invoke(this.iterator.next());
    }
}
