package unnamed;

/**
 * What runs after a suspended computation: resumed with its result, or with a Failure wrapping
 * the exception it ended with.
 */
public interface Continuation {
    void resume(Object value);
}
