package unnamed;

/** Thrown when no branch of an exhaustive when matched (Kotlin NoWhenBranchMatchedException). */
public final class NoWhenBranchException extends RuntimeException {
    public NoWhenBranchException() {
    }
}
