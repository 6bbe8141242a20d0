package unnamed;

import java.io.Closeable;

/** An HTTP response: status code, protocol, header fields and the body still to be read. */
public final class Response implements Closeable {
    public final Request request;
    public final HttpProtocol protocolInfo;
    public final int code;
    public final Headers headers;
    /** Null when there is no body to read. */
    public CloseableResource body;

    public Response(Request request, HttpProtocol protocolInfo, int code, Headers headers) {
        this.request = request;
        this.protocolInfo = protocolInfo;
        this.code = code;
        this.headers = headers;
    }

    /** Closes the body, which ends the call. */
    @Override
    public void close() {
        CloseableResource body = this.body;
        if (body != null) {
            body.close();
        }
    }
}
