/*
 * Checks the three static rules in UpdatePolicy against fixed inputs. path takes a package name
 * and a download path, release checks a whole release description, and signers compares two signer
 * sets. Each case changes one argument from a passing baseline, so a failing assertion points at a
 * single rule.
 */
package com.zenmedor.updates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

/** The rules every update must pass before it is downloaded or installed. */
public class UpdatePolicyTest {
    /**
     * SHA has the form of a SHA-256 digest in hex: 64 lowercase characters.
     */
    private static final String APP = "com.zenmedor.infinity", SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String PATH = "/downloads/infinity/Ardent_Infinity_0.1.16.apk";

    @Test public void pathMustBeThisAppsRelativeApkWithTwoToFourVersionParts() {
        assertTrue(UpdatePolicy.path(APP, PATH));
        // As these cases show, the folder and file prefix follow the package's last part, so
        // universe maps to /downloads/universe/Ardent_Universe_ and infinity's paths are refused
        // for it.
        assertTrue(UpdatePolicy.path("com.zenmedor.universe", "/downloads/universe/Ardent_Universe_1.2.apk"));
        assertFalse(UpdatePolicy.path(APP, "/downloads/universe/Ardent_Universe_1.2.apk"));
        assertFalse(UpdatePolicy.path(APP, "/downloads/infinity/Ardent_Infinity_1.apk"));
        assertFalse(UpdatePolicy.path(APP, "/downloads/infinity/Ardent_Infinity_1.2.3.4.5.apk"));
        // A dot-dot segment is refused even though it resolves back to the same folder.
        assertFalse(UpdatePolicy.path(APP, "/downloads/infinity/../infinity/Ardent_Infinity_1.2.apk"));
        // Absolute URLs, scheme-relative ones, query strings and fragments are all refused, so
        // only a bare relative path passes.
        assertFalse(UpdatePolicy.path(APP, "https://evil.example" + PATH));
        assertFalse(UpdatePolicy.path(APP, "//evil.example" + PATH));
        assertFalse(UpdatePolicy.path(APP, PATH + "?x=1"));
        assertFalse(UpdatePolicy.path(APP, PATH + "#x"));
        assertFalse(UpdatePolicy.path("com.other.app", PATH));
    }

    @Test public void releaseNeedsSameAppNewerVersionFittingSdkSizeAndChecksum() {
        assertTrue(UpdatePolicy.release(APP, APP, 115, 116, 35, 26, 1, SHA, PATH));
        assertFalse(UpdatePolicy.release(APP, "com.zenmedor.universe", 115, 116, 35, 26, 1, SHA, PATH));
        assertFalse(UpdatePolicy.release(APP, APP, 116, 116, 35, 26, 1, SHA, PATH));
        // 2147483648 is one more than Integer.MAX_VALUE, so a version code beyond the int range is
        // refused even though it is newer.
        assertFalse(UpdatePolicy.release(APP, APP, 115, 2147483648L, 35, 26, 1, SHA, PATH));
        assertFalse(UpdatePolicy.release(APP, APP, 115, 116, 35, 25, 1, SHA, PATH));
        assertFalse(UpdatePolicy.release(APP, APP, 115, 116, 30, 31, 1, SHA, PATH));
        assertFalse(UpdatePolicy.release(APP, APP, 115, 116, 35, 26, 0, SHA, PATH));
        // 64L << 20 is 67,108,864 bytes, which passes, while one byte more fails, as does a size
        // of 0.
        assertTrue(UpdatePolicy.release(APP, APP, 115, 116, 35, 26, 64L << 20, SHA, PATH));
        assertFalse(UpdatePolicy.release(APP, APP, 115, 116, 35, 26, (64L << 20) + 1, SHA, PATH));
        assertFalse(UpdatePolicy.release(APP, APP, 115, 116, 35, 26, 1, SHA.toUpperCase(), PATH));
        assertFalse(UpdatePolicy.release(APP, APP, 115, 116, 35, 26, 1, null, PATH));
        // release also applies the path rule: x.apk does not follow the app's file name pattern.
        assertFalse(UpdatePolicy.release(APP, APP, 115, 116, 35, 26, 1, SHA, "/downloads/infinity/x.apk"));
    }

    /**
     * Only equal, non-empty sets pass: a release with an extra signer fails, and empty or null
     * sets fail even when both sides are alike.
     */
    @Test public void signersMustMatchExactlyAndNeverBeEmpty() {
        Set<String> one = Collections.singleton("aa");
        assertTrue(UpdatePolicy.signers(one, Collections.singleton("aa")));
        assertFalse(UpdatePolicy.signers(one, Set.of("aa", "bb")));
        assertFalse(UpdatePolicy.signers(one, Collections.emptySet()));
        assertFalse(UpdatePolicy.signers(Collections.emptySet(), Collections.emptySet()));
        assertFalse(UpdatePolicy.signers(null, null));
    }
}
