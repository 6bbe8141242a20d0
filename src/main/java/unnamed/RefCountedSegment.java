/*
 * Tracks a segment's lifetime in one atomic int that packs live pointers and cleaned slots.
 * Acquiring, retiring and cleanup bookkeeping therefore each update the state in a single atomic
 * step.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public abstract class RefCountedSegment extends SegmentBase implements Retirable {

    /**
     * The updater finds the field by its name string, so renaming the field breaks class
     * initialisation.
     */
    public static final AtomicIntegerFieldUpdater<RefCountedSegment> STATE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(RefCountedSegment.class, "cleanedAndPointers");

    public final long segmentId;

    // Upper 16 bits hold the pointer counter, lower 16 bits the cleaned count.
    private volatile int cleanedAndPointers;

    public RefCountedSegment(long segmentId, SegmentOwner owner, int pointersCount) {
        super(owner);
        this.segmentId = segmentId;
        // Starts with pointersCount pointers and nothing cleaned; a count of 2 gives 131072.
        this.cleanedAndPointers = pointersCount << 16;
    }

    public abstract int getMaxSlots();

    public abstract void onCleanup(int index, ExecutionContext context);

    /**
     * For a maximum below 65536, equality with getMaxSlots means no pointers remain and every slot
     * is cleaned. A successor segment is also required.
     */
    @Override
    public final boolean canRetire() {
        return STATE_UPDATER.get(this) == getMaxSlots() && getNext() != null;
    }

    public final boolean tryRetire() {
        // 65536 is one pointer (1 << 16)
        return STATE_UPDATER.addAndGet(this, -65536) == getMaxSlots() && getNext() != null;
    }

    /**
     * Each call counts one more cleaned slot. dispose runs once the whole word equals
     * ChannelConstants.SEGMENT_SIZE.
     */
    public final void release() {
        int state = STATE_UPDATER.incrementAndGet(this);
        if (state == ChannelConstants.SEGMENT_SIZE) {
            dispose();
        }
    }

    /**
     * @return true if a pointer was acquired, false if the segment can already be retired
     */
    public final boolean tryAcquire() {
        // Re-reads the state and retries compareAndSet until it wins. Once the segment is
        // retirable it refuses, so no pointer is taken on it.
        while (true) {
            int state = STATE_UPDATER.get(this);
            if (state == getMaxSlots() && getNext() != null) {
                return false;
            }
            // ptr += 1
            if (STATE_UPDATER.compareAndSet(this, state, state + 65536))
                return true;
        }
    }

}
