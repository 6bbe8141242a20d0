package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One HTTP call: runs its request through the client once and reports each phase to an
 * HttpEventLogger. cancel() may come from any thread; it closes the call's socket, so a blocked
 * connect, handshake or read fails at once.
 */
public final class ProxySession {
    public volatile boolean canceled;
    public final HttpClient client;
    public final Request request;
    public final EventListener listener;
    /** The socket in use, so cancel() can close it. */
    volatile Socket socket;
    private final AtomicBoolean done = new AtomicBoolean();

    public ProxySession(HttpClient client, Request request) {
        this.client = client;
        this.request = request;
        this.listener = new HttpEventLogger(request);
    }

    /**
     * Sends the request and returns the response once its headers are read; the caller closes
     * it. IOExceptions are thrown undeclared.
     */
    public Response execute() {
        listener.callStart(this);
        try {
            Response response = new Chain(this, request, 0).proceed(request);
            if (response == null) {
                // An interceptor returns null when the call was cancelled or the request was
                // refused.
                throw new IOException(canceled ? "Canceled" : "Request not sent");
            }
            return response;
        } catch (Throwable thrown) {
            closeSocket();
            if (done.compareAndSet(false, true)) {
                listener.callFailed(this, thrown instanceof IOException ? (IOException) thrown : new IOException(thrown));
            }
            throw sneakyThrow(thrown);
        }
    }

    /** Marks the call cancelled and closes its socket. */
    public void cancel() {
        canceled = true;
        closeSocket();
    }

    /** The response body was closed: ends the call once. */
    void finished() {
        if (done.compareAndSet(false, true)) {
            listener.responseBodyEnd(this);
            listener.callEnd(this);
        }
        closeSocket();
    }

    void closeSocket() {
        Socket socket = this.socket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
