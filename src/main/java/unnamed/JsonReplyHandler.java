package unnamed;

/**
 * Receives the JSON reply to a key event sent to the Dart side.
 */
public interface JsonReplyHandler {
    void handleKeyEventReply(Object reply);
}
