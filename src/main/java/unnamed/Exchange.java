package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/**
 * One HTTP/1.1 request and response on a connection. Every request asks the server to close the
 * connection, so a body without length runs until the socket closes.
 *
 * state: 0 idle, 1 request body open, 3 reading response headers, 4 response body open.
 */
public final class Exchange {
    public final ByteSink sink;
    public int state;
    final ProxySession call;
    final Connection connection;
    final BufferedSource source;

    public Exchange(ProxySession call, Connection connection) throws IOException {
        this.call = call;
        this.connection = connection;
        this.sink = new ByteSink(new BufferedOutputStream(connection.socket.getOutputStream()));
        this.source = new BufferedSource(connection.socket.getInputStream());
    }

    /** Writes the request and reads the response status line and headers; the body is left to the caller. */
    public Response execute(Request request) throws IOException {
        EventListener listener = call.listener;
        Url url = request.url;
        Headers headers = request.headers;
        Payload body = request.body;

        listener.requestHeadersStart(call);
        sink.writeUtf8(request.method + " " + url.pathAndQuery() + " HTTP/1.1\r\n");
        if (headers.get("Host") == null) {
            sink.writeUtf8("Host: " + hostHeader(url) + "\r\n");
        }
        sink.writeUtf8("Connection: close\r\n");
        if (body != null) {
            if (body.contentType != null) {
                sink.writeUtf8("Content-Type: " + body.contentType + "\r\n");
            }
            sink.writeUtf8("Transfer-Encoding: chunked\r\n");
        }
        for (int i = 0, size = headers.size(); i < size; i++) {
            sink.writeUtf8(headers.name(i) + ": " + headers.value(i) + "\r\n");
        }
        sink.writeUtf8("\r\n");
        listener.requestHeadersEnd(call, request);

        if (body != null) {
            listener.requestBodyStart(call);
            state = 1;
            ChunkedSink bodySink = new ChunkedSink(this);
            Buffer buffer = new Buffer();
            buffer.write(body.content, 0, body.content.length);
            bodySink.write(buffer.size, buffer);
            bodySink.close();
            listener.requestBodyEnd(call);
        } else {
            state = 3;
        }
        sink.flush();

        listener.responseHeadersStart(call);
        HeaderReader headerReader = new HeaderReader(source);
        HttpProtocol protocol;
        int code;
        Headers responseHeaders;
        do {
            String statusLine = source.readLine(headerReader.limit);
            // "HTTP/1.1 200 OK": version, three-digit code, optional reason.
            int space = statusLine.indexOf(' ');
            protocol = space == -1 ? null : HttpProtocol.get(statusLine.substring(0, space));
            if (protocol == null || statusLine.length() < space + 4
                    || (statusLine.length() > space + 4 && statusLine.charAt(space + 4) != ' ')) {
                throw new ProtocolException("Unexpected status line: " + statusLine);
            }
            try {
                code = Integer.parseInt(statusLine.substring(space + 1, space + 4));
            } catch (NumberFormatException e) {
                throw new ProtocolException("Unexpected status line: " + statusLine);
            }
            responseHeaders = headerReader.readHeaders();
            // Informational responses (1xx) come before the final one.
        } while (code >= 100 && code < 200);

        Response response = new Response(request, protocol, code, responseHeaders);
        long length = bodyLength(request, code, responseHeaders);
        boolean chunked = length == -1L && "chunked".equalsIgnoreCase(responseHeaders.get("Transfer-Encoding"));
        response.body = new Body(this, length, responseHeaders.get("Content-Type"), chunked);
        listener.responseHeadersEnd(call, response);
        listener.responseBodyStart(call);
        state = 4;
        return response;
    }

    /** The Host value: the host, with the port when it is not the scheme's default. */
    static String hostHeader(Url url) {
        String host = url.host.indexOf(':') != -1 ? "[" + url.host + "]" : url.host;
        return url.port == (url.https ? 443 : 80) ? host : host + ":" + url.port;
    }

