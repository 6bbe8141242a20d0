/*
 * Robolectric tests of the UpdateManager held by the host activity, driven through the method
 * channel with host.result and observed through the "updater" events the host collects. launch
 * builds the host, optionally against a panel seeded from a JSON file, and waits for the check
 * that onResume starts. Each later job is sent the same way, and settle() waits for the updater's
 * busy flag to clear before gathering that job's events. Most tests start from the "available"
 * state that the launch check leaves behind.
 */
package com.lorvoro.jservice_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChainFilter;
import unnamed.DispatchTask;
import unnamed.ManifestParser;
import unnamed.UpdateManager;
import unnamed.UpdatePolicyException;

/** The updater jobs through the method channel; the stand-in panel offers build 101 (the app is 100). */
@RunWith(RobolectricTestRunner.class)
public class UpdaterJobsTest {
    /** The texts of UpdateManager.verifyApk (signer), of the hash check, and of a cancelled job. */
    private static final String SIGNATURE_ERROR = "\u0627\u0645\u0636\u0627\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a";
    /**
     * Compared verbatim with event and exception messages, so any change to the updater's wording
     * must be repeated here.
     */
    private static final String HASH_ERROR = "\u0647\u0634 \u0641\u0627\u06cc\u0644 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a";
    private static final String CANCELLED = "\u062f\u0631\u06cc\u0627\u0641\u062a \u0644\u063a\u0648 \u0634\u062f";

    /**
     * Recreated by each launch; the helpers below reach the updater through its activity.
     */
    private AppHost host;
    /**
     * Only set when a test launches with a seed; null means the shared panel was used and there is
     * nothing to stop.
     */
    private Panel variant;

    @After
    public void stopVariant() throws Exception {
        if (variant != null) variant.stop();
    }

    /** Launches the app; onResume's hourly check runs at once and is waited for. */
    private List<JSONObject> launch(String seed) throws Exception {
        // The seed is a file stem: "expired" reads src/test/resources/updater/expired.json.
        if (seed != null) variant = Panel.withSeed("src/test/resources/updater/" + seed + ".json");
        host = seed == null ? new AppHost() : new AppHost(variant);
        return settle();
    }

    private UpdateManager updater() {
        return host.activity.updater;
    }

    /** Waits for the running job to end; the updater events since the last look. */
    private List<JSONObject> settle() throws Exception {
        // Polls up to 30 s for the busy flag to clear, so a job that never ends fails the test
        // instead of hanging it.
        assertTrue(host.idleUntil(() -> !updater().busy.get(), 30_000));
        List<JSONObject> events = new ArrayList<>();
        // host.events() yields the events since the last look, so each call returns only what the
        // latest job emitted; events of other types are dropped.
        for (JSONObject event : host.events()) if (event.optString("type").equals("updater")) events.add(event);
        return events;
    }

    private List<JSONObject> job(String method, Object arguments) throws Exception {
        // The immediate result is discarded; the job's events are what callers check.
        host.result(method, arguments);
        return settle();
    }

    private static List<String> states(List<JSONObject> events) {
        List<String> states = new ArrayList<>();
        for (JSONObject event : events) states.add(event.optString("state"));
        return states;
    }

    private static JSONObject last(List<JSONObject> events) {
        // An empty list makes this throw IndexOutOfBoundsException.
        return events.get(events.size() - 1);
    }

    @Test
    public void statusReportsTheRunningBuildAndTheOfferedOne() throws Exception {
        assertEquals(Arrays.asList("checking", "available"), states(launch(null)));
        // The launch already ran a check, so status reads that outcome instead of starting another
        // one.
        JSONObject status = (JSONObject) host.result("updater.status", null);
        assertEquals("available", status.getString("state"));
        assertEquals(100, status.getLong("currentBuild"));
        assertEquals("1.0.0", status.getString("currentVersionName"));
        assertEquals(101, status.getLong("latestBuild"));
        assertFalse(status.getBoolean("mandatory"));
        assertFalse(status.getBoolean("automatic"));
    }

    @Test
    public void checkFindsTheNewerBuild() throws Exception {
        launch(null);
        List<JSONObject> events = job("updater.check", null);
        assertEquals(Arrays.asList("checking", "available"), states(events));
        assertEquals("1.0.1", last(events).getString("latestVersionName"));
    }

