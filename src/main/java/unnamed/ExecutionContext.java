package unnamed;

/**
 * The context a coroutine runs in: a set of elements (a dispatcher, thread elements) that can be
 * folded over, as Kotlin's CoroutineContext.
 */
public interface ExecutionContext {
    /**
     * Runs operation(accumulator, element) over the elements, starting from initial, and returns
     * the last accumulator.
     */
    Object fold(Object initial, BinaryFunction operation);
}
