package unnamed;

/**
 * Added as a suppressed exception to an uncaught coroutine exception, to tell in which context it
 * was thrown. Its message is the context; it carries no stack trace of its own.
 */
public final class ContextDiagnosticException extends RuntimeException {
    public ContextDiagnosticException(ExecutionContext context) {
        super(String.valueOf(context));
    }

    @Override
    public final Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
