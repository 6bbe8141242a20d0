/*
 * Callback that resumes the stored continuation with Unit and ignores the Throwable it receives.
 */
package unnamed;

/** Resumes the captured continuation with Unit when invoked. */
public final class ResumeLambda extends FunctionBase implements Function1 {
    public final Continuation continuation;

    public ResumeLambda(Continuation continuation) {
        // The arity passed to FunctionBase is 1, matching the single argument of invoke.
        super(1);
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object p1) {
        Throwable it = (Throwable) p1;
        continuation.resume(Unit.INSTANCE);
        return Unit.INSTANCE;
    }
}
