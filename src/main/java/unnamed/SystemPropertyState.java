package unnamed;

/**
 * Touched before a system property is read, so the property helpers' class is initialized first.
 */
public final class SystemPropertyState {
    public static final int initialized = 1;

    private SystemPropertyState() {
    }
}
