package unnamed;

/** A function of two arguments (Kotlin Function2). */
public interface BinaryFunction extends SequenceStep {
    Object invoke(Object p1, Object p2);
}
