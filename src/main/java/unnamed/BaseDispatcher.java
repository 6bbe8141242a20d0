package unnamed;

import java.util.concurrent.Executor;

/**
 * A dispatcher that runs every block on an Executor. As a context it is its own only element.
 */
public class BaseDispatcher implements ExecutionContext {
    public final Executor executor;

    public BaseDispatcher(Executor executor) {
        this.executor = executor;
    }

    /**
     * True when a block must be handed to dispatch rather than run in place.
     */
    public boolean needsDispatch() {
        return true;
    }

    public void dispatch(ExecutionContext context, Runnable block) {
        this.executor.execute(block);
    }

    @Override
    public final Object fold(Object initial, BinaryFunction operation) {
        return operation.invoke(initial, this);
    }
}
