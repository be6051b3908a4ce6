/*
 * Checks the start screen and how Api maps HTTP outcomes to failure codes. The first test launches
 * logged out, logs in, then goes offline to show that synopses from the public catalog remain on
 * the account catalog. The second calls Api.call directly: first against the test server, then
 * against a bare HttpServer that answers 401 or 500 by path, then against that server once
 * stopped.
 */
package com.zenmedor.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import host.Host;

import java.net.InetSocketAddress;

import org.junit.Test;

/** The start, and how Api turns the server's answers into failures. */
public class StartTest extends Harness {
    @Test public void startShowsCatalogThenAccountCatalogKeepingVerifiedSynopses() throws Exception {
        launch();
        assertTrue(screen().contains("The Lantern Seed\nAna Rocha · English"));
        assertTrue(screen().contains("Thirteenth Tower"));
        login("reader@example.org");
        assertTrue(screen().contains("Twelve Towers"));
        // The account catalog carries no synopses; the verified public ones stay, even offline.
        Host.network(false);
        click("Twelve Towers", "Synopsis");
        assertEquals("The towers wake one by one.", message(dialog()));
    }

    @Test public void apiTurnsAnswersIntoFailureCodes() throws Exception {
        // On the test server, asking for offline data without login gives login_required, and an
        // unknown book gives book_unavailable.
        assertEquals("login_required", code("/api/infinity-offline"));
        assertEquals("book_unavailable", code("/api/infinity-catalog?book=nothing"));
        // Port 0 picks a free port; the handler sends 401 for /401 and 500 for any other path,
        // with no body (-1).
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> { exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/401") ? 401 : 500, -1); exchange.close(); });
        bare.start();
        System.setProperty("infinity.origin", "http://127.0.0.1:" + bare.getAddress().getPort());
        assertEquals("login_required", code("/401"));
        assertEquals("unavailable", code("/500"));
        bare.stop(0);
        // Once the server is stopped the connection fails, and that too maps to unavailable.
        assertEquals("unavailable", code("/down"));
    }

    /**
     * Reduces a call to "answered", a failure code, or another exception's text.
     */
    private static String code(String path) {
        try {
            Api.call(path, null, "");
            return "answered";
        } catch (Api.Failure e) {
            return e.code;
        } catch (Exception e) {
            return e.toString();
        }
    }
}
