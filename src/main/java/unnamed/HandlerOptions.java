package unnamed;

/**
 * Options of a BaseHandler; the defaults are all there is.
 */
public final class HandlerOptions {
    public HandlerOptions() {
    }
}