    @Test
    public void checkOfABuildNotNewerIsCurrent() throws Exception {
        assertEquals("current", last(launch("same-build")).getString("state"));
    }

    @Test
    public void aRejectedManifestIsAnErrorAndInstallWithoutReleaseToo() throws Exception {
        launch("bad-manifest");
        // A manifest rejection ends the check with an error event that carries the rejection text
        // as its message.
        assertEquals("Release manifest version invalid", last(job("updater.check", null)).getString("message"));
        // With no accepted release, install answers at once with an error object instead of
        // starting a job.
        JSONObject install = (JSONObject) host.result("updater.install", null);
        assertEquals("error", install.getString("state"));
        assertEquals("\u0627\u0628\u062a\u062f\u0627 \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f \u0631\u0627 \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0646\u06cc\u062f", install.getString("message"));
    }

    /** The served APK passes size, hash, package name and build; its signer is not the pinned one. */
    @Test
    public void downloadVerifiesUpToTheSignerPin() throws Exception {
        launch(null);
        List<JSONObject> events = job("updater.download", null);
        assertEquals("downloading", events.get(0).getString("state"));
        // The next-to-last event reports progress 1.0, so the whole file arrived before
        // verification failed at the signer.
        assertEquals(1.0, events.get(events.size() - 2).getDouble("progress"), 0);
        assertEquals("error", last(events).getString("state"));
        assertEquals(SIGNATURE_ERROR, last(events).getString("message"));
        // The rejected APK does not stay in the cache directory.
        assertEquals(0, updater().getCacheDir().list().length);
        // Install refuses a build that is not ready.
        assertEquals("Check failed.", last(job("updater.install", null)).getString("message"));
    }

    @Test
    public void aWrongHashStopsTheDownloadAtTheHashCheck() throws Exception {
        launch("wrong-hash");
        assertEquals(HASH_ERROR, last(job("updater.download", null)).getString("message"));
    }

    @Test
    public void anExpiredManifestIsNotDownloaded() throws Exception {
        assertEquals("available", last(launch("expired")).getString("state"));
        List<JSONObject> events = job("updater.download", null);
        // No events at all: nothing is downloaded from an expired manifest, and the status is left
        // at "available".
        assertTrue(events.isEmpty());
        assertEquals("available", updater().status.get("state"));
    }

    @Test
    public void cancelDuringTheDownloadEndsCancelled() throws Exception {
        launch(null);
        host.result("updater.download", null);
        // The pattern match waits until the status map holds a Long byte count above zero, so the
        // cancel lands mid-download rather than before it starts.
        assertTrue(host.idleUntil(() -> updater().status.get("downloaded") instanceof Long d && d > 0, 30_000));
        host.result("updater.cancel", null);
        // settle() waits for the cancelled job to wind down before its last event is read.
        JSONObject end = last(settle());
        assertEquals("cancelled", end.getString("state"));
        assertEquals(CANCELLED, end.getString("message"));
        // The partial file is removed along with the job.
        assertEquals(0, updater().getCacheDir().list().length);
    }

    @Test
    public void automaticOnChecksAtOnceAndDownloadsOffChecksNothing() throws Exception {
        launch(null);
        List<JSONObject> events = job("updater.setAutomatic", new JSONObject().put("enabled", true));
        // Only the first three states are compared, since download events follow and the list goes
        // on.
        assertEquals(Arrays.asList("checking", "available", "downloading"), states(events).subList(0, 3));
        assertTrue(last(events).getBoolean("automatic"));
        // Turning automatic off answers with the new status at once.
        JSONObject off = (JSONObject) host.result("updater.setAutomatic", new JSONObject().put("enabled", false));
        assertFalse(off.getBoolean("automatic"));
        // Switching off starts no job, so no further events arrive.
        assertTrue(settle().isEmpty());
    }

