package unnamed;

import java.io.File;

/**
 * The "updater.install" job: only a release that is ready and still the held one is installed.
 * The APK is hashed and checked once more, installer-build is recorded so cleanupCache keeps the
 * file, and the system installer is opened on the UI thread.
 */
public final class InstallAction implements CancelCheck {
    public final UpdateManager manager;
    public final ManifestEnvelope release;

    public InstallAction(UpdateManager manager, ManifestEnvelope release) {
        this.manager = manager;
        this.release = release;
    }

    @Override
    public final Object compute() {
        try {
            UpdateManager manager = this.manager;
            if (!manager.isReadyToInstall() || manager.release != this.release) {
                Log2.illegalState("Check failed.");
                return null;
            }
            UpdateManifest manifest = this.release.manifest;
            File apk = manager.apkFile(manifest);
            // isReadyToInstall does not re-hash the file; the installer gets it only after this.
            manager.verifyApk(apk, manifest);
            if (!manager.prefs.edit().putLong("installer-build", manifest.build).commit()) {
                Log2.warn("Failed requirement.");
                return Unit.INSTANCE;
            }
            manager.activity.runOnUiThread(new DispatchTask(4, manager, apk));
            return Unit.INSTANCE;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
