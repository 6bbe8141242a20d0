package unnamed;

/** HTTP versions the client speaks, by their ALPN and status-line names. */
public enum HttpProtocol {
    HTTP_1_0("http/1.0"),
    HTTP_1_1("http/1.1");

    public final String protocolName;

    HttpProtocol(String protocolName) {
        this.protocolName = protocolName;
    }

    /**
     * The protocol named {@code protocol} ("http/1.1", or "HTTP/1.1" from a status line), compared
     * ignoring case; null for null or an unknown name.
     */
    public static HttpProtocol get(String protocol) {
        if (protocol == null) return null;
        for (HttpProtocol value : values()) {
            if (value.protocolName.equalsIgnoreCase(protocol)) {
                return value;
            }
        }
        return null;
    }
}
