/*
 * Checks two channel methods on a freshly built AppHost. getState answers a snapshot that starts
 * disconnected and unauthenticated and carries a settings entry. theme.save stores a boolean dark
 * flag that theme.load reads back, and a string value is refused with the invalid_theme error
 * code.
 */
package com.lorvoro.jservice_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsAndAnswersGetStateWithTheSnapshot() throws Exception {
        AppHost host = new AppHost();
        JSONObject state = (JSONObject) host.result("getState", null);
        assertEquals("disconnected", state.getString("state"));
        assertFalse(state.getBoolean("authenticated"));
        assertTrue(state.has("settings"));
    }

    @Test
    public void themeIsSavedAndLoadedAndANonBooleanDarkIsRefused() throws Exception {
        AppHost host = new AppHost();
        assertFalse(((JSONObject) host.result("theme.load", null)).getBoolean("dark"));
        // call is used here instead of result because the refusal is read from the reply's error
        // object.
        JSONObject refused = host.call("theme.save", new JSONObject().put("dark", "yes"));
        assertEquals("invalid_theme", refused.getJSONObject("error").getString("code"));
        assertTrue(host.call("theme.save", new JSONObject().put("dark", true)).isNull("result"));
        assertTrue(((JSONObject) host.result("theme.load", null)).getBoolean("dark"));
    }
}
