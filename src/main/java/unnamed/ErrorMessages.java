package unnamed;

/**
 * The message an update job publishes with its "error" state. The update code's own user texts
 * travel as exception messages; an exception without one is described by the step it failed in
 * ("preparing", "checking", "downloading", "verifying" or "saving").
 */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    public static String describe(String phase, Exception error) {
        String message = error.getMessage();
        if (message != null && !Strings.isBlank(message)) {
            return message;
        }
        return phase;
    }
}
