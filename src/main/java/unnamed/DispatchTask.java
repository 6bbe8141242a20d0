/*
 * Holds one deferred action as a code plus two untyped fields; run casts the fields to the types
 * its case expects and carries the action out. The cases answer a channel result (error, timeout,
 * success), forward a map to a subscription's target, open the package installer or its permission
 * screen, run an update job under a shared lock with cleanup, hand a state map to an update
 * listener, and close a socket after setting a flag. What each field holds depends on the code,
 * and any throwable is rethrown unchanged.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.lorvoro.jservice_client.MainActivity;

import java.io.File;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DispatchTask implements Runnable {

    public final int actionCode;

    public final Object actionLabel;

    public final Object payload;

    /**
     * Code 1 is fixed here: the reply goes in actionLabel and the activity in payload, which is
     * what the timeout case casts them to.
     */
    public DispatchTask(MainActivity activity, ChannelResult reply) {
        this.actionCode = 1;
        this.payload = activity;
        this.actionLabel = reply;
    }

    /**
     * Callers must put values of the types that the matching case casts to in actionLabel and
     * payload; any other pairing makes run fail with a ClassCastException.
     */
    public DispatchTask(int actionCode, Object actionLabel, Object payload) {
        this.actionCode = actionCode;
        this.actionLabel = actionLabel;
        this.payload = payload;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    @Override
    public final void run() {
        try {
            switch (actionCode) {
                // Reports a native error to the caller.
                case 0:
                    ((ChannelResult) actionLabel).error("native_error", (String) payload, null);
                    return;

                // Completes the reply with a timeout.
                case 1:
                    ((MainActivity) payload)
                        .completeReply((ChannelResult) actionLabel, "timeout");
                    return;

                // Delivers a successful result.
                case 2:
                    ((ChannelResult) actionLabel).success(payload);
                    return;

                // Forwards the value unless the subscription was cancelled or replaced.
                case 3:
                    Subscription subscription = (Subscription) actionLabel;
                    Map<String, Object> value = (Map<String, Object>) payload;
                    Registry eventType = subscription.registry;
                    // A value is delivered only when the subscription is not cancelled and is
                    // still the one held in the registry's active reference, so a replaced
                    // subscription delivers nothing.
                    if (!subscription.cancelled.get()) {
                        if (((AtomicReference) eventType.active).get() == subscription) {
                            Target target = (Target) eventType.target;
                            // The target's codec encodes the map before it goes to the listener
                            // along with the target key.
                            target.listener.deliver(target.key, target.codec.encode(value));
                        }
                    }
                    return;

                // Opens the system installer for the downloaded package.
                case 4:
                    final UpdateManager updateManager = (UpdateManager) actionLabel;
                    final File apkFile = (File) payload;

                    try {
                        final Activity activity = updateManager.activity;
                        final PackageManager pm = activity.getPackageManager();

                        // Installing requires the user to allow installs from this app first.
                        if (!pm.canRequestPackageInstalls()) {
                            // The permission step is published with a fixed message before the
                            // settings screen opens.
                            Map<String, Object> map = Collections.singletonMap("message", "\u062f\u0631 \u0635\u0641\u062d\u0647\u0654 \u0628\u0639\u062f\u060c \u00ab\u0627\u062c\u0627\u0632\u0647\u0654 \u0646\u0635\u0628 \u0627\u0632 \u0627\u06cc\u0646 \u0645\u0646\u0628\u0639\u00bb \u0631\u0627 \u0628\u0631\u0627\u06cc Nimbus \u0631\u0648\u0634\u0646 \u06a9\u0646\u061b \u0633\u067e\u0633 \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u0631\u06af\u0631\u062f \u0648 \u00ab\u0646\u0635\u0628 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc\u00bb \u0631\u0627 \u0628\u0632\u0646.");
                            updateManager.publishState("installPermission", map);

                            // The package: URI opens the settings page for this app alone.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        } else {
                            // The authority is the package name plus .updater. It must match a
                            // declared FileProvider, or getUriForFile throws and the catch below
                            // reports an error.
                            final String providerAuthority = activity.getPackageName() + ".updater";
                            final Uri uri = FileProvider.getUriForFile(activity, providerAuthority, apkFile);
                            // The URI is used only if it is a content URI with that same
                            // authority; in any other case the exception is caught below.
                            if (Objects2.areEqual(uri.getScheme(), "content") && Objects2.areEqual(uri.getAuthority(), providerAuthority)) {
                                // The read grant is what lets the installer open the content URI.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

                                Map<String, Object> map = Collections.singletonMap("message", "\u0646\u0635\u0628 \u0631\u0627 \u062f\u0631 \u067e\u0646\u062c\u0631\u0647 \u0633\u06cc\u0633\u062a\u0645 \u062a\u0623\u06cc\u06cc\u062f \u06a9\u0646\u06cc\u062f");
                                updateManager.publishState("installing", map);
                            } else {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in this case, including having no activity that can handle
                        // the intent, is published as an error state.
                        Map<String, Object> map = Collections.singletonMap("message", "\u0627\u0645\u06a9\u0627\u0646 \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0646\u0635\u0628\u200c\u06a9\u0646\u0646\u062f\u0647 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f");
                        updateManager.publishState("error", map);
                    }
                    return;

                // Runs the update job and always cleans up afterwards.
                case 5:
                    final UpdateManager manager = (UpdateManager) actionLabel;
                    final CancelCheck check = (CancelCheck) payload;
                    // Because the lock is static, only one update job runs at a time across all
                    // managers.
                    synchronized (UpdateManager.installLock) {
                        try {
                            // The phase starts as preparing. If the job fails, the error message
                            // is built from whatever phase is set at that moment.
                            manager.phase = "preparing";
                            // The cache is cleared before the job and again in the finally block.
                            manager.cleanupCache();
                            check.compute();
                        } catch (Exception e) {
                            // When the cancelled flag is set, the failure is published as
                            // cancelled with a fixed message instead of as an error.
                            String phase = manager.cancelled.get() ? "cancelled" : "error";
                            Map<String, Object> map = Collections.singletonMap("message", manager.cancelled.get() ? "\u062f\u0631\u06cc\u0627\u0641\u062a \u0644\u063a\u0648 \u0634\u062f" : ErrorMessages.describe(manager.phase, e));
                            manager.publishState(phase, map);
                        } finally {
                            // Any call still in flight is cancelled and dropped, whether the job
                            // succeeded or failed.
                            if (manager.activeCall != null) manager.activeCall.cancel();
                            manager.activeCall = null;
                            try {
                                // A failed second cleanup is published as its own error state and
                                // does not stop busy from being cleared.
                                manager.cleanupCache();
                            } catch (Exception e) {

                                Map<String, Object> map = Collections.singletonMap("message", "\u067e\u0627\u06a9\u200c\u06a9\u0631\u062f\u0646 \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u06cc \u0645\u0648\u0642\u062a \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646.");
                                manager.publishState("error", map);
                            }
                            // Cleared last, so busy stays true until all cleanup has run.
                            manager.busy.set(false);
                        }
                    }
                    return;

                // Passes a state change to the listener.
                case 6:
                    final UpdateManager updateManager2 = (UpdateManager) actionLabel;
                    final LinkedHashMap map2 = (LinkedHashMap) payload;
                    updateManager2.listener.invoke(map2);
                    return;

                // Flags the close as intended, then closes the socket.
                default:
                    final AtomicBoolean firstTimeGettingForegound = (AtomicBoolean) actionLabel;
                    final Socket socket = (Socket) payload;
                    // The flag is set before close, so code that reacts to the socket closing
                    // already sees it as true.
                    firstTimeGettingForegound.set(true);
                    socket.close();
                    return;
            }
        } catch (Throwable x) {
            // Any throwable from a case, checked ones included, leaves run without being wrapped.
            throw rethrow(x);
        }
    }

}
