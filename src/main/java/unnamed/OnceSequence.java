package unnamed;

import java.util.Iterator;

/** A sequence over an iterator, which can therefore be iterated only once. */
public final class OnceSequence implements Sequence {
    private Iterator source;

    public OnceSequence(Iterator source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        synchronized (this) {
            Iterator it = this.source;
            if (it == null) {
                throw new IllegalStateException("This sequence can be consumed only once.");
            }
            this.source = null;
            return it;
        }
    }
}
