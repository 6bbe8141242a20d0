package unnamed;

/**
 * The compiled body of a suspending function or lambda. Resuming it runs the body's next step
 * (invokeSuspend); when that step finishes rather than suspending, its result goes on to the
 * completion, and a chain of such bodies is walked in a loop rather than by recursion.
 */
public abstract class ContinuationBase implements Continuation {
    // Returned by invokeSuspend when the body suspended and will be resumed later.
    public static final Object SUSPENDED = new Symbol("COROUTINE_SUSPENDED", 0);

    public final Continuation completion;

    public ContinuationBase(Continuation completion) {
        this.completion = completion;
    }

    /**
     * Runs the body from where it stopped; value is the result (or Failure) it was waiting for.
     * Returns the body's result, or SUSPENDED.
     */
    protected abstract Object invokeSuspend(Object value);

    @Override
    public final void resume(Object value) {
        ContinuationBase current = this;
        Object param = value;
        while (true) {
            Continuation completion = current.completion;
            completion.getClass();
            Object outcome;
            try {
                outcome = current.invokeSuspend(param);
                if (outcome == SUSPENDED) {
                    return;
                }
            } catch (Throwable th) {
                outcome = new Failure(th);
            }
            if (!(completion instanceof ContinuationBase)) {
                completion.resume(outcome);
                return;
            }
            current = (ContinuationBase) completion;
            param = outcome;
        }
    }

    @Override
    public String toString() {
        return "Continuation at " + getClass().getName();
    }
}
