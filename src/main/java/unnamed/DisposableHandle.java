package unnamed;

/**
 * A registration that can be undone, such as a completion handler attached to a job.
 */
public interface DisposableHandle {
    void dispose();
}
