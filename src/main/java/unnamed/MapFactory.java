package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/** Kotlin map builders and lookups (mapOf, getValue, plus) and the stream copy helper. */
public final class MapFactory {
    /** The immutable empty map. */
    public static final Map EMPTY = Collections.emptyMap();

    private MapFactory() {
    }

    /** A map of the pairs in argument order; a later pair with the same key wins. */
    public static Map mapOf(Pair... pairs) {
        LinkedHashMap map = new LinkedHashMap<>(Math.max(16, pairs.length * 2));
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    /** The value held for key; a missing key fails. */
    public static Object getValue(Object key, Map map) {
        Object value = map.get(key);
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }

    /** A copy of a with the entries of b put over it. */
    public static LinkedHashMap plus(Map a, Map b) {
        LinkedHashMap map = new LinkedHashMap<>(a);
        map.putAll(b);
        return map;
    }

    /** Copies the whole stream in 8 KiB blocks and returns the byte count. */
    public static long copyTo(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
