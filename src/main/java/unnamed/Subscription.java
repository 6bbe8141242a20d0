package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The sink of an event channel. Events go out only while it is not cancelled and is the
 * registry's active subscription (DispatchTask action 3).
 */
public final class Subscription {
    public final Registry registry;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public Subscription(Registry registry) {
        this.registry = registry;
    }
}
