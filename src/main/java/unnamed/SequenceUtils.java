package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/** Kotlin sequence functions (kotlin.sequences): building, limiting and collecting sequences. */
public final class SequenceUtils {
    private SequenceUtils() {
    }

    /** A sequence over the iterator, usable once. */
    public static OnceSequence asSequence(Iterator it) {
        return new OnceSequence(it);
    }

    /** The elements as an insertion-ordered set. */
    public static Set toSet(Sequence s) {
        LinkedHashSet set = new LinkedHashSet<>();
        Iterator it = s.iterator();
        while (it.hasNext()) {
            set.add(it.next());
        }
        return set;
    }

    /** The elements as a new list. */
    public static List toList(Sequence s) {
        ArrayList list = new ArrayList<>();
        Iterator it = s.iterator();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    /**
     * seed, next(seed), next(next(seed)), ... up to the first null. A null seed gives an empty
     * sequence; walking a cause chain from an error lists the error and then its causes.
     */
    public static Sequence generate(final Function1 next, final Object seed) {
        return new Sequence() {
            @Override
            public Iterator iterator() {
                return new Iterator() {
                    private Object nextItem = seed;
                    // -2 not started, -1 the last item was taken, 1 an item is ready, 0 done.
                    private int state = -2;

                    private void computeNext() {
                        // The seed is the first item; every later one comes from the one before.
                        if (state == -1) {
                            nextItem = next.invoke(nextItem);
                        }
                        state = nextItem == null ? 0 : 1;
                    }

                    @Override
                    public boolean hasNext() {
                        if (state < 0) {
                            computeNext();
                        }
                        return state == 1;
                    }

                    @Override
                    public Object next() {
                        if (state < 0) {
                            computeNext();
                        }
                        if (state == 0) {
                            throw new NoSuchElementException();
                        }
                        Object result = nextItem;
                        // Mark the next item as not yet computed.
                        state = -1;
                        return result;
                    }
                };
            }
        };
    }

    /** At most the first n elements. */
    public static Sequence take(final Sequence s, final int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        return new Sequence() {
            @Override
            public Iterator iterator() {
                return new Iterator() {
                    private final Iterator source = s.iterator();
                    private int left = n;

                    @Override
                    public boolean hasNext() {
                        return left > 0 && source.hasNext();
                    }

                    @Override
                    public Object next() {
                        if (left == 0) {
                            throw new NoSuchElementException();
                        }
                        left--;
                        return source.next();
                    }
                };
            }
        };
    }
}
