/*
 * Validates a sign-in flow in stages. First it checks a provider's login URL, parsing the Telegram
 * query through parseQuery and decode. It then checks that a stored pending request is still well
 * formed and fresh, that the callback matches it field by field, and finally turns a token
 * response into a map with an absolute expiry. Each failure is reported through Log2.illegalState
 * (or Log2.requireFailed for a bad percent escape), and the method then returns early with void or
 * null. The three patterns are the only shared state, and they are fixed at class load.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class LoginCallbackValidator {

    /**
     * Used for both verifier and state: exactly 43 characters from the URL-safe alphabet of
     * letters, digits, '_' and '-'.
     */
    public static final PatternHolder tokenPattern = new PatternHolder("[A-Za-z0-9_-]{43}");

    /**
     * Used for request_id. It allows 1 to 1800 characters and also permits '.', so an empty string
     * never matches.
     */
    public static final PatternHolder idPattern = new PatternHolder("[A-Za-z0-9_.-]{1,1800}");

    /**
     * Two non-empty URL-safe segments joined by a single dot, applied to both the access and
     * refresh tokens.
     */
    public static final PatternHolder jwtPattern = new PatternHolder("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");

    // Checks that a login URL uses https on the provider's expected host and path.
    public static void validateLoginUrl(String url, String provider) throws UnsupportedEncodingException, URISyntaxException {
        // Only the two known providers and URLs of at most 8192 characters go on; anything else
        // drops to the generic failure at the end of the method.
        if (Lists.listOf(new String[]{"site", "telegram"}).contains(provider) && url.length() <= 8192) {
            // Raw control characters such as an embedded newline are rejected before the URI is
            // parsed.
            for (int i = 0; i < url.length(); i++) {
                if (Character.isISOControl(url.charAt(i))) {
                    Log2.illegalState("\u0646\u0634\u0627\u0646\u06cc \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                    return;
                }
            }
            // A URL containing a backslash is never parsed and falls through to the final failure.
            if (!Strings.containsChar(url, '\\')) {
                URI uri = new URI(url);
                String host = provider.equals("telegram") ? "t.me" : "panel.example";
                if (Objects2.areEqual(uri.getScheme(), "https") && Objects2.areEqual(uri.getRawAuthority(), host) && uri.getUserInfo() == null
                        && uri.getPort() == -1 && uri.getRawFragment() == null) {
                    if (provider.equals("telegram")) {
                        // For Telegram, the path must be exactly "/ExampleLoginBot" and a query
                        // must be present.
                        if (!Objects2.areEqual(uri.getRawPath(), "/ExampleLoginBot") || uri.getRawQuery() == null) {
                            Log2.illegalState("\u0646\u0634\u0627\u0646\u06cc \u0648\u0631\u0648\u062f \u062a\u0644\u06af\u0631\u0627\u0645 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                            return;
                        }
                        // The query must hold exactly one parameter, named start, whose decoded
                        // value has 1 to 64 URL-safe characters. For example "start=abc_1" passes,
                        // while "start=abc&x=1" fails the count check in parseQuery.
                        Pattern compile = Pattern.compile("[A-Za-z0-9_-]{1,64}");
                        String rawQuery = uri.getRawQuery();
                        CharSequence charSequence = (CharSequence) MapFactory.getValue("start", parseQuery(rawQuery, ByteArrays.setOf("start")));
                        if (!compile.matcher(charSequence).matches()) {
                            Log2.illegalState("\u0646\u0634\u0627\u0646\u06cc \u0648\u0631\u0648\u062f \u062a\u0644\u06af\u0631\u0627\u0645 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                            return;
                        }
                    } else {
                        // For the site provider, only these two paths are accepted, and the query
                        // is optional.
                        if (!Lists.listOf(new String[]{"/app/authorize", "/register"}).contains(uri.getRawPath())) {
                            Log2.illegalState("\u0646\u0634\u0627\u0646\u06cc \u0648\u0631\u0648\u062f \u0633\u0627\u06cc\u062a \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                            return;
                        }
                        String rawQuery = uri.getRawQuery();
                        if (rawQuery != null) {
                            // The decoded text is not kept; the call runs only so that malformed
                            // escapes or decoded control characters get reported.
                            decode(rawQuery);
                        }
                    }
                    // Reaching this point means the URL passed every check, so nothing is
                    // reported.
                    return;
                }
                // The URL was parsed, but its scheme, authority, user info, port or fragment was
                // wrong.
                Log2.illegalState("\u0646\u0634\u0627\u0646\u06cc \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                return;
            }
        }
        Log2.illegalState("\u0646\u0634\u0627\u0646\u06cc \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
    }

    // URL-decodes a value and rejects results containing control characters.
    public static String decode(String value) throws UnsupportedEncodingException {
        String decoded;
        try {
            // With UTF-8, '+' becomes a space and %XX sequences become bytes. A malformed escape
            // such as "%zz" or a trailing "%" throws IllegalArgumentException.
            decoded = URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException e) {
            Log2.requireFailed("\u0646\u0634\u0627\u0646\u06cc \u067e\u0627\u0633\u062e \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
            return null;
        }
        // This second control-character check catches encoded ones such as "%0A" that the raw-URL
        // check cannot see.
        for (int i = 0; i < decoded.length(); i++) {
            if (Character.isISOControl(decoded.charAt(i))) {
                Log2.illegalState("\u0646\u0634\u0627\u0646\u06cc \u067e\u0627\u0633\u062e \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                return null;
            }
        }
        return decoded;
    }

    public static boolean isValidPending(Map map, long now) {
        // A null map fails at once. The expiry must be fresh, the provider known, and the intent
        // either login or register.
        if (map != null && isFreshExpiry(map.get("expires_at"), now)
                && Lists.listOf(new String[]{"site", "telegram"}).contains(map.get("provider"))
                && Lists.listOf(new String[]{"login", "register"}).contains(map.get("intent"))) {
            Object verifier = map.get("verifier");
            // A missing or non-string value becomes "", which can never satisfy the 43-character
            // token pattern.
            String verifierText = verifier instanceof String ? (String) verifier : null;
            if (tokenPattern.matches(verifierText == null ? "" : verifierText)) {
                Object state = map.get("state");
                String stateText = state instanceof String ? (String) state : null;
                if (tokenPattern.matches(stateText == null ? "" : stateText)) {
                    Object requestId = map.get("request_id");
                    String requestIdText = requestId instanceof String ? (String) requestId : null;
                    // A missing or non-string request_id likewise becomes "", which idPattern
                    // rejects.
                    String requestIdValue = requestIdText != null ? requestIdText : "";
                    if (idPattern.matches(requestIdValue)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Splits a raw query into exactly the expected keys, each present once with a non-empty value.
    public static LinkedHashMap parseQuery(String query, Set keys) throws UnsupportedEncodingException {
        LinkedHashMap linkedHashMap = new LinkedHashMap<>();
        // The number of '&'-separated parts must equal the number of expected keys. With keys
        // {start}, "a=1&b=2" fails before any part is read.
        List parts = Strings.split(query, new char[]{'&'});
        if (parts.size() == keys.size()) {
            for (String part : (List<String>) parts) {
                int separator = Strings.indexOf(part, '=', 0, 6);
                // A part must have a non-empty key before its first '='. Because the split is at
                // the first '=', "start=a=b" yields the value "a=b".
                if (separator > 0) {
                    // Key and value are decoded separately, so an encoded '=' or '&' stays inside
                    // the value.
                    String key = decode(part.substring(0, separator));
                    String value = decode(part.substring(separator + 1));
                    // Each key must be expected, not yet seen and paired with a non-empty value.
                    // Combined with the count check, every expected key appears exactly once; with
                    // keys {a,b}, "a=1&a=2" passes the count but fails as a duplicate.
                    if (keys.contains(key) && !linkedHashMap.containsKey(key) && value.length() > 0) {
                        linkedHashMap.put(key, value);
                        continue;
                    }
                    Log2.illegalState("\u067e\u0627\u0631\u0627\u0645\u062a\u0631\u0647\u0627\u06cc \u067e\u0627\u0633\u062e \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                    return null;
                }
                Log2.illegalState("\u067e\u0627\u0631\u0627\u0645\u062a\u0631\u0647\u0627\u06cc \u067e\u0627\u0633\u062e \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                return null;
            }
            return linkedHashMap;
        }
        Log2.illegalState("\u067e\u0627\u0631\u0627\u0645\u062a\u0631\u0647\u0627\u06cc \u067e\u0627\u0633\u062e \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
        return null;
    }

    // Ensures the pending request is still valid and matches the current one field by field.
    public static void verifyCallback(Map current, LinkedHashMap pending, int requestCode, int expectedCode, long now) {
        // The result code must match and the pending map must still pass isValidPending before any
        // field is compared.
        if (requestCode == expectedCode && isValidPending(pending, now)) {
            // Only these four fields are compared, so provider and intent are checked for validity
            // but not for equality with the current request.
            List keys = Lists.listOf(new String[]{"request_id", "state", "verifier", "expires_at"});
            for (String key : (List<String>) keys) {
                if (Objects2.areEqual(current.get(key), pending.get(key))) {
                    continue;
                }
                Log2.illegalState("\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0648\u0631\u0648\u062f \u0644\u063a\u0648 \u0634\u062f\u0647 \u06cc\u0627 \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a\u0647 \u0627\u0633\u062a.");
                return;
            }
            return;
        }
        Log2.illegalState("\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0648\u0631\u0648\u062f \u0644\u063a\u0648 \u0634\u062f\u0647 \u06cc\u0627 \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a\u0647 \u0627\u0633\u062a.");
    }

    // Validates a token response and returns the tokens with an absolute expiry time.
    public static Map parseTokens(LinkedHashMap linkedHashMap, long now) {
        // A missing or non-string token becomes "", which jwtPattern then rejects.
        Object accessTokenValue = linkedHashMap.get("access_token");
        String accessToken = accessTokenValue instanceof String ? (String) accessTokenValue : null;
        if (accessToken == null) {
            accessToken = "";
        }
        Object refreshTokenValue = linkedHashMap.get("refresh_token");
        String refreshTokenText = refreshTokenValue instanceof String ? (String) refreshTokenValue : null;
        String refreshToken;
        if (refreshTokenText != null) {
            refreshToken = refreshTokenText;
        } else {
            refreshToken = "";
        }
        Object scope = linkedHashMap.get("scope");
        Object subscriptionId = linkedHashMap.get("subscription_id");
        Object expiresIn = linkedHashMap.get("expires_in");
        // The length cap of 200 characters is applied before any pattern matching.
        if (accessToken.length() <= 200 && refreshToken.length() <= 200) {
            // Both tokens must share the same first segment, token_type must be exactly "Bearer",
            // the subscription_id key must exist even if its value is null, and expires_in must be
            // a boxed Integer or Long, so a Double like 3600.0 fails.
            if (jwtPattern.matches(accessToken) && jwtPattern.matches(refreshToken) && Strings.substringBefore(accessToken, '.').equals(Strings.substringBefore(refreshToken, '.')) && Objects2.areEqual(linkedHashMap.get("token_type"), "Bearer") && Lists.listOf(new String[]{"account", "subscription"}).contains(scope) && linkedHashMap.containsKey("subscription_id") && (expiresIn instanceof Integer || expiresIn instanceof Long)) {
                // Subscription scope needs a non-blank subscription_id of at most 128 characters
                // with no control characters, while account scope needs it to be null.
                if (!Objects2.areEqual(scope, "account")) {
                    if (!(subscriptionId instanceof String)) {
                        Log2.illegalState("\u067e\u0627\u0633\u062e \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                        return null;
                    }
                    CharSequence charSequence = (CharSequence) subscriptionId;
                    if (Strings.isBlank(charSequence) || ((String) subscriptionId).length() > 128) {
                        Log2.illegalState("\u067e\u0627\u0633\u062e \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                        return null;
                    }
                    for (int i = 0; i < charSequence.length(); i++) {
                        if (Character.isISOControl(charSequence.charAt(i))) {
                            Log2.illegalState("\u067e\u0627\u0633\u062e \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                            return null;
                        }
                    }
                } else if (subscriptionId != null) {
                    Log2.illegalState("\u067e\u0627\u0633\u062e \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                    return null;
                }
                long expiresInSeconds = ((Number) expiresIn).longValue();
                // The bound keeps seconds*1000+now from overflowing a long. For example, now=1000
                // with expires_in=3600 gives an expires_at of 3601000; a zero or negative
                // expires_in fails, as does a negative now.
                if (now >= 0 && expiresInSeconds > 0 && expiresInSeconds <= (Long.MAX_VALUE - now) / 1000) {
                    long expiresInMillis = expiresInSeconds * 1000;
                    // subscription_id is passed through unchanged, so it is null for account
                    // scope.
                    return MapFactory.mapOf(new Pair[]{new Pair("access_token", accessToken), new Pair("refresh_token", refreshToken), new Pair("scope", scope), new Pair("subscription_id", subscriptionId), new Pair("expires_at", Long.valueOf(expiresInMillis + now))});
                }
                Log2.illegalState("\u0632\u0645\u0627\u0646 \u0646\u0634\u0633\u062a \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
                return null;
            }
        }
        Log2.illegalState("\u067e\u0627\u0633\u062e \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
        return null;
    }

    // True when the expiry lies after now and at most 300 units ahead.
    public static boolean isFreshExpiry(Object expiresAt, long now) {
        // Only a boxed Integer or Long is accepted. With now=1000, an expiry of 1300 passes, while
        // 1301 and 1000 both fail.
        if (expiresAt instanceof Integer || expiresAt instanceof Long) {
            long expiresAtValue = ((Number) expiresAt).longValue();
            if (now >= 0 && expiresAtValue > now && expiresAtValue - now <= 300) {
                return true;
            }
        }
        return false;
    }
}
