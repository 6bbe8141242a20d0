package unnamed;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/** List builders (Kotlin listOf/listOfNotNull) and the tunnel's retry and port tables. */
public final class Lists {
    /** Retry delays in seconds, by retry count. */
    private static final long[] RETRY_DELAYS = {2L, 5L, 10L};

    private Lists() {
    }

    /** A fixed list of the items in order; nulls are kept. */
    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return items.length == 0 ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(items));
    }

    /** A list of the non-null items in order. */
    @SafeVarargs
    public static <T> List<T> listOfNotNull(T... items) {
        ArrayList<T> list = new ArrayList<>(items.length);
        for (T item : items) {
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * The ports a user-chosen port may not take. The generated config has a single inbound, on
     * the SOCKS port, so that is the only one.
     */
    public static Collection<Integer> reservedPorts(int socksPort) {
        return Collections.singletonList(socksPort);
    }

    /**
     * The delay in seconds before retry number retryCount (0-based): 2, 5, then 10 seconds; null
     * after three retries or when the failure is not worth retrying. A failure is retryable when
     * its first 8 causes hold an IOException and none that a retry cannot fix: a TLS handshake,
     * peer or certificate failure, an update policy rejection, a 4xx API answer, or an error
     * already worded for the user. The phase is not consulted.
     */
    public static Long retryDelay(int retryCount, String phase, Exception error) {
        if (retryCount >= RETRY_DELAYS.length) {
            return null;
        }
        List causes = SequenceUtils.toList(SequenceUtils.take(SequenceUtils.generate(new ChainFilter(11), error), 8));
        boolean hasIoFailure = false;
        Iterator iterator = causes.iterator();
        while (iterator.hasNext()) {
            Object cause = iterator.next();
            if (cause instanceof SSLHandshakeException || cause instanceof SSLPeerUnverifiedException
                    || cause instanceof CertificateException || cause instanceof UpdatePolicyException
                    || cause instanceof UserFacingException) {
                return null;
            }
            if (cause instanceof ApiRequestException) {
                int status = ((ApiRequestException) cause).status;
                if (400 <= status && status <= 499) {
                    return null;
                }
            }
            if (cause instanceof IOException) {
                hasIoFailure = true;
            }
        }
        return hasIoFailure ? Long.valueOf(RETRY_DELAYS[retryCount]) : null;
    }

    /**
     * The user text for a stored stop reason. The server's reasons take the texts TunnelService
     * shows for a 401 and a 403/404 answer; a system start compares the shown message with this
     * text, so a server's reason must not share the empty text of a plain stop.
     */
    public static String reasonMessage(String reason) {
        switch (reason) {
            case "session-invalid":
                return "\u0648\u0631\u0648\u062f \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u062f\u06cc\u06af\u0631 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628 \u0634\u0648.";
            case "subscription-inactive":
            case "server-removed":
            case "access-denied":
                return "\u0627\u0634\u062a\u0631\u0627\u06a9 \u06cc\u0627 \u0633\u0631\u0648\u0631 \u0645\u062c\u0627\u0632 \u0646\u06cc\u0633\u062a\u061b \u0641\u0647\u0631\u0633\u062a \u0633\u0631\u0648\u0631\u0647\u0627 \u0631\u0627 \u062a\u0627\u0632\u0647 \u06a9\u0646\u06cc\u062f.";
            default:
                return "";
        }
    }
}
