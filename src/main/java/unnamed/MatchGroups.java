package unnamed;

import java.util.AbstractList;

/** The group values of a match; index 0 is the whole match, an unmatched group reads "". */
public final class MatchGroups extends AbstractList<String> {
    public final RegexMatch result;

    public MatchGroups(RegexMatch result) {
        this.result = result;
    }

    @Override
    public String get(int i) {
        String group = this.result.matcher.group(i);
        return group != null ? group : "";
    }

    @Override
    public int size() {
        return this.result.matcher.groupCount() + 1;
    }
}
