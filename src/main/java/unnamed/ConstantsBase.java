package unnamed;

/** Common base of the constant holder classes. */
public abstract class ConstantsBase {
}
