package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charsets the code uses and the byte tables of base64 alphabets. */
public final class Encodings {
    /** UTF-8, Kotlin's default charset for toByteArray. */
    public static final Charset DEFAULT = StandardCharsets.UTF_8;
    public static final Charset ASCII = StandardCharsets.US_ASCII;

    /** The alphabet's characters as UTF-8 bytes, one per character for base64 alphabets. */
    public final byte[] table;

    private Encodings(byte[] table) {
        this.table = table;
    }

    public static Encodings fromAlphabet(String alphabet) {
        return new Encodings(alphabet.getBytes(DEFAULT));
    }
}
