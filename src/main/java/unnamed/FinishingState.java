package unnamed;

/**
 * The state of a job that is being cancelled or is completing: its handlers, whether it has
 * started completing, and the exception that cancelled it (null if none).
 */
public final class FinishingState implements IncompleteState {
    private final NodeList list;
    private final boolean completing;
    private final Throwable rootCause;

    public FinishingState(NodeList list, boolean completing, Throwable rootCause) {
        this.list = list;
        this.completing = completing;
        this.rootCause = rootCause;
    }

    @Override
    public final NodeList getNodeList() {
        return this.list;
    }

    public final boolean isCompleting() {
        return this.completing;
    }

    public final Throwable getRootCause() {
        return this.rootCause;
    }

    @Override
    public final String toString() {
        return "Finishing[cancelling=" + (this.rootCause != null) + ", completing=" + this.completing
                + ", rootCause=" + this.rootCause + ", list=" + this.list + "]";
    }
}
