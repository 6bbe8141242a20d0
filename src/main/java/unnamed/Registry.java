package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * One event channel: its target and the subscription currently allowed to send on it.
 */
public final class Registry {
    /**
     * The active Subscription, or null. A replaced subscription no longer sends.
     */
    public final AtomicReference active = new AtomicReference();
    public final Target target;

    public Registry(Target target) {
        this.target = target;
    }
}
