package unnamed;

import java.util.regex.Matcher;

/** The result of a successful regex match (Kotlin MatcherMatchResult); groups is built on demand. */
public final class RegexMatch {
    public final Matcher matcher;
    public final CharSequence input;
    public MatchGroups groups;

    public RegexMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
