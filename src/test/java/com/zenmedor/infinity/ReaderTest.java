/*
 * Exercises the local reader for a paid account against the test server: paging two chapters, text
 * size, blocked copying, bookmarks and their upload with retry, autosave after scrolling, and
 * usage events. read() logs in, opens a book and waits for a status ending in " / 2", which these
 * tests rely on. Local progress is read straight from SecureStore under ProgressStore.key, and
 * server state from the account kept in the field. The infinity.origin system property is swapped
 * to make an upload fail and then restored.
 */
package com.zenmedor.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import server.ReaderServer;

/** The local reader, bookmarks and progress, usage events. */
public class ReaderTest extends Harness {
    /**
     * Set by read(); tests inspect its progress and events maps.
     */
    private ReaderServer.Account account;

    private void read(String title) throws Exception {
        account = paid("reader@example.org");
        launch();
        login("reader@example.org");
        click(title, "Read");
        waitFor(() -> status().endsWith(" / 2"));
    }

    /**
     * Text blocks are the children of the scroll view's single child, in order.
     */
    private List<TextView> blocks() {
        List<TextView> views = new ArrayList<>();
        android.view.ViewGroup box = (android.view.ViewGroup) Host.find(activity.getWindow().getDecorView(), ScrollView.class).getChildAt(0);
        for (int i = 0; i < box.getChildCount(); i++) views.add((TextView) box.getChildAt(i));
        return views;
    }

