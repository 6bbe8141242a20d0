package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Kotlin collection extension functions (kotlin.collections) over Java collections. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** The first element, or null when the list is empty. */
    public static Object firstOrNull(List list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /** A new list holding the elements in iteration order. */
    public static <T> List<T> toList(Iterable<T> items) {
        ArrayList<T> list = new ArrayList<>(sizeOrDefault(items));
        for (T element : items) {
            list.add(element);
        }
        return list;
    }

    /** A new insertion-ordered set of the elements. */
    public static <T> Set<T> toSet(Iterable<T> items) {
        LinkedHashSet<T> set = new LinkedHashSet<>();
        for (T element : items) {
            set.add(element);
        }
        return set;
    }

    /** The elements without repeats, in the order of their first occurrence. */
    public static <T> List<T> distinct(Iterable<T> items) {
        return new ArrayList<>(toSet(items));
    }

    /**
     * Kotlin joinToString$default: null prefix and postfix mean "", a null transform means
     * String.valueOf; the defaults mask is not needed.
     */
    public static String joinToString(Iterable items, CharSequence sep, CharSequence prefix, CharSequence postfix,
            Function1 transform, int mask) {
        StringBuilder builder = new StringBuilder();
        if (prefix != null) {
            builder.append(prefix);
        }
        int count = 0;
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (++count > 1) {
                builder.append(sep);
            }
            builder.append(transform != null ? String.valueOf(transform.invoke(element)) : String.valueOf(element));
        }
        if (postfix != null) {
            builder.append(postfix);
        }
        return builder.toString();
    }

    /** A new list whose element i is list[(i + n) % size]; by one, the first element moves last. */
    public static <T> List<T> rotated(List<T> list, int n) {
        int size = list.size();
        ArrayList<T> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(list.get((i + n) % size));
        }
        return result;
    }

    /** The size of a Collection, else 10 (a capacity guess). */
    public static int sizeOrDefault(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
