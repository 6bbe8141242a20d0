package unnamed;

import java.io.Closeable;

public abstract class CloseableResource implements Closeable {

    public Holder holder;

    /**
     * The body's length in bytes, or -1 when unknown.
     */
    public abstract long contentLength();

    public abstract Info getInfo();

    public abstract BufferedSource getSession();

    /** Final, so every subclass closes only through getSession(). */
    @Override
    public final void close() {
        Closer2.closeQuietly(getSession());
    }
}
