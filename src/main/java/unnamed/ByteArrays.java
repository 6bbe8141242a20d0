package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/** Kotlin array extension functions (kotlin.collections.ArraysKt) and setOf. */
public final class ByteArrays {
    private ByteArrays() {
    }

    /** An insertion-ordered set of the items (Kotlin setOf). */
    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    /** A new list of the array's elements in order. */
    public static <T> List<T> toList(T[] a) {
        return new ArrayList<>(Arrays.asList(a));
    }

    /** Kotlin first() on an array: fails when the array is empty. */
    public static void requireNonEmpty(Object[] a) {
        if (a.length == 0) {
            throw new NoSuchElementException("Array is empty.");
        }
    }

    /** Concatenates perByte.invoke(value) for every byte, with no separator. */
    public static String toHex(byte[] bytes, Function1 perByte) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append((CharSequence) perByte.invoke(Byte.valueOf(value)));
        }
        return builder.toString();
    }

    /** The bytes of a followed by those of b. */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
