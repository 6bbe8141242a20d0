package unnamed;

/**
 * A completion handler that is also told when the job starts cancelling, not only when it is done.
 */
public abstract class CancelNode extends CompletionNode {
}