    /**
     * The installer step (DispatchTask 4, which InstallAction queues after the pin passed): first
     * the permission flow, then the installer with the FileProvider URI. A resume within the hour
     * turns "installing" back to "ready" and checks nothing.
     */
    @Test
    public void installAsksForThePermissionThenOpensTheInstaller() throws Exception {
        launch(null);
        // A one-byte file is enough here: the task is run directly, so no size, hash or signer
        // check sees it.
        File apk = new File(updater().getCacheDir(), "101.apk");
        Files.write(apk.toPath(), new byte[]{1});
        // On this first run the package manager does not yet allow installs, so the task opens the
        // settings screen instead of the installer.
        host.activity.runOnUiThread(new DispatchTask(4, updater(), apk));
        assertEquals("installPermission", last(settle()).getString("state"));
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings intent names the app's package so the screen opens on its entry.
        assertEquals("package:com.lorvoro.app", settings.getDataString());

        // Granting install rights makes the second run go straight to the installer.
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        host.activity.runOnUiThread(new DispatchTask(4, updater(), apk));
        assertEquals("installing", last(settle()).getString("state"));
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The APK is handed over as a content URI of the app's FileProvider authority, and the
        // read-grant flag lets the installer open it.
        assertEquals("content://com.lorvoro.app.updater/updates/updates/101.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // pause() and resume() fire onResume again; within the hour no check runs, and only the
        // "installing" state is reset, giving a single "ready" event.
        host.controller.pause().resume();
        assertEquals(Arrays.asList("ready"), states(settle()));
    }

    /** fetchJson only fetches https://panel.example without a port; other URLs give null. */
    @Test
    public void fetchJsonOnlyReachesTheReleaseHost() throws Exception {
        launch(null);
        String path = "/api/app/v1/releases/android/manifest";
        // Rejected even though 443 is the https default, so the check accepts no explicit port.
        assertNull(updater().fetchJson("https://panel.example:443" + path, new ChainFilter(8)));
        assertNull(updater().fetchJson("http://panel.example" + path, new ChainFilter(8)));
        // A longer host name ending in .example is also refused.
        assertNull(updater().fetchJson("https://panel.nimbus.example" + path, new ChainFilter(8)));
        assertTrue(((String) updater().fetchJson("https://panel.example" + path, new ChainFilter(8))).contains("\"build\":101"));
    }

    /** Every job sweeps the cache: only the pending build's exact "<build>.apk" stays. */
    @Test
    public void cacheCleanupKeepsOnlyThePendingBuild() throws Exception {
        launch(null);
        File dir = updater().getCacheDir();
        // The pending build's exact name, other builds, a zero-padded name of the same build, a
        // partial download and a non-APK file.
        for (String name : new String[]{"101.apk", "102.apk", "99.apk", "0101.apk", "101.part", "notes.txt"}) {
            Files.write(new File(dir, name).toPath(), new byte[]{1});
        }
        // Both keys are written so the build counts as pending; commit() stores them before the
        // check starts.
        updater().prefs.edit().putLong("pending-build", 101).putString("pending-envelope", "{}").commit();
        job("updater.check", null);
        // "0101.apk" is removed even though it parses to build 101, so the kept file is matched by
        // its exact name; "101.part" goes too, while "notes.txt" is left.
        assertEquals(Arrays.asList("101.apk", "notes.txt"), sorted(dir.list()));
        assertEquals(101, updater().prefs.getLong("pending-build", 0));
        // Without its file the pending build is forgotten.
        new File(dir, "101.apk").delete();
        // With the file gone, this check forgets the pending build.
        job("updater.check", null);
        assertFalse(updater().prefs.contains("pending-build"));
    }

    private static List<String> sorted(String[] names) {
        // File.list() has no defined order, so the names are sorted in place before the
        // comparison.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** TunnelService's version-policy step on the manifest the app fetched: parse, then the minimum. */
    @Test
    public void theVersionPolicyStepEnforcesTheManifestMinimum() throws Exception {
        launch(null);
        // The envelope of the release that the launch check fetched.
        String envelope = updater().release.envelope;
        // The running build is 100 and the served minimum is 100, so enforceMinimum passes.
        ManifestParser.parse(host.activity, envelope, 100, null).enforceMinimum(100);
        try {
            // The text replacement needs the envelope to contain exactly "\"minimum\":100"; if it
            // does not, no exception is thrown and fail() reports it.
            ManifestParser.parse(host.activity, envelope.replace("\"minimum\":100", "\"minimum\":101"), 100, null).enforceMinimum(100);
            fail("build 100 is below the minimum 101");
        } catch (UpdatePolicyException e) {
            assertEquals("\u0628\u0631\u0627\u06cc \u0627\u062a\u0635\u0627\u0644\u060c \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u0644\u0632\u0627\u0645\u06cc \u0627\u0633\u062a", e.getMessage());
        }
    }
}
