package unnamed;

/**
 * Lazily computed value (Kotlin lazy, synchronized mode): the first get() runs the initializer
 * once under the lock and every later call returns the cached result. The updater keeps its cache
 * directory in one.
 */
public final class CacheDirProvider {
    private CancelCheck initializer;
    private volatile Object value;
    private volatile boolean initialized;

    public CacheDirProvider(CancelCheck initializer) {
        this.initializer = initializer;
    }

    public final Object get() {
        if (this.initialized) {
            return this.value;
        }
        synchronized (this) {
            if (!this.initialized) {
                this.value = this.initializer.compute();
                this.initialized = true;
                // The initializer is not needed any more and is released.
                this.initializer = null;
            }
            return this.value;
        }
    }
}
