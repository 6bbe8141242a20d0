package unnamed;

/**
 * The thread elements of one context, collected by ContextOperations.UPDATE in fold order, with the
 * per-thread value each one saved.
 */
public final class ThreadState {
    public final ExecutionContext context;
    public final Object[] values;
    public final ThreadElement[] elements;
    // Next free slot.
    public int index;

    public ThreadState(int count, ExecutionContext context) {
        this.context = context;
        this.values = new Object[count];
        this.elements = new ThreadElement[count];
    }

    public final void append(ThreadElement element, Object value) {
        this.values[this.index] = value;
        this.elements[this.index++] = element;
    }
}
