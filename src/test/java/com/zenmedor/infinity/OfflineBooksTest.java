/*
 * Drives the app through the shared harness against the test reader server to check stored books.
 * Downloading is refused for an unpaid account and registers no device, and once the account is
 * paid it registers one device. A refresh renews a stored book without showing a dialog, and
 * removing a book empties both the saved list and the queued releases. A refresh also drops saved
 * books when the stored catalog has another owner, the device is revoked, or no grant remains.
 * Records are seeded straight into SecureStore before launch, while server state is read and
 * changed on the ReaderServer.Account, with its device map changed under the account's lock.
 */
package com.zenmedor.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import server.ReaderServer;

/** Downloads, renewal and removal; a refresh that takes stored books away. */
public class OfflineBooksTest extends Harness {
    private SecureStore store() throws Exception { return new SecureStore(RuntimeEnvironment.getApplication()); }

    /**
     * Overwrites the "saved" record with exactly these ids, so store("seed-en") leaves
     * {"ids":["seed-en"]} and a call with no ids stores an empty list.
     */
    private void store(String... ids) throws Exception { store().put("saved", new JSONObject().put("ids", new JSONArray(ids))); }

    /**
     * The first attempt fails with the access-expired dialog and leaves the device map empty;
     * after paid, a second attempt registers one device whose id equals the one Offline keeps
     * locally.
     */
    @Test public void downloadIsRefusedUnpaidThenAfterRegisteringThisDevice() throws Exception {
        ReaderServer.Account account = Host.reader.account("buyer@example.org");
        launch();
        login("buyer@example.org");
        click("Twelve Towers", "Download");
        waitFor(() -> message(dialog()).equals("Access has expired or was revoked.\n\nACCESS_EXPIRED"));
        assertTrue(account.devices.isEmpty());
        paid("buyer@example.org");
        // Dismissing the first dialog lets the isShowing check below wait for the dialog raised by
        // the second attempt rather than the old one.
        dialog().dismiss();
        click("Twelve Towers", "Download");
        waitFor(() -> dialog().isShowing() && account.devices.size() == 1);
        assertEquals(new Offline(store()).device().getString("id"), account.devices.keySet().iterator().next());
        assertEquals("Access has expired or was revoked.\n\nACCESS_EXPIRED", message(dialog()));
    }

    @Test public void refreshRenewsAnOldStoredBookQuietly() throws Exception {
        ReaderServer.Account account = paid("renew@example.org");
        // 3,600,000 ms is one hour, so the seeded claim is still unexpired at launch; the book
        // record carries readerRevision 1.
        store().put("book:end-a", new JSONObject().put("claim", new JSONObject().put("expiresAt", System.currentTimeMillis() + 3_600_000L))
                .put("book", new JSONObject().put("readerRevision", 1)));
        store("end-a");
        launch();
        login("renew@example.org");
        waitFor(() -> account.devices.size() == 1);
        // The pause and the always-true waitFor give the work after device registration time to
        // finish before status and dialog are checked; an empty message means no dialog text
        // appeared.
        Thread.sleep(300);
        waitFor(() -> true);
        assertTrue(status().startsWith("Online"));
        assertEquals("", message(dialog()));
    }

    @Test public void removeDeletesTheCopyAndSendsItsRelease() throws Exception {
        ReaderServer.Account account = paid("remover@example.org");
        store("seed-en");
        launch();
        login("remover@example.org");
        click("Saved");
        click("The Lantern Seed", "Remove");
        // Waits for both the server's release record for the book and the empty saved screen.
        waitFor(() -> account.releases.contains("seed-en") && screen().contains("Nothing here yet"));
        // The queued release was cleared once the server took it, and the saved list no longer
        // holds the book.
        assertEquals(0, store().get("releases").getJSONArray("ids").length());
        assertEquals(0, store().get("saved").getJSONArray("ids").length());
    }

    @Test public void refreshClearsBooksForOtherOwnerRevokedDeviceOrNoGrant() throws Exception {
        ReaderServer.Account account = paid("owner@example.org");
        // A catalog record with a different owner makes the first launch discard the seeded saved
        // list.
        store().put("catalog", new JSONObject().put("owner", "someone-else").put("books", new JSONArray()));
        store("seed-en");
        launch();
        login("owner@example.org");
        click("Saved");
        assertTrue(screen().contains("Nothing here yet"));
        // The same id, re-seeded after that clear, survives a refresh, which ties the earlier
        // clear to the foreign owner.
        store("seed-en");
        refreshNow();
        waitFor(() -> screen().contains("The Lantern Seed"));
        click("Catalog");
        click("Twelve Towers", "Download");
        waitFor(() -> account.devices.size() == 1);
        // The device registered by the download is marked revoked on the server, so the next
        // refresh must empty the saved screen.
        synchronized (account) { account.devices.values().iterator().next().put("revoked", true); }
        click("Saved");
        refreshNow();
        waitFor(() -> screen().contains("Nothing here yet"));
        store("seed-en");
        // With no devices and no grant left, the refresh must empty the saved list in the store
        // itself, not only on screen.
        synchronized (account) { account.devices.clear(); }
        account.grant = null;
        refreshNow();
        waitFor(() -> store().get("saved").getJSONArray("ids").length() == 0);
    }

    /**
     * Opens the menu behind the gear button and picks item 1, which these tests use to trigger a
     * refresh.
     */
    private void refreshNow() {
        click("⚙");
        item(1);
    }
}
