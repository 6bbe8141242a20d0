/*
 * Holds a volatile _state, initially null, for atomic updates through the static STATE_UPDATER.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class StateHolder {
    public static final AtomicReferenceFieldUpdater STATE_UPDATER = AtomicReferenceFieldUpdater.newUpdater(StateHolder.class, Object.class, "_state");

    private volatile Object _state = null;
}
