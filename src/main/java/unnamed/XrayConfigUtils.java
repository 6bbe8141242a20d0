/*
 * Validates JSON connection policies and outbound definitions, then assembles them into one JSON
 * proxy configuration string with a local SOCKS inbound, DNS servers and routing rules.
 * parsePolicy checks a policy object field by field through requireExactKeys, getLongField,
 * getStringField and getStringInSet, and loadCachedPolicy wraps it with a receipt time plus age
 * and version checks. buildXrayConfig takes exactly four outbounds, checks each against a fixed
 * schema, and orders them so the chosen default route comes first; buildProbeConfig cuts that
 * result down to the inbound and the proxy outbound. The remaining methods are standalone helpers
 * for JSON conversion, chunked text writing, hex parsing, system properties, job completion
 * handlers and thread-context bookkeeping.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class XrayConfigUtils {
    /**
     * Lowercase hex characters in digit order, so HEX_DIGITS[v] gives the character for a value v
     * from 0 to 15.
     */
    public static final char[] HEX_DIGITS;
    /**
     * Shared zero-length arrays, so callers that need an empty array can reuse one instance
     * instead of allocating.
     */
    public static final int[] EMPTY_INT_ARRAY;
    public static final Object[] EMPTY_OBJECT_ARRAY;
    /**
     * Sentinel symbol built in the static block; no method in this class reads it.
     */
    public static final Symbol NULL_VALUE;
    /**
     * Returned by updateThreadContext when the context has no elements. restoreThreadContext
     * compares against it by identity, so it must be this exact instance.
     */
    public static final Symbol NO_ELEMENTS_MARKER;

    static {
        EMPTY_OBJECT_ARRAY = new Object[0];
        EMPTY_INT_ARRAY = new int[0];
        HEX_DIGITS = "0123456789abcdef".toCharArray();
        NO_ELEMENTS_MARKER = new Symbol("NO_THREAD_ELEMENTS", 3);
        NULL_VALUE = new Symbol("NULL", 3);
    }

    /**
     * The only abstract member; subclasses supply it, and no method in this class calls it.
     */
    public abstract List clean(String hostname, List chain);

    /**
     * Returns either NO_ELEMENTS_MARKER or the result of folding the context with
     * ContextOperations.UPDATE. A caller passes that value back to restoreThreadContext later. A
     * null count is first filled in by threadElementCount, which folds the context with COUNT
     * starting from 0.
     */
    public static final Object updateThreadContext(ExecutionContext context, Object count) {
        if (count == null) {
            count = threadElementCount(context);
        }
        // Identity check against the boxed zero count.
        if (count == Integer.valueOf(0)) {
            return NO_ELEMENTS_MARKER;
        }
        // The fold starts from a fresh ThreadState sized by the count, so the count must be the
        // number of elements the UPDATE fold will visit.
        if (count instanceof Integer) {
            return context.fold(new ThreadState(((Number) count).intValue(), context), ContextOperations.UPDATE);
        }
        // Any count that is neither zero nor an Integer is reported through Log2.unreachable.
        Log2.unreachable();
        return null;
    }

    /**
     * Only the three literal strings pass, and the comparison is case-sensitive. buildXrayConfig
     * calls this before anything else, so its usage-type switch only ever sees these values.
     */
    public static final void validateUsageType(String usageType) {
        if (!Lists.listOf(new String[]{"general", "gaming", "iran-ip"}).contains(usageType)) {
            Log2.requireFailed("\u0646\u0648\u0639 \u0627\u0633\u062a\u0641\u0627\u062f\u0647\u0654 \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
        }
    }

    // "finalmask" is only accepted directly inside the given object (the proxy's streamSettings).
    public static final void checkNoForbiddenKeys(Object value, JSONObject finalmaskOwner) throws JSONException {
        // Walks the whole JSON tree depth-first. Only JSONObject and JSONArray values are
        // examined; strings, numbers, booleans and JSONObject.NULL end the recursion with no
        // check.
        if (value instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) value;
            Iterator<String> iterator = jsonObject.keys();
            iterator.getClass();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Keys in this set are rejected at any depth, whatever their value. The set is
                // rebuilt for each key visited.
                if (ByteArrays.setOf(new String[]{"masterKeyLog", "keyLogFile", "dialerProxy", "proxySettings", "sockopt",
                        "echSockopt", "browserForwarder", "useBrowserForwarding", "sendThrough", "reverse"}).contains(key)) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return;
                }
                // These keys may appear, but only with a value equal to Boolean.FALSE. For
                // example, "allowInsecure": false passes, while true, or the string "false",
                // fails.
                if (ByteArrays.setOf(new String[]{"allowInsecure", "allowInsecureIfPinnedPeerCertificate", "show",
                        "disableSystemRoot"}).contains(key) && !Objects2.areEqual(jsonObject.get(key), Boolean.FALSE)) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return;
                }
                // An identity comparison, not equals. A "finalmask" key passes only inside the
                // exact object passed as finalmaskOwner. When the owner is null, as
                // buildXrayConfig passes for every tag except "proxy", "finalmask" fails
                // everywhere.
                if (Objects2.areEqual(key, "finalmask") && value != finalmaskOwner) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return;
                }
                // Children are checked only after the key itself has passed all three tests, and
                // nesting depth is not limited.
                Object child = jsonObject.get(key);
                child.getClass();
                checkNoForbiddenKeys(child, finalmaskOwner);
            }
        } else if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            int length = jsonArray.length();
            // Array elements are checked in index order with the same owner, so a finalmask inside
            // any array element fails unless that element is the owner object itself.
            for (int i = 0; i < length; i++) {
                Object child = jsonArray.get(i);
                child.getClass();
                checkNoForbiddenKeys(child, finalmaskOwner);
            }
        }
    }

    /**
     * Writes text to the stream in the given charset. Text under 16384 characters is encoded in
     * one String.getBytes call. Longer text is encoded in 8192-character chunks through an encoder
     * set to REPLACE, so memory use stays bounded for large strings.
     */
    public static final void writeTextChunked(FileOutputStream fileOutputStream, String text, Charset charset) throws IOException {
        charset.getClass();
        if (text.length() < 16384) {
            byte[] bytes = text.getBytes(charset);
            bytes.getClass();
            fileOutputStream.write(bytes);
            return;
        }
        // REPLACE on both malformed and unmappable input, so encoding substitutes replacement
        // bytes instead of reporting an error.
        CharsetEncoder encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        CharBuffer charBuffer = CharBuffer.allocate(8192);
        encoder.getClass();
        // Sized for the worst case of a full chunk. For UTF-8, maxBytesPerChar is 3.0, giving 3 *
        // 8192 = 24576 bytes, so encoding one chunk cannot overflow the byte buffer.
        ByteBuffer byteBuffer = ByteBuffer.allocate(((int) Math.ceil((double) encoder.maxBytesPerChar())) * 8192);
        byteBuffer.getClass();
        // Number of characters carried over from the previous chunk (a split surrogate pair).
        int carried = 0;
        int end;
        for (int start = 0; start < text.length(); start = end) {
            // Leaves room for the carried-over character, so leftover plus new characters never
            // exceed 8192. For 20000 characters with nothing carried, the chunks are 0..8192,
            // 8192..16384 and 16384..20000.
            int count = Math.min(8192 - carried, text.length() - start);
            end = start + count;
            char[] chars = charBuffer.array();
            chars.getClass();
            // New characters are copied in after the carried slot at index 0, and the limit on the
            // next line covers both.
            text.getChars(start, end, chars, carried);
            ((Buffer) charBuffer).limit(count + carried);
            int length = text.length();
            carried = 1;
            // endOfInput is true only for the chunk that reaches the end of the text. Any result
            // other than underflow, such as overflow, is reported through Log2.illegalState and
            // ends the loop.
            if (!encoder.encode(charBuffer, byteBuffer, end == length).isUnderflow()) {
                Log2.illegalState("Check failed.");
                break;
            }
            // Writes only the bytes produced for this chunk: position() is how far the encoder
            // filled the byte buffer.
            fileOutputStream.write(byteBuffer.array(), 0, byteBuffer.position());
            // When the encoder stopped before the limit, one character was left unread, such as a
            // high surrogate whose partner is in the next chunk. It is moved to index 0 and
            // counted as carried. Otherwise nothing is carried.
            if (charBuffer.position() != charBuffer.limit()) {
                charBuffer.put(0, charBuffer.get());
            } else {
                carried = 0;
            }
            ((Buffer) charBuffer).clear();
            ((Buffer) byteBuffer).clear();
        }
    }

    /**
     * Maps one hex character to its value 0 to 15, accepting both cases. ':' is the character
     * after '9', and 'g'/'G' follow 'f'/'F', so each range check is half-open.
     */
    public static final int hexDigitValue(char c) {
        if ('0' <= c && c < ':') {
            return c - '0';
        } else {
            if ('a' <= c && c < 'g') {
                // 'W' is 'a' - 10, so 'a' gives 10 and 'f' (102) gives 102 - 87 = 15.
                return c - 'W';
            } else if ('A' <= c && c < 'G') {
                // '7' is 'A' - 10, so 'A' (65) gives 65 - 55 = 10.
                return c - '7';
            } else {
                throw new IllegalArgumentException("Unexpected hex digit: " + c);
            }
        }
    }

    /**
     * Converts a JSONObject into a LinkedHashMap. Each value goes through jsonToValue, which calls
     * back here for nested objects, so the whole tree becomes maps, lists and plain values. Entry
     * order is the order JSONObject.keys() returns.
     */
    public static final LinkedHashMap jsonToMap(JSONObject jsonObject) throws JSONException {
        jsonObject.getClass();
        Iterator<String> iterator = jsonObject.keys();
        iterator.getClass();
        OnceSequence keys = SequenceUtils.asSequence(iterator);
        LinkedHashMap linkedHashMap = new LinkedHashMap<>();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            linkedHashMap.put(next, jsonToValue(jsonObject.get((String) next)));
        }
        return linkedHashMap;
    }

    /**
     * getStringField runs first, so a non-string value fails there before set membership is
     * tested. The returned value is always a member of allowed.
     */
    public static final String getStringInSet(JSONObject jsonObject, String key, Set allowed) throws JSONException {
        String stringField = getStringField(jsonObject, key);
        if (allowed.contains(stringField)) {
            return stringField;
        }
        Log2.requireFailed("\u06af\u0632\u06cc\u0646\u0647\u0654 \u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
        return null;
    }

    /**
     * True only if file is a regular file whose canonical path equals directory joined with its
     * name, and whose parent's canonical path equals directory. A symlink or ".." path that
     * resolves elsewhere fails the first test. directory is compared as given, so it must already
     * be canonical for either equality to hold.
     */
    public static final boolean isChildFile(File directory, File file) throws IOException {
        return file.isFile() && Objects2.areEqual(file.getCanonicalFile(), new File(directory, file.getName()))
                && Objects2.areEqual(file.getParentFile().getCanonicalFile(), directory);
    }

    /**
     * toIndex equal to size is accepted, which fits an exclusive upper bound. Only a strictly
     * larger value fails through Log2.indexFailed.
     */
    public static final void checkToIndex(int toIndex, int size) {
        if (toIndex > size) {
            Log2.indexFailed("toIndex (", toIndex, ") is greater than size (", size, ").");
        }
    }

    /**
     * Extracts host and port from a link whose scheme is exactly "vless" (case-sensitive).
     * URI.getPort returns -1 when no port is given, so a link without a port fails the range
     * check.
     */
    public static Pair parseVlessEndpoint(String link) throws URISyntaxException {
        URI uri = new URI(link);
        if (Objects2.areEqual(uri.getScheme(), "vless") && uri.getHost() != null) {
            int port = uri.getPort();
            if (1 <= port && port < 65536) {
                String host = uri.getHost();
                host.getClass();
                // URI.getHost keeps the square brackets around an IPv6 literal. Stripping one
                // leading "[" and one trailing "]" returns the bare address, and other hosts are
                // unchanged.
                String bareHost = Strings.removeSuffix(Strings.removePrefix(host, "["), "]");
                Integer portValue = uri.getPort();
                // The Pair holds the host first and the Integer port second.
                return new Pair(bareHost, portValue);
            }
        }
        Log2.requireFailed("\u067e\u06cc\u0648\u0646\u062f VLESS \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
        return null;
    }

    /**
     * Gives each registered handler a turn, then always passes th to the current thread's uncaught
     * exception handler.
     */
    public static final void handleCoroutineException(ExecutionContext context, Throwable th) {
        for (ExceptionHandler handler : (List<ExceptionHandler>) ExceptionHandlers.handlers) {
            try {
                handler.getClass();
            } catch (Throwable handlerException) {
                Throwable failure;
                // If a handler rethrew the same exception, it is reported unchanged. Any other
                // handler exception is wrapped, with th attached as suppressed, so neither is
                // lost.
                if (th == handlerException) {
                    failure = th;
                } else {
                    failure = new RuntimeException("Exception while trying to handle coroutine exception", handlerException);
                    Throwables.addSuppressed(failure, th);
                }
                Thread currentThread = Thread.currentThread();
                currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, failure);
            }
        }
        try {
            // A ContextDiagnosticException carrying the context is attached to th as suppressed
            // before th is reported. Any failure while attaching it is swallowed so that reporting
            // still happens.
            Throwables.addSuppressed(th, new ContextDiagnosticException(context));
        } catch (Throwable ignored) {
        }
        Thread currentThread = Thread.currentThread();
        currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, th);
    }

    /**
     * Reads a whole number from a JSON field. Only Integer and Long values pass: a Double such as
     * 1.0 or the string "1" fails. JSONObject.get throws JSONException when the key is absent.
     */
    public static long getLongField(JSONObject jsonObject, String key) throws JSONException {
        Object value = jsonObject.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            Log2.requireFailed("\u0639\u062f\u062f \u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
            return 0L;
        }
        value.getClass();
        return ((Number) value).longValue();
    }

    /**
     * Attaches a completion node to a job through a lock-free retry loop over job.getState(). Bit
     * 0 of flags, when clear, selects the wrapping path. Bit 1 makes the node run at once when the
     * job has already finished or already has a root cause.
     */
    public static DisposableHandle attachCompletion(JobBase job, CompletionNode node, int flags) {
        boolean wrap = (flags & 1) == 0;
        boolean notifyNow = (flags & 2) != 0;
        job.getClass();
        CompletionNode attached;
        if (wrap) {
            // A CancelNode is attached as is. Any other node is wrapped in a CompletionWrapper,
            // and the wrapper, not the original node, is what is stored and returned.
            attached = node instanceof CancelNode ? (CancelNode) node : null;
            if (attached == null) {
                attached = new CompletionWrapper(node);
            }
        } else {
            attached = node;
        }
        // Set before any publishing CAS, so the node already knows its job when another thread
        // first sees it.
        attached.job = job;
        while (true) {
            Object state = job.getState();
            // Empty state with no listeners yet: if active, try to install the node as the sole
            // state object.
            if (state instanceof EmptyState) {
                EmptyState emptyState = (EmptyState) state;
                if (emptyState.active) {
                    AtomicReferenceFieldUpdater updater = JobBase.STATE;
                    do {
                        if (updater.compareAndSet(job, state, attached)) {
                            return attached;
                        }
                    } while (updater.get(job) == state);
                    continue;
                }
                NodeList nodeList = new NodeList();
                // The active case always leaves the block above through return or continue, so
                // here emptyState is inactive and the promoted value is always an InactiveList
                // around a fresh NodeList.
                Object promoted = emptyState.active ? nodeList : new InactiveList(nodeList);
                AtomicReferenceFieldUpdater updater = JobBase.STATE;
                // Retry until the swap succeeds or another thread changed the state.
                while (!updater.compareAndSet(job, emptyState, promoted) && updater.get(job) == emptyState) {}
                continue;
            }
            // Any state that is not incomplete counts as finished. A Failure state supplies its
            // cause to the immediate callback, any other state supplies null, and the returned
            // handle does nothing on dispose.
            if (!(state instanceof IncompleteState)) {
                if (notifyNow) {
                    Failure failedState = state instanceof Failure ? (Failure) state : null;
                    node.invoke(failedState != null ? failedState.cause : null);
                }
                return NonDisposableHandle.INSTANCE;
            }
            IncompleteState incomplete = (IncompleteState) state;
            NodeList nodeList = incomplete.getNodeList();
            // An incomplete state without a list is a single node stored directly. It is promoted
            // to a list first, and the loop retries.
            if (nodeList == null) {
                job.promoteNode((CompletionNode) state);
                continue;
            }
            DisposableHandle handle = NonDisposableHandle.INSTANCE;
            Throwable rootCause;
            if (wrap && state instanceof FinishingState) {
                // The root cause is read and the node added under the state's lock, so the two
                // steps see a consistent state.
                synchronized (state) {
                    rootCause = ((FinishingState) state).getRootCause();
                    // The node is added when there is no root cause yet, or when it is a ChildNode
                    // and the job is not yet completing. A failed add means the state changed, so
                    // the loop retries.
                    if (rootCause == null || node instanceof ChildNode && !((FinishingState) state).isCompleting()) {
                        if (!job.tryAddNode((IncompleteState) state, nodeList, attached)) {
                            continue;
                        }
                        if (rootCause == null) {
                            return attached;
                        }
                        // A child node added while a root cause already exists is both returned as
                        // the handle and, when bit 1 of flags is set, invoked with that cause
                        // below.
                        handle = attached;
                    }
                }
            } else {
                rootCause = null;
            }
            if (rootCause != null) {
                if (notifyNow) {
                    node.invoke(rootCause);
                }
                return handle;
            }
            // The ordinary path: append to the list, or retry from the top if the state changed
            // meanwhile.
            if (job.tryAddNode(incomplete, nodeList, attached)) {
                return attached;
            }
        }
    }

    /**
     * Converts one JSON value into a plain Java value. JSONObject.NULL becomes null, objects
     * become LinkedHashMaps through jsonToMap, arrays become ArrayLists in index order, and
     * strings, numbers and booleans are returned unchanged.
     */
    public static Object jsonToValue(Object value) throws JSONException {
        if (Objects2.areEqual(value, JSONObject.NULL)) {
            return null;
        }
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (!(value instanceof JSONArray)) {
            return value;
        }
        JSONArray jsonArray = (JSONArray) value;
        // rangeUntil(0, n) covers indices 0 to n - 1. For an empty array this is 0..-1, so the
        // loop below adds nothing.
        IntStepProgression indices = rangeUntil(0, jsonArray.length());
        ArrayList arrayList = new ArrayList<>(CollectionUtils.sizeOrDefault(indices));
        Iterator it = indices.iterator();
        while (((IntStepIterator) it).hasMore) {
            arrayList.add(jsonToValue(jsonArray.get(((IntStepIterator) it).nextInt())));
        }
        return arrayList;
    }

    /**
     * Compares key sets, so both a missing key and an extra key fail, and key order does not
     * matter. Repeated names in expectedKeys collapse into one. For example, expecting ("a", "b")
     * fails on {"a":1} and on {"a":1,"b":2,"c":3}.
     */
    public static void requireExactKeys(JSONObject jsonObject, String... expectedKeys) {
        Iterator<String> iterator = jsonObject.keys();
        iterator.getClass();
        OnceSequence keys = SequenceUtils.asSequence(iterator);
        if (!SequenceUtils.toSet(keys).equals(ByteArrays.setOf(expectedKeys))) {
            Log2.requireFailed("\u0641\u06cc\u0644\u062f\u0647\u0627\u06cc \u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
        }
    }

    /**
     * Returns the payload length left after removing padding. With length 10, flag 8 set and
     * padding 3, one byte is taken for the pad-length field, so 9 - 3 = 6. Padding 10 against the
     * 9 remaining fails through Log2.protocolFailed.
     */
    public static int checkPadding(int length, int flags, int padding) {
        // Flag 0x8 marks a padded frame whose pad-length byte is part of the length.
        if ((flags & 8) != 0) {
            length--;
        }
        if (padding <= length) {
            return length - padding;
        }
        Log2.protocolFailed(Strings.concat(padding, length, "PROTOCOL_ERROR padding ", " > remaining length "));
        return 0;
    }

    /**
     * Validates a policy object strictly and builds a ConnectionPolicy. Every object level must
     * have exactly its listed keys, and every string must come from a fixed set. Each check fails
     * through Log2.requireFailed rather than falling back to a default.
     */
    public static ConnectionPolicy parsePolicy(JSONObject jsonObject) throws UnknownHostException, JSONException {
        requireExactKeys(jsonObject, "schema_version", "version", "issued_at", "expires_at", "dns", "routing");
        // Only schema_version 1 is accepted. getLongField also rejects a non-integer value here.
        if (getLongField(jsonObject, "schema_version") != 1) {
            Log2.requireFailed("\u0646\u0633\u062e\u0647\u0654 \u0633\u0627\u062e\u062a\u0627\u0631 \u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
            return null;
        }
        long version = getLongField(jsonObject, "version");
        long issuedAt = getLongField(jsonObject, "issued_at");
        long expiresAt = getLongField(jsonObject, "expires_at");
        // A policy may be valid for at most one day.
        if (!(version <= 0 || issuedAt <= 0 || expiresAt <= issuedAt || expiresAt - issuedAt > 86400)) {
            JSONObject dns = jsonObject.getJSONObject("dns");
            dns.getClass();
            requireExactKeys(dns, "servers", "query_strategy");
            String queryStrategy = getStringInSet(dns, "query_strategy", ByteArrays.setOf(new String[]{"UseIP", "UseIPv4", "UseIPv6"}));
            JSONArray servers = dns.getJSONArray("servers");
            // Between one and eight DNS servers, inclusive.
            if (1 <= servers.length() && servers.length() < 9) {
                int length = servers.length();
                ArrayList arrayList = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    JSONObject server = servers.getJSONObject(i);
                    server.getClass();
                    requireExactKeys(server, "address", "protocol", "route", "timeout_ms");
                    // Only the exact protocol string "udp" is accepted, compared case-sensitively.
                    if (getStringField(server, "protocol").equals("udp")) {
                        long timeoutMs = getLongField(server, "timeout_ms");
                        // The timeout must be 500 to 5000 inclusive, so the cast to int below
                        // never loses digits.
                        if (500 <= timeoutMs && timeoutMs < 5001) {
                            String address = getStringField(server, "address");
                            // The address must be a public IPv4 or IPv6 literal; host names do not
                            // pass requirePublicAddress.
                            requirePublicAddress(address);
                            arrayList.add(new DnsServer((int) timeoutMs, address, getStringInSet(server, "route", ByteArrays.setOf(new String[]{"direct", "proxy"}))));
                        } else {
                            Log2.requireFailed("Failed requirement.");
                            return null;
                        }
                    } else {
                        Log2.requireFailed("Failed requirement.");
                        return null;
                    }
                }
                JSONObject routing = jsonObject.getJSONObject("routing");
                routing.getClass();
                requireExactKeys(routing, "domain_strategy", "direct_strategy", "modes");
                String domainStrategy = getStringInSet(routing, "domain_strategy", ByteArrays.setOf(new String[]{"IPOnDemand", "IPIfNonMatch"}));
                // direct_strategy has a single allowed value, "ForceIP", which buildXrayConfig
                // also requires of the direct outbound.
                String directStrategy = getStringInSet(routing, "direct_strategy", ByteArrays.setOf("ForceIP"));
                JSONObject modes = routing.getJSONObject("modes");
                modes.getClass();
                requireExactKeys(modes, "general", "gaming", "iran-ip");
                // The server list is wrapped as unmodifiable, so code holding the policy cannot
                // change its DNS servers through the returned list.
                List unmodifiableList = Collections.unmodifiableList(arrayList);
                unmodifiableList.getClass();
                // The three mode rules are parsed only after modes has been checked to have
                // exactly these three keys.
                return new ConnectionPolicy(version, issuedAt, expiresAt, unmodifiableList, queryStrategy, domainStrategy, directStrategy, parseModeRule(modes, "general"), parseModeRule(modes, "gaming"), parseModeRule(modes, "iran-ip"));
            }
            Log2.requireFailed("Failed requirement.");
            return null;
        }
        Log2.requireFailed("Failed requirement.");
        return null;
    }

    /**
     * Reads one mode's pair of routes. Both "iran" and "default" must be "direct" or "proxy", and
     * no other key is allowed. The values are passed to ModeRoute in the order iran, then default.
     */
    public static final ModeRoute parseModeRule(JSONObject modes, String mode) throws JSONException {
        JSONObject jsonObject = modes.getJSONObject(mode);
        jsonObject.getClass();
        requireExactKeys(jsonObject, "iran", "default");
        return new ModeRoute(getStringInSet(jsonObject, "iran", ByteArrays.setOf(new String[]{"direct", "proxy"})), getStringInSet(jsonObject, "default", ByteArrays.setOf(new String[]{"direct", "proxy"})));
    }

    /**
     * Builds a reduced configuration holding only a password-protected SOCKS inbound and the proxy
     * outbound. The full config is built first with usage "iran-ip", no policy and route mode
     * "direct", so the outbounds are validated exactly as for a normal connection.
     */
    public static String buildProbeConfig(JSONArray outbounds, int socksPort, String password) throws JSONException {
        // The port must be 1 to 65535 and the password non-empty; the fixed user name is supplied
        // here.
        if (1 <= socksPort && socksPort < 65536 && password.length() > 0) {
            JSONObject config = new JSONObject(buildXrayConfig(outbounds, socksPort, "iran-ip", new Pair("jservice-test", password), null, "direct"));
            JSONArray inbounds = config.getJSONArray("inbounds");
            boolean found = false;
            // buildXrayConfig always creates exactly one inbound, so index 0 is that inbound.
            JSONObject inbound = inbounds.getJSONObject(0);
            // Sniffing is dropped and UDP is turned off for the probe's inbound only. The full
            // config keeps both.
            inbound.remove("sniffing");
            inbound.getJSONObject("settings").put("udp", false);
            JSONArray configOutbounds = config.getJSONArray("outbounds");
            IntStepProgression indices = rangeUntil(0, configOutbounds.length());
            ArrayList arrayList = new ArrayList<>(CollectionUtils.sizeOrDefault(indices));
            Iterator it = indices.iterator();
            while (((IntStepIterator) it).hasMore) {
                arrayList.add(configOutbounds.getJSONObject(((IntStepIterator) it).nextInt()));
            }
            int size = arrayList.size();
            int index = 0;
            Object match = null;
            // Looks for exactly one outbound tagged "proxy": a second match fails, and none at all
            // throws NoSuchElementException. buildXrayConfig rejects duplicate tags, so exactly
            // one is present here.
            while (index < size) {
                Object candidate = arrayList.get(index);
                index++;
                if (Objects2.areEqual(((JSONObject) candidate).getString("tag"), "proxy")) {
                    if (!found) {
                        found = true;
                        match = candidate;
                        continue;
                    }
                    Log2.requireFailed("Collection contains more than one matching element.");
                    return null;
                }
            }
            if (!found) {
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
            JSONObject proxy = (JSONObject) match;
            // The result has only the "inbounds" and "outbounds" keys, with no DNS, routing or log
            // sections.
            String result = new JSONObject().put("inbounds", new JSONArray().put(inbound)).put("outbounds", new JSONArray().put(proxy)).toString();
            result.getClass();
            return result;
        }
        Log2.requireFailed("Failed requirement.");
        return null;
    }

    /**
     * Validates four caller-supplied outbounds and assembles the complete JSON configuration
     * around them. The policy, when given, supplies the per-usage routes, DNS servers and
     * strategies; without it, fixed defaults are used. routeMode only affects whether one extra
     * domain rule is added.
     */
    public static String buildXrayConfig(JSONArray outbounds, int socksPort, String usageType, Pair credentials, ConnectionPolicy policy, String routeMode) throws JSONException {
        validateUsageType(usageType);
        ModeRoute modeRoute;
        // Chooses the iran and default routes. A policy's mode for the usage type wins. A missing
        // policy, or a null mode in it, falls through to the defaults below.
        resolveRoute: {
            if (policy != null) {
                // Dispatch on the usage type by its hash code, then confirm with equals.
                int hashCode = usageType.hashCode();
                if (hashCode != -1253231569) {
                    if (hashCode != -80148248) {
                        if (hashCode != 2055234366 || !usageType.equals("iran-ip")) {
                            Log2.illegalState("\u0646\u0648\u0639 \u0627\u0633\u062a\u0641\u0627\u062f\u0647\u0654 \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                            return null;
                        }
                        modeRoute = policy.iranIpMode;
                    } else {
                        if (!usageType.equals("general")) {
                            Log2.illegalState("\u0646\u0648\u0639 \u0627\u0633\u062a\u0641\u0627\u062f\u0647\u0654 \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                            return null;
                        }
                        modeRoute = policy.generalMode;
                    }
                } else {
                    if (!usageType.equals("gaming")) {
                        Log2.illegalState("\u0646\u0648\u0639 \u0627\u0633\u062a\u0641\u0627\u062f\u0647\u0654 \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                        return null;
                    }
                    modeRoute = policy.gamingMode;
                }
                if (modeRoute != null) {
                    break resolveRoute;
                }
            }
            // Default routes, in ModeRoute's (iran, default) order: for "iran-ip", Iranian
            // destinations go through the proxy and everything else goes direct; other usage types
            // get the reverse.
            if (usageType.equals("iran-ip")) {
                modeRoute = new ModeRoute("proxy", "direct");
            } else {
                modeRoute = new ModeRoute("direct", "proxy");
            }
        }
        String defaultRoute = modeRoute.defaultRoute;
        String iranRoute = modeRoute.iranRoute;
        // Exactly four outbounds. Together with the unique-tag check below, this means each of the
        // four tags appears exactly once.
        if (outbounds.length() != 4) {
            Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
            return null;
        }
        // Expected protocol for each outbound tag.
        Map protocols = MapFactory.mapOf(new Pair("proxy", "vless"), new Pair("direct", "freedom"), new Pair("block", "blackhole"), new Pair("dns-out", "dns"));
        Map byTag = new LinkedHashMap<>();
        int count = outbounds.length();
        for (int i2 = 0; i2 < count; i2++) {
            // Each outbound is re-parsed from its string form, so the objects stored in byTag are
            // separate from the caller's array.
            JSONObject outbound = new JSONObject(outbounds.getJSONObject(i2).toString());
            String tag = outbound.getString("tag");
            // The tag must be one of the four known tags, must not repeat, and must use its paired
            // protocol. For example, an outbound tagged "direct" with protocol "vless" fails.
            if (!protocols.containsKey(tag) || byTag.containsKey(tag) || !Objects2.areEqual(outbound.getString("protocol"), MapFactory.getValue(tag, protocols))) {
                Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                return null;
            }
            Iterator<String> keys = outbound.keys();
            keys.getClass();
            for (Iterator it = SequenceUtils.asSequence(keys).iterator(); it.hasNext();) {
                String key = (String) it.next();
                // Only these four top-level keys are allowed on any outbound; the tag-specific
                // checks below narrow this further.
                if (ByteArrays.setOf(new String[]{"tag", "protocol", "settings", "streamSettings"}).contains(key)) {
                    continue;
                }
                Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                return null;
            }
            // Only the proxy's own streamSettings object may hold a "finalmask" key. Every other
            // outbound passes null, so "finalmask" fails anywhere inside it.
            checkNoForbiddenKeys(outbound, Objects2.areEqual(tag, "proxy") ? outbound.optJSONObject("streamSettings") : null);
            if (Objects2.areEqual(tag, "direct")) {
                Iterator<String> directKeys = outbound.keys();
                directKeys.getClass();
                // The direct outbound has exactly tag, protocol and settings, and its settings
                // hold only domainStrategy "ForceIP".
                if (!SequenceUtils.toSet(SequenceUtils.asSequence(directKeys)).equals(ByteArrays.setOf(new String[]{"tag", "protocol", "settings"}))) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return null;
                }
                JSONObject settings = outbound.getJSONObject("settings");
                Iterator<String> directSettingsKeys = settings.keys();
                directSettingsKeys.getClass();
                if (!SequenceUtils.toSet(SequenceUtils.asSequence(directSettingsKeys)).equals(ByteArrays.setOf("domainStrategy")) || !Objects2.areEqual(settings.getString("domainStrategy"), "ForceIP")) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return null;
                }
            }
            if (ByteArrays.setOf(new String[]{"block", "dns-out"}).contains(tag)) {
                Iterator<String> blockKeys = outbound.keys();
                blockKeys.getClass();
                // Block and DNS outbounds carry nothing beyond their tag and protocol.
                if (!SequenceUtils.toSet(SequenceUtils.asSequence(blockKeys)).equals(ByteArrays.setOf(new String[]{"tag", "protocol"}))) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return null;
                }
            }
            if (Objects2.areEqual(tag, "proxy")) {
                // The proxy must name exactly one server. The port must be a JSON integer from 1
                // to 65535, so a string port such as "443" fails.
                JSONArray vnext = outbound.getJSONObject("settings").getJSONArray("vnext");
                if (vnext.length() != 1) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return null;
                }
                JSONObject server = vnext.getJSONObject(0);
                String address = server.getString("address");
                address.getClass();
                if (Strings.isBlank(address) || !(server.get("port") instanceof Integer)) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return null;
                }
                int port = server.getInt("port");
                if (1 > port || port >= 65536) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return null;
                }
                JSONArray users = server.getJSONArray("users");
                if (users.length() != 1) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return null;
                }
                JSONObject user = users.getJSONObject(0);
                String id = user.getString("id");
                id.getClass();
                // The user id must be 36 characters in the 8-4-4-4-12 hex grouping, with either
                // letter case.
                Pattern pattern = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
                pattern.getClass();
                // encryption must be "none". optString returns "" for a missing flow, so an absent
                // flow counts the same as an empty one.
                if (!pattern.matcher(id).matches() || !Objects2.areEqual(user.getString("encryption"), "none")
                        || !ByteArrays.setOf(new String[]{"", "xtls-rprx-vision", "xtls-rprx-vision-udp443"}).contains(user.optString("flow"))) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return null;
                }
                JSONObject streamSettings = outbound.getJSONObject("streamSettings");
                String network = streamSettings.getString("network");
                String security = streamSettings.getString("security");
                // Network and security must each come from a fixed set; "raw" and "websocket" are
                // accepted next to "tcp" and "ws".
                if (!ByteArrays.setOf(new String[]{"tcp", "raw", "ws", "websocket"}).contains(network) || !ByteArrays.setOf(new String[]{"none", "tls", "reality"}).contains(security)) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return null;
                }
                // reality security is only allowed over tcp or raw.
                if (Objects2.areEqual(security, "reality") && !ByteArrays.setOf(new String[]{"tcp", "raw"}).contains(network)) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return null;
                }
                String flow = user.optString("flow");
                flow.getClass();
                // A non-empty flow needs both a tcp/raw network and tls or reality security.
                if (flow.length() != 0 && (!ByteArrays.setOf(new String[]{"tcp", "raw"}).contains(network) || !ByteArrays.setOf(new String[]{"tls", "reality"}).contains(security))) {
                    Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return null;
                }
                // A finalmask is only accepted with tls over ws/websocket, with fingerprint
                // "unsafe", alpn exactly ["http/1.1"], and neither ECH key present in tlsSettings.
                if (streamSettings.has("finalmask")) {
                    JSONObject tlsSettings = streamSettings.getJSONObject("tlsSettings");
                    JSONArray alpn;
                    if (!Objects2.areEqual(security, "tls") || !ByteArrays.setOf(new String[]{"ws", "websocket"}).contains(network)
                            || !Objects2.areEqual(tlsSettings.getString("fingerprint"), "unsafe")
                            || (alpn = tlsSettings.getJSONArray("alpn")).length() != 1
                            || !Objects2.areEqual(alpn.get(0), "http/1.1") || tlsSettings.has("echConfigList")
                            || tlsSettings.has("echForceQuery")) {
                        Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                        return null;
                    }
                    JSONObject finalmask = streamSettings.getJSONObject("finalmask");
                    Iterator<String> finalmaskKeys = finalmask.keys();
                    finalmaskKeys.getClass();
                    // finalmask must hold only a "tcp" array, and that array must have exactly two
                    // steps.
                    if (!SequenceUtils.toSet(SequenceUtils.asSequence(finalmaskKeys)).equals(ByteArrays.setOf("tcp"))) {
                        Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                        return null;
                    }
                    JSONArray tcpSteps = finalmask.getJSONArray("tcp");
                    if (tcpSteps.length() != 2) {
                        Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                        return null;
                    }
                    // Both fragment steps must match the fixed expected settings exactly.
                    int stepIndex = 0;
                    while (stepIndex < 2) {
                        JSONObject step = tcpSteps.getJSONObject(stepIndex);
                        Iterator<String> stepKeys = step.keys();
                        stepKeys.getClass();
                        // Each step must be exactly {type, settings} with type "fragment", and its
                        // settings must have exactly the four keys packets, lengths, delays and
                        // maxSplit.
                        if (SequenceUtils.toSet(SequenceUtils.asSequence(stepKeys)).equals(ByteArrays.setOf(new String[]{"type", "settings"}))
                                && Objects2.areEqual(step.get("type"), "fragment")) {
                            JSONObject fragment = step.getJSONObject("settings");
                            Iterator<String> fragmentKeys = fragment.keys();
                            fragmentKeys.getClass();
                            if (SequenceUtils.toSet(SequenceUtils.asSequence(fragmentKeys))
                                    .equals(ByteArrays.setOf(new String[]{"packets", "lengths", "delays", "maxSplit"}))) {
                                // Expected values per step, all compared as strings: step 0 needs
                                // packets "tlshello", maxSplit "0", lengths ["0","104","1"] and
                                // delays ["0"]; step 1 needs packets "1-1", maxSplit "11", lengths
                                // ["114","1"] and delays ["1"]. A numeric JSON 104 does not equal
                                // the string "104", so it fails.
                                String expectedDelay = "1";
                                List expectedLengths;
                                if (stepIndex == 0) {
                                    expectedLengths = Lists.listOf(new String[]{"0", "104", "1"});
                                } else {
                                    expectedLengths = Lists.listOf(new String[]{"114", "1"});
                                }
                                JSONArray lengths = fragment.getJSONArray("lengths");
                                JSONArray delays = fragment.getJSONArray("delays");
                                if (Objects2.areEqual(fragment.get("packets"), stepIndex == 0 ? "tlshello" : "1-1")
                                        && Objects2.areEqual(fragment.get("maxSplit"), stepIndex == 0 ? "0" : "11")
                                        && lengths.length() == expectedLengths.size()) {
                                    // Indices 0 to size - 1 of the expected lengths; the array's
                                    // length was already checked to match that size.
                                    IntStepProgression indices = new IntClosedRange(0, expectedLengths.size() - 1, 1);
                                    if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
                                        Iterator it = indices.iterator();
                                        while (true) {
                                            IntStepIterator indexIterator = (IntStepIterator) it;
                                            if (!indexIterator.hasMore) {
                                                break;
                                            }
                                            int nextInt = indexIterator.nextInt();
                                            if (!Objects2.areEqual(lengths.get(nextInt), expectedLengths.get(nextInt))) {
                                                Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                                                return null;
                                            }
                                        }
                                    }
                                    // Exactly one delay entry. stepIndex advances only when every
                                    // check for the current step passes; any mismatch reaches one
                                    // of the failure calls below.
                                    if (delays.length() == 1) {
                                        Object delay = delays.get(0);
                                        if (stepIndex == 0) {
                                            expectedDelay = "0";
                                        }
                                        if (Objects2.areEqual(delay, expectedDelay)) {
                                            stepIndex++;
                                            continue;
                                        }
                                    }
                                }
                                Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                                return null;
                            }
                            Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                            return null;
                        }
                        Log2.requireFailed("\u0633\u0627\u062e\u062a\u0627\u0631 \u062e\u0631\u0648\u062c\u06cc\u200c\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                        return null;
                    }
                }
            }
            // Only an outbound that passed every check is stored.
            byTag.put(tag, outbound);
        }
        JSONObject proxyOutbound = (JSONObject) MapFactory.getValue("proxy", byTag);
        // Sniffing inspects http, tls, quic and fakedns traffic with metadataOnly false.
        JSONObject sniffing = new JSONObject().put("enabled", true).put("metadataOnly", false).put("destOverride", new JSONArray().put("http").put("tls").put("quic").put("fakedns"));
        // Without credentials, the inbound needs no authentication. With them, it has exactly one
        // account, using the pair's first value as user and second as password.
        JSONObject socksSettings = new JSONObject().put("auth", credentials == null ? "noauth" : "password").put("udp", true);
        if (credentials != null) {
            socksSettings.put("accounts", new JSONArray().put(new JSONObject().put("user", credentials.first).put("pass", credentials.second)));
        }
        // The single inbound, tagged "local", listens on the loopback interface at socksPort. The
        // rules below refer to this tag.
        JSONObject inbound = new JSONObject().put("tag", "local").put("listen", "127.0.0.1").put("port", socksPort).put("protocol", "socks").put("settings", socksSettings).put("sniffing", sniffing);
        // Rules are appended in a fixed order, and later code does not reorder them.
        JSONArray rules = new JSONArray();
        for (String route : (List<String>) Lists.listOf(new String[]{"direct", "proxy"})) {
            // Traffic from the inbound tags "direct-dns" and "proxy-dns" goes to the outbound of
            // the same name. These tags match the ones given to the policy's DNS servers further
            // down.
            rules.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put(route + "-dns")).put("outboundTag", route));
        }
        // Port 53 traffic from the local inbound goes to the dns-out outbound.
        rules.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("local")).put("port", "53").put("outboundTag", "dns-out"));
        // A fixed list of six IPv4 and IPv6 destinations always goes through the proxy.
        rules.put(new JSONObject().put("type", "field").put("ip", new JSONArray().put("10.10.34.34").put("10.10.34.35").put("10.10.34.36").put("2001:4188:2:600:10:10:34:34").put("2001:4188:2:600:10:10:34:35").put("2001:4188:2:600:10:10:34:36")).put("outboundTag", "proxy"));
        // An extra domain-to-proxy rule is added when routeMode is "iran" or the usage type is
        // "iran-ip".
        if (routeMode.equals("iran") || usageType.equals("iran-ip")) {
            rules.put(new JSONObject().put("type", "field").put("domain", new JSONArray().put("domain:filimo.com").put("domain:filmnet.ir").put("domain:namava.ir")).put("outboundTag", "proxy"));
        }
        rules.put(new JSONObject().put("type", "field").put("domain", new JSONArray().put("geosite:ir")).put("outboundTag", iranRoute));
        // Sends both fake-DNS pools configured below to block, so traffic to an unresolved fake
        // address does not leave through a real outbound.
        rules.put(new JSONObject().put("type", "field").put("ip", new JSONArray().put("198.18.0.0/15").put("fc00::/18")).put("outboundTag", "block"));
        rules.put(new JSONObject().put("type", "field").put("ip", new JSONArray().put("geoip:private")).put("outboundTag", "direct"));
        // Iranian domains (line above) and Iranian IPs both follow iranRoute, while private ranges
        // always go direct.
        rules.put(new JSONObject().put("type", "field").put("ip", new JSONArray().put("geoip:ir")).put("outboundTag", iranRoute));
        JSONObject directOutbound = (JSONObject) MapFactory.getValue("direct", byTag);
        // The first outbound is the default route.
        JSONArray orderedOutbounds = new JSONArray();
        if (defaultRoute.equals("direct")) {
            orderedOutbounds.put(directOutbound);
        }
        orderedOutbounds.put(proxyOutbound);
        if (!defaultRoute.equals("direct")) {
            orderedOutbounds.put(directOutbound);
        }
        orderedOutbounds.put(MapFactory.getValue("block", byTag)).put(MapFactory.getValue("dns-out", byTag));
        // "fakedns" always comes first. Each policy server is then added with port 53, its
        // timeout, and a tag built from its route plus "-dns".
        JSONArray dnsServers = new JSONArray().put("fakedns");
        if (policy != null) {
            Iterable servers = policy.dnsServers;
            if (servers != null) {
                for (DnsServer server : (Iterable<DnsServer>) servers) {
                    dnsServers.put(new JSONObject().put("address", server.address).put("port", 53).put("tag", server.route.concat("-dns")).put("timeoutMs", server.timeoutMs));
                }
            }
        }
        JSONObject dns = new JSONObject().put("tag", "app-dns");
        String queryStrategy;
        // Without a policy, the query strategy is "UseIP".
        if (policy == null || (queryStrategy = policy.queryStrategy) == null) {
            queryStrategy = "UseIP";
        }
        JSONObject dnsConfig = dns.put("queryStrategy", queryStrategy).put("enableParallelQuery", false).put("useSystemHosts", false).put("servers", dnsServers);
        // Logging has access and error set to "none" at level "warning". The two fake-DNS pools
        // each allow 65535 addresses and are the same ranges the block rule covers.
        JSONObject config = new JSONObject().put("log", new JSONObject().put("access", "none").put("error", "none").put("loglevel", "warning")).put("inbounds", new JSONArray().put(inbound)).put("outbounds", orderedOutbounds).put("dns", dnsConfig).put("fakedns", new JSONArray().put(new JSONObject().put("ipPool", "198.18.0.0/15").put("poolSize", 65535)).put(new JSONObject().put("ipPool", "fc00::/18").put("poolSize", 65535)));
        JSONObject routing = new JSONObject();
        String domainStrategy;
        // Without a policy, the domain strategy is "IPOnDemand".
        if (policy == null || (domainStrategy = policy.domainStrategy) == null) {
            domainStrategy = "IPOnDemand";
        }
        // Uplink and downlink stats are turned on for outbounds, with an empty top-level stats
        // object.
        String result = config.put("routing", routing.put("domainStrategy", domainStrategy).put("rules", rules)).put("policy", new JSONObject().put("system", new JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true))).put("stats", new JSONObject()).toString();
        result.getClass();
        return result;
    }

    // Accepts only globally routable IPv4 and IPv6 literals.
    public static void requirePublicAddress(String address) throws UnknownHostException {
        // A colon marks an IPv6 literal; anything without one must be a dotted IPv4 literal of
        // exactly four parts.
        if (!Strings.containsChar(address, ':')) {
            List parts = Strings.split(address, new char[]{'.'});
            if (parts.size() == 4) {
                if (!parts.isEmpty()) {
                    for (String part : (List<String>) parts) {
                        Pattern pattern = Pattern.compile("0|[1-9][0-9]{0,2}");
                        pattern.getClass();
                        part.getClass();
                        // Each part must be decimal with no leading zero and at most 255. For
                        // example, "01", "256" and "" all fail, while "0" passes.
                        if (pattern.matcher(part).matches() && Integer.parseInt(part) <= 255) {
                            continue;
                        }
                        Log2.requireFailed("Failed requirement.");
                        return;
                    }
                }
                // Parts are parsed only after every part has passed the checks above, so parseInt
                // here cannot fail.
                ArrayList octets = new ArrayList<>(CollectionUtils.sizeOrDefault(parts));
                Iterator iterator = parts.iterator();
                while (iterator.hasNext()) {
                    octets.add(Integer.valueOf(Integer.parseInt((String) iterator.next())));
                }
                // The fourth octet is never examined; only the first three decide which ranges are
                // rejected.
                int first = ((Number) octets.get(0)).intValue();
                int second = ((Number) octets.get(1)).intValue();
                int third = ((Number) octets.get(2)).intValue();
                // Rejects reserved, private, loopback, link-local, shared, benchmark, documentation and multicast ranges.
                if (!ByteArrays.setOf(new Integer[]{0, 10, 127}).contains(first) && first < 224
                        && (first != 169 || second != 254)
                        && (first != 172 || 16 > second || second >= 32)
                        && (first != 192 || second != 168)
                        && (first != 100 || 64 > second || second >= 128)
                        && (first != 198 || 18 > second || second >= 20)
                        && (first != 192 || second != 0 || !ByteArrays.setOf(new Integer[]{0, 2}).contains(third))
                        && (first != 192 || second != 88 || third != 99)
                        && (first != 198 || second != 51 || third != 100)
                        && (first != 203 || second != 0 || third != 113)) {
                    return;
                }
                Log2.requireFailed("Failed requirement.");
                return;
            }
            Log2.requireFailed("Failed requirement.");
            return;
        }
        // Only hex digits and colons are allowed, so dotted IPv4 tails and zone suffixes fail
        // before the address is resolved.
        Pattern pattern = Pattern.compile("[0-9a-fA-F:]+");
        pattern.getClass();
        if (!pattern.matcher(address).matches()) {
            Log2.requireFailed("Failed requirement.");
            return;
        }
        // For a literal that passed the pattern above, InetAddress.getByName parses it without a
        // DNS lookup. An IPv4-mapped IPv6 form comes back as an Inet4Address and fails the type
        // check.
        InetAddress byName = InetAddress.getByName(address);
        if (!(byName instanceof Inet6Address)) {
            Log2.requireFailed("Failed requirement.");
            return;
        }
        byte[] bytes = ((Inet6Address) byName).getAddress();
        int byte0 = bytes[0] & 255;
        int byte1 = bytes[1] & 255;
        int byte2 = bytes[2] & 255;
        int byte3 = bytes[3] & 255;
        // Only global unicast (2000::/3) is allowed.
        if ((bytes[0] & 224) != 32) {
            Log2.requireFailed("Failed requirement.");
            return;
        }
        // Four excluded prefixes, in bytes: 0x20 0x01 with a third byte below 2; 0x20 0x02; 0x20
        // 0x01 0x0D 0xB8; and 0x3F 0xFF with the top four bits of the third byte clear.
        if (byte0 == 32 && byte1 == 1 && byte2 < 2 || byte0 == 32 && byte1 == 2 || byte0 == 32 && byte1 == 1 && byte2 == 13 && byte3 == 184
                || byte0 == 63 && byte1 == 255 && (bytes[2] & 240) == 0) {
            Log2.requireFailed("Failed requirement.");
            return;
        }
    }

    public static final void restoreThreadContext(ExecutionContext context, Object state) {
        // NO_ELEMENTS_MARKER, returned by updateThreadContext for an empty context, needs no
        // restore work, so the method returns at once.
        if (state != NO_ELEMENTS_MARKER) {
            if (!(state instanceof ThreadState)) {
                context.fold(null, ContextOperations.RESTORE).getClass();
                Log2.unreachable();
                return;
            }
            ThreadElement[] elements = ((ThreadState) state).elements;
            int last = elements.length - 1;
            if (last >= 0) {
                ThreadElement element = elements[last];
                throw null;
            }
        }
    }

    /**
     * Restores a cached policy saved as {"policy": ..., "received_at": ...}. A null cache, a
     * non-positive received_at, a failed parsePolicy, an expired cache when checkExpiry is set, or
     * a version other than expectedVersion each fail through Log2.requireFailed.
     */
    public static final Pair loadCachedPolicy(String cached, long now, long expectedVersion, boolean checkExpiry) throws UnknownHostException, JSONException {
        if (cached != null) {
            JSONObject jsonObject = new JSONObject(cached);
            requireExactKeys(jsonObject, "policy", "received_at");
            long receivedAt = getLongField(jsonObject, "received_at");
            if (receivedAt <= 0) {
                Log2.requireFailed("Failed requirement.");
                return null;
            }
            JSONObject policyJson = jsonObject.getJSONObject("policy");
            policyJson.getClass();
            ConnectionPolicy policy = parsePolicy(policyJson);
            // The cache must not be dated after now, and its age must be less than the policy's
            // own lifetime. For example, issued 1000 and expiring 4600 give 3600; received 5000,
            // it passes at now 8599 but fails at 8600. now must use the same unit as the policy
            // times.
            if (!checkExpiry || (receivedAt <= now && now - receivedAt < policy.expiresAt - policy.issuedAt)) {
                // The version is checked even when checkExpiry is false.
                if (policy.version == expectedVersion) {
                    return new Pair(policy, Long.valueOf(receivedAt));
                }
                Log2.requireFailed("\u0646\u0633\u062e\u0647\u0654 \u062d\u0627\u0641\u0638\u0647\u0654 \u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                return null;
            }
            Log2.requireFailed("\u062d\u0627\u0641\u0638\u0647\u0654 \u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a.");
            return null;
        }
        Log2.requireFailed("\u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u0645\u0639\u062a\u0628\u0631 \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u06cc\u0633\u062a.");
        return null;
    }

    /**
     * Copies a range with a new step size while keeping its direction. The step must be positive.
     * For example, a descending range (step -1) given 2 gets step -2, and an ascending one keeps
     * +2.
     */
    public static IntStepProgression withStep(IntClosedRange range, int step) {
        range.getClass();
        if (step > 0) {
            int first = range.first;
            int last = range.last;
            if (range.step <= 0) {
                step = -step;
            }
            return new IntStepProgression(first, last, step);
        }
        throw new IllegalArgumentException("Step must be positive, was: " + Integer.valueOf(step) + ".");
    }

    /**
     * Reads a long from a system property, from min to max inclusive. A missing property, or a
     * SecurityException while reading it, gives defaultValue. A value that does not parse, or
     * falls outside the range, throws IllegalStateException.
     */
    public static final long getLongProperty(String name, long defaultValue, long min, long max) {
        int state = SystemPropertyState.initialized;
        String value = null;
        try {
            value = System.getProperty(name);
        } catch (SecurityException ignored) {
        }
        if (value == null) {
            return defaultValue;
        }
        Long parsed = NumberParsing.toLongOrNull(value);
        if (parsed != null) {
            long longValue = parsed.longValue();
            if (min <= longValue && longValue <= max) {
                return longValue;
            }
            throw new IllegalStateException(("System property '" + name + "' should be in range " + min + ".." + max + ", but is '" + longValue + "'").toString());
        }
        throw new IllegalStateException(("System property '" + name + "' has unrecognized value '" + value + "'").toString());
    }

    public static int getIntProperty(String name, int defaultValue, int mask) {
        // The minimum is 1. The maximum is Integer.MAX_VALUE when bit 8 of mask is set, otherwise
        // 2097150, so the cast back to int never overflows.
        return (int) getLongProperty(name, (long) defaultValue, 1L, (long) ((mask & 8) != 0 ? Integer.MAX_VALUE : 2097150));
    }

    /**
     * Only a real JSON string passes. Numbers, booleans, objects and JSONObject.NULL fail through
     * Log2.illegalState, and a missing key throws JSONException from JSONObject.get.
     */
    public static String getStringField(JSONObject jsonObject, String key) throws JSONException {
        Object value = jsonObject.get(key);
        String text = value instanceof String ? (String) value : null;
        if (text != null) {
            return text;
        }
        Log2.illegalState("\u0645\u062a\u0646 \u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
        return null;
    }

    public static final Object threadElementCount(ExecutionContext context) {
        // Folds the context with COUNT, starting from 0. updateThreadContext uses the result when
        // no count is passed to it.
        Object count = context.fold(0, ContextOperations.COUNT);
        count.getClass();
        return count;
    }

    /**
     * Half-open to closed range: rangeUntil(0, 3) gives 0..2, and rangeUntil(0, 0) gives the empty
     * 0..-1. An end of Integer.MIN_VALUE returns EMPTY, because endExclusive - 1 would wrap around
     * to Integer.MAX_VALUE.
     */
    public static IntClosedRange rangeUntil(int start, int endExclusive) {
        if (endExclusive <= Integer.MIN_VALUE) {
            return IntClosedRange.EMPTY;
        }
        return new IntClosedRange(start, endExclusive - 1, 1);
    }
}
