package unnamed;

/**
 * A failure whose message is already the text to show the user; handleFailure passes it through
 * instead of choosing a message by phase.
 */
public class UserFacingException extends RuntimeException {

    public UserFacingException(String message) {
        super(message);
    }
}
