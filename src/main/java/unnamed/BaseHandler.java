/*
 * Abstract handler whose no-argument constructor supplies default HandlerOptions; start does
 * nothing.
 */
package unnamed;

public abstract class BaseHandler {
    public BaseHandler() {
        this(new HandlerOptions());
    }

    public BaseHandler(HandlerOptions options) {
    }

    public final void start() {
    }
}
