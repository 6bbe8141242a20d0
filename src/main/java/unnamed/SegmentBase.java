package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A node of a doubly linked list of segments. Links are only added at the tail (trySetNext), and a
 * retired segment unlinks itself by joining its nearest live neighbours. The tail is never unlinked.
 */
public abstract class SegmentBase implements SegmentOwner, Retirable {
    private static final AtomicReferenceFieldUpdater<SegmentBase, SegmentBase> NEXT =
        AtomicReferenceFieldUpdater.newUpdater(SegmentBase.class, SegmentBase.class, "next");
    private static final AtomicReferenceFieldUpdater<SegmentBase, SegmentBase> PREV =
        AtomicReferenceFieldUpdater.newUpdater(SegmentBase.class, SegmentBase.class, "prev");

    private volatile SegmentBase next;
    private volatile SegmentBase prev;

    public SegmentBase(SegmentOwner prev) {
        this.prev = (SegmentBase) prev;
    }

    /**
     * The following segment, or null for the tail.
     */
    public final SegmentBase getNext() {
        return this.next;
    }

    /**
     * Links value after this segment if nothing follows it yet.
     */
    public final boolean trySetNext(SegmentBase value) {
        return NEXT.compareAndSet(this, null, value);
    }

    private boolean isTail() {
        return this.next == null;
    }

    /**
     * Unlinks this segment: the nearest live segment on the left and the one on the right are made
     * to point at each other. Retried while a neighbour retires concurrently.
     */
    public final void dispose() {
        if (isTail()) {
            return;
        }
        while (true) {
            SegmentBase left = aliveSegmentLeft();
            SegmentBase right = aliveSegmentRight();
            // A cleared prev stays cleared: the left part of the list has already been dropped.
            SegmentBase rightPrev;
            do {
                rightPrev = right.prev;
            } while (rightPrev != null && !PREV.compareAndSet(right, rightPrev, left));
            if (left != null) {
                left.next = right;
            }
            if (right.canRetire() && !right.isTail()) {
                continue;
            }
            if (left != null && left.canRetire()) {
                continue;
            }
            return;
        }
    }

    private SegmentBase aliveSegmentLeft() {
        SegmentBase current = this.prev;
        while (current != null && current.canRetire()) {
            current = current.prev;
        }
        return current;
    }

    private SegmentBase aliveSegmentRight() {
        SegmentBase current = this.next;
        while (current.canRetire()) {
            SegmentBase following = current.next;
            if (following == null) {
                return current;
            }
            current = following;
        }
        return current;
    }
}
