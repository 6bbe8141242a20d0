/*
 * Static JNI bindings to the hev-socks5-tunnel library, loaded at class initialisation; they start
 * a tunnel from a config path and file descriptor and report its state and stats.
 */
package hev.htproxy;

public final class TProxyService {
    static {
        System.loadLibrary("hev-socks5-tunnel");
    }

    public static native long[] TProxyGetStats();
    public static native boolean TProxyIsRunning();
    public static native boolean TProxyIsReady();
    public static native boolean TProxyStartService(String config_path, int fd);
    public static native boolean TProxyStopService();
}
