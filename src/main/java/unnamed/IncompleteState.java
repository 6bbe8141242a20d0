package unnamed;

/**
 * A job state that is not final yet and may hold completion handlers.
 */
public interface IncompleteState {
    /**
     * The handler list, or null when the state holds at most one handler in itself.
     */
    NodeList getNodeList();
}
