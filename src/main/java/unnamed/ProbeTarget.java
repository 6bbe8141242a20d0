package unnamed;

/**
 * One destination of the delay probe: a fixed name for the log, the TLS host and the path of a
 * 204 endpoint.
 */
public final class ProbeTarget {
    public final String name;
    public final String host;
    public final String path;

    public ProbeTarget(String name, String host, String path) {
        this.name = name;
        this.host = host;
        this.path = path;
    }
}
