package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects header fields for a Headers value. Fields are taken as they come, without
 * validation; only the value is trimmed, so "Content-Length: 5" read as name and
 * " 5" gives the value "5".
 */
public final class HeadersBuilder {
    final List<String> namesAndValues;

    public HeadersBuilder(int sizeHint) {
        this.namesAndValues = new ArrayList<>(sizeHint * 2);
    }

    /** Adds a field; the value loses its leading and trailing whitespace. */
    public HeadersBuilder add(String name, String value) {
        namesAndValues.add(name);
        namesAndValues.add(value.trim());
        return this;
    }

    /** Removes every field named {@code name}, compared ignoring case. */
    public HeadersBuilder removeAll(String name) {
        for (int i = 0; i < namesAndValues.size(); ) {
            if (name.equalsIgnoreCase(namesAndValues.get(i))) {
                namesAndValues.remove(i);
                namesAndValues.remove(i);
            } else {
                i += 2;
            }
        }
        return this;
    }

    public Headers build() {
        return new Headers(namesAndValues);
    }
}
