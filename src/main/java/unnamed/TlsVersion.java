package unnamed;

/** TLS versions the diagnostics log names. */
public enum TlsVersion {
    TLS_1_3("TLSv1.3"),
    TLS_1_2("TLSv1.2");

    public final String javaName;

    TlsVersion(String javaName) {
        this.javaName = javaName;
    }

    /** The version for a JSSE protocol name such as "TLSv1.3"; null for any other. */
    public static TlsVersion forJavaName(String javaName) {
        for (TlsVersion value : values()) {
            if (value.javaName.equals(javaName)) {
                return value;
            }
        }
        return null;
    }
}
