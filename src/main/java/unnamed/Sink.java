package unnamed;

import java.io.Closeable;

/**
 * Destination of bytes taken from a Buffer. No method declares IOException; implementations
 * throw it undeclared.
 */
public interface Sink extends Closeable {
    /** Takes {@code byteCount} bytes from the head of {@code source}. */
    void write(long byteCount, Buffer source);

    void flush();

    Timeout timeout();

    @Override
    void close();
}
