/*
 * Abstract resource whose final close passes getSession's result to Closer2.closeQuietly;
 * subclasses supply offset, info and session.
 */
package unnamed;

import java.io.Closeable;

public abstract class CloseableResource implements Closeable {

    public Holder holder;

    public abstract long getOffset();

    public abstract Info getInfo();

    public abstract Session getSession();

    @Override
    public final void close() {
        Closer2.closeQuietly(getSession());
    }
}
