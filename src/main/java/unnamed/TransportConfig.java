package unnamed;

/** Holds the endpoint of the attempt running on the current thread. */
public final class TransportConfig {
    public static final ThreadLocal<Endpoint> threadLocal = new ThreadLocal<>();

    private TransportConfig() {
    }
}
