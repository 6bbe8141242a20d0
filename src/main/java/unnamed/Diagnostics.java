/*
 * Keeps a bounded in-memory diagnostic log of connection phases, HTTP events, stage failures,
 * channel timings and probe results, and also holds the latest tunnel state and error summary in
 * static fields. Each record method builds one space-separated key=value line, stamped with the
 * current Instant, and passes it to appendLine, which trims the shared deque by line count and by
 * a character budget. A failure is first walked as a cause chain. classifyFailure then maps each
 * throwable to a short category, and pickPrimaryCause chooses one category for the cause= field.
 * The writers are synchronized, recordHttpEvent on the shared instance and the others as
 * synchronized methods, because the deque and counters are shared static state.
 */
package unnamed;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public final class Diagnostics {
    /**
     * Shared object whose monitor recordHttpEvent locks explicitly; reportFailure$default also
     * routes through it, so those calls serialize with the synchronized instance methods.
     */
    public static final Diagnostics instance = new Diagnostics();
    public static final ExecutorService logExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    public static final AtomicLong idCounter = new AtomicLong();
    /**
     * Insertion-ordered map keyed by request id; recordHttpEvent removes an entry when it logs the
     * finishing event for that request.
     */
    public static final LinkedHashMap<Long, HttpEventLogger> pendingRequests = new LinkedHashMap<>();
    /**
     * Matches a lowercase scheme of up to 16 characters followed by "://" and the rest of the
     * non-space run; lowercase-only classes suffice because classifyFailure lowercases the message
     * before matching.
     */
    public static final PatternHolder urlPattern = new PatternHolder("\\b[a-z][a-z0-9+.-]{0,15}://\\S+");
    /**
     * Matches one or more dot-terminated labels followed by a final label that starts with a
     * letter, so dotted host names in a message become " redacted " before keyword checks.
     */
    public static final PatternHolder hostPattern = new PatternHolder("\\b(?:[a-z0-9_-]+\\.)+[a-z][a-z0-9_-]*\\b");
    /**
     * Oldest line at the head, newest at the tail; appendLine is the only shown code that adds to
     * or removes from it.
     */
    public static final ArrayDeque<String> logLines = new ArrayDeque<>();
    private static final int maxLogChars = 20 * 1024;
    private static final int retainedLines = 160;
    /**
     * Running total of characters in logLines, counting one extra per line for a separator; it
     * must be kept in step with every add and remove.
     */
    public static int logSize;
    public static String phase = "idle";
    /**
     * Zero means no phase has started yet, so enterPhase skips the phase-finished line on its
     * first call.
     */
    public static long phaseStartNanos;
    public static String tunnelMode = "unknown";
    public static boolean tunEnabled;
    public static Boolean bridgeReady;
    public static String lastError = "none";
    public static String lastRunStatus = "not-run";
    public static long probeStartNanos;
    /**
     * Display labels keyed by phase name; it covers only part of knownPhases.
     */
    public static final Map<String, String> phaseLabels = MapFactory.mapOf(
            new Pair("idle", "\u0634\u0631\u0648\u0639 \u0646\u0634\u062f\u0647"),
            new Pair("version-policy", "\u0628\u0631\u0631\u0633\u06cc \u0646\u0633\u062e\u0647"),
            new Pair("connection-policy", "\u062e\u0648\u0627\u0646\u062f\u0646 \u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644"),
            new Pair("fresh-connections", "\u062f\u0631\u06cc\u0627\u0641\u062a \u0633\u0631\u0648\u0631\u0647\u0627"),
            new Pair("profile", "\u0633\u0627\u062e\u062a \u067e\u06cc\u06a9\u0631\u0628\u0646\u062f\u06cc"),
            new Pair("vpn-permission", "\u0645\u062c\u0648\u0632 \u0627\u0646\u062f\u0631\u0648\u06cc\u062f"),
            new Pair("core-validate", "\u0627\u0639\u062a\u0628\u0627\u0631\u0633\u0646\u062c\u06cc \u0647\u0633\u062a\u0647"),
            new Pair("core-start", "\u0631\u0627\u0647\u200c\u0627\u0646\u062f\u0627\u0632\u06cc \u0647\u0633\u062a\u0647"),
            new Pair("tun-start", "\u0631\u0627\u0647\u200c\u0627\u0646\u062f\u0627\u0632\u06cc \u0631\u0627\u0628\u0637 VPN"),
            new Pair("initial-health", "\u0628\u0631\u0631\u0633\u06cc \u0627\u0648\u0644\u06cc\u0647\u0654 \u0627\u062a\u0635\u0627\u0644"),
            new Pair("connected", "\u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0642\u0631\u0627\u0631 \u0634\u062f\u0647"),
            new Pair("core-stop", "\u062a\u0648\u0642\u0641 \u0647\u0633\u062a\u0647")
    );
    /**
     * Allowlist for phase and stage names; enterPhase and recordStageFailure replace any name
     * outside it with "unknown".
     */
    public static final Set<String> knownPhases = ByteArrays.setOf(new String[]{
            "idle", "version-policy", "connection-policy", "connection-settings", "connection-mode", "fresh-connections", "profile", "vpn-permission",
            "proxy-bind", "core-validate", "core-start", "tun-start",
            "initial-health", "core-unexpected-stop", "network-change",
            "connected", "core-stop", "failure-cleanup",
            "health-tcp", "health-delay", "health-egress", "health-partial", "health-ok",
            "vault-decrypt", "api-request", "server-tests-cancelled",
            "server-test-tcp", "server-test-delay", "server-tests",
            "channel-request", "suggested-server-selected",
            "service-request", "quick-settings-request",
            "vpn-permission-granted", "vpn-permission-denied", "login-callback",
            "bridge-stop", "tun-close"
    });
    /**
     * recordChannelTiming drops timings for any command not in this set.
     */
    public static final Set<String> channelCommands = ByteArrays.setOf(new String[]{
            "bootstrap", "session", "listSubscriptions", "refreshServers", "checkConnection", "diagnostics", "loginPassword", "loginStart",
            "loginResume", "loginCancel", "loginLink", "exchange", "logout", "connect", "test"
    });
    public static final Set<String> exceptionNames = ByteArrays.setOf(new String[]{
            "IOException", "EOFException", "InterruptedIOException", "SocketTimeoutException",
            "ConnectException", "SocketException", "UnknownHostException", "ProtocolException",
            "SSLException", "SSLHandshakeException", "SSLPeerUnverifiedException", "CertificateException",
            "StreamResetException", "ConnectionShutdownException", "ApiRequestException", "UpdatePolicyException",
            "IllegalStateException", "IllegalArgumentException", "CancellationException"
    });
    /**
     * Only these codes are accepted as the word after the reset prefix in findHttp2ErrorCode; any
     * other word there yields no h2_code field.
     */
    public static final Set<String> http2ErrorCodes = ByteArrays.setOf(new String[]{
            "NO_ERROR", "PROTOCOL_ERROR", "INTERNAL_ERROR", "FLOW_CONTROL_ERROR", "SETTINGS_TIMEOUT",
            "STREAM_CLOSED", "FRAME_SIZE_ERROR", "REFUSED_STREAM", "CANCEL", "COMPRESSION_ERROR",
            "CONNECT_ERROR", "ENHANCE_YOUR_CALM", "INADEQUATE_SECURITY", "HTTP_1_1_REQUIRED"
    });

    /**
     * Logs one HTTP lifecycle event built from the event's own logLine(), adding cause details
     * when an IOException is given; finished=true also drops the request from pendingRequests.
     */
    public static final void recordHttpEvent(String stage, HttpEventLogger event, IOException error, boolean finished) {
        synchronized (instance) {
            // Walk the cause chain, at most six levels deep.
            List causes = SequenceUtils.toList(SequenceUtils.take(SequenceUtils.generate(new ChainFilter(6), error), 6));
            ArrayList classified = new ArrayList<>(CollectionUtils.sizeOrDefault(causes));
            Iterator iterator = causes.iterator();
            while (iterator.hasNext()) {
                classified.add(classifyFailure((Throwable) iterator.next()));
            }
            // Duplicates are removed so a chain such as timeout, timeout, io-failure is reported
            // as timeout>io-failure.
            List distinctCauses = CollectionUtils.distinct(classified);
            if (error != null) {
                // lastError is only overwritten for real failures, so an info event leaves the
                // previous error summary in place.
                lastError = event.logLine() + " cause=" + pickPrimaryCause(distinctCauses) + " types=" + describeTypes(causes);
            }
            Instant now = Instant.now();
            String level = error == null ? "info" : "error";
            String summary = event.logLine();
            // An empty chain leaves out the cause, chain and types fields entirely instead of
            // printing cause=none.
            String causeText = causes.isEmpty() ? ""
                    : " cause=" + pickPrimaryCause(distinctCauses) + " chain=" + CollectionUtils.joinToString(distinctCauses, ">", null, null, null, 62)
                    + " types=" + describeTypes(causes);
            String h2Code = findHttp2ErrorCode(causes);
            String h2Text = h2Code != null ? " h2_code=" + h2Code : "";
            // Produces a line like "<instant> level=error stage=<stage> <summary> cause=timeout
            // chain=timeout>io-failure types=... h2_code=CANCEL".
            appendLine(now + " level=" + level + " stage=" + stage + " " + summary + causeText + h2Text);
            if (finished) {
                pendingRequests.remove(Long.valueOf(event.requestId));
            }
        }
    }

    /**
     * Not synchronized itself; each shown caller already holds the lock, which keeps logSize
     * consistent with the deque.
     */
    public static void appendLine(String line) {
        ArrayDeque<String> lines = logLines;
        lines.addLast(line);
        // Adds one per line so that the count matches the text once lines are joined with
        // separators.
        logSize = line.length() + 1 + logSize;
        // Drop the oldest lines once the buffer is over its line or size budget.
        while (lines.size() > retainedLines || logSize + 406 > maxLogChars) {
            logSize -= lines.removeFirst().length() + 1;
        }
    }

    public static String describeTypes(List causes) {
        // Renders the raw cause list, with duplicates kept, as ">"-joined text through
        // ChainFilter(5).
        return CollectionUtils.joinToString(causes, ">", null, null, new ChainFilter(5), 30);
    }

    /**
     * Returns the first recognized code found in the chain, scanning outermost first, or null when
     * none matches.
     */
    public static String findHttp2ErrorCode(List causes) {
        Iterator iterator = causes.iterator();
        String code;
        do {
            boolean hasNext = iterator.hasNext();
            code = null;
            if (!hasNext) {
                return code;
            }
            String message = ((Throwable) iterator.next()).getMessage();
            if (message != null && Strings.startsWith(message, "stream was reset: ", false)) {
                // For the message "stream was reset: REFUSED_STREAM", the text after the prefix,
                // cut at the first space, is "REFUSED_STREAM", which is in the set and is
                // returned.
                String candidate = Strings.substringBefore(Strings.substringAfter(message, "stream was reset: "), ' ');
                if (http2ErrorCodes.contains(candidate)) {
                    code = candidate;
                }
            }
        } while (code == null);
        return code;
    }

    /**
     * Example traces: [io-failure, timeout] gives "timeout" from the first pass; [connect-failed,
     * io-failure] gives "connect-failed" from the reverse pass; [unknown, io-failure] gives the
     * last entry "io-failure"; an empty list gives "none".
     */
    public static String pickPrimaryCause(List causes) {
        // Prefer a specific cause; otherwise take the last one that is not a generic fallback.
        Iterator iterator = causes.iterator();
        Object found;
        String cause;
        do {
            if (!iterator.hasNext()) {
                // Setting found to null is what ends the first pass with no match and sends
                // control to the reverse scan.
                found = null;
                break;
            }
            found = iterator.next();
            cause = (String) found;
        } while (!ByteArrays.setOf(new String[]{"timeout", "h2-stream-reset", "h2-connection-shutdown", "cancelled"}).contains(cause));
        String primary = (String) found;
        if (primary == null) {
            ListIterator reverse = causes.listIterator(causes.size());
            Object specific;
            String candidate;
            do {
                if (!reverse.hasPrevious()) {
                    specific = null;
                    break;
                }
                specific = reverse.previous();
                candidate = (String) specific;
            } while (ByteArrays.setOf(new String[]{"unknown", "io-failure", "invalid-state"}).contains(candidate));
            primary = (String) specific;
            if (primary == null) {
                // Reached only when every entry is generic, so the outermost-last generic category
                // is still reported rather than "none".
                String last = (String) (!causes.isEmpty() ? causes.get(causes.size() - 1) : null);
                if (last == null) {
                    return "none";
                }
                return last;
            }
            return primary;
        }
        return primary;
    }

    /**
     * Maps one throwable, without its causes, to a category; the order of tests matters because
     * the first match wins. Type checks for API errors and update policy come before any text
     * check, and text hints such as a timeout message win over the SSL and socket exception types.
     */
    public static final String classifyFailure(final Throwable throwable) {
        final String lowerCase;
        final String withoutUrls;
        final String redacted;
        String message = throwable.getMessage();
        if (message != null) {
            // Locale.ROOT keeps lowercasing independent of the device locale, so the English
            // keyword checks behave the same everywhere.
            lowerCase = message.toLowerCase(Locale.ROOT);
        } else {
            lowerCase = "";
        }
        // Strip URLs and host names before matching on the message.
        withoutUrls = ((Pattern) Diagnostics.urlPattern.pattern).matcher(lowerCase).replaceAll(" redacted ");
        redacted = ((Pattern) Diagnostics.hostPattern.pattern).matcher(withoutUrls).replaceAll(" redacted ");
        if (throwable instanceof ApiRequestException) {
            ErrorSource source = ((ApiRequestException) throwable).source;
            // A LOCAL_SESSION source means the failure came from missing local session state
            // rather than a server response.
            if (source == ErrorSource.LOCAL_SESSION) {
                return "session-missing";
            }
            return "http-status";
        }
        if (throwable instanceof UpdatePolicyException) {
            return "update-policy-rejected";
        }
        // Both OkHttp HTTP/2 types are compared by exact class name, so subclasses do not match
        // and these classes need not be referenced at compile time; the message prefix catches
        // resets raised under other types.
        if (!throwable.getClass().getName().equals("okhttp3.internal.http2.StreamResetException")
                && !Strings.startsWith(redacted, "stream was reset: ", false)) {
            if (throwable.getClass().getName().equals("okhttp3.internal.http2.ConnectionShutdownException")) {
                return "h2-connection-shutdown";
            }
            if (!(throwable instanceof CancellationException)) {
                boolean isIoException = throwable instanceof IOException;
                // A plain IOException counts as cancelled only when its whole redacted message is
                // exactly "canceled" or "cancelled"; a longer message falls through to the other
                // checks.
                if (!isIoException || !redacted.equals("canceled") && !redacted.equals("cancelled")) {
                    // BindException is a kind of SocketException, so it has to be tested before
                    // the generic socket and I/O fallbacks.
                    if (throwable instanceof BindException) {
                        return "address-in-use";
                    }
                    if (!(throwable instanceof SocketTimeoutException) && !Strings.contains(redacted, "deadline exceeded", false)
                            && !Strings.contains(redacted, "timed out", false)) {
                        if (!Strings.contains(redacted, "connection refused", false) && !Strings.contains(redacted, "econnrefused", false)) {
                            if (!Strings.contains(redacted, "connection reset", false) && !Strings.contains(redacted, "broken pipe", false)) {
                                if (!Strings.contains(redacted, "socket closed", false) && !Strings.contains(redacted, "socket is closed", false)) {
                                    if (!Strings.contains(redacted, "network is unreachable", false)
                                            && !Strings.contains(redacted, "no route to host", false)
                                            && !Strings.contains(redacted, "enetunreach", false)) {
                                        if (Strings.contains(redacted, "hostname", false)
                                                && (Strings.contains(redacted, "not verified", false) || Strings.contains(redacted, "mismatch", false))) {
                                            return "hostname-mismatch";
                                        }
                                        if (Strings.contains(redacted, "certificate", false)
                                                && (Strings.contains(redacted, "expired", false) || Strings.contains(redacted, "not yet valid", false))) {
                                            return "certificate-time-invalid";
                                        }
                                        if (!Strings.contains(redacted, "trust anchor", false) && !Strings.contains(redacted, "certpath", false)
                                                && !Strings.contains(redacted, "unknown authority", false)) {
                                            // SSLHandshakeException and SSLPeerUnverifiedException
                                            // both extend SSLException, so they must be tested
                                            // before it or they would report as "tls-error".
                                            if (throwable instanceof SSLHandshakeException) {
                                                return "tls-handshake-failed";
                                            }
                                            if (throwable instanceof SSLPeerUnverifiedException) {
                                                return "tls-peer-unverified";
                                            }
                                            if (throwable instanceof SSLException) {
                                                return "tls-error";
                                            }
                                            if (throwable instanceof UnknownHostException) {
                                                return "dns-lookup-failed";
                                            }
                                            if (throwable instanceof ConnectException) {
                                                return "connect-failed";
                                            }
                                            if (throwable instanceof ProtocolException) {
                                                return "protocol-error";
                                            }
                                            if (throwable instanceof EOFException) {
                                                return "eof";
                                            }
                                            if (Strings.contains(redacted, "unexpected end of stream", false)) {
                                                return "unexpected-eof";
                                            }
                                            // SocketTimeoutException also extends
                                            // InterruptedIOException but was already reported as
                                            // "timeout" above, so this branch sees only the other
                                            // interrupted-I/O cases.
                                            if (throwable instanceof InterruptedIOException) {
                                                return "interrupted-io";
                                            }
                                            if (throwable instanceof SecurityException) {
                                                return "permission-denied";
                                            }
                                            if (throwable instanceof IllegalArgumentException) {
                                                return "invalid-input";
                                            }
                                            if (throwable instanceof IllegalStateException) {
                                                return "invalid-state";
                                            }
                                            // Catches IOExceptions that matched nothing more
                                            // specific; pickPrimaryCause treats this and "unknown"
                                            // as generic fallbacks.
                                            if (isIoException) {
                                                return "io-failure";
                                            }
                                            return "unknown";
                                        }
                                        return "certificate-untrusted";
                                    }
                                    return "network-unreachable";
                                }
                                return "socket-closed";
                            }
                            return "connection-reset";
                        }
                        return "connection-refused";
                    }
                    return "timeout";
                }
            }
            return "cancelled";
        }
        return "h2-stream-reset";
    }

    /**
     * Mask bit 0x2 discards the error, and the stage is then logged at info level with cause
     * "none". The operation is always UNKNOWN here.
     */
    public static void reportFailure$default(int mask, String stage, Throwable error) {
        // Only bit 0x2 of the mask is read; other bits are ignored.
        Throwable cause = (mask & 2) != 0 ? null : error;
        Operation operation = Operation.UNKNOWN;
        instance.recordStageFailure(stage, cause, operation);
    }

    /**
     * Closes the current phase with its elapsed time and opens a new one, so each call writes up
     * to two lines.
     */
    public final synchronized void enterPhase(String newPhase) {
        long nanoTime = System.nanoTime();
        if (phaseStartNanos != 0L) {
            Instant now = Instant.now();
            String finishedPhase = phase;
            // Integer division truncates, so for example 2,500,000 ns elapsed is logged as
            // elapsed_ms=2.
            long elapsedMs = (nanoTime - phaseStartNanos) / 1000000L;
            appendLine(now + " level=info stage=phase-finished phase=" + finishedPhase + " elapsed_ms=" + elapsedMs);
        }
        // An unlisted name is stored as "unknown", and the next phase-finished line reports it
        // under that name.
        phase = !knownPhases.contains(newPhase) ? "unknown" : newPhase;
        phaseStartNanos = nanoTime;
        Instant now = Instant.now();
        String startedPhase = phase;
        appendLine(now + " level=info stage=phase-started phase=" + startedPhase);
    }

    /**
     * Logs a stage outcome with its classified cause chain and any HTTP status, source and
     * operation taken from the first ApiRequestException in the chain; when the chain is empty the
     * cause is "none" and the level follows error.
     */
    public final synchronized void recordStageFailure(String stage, Throwable error, Operation operation) {
        if (!knownPhases.contains(stage)) {
            stage = "unknown";
        }
        List causes = SequenceUtils.toList(SequenceUtils.take(SequenceUtils.generate(new ChainFilter(4), error), 6));
        ArrayList apiErrors = new ArrayList<>();
        for (Object cause : causes) {
            if (cause instanceof ApiRequestException) {
                apiErrors.add(cause);
            }
        }
        ApiRequestException apiError = (ApiRequestException) CollectionUtils.firstOrNull(apiErrors);
        // Each API error is logged only once.
        if (apiError != null && apiError.reported) {
            return;
        }
        ArrayList classified = new ArrayList<>(CollectionUtils.sizeOrDefault(causes));
        Iterator iterator = causes.iterator();
        while (iterator.hasNext()) {
            classified.add(classifyFailure((Throwable) iterator.next()));
        }
        List distinctCauses = CollectionUtils.distinct(classified);
        String primaryCause = pickPrimaryCause(distinctCauses);
        if (error != null) {
            lastError = "stage=" + stage + " cause=" + primaryCause + " types=" + describeTypes(causes);
        }
        Integer httpStatus = null;
        // Only a status in the range 100 to 599 is printed; any other value leaves out the status
        // field while source is still shown.
        if (apiError != null && apiError.status >= 100 && apiError.status < 600) {
            httpStatus = apiError.status;
        }
        String level = error == null ? "info" : "error";
        Instant now = Instant.now();
        String chainText = distinctCauses.isEmpty() ? "" : " chain=" + CollectionUtils.joinToString(distinctCauses, ">", null, null, null, 62);
        String statusText;
        if (httpStatus != null) {
            // A session-local error shows its number as status= and a server response shows it as
            // http=, so the log separates the two kinds.
            if (apiError.source == ErrorSource.LOCAL_SESSION) {
                statusText = " status=" + httpStatus.intValue();
            } else {
                statusText = " http=" + httpStatus.intValue();
            }
        } else {
            statusText = "";
        }
        String sourceText = apiError != null ? " source=" + apiError.source.label : "";
        String operationText;
        // The operation field is left out only when there is no API error and the caller passed
        // UNKNOWN; an operation carried by the API error overrides the argument.
        if (apiError == null && operation == Operation.UNKNOWN) {
            operationText = "";
        } else {
            if (apiError != null && apiError.operation != null) {
                operation = apiError.operation;
            }
            operationText = " operation=" + operation.label;
        }
        String typesText = causes.isEmpty() ? "" : " types=" + describeTypes(causes);
        String h2Code = findHttp2ErrorCode(causes);
        String h2Text = h2Code != null ? " h2_code=" + h2Code : "";
        String line = now + " level=" + level + " stage=" + stage + " cause=" + primaryCause + chainText + statusText + sourceText
                + operationText + typesText + h2Text;
        if (apiError != null) {
            // Marked before the append, so a later call seeing the same exception in its chain
            // returns at the reported check.
            apiError.reported = true;
        }
        appendLine(line);
    }

    /**
     * queuedAtNanos and startedAtNanos are expected to be System.nanoTime readings, since elapsed
     * time is measured against the current System.nanoTime.
     */
    public final synchronized void recordChannelTiming(String command, long queuedAtNanos, long startedAtNanos) {
        if (!channelCommands.contains(command)) {
            return;
        }
        Instant now = Instant.now();
        long queued = startedAtNanos - queuedAtNanos;
        // A negative gap is clamped to 0; for example, queued at 1,000,000,000 ns and started at
        // 1,250,000,000 ns logs queue_ms=250.
        long queueMs = (queued < 0L ? 0L : queued) / 1000000L;
        long elapsed = System.nanoTime() - startedAtNanos;
        long elapsedMs = (elapsed >= 0L ? elapsed : 0L) / 1000000L;
        appendLine(now + " level=info stage=channel-timing command=" + command + " queue_ms=" + queueMs + " elapsed_ms=" + elapsedMs);
    }

    /**
     * Writes one line per attempt, each stamped separately, to both the buffer and logcat under
     * the tag "jServiceProbe"; an empty attempt list writes nothing.
     */
    public final synchronized void recordProbeAttempts(DelayResult report) {
        for (ProbeAttempt attempt : (List<ProbeAttempt>) report.attempts) {
            Instant now = Instant.now();
            String target = attempt.target;
            int attemptNumber = attempt.attempt;
            boolean newTls = attempt.newTls;
            long setupMs = attempt.setupMs;
            long requestMs = attempt.requestMs;
            long elapsedMs = attempt.elapsedMs;
            boolean success = attempt.success;
            String line = now + " level=info stage=probe-get target=" + target + " attempt=" + attemptNumber + " new_tls=" + newTls
                    + " setup_ms=" + setupMs + " request_ms=" + requestMs + " elapsed_ms=" + elapsedMs + " success=" + success;
            appendLine(line);
            Log.i("jServiceProbe", line);
        }
    }

    /**
     * Writes the socket, protect and connect timings of one TCP probe to the buffer and to logcat
     * as a single line.
     */
    public final synchronized void recordTcpProbe(TcpTiming timing) {
        Instant now = Instant.now();
        long socketMs = timing.socketMs;
        long protectMs = timing.protectMs;
        long connectMs = timing.connectMs;
        String line = now + " level=info stage=probe-tcp socket_ms=" + socketMs + " protect_ms=" + protectMs + " connect_ms=" + connectMs;
        appendLine(line);
        Log.i("jServiceProbe", line);
    }

    /**
     * proxyMode picks "proxy" or "vpn"; a null ready keeps bridgeReady null but is logged as
     * bridge_ready=unknown.
     */
    public final synchronized void updateTunnelState(boolean proxyMode, boolean tun, Boolean ready) {
        tunnelMode = proxyMode ? "proxy" : "vpn";
        tunEnabled = tun;
        bridgeReady = ready;
        Instant now = Instant.now();
        String mode = tunnelMode;
        Object readyText = ready == null ? "unknown" : ready;
        appendLine(now + " level=info stage=tunnel-state mode=" + mode + " tun=" + tun + " bridge_ready=" + readyText);
    }
}
