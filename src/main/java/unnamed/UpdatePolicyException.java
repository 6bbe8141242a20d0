package unnamed;

/**
 * A release or version policy rejected the running app or a manifest. Unchecked, because the
 * callers that throw it declare nothing. The message is the user-facing text.
 */
public class UpdatePolicyException extends RuntimeException {
    public UpdatePolicyException(String message, Throwable cause) {
        super(message, cause);
    }
}
