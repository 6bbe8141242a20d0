// Device stand-in: a Robolectric shadow of android.os.incremental.IncrementalManager, registered
// with shadows= in src/test/resources/robolectric.properties, so that APK signature checks
// (PackageManager.getPackageArchiveInfo with GET_SIGNING_CERTIFICATES) can read the archive.
package com.lorvoro.device;

import android.os.incremental.IncrementalManager;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The signature verifier memory-maps the APK through a constructor of java.nio.DirectByteBuffer
 * that only Android's libcore has; for an "incremental" file it reads with pread instead, which
 * works on the JVM. Every file is reported as incremental.
 */
@Implements(value = IncrementalManager.class, isInAndroidSdk = false)
public class ShadowIncrementalManager {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
