package unnamed;

import java.io.Closeable;

/**
 * A closeable source that reads into a Buffer and has its own Timeout.
 */
public interface Source extends Closeable {
    long read(long limit, Buffer target);

    Timeout timeout();
}
