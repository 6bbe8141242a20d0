package unnamed;

/**
 * A named marker object, compared by identity.
 */
public final class Symbol {
    public final String symbol;

    public Symbol(String symbol, int unused) {
        this.symbol = symbol;
    }

    @Override
    public final String toString() {
        return "<" + this.symbol + ">";
    }
}
