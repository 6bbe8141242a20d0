package unnamed;

/**
 * The state of a job without handlers: NEW before it is started, ACTIVE once it runs.
 */
public final class EmptyState {
    public static final EmptyState NEW = new EmptyState(false);
    public static final EmptyState ACTIVE = new EmptyState(true);

    public final boolean active;

    private EmptyState(boolean active) {
        this.active = active;
    }

    @Override
    public final String toString() {
        return "Empty{" + (this.active ? "Active" : "New") + "}";
    }
}
