package unnamed;

/** Marker for the function types a sequence step can hold (Kotlin Function). */
public interface SequenceStep {
}
