/*
 * Answers platform-channel method calls for MainActivity and also acts as a key-event reply
 * handler, depending on what host holds. Method calls are split by name. Theme calls use
 * SharedPreferences, state and disconnect calls act on the static AppState, and connect handles
 * VPN consent and queues a ConnectTask. The quick-settings tile request waits on the system
 * callback. Other methods go to MethodTask on a background executor. Calls that finish later keep
 * their ChannelResult in MainActivity fields (pendingVpnConsent, pendingReply, timeoutTask) or
 * hand it to a callback or task object.
 */
package unnamed;

import android.app.StatusBarManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import com.lorvoro.app.R;
import com.lorvoro.jservice_client.ConnectionTile;
import com.lorvoro.jservice_client.MainActivity;
import com.lorvoro.jservice_client.TunnelService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class VpnChannelHandler implements ChannelCallHandler, JsonReplyHandler {
    /**
     * Its type depends on the role: onMethodCall casts it to MainActivity, while
     * handleKeyEventReply casts it to another VpnChannelHandler.
     */
    public final Object host;

    public VpnChannelHandler(Object obj) {
        this.host = obj;
    }

    /**
     * A null reply, or one whose "handled" cannot be read, leaves handled false. A JSON error is
     * only logged, so the listener is always called.
     */
    @Override
    public void handleKeyEventReply(Object obj) {
        // As a key event reply handler, the host is another handler that wraps the listener.
        VpnChannelHandler outer = (VpnChannelHandler) this.host;
        boolean handled = false;
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyResponseListener) outer.host).onResponse(handled);
    }

    @Override
    public void onMethodCall(MethodCall call, ChannelResult result) {
        MainActivity mainActivity = (MainActivity) this.host;
        call.getClass();
        // Both theme calls share the private "appearance" preferences file. theme.load replies
        // {"dark": stored value}, and the value is false if it was never saved.
        if (((String) call.method).equals("theme.load") || ((String) call.method).equals("theme.save")) {
            SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("appearance", 0);
            if (((String) call.method).equals("theme.load")) {
                Map singletonMap = Collections.singletonMap("dark", Boolean.valueOf(sharedPreferences.getBoolean("dark", false)));
                singletonMap.getClass();
                result.success(singletonMap);
                return;
            }
            // theme.save needs the arguments to be a Map whose "dark" is a Boolean. For example
            // {"dark": "yes"} gets invalid_theme and nothing is written.
            Object obj = call.arguments;
            Map map = obj instanceof Map ? (Map) obj : null;
            Object dark = map != null ? map.get("dark") : null;
            Boolean isDark = dark instanceof Boolean ? (Boolean) dark : null;
            if (isDark == null) {
                result.error("invalid_theme", "تم انتخابی معتبر نیست.", null);
                return;
            }
            // apply() writes in the background, so the success reply does not wait for the disk
            // write.
            sharedPreferences.edit().putBoolean("dark", isDark.booleanValue()).apply();
            result.success(null);
            return;
        }
        // initialize and getState do the same thing: they reply with the current AppState snapshot
        // and change nothing.
        Object[] stateMethods = {"initialize", "getState"};
        for (int idx = 0; idx < 2; idx++) {
            if (((String) call.method).equals(stateMethods[idx])) {
                AppState appState = AppState.INSTANCE;
                result.success(AppState.snapshot());
                return;
            }
        }
        boolean matched = true;
        if (((String) call.method).equals("disconnect")) {
            // Disconnect drops any stored VPN consent request, resets the connection, stops server
            // tests and cancels an active session before it touches the tunnel.
            mainActivity.pendingVpnConsent = null;
            AppState.INSTANCE.resetConnection();
            AppState.stopServerTests();
            ProxySession activeTask = AppState.session;
            if (activeTask != null) {
                activeTask.cancel();
            }
            // A running TunnelService is sent a "disconnect" intent and handles it asynchronously,
            // so the snapshot sent back may still show the earlier state. Without the service, the
            // state is set to disconnected at once.
            if (TunnelService.instance != null) {
                mainActivity.startService(new Intent(mainActivity, TunnelService.class).setAction("disconnect"));
            } else {
                AppState.setState("disconnected", "");
            }
            result.success(AppState.snapshot());
        } else if (((String) call.method).equals("openVpnSettings")) {
            try {
                // If no activity handles the VPN settings intent, the call is answered with an
                // "unavailable" error.
                mainActivity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                result.success(null);
            } catch (ActivityNotFoundException e) {
                result.error("unavailable", "تنظیمات VPN در این دستگاه در دسترس نیست.", null);
            }
        } else if (!((String) call.method).equals("addQuickSettingsTile")) {
            if (((String) call.method).equals("testAll")) {
                // A missing subscriptionId or serverIds, or a serverIds value that is not a List,
                // lands in the catch. It is reported as "server-tests" and answered with
                // native_error. On success, ServerTestCallback gets the result to answer later.
                try {
                    AppState appState = AppState.INSTANCE;
                    String subscriptionId = (String) call.argument("subscriptionId");
                    if (subscriptionId != null) {
                        List list = (List) call.argument("serverIds");
                        if (list != null) {
                            AppState.testServers(subscriptionId, list, new ServerTestCallback(mainActivity, result));
                        } else {
                            throw new IllegalStateException("فهرست سرورها لازم است.");
                        }
                    } else {
                        throw new IllegalStateException("شناسه اشتراک لازم است.");
                    }
                } catch (Exception e) {
                    Diagnostics.instance.reportFailure$default(4, "server-tests", e);
                    result.error("native_error", "شروع بررسی سرورها انجام نشد.", null);
                }
            } else {
                // These calls stop any running server tests first.
                Object[] testStoppingMethods = {"connect", "switchServer", "logout", "cancelTests"};
                // This is a linear search. matched stays true only when the name is found, and
                // falls to false after all four entries are checked.
                int idx = 0;
                while (true) {
                    if (idx >= 4) {
                        matched = false;
                        break;
                    } else if (((String) call.method).equals(testStoppingMethods[idx])) {
                        break;
                    } else {
                        idx++;
                    }
                }
                if (matched) {
                    AppState appState2 = AppState.INSTANCE;
                    AppState.stopServerTests();
                }
                // loginCancel raises loginGeneration under AppState.lock. Like logout,
                // switchServer and cancelTests, it then falls through to the MethodTask path
                // below.
                if (((String) call.method).equals("loginCancel")) {
                    AppState appState3 = AppState.INSTANCE;
                    synchronized (AppState.lock) {
                        AppState.loginGeneration++;
                    }
                }
                if (((String) call.method).equals("connect")) {
                    AppState appState = AppState.INSTANCE;
                    // A null ticket ends the call with auth_pending before any state changes.
                    Integer ticket = appState.reserveConnection();
                    if (ticket == null) {
                        result.error("auth_pending", "ابتدا ورود مرورگری را کامل یا لغو کن.", null);
                        return;
                    }
                    Object rawArgs = call.arguments;
                    Map map = rawArgs instanceof Map ? (Map) rawArgs : null;
                    if (map == null) {
                        // Missing or non-map arguments become an empty map, so options is then an
                        // empty JSONObject.
                        map = MapFactory.EMPTY;
                    }
                    JSONObject options = new JSONObject(map);
                    // On API 33 and later, the notification permission is requested with code 42
                    // when it is not granted. The connect goes on without waiting for the answer.
                    if (Build.VERSION.SDK_INT >= 33 && mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                        mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 42);
                    }
                    AppState.setState("connecting", "");
                    // Proxy mode needs no VPN consent.
                    Intent prepare = Objects2.areEqual(options.optString("mode"), "proxy") ? null : VpnService.prepare(mainActivity);
                    // A non-null prepare intent means the user must grant VPN consent. The
                    // connection key and options are stored, the consent screen is opened with
                    // request code 41, and "connecting" is sent back without waiting for the user.
                    if (prepare != null) {
                        try {
                            mainActivity.pendingVpnConsent = new Pair(appState.connectionKey(ticket), options);
                            mainActivity.startActivityForResult(prepare, 41);
                        } catch (Exception e) {
                            // If the consent screen cannot be opened, the stored request and the
                            // reserved connection are undone, and the state becomes error before
                            // the error reply.
                            mainActivity.pendingVpnConsent = null;
                            AppState.INSTANCE.resetConnection();
                            Diagnostics.instance.reportFailure$default(4, "vpn-permission-request", e);
                            AppState.setState("error", "درخواست مجوز VPN باز نشد؛ دوباره تلاش کن.");
                            result.error("vpn-permission", "درخواست مجوز VPN باز نشد؛ دوباره تلاش کن.", null);
                            return;
                        }
                        Map consentReply = Collections.singletonMap("state", "connecting");
                        consentReply.getClass();
                        result.success(consentReply);
                        return;
                    } else {
                        // Consent is already in place or proxy mode was chosen. ConnectTask is
                        // queued only if the ticket is still the current generation, but
                        // "connecting" is sent back either way.
                        if (AppState.isCurrentGeneration(ticket.intValue())) {
                            AppState.executor.execute(new ConnectTask(ticket.intValue(), options, mainActivity));
                        }
                        Map connectingReply = Collections.singletonMap("state", "connecting");
                        connectingReply.getClass();
                        result.success(connectingReply);
                        return;
                    }
                }
                // The start time is taken before queueing and passed to MethodTask with the call
                // and result. The reply then comes from that task.
                long nanoTime = System.nanoTime();
                // diagnostics runs on the Diagnostics log executor, and every other remaining
                // method runs on AppState.executor.
                if (((String) call.method).equals("diagnostics")) {
                    Diagnostics.logExecutor.execute(new MethodTask(mainActivity, call, nanoTime, result, 2));
                    return;
                }
                Executor executor = AppState.executor;
                executor.getClass();
                executor.execute(new MethodTask(mainActivity, call, nanoTime, result, 2));
            }
        } else if (Build.VERSION.SDK_INT < 33) {
            mainActivity.getClass();
            Map unsupportedReply = Collections.singletonMap("status", "unsupported");
            unsupportedReply.getClass();
            result.success(unsupportedReply);
        } else if (mainActivity.pendingReply != null) {
            Map inProgressReply = Collections.singletonMap("status", "inProgress");
            inProgressReply.getClass();
            result.success(inProgressReply);
        } else if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            Map unavailableReply = Collections.singletonMap("status", "unavailable");
            unavailableReply.getClass();
            result.success(unavailableReply);
        } else {
            // The result is kept as pendingReply, and a DispatchTask is posted as a 30000 ms
            // timeout and stored in timeoutTask. TileAddCallback also gets the result, and a
            // failing system call completes it as "unavailable".
            mainActivity.pendingReply = result;
            DispatchTask tileAddedRunnable = new DispatchTask(mainActivity, result);
            mainActivity.timeoutTask = tileAddedRunnable;
            mainActivity.mainHandler.postDelayed(tileAddedRunnable, 30000);
            try {
                mainActivity.getSystemService(StatusBarManager.class).requestAddTileService(new ComponentName(mainActivity, ConnectionTile.class), mainActivity.getString(R.string.app_name), Icon.createWithResource(mainActivity, R.drawable.ic_connection), mainActivity.getMainExecutor(), new TileAddCallback(mainActivity, result));
            } catch (Exception e) {
                Diagnostics.instance.reportFailure$default(4, "quick-settings-request", e);
                mainActivity.completeReply(result, "unavailable");
            }
        }
    }
}
