package unnamed;

/**
 * A completion handler attached to a job. A job with one handler keeps the node itself as its
 * state, so the node is also an incomplete state without a list. Disposing it detaches it.
 */
public abstract class CompletionNode implements DisposableHandle, IncompleteState {
    public JobBase job;

    /**
     * Called once when the job finishes or is cancelled; cause is null for a normal completion.
     */
    public abstract void invoke(Throwable cause);

    @Override
    public final NodeList getNodeList() {
        return null;
    }

    @Override
    public final void dispose() {
        this.job.removeNode(this);
    }
}
