package unnamed;

/**
 * Timeout that passes every call on to another one. The delegate can be swapped, which lets a
 * wrapper detach itself from the timeout it was created with.
 */
public final class ForwardingTimeout extends Timeout {
    public Timeout delegate;

    public ForwardingTimeout(Timeout delegate) {
        if (delegate == null) throw new NullPointerException();
        this.delegate = delegate;
    }

    @Override
    public void resetDeadline() {
        delegate.resetDeadline();
    }

    @Override
    public void resetTimeout() {
        delegate.resetTimeout();
    }

    @Override
    public void enter() {
        delegate.enter();
    }

    @Override
    public void exit() {
        delegate.exit();
    }
}
