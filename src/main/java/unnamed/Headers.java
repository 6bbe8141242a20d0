package unnamed;

import java.util.List;

/** Immutable list of HTTP header fields in the order received or added; names may repeat. */
public final class Headers {
    /** Names at even indexes, each followed by its value. */
    private final String[] namesAndValues;

    Headers(List<String> namesAndValues) {
        this.namesAndValues = namesAndValues.toArray(new String[0]);
    }

    /** Number of fields. */
    public int size() {
        return namesAndValues.length / 2;
    }

    public String name(int index) {
        return namesAndValues[index * 2];
    }

    public String value(int index) {
        return namesAndValues[index * 2 + 1];
    }

    /** The last value of the field named {@code name}, compared ignoring case; null if absent. */
    public String get(String name) {
        for (int i = namesAndValues.length - 2; i >= 0; i -= 2) {
            if (name.equalsIgnoreCase(namesAndValues[i])) {
                return namesAndValues[i + 1];
            }
        }
        return null;
    }

    /** A builder holding these fields, for copies with changes. */
    HeadersBuilder newBuilder() {
        HeadersBuilder builder = new HeadersBuilder(size());
        for (int i = 0; i < namesAndValues.length; i += 2) {
            builder.namesAndValues.add(namesAndValues[i]);
            builder.namesAndValues.add(namesAndValues[i + 1]);
        }
        return builder;
    }
}
