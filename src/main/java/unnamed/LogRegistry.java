package unnamed;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The loggers routed to android.util.Log, and the Log tag chosen for a logger name. No name has a
 * tag of its own, so LogHandler falls back to the cut logger name.
 */
public final class LogRegistry {
    public static final CopyOnWriteArraySet LOGGERS = new CopyOnWriteArraySet();
    public static final Map TAGS = Collections.emptyMap();

    private LogRegistry() {
    }
}
