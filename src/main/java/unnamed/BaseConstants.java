/*
 * Abstract base that adds a zero-valued NONE constant to ConstantsBase.
 */
package unnamed;

public abstract class BaseConstants extends ConstantsBase {
    public static final int NONE = 0;
}
