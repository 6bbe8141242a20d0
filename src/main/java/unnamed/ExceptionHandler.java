package unnamed;

/**
 * A globally installed handler of uncaught coroutine exceptions.
 */
public interface ExceptionHandler {
}
