/*
 * Base for continuation-backed lambdas that report a fixed arity of two and build a readable name.
 */
package unnamed;

public abstract class LambdaBase extends ContinuationBase implements FunctionWithArity {
    public final int arity;

    public LambdaBase(Continuation completion) {
        super(completion);
        this.arity = 2;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        if (completion != null) {
            return super.toString();
        }
        // Without a completion, describe the lambda by its function interface.
        ReflectionSupport.factory.getClass();
        String name = getClass().getGenericInterfaces()[0].toString();
        // Strips the 21-character kotlin.jvm.functions. prefix, so
        // kotlin.jvm.functions.Function2<...> becomes Function2<...>.
        return name.startsWith("kotlin.jvm.functions.") ? name.substring(21) : name;
    }
}
