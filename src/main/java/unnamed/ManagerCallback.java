package unnamed;

import java.io.File;

/**
 * Updater job or helper chosen by kind: 0 the automatic check (downloads right away when the
 * "automatic" preference is on and a newer build is available), 1 creates the update cache
 * directory, 2 downloads, 3 the manual check.
 */
public final class ManagerCallback implements CancelCheck {
    public final int kind;
    public final UpdateManager manager;

    public ManagerCallback(int kind, UpdateManager manager) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final Object compute() {
        UpdateManager manager = this.manager;
        switch (this.kind) {
            case 0:
                manager.checkForUpdate();
                if (manager.prefs.getBoolean("automatic", false) && Objects2.areEqual(manager.status.get("state"), "available")) {
                    manager.downloadUpdate();
                }
                return Unit.INSTANCE;
            case 1: {
                // Downloads live in their own directory under the app cache, which the
                // FileProvider paths cover.
                File dir = new File(manager.activity.getCacheDir(), "updates");
                dir.mkdirs();
                return dir;
            }
            case 2:
                manager.downloadUpdate();
                return Unit.INSTANCE;
            default:
                manager.checkForUpdate();
                return Unit.INSTANCE;
        }
    }
}
