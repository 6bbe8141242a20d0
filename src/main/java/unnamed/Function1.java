package unnamed;

/**
 * A function of one argument (Kotlin Function1). Implementations that do IO throw sneakily,
 * since invoke declares nothing.
 */
public interface Function1 extends SequenceStep {
    Object invoke(Object p1);
}
