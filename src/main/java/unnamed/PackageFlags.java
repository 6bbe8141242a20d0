package unnamed;

import android.content.pm.PackageManager;

/**
 * Package query flags for API 33 and later, where getInstalledPackages takes a PackageInfoFlags
 * object instead of an int.
 */
public final class PackageFlags {

    private PackageFlags() {
    }

    /**
     * No extra flags, the same as passing 0 on older releases.
     */
    public static PackageManager.PackageInfoFlags defaults() {
        return PackageManager.PackageInfoFlags.of(0L);
    }
}
