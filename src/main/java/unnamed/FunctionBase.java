package unnamed;

/** Base of the compiled lambdas (Kotlin Lambda): holds the arity. */
public abstract class FunctionBase implements FunctionWithArity {
    private final int arity;

    public FunctionBase(int arity) {
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return this.arity;
    }
}
