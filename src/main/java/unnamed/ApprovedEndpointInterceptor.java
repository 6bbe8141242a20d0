/*
 * Routes requests for one fixed management HTTPS host through a list of approved endpoints, trying
 * them in order until one succeeds. For each attempt it publishes the endpoint in a thread-local,
 * rewrites the request URL's host to the endpoint address and forwards it down the chain. Ordinary
 * IO failures move on to the next endpoint, while cancellation and TLS handshake or
 * peer-verification failures stop the loop at once. Requests for any other URL are logged and
 * answered with null.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Sends requests for the management panel to each approved endpoint in turn.
 */
public final class ApprovedEndpointInterceptor implements Interceptor {

    public final EndpointProvider endpointProvider;

    public ApprovedEndpointInterceptor(EndpointProvider endpointProvider) {
        this.endpointProvider = endpointProvider;
    }

    @Override
    public final Response intercept(Chain chain) {
        final Chain chainCopy = chain;
        try {
            final EndpointProvider endpoints = endpointProvider;

            final Request request = chainCopy.request;
            final Url url = request.url;
            // Only HTTPS to that exact host on port 443 with no username or password qualifies;
            // anything else falls through to the warning below.
            if (url.https && Objects2.areEqual(url.host, "panel.nimbus.example") && url.port == 443 && url.encodedUsername.length() == 0 && url.encodedPassword.length() == 0) {
                final List<Endpoint> commonEndpoints = (List<Endpoint>) endpoints.current();
                // Non-GET requests use the endpoint list rotated by one, so they start on a
                // different endpoint than GET requests.
                final List<Endpoint> applicableEndpoints = !Objects2.areEqual(request.method, "GET") ? CollectionUtils.rotated(commonEndpoints, 1) : commonEndpoints;

                IOException last = null;
                for (Endpoint ep : applicableEndpoints) {
                    if (chainCopy.call.canceled) {
                        Log2.debug("Canceled");
                        return null;
                    }
                    // The endpoint stays visible to lower layers for this attempt only; the
                    // finally block clears it, even on return or throw, so later work on this
                    // thread never sees it.
                    TransportConfig.threadLocal.set(ep);
                    try {
                        // Lets the catch below see an IOException that proceed() throws undeclared.
                        if (false) {
                            throw (IOException) null;
                        }
                        final var builder = request.newBuilder();
                        // Any Host header copied from the original request is dropped because the
                        // URL host is replaced just below.
                        builder.headers.removeAll("Host");
                        final var urlBuilder = url.newBuilder();
                        urlBuilder.host(ep.address);
                        builder.url = urlBuilder.build();
                        return chainCopy.proceed(builder.build());
                    } catch (IOException ioe) {
                        last = ioe;
                        // Only other IO failures fall through to try the next endpoint.
                        if (chainCopy.call.canceled || ioe instanceof SSLPeerUnverifiedException || ioe instanceof SSLHandshakeException) {
                            throw ioe;
                        }
                    } finally {
                        TransportConfig.threadLocal.remove();
                    }
                }
                // An empty endpoint list has no earlier failure, so a fresh exception is thrown
                // instead.
                throw (last != null ? last : new IOException("No approved management endpoint"));
            }
            Log2.warn("Failed requirement.");
            return null;
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    /**
     * Erasure makes the cast unchecked, so checked exceptions escape intercept undeclared and
     * unwrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
