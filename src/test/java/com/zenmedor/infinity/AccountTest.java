/*
 * Drives login, logout and the settings menu through the activity against Host's reader server.
 * The tests check the status line, started intents, server answers and what SecureStore holds
 * afterwards.
 */
package com.zenmedor.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Login, logout, settings. */
public class AccountTest extends Harness {
    /**
     * An invalid address must fail before any browser is started. A valid one hands a challenge
     * page to the browser; a malformed ticket is refused; the real link completes the login.
     */
    @Test public void loginChecksAddressHandsChallengeToBrowserAndExchangesTicket() throws Exception {
        launch();
        click("Log in");
        Host.find(shadowOf(dialog()).getView(), android.widget.EditText.class).setText("not an address");
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter a valid e-mail address", status());
        assertNull(nextStarted());
        String link = requestLogin("Reader@Example.org");
        Uri browser = challenge;
        assertEquals("https://reader.example/api/infinity/native-login", browser.toString().split("\\?")[0]);
        // The challenge must be exactly 43 characters from the URL-safe alphabet.
        assertTrue(browser.getQueryParameter("challenge").matches("[A-Za-z0-9_-]{43}"));
        assertEquals("Reader@Example.org", browser.getQueryParameter("email"));
        // A ticket the server cannot match must show an error and leave the user logged out.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zenmedor-infinity://login?ticket=short")));
        assertEquals("Something went wrong", status());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        waitFor(() -> button(activity.getWindow().getDecorView(), "Log in") == null && status().startsWith("Online"));
        SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
        assertTrue(store.get("auth").getString("token").matches("[A-Za-z0-9_-]{43}"));
        assertNull(store.get("pending-login"));
        // The login used mixed case, yet the stored catalog owner matches the lower-case account,
        // so the address is matched without regard to case.
        assertEquals(Host.reader.account("reader@example.org").owner, store.get("catalog").getString("owner"));
    }

    @Test public void logoutEndsServerTokenAndWipesAllButDeviceAndUsageQueue() throws Exception {
        launch();
        login("leaving@example.org");
        SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
        String token = store.get("auth").getString("token");
        JSONObject device = new Offline(store).device();
        // These entries are seeded so the test can tell which keys logout keeps and which it
        // wipes.
        store.put("usage-events", new JSONObject().put("events", new org.json.JSONArray()));
        store.put("favorites:x", new JSONObject());
        click("⚙");
        // Item 4 of the settings dialog is logout.
        item(4);
        confirm(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> button(activity.getWindow().getDecorView(), "Log in") != null && rows() > 1);
        assertNull(store.get("auth"));
        assertNull(store.get("favorites:x"));
        assertNotNull(store.get("usage-events"));
        assertEquals(device.getString("id"), store.get("device").getString("id"));
        // The old token must now be refused with login_required. If it still works, the
        // AssertionError is thrown; since it is not a Failure, it escapes the catch.
        try { Api.call("/api/infinity-offline", null, token); throw new AssertionError("token still live"); }
        catch (Api.Failure e) { assertEquals("login_required", e.code); }
    }

    @Test public void settingsSwitchLanguageRefreshAndOpenPrivacyPage() throws Exception {
        launch();
        click("⚙");
        item(2);
        assertEquals("https://reader.example/privacidade?lang=en-US", nextStarted().getData().toString());
        click("⚙");
        item(0);
        String[] names = java.util.Arrays.stream(shadowOf(dialog()).getItems()).map(String::valueOf).toArray(String[]::new);
        // The index is looked up by name, so the test does not rely on the order of the languages.
        item(java.util.Arrays.asList(names).indexOf("português"));
        assertTrue(screen().contains("Catálogo\nNovidades"));
        assertEquals("pt", activity.getPreferences(0).getString("language", null));
        click("⚙");
        item(1);
        SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
        // Refreshing in Portuguese must store a catalog with the Portuguese synopsis.
        waitFor(() -> store.get("catalog").toString().contains("Uma jardineira encontra uma semente que brilha."));
    }
}
