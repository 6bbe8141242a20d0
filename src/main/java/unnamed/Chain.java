package unnamed;

import java.util.List;

/**
 * Position of a request in the client's interceptor list. proceed hands the request to the next
 * interceptor, and past the last one sends it.
 */
public final class Chain {
    public final ProxySession call;
    public final Request request;
    public final int index;

    public Chain(ProxySession call, Request request, int index) {
        this.call = call;
        this.request = request;
        this.index = index;
    }

    /** The response for {@code request}; IOExceptions are thrown undeclared. */
    public Response proceed(Request request) {
        try {
            List<Interceptor> interceptors = call.client.interceptors;
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new Chain(call, request, index + 1));
            }
            return call.client.send(call, request);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
