package unnamed;

/**
 * Where an API failure came from. SERVER is an HTTP answer of the panel; LOCAL_SESSION is a call
 * refused on the device because no session token is held. The label is what the diagnostics log
 * prints as source=.
 */
public enum ErrorSource {
    SERVER("server"),
    LOCAL_SESSION("local-session");

    public final String label;

    ErrorSource(String label) {
        this.label = label;
    }
}
