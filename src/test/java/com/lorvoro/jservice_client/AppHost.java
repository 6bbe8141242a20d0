package com.lorvoro.jservice_client;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Icon;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.service.quicksettings.IQSService;

import com.android.internal.statusbar.IAddTileResultCallback;
import com.android.internal.statusbar.IStatusBarService;

import java.util.function.Consumer;

import org.robolectric.shadows.ShadowServiceManager;

import io.flutter.embedding.engine.dart.DartMessenger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import unnamed.AppState;
import unnamed.MapFactory;

/**
 * Test host: launches MainActivity under Robolectric and plays the Dart side of its channels.
 */
public final class AppHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DartMessenger messenger;

    public ServiceController<TunnelService> tunnel;
    private int startId;

    public AppHost() throws Exception {
        this(Panel.shared());
    }

    /** Launches against the given panel (the launch itself already fetches the release manifest). */
    public AppHost(Panel panel) throws Exception {
        panel.use();
        resetAppState();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = (DartMessenger) activity.messenger;
    }

    /** AppState is process-wide; every test starts from a fresh one. */
    public static void resetAppState() {
        AppState.stopServerTests();
        AppState.listener = null;
        AppState.state = "disconnected";
        AppState.errorMessage = "";
        AppState.sessionToken = "";
        AppState.authState = new JSONObject();
        AppState.connectionSettings = new JSONObject();
        AppState.cache = new JSONObject();
        AppState.healthDetails = MapFactory.EMPTY;
        AppState.proxyInfo = MapFactory.EMPTY;
        AppState.connectionName = "";
        AppState.pendingReason = "";
        AppState.cancelled = false;
        AppState.session = null;
    }

    /** Sends {"method","arguments"} on the method channel and returns the reply envelope. */
    public JSONObject call(String method, Object arguments) throws Exception {
        JSONObject envelope = new JSONObject().put("method", method);
        if (arguments != null) envelope.put("arguments", JSONObject.wrap(arguments));
        return send(envelope, 60_000);
    }

    public JSONObject send(JSONObject envelope, long timeoutMs) throws Exception {
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        messenger.dispatch("jservice/vpn", ByteBuffer.wrap(envelope.toString().getBytes(StandardCharsets.UTF_8)), reply::set);
        if (!idleUntil(() -> reply.get() != null, timeoutMs)) throw new AssertionError("no reply to " + envelope);
        return new JSONObject(new String(DartMessenger.bytesOf(reply.get()), StandardCharsets.UTF_8));
    }

    /** The "result" of a successful call; fails on an error envelope. */
    public Object result(String method, Object arguments) throws Exception {
        JSONObject reply = call(method, arguments);
        if (reply.has("error")) throw new AssertionError(method + " failed: " + reply.get("error"));
        return reply.opt("result");
    }

    /** The events sent on the event channel since the last call, as JSON objects. */
    public List<JSONObject> events() throws Exception {
        idle();
        List<JSONObject> events = new ArrayList<>();
        for (DartMessenger.Message message : messenger.takeDelivered()) {
            if (message.channel.equals("jservice/vpn/events")) events.add(new JSONObject(message.text()));
        }
        return events;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        pumpServices();
    }

    /**
     * Plays the system's part for TunnelService: each service intent the app started is delivered
     * to the (created on demand) service, and a service that stopped itself is destroyed.
     */
    public void pumpServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getClassName().equals(TunnelService.class.getName())) continue;
            // A service that stopped itself is gone before the next start reaches a new one.
            destroyIfStopped();
            if (tunnel == null) tunnel = Robolectric.buildService(TunnelService.class, intent).create();
            tunnel.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        destroyIfStopped();
    }

    private void destroyIfStopped() {
        if (tunnel != null && shadowOf(tunnel.get()).isStoppedBySelf()) {
            tunnel.destroy();
            tunnel = null;
        }
    }

    /** Runs the looper until an event the test accepts arrives; events seen on the way are dropped. */
    public boolean awaitEvent(java.util.function.Predicate<JSONObject> test, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            if (events().stream().anyMatch(test)) return true;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    /** Destroys a running TunnelService and waits until its cleanup has run on the scheduler. */
    public void stopServices() throws Exception {
        if (tunnel != null) tunnel.destroy();
        tunnel = null;
        AppState.scheduler.submit(() -> { }).get();
    }

    /** Runs the main looper and the services for ms milliseconds. */
    public void pause(long ms) throws InterruptedException {
        idleUntil(() -> false, ms);
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public boolean idleUntil(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(10);
        }
    }

    /**
     * Delivers a deep link as Android does (onNewIntent) and waits for the work it queued on
     * AppState's single executor (the callback's token exchange) before running the looper.
     */
    public void deepLink(String uri) throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)));
        AppState.executor.submit(() -> { }).get(60, java.util.concurrent.TimeUnit.SECONDS);
        idle();
    }

    /**
     * Plays the status bar service: each requestAddTileService of the app reaches onRequest with
     * the callback through which the system answers (IAddTileResultCallback.onTileRequest(code)).
     */
    public static void statusBar(Consumer<IAddTileResultCallback> onRequest) {
        ShadowServiceManager.addBinderService(Context.STATUS_BAR_SERVICE,
                IStatusBarService.class, new IStatusBarService.Default() {
                    @Override
                    public void requestAddTile(ComponentName tile, CharSequence label, Icon icon, int user,
                            IAddTileResultCallback callback) {
                        onRequest.accept(callback);
                    }
                });
    }

    /**
     * Binds ConnectionTile as the quick-settings host does (the "service" and "token" binders of
     * onBind); the host sends the PendingIntents the tile asks it to start.
     */
    public static ConnectionTile bindTile() {
        Binder host = new Binder();
        host.attachInterface(new IQSService.Default() {
            @Override
            public void startActivity(IBinder token, PendingIntent intent) {
                try {
                    intent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "android.service.quicksettings.IQSService");
        Bundle binders = new Bundle();
        binders.putBinder("service", host);
        binders.putBinder("token", new Binder());
        return Robolectric.buildService(ConnectionTile.class, new Intent().putExtras(binders)).create().bind().get();
    }

    /** Installs another app: its label, FLAG_SYSTEM and a granted INTERNET permission as given. */
    public static void installApp(String packageName, String label, boolean internet, boolean system, long firstInstallTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        if (internet) {
            info.requestedPermissions = new String[]{"android.permission.INTERNET"};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
