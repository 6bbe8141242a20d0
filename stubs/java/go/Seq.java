// Stand-in for gomobile's go.Seq (the Java half of the gomobile bind runtime): it loads the
// native library "gojni" (here stubs/native/gojni.c) and keeps the reference table that the
// bound proxy classes (Jservicecore.proxyProtector) report to.
package go;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime shared by the bound classes: loading it loads the native library, and the proxies of
 * native-side objects register their reference numbers here.
 */
public final class Seq {
    /** refnum -> entry holding the proxy and how many times it was handed back to native code. */
    private static final Map<Integer, Ref> refs = new HashMap<>();

    static {
        // Loaded when the class initializes, so the bound classes' natives bind after touch().
        System.loadLibrary("gojni");
    }

    private Seq() {}

    /**
     * Calling this forces the static initializer (and so the library load) to run.
     */
    public static void touch() {}

    /**
     * A Java wrapper of a native-side object; incRefnum hands its reference number back to native
     * code.
     */
    public interface Proxy {
        int incRefnum();
    }

    /** One tracked native-side object: its latest Java proxy and its hand-back count. */
    private static final class Ref {
        Proxy proxy;
        int count;

        Ref(Proxy proxy) {
            this.proxy = proxy;
        }
    }

    /**
     * Records that the proxy's native object is handed back to native code once more.
     */
    public static void incGoRef(int refnum, Proxy proxy) {
        synchronized (refs) {
            Ref ref = refs.get(refnum);
            if (ref == null) {
                ref = new Ref(proxy);
                refs.put(refnum, ref);
            }
            ref.proxy = proxy;
            ref.count++;
        }
    }

    /**
     * Registers a newly built proxy for refnum, so the native object it wraps stays known while the
     * proxy exists.
     */
    public static void trackGoRef(int refnum, Proxy proxy) {
        synchronized (refs) {
            Ref ref = refs.get(refnum);
            if (ref == null) {
                refs.put(refnum, new Ref(proxy));
            } else {
                ref.proxy = proxy;
            }
        }
    }
}