    @Test public void readerPagesChaptersResizesAndBlocksCopy() throws Exception {
        read("Twelve Towers");
        assertEquals("Online · 1 / 2", status());
        assertTrue(screen().contains("Twelve Towers\n1. First Tower\nFirst Tower\nThe first tower opened its eyes.\nSnow fell upwards."));
        // Previous is disabled on chapter 1, and Next on chapter 2.
        assertFalse(Harness.button(activity.getWindow().getDecorView(), "‹ Previous").isEnabled());
        click("Next ›");
        waitFor(() -> status().equals("Online · 2 / 2") && screen().contains("The second tower sang."));
        assertFalse(Harness.button(activity.getWindow().getDecorView(), "Next ›").isEnabled());
        // Choosing entry 0 in the chapter spinner jumps back to chapter 1.
        Host.find(activity.getWindow().getDecorView(), Spinner.class).setSelection(0);
        waitFor(() -> status().equals("Online · 1 / 2"));
        float size = blocks().get(1).getTextSize();
        click("A+");
        // A+ grows the text by 2 sp, that is 2 × scaledDensity pixels.
        assertEquals(size + 2 * activity.getResources().getDisplayMetrics().scaledDensity, blocks().get(1).getTextSize(), 0.01);
        TextView text = blocks().get(1);
        // With nine characters selected, copy, cut and Ctrl+C are all consumed, yet, as the last
        // check shows, nothing reaches the clipboard.
        Selection.setSelection((Spannable) text.getText(), 0, 9);
        assertTrue(text.onTextContextMenuItem(android.R.id.copy));
        assertTrue(text.onTextContextMenuItem(android.R.id.cut));
        assertTrue(text.onKeyShortcut(KeyEvent.KEYCODE_C, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON)));
        // The accessibility copy action is both refused and left out of the offered actions.
        assertFalse(text.performAccessibilityAction(AccessibilityNodeInfo.ACTION_COPY, null));
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        text.onInitializeAccessibilityNodeInfo(info);
        assertFalse(info.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_COPY));
        assertFalse(((ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    private JSONObject local(String id) throws Exception {
        return new SecureStore(RuntimeEnvironment.getApplication()).get(ProgressStore.key(account.owner, id));
    }

    @Test public void bookmarksSaveHighlightUploadRetryAndResume() throws Exception {
        read("Twelve Towers");
        later(600);
        String origin = System.getProperty("infinity.origin");
        // With this origin the upload fails, so the saved bookmark must stay pending locally.
        System.setProperty("infinity.origin", "http://127.0.0.1:9");
        click("Save phrase");
        assertEquals("Phrase saved", status());
        // The saved phrase is highlighted by one background span at the start of the first block.
        assertTrue(((Spanned) blocks().get(0).getText()).getSpans(0, 1, BackgroundColorSpan.class).length == 1);
        Thread.sleep(300);
        waitFor(() -> true);
        assertTrue(local("era-1").getBoolean("pending"));
        System.setProperty("infinity.origin", origin);
        // With the origin restored, moving 15,000 ms on lets the retry reach the server, after
        // which the local record stops being pending.
        later(15_000);
        waitFor(() -> account.progress.containsKey("era-1") && !local("era-1").optBoolean("pending", true));
        assertEquals("First Tower", account.progress.get("era-1").getJSONObject("bookmark").getString("quote"));
        click("Next ›");
        waitFor(() -> status().endsWith("2 / 2"));
        later(600);
        TextView text = blocks().get(1);
        Selection.setSelection((Spannable) text.getText(), 4, 10);
        // Menu item 701 saves the current selection as the bookmark; characters 4 to 10 of this
        // block give "second", as the wait below shows.
        text.getCustomSelectionActionModeCallback().onActionItemClicked(new Mode(), new org.robolectric.fakes.RoboMenuItem(701));
        waitFor(() -> account.progress.get("era-1").getJSONObject("bookmark").getString("quote").equals("second"));
        click("‹ Previous");
        waitFor(() -> status().endsWith("1 / 2"));
        // Resume returns to chapter 2, where the bookmark is, and that block holds one highlight.
        click("Resume");
        waitFor(() -> status().endsWith("2 / 2"));
        assertEquals(1, ((Spanned) blocks().get(1).getText()).getSpans(0, 20, BackgroundColorSpan.class).length);
        // Another install (no local progress) opens where the server's bookmark is.
        activity.onBackPressed();
        new SecureStore(RuntimeEnvironment.getApplication()).remove(ProgressStore.key(account.owner, "era-1"));
        click("Twelve Towers", "Read");
        waitFor(() -> status().endsWith("2 / 2"));
    }

    /** Scrolls the chapter as a finger would; the scroll view tells its listener. */
    private void scrollTo(int y) {
        ScrollView scroll = Host.find(activity.getWindow().getDecorView(), ScrollView.class);
        // Clamped to the content height, so Integer.MAX_VALUE scrolls to the very end.
        scroll.scrollTo(0, Math.min(y, scroll.getChildAt(0).getHeight()));
    }

    @Test public void autosaveFollowsScrollingAfterAPause() throws Exception {
        read("Twelve Towers");
        later(600);
        scrollTo(40);
        later(500);
        // 500 ms after scrolling nothing is stored yet; after another 500 ms an automatic record
        // with manual false exists and is then uploaded.
        assertEquals(null, local("era-1"));
        later(500);
        assertFalse(local("era-1").getBoolean("manual"));
        waitFor(() -> account.progress.containsKey("era-1"));
    }

    @Test public void usageEventsOpenAndFinishAreUploadedAndRejectedOnesDropped() throws Exception {
        String owner = Host.reader.account("reader@example.org").owner;
        UsageStore usage = new UsageStore(new SecureStore(RuntimeEnvironment.getApplication()));
        // Queued before login for a book named as withdrawn; the server rejects it, so it is
        // dropped from the queue without ever being recorded.
        usage.add(owner, new JSONObject().put("session", "old").put("kind", "open").put("bookId", "withdrawn"));
        read("Twelve Towers");
        // Server event ids take the form session:kind, so the suffix picks the kind.
        waitFor(() -> account.events.keySet().stream().anyMatch(id -> id.endsWith(":open")));
        click("Next ›");
        waitFor(() -> status().endsWith("2 / 2"));
        later(600);
        scrollTo(Integer.MAX_VALUE);
        waitFor(() -> account.events.keySet().stream().anyMatch(id -> id.endsWith(":finish")));
        JSONObject finish = account.events.values().stream().filter(e -> e.optString("kind").equals("finish")).findFirst().get();
        // Finishing the second chapter reports chapter 1, so chapters count from zero here, with
        // lastBlock 2.
        assertEquals(1, finish.getInt("chapter"));
        assertEquals(2, finish.getInt("lastBlock"));
        waitFor(() -> usage.pending(owner).length() == 0);
        assertFalse(account.events.containsKey("old:open"));
    }

    /** The selection menu's mode, as the system would hand it over. */
    private static final class Mode extends android.view.ActionMode {
        @Override public void setTitle(CharSequence title) {}
        @Override public void setTitle(int resId) {}
        @Override public void setSubtitle(CharSequence subtitle) {}
        @Override public void setSubtitle(int resId) {}
        @Override public void setCustomView(android.view.View view) {}
        @Override public void invalidate() {}
        @Override public void finish() {}
        @Override public android.view.Menu getMenu() { return null; }
        @Override public CharSequence getTitle() { return null; }
        @Override public CharSequence getSubtitle() { return null; }
        @Override public android.view.View getCustomView() { return null; }
        @Override public android.view.MenuInflater getMenuInflater() { return null; }
    }
}
