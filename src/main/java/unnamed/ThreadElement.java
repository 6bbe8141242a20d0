package unnamed;

/**
 * A context element that installs per-thread state while a coroutine runs on a thread.
 */
public interface ThreadElement {
}
