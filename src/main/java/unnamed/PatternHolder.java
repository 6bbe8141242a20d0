package unnamed;

import java.util.regex.Pattern;

/** A compiled regular expression (Kotlin Regex). */
public final class PatternHolder {
    public final Pattern pattern;

    public PatternHolder(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /** True when the whole input matches. */
    public boolean matches(CharSequence input) {
        return this.pattern.matcher(input).matches();
    }
}