    /**
     * Bytes of the body: 0 for HEAD, 204 and 304; the Content-Length when given and not chunked;
     * -1 otherwise (chunked or read to the end of the stream).
     */
    static long bodyLength(Request request, int code, Headers headers) throws ProtocolException {
        if ("HEAD".equals(request.method) || code == 204 || code == 304) {
            return 0L;
        }
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            return -1L;
        }
        String contentLength = headers.get("Content-Length");
        if (contentLength == null) {
            return -1L;
        }
        try {
            long length = Long.parseLong(contentLength);
            if (length < 0L) throw new NumberFormatException();
            return length;
        } catch (NumberFormatException e) {
            throw new ProtocolException("Invalid Content-Length: " + contentLength);
        }
    }

    /** Response body; closing it ends the call. */
    public static final class Body extends CloseableResource {
        private final long contentLength;
        private final Info info;
        private final BufferedSource session;

        Body(Exchange exchange, long contentLength, String contentType, boolean chunked) {
            this.contentLength = contentLength;
            this.info = contentType == null ? null : new Info(contentType);
            this.session = new BufferedSource(new BodyStream(exchange, contentLength, chunked));
        }

        /** The Content-Length, 0 for a body that cannot have content, or -1 when unknown. */
        @Override
        public long contentLength() {
            return contentLength;
        }

        @Override
        public Info getInfo() {
            return info;
        }

        @Override
        public BufferedSource getSession() {
            return session;
        }
    }

    /**
     * Stream of the response body's bytes: decodes chunked framing, stops after a Content-Length,
     * or reads until the connection closes. close() ends the call once.
     */
    public static final class BodyStream extends InputStream {
        private final Exchange exchange;
        private final boolean chunked;
        private final InputStream in;
        /** Bytes left in a fixed-length body or in the current chunk; -1 reads to the end. */
        private long remaining;
        private boolean firstChunk = true;
        private boolean exhausted;
        private boolean closed;

        BodyStream(Exchange exchange, long length, boolean chunked) {
            this.exchange = exchange;
            this.chunked = chunked;
            this.in = exchange.source.inputStream();
            this.remaining = chunked ? 0L : length;
            this.exhausted = !chunked && length == 0L;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (closed) throw new IOException("closed");
            if (len == 0) return 0;
            if (exhausted) return -1;
            if (chunked && remaining == 0L) {
                readChunkSize();
                if (exhausted) return -1;
            }
            int max = remaining == -1L ? len : (int) Math.min(len, remaining);
            int n = in.read(b, off, max);
            if (n == -1) {
                if (remaining == -1L) {
                    exhausted = true;
                    return -1;
                }
                throw new ProtocolException("unexpected end of stream");
            }
            if (remaining != -1L) {
                remaining -= n;
                if (remaining == 0L && !chunked) {
                    exhausted = true;
                }
            }
            return n;
        }

        /** Reads the next chunk-size line (after the previous chunk's CRLF); size 0 reads the trailers. */
        private void readChunkSize() throws IOException {
            BufferedSource source = exchange.source;
            if (!firstChunk) {
                String end = source.readLine(Long.MAX_VALUE);
                if (end.length() != 0) {
                    throw new ProtocolException("expected chunk end but was \"" + end + "\"");
                }
            }
            firstChunk = false;
            String line = source.readLine(Long.MAX_VALUE);
            int extension = line.indexOf(';');
            String digits = (extension == -1 ? line : line.substring(0, extension)).trim();
            if (digits.isEmpty() || digits.length() > 16) {
                throw new ProtocolException("expected chunk size but was \"" + line + "\"");
            }
            long size = 0L;
            try {
                for (int i = 0; i < digits.length(); i++) {
                    size = (size << 4) | XrayConfigUtils.hexDigitValue(digits.charAt(i));
                }
            } catch (IllegalArgumentException e) {
                throw new ProtocolException("expected chunk size but was \"" + line + "\"");
            }
            if (size < 0L) {
                throw new ProtocolException("expected chunk size but was \"" + line + "\"");
            }
            remaining = size;
            if (size == 0L) {
                // Trailer fields end with an empty line; they are read and dropped.
                new HeaderReader(source).readHeaders();
                exhausted = true;
            }
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            exchange.call.finished();
        }
    }
}
