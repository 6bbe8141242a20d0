package com.lorvoro.jservice_client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import com.lorvoro.app.R;

import dev.jservice.jservicecore.Jservicecore;

import hev.htproxy.TProxyService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppState;
import unnamed.ByteArrays;
import unnamed.CancelSignal;
import unnamed.ChainFilter;
import unnamed.Encodings;
import unnamed.Closer2;
import unnamed.CollectionUtils;
import unnamed.Pair;
import unnamed.ConnectionPolicy;
import unnamed.CoreCallback;
import unnamed.DelayResult;
import unnamed.DestroyTask;
import unnamed.Diagnostics;
import unnamed.DisconnectTask;
import unnamed.DnsServer;
import unnamed.ApiRequestException;
import unnamed.FunctionRef;
import unnamed.HttpRequests;
import unnamed.IntClosedRange;
import unnamed.IntStepIterator;
import unnamed.Lists;
import unnamed.Log2;
import unnamed.MapFactory;
import unnamed.NetworkProbe;
import unnamed.NetworkWatcher;
import unnamed.Objects2;
import unnamed.ProbeCallback;
import unnamed.ProxySession;
import unnamed.Receivers;
import unnamed.ManifestParser;
import unnamed.RevokeTask;
import unnamed.Selection;
import unnamed.ServiceTask;
import unnamed.Strings;
import unnamed.TcpProbe;
import unnamed.SequenceUtils;
import unnamed.UpdatePolicyException;
import unnamed.UserFacingException;
import unnamed.VpnNotificationReceiver;
import unnamed.VpnSetupFunction;
import unnamed.XrayConfigUtils;

public final class TunnelService extends VpnService {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this object; volatile
	 * so other threads see the current service.
	 */
	public static volatile TunnelService instance;

	/**
	 * Non-null only while a VPN-mode tun interface is established; stopTunnel closes it and sets
	 * it back to null. isAlwaysOnEnabled also uses it to decide when to refresh alwaysOnFlag.
	 */
	public ParcelFileDescriptor tunInterface;
	/**
	 * Network callback registered once after a successful full start; cancelJobs unregisters it
	 * and resets this field to null.
	 */
	public NetworkWatcher networkCallback;
	/**
	 * Pending retry scheduled by scheduleRetry; connectWorker, cancelJobs and onDestroy cancel it
	 * so at most one retry is queued.
	 */
	public ScheduledFuture connectJob;
	/**
	 * Retries made since the last success; passed to Lists.retryDelay to pick the next delay and
	 * reset to 0 when a connection succeeds.
	 */
	public int retryCount;
	/**
	 * Periodic task scheduled every 2 seconds after a full connect; stopTunnel and cancelJobs
	 * cancel it.
	 */
	public ScheduledFuture healthJob;
	/**
	 * Loopback port of the diagnostics SOCKS inbound; 0 while stopped, and reused unchanged when
	 * switching servers.
	 */
	public int xrayPort;
	/**
	 * User and password pair for the diagnostics inbound, created on a full start and reused on a
	 * server switch; runHealthCheck needs it to reach the core.
	 */
	public Pair diagnosticsAuth;
	/**
	 * Endpoint parsed from the selected server's uri; runHealthCheck probes it directly over TCP.
	 */
	public Pair pendingConfig;
	/**
	 * True when the "mode" setting is "proxy"; in that case no tun interface is created and only
	 * the local proxy is offered.
	 */
	public volatile boolean proxyMode;
	/**
	 * Set by requestDisconnect, onRevoke and onDestroy and cleared on an accepted start;
	 * handleFailure and scheduleRetry do nothing while it is true.
	 */
	public volatile boolean stopping;
	/**
	 * Start id of the most recent start command, passed to stopSelf so an older id cannot end a
	 * service that received a newer start.
	 */
	public int startId;
	/**
	 * Becomes true once connectWorker has torn down the previous tunnel for a full start or begun
	 * a server switch; handleFailure then no longer keeps the old connection alive.
	 */
	public boolean restarting;
	/**
	 * Captured at the start of connectWorker: true when the core was already running and the state
	 * was "connected", which lets handleFailure retry in the background without dropping the
	 * working connection.
	 */
	public boolean alreadyConnected;
	/**
	 * Sticky record that always-on was seen, either from the platform or from a system-initiated
	 * start in onStartCommand.
	 */
	public boolean alwaysOnFlag;
	/**
	 * Underlying non-VPN networks seen when the network watcher was registered; cancelJobs empties
	 * it.
	 */
	public final LinkedHashSet<Network> networks = new LinkedHashSet<>();
	/**
	 * Name of the step currently running; handleFailure and Lists.retryDelay both key their
	 * decisions on it.
	 */
	public String phase = "idle";
	/**
	 * Local SOCKS port that the Xray config is built with, that the tun bridge forwards to, and
	 * that proxy mode advertises.
	 */
	public final int socksPort = 10808;
	public String usageType = "";
	/**
	 * Monotonic run counter; a task whose generation differs from the current value belongs to a
	 * superseded run.
	 */
	public final AtomicInteger generationCounter = new AtomicInteger();
	/**
	 * Receiver for the notification disconnect and dismiss broadcasts, registered in onCreate and
	 * unregistered in onDestroy.
	 */
	public final VpnNotificationReceiver deviceReceiver = new VpnNotificationReceiver(this);

	/**
	 * Evaluates the signal and throws CancellationException, so runHealthCheck stops between probe
	 * stages as soon as its run is outdated or cancelled.
	 */
	public static final void throwIfCancelled(CancelSignal cancelled) {
		if ((Boolean) cancelled.compute()) {
			throw new CancellationException("Probe cancelled");
		}
	}

	/**
	 * While a tun exists, the cached flag is refreshed from the platform; once the tun is closed,
	 * the last value observed is kept. The OR means an always-on state seen earlier, or set by
	 * onStartCommand, still counts after teardown.
	 */
	public final boolean isAlwaysOnEnabled() {
		if (this.tunInterface != null) {
			this.alwaysOnFlag = isAlwaysOn();
		}
		return this.alwaysOnFlag || isAlwaysOn();
	}

	/**
	 * Writes the flag synchronously with commit so it is on disk before the caller continues. When
	 * blocking, it also saves the reason and whether always-on was active, which onStartCommand
	 * reads later; unblocking removes both. A failed commit is reported through Log2.illegalState.
	 */
	public final void setBlocked(String reason, boolean blocked) {
		SharedPreferences.Editor editor = lifecyclePrefs().edit().putBoolean("blocked", blocked);
		if (blocked) {
			editor.putString("reason", reason).putBoolean("alwaysOnAtStop", isAlwaysOnEnabled());
		} else {
			editor.remove("reason").remove("alwaysOnAtStop");
		}
		if (editor.commit()) {
			return;
		}
		Log2.illegalState("Check failed.");
	}

	/**
	 * cancel(false) lets a task that is already running finish instead of interrupting it. The
	 * network callback is unregistered, but the tunnel and core are left untouched; stopTunnel
	 * handles those.
	 */
	public final void cancelJobs() {
		Future future = this.connectJob;
		if (future != null) {
			future.cancel(false);
		}
		this.connectJob = null;
		Future future2 = this.healthJob;
		if (future2 != null) {
			future2.cancel(false);
		}
		this.healthJob = null;
		NetworkWatcher watcher = this.networkCallback;
		if (watcher != null) {
			getSystemService(ConnectivityManager.class).unregisterNetworkCallback(watcher);
		}
		this.networkCallback = null;
		this.networks.clear();
	}

