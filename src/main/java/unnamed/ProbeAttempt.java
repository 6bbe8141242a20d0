package unnamed;

/**
 * Record of one GET attempt of the delay probe. target is the ProbeTarget name, never a host;
 * newTls tells whether the attempt had to open a TLS connection or reused the previous one.
 */
public final class ProbeAttempt {
    public final String target;
    public final int attempt;
    public final boolean newTls;
    public final long setupMs;
    public final long requestMs;
    public final long elapsedMs;
    public final boolean success;

    public ProbeAttempt(String target, int attempt, boolean newTls, long setupMs, long requestMs, long elapsedMs, boolean success) {
        this.target = target;
        this.attempt = attempt;
        this.newTls = newTls;
        this.setupMs = setupMs;
        this.requestMs = requestMs;
        this.elapsedMs = elapsedMs;
        this.success = success;
    }

    @Override
    public final String toString() {
        return "ProbeAttempt(target=" + this.target + ", attempt=" + this.attempt + ", newTls=" + this.newTls + ", setupMs=" + this.setupMs
                + ", requestMs=" + this.requestMs + ", elapsedMs=" + this.elapsedMs + ", success=" + this.success + ")";
    }
}
