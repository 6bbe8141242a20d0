package unnamed;

/** A function that reports how many arguments it takes (Kotlin FunctionBase). */
public interface FunctionWithArity {
    int getArity();
}
