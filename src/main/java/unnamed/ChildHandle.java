package unnamed;

/**
 * The link from a parent job to a child; the child reports its cancellation through it.
 */
public interface ChildHandle extends DisposableHandle {
    /**
     * Returns true when the parent takes care of the child's failure.
     */
    boolean childCancelled(Throwable cause);
}
