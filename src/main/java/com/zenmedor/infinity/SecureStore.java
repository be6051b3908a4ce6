/*
 * Encrypts JSON records with an AES-GCM key kept in the Android KeyStore and writes each record to
 * its own file under the no-backup files directory. The constructor must run first: it creates the
 * directory and makes the key alias once, reusing it on later runs. put encrypts with the record's
 * key string as associated data and writes a length-prefixed IV followed by the ciphertext through
 * AtomicFile. get reverses that layout. Every record method synchronizes on the instance, which
 * UsageStore also locks to make its read-modify-write steps atomic.
 */
package com.zenmedor.infinity;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Stores JSON values encrypted at rest with an Android KeyStore AES-GCM key, one file per key,
authenticating the key as associated data. */
final class SecureStore {
    private final SecretKey key;
    private final File dir;
    SecureStore(Context c) throws Exception {
        dir = new File(c.getNoBackupFilesDir(), "infinity");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("storage_error");
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The key is generated only when the alias is missing. Randomized encryption is required,
        // so callers cannot pass an IV and must read it back from the cipher.
        if (!ks.containsAlias("zenmedor.infinity.storage.v1")) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder("zenmedor.infinity.storage.v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true).build());
            kg.generateKey();
        }
        key = (SecretKey) ks.getKey("zenmedor.infinity.storage.v1", null);
    }
    private File file(String name) throws Exception {
        // Hashing gives a fixed 64-hex-character file name for any record key, whatever characters
        // or length it has.
        byte[] d = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (byte value : d) b.append(String.format("%02x", value));
        return new File(dir, b + ".bin");
    }
    synchronized void put(String name, JSONObject value) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key);
        c.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = c.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        byte[] iv = c.getIV();
        AtomicFile file = new AtomicFile(file(name));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            // write(int) keeps only the low byte, so the IV length must stay below 256; get
            // accepts only 12.
            out.write(iv.length);
            out.write(iv);
            out.write(encrypted);
            file.finishWrite(out);
        } catch (Exception e) {
            // failWrite discards the partial new file, so the previous contents of the record
            // survive a failed write.
            if (out != null) file.failWrite(out);
            throw e;
        }
    }
    synchronized JSONObject get(String name) throws Exception {
        AtomicFile file = new AtomicFile(file(name));
        // AtomicFile can recover from its .bak copy, so a record counts as present if either file
        // exists; otherwise the result is null.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return null;
        byte[] raw = file.readFully();
        int ivLength = raw[0] & 255;
        // 29 is 1 length byte + 12 IV bytes + a 16-byte (128-bit) tag, which is the size of an
        // empty plaintext.
        if (ivLength != 12 || raw.length < 29) throw new IOException("storage_error");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, raw, 1, ivLength));
        c.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        // doFinal checks the tag against the record key given as associated data, so a file copied
        // under another name fails to decrypt.
        byte[] clear = c.doFinal(raw, 1 + ivLength, raw.length - 1 - ivLength);
        return new JSONObject(new String(clear, StandardCharsets.UTF_8));
    }
    synchronized void remove(String name) throws Exception { new AtomicFile(file(name)).delete(); }
    /** Deletes every stored record. */
    synchronized void clear() {
        // This deletes every file in the directory, including AtomicFile leftovers. listFiles
        // gives null if the directory is missing.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
    }
}
