/*
 * Keeps an offline book library in SecureStore. It creates and keeps one RSA identity per device,
 * keeps a trusted clock that never moves backwards, checks publisher licences signed with ECDSA
 * P-256, and unwraps each book's AES key with the device's private key to decrypt and store the
 * book. The clock must be seeded with setClock before save or read, because both go through
 * verify, which calls now() and fails without a stored clock. The "saved" entry lists stored book
 * ids, and save, remove and clearBooks keep it in step with the "book:<id>" entries.
 */
package com.zenmedor.infinity;

import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Offline {
    /**
     * The only state; everything lives under the "device", "clock", "saved" and "book:<id>" keys
     * of this store.
     */
    final SecureStore store;

    Offline(SecureStore store) {
        this.store = store;
    }

    /**
     * Standard alphabet with padding and no line breaks; used for the PKCS#8 private key stored
     * with the identity.
     */
    static String b64(byte[] v) {
        return Base64.encodeToString(v, Base64.NO_WRAP);
    }

    /**
     * URL-safe, unpadded form as required for JWK members such as "n".
     */
    static String b64url(byte[] v) {
        return Base64.encodeToString(v, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }

    /**
     * Default decoding; reads the signature, wrapped key, IV, ciphertext and stored private key.
     */
    static byte[] un64(String value) {
        return Base64.decode(value, Base64.DEFAULT);
    }

    /**
     * Decodes the publisher JWK's unpadded URL-safe "x" and "y" coordinates.
     */
    static byte[] url64(String value) {
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Returns the stored identity when one exists, so the key pair is generated once per store.
     * The result includes the private key, so publicDevice is the form to share.
     */
    JSONObject device() throws Exception {
        JSONObject saved = store.get("device");
        if (saved != null)
            return saved;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
        // BigInteger.toByteArray is two's complement, so a 2048-bit modulus with its top bit set
        // comes back as 257 bytes with a leading 0x00; trimming it gives the 256 unsigned bytes
        // that JWK "n" expects.
        byte[] modulus = publicKey.getModulus().toByteArray();
        if (modulus[0] == 0)
            modulus = Arrays.copyOfRange(modulus, 1, modulus.length);

        // The JWK advertises encryption with RSA-OAEP-256 only, which matches the SHA-256 OAEP
        // decryption in save.
        JSONObject publicJwk = new JSONObject()
                .put("kty", "RSA")
                .put("n", b64url(modulus))
                .put("e", "AQAB")
                .put("alg", "RSA-OAEP-256")
                .put("ext", true)
                .put("key_ops", new JSONArray().put("encrypt"));
        JSONObject identity = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("name", Build.MANUFACTURER + " " + Build.MODEL)
                .put("publicKey", publicJwk)
                .put("privateKey", b64(keys.getPrivate().getEncoded()));
        store.put("device", identity);
        return identity;
    }

    /**
     * Same id, name and public JWK as device(), but without the privateKey member.
     */
    JSONObject publicDevice() throws Exception {
        JSONObject identity = device();
        return new JSONObject()
                .put("id", identity.getString("id"))
                .put("name", identity.getString("name"))
                .put("publicKey", identity.getJSONObject("publicKey"));
    }

    /**
     * Stores the trusted time together with wall-clock and elapsed-realtime baselines; now()
     * measures all progress from these.
     */
    void setClock(long value) throws Exception {
        store.put("clock", new JSONObject()
                .put("wall", System.currentTimeMillis())
                .put("trusted", value)
                .put("elapsed", SystemClock.elapsedRealtime()));
    }

    // Advances the trusted time by the larger of wall-clock and elapsed-realtime progress; a wall clock set back fails.
    long now() throws Exception {
        JSONObject clock = store.get("clock");
        if (clock == null)
            throw new Api.Failure("clock_error");
        long wall = System.currentTimeMillis();
        // Tolerates up to 60 s of backward wall-clock movement; for example, a wall clock 61 s
        // earlier than the stored one throws.
        if (wall < clock.getLong("wall") - 60000)
            throw new Api.Failure("clock_error");
        // Elapsed realtime can fall below the stored value after a reboot; the max with 0 then
        // leaves wall-clock progress to carry the time forward.
        long elapsed = SystemClock.elapsedRealtime() - clock.getLong("elapsed");
        long advanced = clock.getLong("trusted") + Math.max(0, elapsed);
        long wallAdvanced = clock.getLong("trusted") + wall - clock.getLong("wall");
        // Example: trusted 1,000,000, wall moved 5,000 ms and elapsed 3,000 ms gives 1,005,000.
        // Because advanced is never below trusted, the result never decreases, even within the 60
        // s backward tolerance.
        long value = Math.max(wallAdvanced, advanced);
        // Rebases all three values on every call, so the next call measures only the progress
        // since this one.
        store.put("clock", new JSONObject()
                .put("wall", wall)
                .put("trusted", value)
                .put("elapsed", SystemClock.elapsedRealtime()));
        return value;
    }

    /**
     * Builds the signed bytes with a fixed key order and JSON quoting, independent of JSONObject's
     * own ordering. Extra claim fields are ignored, and a missing field throws. The same bytes
     * serve as the GCM associated data in save.
     */
    static String canonical(JSONObject claim) throws Exception {
        return "{\"v\":" + claim.getInt("v") +
                ",\"owner\":" + JSONObject.quote(claim.getString("owner")) +
                ",\"deviceId\":" + JSONObject.quote(claim.getString("deviceId")) +
                ",\"bookId\":" + JSONObject.quote(claim.getString("bookId")) +
                ",\"sourceSha256\":" + JSONObject.quote(claim.getString("sourceSha256")) +
                ",\"issuedAt\":" + claim.getLong("issuedAt") +
                ",\"expiresAt\":" + claim.getLong("expiresAt") + "}";
    }

    // Converts a raw 64-byte r||s ECDSA signature into a DER SEQUENCE of two INTEGERs.
    static byte[] der(byte[] compact) throws Exception {
        if (compact.length != 64)
            throw new Api.Failure("invalid_licence");
        // BigInteger(1, ...) reads each half as unsigned. toByteArray then drops leading zeros or
        // adds a 0x00 when the top bit is set, so each INTEGER is 1 to 33 bytes; an r starting
        // with 0x80 becomes 33 bytes.
        byte[] r = new BigInteger(1, Arrays.copyOfRange(compact, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(compact, 32, 64)).toByteArray();
        byte[] output = new byte[r.length + s.length + 6];
        output[0] = 0x30;
        // At most 33 + 33 + 4 = 70, so the short single-byte DER length form always fits.
        output[1] = (byte) (r.length + s.length + 4);
        output[2] = 0x02;
        output[3] = (byte) r.length;
        System.arraycopy(r, 0, output, 4, r.length);
        int cursor = 4 + r.length;
        output[cursor++] = 0x02;
        output[cursor++] = (byte) s.length;
        System.arraycopy(s, 0, output, cursor, s.length);
        return output;
    }

    /**
     * Structural checks come first: version 1, publisher owner, this device's id, issuedAt at most
     * 60 s ahead of trusted time, and a positive lifetime. Expiry is checked separately so callers
     * can tell "expired" apart from "invalid_licence". Calling now() also advances the stored
     * clock.
     */
    void verify(JSONObject licence, JSONObject publisher) throws Exception {
        JSONObject claim = licence.getJSONObject("claim");
        JSONObject identity = device();
        long now = now();
        if (claim.getInt("v") != 1 ||
                !claim.getString("owner").equals(publisher.getString("owner")) ||
                !claim.getString("deviceId").equals(identity.getString("id")) ||
                claim.getLong("issuedAt") > now + 60000 ||
                claim.getLong("expiresAt") <= claim.getLong("issuedAt"))
            throw new Api.Failure("invalid_licence");
        if (claim.getLong("expiresAt") <= now)
            throw new Api.Failure("expired");

        JSONObject publicKey = publisher.getJSONObject("publicKey");
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        // Rebuilds the publisher's P-256 public key from the unsigned JWK coordinates.
        ECPublicKeySpec spec = new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, url64(publicKey.getString("x"))), new BigInteger(1, url64(publicKey.getString("y")))),
                params.getParameterSpec(ECParameterSpec.class));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(spec));
        verifier.update(canonical(claim).getBytes(StandardCharsets.UTF_8));
        // The signature arrives as a 64-byte r||s and is converted to DER, the form that
        // SHA256withECDSA verifies.
        if (!verifier.verify(der(un64(licence.getString("signature")))))
            throw new Api.Failure("invalid_licence");
    }

    void save(String bookId, JSONObject licence, JSONObject publisher) throws Exception {
        // Verification runs before any decryption, so an invalid or expired licence never reaches
        // the key unwrap.
        verify(licence, publisher);
        JSONObject identity = device();
        PrivateKey privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(un64(identity.getString("privateKey"))));
        // SHA-256 is given explicitly for both OAEP and MGF1 so the decryption matches the
        // RSA-OAEP-256 the public JWK advertises.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] key = cipher.doFinal(un64(licence.getString("wrappedKey")));
        Cipher content = Cipher.getInstance("AES/GCM/NoPadding");
        content.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, un64(licence.getString("iv"))));
        // The claim is bound as associated data, so ciphertext placed under a different claim
        // fails the 128-bit tag check in doFinal with an exception.
        content.updateAAD(canonical(licence.getJSONObject("claim")).getBytes(StandardCharsets.UTF_8));
        JSONObject book = new JSONObject(new String(content.doFinal(un64(licence.getString("cipher"))), StandardCharsets.UTF_8));
        Arrays.fill(key, (byte) 0);

        JSONObject claim = licence.getJSONObject("claim");
        // The decrypted book, the claim and the requested id must all agree on the book id and on
        // sourceSha256.
        if (!bookId.equals(book.getString("id")) ||
                !bookId.equals(claim.getString("bookId")) ||
                !book.getString("sourceSha256").equals(claim.getString("sourceSha256")))
            throw new Api.Failure("invalid_licence");
        // Keeps claim and signature in the stored entry so read can pass it straight to verify;
        // the book is kept decrypted, and the wrapped key, IV and ciphertext are dropped.
        store.put("book:" + bookId, new JSONObject()
                .put("claim", claim)
                .put("signature", licence.getString("signature"))
                .put("book", book));
        // Appends the id only if it is not already listed, so saving a book twice leaves one
        // entry.
        JSONArray saved = saved();
        boolean present = false;
        for (int index = 0; index < saved.length(); index++)
            if (bookId.equals(saved.getString(index)))
                present = true;
        if (!present)
            saved.put(bookId);
        store.put("saved", new JSONObject().put("ids", saved));
    }

    /**
     * Returns null when nothing is stored. Otherwise it verifies again on every read, so expiry or
     * a different publisher owner or key makes a stored book fail. It returns the whole stored
     * entry, not only the book.
     */
    JSONObject read(String bookId, JSONObject publisher) throws Exception {
        JSONObject value = store.get("book:" + bookId);
        if (value == null)
            return null;
        verify(value, publisher);
        JSONObject book = value.getJSONObject("book");
        if (!bookId.equals(book.getString("id")) ||
                !book.getString("sourceSha256").equals(value.getJSONObject("claim").getString("sourceSha256")))
            throw new Api.Failure("invalid_licence");
        return value;
    }

    /**
     * Returns an empty array when no list has been stored yet.
     */
    JSONArray saved() throws Exception {
        JSONObject value = store.get("saved");
        return value == null ? new JSONArray() : value.getJSONArray("ids");
    }

    /**
     * Any failure while reading the list is reported as not saved.
     */
    boolean has(String bookId) {
        try {
            JSONArray saved = saved();
            for (int index = 0; index < saved.length(); index++)
                if (bookId.equals(saved.getString(index)))
                    return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Rebuilds the list without the id; an id that was never listed still causes the list to be
     * rewritten unchanged.
     */
    void remove(String bookId) throws Exception {
        store.remove("book:" + bookId);
        JSONArray saved = new JSONArray();
        JSONArray current = saved();
        for (int index = 0; index < current.length(); index++)
            if (!bookId.equals(current.getString(index)))
                saved.put(current.getString(index));
        store.put("saved", new JSONObject().put("ids", saved));
    }

    /**
     * Removes only books named in the list, then empties it; the device identity and clock are
     * kept.
     */
    void clearBooks() throws Exception {
        JSONArray current = saved();
        for (int index = 0; index < current.length(); index++)
            store.remove("book:" + current.getString(index));
        store.put("saved", new JSONObject().put("ids", new JSONArray()));
    }

}
