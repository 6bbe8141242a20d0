package unnamed;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the app summaries returned by getApps (maps with packageName, name, system and
 * firstInstallTime). Kind 1, the only kind, sorts by the app label, ignoring case.
 */
public final class AppComparator implements Comparator<Object> {
    public final int kind;

    public AppComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        String first = String.valueOf(((Map) a).get("name"));
        String second = String.valueOf(((Map) b).get("name"));
        return String.CASE_INSENSITIVE_ORDER.compare(first, second);
    }
}
