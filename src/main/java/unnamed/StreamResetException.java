package unnamed;

import java.io.IOException;

/**
 * Thrown when the peer resets an HTTP/2 stream. The message names the RST_STREAM error code, in
 * the "stream was reset: NAME" form that Diagnostics.findHttp2ErrorCode reads back.
 */
public final class StreamResetException extends IOException {
    // HTTP/2 error codes 0x0..0xd (RFC 9113 section 7), indexed by code.
    private static final String[] CODE_NAMES = {
            "NO_ERROR", "PROTOCOL_ERROR", "INTERNAL_ERROR", "FLOW_CONTROL_ERROR", "SETTINGS_TIMEOUT",
            "STREAM_CLOSED", "FRAME_SIZE_ERROR", "REFUSED_STREAM", "CANCEL", "COMPRESSION_ERROR",
            "CONNECT_ERROR", "ENHANCE_YOUR_CALM", "INADEQUATE_SECURITY", "HTTP_1_1_REQUIRED"
    };

    public final int errorCode;

    public StreamResetException(int errorCode) {
        super("stream was reset: " + codeName(errorCode));
        this.errorCode = errorCode;
    }

    /**
     * The code's name, or "0x" and its hex value for a code HTTP/2 does not define.
     */
    public static String codeName(int errorCode) {
        if (errorCode >= 0 && errorCode < CODE_NAMES.length) {
            return CODE_NAMES[errorCode];
        }
        return "0x" + Integer.toHexString(errorCode);
    }
}
