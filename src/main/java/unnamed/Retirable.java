package unnamed;

/**
 * A list node that can tell when it is no longer needed and may be unlinked.
 */
public interface Retirable {
    boolean canRetire();
}
