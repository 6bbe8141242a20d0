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
    public static Object firstOrNull(List l) {
        return l.isEmpty() ? null : l.get(0);
    }

    /** A new list holding the elements in iteration order. */
    public static <T> List<T> toList(Iterable<T> it) {
        ArrayList<T> list = new ArrayList<>(sizeOrDefault(it));
        for (T element : it) {
            list.add(element);
        }
        return list;
    }

    /** A new insertion-ordered set of the elements. */
    public static <T> Set<T> toSet(Iterable<T> it) {
        LinkedHashSet<T> set = new LinkedHashSet<>();
        for (T element : it) {
            set.add(element);
        }
        return set;
    }

    /** The elements without repeats, in the order of their first occurrence. */
    public static <T> List<T> distinct(Iterable<T> it) {
        return new ArrayList<>(toSet(it));
    }

    /**
     * Kotlin joinToString$default: null prefix and postfix mean "", a null transform means
     * String.valueOf; the defaults mask is not needed.
     */
    public static String joinToString(Iterable it, CharSequence sep, CharSequence prefix, CharSequence postfix,
            Function1 transform, int mask) {
        StringBuilder builder = new StringBuilder();
        if (prefix != null) {
            builder.append(prefix);
        }
        int count = 0;
        Iterator iterator = it.iterator();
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

    /** A new list whose element i is l[(i + n) % size]; by one, the first element moves last. */
    public static <T> List<T> rotated(List<T> l, int n) {
        int size = l.size();
        ArrayList<T> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(l.get((i + n) % size));
        }
        return result;
    }

    /** The size of a Collection, else 10 (a capacity guess). */
    public static int sizeOrDefault(Iterable it) {
        return it instanceof Collection ? ((Collection) it).size() : 10;
    }
}
