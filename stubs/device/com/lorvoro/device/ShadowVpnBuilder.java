// Device stand-in: a Robolectric shadow of android.net.VpnService.Builder standing in for the
// Android VPN system service and its tun device, registered for every run with shadows= in
// src/test/resources/robolectric.properties.
package com.lorvoro.device;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Shadow of VpnService.Builder covering the calls that fail under Robolectric: the String
 * overloads (which need the Android-only InetAddress.parseNumericAddress), the package check of
 * addAllowedApplication/addDisallowedApplication (no package manager binder), and establish()
 * (no VPN system service). Every other Builder method runs its real code.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** A dotted-quad IPv4 literal; anything else without ':' is not a numeric address. */
    private static final Pattern IPV4_LITERAL = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}");

    @RealObject
    private VpnService.Builder realBuilder;

    /**
     * Parses a numeric IPv4 or IPv6 address the way InetAddress.parseNumericAddress does: a host
     * name is refused, so InetAddress.getByName only ever sees a literal and never resolves.
     */
    private static InetAddress parseNumericAddress(String address) {
        if (address == null || !(IPV4_LITERAL.matcher(address).matches() || address.indexOf(':') >= 0)) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return this.realBuilder.addAddress(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return this.realBuilder.addRoute(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return this.realBuilder.addDnsServer(parseNumericAddress(address));
    }

    /**
     * The check behind addAllowedApplication/addDisallowedApplication: the package must be
     * installed, asked of the application's package manager instead of the system binder.
     */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    /**
     * Hands out the tun device: a descriptor opened read-write on a fresh temporary file, owned by
     * the caller like a real tun descriptor.
     */
    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File tun = File.createTempFile("tun", ".dev");
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
