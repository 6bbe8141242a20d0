/*
 * Closeable source read into a Buffer with a long limit, exposing a Timeout.
 */
package unnamed;

import java.io.Closeable;

public interface StreamSource2 extends Closeable {
    long read(long limit, Buffer target);

    Timeout timeout();
}
