package unnamed;

/**
 * The fold operations over a context's thread elements. kind 0 (COUNT) counts them, kind 1
 * (UPDATE) records each into the ThreadState accumulator, kind 2 (RESTORE) finds the first one.
 */
public final class ContextOperations implements BinaryFunction {
    public static final BinaryFunction COUNT = new ContextOperations(0);
    public static final BinaryFunction UPDATE = new ContextOperations(1);
    public static final BinaryFunction RESTORE = new ContextOperations(2);

    public final int kind;

    public ContextOperations(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object accumulator, Object element) {
        switch (this.kind) {
            case 0:
                // The accumulator object is returned as it is when nothing is added, so a context
                // without elements keeps the boxed zero that updateThreadContext compares by identity.
                if (!(element instanceof ThreadElement)) {
                    return accumulator;
                }
                return Integer.valueOf(((Integer) accumulator).intValue() + 1);
            case 1: {
                ThreadState state = (ThreadState) accumulator;
                if (element instanceof ThreadElement) {
                    // The elements here keep no per-thread value of their own.
                    state.append((ThreadElement) element, null);
                }
                return state;
            }
            default:
                if (accumulator != null) {
                    return accumulator;
                }
                return element instanceof ThreadElement ? element : null;
        }
    }
}
