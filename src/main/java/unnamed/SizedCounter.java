/*
 * Holds a private volatile int _size; SIZE_UPDATER is the public handle for reading it and
 * changing it atomically.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class SizedCounter {

    public static final AtomicIntegerFieldUpdater<SizedCounter> SIZE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(SizedCounter.class, "_size");

    private volatile int _size;

}
