/*
 * Runs downloads into each failure the server can give and checks the dialog text and code, plus
 * where login_required leads.
 */
package com.zenmedor.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import server.ReaderServer;

/** Every failure reaches fail(), which picks the message and what follows. */
public class ErrorsTest extends Harness {
    /**
     * Waits for a new dialog to be showing, so the message read afterwards belongs to this
     * download.
     */
    private void download() throws Exception {
        AlertDialog before = dialog();
        click("Twelve Towers", "Download");
        waitFor(() -> dialog() != before && dialog().isShowing());
    }

    @Test public void failurePicksMessageByCodeAndLoginRequiredAsksForLogin() throws Exception {
        ReaderServer.Account account = paid("limits@example.org");
        // A limit of one device while another device exists makes this download fail with
        // DEVICE_LIMIT.
        account.grant.put("devices", 1);
        synchronized (account) { account.devices.put("other", new JSONObject().put("id", "other").put("name", "Old phone").put("revoked", false)); }
        launch();
        login("limits@example.org");
        download();
        assertEquals("This account has reached its device limit.\n\nDEVICE_LIMIT", message(dialog()));
        // The neutral button of the limit dialog opens the Devices dialog.
        confirm(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Devices", String.valueOf(shadowOf(dialog()).getTitle()));
        dialog().dismiss();
        // Raising the device limit while allowing zero books moves the failure on to BOOK_LIMIT.
        account.grant.put("devices", 2).put("books", 0);
        download();
        assertEquals("This account has reached its book limit.\n\nBOOK_LIMIT", message(dialog()));
        account.grant.put("books", 3);
        download();
        assertEquals("Access has expired or was revoked.\n\nACCESS_EXPIRED", message(dialog()));
        // Points Api at an origin the test expects to be unreachable, so the call fails as
        // unavailable.
        System.setProperty("infinity.origin", "http://127.0.0.1:9");
        download();
        assertEquals("Something went wrong\n\nUNAVAILABLE", message(dialog()));
        System.setProperty("infinity.origin", Host.reader.origin());
        SecureStore store = new SecureStore(RuntimeEnvironment.getApplication());
        // Ends the token on the server, so the next download gets login_required, which must open
        // Log in and wipe auth.
        Api.call("/api/infinity-offline", new JSONObject().put("action", "logout"), store.get("auth").getString("token"));
        download();
        assertEquals("Log in", String.valueOf(shadowOf(dialog()).getTitle()));
        assertNull(store.get("auth"));
    }
}
