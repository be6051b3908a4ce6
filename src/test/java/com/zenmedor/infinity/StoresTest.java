/*
 * Tests three local stores without the UI. SecureStore holds encrypted records, ProgressStore
 * stamps and acknowledges reading positions, and UsageStore queues usage events. Each test
 * registers the keystore provider and opens a fresh SecureStore, and the other two stores keep
 * per-owner records inside it.
 */
package com.zenmedor.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import keystore.AndroidKeyStoreProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the three local stores that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private SecureStore store;

    @Before public void open() throws Exception {
        AndroidKeyStoreProvider.register();
        store = new SecureStore(RuntimeEnvironment.getApplication());
    }

    @Test public void secureStoreRoundTripsAndRefusesARecordCopiedUnderAnotherKey() throws Exception {
        store.put("a", new JSONObject().put("v", "é1"));
        // A second instance reads what the first wrote, non-ASCII text included.
        assertEquals("é1", new SecureStore(RuntimeEnvironment.getApplication()).get("a").getString("v"));
        assertNull(store.get("b"));
        File dir = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "infinity");
        store.put("b", new JSONObject());
        File[] files = dir.listFiles();
        // Records are files under the no-backup directory. Which file holds which key is not
        // known, so one is copied over the other and both are read; the overwritten one fails its
        // authentication tag.
        Files.copy(files[0].toPath(), files[1].toPath(), StandardCopyOption.REPLACE_EXISTING);
        try { store.get("a"); store.get("b"); fail("copied record read"); } catch (javax.crypto.AEADBadTagException expected) {}
        store.remove("a");
        // After clear, no record is left.
        store.clear();
        assertNull(store.get("b"));
    }

    @Test public void progressStampsIncreaseAndOnlyAMatchingStampIsAcknowledged() throws Exception {
        ProgressStore progress = new ProgressStore(store);
        JSONObject mark = new JSONObject().put("chapter", 1);
        // The first save keeps at=1000; a later save with at=900 is stamped 1001, one past the
        // last, so stamps only grow.
        assertEquals(1000, progress.save("o", "b", new JSONObject().put("bookmark", mark).put("at", 1000)).getLong("at"));
        assertEquals(1001, progress.save("o", "b", new JSONObject().put("bookmark", mark).put("at", 900)).getLong("at"));
        progress.save("o", "c", new JSONObject().put("bookmark", mark).put("at", 5));
        // pending lists the ids with unacknowledged saves for that owner, and another owner has
        // none.
        assertEquals("[\"b\",\"c\"]", progress.pending("o").toString());
        assertEquals("[]", progress.pending("p").toString());
        // An acknowledgement with the stale stamp 1000 is refused and the record stays pending.
        assertFalse(progress.acknowledge("o", "b", 1000, mark));
        assertTrue(store.get(ProgressStore.key("o", "b")).getBoolean("pending"));
        // The matching stamp 1001 is accepted and the given bookmark replaces the local one; its
        // updatedAt, 2 s after the epoch, becomes at = 2000 ms.
        assertTrue(progress.acknowledge("o", "b", 1001, new JSONObject().put("chapter", 2).put("updatedAt", "1970-01-01T00:00:02Z")));
        JSONObject acknowledged = store.get(ProgressStore.key("o", "b"));
        assertFalse(acknowledged.getBoolean("pending"));
        assertEquals(2000, acknowledged.getLong("at"));
        assertEquals(2, acknowledged.getJSONObject("bookmark").getInt("chapter"));
        assertEquals("[\"c\"]", progress.pending("o").toString());
        assertFalse(progress.acknowledge("o", "missing", 1, mark));
    }

    @Test public void usageSkipsDuplicatesHandsOutTwentyAndAcksByIdentityAndOwner() throws Exception {
        UsageStore usage = new UsageStore(store);
        for (int i = 0; i < 25; i++) usage.add("o", new JSONObject().put("session", "s" + i).put("kind", "open"));
        // The second s0 open repeats an existing event, while s0 finish and owner p's s0 open are
        // distinct.
        usage.add("o", new JSONObject().put("session", "s0").put("kind", "open"));
        usage.add("o", new JSONObject().put("session", "s0").put("kind", "finish"));
        usage.add("p", new JSONObject().put("session", "s0").put("kind", "open"));
        JSONArray pending = usage.pending("o");
        // pending hands out at most 20 events, oldest first, with the owner field removed.
        assertEquals(20, pending.length());
        assertEquals("s0", pending.getJSONObject(0).getString("session"));
        assertFalse(pending.getJSONObject(0).has("owner"));
        // Acknowledgements use session:kind ids and touch only this owner's events, so p's s0 open
        // remains.
        usage.ack("o", new JSONArray().put("s0:open").put("s1:open").put("s0"));
        assertEquals("s2", usage.pending("o").getJSONObject(0).getString("session"));
        assertEquals(1, usage.pending("p").length());
        assertFalse(usage.pending("o").toString().contains("\"s1\""));
        // An event without a session is refused with a JSONException rather than stored.
        try { usage.add("o", new JSONObject().put("kind", "open")); fail("event without session stored"); } catch (org.json.JSONException expected) {}
    }
}
