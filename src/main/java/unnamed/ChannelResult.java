package unnamed;

/**
 * Answer of one method-channel call. Exactly one of the two methods is called, once.
 */
public interface ChannelResult {
    void success(Object result);

    /**
     * Fails the call with an error code, a user-facing message and optional details.
     */
    void error(String code, String message, Object details);
}
