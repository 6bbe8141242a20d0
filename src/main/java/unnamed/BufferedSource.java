package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Buffered source over an input stream: reads header lines of an HTTP/1.1 message and serves the
 * bytes of a response body. IOExceptions of the stream other than EOFException are thrown
 * undeclared.
 */
public final class BufferedSource implements Closeable {
    public final InputStream in;
    private final byte[] buffer = new byte[8192];
    private int pos;
    private int limit;
    private InputStream stream;

    public BufferedSource(InputStream in) {
        if (in == null) throw new NullPointerException();
        this.in = in;
    }

    /**
     * Reads one line ended by LF and returns it without the LF and without a CR just before it.
     * Throws EOFException when the stream ends first or when no LF comes within {@code limit}
     * bytes.
     */
    public String readLine(long limit) throws EOFException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        long scanned = 0L;
        while (true) {
            if (pos == this.limit && !fill()) {
                throw new EOFException("\\n not found: limit=" + limit + " content=" + line.toString(StandardCharsets.UTF_8));
            }
            byte b = buffer[pos];
            if (b == '\n') {
                pos++;
                byte[] bytes = line.toByteArray();
                int length = bytes.length;
                if (length > 0 && bytes[length - 1] == '\r') {
                    length--;
                }
                return new String(bytes, 0, length, StandardCharsets.UTF_8);
            }
            if (scanned == limit) {
                throw new EOFException("\\n not found: limit=" + limit + " content=" + line.toString(StandardCharsets.UTF_8));
            }
            line.write(b);
            pos++;
            scanned++;
        }
    }

    /** Reads every remaining byte and decodes it as UTF-8. */
    public String readUtf8() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = inputStream().read(chunk, 0, chunk.length)) != -1; ) {
                out.write(chunk, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Stream of the remaining bytes, buffered ones first; closing it closes this session. */
    public InputStream inputStream() {
        if (stream == null) {
            stream = new InputStream() {
                @Override
                public int read() throws IOException {
                    if (pos == limit && !fill()) return -1;
                    return buffer[pos++] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    if (len == 0) return 0;
                    if (pos == limit) {
                        // Large reads bypass the buffer when it is empty.
                        if (len >= buffer.length) return in.read(b, off, len);
                        if (!fill()) return -1;
                    }
                    int n = Math.min(len, limit - pos);
                    System.arraycopy(buffer, pos, b, off, n);
                    pos += n;
                    return n;
                }

                @Override
                public int available() throws IOException {
                    return (limit - pos) + in.available();
                }

                @Override
                public void close() {
                    BufferedSource.this.close();
                }
            };
        }
        return stream;
    }

    @Override
    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Refills the empty buffer; false at end of stream. */
    private boolean fill() {
        try {
            int n = in.read(buffer, 0, buffer.length);
            if (n <= 0) {
                return false;
            }
            pos = 0;
            limit = n;
            return true;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
