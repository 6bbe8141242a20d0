/*
 * Two-argument search for any of the stored chars from a start index, returning Pair(index, 1) for
 * the one-char match or null when none follows.
 */
package unnamed;

public final class CharIndexFinder implements BinaryFunction {
    
    public final char[] chars;
    
    public CharIndexFinder(final char[] chars) {
        this.chars = chars;
    }
    
    @Override
    public final Object invoke(final Object text, final Object startIndex) {
        final CharSequence charSequence = (CharSequence) text;
        final int start = (Integer) startIndex;
        final int n = Strings._indexOfAny(charSequence, chars, start, false);
        if (n < 0) {
            return null;
        }
        return new Pair<Integer, Integer>(n, 1);
    }
}
