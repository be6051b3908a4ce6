/*
 * Exercises the library list: tab contents and order, search, the language and saga pickers,
 * per-owner favourites and synopses. Each test reads the rendered screen text.
 */
package com.zenmedor.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Tabs, search, pickers, favourites, synopses. */
public class LibraryTest extends Harness {
    /**
     * Each part is searched from the end of the previous match. So "A","B" passes on "A…B" and
     * fails on "B…A".
     */
    private void assertInOrder(String... parts) {
        String text = screen();
        int at = 0;
        for (String part : parts) {
            int next = text.indexOf(part, at);
            if (next < 0) throw new AssertionError("missing or out of order: " + part + "\n" + text);
            at = next + part.length();
        }
    }

    /**
     * The saved list is seeded before launch. Then the test checks catalog order, that New leaves
     * out the upcoming "Thirteenth Tower", that an empty My list shows a single placeholder row,
     * and that Saved shows one book.
     */
    @Test public void tabsShowCatalogNewsFavouritesAndSavedBooks() throws Exception {
        new SecureStore(RuntimeEnvironment.getApplication()).put("saved", new JSONObject().put("ids", new JSONArray().put("seed-en")));
        launch();
        assertInOrder("The Age of the Twelve", "Twelve keepers, one broken sky.", "Twelve Towers", "Thirteenth Tower", "Spring 2027",
                "The Guardian's Seed", "Start here", "The Lantern Seed", "A Semente Lanterna", "The Beginning of the End",
                "Story", "The Last Harvest", "Endings", "Ending A: Light", "A · Main ending", "Ending B: Shade", "Omnibus",
                "The whole story in one volume.", "All the Shadows");
        click("New");
        assertInOrder("All the Shadows", "Ending B: Shade", "Ending A: Light", "The Last Harvest", "Twelve Towers", "A Semente Lanterna", "The Lantern Seed");
        assertFalse(screen().contains("Thirteenth Tower"));
        click("My list");
        assertEquals(1, rows());
        assertTrue(screen().contains("Nothing here yet"));
        click("Saved");
        assertEquals(2, rows());
        assertInOrder("The Lantern Seed", "Remove");
    }

    @Test public void searchMatchesTitleSagaOrAuthorIgnoringCase() throws Exception {
        launch();
        EditText search = Host.find(activity.getWindow().getDecorView(), EditText.class);
        search.setText("TOWER");
        // Upper-case "TOWER" still finds both tower books, so the match ignores case.
        assertEquals(3, rows());
        assertInOrder("Twelve Towers", "Thirteenth Tower");
        search.setText("rui sol");
        assertEquals(3, rows());
        // A query that matches no title must still list these books, and must drop "Twelve
        // Towers".
        search.setText("Início do");
        assertInOrder("The Last Harvest", "Ending A: Light", "Ending B: Shade", "All the Shadows");
        assertFalse(screen().contains("Twelve Towers"));
    }

    @Test public void languageAndSagaPickersFilterTheList() throws Exception {
        launch();
        click("Language");
        // Index 2 of these items is the Portuguese filter used next.
        assertEquals("[All, English, Português de Portugal]", java.util.Arrays.toString(org.robolectric.Shadows.shadowOf(dialog()).getItems()));
        item(2);
        assertEquals(2, rows());
        assertTrue(screen().contains("A Semente Lanterna"));
        // The picker button now shows the current choice; clicking it reopens the picker, and item
        // 0 resets it to All.
        click("Português de Portugal");
        item(0);
        click("All");
        item(1);
        assertEquals(3, rows());
        assertInOrder("The Age of the Twelve", "Twelve Towers", "Thirteenth Tower");
    }

    @Test public void favouriteToggleIsStoredPerOwner() throws Exception {
        launch();
        click("Twelve Towers", "♡");
        click("My list");
        assertInOrder("Twelve Towers", "♥");
        // A recreated activity must still show the favourite, so it is stored rather than held in
        // memory.
        controller.recreate();
        activity = controller.get();
        waitFor(() -> rows() > 0);
        click("My list");
        assertEquals(2, rows());
        assertInOrder("Twelve Towers", "♥");
        // After logging in as another owner, the list is empty and the heart is hollow again.
        login("fan@example.org");
        click("My list");
        assertTrue(screen().contains("Nothing here yet"));
        click("Catalog");
        assertInOrder("Twelve Towers", "♡");
    }

    @Test public void synopsisShowsLocalTextThenFetchedTextUpcomingTextOrOffline() throws Exception {
        launch();
        click("⚙");
        item(0);
        // Item 0 opens the language list, and item 2 switches the interface so that the button
        // reads "Sinopse".
        item(2);
        click("The Lantern Seed", "Sinopse");
        assertEquals("A gardener finds a seed that glows.", message(dialog()));
        // The local English text shows first, and the fetched Portuguese text then replaces it in
        // the same dialog.
        waitFor(() -> message(dialog()).equals("Uma jardineira encontra uma semente que brilha."));
        click("Thirteenth Tower", "Sinopse");
        assertEquals("A tower that should not exist.", message(dialog()));
        controller.pause().stop().destroy();
        // A stored catalog with a bare book and no network leaves the synopsis nothing to show but
        // "Offline".
        new SecureStore(RuntimeEnvironment.getApplication()).put("catalog", new JSONObject().put("books",
                new JSONArray().put(new JSONObject().put("id", "bare").put("title", "Bare").put("saga", "S"))));
        Host.network(false);
        launch();
        click("Bare", "Sinopse");
        assertEquals("Offline", message(dialog()));
    }
}
