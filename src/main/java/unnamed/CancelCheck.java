package unnamed;

/**
 * A cancellation test or deferred action without arguments (Kotlin Function0). Probe and update
 * code calls compute() between steps; a cancel check answers a Boolean.
 */
public interface CancelCheck {
    Object compute();
}
