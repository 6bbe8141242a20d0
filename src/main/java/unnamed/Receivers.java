package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

/**
 * Registers runtime broadcast receivers on every supported release. Flag 4 is
 * RECEIVER_NOT_EXPORTED, which exists only from API 33; older releases do not know it, so it is
 * dropped there.
 */
public final class Receivers {

    private Receivers() {
    }

    /**
     * Returns the first sticky intent matching the filter, or null, as Context.registerReceiver
     * does.
     */
    public static Intent register(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, permission, handler, flags);
        }
        return context.registerReceiver(receiver, filter, permission, handler, flags & ~4);
    }
}
