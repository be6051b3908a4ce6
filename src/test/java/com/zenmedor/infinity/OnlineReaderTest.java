/*
 * Exercises the embedded web reader through the harness and Robolectric's WebView shadow.
 * Navigation is tested by calling the reader's WebViewClient.shouldOverrideUrlLoading with
 * hand-built requests. There, false means the WebView loads the URL and true means the app took it
 * over. Checkout links are handed to another activity as an intent instead. The tests also cover
 * reloading on resume, closing back to the catalog, load errors, and the session cookie set after
 * login from a link.
 */
package com.zenmedor.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import host.Host;

import java.util.Map;

import org.junit.Test;

/** The online reader: its cookie session, what it may load, checkout and failure. */
public class OnlineReaderTest extends Harness {
    /**
     * Returns null once the reader has closed, which the tests assert after navigating away.
     */
    private OnlineReader reader() { return Host.find(activity.getWindow().getDecorView(), OnlineReader.class); }

    /**
     * String.valueOf turns a missing cookie into "null", so the regex and contains checks still
     * run.
     */
    private String cookie() { return String.valueOf(CookieManager.getInstance().getCookie("https://reader.example")); }

    private boolean go(String url, boolean mainFrame) {
        WebViewClient client = shadowOf(reader()).getWebViewClient();
        return client.shouldOverrideUrlLoading(reader(), request(url, mainFrame));
    }

    /**
     * A minimal GET request with a gesture and no headers; only the URL and the main-frame flag
     * vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    private void open(String title) throws Exception {
        click(title, "Read");
        // Opening happens after the click returns, so the test waits until the reader exists and
        // has loaded a URL.
        waitFor(() -> reader() != null && shadowOf(reader()).getLastLoadedUrl() != null);
    }

    @Test public void loggedOutReaderLoadsWithoutSessionKeepsToItsPathAndHandsOutCheckout() throws Exception {
        launch();
        open("Twelve Towers");
        assertEquals("https://reader.example/infinity-app/ler?id=era-1&ui=en-US", shadowOf(reader()).getLastLoadedUrl());
        // 43 base64url characters encode 32 bytes; no such session token may be set while logged
        // out.
        assertFalse(cookie().matches(".*infinity-native-reader=[A-Za-z0-9_-]{43}.*"));
        // The reader's own path loads in the main frame but is overridden in a subframe.
        assertFalse(go("https://reader.example/infinity-app/ler?id=end-a", true));
        assertTrue(go("https://reader.example/infinity-app/ler?id=end-a", false));
        // A change of scheme, port or host is overridden, and the null below shows none of them
        // was sent out.
        assertTrue(go("http://reader.example/infinity-app/ler", true));
        assertTrue(go("https://reader.example:8443/infinity-app/ler", true));
        assertTrue(go("https://elsewhere.example/infinity-app/ler", true));
        assertNull(nextStarted());
        // Checkout on the reader's origin and on the outside checkout host are both overridden and
        // started as intents carrying that URL.
        assertTrue(go("https://reader.example/checkout", true));
        assertEquals("https://reader.example/checkout", nextStarted().getData().toString());
        assertTrue(go("https://checkout.shopify.com/pay", true));
        assertEquals("https://checkout.shopify.com/pay", nextStarted().getData().toString());
        // After checkout is handed out, one pause and resume reloads the page once; a second cycle
        // adds no reload.
        controller.pause().resume();
        assertEquals(1, shadowOf(reader()).getReloadInvocations());
        controller.pause().resume();
        assertEquals(1, shadowOf(reader()).getReloadInvocations());
        // Going to the app root closes the reader and returns to the catalog.
        assertTrue(go("https://reader.example/infinity-app/", true));
        assertNull(reader());
        assertTrue(screen().contains("Twelve Towers"));
        open("Twelve Towers");
        // A main-frame load error closes the reader and shows the unavailable dialog.
        shadowOf(reader()).getWebViewClient().onReceivedError(reader(), request("https://reader.example/infinity-app/ler", true), null);
        assertNull(reader());
        assertEquals("Something went wrong\n\nUNAVAILABLE", message(dialog()));
    }

    @Test public void readerAskingForLoginReopensWithSessionCookieAfterLogin() throws Exception {
        launch();
        open("Ending A: Light");
        // The #login fragment closes the reader so the app can ask for login.
        assertTrue(go("https://reader.example/infinity-app/#login", true));
        assertNull(reader());
        String link = answerLogin("online@example.org");
        // Online reading is enabled on the server account before the login link arrives as a new
        // VIEW intent.
        Host.reader.account("online@example.org").onlineReading = true;
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        waitFor(() -> reader() != null && shadowOf(reader()).getLastLoadedUrl() != null);
        assertEquals("https://reader.example/infinity-app/ler?id=end-a&ui=en-US", shadowOf(reader()).getLastLoadedUrl());
        String session = Host.reader.readerSessions.keySet().iterator().next();
        // The __Host- prefix makes the browser accept the cookie only when it is secure, host-only
        // and set on path /.
        assertTrue(cookie().contains("__Host-infinity-native-reader=" + session));
    }
}
