package unnamed;

/**
 * Attaches a handler that is not a CancelNode, so it is invoked only when the job is done.
 */
public final class CompletionWrapper extends CompletionNode {
    public final CompletionNode handler;

    public CompletionWrapper(CompletionNode handler) {
        this.handler = handler;
    }

    @Override
    public final void invoke(Throwable cause) {
        this.handler.invoke(cause);
    }
}
