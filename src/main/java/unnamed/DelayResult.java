package unnamed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Outcome of NetworkProbe.measureDelay: the best sample of the first target that answered, with
 * counters of the run. attempts holds one ProbeAttempt per GET for the diagnostics log.
 */
public final class DelayResult {
    public final long delayMs;
    public final String target;
    public final boolean flag;
    public final int samples;
    public final int attemptCount;
    public final boolean timedOut;
    public final long elapsedMs;
    public final List attempts;

    public DelayResult(long delayMs, String target, boolean flag, int samples, int attemptCount, boolean timedOut, long elapsedMs, List attempts) {
        this.delayMs = delayMs;
        this.target = target;
        this.flag = flag;
        this.samples = samples;
        this.attemptCount = attemptCount;
        this.timedOut = timedOut;
        this.elapsedMs = elapsedMs;
        this.attempts = attempts;
    }

    /**
     * The entries merged into the health details. The per-attempt records stay out; they go to
     * the diagnostics log only.
     */
    public final Map toMap() {
        LinkedHashMap map = new LinkedHashMap();
        map.put("delayMs", Long.valueOf(this.delayMs));
        map.put("target", this.target);
        map.put("samples", Integer.valueOf(this.samples));
        map.put("attemptCount", Integer.valueOf(this.attemptCount));
        map.put("timedOut", Boolean.valueOf(this.timedOut));
        map.put("elapsedMs", Long.valueOf(this.elapsedMs));
        return map;
    }

    @Override
    public final String toString() {
        return "DelayResult(delayMs=" + this.delayMs + ", target=" + this.target + ", flag=" + this.flag + ", samples=" + this.samples
                + ", attemptCount=" + this.attemptCount + ", timedOut=" + this.timedOut + ", elapsedMs=" + this.elapsedMs
                + ", attempts=" + this.attempts + ")";
    }
}
