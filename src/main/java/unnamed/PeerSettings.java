package unnamed;

/**
 * The settings one side announced for an HTTP/2 connection; only the initial window size is kept.
 */
public final class PeerSettings {
    // HTTP/2's default initial window size (RFC 9113 section 6.5.2).
    public static final int DEFAULT_INITIAL_WINDOW_SIZE = 65535;

    private final int initialWindowSize;

    public PeerSettings() {
        this(DEFAULT_INITIAL_WINDOW_SIZE);
    }

    public PeerSettings(int initialWindowSize) {
        this.initialWindowSize = initialWindowSize;
    }

    public final int initialWindowSize() {
        return this.initialWindowSize;
    }
}
