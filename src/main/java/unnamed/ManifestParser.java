package unnamed;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a release manifest envelope: a JSON object with exactly the keys build, version,
 * minimum, url, sha256, size and expires. build, minimum, size and expires are JSON integers
 * (expires in epoch seconds), sha256 is 64 lower-case hex digits, url is https, version is not
 * empty and size is positive. Every rejection, malformed text included, is an
 * UpdatePolicyException. A build that is not newer, or a minimum above the running build, is not
 * a rejection here: the updater reports those as "current" and "mandatory", and connecting checks
 * the minimum with UpdateManifest.enforceMinimum.
 */
public final class ManifestParser {
    private static final String[] manifestKeys = {"build", "version", "minimum", "url", "sha256", "size", "expires"};

    private ManifestParser() {
    }

    /**
     * expectedBuild, when not null, is the build the envelope was stored for (pending-build); any
     * other build is rejected. ctx and currentBuild take no part in the checks.
     */
    public static UpdateManifest parse(Context ctx, String envelope, long currentBuild, Long expectedBuild) {
        if (envelope == null) {
            throw new UpdatePolicyException("Release manifest missing", null);
        }
        JSONObject json;
        try {
            json = new JSONObject(envelope);
        } catch (JSONException e) {
            throw new UpdatePolicyException("Release manifest is not a JSON object", e);
        }
        Set<String> keys = new LinkedHashSet<>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        if (!keys.equals(ByteArrays.setOf(manifestKeys))) {
            throw new UpdatePolicyException("Release manifest fields invalid", null);
        }
        long build = integerField(json, "build");
        String version = stringField(json, "version");
        long minimum = integerField(json, "minimum");
        String url = stringField(json, "url");
        String sha256 = stringField(json, "sha256");
        long size = integerField(json, "size");
        long expires = integerField(json, "expires");
        if (version.length() == 0) {
            throw new UpdatePolicyException("Release manifest version invalid", null);
        }
        if (sha256.length() != 64) {
            throw new UpdatePolicyException("Release manifest sha256 invalid", null);
        }
        for (int i = 0; i < sha256.length(); i++) {
            char c = sha256.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                throw new UpdatePolicyException("Release manifest sha256 invalid", null);
            }
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new UpdatePolicyException("Release manifest url invalid", e);
        }
        if (!Objects2.areEqual(uri.getScheme(), "https") || uri.getHost() == null) {
            throw new UpdatePolicyException("Release manifest url invalid", null);
        }
        if (size <= 0) {
            throw new UpdatePolicyException("Release manifest size invalid", null);
        }
        if (expectedBuild != null && build != expectedBuild.longValue()) {
            throw new UpdatePolicyException("Release manifest build mismatch", null);
        }
        return new UpdateManifest(build, version, minimum, url, sha256, size, expires);
    }

    /** A JSON integer; a fraction, a string or a number too large for a long is rejected. */
    private static long integerField(JSONObject json, String key) {
        Object value = json.opt(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new UpdatePolicyException("Release manifest " + key + " invalid", null);
        }
        return ((Number) value).longValue();
    }

    private static String stringField(JSONObject json, String key) {
        Object value = json.opt(key);
        if (!(value instanceof String)) {
            throw new UpdatePolicyException("Release manifest " + key + " invalid", null);
        }
        return (String) value;
    }
}
