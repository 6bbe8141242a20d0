package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Kotlin text extension functions (kotlin.text) used by the app and the bundled libraries. */
public final class Strings {
    private Strings() {
    }

    /** True when other occurs in s, optionally ignoring case. */
    public static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) {
        if (!ignoreCase && s instanceof String && other instanceof String) {
            return ((String) s).contains((String) other);
        }
        String text = s.toString();
        String part = other.toString();
        int last = text.length() - part.length();
        for (int i = 0; i <= last; i++) {
            if (text.regionMatches(ignoreCase, i, part, 0, part.length())) {
                return true;
            }
        }
        return false;
    }

    /** True when s begins with prefix, optionally ignoring case. */
    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        if (!ignoreCase) {
            return s.startsWith(prefix);
        }
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Index of c at or after startIndex, or -1. The defaults mask comes from Kotlin's
     * indexOf$default and is not needed here.
     */
    public static int indexOf(CharSequence s, char c, int startIndex, int defaultsMask) {
        if (s instanceof String) {
            return ((String) s).indexOf(c, Math.max(startIndex, 0));
        }
        for (int i = Math.max(startIndex, 0); i < s.length(); i++) {
            if (s.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    /** First index at or after startIndex holding any of chars, or -1. */
    public static int _indexOfAny(CharSequence s, char[] chars, int startIndex, boolean ignoreCase) {
        for (int i = Math.max(startIndex, 0); i < s.length(); i++) {
            char ch = s.charAt(i);
            for (char candidate : chars) {
                if (ch == candidate || (ignoreCase && charsEqualIgnoreCase(ch, candidate))) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static boolean charsEqualIgnoreCase(char a, char b) {
        char upperA = Character.toUpperCase(a);
        char upperB = Character.toUpperCase(b);
        return upperA == upperB || Character.toLowerCase(upperA) == Character.toLowerCase(upperB);
    }

    /** The first n chars of s (Kotlin take). */
    public static String truncate(String s, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
        return s.substring(0, Math.min(n, s.length()));
    }

    /** s without the leading prefix, or s unchanged when it does not start with prefix. */
    public static String removePrefix(String s, String prefix) {
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    /** s without the trailing suffix, or s unchanged when it does not end with suffix. */
    public static String removeSuffix(String s, String suffix) {
        return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    /** True when every char is whitespace (an empty text is blank). */
    public static boolean isBlank(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean containsChar(CharSequence s, char c) {
        return indexOf(s, c, 0, 0) >= 0;
    }

    /**
     * Splits on any of the delimiters, keeping empty parts, the trailing ones too: "a=b&amp;" on
     * '&amp;' gives ["a=b", ""]. Without delimiters the whole text is the only part.
     */
    public static List<String> split(CharSequence s, char[] delimiters) {
        ArrayList<String> parts = new ArrayList<>(10);
        int start = 0;
        while (true) {
            int index = _indexOfAny(s, delimiters, start, false);
            if (index < 0) {
                break;
            }
            parts.add(s.subSequence(start, index).toString());
            start = index + 1;
        }
        parts.add(s.subSequence(start, s.length()).toString());
        return parts;
    }

    /** The text after the first delimiter, or s when delimiter is absent. */
    public static String substringAfter(String s, char delimiter) {
        int index = s.indexOf(delimiter);
        return index == -1 ? s : s.substring(index + 1);
    }

    /** The text after the first delimiter, or s when delimiter is absent. */
    public static String substringAfter(String s, String delimiter) {
        int index = s.indexOf(delimiter);
        return index == -1 ? s : s.substring(index + delimiter.length());
    }

    /** The text before the first delimiter, or s when delimiter is absent. */
    public static String substringBefore(String s, char delimiter) {
        int index = s.indexOf(delimiter);
        return index == -1 ? s : s.substring(0, index);
    }

    /** s without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s.length();
        while (start < end && Character.isWhitespace(s.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.subSequence(start, end);
    }

    /**
     * Kotlin trimIndent: a blank first and last line are dropped, the smallest indent of the
     * non-blank lines is removed from every line, and the lines are joined with "\n".
     */
    public static String trimIndent(String s) {
        List<String> lines = lines(s);
        int minIndent = Integer.MAX_VALUE;
        for (String line : lines) {
            if (isBlank(line)) {
                continue;
            }
            int indent = 0;
            while (indent < line.length() && Character.isWhitespace(line.charAt(indent))) {
                indent++;
            }
            minIndent = Math.min(minIndent, indent);
        }
        if (minIndent == Integer.MAX_VALUE) {
            minIndent = 0;
        }
        int lastIndex = lines.size() - 1;
        StringBuilder builder = new StringBuilder(s.length());
        boolean first = true;
        for (int i = 0; i <= lastIndex; i++) {
            String line = lines.get(i);
            if ((i == 0 || i == lastIndex) && isBlank(line)) {
                continue;
            }
            String trimmed = line.substring(Math.min(minIndent, line.length()));
            if (!first) {
                builder.append('\n');
            }
            builder.append(trimmed);
            first = false;
        }
        return builder.toString();
    }

    /** Splits on "\r\n", "\n" and "\r", as Kotlin lines(). */
    private static List<String> lines(String s) {
        ArrayList<String> lines = new ArrayList<>();
        int start = 0;
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (ch == '\n' || ch == '\r') {
                lines.add(s.substring(start, i));
                if (ch == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                    i++;
                }
                start = i + 1;
            }
            i++;
        }
        lines.add(s.substring(start));
        return lines;
    }

    /** s1 + a + s2 + b. */
    public static String concat(int a, int b, String s1, String s2) {
        return s1 + a + s2 + b;
    }

    /** prefix + v. */
    public static String prefixed(String prefix, int v) {
        return prefix + v;
    }
}
