/*
 * Talks JSON to the reader server. call sends a GET (no body) or a POST of the JSON body to the
 * origin, with a bearer token when one is given, and returns the JSON answer. A non-2xx answer
 * becomes a Failure carrying the server's "error" code, "login_required" for a bare 401, or
 * "unavailable". The origin is the setting infinity.origin (a Java system property).
 */
package com.zenmedor.infinity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Api {
    static final class Failure extends Exception {
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    static String origin() {
        return System.getProperty("infinity.origin", "https://reader.example");
    }

    static String url(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject call(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin() + path).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty())
                connection.setRequestProperty("Authorization", "Bearer " + token);
            int status;
            boolean ok;
            String text;
            try {
                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = connection.getResponseCode();
                ok = status >= 200 && status < 300;
                text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            } catch (IOException e) {
                // A server that cannot be reached, or an answer cut short.
                throw new Failure("unavailable");
            }
            if (ok)
                return new JSONObject(text);
            JSONObject error = null;
            try {
                error = new JSONObject(text);
            } catch (Exception ignored) {
            }
            String code = error == null ? "" : error.optString("error");
            throw new Failure(!code.isEmpty() ? code : status == 401 ? "login_required" : "unavailable");
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null)
            return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
