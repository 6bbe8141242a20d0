package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Entry point for exceptions no coroutine caught: the installed handlers (none here) and then the
 * thread's uncaught-exception handler.
 */
public final class ExceptionHandlers {
    public static final List handlers = Collections.emptyList();

    private ExceptionHandlers() {
    }

    public static void handle(ExecutionContext context, Throwable exception) {
        XrayConfigUtils.handleCoroutineException(context, exception);
    }
}
