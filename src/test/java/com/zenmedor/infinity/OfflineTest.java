/*
 * Tests Offline directly, without the UI: licence verification, the trusted clock kept in the
 * store, and the conversion of 64-byte compact signatures to DER. Before each test a keystore
 * provider is registered and a new SecureStore and Offline are built, so no clock or device state
 * carries over. The clock must be seeded with setClock before now() or verify can work. The helper
 * code reduces any call to a string: "passed", the Api.Failure code, or another exception's
 * toString, so each case is checked with one assertEquals.
 */
package com.zenmedor.infinity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Offline's licence checks and trusted clock; no licence here passes the signature. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private SecureStore store;
    private Offline offline;

    /**
     * Runs before each test, so every test starts with a new Offline over a new store.
     */
    @Before public void open() throws Exception {
        AndroidKeyStoreProvider.register();
        store = new SecureStore(RuntimeEnvironment.getApplication());
        offline = new Offline(store);
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so calls such as verify and now fit
     * in a lambda.
     */
    private interface Step { void run() throws Exception; }

    private static String code(Step step) {
        try { step.run(); return "passed"; } catch (Api.Failure e) { return e.code; } catch (Exception e) { return e.toString(); }
    }

    /**
     * BigInteger.toByteArray adds a leading zero when the top bit is set, so a 33-byte 00 8F …
     * becomes the 32-byte 8F …; other arrays are returned as they are.
     */
    private static byte[] unsigned(byte[] value) { return value[0] == 0 ? Arrays.copyOfRange(value, 1, value.length) : value; }

    /**
     * Each case starts from the same valid-looking claim and overwrites one field. The signature
     * is 64 bytes of 0x01, which does not verify, so the final case changes nothing and fails at
     * the signature.
     */
    @Test public void verifyRefusesEachClaimThatFailsBeforeOrAtTheSignature() throws Exception {
        offline.setClock(System.currentTimeMillis());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
        // The publisher key is the generated P-256 point, with x and y given as base64url of their
        // unsigned big-endian bytes.
        JSONObject publisher = new JSONObject().put("owner", "o").put("publicKey", new JSONObject()
                .put("x", Offline.b64url(unsigned(key.getW().getAffineX().toByteArray())))
                .put("y", Offline.b64url(unsigned(key.getW().getAffineY().toByteArray()))));
        // now comes from the clock seeded above, and every time in the cases is relative to it.
        long now = offline.now();
        byte[] ones = new byte[64];
        Arrays.fill(ones, (byte) 1);
        // Wrong version, owner or device, and an issuedAt 120,000 ms ahead each give
        // invalid_licence. An expiresAt 2,000 ms past also gives invalid_licence, while one 500 ms
        // past gives expired. "-" leaves the claim unchanged.
        String[][] cases = {{"v", "2", "invalid_licence"}, {"owner", "p", "invalid_licence"}, {"deviceId", "other", "invalid_licence"},
                {"issuedAt", String.valueOf(now + 120_000), "invalid_licence"}, {"expiresAt", String.valueOf(now - 2000), "invalid_licence"},
                {"expiresAt", String.valueOf(now - 500), "expired"}, {"-", "", "invalid_licence"}};
        for (String[] c : cases) {
            JSONObject claim = new JSONObject().put("v", 1).put("owner", "o").put("deviceId", offline.device().getString("id"))
                    .put("bookId", "b").put("sourceSha256", "x").put("issuedAt", now - 1000).put("expiresAt", now + 86_400_000L);
            // Purely numeric values are stored as longs and others as strings, so "2" sets v to
            // the number 2, not the text.
            if (!c[0].equals("-")) claim.put(c[0], c[1].matches("[0-9]+") ? (Object) Long.parseLong(c[1]) : c[1]);
            JSONObject licence = new JSONObject().put("claim", claim).put("signature", Offline.b64(ones));
            // The field name is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[2], code(() -> offline.verify(licence, publisher)));
        }
    }

    @Test public void clockNeedsASeedRefusesAWallClockSetBackAndNeverRunsBackwards() throws Exception {
        // Before setClock, now() fails with clock_error.
        assertEquals("clock_error", code(offline::now));
        offline.setClock(5_000_000L);
        long first = offline.now();
        assertTrue(first >= 5_000_000L);
        assertTrue(offline.now() >= first);
        JSONObject clock = store.get("clock");
        // A stored wall time 30,000 ms ahead of the real one is tolerated, and now() stays at or
        // after the stored trusted value.
        store.put("clock", clock.put("wall", System.currentTimeMillis() + 30_000));
        assertTrue(offline.now() >= clock.getLong("trusted"));
        // At 61,000 ms ahead, the real wall clock looks set back by over a minute, and now()
        // refuses with clock_error.
        store.put("clock", clock.put("wall", System.currentTimeMillis() + 61_000));
        assertEquals("clock_error", code(offline::now));
    }

    @Test public void derWrapsCompactSignaturesAsTwoIntegers() throws Exception {
        byte[] compact = new byte[64];
        // r starts with 0x80, its top bit set, so its INTEGER needs a leading zero to stay
        // positive: 33 bytes, with der[4] == 0.
        compact[0] = (byte) 0x80;
        // s is 31 zero bytes then 5; its leading zeros are dropped, so the encoding ends with
        // INTEGER 02 01 05.
        compact[63] = 5;
        byte[] der = Offline.der(compact);
        assertEquals(0x30, der[0]);
        // der[1] is the SEQUENCE length, the whole encoding minus its tag and length bytes.
        assertEquals(der.length - 2, der[1]);
        assertEquals(33, der[3]);
        assertEquals(0, der[4]);
        assertArrayEquals(new byte[] {2, 1, 5}, Arrays.copyOfRange(der, der.length - 3, der.length));
        // Any length other than 64 is refused, shown here with 63 bytes.
        assertEquals("invalid_licence", code(() -> Offline.der(new byte[63])));
    }
}
