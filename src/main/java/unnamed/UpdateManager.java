/*
 * Checks a release manifest on one fixed HTTPS host, downloads a newer APK into a cache directory,
 * verifies it and records it as pending for install. Jobs run on a single-thread executor guarded
 * by the busy flag. The status map is swapped whole by publishState and posted through
 * runOnUiThread. The preference keys pending-build, pending-envelope and installer-build link
 * cached <build>.apk files to builds, and cleanupCache deletes matching cache files outside that
 * set. verifyApk is called before any file is marked pending or restored: it checks location,
 * size, SHA-256, package, version and a single pinned signer.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.lorvoro.jservice_client.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateManager {

    public static final Object stateLock = new Object();
    public static final Object installLock = new Object();

    private static final String RELEASE_HOST = "panel.example";
    private static final String STATE_IDLE = "idle";
    private static final String PHASE_CHECKING = "checking";
    private static final String PHASE_DOWNLOADING = "downloading";
    private static final String PHASE_VERIFYING = "verifying";
    private static final String PHASE_SAVING = "saving";
    private static final String PREFS_NAME = "signed-updater";

    public final Activity activity;
    public final ChainFilter listener;
    /**
     * With a single thread, the constructor's task and queued jobs run one at a time in the order
     * they were submitted.
     */
    public final ExecutorService executor;
    /**
     * start's compareAndSet uses this flag, so a start made while it is set only returns the
     * current status.
     */
    public final AtomicBoolean busy;
    /**
     * Cleared at each start; checked after network fetches, where a set flag becomes
     * InterruptedIOException.
     */
    public final AtomicBoolean cancelled;
    public final SharedPreferences prefs;
    public final long currentBuild;
    public final CacheDirProvider cacheDirHolder;
    /**
     * Only assigned here, never edited in place, so a reader on any thread sees a whole map.
     */
    public volatile Map status;
    /**
     * Set only while fetchJson's request is in flight, then nulled in its finally.
     */
    public volatile ProxySession activeCall;
    /**
     * Pairs the parsed manifest with its raw envelope text; markPending stores that text so
     * restorePending can parse it again later.
     */
    public volatile ManifestEnvelope release;
    /**
     * Step marker (checking, downloading, verifying, saving); buildStatus does not publish it.
     */
    public String phase;
    /**
     * Wall-clock ms of the last automatic check, used by maybeCheck's one-hour throttle; it starts
     * at 0, so the first call is not throttled.
     */
    public long lastCheckTime;

    public UpdateManager(MainActivity activity, ChainFilter listener) {
        try {
            this.activity = activity;
            this.listener = listener;
            activity.getPackageName();
            this.executor = Executors.newSingleThreadExecutor();
            this.busy = new AtomicBoolean(false);
            this.cancelled = new AtomicBoolean(false);
            this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The installed version code is the baseline that every manifest build is compared
            // against.
            this.currentBuild = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
            this.cacheDirHolder = new CacheDirProvider(new ManagerCallback(1, this));
            Map initialStatus = Collections.singletonMap("state", STATE_IDLE);
            this.status = initialStatus;
            // Queued first, so on the single thread it runs ahead of any job that start submits.
            this.executor.execute(new CloseTask(2, this));
            this.phase = PHASE_CHECKING;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final File getCacheDir() {
        return (File) this.cacheDirHolder.get();
    }

    public final void maybeCheck() {
        // A status left in installing or installPermission is reset to ready, even when the check
        // itself is throttled below.
        if (Objects2.areEqual(this.status.get("state"), "installing") || Objects2.areEqual(this.status.get("state"), "installPermission")) {
            publishState("ready", MapFactory.EMPTY);
        }
        // Example: last check at time T and a call at T+30 min, so it returns; at T+61 min, if not
        // busy, the timestamp moves and a check starts.
        if (System.currentTimeMillis() - this.lastCheckTime < 60 * 60 * 1000L || this.busy.get()) {
            return;
        }
        this.lastCheckTime = System.currentTimeMillis();
        start(new ManagerCallback(0, this));
    }

    public final LinkedHashMap start(CancelCheck callback) {
        // Only the caller that flips busy from false to true queues work; every caller gets a
        // status snapshot back.
        if (!this.busy.compareAndSet(false, true)) {
            return buildStatus();
        }
        // Cleared before queueing, so a cancel aimed at an earlier job does not abort this one.
        this.cancelled.set(false);
        this.executor.execute(new DispatchTask(5, this, callback));
        return buildStatus();
    }

    public final void checkForUpdate() {
        try {
            this.phase = PHASE_CHECKING;
            Map metadata = MapFactory.EMPTY;
            publishState("checking", metadata);
            String[] abis = Build.SUPPORTED_ABIS;
            ByteArrays.requireNonEmpty(abis);
            // The manifest arrives as a raw string, which is kept word for word next to its parsed
            // form.
            String envelope = (String) fetchJson("https://panel.example/api/app/v1/releases/android/manifest", new ChainFilter(8));
            if (this.cancelled.get()) {
                throw new InterruptedIOException();
            }
            // restorePending passes the stored pending build in the last slot, where this call
            // passes null.
            UpdateManifest manifest = ManifestParser.parse(this.activity, envelope, this.currentBuild, null);
            // release is set before the build comparison, so even a current state publishes the
            // latest manifest fields.
            this.release = new ManifestEnvelope(manifest, envelope);
            long build = manifest.build;
            if (build <= this.currentBuild) {
                publishState("current", metadata);
                return;
            }
            // If this build is already marked pending, the cached APK is checked again instead of
            // downloaded; a failed check falls back to available.
            if (build == this.prefs.getLong("pending-build", 0L)) {
                try {
                    verifyApk(apkFile(manifest), manifest);
                } catch (IllegalArgumentException | IOException ignored) {
                    publishState("available", metadata);
                    return;
                }
                markPending(manifest);
                return;
            }
            publishState("available", metadata);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final Object fetchJson(String rawUrl, Function1 parser) throws MalformedURLException {
        try {
            URL url = new URL(rawUrl);
            // Only https on RELEASE_HOST with no written port passes. An explicit :443 is refused,
            // because getPort returns -1 only when no port is given. Any refused URL is logged and
            // returns null.
            if (!Objects2.areEqual(url.getProtocol(), "https") || !Objects2.areEqual(url.getHost(), RELEASE_HOST) || url.getPort() != -1) {
                Log2.warn("Failed requirement.");
                return null;
            }
            ProxySession call = this.activeCall = HttpClient.newRequest(rawUrl, "GET", null, MapFactory.EMPTY);
            try {
                Response response = call.execute();
                Object result;
                try {
                    int statusCode = response.code;
                    // Any status other than 200, including other 2xx codes, becomes an
                    // ApiRequestException.
                    if (statusCode != 200) {
                        throw new ApiRequestException(statusCode, null, 6);
                    }
                    CloseableResource body = response.body;
                    if (body == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    // The parser reads the body before the response is closed; downloadUpdate
                    // ignores what it returns.
                    result = parser.invoke(body);
                } catch (Throwable e) {
                    // On failure the response is closed with the original error kept, then that
                    // error is rethrown.
                    Closer2.closeFinally(response, e);
                    throw e;
                }
                response.close();
                return result;
            } finally {
                this.activeCall = null;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void downloadUpdate() {
        try {
            SharedPreferences prefs = this.prefs;
            Long zero = 0L;
            this.phase = PHASE_DOWNLOADING;
            ManifestEnvelope release = this.release;
            UpdateManifest manifest = release != null ? release.manifest : null;
            if (manifest == null) {
                Log2.warn("Required value was null.");
                return;
            }
            long build = manifest.build;
            // expires is in seconds and is compared with currentTimeMillis / 1000. Example:
            // expires 1000 with the clock at 1000 s is refused.
            if (build <= this.currentBuild || manifest.expires <= System.currentTimeMillis() / 1000L) {
                Log2.warn("Failed requirement.");
                return;
            }
            long installerBuild = prefs.getLong("installer-build", 0L);
            File apk = apkFile(manifest);
            cached: {
                // An existing <build>.apk is reused if it verifies. Otherwise it is deleted and
                // downloaded again, unless installer-build equals this build, in which case the
                // verify error is rethrown.
                if (apk.exists()) {
                    try {
                        verifyApk(apk, manifest);
                    } catch (IllegalArgumentException e) {
                        if (installerBuild == build) {
                            throw e;
                        }
                        if (apk.delete()) {
                            break cached;
                        }
                        Log2.warn("Failed requirement.");
                        return;
                    }
                    markPending(manifest);
                    return;
                }
            }
            // The pending keys are cleared first, so the cleanupCache call that follows keeps only
            // the installer build's APK.
            if (!prefs.edit().remove("pending-build").remove("pending-envelope").commit()) {
                Log2.warn("Failed requirement.");
                return;
            }
            cleanupCache();
            // The download goes to <build>.part; it gets the .apk name only after verifyApk passes
            // on it here.
            File partFile = new File(getCacheDir(), build + ".part");
            try {
                this.phase = PHASE_DOWNLOADING;
                publishState("downloading", MapFactory.mapOf(
                        new Pair("downloaded", zero),
                        new Pair("progress", zero)
                ));
                fetchJson(manifest.url, new DownloadFunction(manifest, partFile, this, 1));
                if (this.cancelled.get()) {
                    throw new InterruptedIOException();
                }
                verifyApk(partFile, manifest);
                this.phase = PHASE_SAVING;
                if (!partFile.renameTo(apk)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                markPending(manifest);
            } finally {
                // On failure this removes the partial file; after a successful rename the .part
                // path no longer exists and the delete has no effect.
                partFile.delete();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * <cacheDir>/<build>.apk is the same naming that cleanupCache keeps and verifyApk's directory
     * check expects.
     */
    public final File apkFile(UpdateManifest manifest) {
        return new File(getCacheDir(), manifest.build + ".apk");
    }

    public final LinkedHashMap publishState(String state, Map metadata) {
        ManifestEnvelope release = this.release;
        UpdateManifest activeManifest = release != null ? release.manifest : null;
        Map stateEntry = Collections.singletonMap("state", state);
        Map payload;
        if (activeManifest != null) {
            payload = MapFactory.mapOf(
                    new Pair("latestBuild", activeManifest.build),
                    new Pair("latestVersionName", activeManifest.version),
                    new Pair("versionCode", activeManifest.build),
                    new Pair("versionName", activeManifest.version),
                    new Pair("minimumBuild", activeManifest.minimum),
                    new Pair("mandatory", this.currentBuild < activeManifest.minimum),
                    new Pair("size", activeManifest.size)
            );
        } else {
            payload = MapFactory.EMPTY;
        }
        // The status is built from state, then manifest fields when a release is known, then the
        // caller's metadata.
        this.status = MapFactory.plus(MapFactory.plus(stateEntry, payload), metadata);
        LinkedHashMap snapshot = buildStatus();
        this.activity.runOnUiThread(new DispatchTask(6, this, snapshot));
        return snapshot;
    }

    public final void publishReady(UpdateManifest manifest) {
        publishState("ready", MapFactory.mapOf(
                new Pair("progress", 1.0),
                new Pair("downloaded", manifest.size)
        ));
    }

    public final LinkedHashMap buildStatus() {
        try {
            Map currentStatus = this.status;
            // Rebuilt on every call: currentVersionName comes from the package manager and
            // automatic from preferences, so their current values show.
            return MapFactory.plus(currentStatus, MapFactory.mapOf(
                    new Pair("type", "updater"),
                    new Pair("currentBuild", this.currentBuild),
                    new Pair("currentVersionName",
                            this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName),
                    new Pair("development", false),
                    new Pair("automatic", this.prefs.getBoolean("automatic", false))
            ));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final boolean isReadyToInstall() {
        ManifestEnvelope release = this.release;
        UpdateManifest activeManifest = release != null ? release.manifest : null;
        // All must hold: a known release, state ready, not expired, build at least the stored
        // highest (default currentBuild), and the cached APK present. The file is not verified
        // again here. Example: highest 50 with release build 48 returns false.
        return activeManifest != null && Objects2.areEqual(this.status.get("state"), "ready") && activeManifest.expires > System.currentTimeMillis() / 1000L && activeManifest.build >= this.prefs.getLong("highest", this.currentBuild) && apkFile(activeManifest).isFile();
    }

    public final void restorePending() {
        // Works from stored data alone. A missing pending-build reads as 0. A policy rejection or
        // a failed verify leaves release and status unchanged.
        long pendingBuild = this.prefs.getLong("pending-build", 0L);
        String pendingEnvelope = this.prefs.getString("pending-envelope", null);
        if (pendingEnvelope == null) {
            return;
        }
        UpdateManifest pendingManifest;
        try {
            pendingManifest = ManifestParser.parse(this.activity, pendingEnvelope, this.currentBuild, pendingBuild);
        } catch (UpdatePolicyException ignored) {
            return;
        }
        try {
            verifyApk(apkFile(pendingManifest), pendingManifest);
        } catch (IllegalArgumentException | IOException ignored) {
            return;
        }
        this.release = new ManifestEnvelope(pendingManifest, pendingEnvelope);
        publishReady(pendingManifest);
    }

    public final void markPending(UpdateManifest manifest) {
        ManifestEnvelope release = this.release;
        if (release == null) {
            Log2.info("Required value was null.");
        } else if (Objects2.areEqual(release.manifest, manifest)) {
            // commit writes synchronously, so the pending record is saved before cleanup and the
            // ready publish; a failed commit publishes nothing.
            if (this.prefs.edit().putLong("pending-build", manifest.build).putString("pending-envelope", release.envelope).commit()) {
                cleanupCache();
                publishReady(manifest);
            } else {
                Log2.warn("Failed requirement.");
            }
        } else {
            Log2.info("Check failed.");
        }
    }

    public final void cleanupCache() {
        try {
            SharedPreferences prefs = this.prefs;
            long pendingBuild = prefs.getLong("pending-build", 0L);
            Long retainedPending = pendingBuild;
            long currentBuild = this.currentBuild;
            // A stored build is kept only if it is newer than the installed one and its .apk is a
            // regular file. Example: pending 52, current 50 and 52.apk present, so it is kept;
            // once 52 is installed, current is 52 and the keys are dropped.
            if (pendingBuild <= currentBuild || !new File(getCacheDir(), pendingBuild + ".apk").isFile()) {
                retainedPending = null;
            }
            long installerBuild = prefs.getLong("installer-build", 0L);
            Long retainedInstaller = installerBuild;
            if (installerBuild <= currentBuild || !new File(getCacheDir(), installerBuild + ".apk").isFile()) {
                retainedInstaller = null;
            }
            SharedPreferences.Editor edit = prefs.edit();
            if (retainedPending == null) {
                edit.remove("pending-build").remove("pending-envelope");
            }
            if (retainedInstaller == null) {
                edit.remove("installer-build");
            }
            // Preferences are committed before any deletion, and a failed commit stops cleanup
            // with no files touched.
            if (!edit.commit()) {
                Log2.warn("Failed requirement.");
                return;
            }
            File cacheDir = getCacheDir();
            File canonicalDir = cacheDir.getCanonicalFile();
            Set retain = CollectionUtils.toSet(Lists.listOfNotNull(new Long[]{retainedPending, retainedInstaller}));
            for (Number number : (Set<Number>) retain) {
                long retainedBuild = number.longValue();
                // Each kept build must still be newer and pass isChildFile against the canonical
                // cache dir; otherwise cleanup stops before deleting anything.
                if (!(retainedBuild > currentBuild && XrayConfigUtils.isChildFile(canonicalDir, new File(cacheDir, retainedBuild + ".apk")))) {
                    Log2.warn("Failed requirement.");
                    return;
                }
            }
            // listFiles returns null when the directory is missing or can't be read.
            File[] files = cacheDir.listFiles();
            if (files == null) {
                Log2.error("Update cache unavailable");
                return;
            }
            for (File file : files) {
                // Only names that fully match digits.apk or digits.part are considered; every
                // other entry is left alone.
                Pattern pattern = Pattern.compile("([0-9]+)\\.(apk|part)");
                String name = file.getName();
                Matcher match = pattern.matcher(name);
                RegexMatch matchResult;
                if (!match.matches()) {
                    matchResult = null;
                } else {
                    matchResult = new RegexMatch(match, name);
                }
                if (matchResult != null) {
                    if (matchResult.groups == null) {
                        matchResult.groups = new MatchGroups(matchResult);
                    }
                    MatchGroups group = matchResult.groups;
                    boolean keep = true;
                    // Names for which toLongOrNull returns null are left untouched.
                    Long build = NumberParsing.toLongOrNull(group.get(1));
                    if (build != null) {
                        long parsedBuild = build;
                        if (XrayConfigUtils.isChildFile(canonicalDir, file)) {
                            if (matchResult.groups == null) {
                                matchResult.groups = new MatchGroups(matchResult);
                            }
                            MatchGroups group2 = matchResult.groups;
                            String extension = group2.get(2);
                            // Only the exact "<build>.apk" files of retained builds survive; partial downloads go.
                            if (!Objects2.areEqual(file.getName(), parsedBuild + "." + extension)
                                    || (Objects2.areEqual(extension, "apk") ? !retain.contains(build) : true)) {
                                keep = false;
                            }
                            // The first failed delete stops cleanup, so later files wait for the
                            // next run.
                            if (!keep && !file.delete()) {
                                Log2.error("Update cache cleanup failed");
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void verifyApk(File apkFile, UpdateManifest manifest) throws IOException {
        try {
            this.phase = PHASE_VERIFYING;
            File cacheDir = getCacheDir();
            long size = manifest.size;
            String expectedSha = manifest.sha256;
            // Before hashing, the file must sit directly in the canonical cache directory and its
            // length must equal manifest.size; otherwise Failed requirement is thrown.
            if (Objects2.areEqual(apkFile.getCanonicalFile().getParentFile(), cacheDir.getCanonicalFile()) && apkFile.length() == size) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                FileInputStream input = new FileInputStream(apkFile);
                try {
                    // The file is read through a 64 KiB buffer, so it is never loaded whole.
                    byte[] buffer = new byte[65536];
                    while (true) {
                        int count = input.read(buffer);
                        if (count < 0) {
                            break;
                        }
                        digest.update(buffer, 0, count);
                    }
                } catch (Throwable th) {
                    Closer2.closeFinally(input, th);
                    throw th;
                }
                input.close();
                byte[] digestResult = digest.digest();
                // The hex digest is compared with manifest.sha256 by exact string equality.
                if (!ByteArrays.toHex(digestResult, new ChainFilter(13)).equals(expectedSha)) {
                    throw new IllegalArgumentException("\u0647\u0634 \u0641\u0627\u06cc\u0644 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a");
                }
                Context context = this.activity;
                // A null result means the archive could not be parsed as a package.
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 134217728);
                if (info == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                // The package name must be this app's, and the archive version must equal
                // manifest.build and be newer than the installed build.
                if (Objects2.areEqual(info.packageName, context.getPackageName()) && info.getLongVersionCode() == manifest.build && info.getLongVersionCode() > this.currentBuild) {
                    SigningInfo signingInfo = info.signingInfo;
                    if (signingInfo == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    Signature[] signers = signingInfo.getApkContentsSigners();
                    // Exactly one content signer is accepted; the SHA-256 hex of its certificate
                    // must equal the pinned constant, otherwise the exception below is thrown.
                    if (signers.length == 1) {
                        int signerCount = signers.length;
                        if (signerCount == 0) {
                            throw new NoSuchElementException("Array is empty.");
                        }
                        if (signerCount != 1) {
                            throw new IllegalArgumentException("Array has more than one element.");
                        }
                        byte[] certificate = signers[0].toByteArray();
                        String fingerprint = "7dafe8f8b7335d0dc8e9ead95cb844e6c551a547136b42f6ea3c9a4f8fac425d";
                        if (Params.sha256Hex(certificate).equals(fingerprint)) {
                            return;
                        }
                    }
                    throw new IllegalArgumentException("\u0627\u0645\u0636\u0627\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a");
                }
                throw new IllegalArgumentException("Failed requirement.");
            }
            throw new IllegalArgumentException("Failed requirement.");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
