/*
 * Static checks that accept update metadata only when every field fits. release combines the
 * scalar limits with the path check.
 */
package com.zenmedor.updates;

import java.net.URI;
import java.util.Set;

/** Validates update metadata: application identity, download path, strictly increasing versions,
device compatibility, size and checksum shape. */
public final class UpdatePolicy {
    public static final String ORIGIN = "https://app-updates.example";

    public static String kind(String app) {
        if (app.equals("com.zenmedor.infinity")) return "infinity";
        if (app.equals("com.zenmedor.universe")) return "universe";
        throw new IllegalArgumentException("app");
    }

    public static boolean path(String app, String path) {
        try {
            URI uri = new URI(path);
            String prefix = "/downloads/" + kind(app) + "/Ardent_" +
                (app.endsWith(".infinity") ? "Infinity" : "Universe") + "_";
            // "/downloads/infinity/Ardent_Infinity_1.2.3.apk" passes. A path with ".." fails the
            // normalize comparison, and "…_1.apk" fails because it needs two to four numeric
            // parts.
            return !uri.isAbsolute() && uri.getRawAuthority() == null && uri.getRawQuery() == null &&
                uri.getRawFragment() == null && path.equals(uri.normalize().toString()) &&
                path.startsWith(prefix) && path.substring(prefix.length())
                    .matches("[0-9]+(?:\\.[0-9]+){1,3}\\.apk");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean release(String app, String expected, long installed, long candidate,
            int sdk, int minimum, long size, String sha256, String path) {
        // The candidate version must exceed the installed one and fit in an int. The minimum SDK
        // must be between 26 and the device SDK, the size at most 64 MiB, and the checksum 64
        // lowercase hex digits.
        return app.equals(expected) && candidate > installed && candidate <= Integer.MAX_VALUE &&
            minimum >= 26 && minimum <= sdk && size > 0 && size <= 64L * 1024L * 1024L &&
            sha256 != null && sha256.matches("[a-f0-9]{64}") && path(app, path);
    }

    public static boolean signers(Set<String> expected, Set<String> actual) {
        // Requires exact set equality; an empty or null expected set always fails.
        return expected != null && !expected.isEmpty() && expected.equals(actual);
    }
}
