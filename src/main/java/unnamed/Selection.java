package unnamed;

/**
 * The connection policy chosen for one connect run. serialized is the stored form to write back
 * to the preferences, or null when the cached policy was reused and nothing needs rewriting.
 */
public final class Selection {
    public final ConnectionPolicy policy;
    public final String serialized;

    public Selection(ConnectionPolicy policy, String serialized) {
        this.policy = policy;
        this.serialized = serialized;
    }
}
