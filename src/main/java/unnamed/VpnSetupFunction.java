/*
 * Function1 callback whose invoke chooses its action from kind and reads the captured pair
 * differently for each action. For kind 0, first is the activity and second a Subscription. The
 * received map is posted to the activity's main handler inside a DispatchTask. For any other kind,
 * first is a mode string and second a VpnService.Builder. The received package name is added to
 * the builder's allowed list or disallowed list.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.net.VpnService;

import com.lorvoro.jservice_client.MainActivity;
import com.lorvoro.jservice_client.TunnelService;

import java.util.Map;

/** Callback with two captured values; {@code kind} selects which action runs. */
public final class VpnSetupFunction implements Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    public VpnSetupFunction(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object p1) {
        // Only 0 is matched explicitly; every other value takes the package-list branch.
        switch (kind) {
            case 0: {
                // Hands the received map to the callback on the main handler.
                MainActivity mainActivity = (MainActivity) first;
                Subscription callback = (Subscription) second;
                Map it = (Map) p1;
                it.getClass();
                // Delivery is moved onto the main handler, so the callback does not run on the
                // thread that called invoke.
                mainActivity.mainHandler.post(new DispatchTask(3, callback, it));
                return Unit.INSTANCE;
            }
            default: {
                // Applies one package name to the builder's allowed or disallowed list.
                String mode = (String) first;
                VpnService.Builder builder = (VpnService.Builder) second;
                String pkg = (String) p1;
                TunnelService tunnelService = TunnelService.instance;
                pkg.getClass();
                try {
                    // Case-sensitive exact match: only "allow" adds to the allowed list, and any
                    // other mode, including a misspelling, disallows the package.
                    if (mode.equals("allow")) {
                        builder.addAllowedApplication(pkg);
                    } else {
                        builder.addDisallowedApplication(pkg);
                    }
                    // Returns Boolean true on success and false when the package is not installed,
                    // so an unknown name is reported rather than thrown.
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        }
    }
}
