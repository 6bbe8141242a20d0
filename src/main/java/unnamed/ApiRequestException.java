package unnamed;

import java.io.IOException;

/**
 * An HTTP answer outside the accepted status range (or a call refused locally for lack of a
 * session). It is an IOException, so retry logic treats it as a transport-level failure. The
 * diagnostics log writes each instance once and marks it reported.
 */
public class ApiRequestException extends IOException {
    public final int status;
    public final ErrorSource source;
    public final Operation operation;
    public boolean reported;

    public ApiRequestException(int status, ErrorSource source, Operation operation) {
        super("HTTP " + status);
        this.status = status;
        // A missing source means the server answered.
        this.source = source == null ? ErrorSource.SERVER : source;
        this.operation = operation;
    }

    /**
     * Kotlin default-arguments constructor: bit 2 of mask takes the default source (SERVER), bit 4
     * the default operation (null).
     */
    public ApiRequestException(int status, ErrorSource source, int mask) {
        this(status, (mask & 2) != 0 ? ErrorSource.SERVER : source, (Operation) null);
    }
}
