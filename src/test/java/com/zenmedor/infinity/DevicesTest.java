/*
 * Checks that the devices dialog lists the server's devices, marks each removed one, and that
 * revoking this device empties the saved books.
 */
package com.zenmedor.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import server.ReaderServer;

/** The devices dialog, and revoking a device through MainActivityTask. */
public class DevicesTest extends Harness {
    @Test public void removeOtherDeviceThenThisOneWhichEmptiesSavedBooks() throws Exception {
        // Seeded before launch, so the Saved tab has a book to lose.
        new SecureStore(RuntimeEnvironment.getApplication()).put("saved", new JSONObject().put("ids", new JSONArray().put("seed-en")));
        ReaderServer.Account account = paid("devices@example.org");
        launch();
        login("devices@example.org");
        click("Twelve Towers", "Download");
        // The download registers this device, which becomes the account's only entry.
        waitFor(() -> account.devices.size() == 1);
        String mine = account.devices.keySet().iterator().next();
        // Adds a second, unrevoked device directly into the server's account.
        synchronized (account) { account.devices.put("other-tablet-42", new JSONObject().put("id", "other-tablet-42").put("name", "Tablet").put("revoked", false)); }
        click("Saved");
        assertTrue(screen().contains("The Lantern Seed"));
        click("Devices");
        AlertDialog devices = dialog();
        // The label ends with the last six characters of the id: "other-tablet-42" gives "let-42".
        waitFor(() -> Host.screen(devices.getWindow().getDecorView()).contains("Tablet · let-42"));
        removeDevice(devices, "Tablet");
        waitFor(() -> account.devices.get("other-tablet-42").optBoolean("revoked"));
        waitFor(() -> Host.screen(devices.getWindow().getDecorView()).contains("Tablet · let-42\nDevice removed"));
        // Revoking this device must also clear the saved list, as the final checks show.
        removeDevice(devices, "this device");
        waitFor(() -> account.devices.get(mine).optBoolean("revoked"));
        waitFor(() -> Host.screen(devices.getWindow().getDecorView()).contains("this device\nDevice removed"));
        devices.dismiss();
        click("Saved");
        assertEquals(1, rows());
        assertTrue(screen().contains("Nothing here yet"));
    }

    /**
     * The rows sit in the second child of the dialog view's first child. The first row whose text
     * contains the name is used, and its removal is then confirmed.
     */
    private void removeDevice(AlertDialog devices, String name) {
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) shadowOf(devices).getView()).getChildAt(0)).getChildAt(1);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Host.screen(row).contains(name)) { button(row, "Remove device").performClick(); break; }
        }
        confirm(AlertDialog.BUTTON_POSITIVE);
    }
}
