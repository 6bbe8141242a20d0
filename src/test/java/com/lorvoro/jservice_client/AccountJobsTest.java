package com.lorvoro.jservice_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppState;

/** The account jobs through the channel against the stand-in panel (alice owns sub-alpha and sub-beta, one a page). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String LOGIN_CANCELLED = "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0648\u0631\u0648\u062f \u0644\u063a\u0648 \u0634\u062f\u0647 \u0627\u0633\u062a.";
    private static final String BAD_CALLBACK = "\u067e\u0627\u0631\u0627\u0645\u062a\u0631\u0647\u0627\u06cc \u067e\u0627\u0633\u062e \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.";

    private final AppHost host;

    public AccountJobsTest() throws Exception {
        host = new AppHost();
    }

    private JSONObject login() throws Exception {
        return (JSONObject) host.result("loginPassword", new JSONObject().put("username", "alice").put("password", "alice-pass-1"));
    }

    private JSONObject error(String method, Object arguments) throws Exception {
        return host.call(method, arguments).getJSONObject("error");
    }

    private JSONObject state() throws Exception {
        return (JSONObject) host.result("getState", null);
    }

    /** The panel's own answer to GET/DELETE /session with this token (another device or the panel revoking it). */
    private static int panelSession(String method, String token) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https", "127.0.0.1", Panel.shared().port, "/api/app/v1/session").openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void bootstrapThenPasswordLoginListsSubscriptionPagesAndReadsTheSession() throws Exception {
        JSONObject bootstrap = (JSONObject) host.result("bootstrap", null);
        assertEquals(100, bootstrap.getJSONObject("version_policy").getInt("minimum_build"));
        assertTrue(login().getBoolean("authenticated"));
        JSONObject first = (JSONObject) host.result("listSubscriptions", null);
        assertEquals(1, first.getInt("page"));
        assertEquals("sub-alpha", first.getJSONArray("subscriptions").getJSONObject(0).getString("id"));
        JSONObject second = (JSONObject) host.result("listSubscriptions", new JSONObject().put("page", 2));
        assertEquals("sub-beta", second.getJSONArray("subscriptions").getJSONObject(0).getString("id"));
        assertTrue(second.isNull("next_page"));
        JSONObject session = (JSONObject) host.result("session", null);
        assertEquals("account", session.getString("scope"));
    }

    @Test
    public void wrongPasswordIsRefusedAndLeavesTheAppLoggedOut() throws Exception {
        JSONObject error = error("loginPassword", new JSONObject().put("username", "alice").put("password", "nope"));
        assertEquals("native_error", error.getString("code"));
        assertEquals("HTTP 401", error.getString("message"));
        assertFalse(state().getBoolean("authenticated"));
    }

    @Test
    public void linkLoginGivesASessionForThatSubscription() throws Exception {
        JSONObject snapshot = (JSONObject) host.result("loginLink", new JSONObject().put("link", "https://panel.example/s/alpha-7Qm2xW9kTb"));
        assertTrue(snapshot.getBoolean("authenticated"));
        JSONObject session = (JSONObject) host.result("session", null);
        assertEquals("subscription", session.getString("scope"));
        assertEquals("sub-alpha", session.getString("subscription_id"));
    }

    @Test
    public void logoutEndsTheSessionHereAndOnThePanel() throws Exception {
        login();
        String token = AppState.sessionToken;
        assertFalse(((JSONObject) host.result("logout", null)).getBoolean("authenticated"));
        assertEquals("HTTP 401", error("session", null).getString("message"));
        assertEquals(401, panelSession("GET", token));
    }

    @Test
    public void aSessionThePanelRevokedIs401AndLogoutStillClearsLocalState() throws Exception {
        login();
        host.result("saveSettings", new JSONObject().put("subscriptionId", "sub-alpha"));
        assertEquals(204, panelSession("DELETE", AppState.sessionToken));
        assertEquals("HTTP 401", error("session", null).getString("message"));
        assertEquals("HTTP 401", error("logout", null).getString("message"));
        JSONObject state = state();
        assertFalse(state.getBoolean("authenticated"));
        assertEquals(0, state.getJSONObject("settings").length());
    }

    @Test
    public void siteLoginOpensTheAuthorizeUrlAndItsDeepLinkCallbackLogsIn() throws Exception {
        assertEquals("authorizing", ((JSONObject) host.result("loginStart", new JSONObject().put("provider", "site"))).getString("state"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue(opened.getDataString().startsWith("https://panel.example/app/authorize?request_id="));
        assertEquals("auth_pending", error("connect", null).getString("code"));
        host.deepLink(new HostDriver().followLastOpened());
        JSONObject state = state();
        assertEquals("disconnected", state.getString("state"));
        assertTrue(state.getBoolean("authenticated"));
        assertEquals("account", ((JSONObject) host.result("session", null)).getString("scope"));
    }

    @Test
    public void telegramLoginPrefersTelegramAndIsResumedThenExchanged() throws Exception {
        host.result("loginStart", new JSONObject().put("provider", "telegram"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.telegram.messenger", opened.getPackage());
        assertEquals("authorizing", ((JSONObject) host.result("loginResume", null)).getString("state"));
        Intent reopened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(opened.getDataString(), reopened.getDataString());
        assertTrue(opened.getDataString().startsWith("https://t.me/ExampleLoginBot?start="));
        JSONObject snapshot = (JSONObject) host.result("exchange", new JSONObject().put("uri", new HostDriver().followLastOpened()));
        assertTrue(snapshot.getBoolean("authenticated"));
    }

    @Test
    public void aCancelledLoginCanNeitherResumeNorComplete() throws Exception {
        host.result("loginStart", null);
        String callback = new HostDriver().followLastOpened();
        assertEquals("disconnected", ((JSONObject) host.result("loginCancel", null)).getString("state"));
        assertEquals(LOGIN_CANCELLED, error("loginResume", null).getString("message"));
        assertTrue(host.call("exchange", new JSONObject().put("uri", callback)).has("error"));
        assertFalse(state().getBoolean("authenticated"));
    }

    @Test
    public void anExpiredLoginCanNeitherResumeNorComplete() throws Exception {
        host.result("loginStart", null);
        String callback = new HostDriver().followLastOpened();
        AppState.authState.getJSONObject("pkce").put("expires_at", System.currentTimeMillis() / 1000 - 1);
        assertTrue(host.call("loginResume", null).has("error"));
        assertTrue(host.call("exchange", new JSONObject().put("uri", callback)).has("error"));
        assertFalse(state().getBoolean("authenticated"));
    }

    @Test
    public void aTamperedCallbackIsRefusedAndTheGenuineOneStillCompletes() throws Exception {
        host.result("loginStart", null);
        String callback = new HostDriver().followLastOpened();
        String forged = callback.replaceFirst("state=[^&]+", "state=" + "A".repeat(43));
        assertEquals(BAD_CALLBACK, error("exchange", new JSONObject().put("uri", forged)).getString("message"));
        host.deepLink(callback + "&extra=1");
        assertEquals("error", state().getString("state"));
        assertFalse(state().getBoolean("authenticated"));
        host.deepLink(callback);
        assertTrue(state().getBoolean("authenticated"));
    }
}
