package unnamed;

/** Number parsing without exceptions (Kotlin toLongOrNull). */
public final class NumberParsing {
    private NumberParsing() {
    }

    /** The decimal value of s ("007" gives 7), or null when it does not parse or overflows. */
    public static Long toLongOrNull(String s) {
        try {
            return Long.valueOf(Long.parseLong(s, 10));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