	/**
	 * Teardown runs in a fixed order: clear the published state, cancel the health job, stop the
	 * bridge, close the tun, stop the core, then delete the bridge config. Each risky step has its
	 * own catch so later steps still run. The last error raised wins (the core error over the tun
	 * error over the bridge error) and is rethrown at the end.
	 */
	public final void stopTunnel() {
		try {
			// Clearing the credentials and port first means a health probe that runs now cannot
			// reach the old inbound.
			this.diagnosticsAuth = null;
			this.xrayPort = 0;
			this.usageType = "";
			AppState.healthDetails = AppState.proxyInfo = MapFactory.EMPTY;
			AppState.connectionName = "";
			Future future = this.healthJob;
			if (future != null) {
				future.cancel(false);
			}
			this.healthJob = null;
			Exception bridgeError = null;
			try {
				// The bridge is only stopped when a tun exists, because proxy mode never starts
				// it.
				if (this.tunInterface != null) {
					TProxyService.TProxyStopService();
				}
			} catch (Exception error) {
				bridgeError = error;
				Diagnostics.reportFailure$default(4, "bridge-stop", error);
			}
			Exception tryResult = bridgeError;
			try {
				ParcelFileDescriptor fd = this.tunInterface;
				if (fd != null) {
					fd.close();
				}
			} catch (Exception error) {
				tryResult = error;
				Diagnostics.reportFailure$default(4, "tun-close", error);
			} finally {
				// Nulled in finally so a failed close still leaves the field consistent with
				// hasActiveWork and isAlwaysOnEnabled.
				this.tunInterface = null;
			}
			Exception coreError = null;
			try {
				Jservicecore.stop();
			} catch (Exception error) {
				coreError = error;
				tryResult = error;
			}
			// Deleted even when a stop failed, so the next VPN start writes a new file.
			new File(getFilesDir(), "tunnel.yaml").delete();
			Diagnostics.reportFailure$default(4, "core-stop", coreError);
			// The last argument is FALSE when the bridge stopped cleanly and null when stopping it
			// threw.
			Diagnostics.instance.updateTunnelState(this.proxyMode, false, bridgeError == null ? Boolean.FALSE : null);
			if (tryResult != null) {
				// tryResult is a checked Exception; sneakyThrow below rethrows it without
				// wrapping.
				throw tryResult;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Does a full start when switchServerId is null and a server switch on the running tunnel otherwise. A
	 * switch restarts only the core and reuses the existing port, credentials and tun interface. generation
	 * is the generation this run belongs to, and it is re-checked after every blocking step.
	 */
	public final void connectWorker(String switchServerId, int generation) {
		try {
			logEvent("connect-worker");
			// This run supersedes any queued retry, so that retry is cancelled before any work
			// begins.
			Future future = this.connectJob;
			if (future != null) {
				future.cancel(false);
			}
			this.connectJob = null;
			// The same cancellation-and-generation check is repeated after each blocking step,
			// because requestDisconnect or a newer start can change either value while this thread
			// waits on the network.
			if (AppState.cancelled || generation != this.generationCounter.get()) {
				Log2.illegalState("Check failed.");
				return;
			}
			this.restarting = false;
			boolean coreWasRunning = Jservicecore.isRunning();
			// Recorded before anything is touched, so handleFailure can tell a rerun over a live
			// connection apart from a fresh attempt.
			this.alreadyConnected = coreWasRunning && Objects2.areEqual(AppState.state, "connected");
			// Only a run with no core running switches the visible state to "connecting"; a
			// background retry over a working core keeps showing "connected".
			if (!coreWasRunning) {
				this.proxyMode = Objects2.areEqual(AppState.connectionSettings.optString("mode", "vpn"), "proxy");
				AppState.setState("connecting", "");
				updateNotification();
			}
			setPhase("version-policy");
			// A single bootstrap response supplies both the connection policy and the version
			// policy checked below.
			JSONObject bootstrap = AppState.requestDefault(AppState.INSTANCE, "GET", "/bootstrap", 4);
			setPhase("connection-policy");
			Object policyObj = bootstrap.opt("connection_policy");
			SharedPreferences sp = AppState.prefs;
			if (sp == null) {
				Objects2.throwUninitialized("prefs");
				throw null;
			}
			// The cached policy JSON and its version come from earlier successful runs; a missing
			// version counts as 0.
			String cachedJson = sp.getString("connection-policy", null);
			SharedPreferences sp2 = AppState.prefs;
			if (sp2 == null) {
				Objects2.throwUninitialized("prefs");
				throw null;
			}
			long cachedVersion = sp2.getLong("connection-policy-version", 0L);
			long now = System.currentTimeMillis() / 1000L;
			// A negative cached version is treated as corrupt and rejected.
			if (cachedVersion < 0L) {
				Log2.requireFailed("Failed requirement.");
				return;
			}
			Selection selection;
			// Policy rules: an older version than the cache is rejected, an equal version must
			// carry identical settings, and a newer version is accepted and replaces the cache.
			// For example, with cached version 7, fetched 6 fails, fetched 7 with different DNS
			// servers fails, and fetched 8 is stored.
			if (policyObj != null && policyObj != JSONObject.NULL) {
				// The failure messages thrown here are matched word for word in handleFailure to
				// produce policy codes, so their text must not change on one side only.
				if (!(policyObj instanceof JSONObject)) {
					Log2.requireFailed("\u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
					return;
				}
				ConnectionPolicy fetched = XrayConfigUtils.parsePolicy((JSONObject) policyObj);
				long version = fetched.version;
				if (version < cachedVersion) {
					Log2.requireFailed("\u0646\u0633\u062e\u0647\u0654 \u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u0639\u0642\u0628\u200c\u062a\u0631 \u0627\u0633\u062a.");
					return;
				}
				if (version == cachedVersion) {
					ConnectionPolicy cached = (ConnectionPolicy) XrayConfigUtils.loadCachedPolicy(cachedJson, now, cachedVersion, false).first;
					// Same version must mean the same settings; only the validity window may differ.
					if (!new ConnectionPolicy(fetched.version, cached.issuedAt, cached.expiresAt, fetched.dnsServers,
							fetched.queryStrategy, fetched.domainStrategy, fetched.directStrategy, fetched.generalMode,
							fetched.gamingMode, fetched.iranIpMode).equals(cached)) {
						Log2.requireFailed("\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0633\u06cc\u0627\u0633\u062a \u0628\u0627 \u0646\u0633\u062e\u0647\u0654 \u06cc\u06a9\u0633\u0627\u0646 \u062a\u063a\u06cc\u06cc\u0631 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a.");
						return;
					}
				}
				// Rebuilds the storage form from the parsed policy rather than keeping the raw
				// response: {"policy": {dns, routing, schema_version 1, version, issued_at,
				// expires_at}, "received_at": now}. Every DNS server is stored with protocol
				// "udp".
				JSONObject obj = new JSONObject();
				JSONArray servers = new JSONArray();
				for (DnsServer server : (List<DnsServer>) fetched.dnsServers) {
					servers.put(new JSONObject().put("address", server.address).put("protocol", "udp").put("route", server.route)
							.put("timeout_ms", server.timeoutMs));
				}
				JSONObject policyJson = new JSONObject()
						.put("dns", new JSONObject().put("servers", servers).put("query_strategy", fetched.queryStrategy))
						.put("routing", new JSONObject().put("domain_strategy", fetched.domainStrategy)
								.put("direct_strategy", fetched.directStrategy)
								.put("modes", new JSONObject().put("general", ConnectionPolicy.modeToJson(fetched.generalMode))
										.put("gaming", ConnectionPolicy.modeToJson(fetched.gamingMode))
										.put("iran-ip", ConnectionPolicy.modeToJson(fetched.iranIpMode))));
				JSONObject versionedPolicy = policyJson.put("schema_version", 1).put("version", version)
						.put("issued_at", fetched.issuedAt).put("expires_at", fetched.expiresAt);
				String encoded = obj.put("policy", versionedPolicy).put("received_at", now).toString();
				selection = new Selection(fetched, encoded);
			} else {
				// When the bootstrap has no policy, the cached copy loaded by loadCachedPolicy is
				// used and nothing new is written back.
				selection = new Selection((ConnectionPolicy) XrayConfigUtils.loadCachedPolicy(cachedJson, now, cachedVersion, true).first, null);
			}
			ConnectionPolicy policy = selection.policy;
			String serialized = selection.serialized;
			// Only a freshly fetched policy is persisted, and commit must succeed before the run
			// continues, so the cached version never lags behind one that was already used.
			if (serialized != null) {
				SharedPreferences sp3 = AppState.prefs;
				if (sp3 == null) {
					Objects2.throwUninitialized("prefs");
					throw null;
				}
				if (!sp3.edit().putString("connection-policy", serialized).putLong("connection-policy-version", policy.version).commit()) {
					Log2.illegalState("\u0630\u062e\u06cc\u0631\u0647\u0654 \u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f.");
					return;
				}
			}

			// Records the policy stage in diagnostics with no error attached.
			Diagnostics.reportFailure$default(6, "connection-policy", null);
			// The phase returns to version-policy so failures in the build checks below get that
			// phase's messages and retry rules.
			setPhase("version-policy");
			JSONObject versionPolicy = bootstrap.getJSONObject("version_policy");
			long versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
			// A minimum_build below 1 is rejected as malformed before the installed build is
			// compared with it.
			if (versionPolicy.getLong("minimum_build") < 1L) {
				Log2.illegalState("Check failed.");
				return;
			}
			// The installed build must be at least the required minimum_build; otherwise the run
			// fails with a message asking for an update.
			if (versionCode < versionPolicy.getLong("minimum_build")) {
				Log2.illegalState("\u0628\u0631\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647 \u0644\u0627\u0632\u0645 \u0627\u0633\u062a.");
				return;
			}
			if (AppState.cancelled || generation != this.generationCounter.get()) {
				Log2.illegalState("Check failed.");
				return;
			}
			try {
				// The callees declare no checked exceptions; these dead throws let the TLS catches below compile.
				if (false) {
					throw (SSLPeerUnverifiedException) null;
				}
				if (false) {
					throw (SSLHandshakeException) null;
				}
				// A second, remote check: the release manifest is fetched and parsed, and
				// enforceMinimum rejects the installed build code when the manifest requires a
				// newer one.
				long currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
				String[] abis = Build.SUPPORTED_ABIS;
				// Converts the ABI array but discards the result.
				ByteArrays.toList(abis);
				String manifestResponse = (String) AppState.executeRequest(
						HttpRequests.buildGet("https://panel.nimbus.example/api/app/v1/releases/android/manifest"),
						new ChainFilter(9));
				ManifestParser.parse(this, manifestResponse, currentVersionCode, null).enforceMinimum(currentVersionCode);
			} catch (UpdatePolicyException e) {
				throw e;
			} catch (ApiRequestException e) {
				throw e;
			} catch (SSLPeerUnverifiedException e) {
				throw new UpdatePolicyException("\u0647\u0648\u06cc\u062a \u0627\u0645\u0646 \u0633\u0631\u0648\u06cc\u0633 \u0646\u0633\u062e\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.", e);
			} catch (SSLHandshakeException e) {
				throw new UpdatePolicyException("\u0647\u0648\u06cc\u062a \u0627\u0645\u0646 \u0633\u0631\u0648\u06cc\u0633 \u0646\u0633\u062e\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.", e);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new UpdatePolicyException("\u0628\u0631\u0631\u0633\u06cc \u0633\u06cc\u0627\u0633\u062a \u0646\u0633\u062e\u0647 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f.", e);
			}

			setPhase("connection-settings");
			JSONObject connectionSettings = AppState.connectionSettings;
			setPhase("connection-mode");
			// Always-on VPN needs a tun, so a non-VPN mode is refused while always-on is active;
			// the phase set just above selects the matching user message.
			if (isAlwaysOnEnabled() && !Objects2.areEqual(connectionSettings.optString("mode", "vpn"), "vpn")) {
				Log2.illegalState("Always-on requires VPN mode");
				return;
			}
			setPhase("connection-settings");
			String subscriptionId = connectionSettings.getString("subscriptionId");
			// A server switch targets the requested id; a full start uses the saved serverId, or
			// "" when none is saved.
			String resolvedServerId = switchServerId == null ? connectionSettings.optString("serverId") : switchServerId;
			setPhase("fresh-connections");
			if (AppState.cancelled || generation != this.generationCounter.get()) {
				Log2.illegalState("Check failed.");
				return;
			}
			boolean explicitServer = switchServerId != null;
			JSONObject cachedConfig = AppState.findCachedConfig(subscriptionId, resolvedServerId);
			// The cached config's entry_node_id is passed with the status request; "" is sent when
			// there is no cached config or the field is absent.
			String entryNodeId = cachedConfig != null ? cachedConfig.optString("entry_node_id") : null;
			if (entryNodeId == null) {
				entryNodeId = "";
			}
			JSONObject statusResponse = AppState.loadServers(AppState.INSTANCE, subscriptionId, resolvedServerId, "status", false, entryNodeId, 8);
			if (AppState.cancelled) {
				Log2.illegalState("Check failed.");
				return;
			}
			// Continuing requires both an active subscription and an available selected server.
			if (!(statusResponse.getJSONObject("subscription").getJSONObject("status").getBoolean("active")
					&& statusResponse.getBoolean("selected_server_available"))) {
				// On an implicit selection, the service records the suggested server (a "" or the
				// text "null" counts as none), marks the app cancelled, and sends itself a
				// disconnect. The reason is "server-removed" when the subscription is still active
				// and "subscription-inactive" otherwise. An explicit switch just fails, and
				// handleFailure decides what happens to the running tunnel.
				if (!explicitServer) {
					String suggestedServerId = statusResponse.optString("suggested_server_id");
					AppState.setSuggestedServer(suggestedServerId.length() == 0 || suggestedServerId.equals("null") ? null : suggestedServerId);
					AppState.cancelled = true;
					String reason = statusResponse.getJSONObject("subscription").getJSONObject("status").getBoolean("active")
							? "server-removed" : "subscription-inactive";
					AppState.context().startService(new Intent(AppState.context(), TunnelService.class)
							.setAction("disconnect").putExtra("reason", reason));
					Log2.illegalState("Connection selection is no longer available");
					return;
				}
				Log2.illegalState("\u0645\u0633\u06cc\u0631 \u062c\u062f\u06cc\u062f \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a.");
				return;
			}
			JSONObject connection = AppState.findCachedConfig(subscriptionId, resolvedServerId);
			// A profile whose config_revision differs from selected_config_revision is as unusable
			// as a missing one.
			if (connection == null || !Objects2.areEqual(connection.optString("config_revision"),
					statusResponse.getString("selected_config_revision"))) {
				// The cached profile is stale; fetch the selected one and publish the refreshed catalog.
				JSONObject selected = AppState.loadServers(AppState.INSTANCE, subscriptionId, resolvedServerId, "selected", false, entryNodeId, 8);
				VpnSetupFunction listener = AppState.listener;
				if (listener != null) {
					// The event map has three entries: type, subscriptionId, and the refreshed
					// cachedConnections converted to a plain map.
					Pair[] event = new Pair[3];
					event[0] = new Pair("type", "catalogUpdated");
					event[1] = new Pair("subscriptionId", subscriptionId);
					JSONObject cachedConnections = AppState.cache.getJSONObject("cachedConnections");
					LinkedHashMap data = XrayConfigUtils.jsonToMap(cachedConnections);
					event[2] = new Pair("data", data);
					listener.invoke(MapFactory.mapOf(event));
				}
				// The cache is read again after the refresh. The profile is used only if it now
				// exists, the server is still available, and its revision matches the one reported
				// by the refresh.
				connection = AppState.findCachedConfig(subscriptionId, resolvedServerId);
				if (connection == null || !selected.optBoolean("selected_server_available")
						|| !Objects2.areEqual(connection.optString("config_revision"), selected.optString("selected_config_revision"))) {
					connection = null;
				}
				if (connection == null) {
					if (!explicitServer) {
						String suggestedServerId = selected.optString("suggested_server_id");
						AppState.setSuggestedServer(suggestedServerId.length() == 0 || suggestedServerId.equals("null") ? null : suggestedServerId);
						AppState.cancelled = true;
						String reason = selected.getJSONObject("subscription").getJSONObject("status").getBoolean("active")
								? "server-removed" : "subscription-inactive";
						AppState.context().startService(new Intent(AppState.context(), TunnelService.class)
								.setAction("disconnect").putExtra("reason", reason));
						Log2.illegalState("Connection selection changed during refresh");
						return;
					}
					Log2.illegalState("\u0645\u0633\u06cc\u0631 \u062c\u062f\u06cc\u062f \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a.");
					return;
				}
			}

			// put changes statusResponse in place and returns the same object. The connections
			// array therefore always holds exactly the one profile chosen above, and the searches
			// below look through that single entry.
			JSONObject withConnections = statusResponse.put("connections", new JSONArray().put(connection));
			Diagnostics.reportFailure$default(6, "fresh-connections", null);
			JSONArray connectionsArray = withConnections.getJSONArray("connections");
			// Copies the JSON array into a list by iterating the half-open range 0 to length.
			IntClosedRange range = XrayConfigUtils.rangeUntil(0, connectionsArray.length());
			ArrayList connections = new ArrayList<>(CollectionUtils.sizeOrDefault(range));
			Iterator iterator = range.iterator();
			while (true) {
				IntStepIterator indices = (IntStepIterator) iterator;
				if (!indices.hasMore) {
					break;
				}
				connections.add(connectionsArray.getJSONObject(indices.nextInt()));
			}
			JSONObject server = null;
			// The profile is found by the requested id first and by suggested_server_id second; if
			// neither matches, the run fails with a server-not-allowed message.
			for (int index = 0; index < connections.size(); index++) {
				JSONObject candidate = (JSONObject) connections.get(index);
				if (Objects2.areEqual(candidate.getString("id"), resolvedServerId)) {
					server = candidate;
					break;
				}
			}
			if (server == null) {
				for (int index = 0; index < connections.size(); index++) {
					JSONObject candidate = (JSONObject) connections.get(index);
					if (Objects2.areEqual(candidate.getString("id"), withConnections.optString("suggested_server_id"))) {
						server = candidate;
						break;
					}
				}
				if (server == null) {
					Log2.illegalState("\u0633\u0631\u0648\u0631 \u062f\u06cc\u06af\u0631 \u0645\u062c\u0627\u0632 \u0646\u06cc\u0633\u062a.");
					return;
				}
			}

			if (AppState.cancelled || generation != this.generationCounter.get()) {
				Log2.illegalState("Check failed.");
				return;
			}
			// When a suggested server stands in for the requested one, the selection is saved
			// right away so the stored choice matches the server actually used.
			if (!Objects2.areEqual(server.getString("id"), resolvedServerId)) {
				JSONObject tempObj = new JSONObject().put("serverId", server.getString("id"));
				AppState.saveSelection(tempObj);
				Diagnostics.reportFailure$default(6, "suggested-server-selected", null);
			}
			// A full start tears down any previous tunnel before building a new one. restarting is
			// set first so handleFailure does not try to keep that old tunnel alive.
			if (switchServerId == null) {
				this.restarting = true;
				stopTunnel();
				AppState.setState("connecting", "");
				updateNotification();
				AppState.connectionName = server.getString("route_label");
			}
			setPhase("profile");
			String vlessUriText = server.getString("uri");
			JSONArray outboundsArr = server.getJSONArray("outbounds");
			// Parsed before the core starts so runHealthCheck has a direct endpoint to probe over
			// TCP.
			Pair vlessConfig = XrayConfigUtils.parseVlessEndpoint(vlessUriText);
			this.proxyMode = Objects2.areEqual(connectionSettings.optString("mode", "vpn"), "proxy");

			setPhase("vpn-permission");
			// VpnService.prepare returns an intent when user consent is still missing; the worker
			// cannot show UI, so it fails instead.
			if (!this.proxyMode && VpnService.prepare(this) != null) {
				Log2.illegalState("\u0645\u062c\u0648\u0632 VPN \u0644\u0627\u0632\u0645 \u0627\u0633\u062a.");
				return;
			}
			setPhase("proxy-bind");
			if (switchServerId == null) {
				// Fails early when another app already holds the local SOCKS port.
				ServerSocket serverSocket = new ServerSocket();
				try {
					// The socket is closed right after a successful bind, so the port is free
					// again for the core to bind.
					serverSocket.setReuseAddress(true);
					serverSocket.bind(new InetSocketAddress("127.0.0.1", this.socksPort));
				} catch (Throwable error) {
					Closer2.closeFinally(serverSocket, error);
					throw error;
				}
				serverSocket.close();
			}

			setPhase("profile");
			File xrayDir = new File(getFilesDir(), "xray");
			xrayDir.mkdirs();
			// On a full start, the geo data files are copied from the app's assets into the xray
			// directory, replacing any earlier copies; a switch reuses the files already there.
			if (switchServerId == null) {
				for (String assetName : (List<String>) Lists.listOf(new String[]{"geoip.dat", "geosite.dat"})) {
					File target = new File(xrayDir, assetName);
					InputStream input = getAssets().open("xray/" + assetName);
					try {
						FileOutputStream output = new FileOutputStream(target);
						try {
							MapFactory.copyTo(input, output);
						} catch (Throwable error) {
							Closer2.closeFinally(output, error);
							throw error;
						}
						output.close();
					} catch (Throwable error) {
						Closer2.closeFinally(input, error);
						throw error;
					}
					input.close();
				}
			}
			String usage = server.getString("usage");
			// Checks the server's usage value before it is used in the config and in the health
			// probes.
			XrayConfigUtils.validateUsageType(usage);
			int port;
			// A switch keeps the existing port. A full start asks the OS for a free loopback port
			// by binding to port 0 and then releases it for the core.
			if (switchServerId != null) {
				port = this.xrayPort;
			} else {
				ServerSocket probeSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				try {
					port = probeSocket.getLocalPort();
				} catch (Throwable error) {
					Closer2.closeFinally(probeSocket, error);
					throw error;
				}
				probeSocket.close();
			}
			Pair accessKey;
			if (switchServerId != null) {
				accessKey = this.diagnosticsAuth;
				if (accessKey == null) {
					Log2.illegalState("Required value was null.");
					return;
				}
			} else {
				// 18 bytes is 144 bits, which Base64 with NO_WRAP turns into exactly 24
				// characters with no padding or newline.
				byte[] random = new byte[18];
				new SecureRandom().nextBytes(random);
				String password = Base64.encodeToString(random, Base64.NO_WRAP);
				accessKey = new Pair("nimbus-diagnostics", password);
			}
			String user = (String) accessKey.first;
			String pass = (String) accessKey.second;
			String route = server.getString("route");
			// The port must be in 1..65535 and outside Lists.reservedPorts(10808), and both
			// credentials must be non-empty.
			if (!(1 <= port && port < 65536 && !Lists.reservedPorts(10808).contains(port))) {
				Log2.requireFailed("Failed requirement.");
				return;
			}
			if (!(user.length() > 0 && pass.length() > 0)) {
				Log2.requireFailed("Failed requirement.");
				return;
			}
			// The base config comes from the server's outbounds, the SOCKS port, the usage type,
			// the connection policy and the route. The diagnostics inbound is then appended:
			// loopback only, password authentication, UDP off.
			JSONObject conf = new JSONObject(XrayConfigUtils.buildXrayConfig(outboundsArr, 10808, usage, null, policy, route));
			JSONObject inbound = new JSONObject().put("tag", "diagnostics").put("listen", "127.0.0.1").put("port", port)
					.put("protocol", "socks")
					.put("settings", new JSONObject().put("auth", "password").put("udp", false)
							.put("accounts", new JSONArray().put(new JSONObject().put("user", user).put("pass", pass))));
			conf.getJSONArray("inbounds").put(inbound);
			// The diagnostics inbound always goes through the proxy, ahead of the policy rules.
			JSONObject routingObj = conf.getJSONObject("routing");
			JSONArray rules = routingObj.getJSONArray("rules");
			JSONArray newRules = new JSONArray().put(new JSONObject().put("type", "field")
					.put("inboundTag", new JSONArray().put("diagnostics")).put("outboundTag", "proxy"));
			// The original rules are copied after the new rule, keeping their relative order, so
			// the diagnostics rule is matched first.
			int sizeItr = rules.length();
			for (int indexItr = 0; indexItr < sizeItr; indexItr++) {
				newRules.put(rules.get(indexItr));
			}
			routingObj.put("rules", newRules);
			String payloadString = conf.toString();
			// This is the last generation check before a running core is touched.
			if (AppState.cancelled || generation != this.generationCounter.get()) {
				Log2.illegalState("Check failed.");
				return;
			}
			if (switchServerId != null) {
				// A VPN-mode switch reuses the existing tun and bridge, so both must still be
				// alive before the old core is stopped.
				if (!this.proxyMode && (this.tunInterface == null || !TProxyService.TProxyIsRunning())) {
					Log2.illegalState("Check failed.");
					return;
				}
				this.restarting = true;
				// Marks the lifecycle as "starting", as onStartCommand does for an accepted start,
				// then stops only the core; the tun and bridge keep running.
				setBlocked("starting", true);
				AppState.setState("connecting", "\u062f\u0631 \u062d\u0627\u0644 \u062a\u063a\u06cc\u06cc\u0631 \u0633\u0631\u0648\u0631\u2026");
				updateNotification();
				Jservicecore.stop();
			}
			// The new endpoint, usage, port and credentials are published before the core starts,
			// so runHealthCheck and stopTunnel act on the config being launched.
			this.pendingConfig = vlessConfig;
			this.usageType = usage;
			this.xrayPort = port;
			this.diagnosticsAuth = accessKey;
			setPhase("core-validate");
			Jservicecore.clearDiagnostics();
			// Validation runs before start so a bad config fails under the core-validate phase and
			// its message, not core-start.
			Jservicecore.validate(payloadString, xrayDir.getAbsolutePath());
			Diagnostics.reportFailure$default(6, this.phase, null);
			setPhase("core-start");
			try {
				Jservicecore.start(payloadString, xrayDir.getAbsolutePath(), "1.1.1.1:53", new CoreCallback(9, this));
			} catch (Exception error) {
				String message = error.getMessage();
				// An "address already in use" error, matched without regard to case, moves the
				// phase to proxy-bind so the user sees the port-busy message instead of a generic
				// core failure.
				if (message != null && Strings.contains(message, "address already in use", true)) {
					setPhase("proxy-bind");
				}
				throw error;
			}
			if (!Jservicecore.isRunning()) {
				Log2.illegalState("Check failed.");
				return;
			}
			Diagnostics.reportFailure$default(6, this.phase, null);
			setPhase("tun-start");
			// A tun is built only for a full start in VPN mode; proxy mode and switches skip this
			// block.
			if (!this.proxyMode && switchServerId == null) {
				VpnService.Builder builder = new VpnService.Builder()
						.setSession(getString(R.string.app_name) + " \u2014 " + AppState.connectionName).setMtu(1500)
						.addAddress("10.77.0.1", 30).addAddress("fd77::1", 126).addRoute("0.0.0.0", 0).addRoute("::", 0)
						.addDnsServer("10.77.0.2");
				String mode = connectionSettings.optString("perAppMode", "all");
				// Except in "allow" mode, this app's own package is excluded, keeping its own
				// sockets outside the tunnel.
				if (!Objects2.areEqual(mode, "allow")) {
					builder.addDisallowedApplication(getPackageName());
				}
				// For the "allow" and "disallow"-style modes, AppState.applyPerApp walks the
				// configured package list and applies each entry to the builder through the
				// VpnSetupFunction.
				if (!Objects2.areEqual(mode, "all")) {
					JSONArray packages = connectionSettings.optJSONArray("packages");
					String packageName = getPackageName();
					AppState.applyPerApp(mode, packages, packageName, new VpnSetupFunction(1, mode, builder));
				}
				builder.setMetered(false);
				// establish returns null when the tun cannot be created, for example after consent
				// was withdrawn.
				ParcelFileDescriptor tunFd = builder.establish();
				if (tunFd == null) {
					Log2.illegalState("\u0631\u0627\u0628\u0637 VPN \u0627\u06cc\u062c\u0627\u062f \u0646\u0634\u062f.");
					return;
				}
				this.tunInterface = tunFd;
				Diagnostics.instance.updateTunnelState(this.proxyMode, true, Boolean.FALSE);
				File yamlFile = new File(getFilesDir(), "tunnel.yaml");
				// The bridge config repeats the tun addresses and MTU given to the builder and
				// forwards traffic, including UDP, to the SOCKS port on 127.0.0.1.
				String yaml = Strings.trimIndent("\n                tunnel:\n                  mtu: 1500\n                  offload:\n                    tso: false\n                    uso: false\n                    jumbo: false\n                  ipv4: 10.77.0.1\n                  ipv6: 'fd77::1'\n                  icmp: 'off'\n                socks5:\n                  address: 127.0.0.1\n                  port: "
						+ this.socksPort
						+ "\n                  udp: 'udp'\n                misc:\n                  log-file: null\n                  log-level: error\n            ");
				Charset charset = Encodings.DEFAULT;
				FileOutputStream output = new FileOutputStream(yamlFile);
				try {
					XrayConfigUtils.writeTextChunked(output, yaml, charset);
				} catch (Throwable error) {
					Closer2.closeFinally(output, error);
					throw error;
				}
				output.close();
				String yamlPath = yamlFile.getAbsolutePath();
				ParcelFileDescriptor fd = this.tunInterface;
				// The bridge is handed the raw file descriptor number, while tunInterface keeps
				// ownership; stopTunnel closes it.
				if (!TProxyService.TProxyStartService(yamlPath, fd.getFd())) {
					Log2.illegalState("Check failed.");
					return;
				}
				// Wait up to five seconds for the tunnel bridge to become ready.
				long deadline = System.nanoTime() + 5000000000L;
				// Polls every 20 ms, about 250 times within the five seconds, and stops early if
				// the bridge reports ready or stops running.
				while (!TProxyService.TProxyIsReady() && TProxyService.TProxyIsRunning() && System.nanoTime() < deadline) {
					Thread.sleep(20L);
				}
				if (!TProxyService.TProxyIsReady() || !TProxyService.TProxyIsRunning()) {
					Log2.illegalState("Check failed.");
					return;
				}
			}
			if (AppState.cancelled || generation != this.generationCounter.get()) {
				Log2.illegalState("Check failed.");
				return;
			}
			setPhase("initial-health");
			// The bridge is reported as ready only in VPN mode.
			Diagnostics.instance.updateTunnelState(this.proxyMode, this.tunInterface != null,
					!this.proxyMode && TProxyService.TProxyIsReady());
			// The first health check runs on this thread before the state is published; if the run
			// is outdated, throwIfCancelled makes it throw, which ends connectWorker.
			runHealthCheck(generation);
			if (AppState.cancelled || generation != this.generationCounter.get()) {
				Log2.illegalState("Check failed.");
				return;
			}
			Map proxyInfo;
			// Only proxy mode publishes the local host and port for other apps to use; VPN mode
			// publishes an empty map.
			if (this.proxyMode) {
				proxyInfo = MapFactory.mapOf(new Pair("proxyHost", "127.0.0.1"),
						new Pair("proxyPort", this.socksPort),
						new Pair("proxyProtocol", "SOCKS5 / HTTP"),
						new Pair("auth", Boolean.FALSE));
			} else {
				proxyInfo = MapFactory.EMPTY;
			}
			AppState.proxyInfo = proxyInfo;
			// A switch saves the new server only after the core is up, so a failed switch leaves
			// the stored choice unchanged.
			if (switchServerId != null) {
				JSONObject configObj = new JSONObject().put("serverId", switchServerId);
				AppState.saveSelection(configObj);
				AppState.connectionName = server.getString("route_label");
				VpnSetupFunction listener = AppState.listener;
				if (listener != null) {
					listener.invoke(MapFactory.mapOf(new Pair("type", "selectionChanged"),
							new Pair("serverId", switchServerId)));
				}
			}
			// Records, per subscription id, the serverId in settings as the last one that worked,
			// and copies the cached subscription and active connection into the display entries
			// before persisting.
			JSONObject lastServers = AppState.cache.optJSONObject("lastSuccessfulServers");
			if (lastServers == null) {
				lastServers = new JSONObject();
			}
			lastServers.put(AppState.connectionSettings.getString("subscriptionId"),
					AppState.connectionSettings.getString("serverId"));
			JSONObject cachedConnections = AppState.cache.optJSONObject("cachedConnections");
			if (cachedConnections != null) {
				JSONObject subscription = cachedConnections.optJSONObject("subscription");
				if (subscription != null) {
					AppState.cache.put("activeSubscriptionDisplay", subscription);
				}
			}
			JSONObject cachedConnections2 = AppState.cache.optJSONObject("cachedConnections");
			if (cachedConnections2 != null) {
				JSONArray connsArr = cachedConnections2.optJSONArray("connections");
				if (connsArr != null) {
					IntClosedRange range2 = XrayConfigUtils.rangeUntil(0, connsArr.length());
					// Copies the cached connections into a list and picks the one whose id matches
					// the settings' serverId.
					ArrayList cachedList = new ArrayList<>(CollectionUtils.sizeOrDefault(range2));
					Iterator iterator2 = range2.iterator();
					while (true) {
						IntStepIterator indices = (IntStepIterator) iterator2;
						if (!indices.hasMore) {
							break;
						}
						cachedList.add(connsArr.getJSONObject(indices.nextInt()));
					}
					JSONObject activeConnection = null;
					for (int index = 0; index < cachedList.size(); index++) {
						JSONObject candidate = (JSONObject) cachedList.get(index);
						if (Objects2.areEqual(candidate.getString("id"), AppState.connectionSettings.getString("serverId"))) {
							activeConnection = candidate;
							break;
						}
					}
					if (activeConnection != null) {
						AppState.cache.put("activeConnectionDisplay", activeConnection);
					}
				}
			}
			// Everything changed in the cache is persisted in one write before the state is shown
			// as connected.
			AppState.cache.put("lastSuccessfulServers", lastServers);
			AppState.persistCache();
			AppState.setState("connected", "");
			Diagnostics.instance.enterPhase("connected");
			// Success clears the lifecycle block so later system restarts may reconnect.
			setBlocked("", false);
			this.retryCount = 0;
			updateNotification();
			Diagnostics.reportFailure$default(6, "connected", null);
			// A switch ends here; the network watcher and health job from the full start stay in
			// place.
			if (switchServerId != null) {
				return;
			}
			if (this.networkCallback == null) {
				ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
				Network[] allNetworks = connectivityManager.getAllNetworks();
				ArrayList<Network> physicalNetworks = new ArrayList<>();
				// Records every network that currently has the NOT_VPN capability before the
				// watcher starts receiving callbacks.
				for (Network network : allNetworks) {
					NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
					// Only underlying networks are tracked, never this tunnel.
					if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
						physicalNetworks.add(network);
					}
				}
				this.networks.addAll(physicalNetworks);
				NetworkWatcher watcher = this.networkCallback = new NetworkWatcher(generation, this);
				// The callback is registered only once per service run.
				connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), watcher);
			}
			// Health checks repeat every 2 seconds after an initial 2-second delay, tagged with
			// this generation so an outdated job can tell it is stale.
			this.healthJob = AppState.scheduler.scheduleWithFixedDelay(new ServiceTask(generation, this, 2), 2L, 2L, TimeUnit.SECONDS);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final void showNotification(String message) {
		// On API 33 and higher, nothing is posted without the notification permission.
		if (Build.VERSION.SDK_INT >= 33 && this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		NotificationManager manager = this.getSystemService(NotificationManager.class);
		// Creating a channel that already exists does not reset the user's settings for it, so
		// calling this on every post is harmless.
		NotificationChannel channel = new NotificationChannel("connection-events", "\u0648\u0636\u0639\u06cc\u062a \u0627\u062a\u0635\u0627\u0644", NotificationManager.IMPORTANCE_DEFAULT);
		channel.setShowBadge(false);
		manager.createNotificationChannel(channel);
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 12, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification =
				new Notification.Builder(this, "connection-events").setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle(this.getString(R.string.app_name)).setContentText(message).setStyle(new Notification.BigTextStyle().bigText(message))
						.setContentIntent(pendingIntent).setAutoCancel(true).build();
		// Uses id 12, which onStartCommand cancels when a new start is accepted; auto-cancel
		// removes the notification when the user taps it.
		manager.notify(12, notification);
	}

	public final void handleFailure(Exception error, int generation) {
		String policyMessage;
		String userMessage;

		// Every failure is recorded with the phase it happened in before any decision is made.
		Diagnostics.reportFailure$default(4, this.phase, error);

		// The policy messages thrown in connectWorker and in the policy loading code are matched
		// by exact text to a short code for logcat; any other or missing message is logged as
		// invalid-policy.
		if (Objects2.areEqual(this.phase, "connection-policy")) {
			String errorMessage = error.getMessage();
			if (errorMessage != null) {
				switch (errorMessage) {
					case "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0633\u06cc\u0627\u0633\u062a \u0628\u0627 \u0646\u0633\u062e\u0647\u0654 \u06cc\u06a9\u0633\u0627\u0646 \u062a\u063a\u06cc\u06cc\u0631 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a.":
						policyMessage = "settings-changed-without-version";
						break;
					case "\u0646\u0633\u062e\u0647\u0654 \u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u0639\u0642\u0628\u200c\u062a\u0631 \u0627\u0633\u062a.":
						policyMessage = "policy-version-regressed";
						break;
					case "\u0646\u0633\u062e\u0647\u0654 \u062d\u0627\u0641\u0638\u0647\u0654 \u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.":
						policyMessage = "cache-version-mismatch";
						break;
					case "\u062d\u0627\u0641\u0638\u0647\u0654 \u0633\u06cc\u0627\u0633\u062a \u0627\u062a\u0635\u0627\u0644 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a.":
						policyMessage = "policy-expired";
						break;
					default:
						policyMessage = "invalid-policy";
						break;
				}
			} else {
				policyMessage = "invalid-policy";
			}

			Log.w("NimbusVpn", "event=policy-failure code=" + policyMessage + " type=" + error.getClass().getSimpleName());
		}

		// Nothing beyond logging happens for an outdated run, a stop in progress, or a cancelled
		// app.
		if (generation == this.generationCounter.get() && !this.stopping && !AppState.cancelled) {
			// Collects at most 8 entries of the sequence that ChainFilter(11) generates from the
			// error, and keeps the first ApiRequestException among them for the status checks
			// below.
			List causes = SequenceUtils.toList(SequenceUtils.take(SequenceUtils.generate(new ChainFilter(11), error), 8));
			ArrayList statusErrors = new ArrayList<>();
			for (Object cause : causes) {
				if (cause instanceof ApiRequestException) {
					statusErrors.add(cause);
				}
			}

			ApiRequestException statusError = (ApiRequestException) CollectionUtils.firstOrNull(statusErrors);

			// A UserFacingException's own message is shown as is; otherwise the phase decides, and
			// for phases without a fixed message the HTTP status and the collected causes are
			// checked in this order: 401, then 403 or 404, then TLS errors, then update policy,
			// then retryability.
			if (error instanceof UserFacingException) {
				userMessage = error.getMessage();
			} else {
				switch (this.phase) {
					case "proxy-bind":
						userMessage = "\u067e\u0648\u0631\u062a \u06f1\u06f0\u06f8\u06f0\u06f8 \u062f\u0631 \u062d\u0627\u0644 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0633\u062a\u061b \u0628\u0631\u0646\u0627\u0645\u0647\u0654 \u067e\u0631\u0627\u06a9\u0633\u06cc \u062f\u06cc\u06af\u0631 \u0631\u0627 \u0628\u0628\u0646\u062f.";
						break;
					case "tun-start":
						userMessage = "\u0628\u062e\u0634 \u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u062c\u0631\u0627 \u0646\u0634\u062f\u061b \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0647\u200c\u0631\u0648\u0632 \u06a9\u0646 \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646. \u0627\u06af\u0631 \u062a\u06a9\u0631\u0627\u0631 \u0634\u062f\u060c \u06af\u0632\u0627\u0631\u0634 \u062e\u0637\u0627 \u0631\u0627 \u0628\u0641\u0631\u0633\u062a.";
						break;
					case "vpn-permission":
						userMessage = "\u062f\u0631\u062e\u0648\u0627\u0633\u062a VPN \u062a\u0623\u06cc\u06cc\u062f \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u062a\u0635\u0627\u0644 \u0631\u0627 \u0628\u0632\u0646 \u0648 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u0631\u0627 \u062a\u0623\u06cc\u06cc\u062f \u06a9\u0646.";
						break;
					case "profile":
						userMessage = "\u0628\u062e\u0634 \u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u062c\u0631\u0627 \u0646\u0634\u062f\u061b \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0647\u200c\u0631\u0648\u0632 \u06a9\u0646 \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646. \u0627\u06af\u0631 \u062a\u06a9\u0631\u0627\u0631 \u0634\u062f\u060c \u06af\u0632\u0627\u0631\u0634 \u062e\u0637\u0627 \u0631\u0627 \u0628\u0641\u0631\u0633\u062a.";
						break;
					case "core-validate":
						userMessage = "\u0628\u062e\u0634 \u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u062c\u0631\u0627 \u0646\u0634\u062f\u061b \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0647\u200c\u0631\u0648\u0632 \u06a9\u0646 \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646. \u0627\u06af\u0631 \u062a\u06a9\u0631\u0627\u0631 \u0634\u062f\u060c \u06af\u0632\u0627\u0631\u0634 \u062e\u0637\u0627 \u0631\u0627 \u0628\u0641\u0631\u0633\u062a.";
						break;
					case "core-unexpected-stop":
						userMessage = "\u0628\u062e\u0634 \u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0646\u0627\u0645\u0647 \u0645\u062a\u0648\u0642\u0641 \u0634\u062f.";
						break;
					case "connection-mode":
						userMessage = "\u06af\u0632\u06cc\u0646\u0647\u0654 VPN \u0647\u0645\u06cc\u0634\u0647 \u0631\u0648\u0634\u0646 \u062f\u0631 \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u0641\u0639\u0627\u0644 \u0627\u0633\u062a\u061b \u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0628\u0631\u0646\u0627\u0645\u0647\u060c \u062d\u0627\u0644\u062a VPN \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646.";
						break;
					case "core-start":
						userMessage = "\u0628\u062e\u0634 \u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u062c\u0631\u0627 \u0646\u0634\u062f\u061b \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0647\u200c\u0631\u0648\u0632 \u06a9\u0646 \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646. \u0627\u06af\u0631 \u062a\u06a9\u0631\u0627\u0631 \u0634\u062f\u060c \u06af\u0632\u0627\u0631\u0634 \u062e\u0637\u0627 \u0631\u0627 \u0628\u0641\u0631\u0633\u062a.";
						break;
					case "connection-settings":
						userMessage = "\u0627\u0634\u062a\u0631\u0627\u06a9 \u0648 \u0633\u0631\u0648\u0631 \u0631\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f.";
						break;
					case "connection-policy":
						userMessage = "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u062a\u0635\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a\u200c\u0634\u062f\u0647 \u0642\u0627\u0628\u0644 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u06cc\u0633\u062a\u061b \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0647\u200c\u0631\u0648\u0632 \u06a9\u0646. \u0627\u06af\u0631 \u062a\u06a9\u0631\u0627\u0631 \u0634\u062f\u060c \u06af\u0632\u0627\u0631\u0634 \u062e\u0637\u0627 \u0631\u0627 \u0628\u0631\u0627\u06cc \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0628\u0641\u0631\u0633\u062a.";
						break;
					default:
						if (statusError != null && statusError.status == 401) {
							userMessage = "\u0648\u0631\u0648\u062f \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u062f\u06cc\u06af\u0631 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628 \u0634\u0648.";
						} else if (Lists.listOf(new Integer[]{403, 404}).contains(statusError != null ? Integer.valueOf(statusError.status) : null)) {
							userMessage = "\u0627\u0634\u062a\u0631\u0627\u06a9 \u06cc\u0627 \u0633\u0631\u0648\u0631 \u0645\u062c\u0627\u0632 \u0646\u06cc\u0633\u062a\u061b \u0641\u0647\u0631\u0633\u062a \u0633\u0631\u0648\u0631\u0647\u0627 \u0631\u0627 \u062a\u0627\u0632\u0647 \u06a9\u0646\u06cc\u062f.";
						} else {
							boolean hasTLSIssue = false;
							for (Throwable t : (List<Throwable>) causes) {
								if (t instanceof SSLHandshakeException || t instanceof SSLPeerUnverifiedException || t instanceof CertificateException) {
									hasTLSIssue = true;
									break;
								}
							}
							boolean hasUpdatePolicy = causes.stream().anyMatch(e -> e instanceof UpdatePolicyException);
							if (hasTLSIssue) {
								userMessage = "\u0627\u0631\u062a\u0628\u0627\u0637 \u0627\u0645\u0646 \u0628\u0627 Nimbus \u062a\u0623\u06cc\u06cc\u062f \u0646\u0634\u062f\u061b \u062a\u0627\u0631\u06cc\u062e \u0648 \u0633\u0627\u0639\u062a \u06af\u0648\u0634\u06cc \u0648 \u0646\u0633\u062e\u0647\u0654 \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646. \u0627\u06af\u0631 \u062a\u06a9\u0631\u0627\u0631 \u0634\u062f\u060c \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631.";
							} else if (hasUpdatePolicy) {
								userMessage = "\u0646\u0633\u062e\u0647\u0654 \u0628\u0631\u0646\u0627\u0645\u0647 \u0642\u0627\u0628\u0644 \u062a\u0623\u06cc\u06cc\u062f \u0646\u06cc\u0633\u062a\u061b \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0631\u0633\u0645\u06cc Nimbus \u0631\u0627 \u0646\u0635\u0628 \u06a9\u0646.";
							} else if (Objects2.areEqual(this.phase, "version-policy") && Lists.retryDelay(0, this.phase, error) == null) {
								userMessage = "\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0646\u0633\u062e\u0647\u0654 \u0628\u0631\u0646\u0627\u0645\u0647 \u0642\u0627\u0628\u0644 \u062a\u0623\u06cc\u06cc\u062f \u0646\u06cc\u0633\u062a\u061b \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0627\u0632 \u0645\u0633\u06cc\u0631 \u0631\u0633\u0645\u06cc Nimbus \u0628\u0647\u200c\u0631\u0648\u0632 \u06a9\u0646.";
							} else if (Objects2.areEqual(this.phase, "version-policy")) {
								userMessage = "\u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0646\u0633\u062e\u0647\u0654 \u0628\u0631\u0646\u0627\u0645\u0647 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646.";
							} else if (Objects2.areEqual(this.phase, "fresh-connections")) {
								userMessage = "\u062f\u0631\u06cc\u0627\u0641\u062a \u0633\u0631\u0648\u0631\u0647\u0627\u06cc \u0645\u062c\u0627\u0632 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f\u061b \u0634\u0628\u06a9\u0647 \u0648 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f.";
							} else {
								userMessage = "\u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646. \u0627\u06af\u0631 \u062a\u06a9\u0631\u0627\u0631 \u0634\u062f\u060c \u06af\u0632\u0627\u0631\u0634 \u062e\u0637\u0627 \u0631\u0627 \u0628\u0631\u0627\u06cc \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0628\u0641\u0631\u0633\u062a.";
							}
						}
						break;
				}
			}

			// A running connection keeps serving while a retryable failure is retried in the background.
			if (this.alreadyConnected && !this.restarting && Jservicecore.isRunning() && Lists.retryDelay(0, this.phase, error) != null) {
				this.scheduleRetry(error, generation);
				AppState.setState("connected", userMessage);
				return;
			}

			// Otherwise the tunnel is torn down completely; cleanup errors are only logged so the
			// retry or error state below is still set.
			this.cancelJobs();
			try {
				this.stopTunnel();
			} catch (Exception cleanupError) {
				Diagnostics.reportFailure$default(4, "failure-cleanup", cleanupError);
			}

			// Checked again because cleanup takes time and a disconnect or newer start may have
			// arrived meanwhile.
			if (generation == this.generationCounter.get() && !this.stopping && !AppState.cancelled) {
				if (this.scheduleRetry(error, generation)) {
					// scheduleRetry has already incremented retryCount, so it picks the displayed
					// delay: 1 shows 2, 2 shows 5, and 3 shows 10 seconds.
					int tryIndex = this.retryCount;
					String retryMessage = userMessage + " \u062a\u0644\u0627\u0634 \u0645\u062c\u062f\u062f " + tryIndex + " \u0627\u0632 \u06f3 \u062a\u0627 " +
							(new long[]{2L, 5L, 10L})[tryIndex - 1] + " \u062b\u0627\u0646\u06cc\u0647\u0654 \u062f\u06cc\u06af\u0631.";
					AppState.setState("connecting", retryMessage);
					this.updateNotification();
				} else {
					// No retry remains: the connection is reset, the error message gets one of two
					// suffixes (the longer one when three retries were used up on a retryable
					// failure), and the lifecycle is blocked with reason "failure".
					AppState.INSTANCE.resetConnection();
					AppState.setState("error", userMessage.concat((this.retryCount >= 3 && Lists.retryDelay(0, this.phase, error) != null)
							? " \u0633\u0647 \u062a\u0644\u0627\u0634 \u0645\u062c\u062f\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f\u061b \u0628\u0631\u0627\u06cc \u062a\u0644\u0627\u0634 \u062a\u0627\u0632\u0647 \u0627\u062a\u0635\u0627\u0644 \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f."
							: " \u0628\u0631\u0627\u06cc \u062a\u0644\u0627\u0634 \u062a\u0627\u0632\u0647 \u0627\u062a\u0635\u0627\u0644 \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f."));
					this.setBlocked("failure", true);
					// With always-on active, the service stays in the foreground showing the
					// error; otherwise it stops itself.
					if (this.isAlwaysOnEnabled()) {
						this.updateNotification();
					} else {
						this.finishService(this.startId);
					}
				}
			}
		}
	}

	/**
	 * stopSelf(id) does nothing if a newer start command has arrived
	 * since.
	 */
	public final void finishService(int id) {
		// Logs the event, then removes the foreground notification before asking the system to
		// stop this start id.
		this.logEvent("finish");
		this.stopForeground(STOP_FOREGROUND_REMOVE);
		this.stopSelf(id);
	}

	public final void updateNotification() {
		// Request codes 0, 1 and 2 keep the three PendingIntents distinct so none overwrites
		// another.
		PendingIntent openIntent = PendingIntent.getActivity(
				this,
				0,
				new Intent(this, MainActivity.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
		);

		Intent disconnectIntent = new Intent("com.lorvoro.jservice_client.VPN_NOTIFICATION_DISCONNECT")
				.setPackage(this.getPackageName());

		PendingIntent disconnectPendingIntent = PendingIntent.getBroadcast(
				this,
				1,
				disconnectIntent,
				PendingIntent.FLAG_IMMUTABLE
		);

		String state = AppState.state;
		// The action button disconnects while connected or connecting and opens the app otherwise.
		boolean isConnected = state.equals("connected") || state.equals("connecting");

		Notification.Builder builder = new Notification.Builder(this, "vpn_status")
				.setSmallIcon(R.drawable.ic_vpn_notification)
				.setContentTitle(this.getString(R.string.app_name));

		String text;
		switch (state) {
			case "connected":
				text = "\u0645\u062a\u0635\u0644 \u00b7 " + AppState.connectionName;
				break;
			case "error":
				text = AppState.errorMessage;
				break;
			case "disconnected":
				// With lockdown on, a disconnected state shows a fixed message instead of the last
				// error; without it, the error is shown or a default message when the error is
				// empty.
				if (this.isLockdownEnabled()) {
					text = "VPN \u0642\u0637\u0639 \u0627\u0633\u062a\u061b \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062a\u0627 \u0627\u062a\u0635\u0627\u0644 \u062f\u0648\u0628\u0627\u0631\u0647 \u0645\u0633\u062f\u0648\u062f \u0645\u06cc\u200c\u0645\u0627\u0646\u062f.";
				} else {
					text = AppState.errorMessage;
					if (text.length() == 0) {
						text = "VPN \u0642\u0637\u0639 \u0627\u0633\u062a\u061b \u0628\u0631\u0627\u06cc \u0627\u062a\u0635\u0627\u0644\u060c \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646.";
					}
				}
				break;
			default:
				text = "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0627\u062a\u0635\u0627\u0644\u2026";
				break;
		}

		builder.setContentText(text)
				.setContentIntent(openIntent)
				.setOngoing(true)
				.addAction(new Notification.Action.Builder(
						null,
						isConnected ? "\u0642\u0637\u0639 \u0627\u062a\u0635\u0627\u0644" : "\u0628\u0627\u0632\u06a9\u0631\u062f\u0646 \u0628\u0631\u0646\u0627\u0645\u0647",
						isConnected ? disconnectPendingIntent : openIntent
				).build());

		// On API 34 and higher, users can dismiss foreground-service notifications, so a dismiss
		// broadcast is attached while a VPN-mode connection is active and deviceReceiver can react
		// to it.
		if (Build.VERSION.SDK_INT >= 34 && state.equals("connected") && !proxyMode) {
			Intent dismissedIntent = new Intent("com.lorvoro.jservice_client.VPN_NOTIFICATION_DISMISSED")
					.setPackage(this.getPackageName());

			PendingIntent dismissedPendingIntent = PendingIntent.getBroadcast(
					this,
					2,
					dismissedIntent,
					PendingIntent.FLAG_IMMUTABLE
			);

			builder.setDeleteIntent(dismissedPendingIntent);
		}

		Notification notification = builder.build();

		// Calling startForeground again with id 11 replaces the existing notification in place;
		// API 34 and higher also needs the declared service type.
		if (Build.VERSION.SDK_INT >= 34) {
			this.startForeground(11, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		} else {
			this.startForeground(11, notification);
		}
	}

	public final SharedPreferences lifecyclePrefs() {
		return getSharedPreferences("vpn-lifecycle", MODE_PRIVATE);
	}

	/**
	 * True when a connect is under way, the core runs, a tun exists, or a retry is queued;
	 * onStartCommand uses it to decide whether the service must stay up.
	 */
	public final boolean hasActiveWork() {
		boolean connecting = Objects2.areEqual(AppState.state, "connecting");
		boolean tunActive = this.tunInterface != null;
		boolean connectJobExists = this.connectJob != null;

		return connecting || Jservicecore.isRunning() || tunActive || connectJobExists;
	}

	/**
	 * Runs three probes in order: a direct TCP connect to the server endpoint, a delay measurement
	 * through the authenticated diagnostics inbound, and an egress check through the same inbound.
	 * A failed probe marks the result partial and sets its value to null, but the others still
	 * run. Cancellation is checked between stages, and the result returned is the published health
	 * details plus connectionName.
	 */
	public final LinkedHashMap runHealthCheck(int generation) {
		Pair endpoint = this.pendingConfig;
		if (endpoint == null) {
			Log2.illegalState("\u0627\u062a\u0635\u0627\u0644 \u0645\u0648\u062c\u0648\u062f \u0646\u06cc\u0633\u062a.");
			return null;
		}

		Pair auth = this.diagnosticsAuth;
		if (auth == null) {
			Log2.illegalState("Required value was null.");
			return null;
		}

		long probeId = NetworkProbe.getGeneration();
		// The signal combines the worker generation with the probe generation read just above.
		CancelSignal cancelled = new CancelSignal(generation, this, probeId);

		Map delayEntries = MapFactory.EMPTY;
		TunnelService.throwIfCancelled(cancelled);

		Object tcpMs;
		boolean partial;
		try {
			ProbeCallback onConnected = new ProbeCallback(1, this);
			FunctionRef recordTime = new FunctionRef(1, Diagnostics.instance, Diagnostics.class, "recordTcpTiming",
					"recordTcpTiming(Lcom/lorvoro/jservice_client/TunnelProbe$TcpTiming;)V", 0, 0, 1);
			long startTime = System.nanoTime();
			// The TCP probe has a 5000 ms limit; the callbacks report the connect to this service
			// and record timings in Diagnostics.
			tcpMs = ((Number) NetworkProbe.runWithSocket(5000L, cancelled, new TcpProbe(startTime, onConnected, endpoint, recordTime))).longValue();
			partial = false;
		} catch (Exception error) {
			Diagnostics.reportFailure$default(4, "health-tcp", error);
			tcpMs = null;
			partial = true;
		}

		TunnelService.throwIfCancelled(cancelled);

		Object delay = null;
		try {
			DelayResult result = NetworkProbe.measureDelay(this.xrayPort, auth, this.usageType, cancelled);
			Diagnostics.instance.recordProbeAttempts(result);
			delay = result.delayMs;
			delayEntries = result.toMap();
		} catch (Exception error2) {
			Diagnostics.reportFailure$default(4, "health-delay", error2);
			partial = true;
		}

		TunnelService.throwIfCancelled(cancelled);

		String egressIp;
		try {
			egressIp = NetworkProbe.checkConnection(this.xrayPort, auth, this.usageType, cancelled);
		} catch (Exception egressError) {
			Diagnostics.reportFailure$default(4, "health-egress", egressError);
			egressIp = null;
			partial = true;
		}

		TunnelService.throwIfCancelled(cancelled);

		// Probe values are merged with the entries from the delay result; healthError is "" when
		// all three probes succeeded and a retry hint otherwise.
		AppState.healthDetails = MapFactory.plus(
				MapFactory.mapOf(
						new Pair("egressIp", egressIp),
						new Pair("tcpMs", tcpMs),
						new Pair("delayMs", delay),
						new Pair("checkedAt", System.currentTimeMillis()),
						new Pair(
								"healthError",
								partial ? "\u0628\u0631\u0631\u0633\u06cc \u0627\u062a\u0635\u0627\u0644 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f." : ""
						)
				),
				delayEntries
		);
		Diagnostics diagnostics = Diagnostics.instance;
		boolean egressObserved = egressIp != null;
		synchronized (diagnostics) {
			Object delayText = delay == null ? "unavailable" : delay;
			// Produces a line such as "tcp_ms=42 delay_ms=unavailable egress_observed=false
			// partial=true"; it is built under the diagnostics lock so it matches the timestamp
			// written with it.
			Diagnostics.lastRunStatus = "tcp_ms=" + String.valueOf(tcpMs == null ? "unavailable" : tcpMs) + " delay_ms=" + delayText
					+ " egress_observed=" + egressObserved + " partial=" + partial;
			Diagnostics.probeStartNanos = System.nanoTime();
			Diagnostics.appendLine(Instant.now() + " level=info stage=health-result " + Diagnostics.lastRunStatus);
		}
		VpnSetupFunction listener = AppState.listener;
		if (listener != null) {
			listener.invoke(AppState.healthMessage());
		}

		Diagnostics.reportFailure$default(6, partial ? "health-partial" : "health-ok", null);

		Map healthDetails = AppState.healthDetails;
		Map nameEntry = Collections.singletonMap("connectionName", AppState.connectionName);
		return MapFactory.plus(healthDetails, nameEntry);
	}

	public final void requestDisconnect(String reason, int id) {
		// The generation is bumped first so any worker, retry or probe in flight fails its next
		// check.
		int generation = this.generationCounter.incrementAndGet();
		// An empty reason is stored as "manual", which onStartCommand treats specially when the
		// platform restarts the service.
		this.setBlocked(reason.length() == 0 ? "manual" : reason, true);
		this.stopping = true;
		AppState.INSTANCE.resetConnection();
		AppState.stopServerTests();
		ProxySession session = AppState.session;
		if (session != null) {
			session.cancel();
		}

		// The actual teardown runs on the scheduler thread, off the caller's thread.
		AppState.scheduler.execute(new DisconnectTask(generation, this, reason, id));
	}

	public final boolean scheduleRetry(Exception error, int generation) {
		// No retry is scheduled while stopping, after cancellation, or for an outdated run.
		if (!this.stopping && !AppState.cancelled && generation == this.generationCounter.get()) {
			// retryDelay returns null once the phase and error are not retryable or the attempts
			// are used up; only then does this return false.
			Long delay = Lists.retryDelay(this.retryCount, this.phase, error);
			if (delay != null) {
				long delaySeconds = delay;
				int attempt = ++this.retryCount;
				Diagnostics diagnostics = Diagnostics.instance;
				String currentPhase = this.phase;
				synchronized (diagnostics) {
					// Phases not listed in Diagnostics.knownPhases are logged as "unknown".
					String loggedPhase = !Diagnostics.knownPhases.contains(currentPhase) ? "unknown" : currentPhase;
					Diagnostics.appendLine(Instant.now() + " level=info stage=retry-scheduled phase=" + loggedPhase + " attempt=" + attempt
							+ " delay_seconds=" + delaySeconds);
				}

				// Any queued retry is replaced, so at most one is pending.
				Future future = this.connectJob;
				if (future != null) {
					future.cancel(false);
				}
				this.connectJob = AppState.scheduler.schedule(
						new ServiceTask(generation, this, 0),
						delaySeconds,
						TimeUnit.SECONDS
				);
				return true;
			}
		}
		return false;
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		// Registers with AppState and publishes the instance before anything else can reach the
		// service.
		AppState.INSTANCE.attach(this);
		instance = this;
		// The receiver listens for the notification's disconnect action, and on API 34 and higher
		// also for its dismiss action; it is registered as not exported so only this app's
		// broadcasts reach it.
		IntentFilter filter = new IntentFilter("com.lorvoro.jservice_client.VPN_NOTIFICATION_DISCONNECT");
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 34) {
			filter.addAction("com.lorvoro.jservice_client.VPN_NOTIFICATION_DISMISSED");
		}

		VpnNotificationReceiver receiver = this.deviceReceiver;
		if (sdk >= 33) {
			Receivers.register(this, receiver, filter, null, null, RECEIVER_NOT_EXPORTED);
		} else {
			Receivers.register(this, receiver, filter, null, null, RECEIVER_NOT_EXPORTED);
		}

		NotificationManager manager = this.getSystemService(NotificationManager.class);
		String appName = this.getString(R.string.app_name);
		// Creates the vpn_status channel once; later launches only rename it when the app name has
		// changed.
		NotificationChannel existing = manager.getNotificationChannel("vpn_status");
		if (existing == null) {
			// Carry the user's settings over from the legacy "vpn" channel.
			NotificationChannel channel = manager.getNotificationChannel("vpn");

			// Importance cannot be changed after a channel is created, so the legacy channel's
			// importance and sound settings are copied once.
			NotificationChannel newChannel = new NotificationChannel("vpn_status", appName, channel != null ? channel.getImportance() : NotificationManager.IMPORTANCE_LOW);
			newChannel.setShowBadge(false);
			if (channel != null) {
				newChannel.setGroup(channel.getGroup());
				newChannel.setSound(channel.getSound(), channel.getAudioAttributes());
				newChannel.enableLights(channel.shouldShowLights());
				newChannel.setLightColor(channel.getLightColor());
				newChannel.setVibrationPattern(channel.getVibrationPattern());
				if (sdk >= 35) {
					newChannel.setVibrationEffect(channel.getVibrationEffect());
				}

				newChannel.enableVibration(channel.shouldVibrate());
				newChannel.setLockscreenVisibility(channel.getLockscreenVisibility());
				// Bypass-DND can only be set with notification policy access, so it is copied only
				// then.
				if (manager.isNotificationPolicyAccessGranted()) {
					newChannel.setBypassDnd(channel.canBypassDnd());
				}
			}

			manager.createNotificationChannel(newChannel);
			return;
		}
		if (!Objects2.areEqual(existing.getName(), appName)) {
			existing.setName(appName);
			manager.createNotificationChannel(existing);
		}
	}

	@Override
	public final void onDestroy() {
		this.logEvent("destroy");
		// Blocks retries and new work, then bumps the generation so every pending task sees its
		// run as outdated.
		this.stopping = true;
		AppState.cancelled = true;
		AppState.stopServerTests();
		this.generationCounter.incrementAndGet();
		Future future = this.connectJob;
		if (future != null) {
			future.cancel(false);
		}

		// The receiver is unregistered here on the main thread, while the rest of the teardown
		// runs as a DestroyTask on the scheduler.
		this.unregisterReceiver(this.deviceReceiver);
		AppState.scheduler.execute(new DestroyTask(0, this));
		// A newer service object may already have replaced this one, so the static field is
		// cleared only if it still points here.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public final void onRevoke() {
		// Called when VPN consent is withdrawn; work stops at once and the rest of the teardown
		// runs as a RevokeTask on the scheduler with the latest start id.
		this.logEvent("revoke");
		this.stopping = true;
		AppState.cancelled = true;
		AppState.stopServerTests();
		int generation = this.generationCounter.incrementAndGet();
		int startId = this.startId;
		AppState.scheduler.execute(new RevokeTask(generation, this, startId));
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or the platform action means the system (always-on) started the service.
		if (intent == null || Objects2.areEqual(intent.getAction(), "android.net.VpnService")) {
			this.alwaysOnFlag = true;
		}

		// The foreground notification is posted before any early return, since a service started
		// in the foreground must call startForeground promptly.
		this.updateNotification();
		this.startId = startId;
		// Return value 2 is START_NOT_STICKY and 1 is START_STICKY; sticky is used only when
		// always-on is active.
		boolean isConnect = Objects2.areEqual(intent != null ? intent.getAction() : null, "connect");
		String action = intent != null ? intent.getAction() : null;
		String startEvent;
		if (action != null) {
			switch (action) {
				case "connect":
					startEvent = "start-manual";
					break;
				case "disconnect":
					startEvent = "start-disconnect";
					break;
				default:
					startEvent = "start-system";
					break;
			}
		} else {
			startEvent = "start-system";
		}
		this.logEvent(startEvent);

		if (isConnect) {
			// A connect intent whose startGeneration is no longer current is stale and ignored;
			// the service finishes only when it has no work and always-on is off.
			if (!AppState.isCurrentGeneration(intent.getIntExtra("startGeneration", -1))) {
				if (!this.hasActiveWork()) {
					if (this.isAlwaysOnEnabled()) {
						this.updateNotification();
						return 2;
					}
					this.finishService(startId);
					return 2;
				}
				return 2;
			}
		}

		boolean isDisconnect = Objects2.areEqual(intent != null ? intent.getAction() : null, "disconnect");
		if (!isDisconnect && !isConnect) {
			// A system start while work is already running is logged as existing-work and left
			// alone.
			if (this.generationCounter.get() > 0 && this.hasActiveWork()) {
				this.logEvent("existing-work");
				if (this.isAlwaysOnEnabled()) {
					return 1;
				}
				return 2;
			}
			// The block only holds back system starts under always-on; without always-on, the
			// service just finishes if idle.
			if (lifecyclePrefs().getBoolean("blocked", false)) {
				if (!isAlwaysOnEnabled()) {
					this.logEvent("blocked-without-always-on");
					if (!this.hasActiveWork()) {
						this.finishService(startId);
						return 2;
					}
					return 2;
				}
				String reason = this.lifecyclePrefs().getString("reason", "");
				if (reason == null) {
					reason = "";
				}
				// Stay down unless a manual stop was followed by the platform restarting the service.
				if ((!reason.equals("manual") || !Objects2.areEqual(intent != null ? intent.getAction() : null, "android.net.VpnService"))
						&& (this.lifecyclePrefs().getBoolean("alwaysOnAtStop", false)
						|| !Lists.listOf(new String[]{"", "manual", "starting", "failure"}).contains(reason))) {
					this.logEvent("blocked-always-on");
					// An error already shown from a failed run is not replaced by the blocked
					// message.
					if (reason.equals("failure") && Objects2.areEqual(AppState.state, "error")) {
						return 2;
					}
					String message = Lists.reasonMessage(reason);
					// If the same disconnected message is already shown, nothing changes. For
					// example, reason "session-invalid" keeps the service down, while "failure"
					// with alwaysOnAtStop false falls through and reconnects.
					if (Objects2.areEqual(AppState.state, "disconnected") && Objects2.areEqual(AppState.errorMessage, message)) {
						return 2;
					}
					// Only these four account-related reasons are passed on to the UI as a pending
					// reason.
					AppState.pendingReason = Lists.listOf(new String[]{"subscription-inactive", "server-removed", "session-invalid",
							"access-denied"}).contains(reason) ? reason : "";
					AppState.setState("disconnected", message);
					this.updateNotification();
					return 2;
				}
			}
		}

		if (Objects2.areEqual(intent != null ? intent.getAction() : null, "disconnect")) {
			String reason = intent.getStringExtra("reason");
			this.requestDisconnect(reason != null ? reason : "", startId);
			return 2;
		}

		// An accepted start takes a new generation, marks the lifecycle as "starting", clears the
		// stop flags, removes the event notification (id 12), and queues the work on the
		// scheduler.
		int generation = this.generationCounter.incrementAndGet();
		this.logEvent("start-accepted");
		this.setBlocked("starting", true);
		AppState.cancelled = false;
		AppState.pendingReason = "";
		this.stopping = false;
		getSystemService(NotificationManager.class).cancel(12);
		AppState.scheduler.execute(new ServiceTask(generation, this, 1));
		if (isAlwaysOnEnabled()) {
			return 1;
		} else {
			return 2;
		}
	}

	public final void setPhase(String value) {
		// Updates the phase that handleFailure reads and records the transition in diagnostics.
		this.phase = value;
		Diagnostics.instance.enterPhase(value);
	}

	public final void logEvent(String event) {
		Diagnostics diagnostics = Diagnostics.instance;
		// Calling isAlwaysOnEnabled may refresh alwaysOnFlag as a side effect.
		boolean alwaysOn = isAlwaysOnEnabled();
		boolean blocked = lifecyclePrefs().getBoolean("blocked", false);
		synchronized (diagnostics) {
			// Only this fixed set of lifecycle events is written to the diagnostics file; every
			// event still goes to logcat below.
			if (ByteArrays.setOf(new String[]{"start-manual", "start-disconnect", "start-system", "existing-work",
					"blocked-without-always-on", "blocked-always-on", "start-accepted", "connect-worker", "finish",
					"revoke", "destroy", "network-available", "network-lost"}).contains(event)) {
				Diagnostics.appendLine(Instant.now() + " level=info stage=service-event event=" + event + " always_on=" + alwaysOn
						+ " automatic_blocked=" + blocked);
			}
		}
		boolean alwaysOnNow = isAlwaysOnEnabled();
		boolean platformAlwaysOn = isAlwaysOn();
		boolean blockedNow = lifecyclePrefs().getBoolean("blocked", false);
		Log.i("NimbusVpn", "event=" + event + " always_on=" + alwaysOnNow + " platform_always_on=" + platformAlwaysOn
				+ " blocked=" + blockedNow + " state=" + AppState.state + " cancelled=" + AppState.cancelled);
	}

	// Rethrows checked exceptions from Kotlin callees without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure the cast is never checked, so any Throwable passes through unchanged;
		// the RuntimeException return type lets callers write "throw sneakyThrow(e)" to end their
		// control flow.
		throw (T) thrown;
	}
}
