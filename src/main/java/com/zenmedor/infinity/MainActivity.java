/*
 * Hosts the whole reading app in one activity that builds every screen in code: a filterable
 * library list, a local chapter reader, an embedded online reader, settings, login and device
 * dialogs. A cached catalog is shown first, and then `refresh` and `refreshDescriptions` replace
 * it from the server through `applyCatalog`, which keeps verified synopses and account fields.
 * Each kind of background work runs on its own executor and posts results back with
 * `runOnUiThread`. The `generation` counter is captured before each job, and a result is dropped
 * if the counter has changed since. Reading positions go through `ProgressStore` and usage events
 * through `UsageStore`; both are queued locally and flushed to the server with 15-second retries
 * until acknowledged.
 */
package com.zenmedor.infinity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmedor.updates.AppUpdater;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All fields are read and written on the UI thread, except the snapshots that background lambdas
 * capture. Every screen change rebuilds the view tree with `frame()`, so a view reference held
 * from an earlier screen is detached after the next rebuild.
 */
public final class MainActivity extends Activity {
   /**
    * Packed ARGB colours for the window background, card panels, accent text, body text and
    * secondary text.
    */
   private static final int BG = 0xff080d15, PANEL = 0xff121d2c, GOLD = 0xffd2ae65, TEXT = 0xfff4efe4, MUTED = 0xffa6b3c2;
   /**
    * Each kind of job has its own executor, so a slow download does not hold up a catalog refresh,
    * a chapter fetch or a progress sync. The single-thread executors also run their own jobs
    * strictly in submission order. `metadataWork` has two threads, so a synopsis fetch and a
    * catalog write can overlap.
    */
   private final ExecutorService work = Executors.newSingleThreadExecutor(), downloads = Executors.newSingleThreadExecutor(), metadataWork = Executors.newFixedThreadPool(2), readerWork = Executors.newSingleThreadExecutor(), syncWork = Executors.newSingleThreadExecutor(), deviceWork = Executors.newSingleThreadExecutor(), usageWork = Executors.newSingleThreadExecutor();
   private SecureStore store; private Offline offline; private Strings strings; private ProgressStore progress;
   /**
    * `onlineReaderRequest` is a counter. Only the newest online-reader open may finish, and the
    * back button also bumps it to cancel a pending open. `SAVE_PHRASE_ITEM` is the menu item id
    * of the "save phrase" action that replaces the normal text-selection menu.
    */
   private LinearLayout root, body; private ScrollView scroll; private EditText search; private TextView status; private OnlineReader onlineReader; private int onlineReaderRequest; private ListView libraryList; private static final int SAVE_PHRASE_ITEM = 701; private ActionMode selectionMode; private LinearLayout readerBlocks;
   /**
    * One usage session records at most one "open" and one "finish" event. `usageNeedsSession` is
    * set on pause while reading, so the next resume starts a fresh session. `usageActive` is false
    * between pause and resume and blocks event tracking. `usageSyncing` lets only one upload run
    * at a time.
    */
   private UsageStore usage; private String usageSession = ""; private boolean usageOpened = false, usageFinished = false, usageNeedsSession = false, usageActive = true; private final AtomicBoolean usageSyncing = new AtomicBoolean();
   /**
    * Book id remembered when the online reader asks for login. It is opened once the login
    * exchange succeeds, then cleared.
    */
   private String pendingReaderBook = "";
   /**
    * `currentRow` is a locally stored book entry that carries `book`, `claim` and `signature`.
    * `currentBook` is its `book` object with all chapters. `currentPage` is the chapter being
    * shown, either built from `currentBook` or fetched from the server. `savedMark` is the latest
    * bookmark, used for highlighting and scroll restore.
    */
   private JSONObject catalog = new JSONObject(), currentBook, currentRow, currentPage, savedMark;
   private JSONArray books = new JSONArray(), favorites = new JSONArray();
   /**
    * Main-thread handler shared by the autosave debounce, chunked block appending, the
    * post-restore delay and the 15-second retries of progress and usage uploads.
    */
   private final Handler readingHandler = new Handler(Looper.getMainLooper());
   private final AtomicBoolean progressSyncing = new AtomicBoolean();
   /**
    * `restoring` is true while the reader jumps to a saved position and for 500 ms afterwards.
    * During that time automatic saves are skipped, so the jump is not recorded as a new position.
    */
   private boolean restoring = false, metadataLoading = false;
   /**
    * An empty `token` means logged out. `owner` is the account id from the catalog and forms part
    * of the keys for progress and favorites. `tab` is one of "catalog", "news", "list" or "saved".
    * `language` and `saga` are filters, and empty means no filter.
    */
   private String token = "", owner = "", tab = "catalog", query = "", language = "", saga = "", currentId = "";
   /**
    * `font` is in sp and is clamped to 16–34 by `resize`. `resumeOffset` is a fraction from 0 to 1
    * of the resume block's height. `generation` only ever increases, on logout, which invalidates
    * every background result already in flight.
    */
   private int chapter = 0, font = 20, resumeBlock = 0, generation = 0; private double resumeOffset = 0;
   /**
    * `reading` is true only while the local reader is shown. `syncing` blocks overlapping
    * refreshes. `authenticating` blocks refreshes and app updates during the login exchange.
    * `lastSync` is the wall-clock time the last refresh finished, used for the 60-second refresh
    * rule in `onResume`.
    */
   private boolean reading = false, syncing = false, authenticating = false; private long lastSync = 0;
   /**
    * Ids of books stored on the device, rebuilt from `offline.saved()` whenever the catalog is
    * applied, so card rendering does not read storage.
    */
   private final Set<String> saved = new HashSet<>();
   /**
    * Debounced autosave. The scroll listener reposts it, so it runs 900 ms after scrolling stops.
    * The guard repeats the checks because the reader may have closed in the meantime.
    */
   private final Runnable autoSave = () -> { if (reading && !restoring) savePosition(false); };
   /**
    * Kept as one instance so `removeCallbacks` can cancel an earlier retry before a new one is
    * posted, leaving at most one usage retry queued.
    */
   private final Runnable usageRetry = this::flushUsage;

   /**
    * Setup order matters. The stores must exist before the saved token and cached catalog are
    * read, and the cached catalog is applied before the first `showLibrary`, so the list appears
    * without network access.
    */
   @Override public void onCreate(Bundle state) {
      super.onCreate(state);
      // FLAG_SECURE stops the window content from appearing in screenshots, screen recordings and
      // the recent-apps preview.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
      try {
         // `Strings` receives the saved language, which may be null. The language it actually
         // settles on is written back, so later launches get the same choice.
         strings = new Strings(this, getPreferences(MODE_PRIVATE).getString("language", null));
         getPreferences(MODE_PRIVATE).edit().putString("language", strings.language).apply();
         store = new SecureStore(this); progress = new ProgressStore(store); usage = new UsageStore(store); offline = new Offline(store); font = getPreferences(MODE_PRIVATE).getInt("font", 20);
         JSONObject auth = store.get("auth"); if (auth != null) token = auth.optString("token");
         JSONObject cached = store.get("catalog"); if (cached != null) applyCatalog(cached);
         showLibrary();
         // A login callback intent starts the token exchange, and that exchange triggers its own
         // refresh. The normal refresh runs only when the intent was not such a callback.
         // Descriptions are force-loaded when the cached catalog has no "upcoming" list yet.
         if (!handleIntent(getIntent())) {
            refresh();
            refreshDescriptions(!catalog.has("upcoming"));
         }
      } catch (Exception e) {
         // Fallback screen if any setup step throws. `strings` may still be null here if its
         // constructor was the step that failed, so the localized error line is added only when it
         // exists.
         TextView error = new TextView(this); error.setPadding(32, 64, 32, 32); error.setText("Zenmedor Infinity" + (strings == null ? "" : "\n" + t("error"))); setContentView(error);
      }
   }

   /**
    * A login callback can reach an activity that is already running. `setIntent` keeps
    * `getIntent()` pointing at the newest intent before it is handled.
    */
   @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleIntent(intent); }
   /**
    * The updater's callback answers true only when no reader is open and no login is in progress.
    * A reader that was paused gets a new usage session and "open" event. A refresh runs if the
    * last one finished more than 60 s ago. It is skipped while one is running: on a fresh launch
    * `onCreate` has already set `syncing`, so this refresh is usually skipped.
    */
   @Override protected void onResume() { super.onResume(); AppUpdater.resume(this, () -> !reading && !authenticating && onlineReader == null); if (onlineReader!=null) onlineReader.resumeReader(); usageActive = true; if (reading && (usageNeedsSession || !usageOpened)) { newUsageSession(); trackUsage("open"); checkUsageEnd(); } flushUsage(); if (store != null) { flushProgress(); if (!syncing && System.currentTimeMillis() - lastSync > 60000) refresh(); } }
   /**
    * The position is saved before `super.onPause()`, while the scroll view still reports the
    * on-screen offset. `usageNeedsSession` records whether reading was interrupted.
    */
   @Override protected void onPause() { AppUpdater.pause(this); if (onlineReader!=null) onlineReader.onPause(); usageActive = false; usageNeedsSession = reading; if (reading) savePosition(false); super.onPause(); }
   @Override protected void onDestroy() { if (onlineReader!=null) onlineReader.close(); super.onDestroy(); }
   /**
    * The counter is bumped first, so an online-reader open still in flight is discarded and cannot
    * replace the screen being returned to. Leaving the local reader saves the position, then
    * clears `reading` and `currentId` before the library is rebuilt.
    */
   @Override public void onBackPressed() { onlineReaderRequest++; if (onlineReader!=null) closeOnlineReader(); else if (reading) { savePosition(false); reading = false; currentId = ""; showLibrary(); } else super.onBackPressed(); }

   /**
    * Converts dp to pixels and rounds. Example: 16 dp at density 2.0 gives 32 px.
    */
   private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
   private String t(String key) { return strings.t(key); }
   private TextView label(String text, int size, int color) { TextView v = new TextView(this); v.setText(text); v.setTextSize(size); v.setTextColor(color); v.setPadding(0, dp(6), 0, dp(6)); return v; }
   /**
    * Same styling as `label`, but it uses `ReadingTextView` for the chapter blocks.
    */
   private TextView readerLabel(String text, int size, int color) { TextView v = new ReadingTextView(this); v.setText(text); v.setTextSize(size); v.setTextColor(color); v.setPadding(0, dp(6), 0, dp(6)); return v; }
   private GradientDrawable panel() { GradientDrawable d = new GradientDrawable(); d.setColor(PANEL); d.setCornerRadius(dp(16)); d.setStroke(dp(1), 0xff2c3c50); return d; }
   private Button button(String text, Runnable action) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextColor(TEXT); b.setTextSize(14); b.setBackgroundTintList(ColorStateList.valueOf(0xff253247)); b.setOnClickListener(v -> action.run()); return b; }
   /**
    * Each view gets width 0 and weight 1, so the row is split into equal columns. Three buttons
    * each take a third of the width.
    */
   private void line(LinearLayout target, View... views) { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); for (View v : views) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.setMargins(dp(2), dp(3), dp(2), dp(3)); row.addView(v, p); } target.addView(row); }

   /**
    * Replaces the whole content view with a header, a status line and an empty `body`. Callers
    * then fill `body`. `status` is recreated here, so `notifyText` always writes to the newest
    * screen.
    */
   private void frame() {
      root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); root.setFitsSystemWindows(true); root.setPadding(dp(16), dp(8), dp(16), 0);
      LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
      ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.infinity); header.addView(logo, new LinearLayout.LayoutParams(dp(44), dp(44)));
      TextView title = label(" ZENMEDOR INFINITY", 18, GOLD); title.setTypeface(null, Typeface.BOLD); header.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));
      header.addView(button("⚙", this::settings)); root.addView(header);
      status = label(t(network() ? "online" : "offline"), 12, MUTED); root.addView(status);
      body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
   }

   /**
    * True only when the active network reports the internet capability. It does not check whether
    * the connection has been validated.
    */
   private boolean network() { ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); Network net = manager.getActiveNetwork(); NetworkCapabilities caps = net == null ? null : manager.getNetworkCapabilities(net); return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); }

   /**
    * Background unit of work for `executeTask`. Anything it throws is passed to `fail` on the UI
    * thread.
    */
   interface Task { Object run() throws Exception; }
   /**
    * Turns any failure into user feedback. `login_required` drops the token and the stored auth
    * and opens the login dialog instead of an alert. Any other code picks a message key:
    * "device_limit" gives deviceLimit plus a button to open the device list, and any exception
    * that is not an `Api.Failure` counts as "unavailable" and shows the generic error text.
    */
   private void fail(Exception e) {
      // Reset first, so that a failed login exchange no longer blocks refreshes or app updates.
      authenticating = false;
      String code = e instanceof Api.Failure ? ((Api.Failure) e).code : "unavailable";
      if ("login_required".equals(code)) {
         token = "";
         try { store.remove("auth"); } catch (Exception ignored) {}
         login(); return;
      }
      String key = code.equals("device_limit") ? "deviceLimit" : code.equals("book_limit") ? "bookLimit" : Arrays.asList("expired", "access_expired", "clock_error", "device_revoked").contains(code) ? "expired" : "error";
      // The raw code is appended in upper case only if it is 1–60 characters of lowercase letters,
      // digits or underscores; otherwise "DEVICE_ERROR" is shown. Example: "book_limit" becomes
      // "BOOK_LIMIT".
      String message = t(key) + "\n\n" + (code.matches("[a-z0-9_]{1,60}") ? code : "device_error").toUpperCase(Locale.ROOT);
      notifyText(message);
      AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null);
      if (code.equals("device_limit")) dialog.setNeutralButton(t("devices"), (a, b) -> showDevices());
      dialog.show();
   }
   private void notifyText(String text) { if (status != null) status.setText(text); }
   /**
    * General jobs share `work` with `refresh`, so they run one after another, never in parallel
    * with a refresh.
    */
   private void task(Task background, Consumer<Object> foreground) {
      executeTask(work, background, foreground);
   }

   private void readerTask(Task background, Consumer<Object> foreground) {
      executeTask(readerWork, background, foreground);
   }

   /**
    * `generationAtStart` is a snapshot of `generation`. Both the success and the error path are
    * delivered only if no logout happened in between and the activity is not finishing.
    */
   private void executeTask(ExecutorService executor, Task background, Consumer<Object> foreground) {
      int generationAtStart = generation;
      executor.execute(() -> {
         try {
            Object result = background.run();
               runOnUiThread(() -> {
                  if (generationAtStart == generation && !isFinishing()) foreground.accept(result);
               });
         } catch (Exception ex) { runOnUiThread(() -> { if (generationAtStart == generation && !isFinishing()) fail(ex); }); }
      });
   }

   // Preserve locally verified synopses when replacing the catalog.
   private void applyCatalog(JSONObject next) throws Exception {
      // Indexes the previous books by id. A new entry takes the old description, badge, section
      // and flag only when the old one was verified and the new one is not. So an authenticated
      // refresh without verified text keeps the synopses loaded earlier by `refreshDescriptions`.
      JSONArray oldBooks = books;
      JSONArray nextBooks = next.optJSONArray("books"); if (nextBooks == null) nextBooks = new JSONArray();
      Map<String, JSONObject> old = new HashMap<>();
      for (int i=0;i<oldBooks.length();i++) { JSONObject item = oldBooks.optJSONObject(i); if (item != null) old.put(item.optString("id"), item); }
      for (int i=0;i<nextBooks.length();i++) {
         JSONObject target = nextBooks.getJSONObject(i);
         JSONObject previous = old.get(target.optString("id"));
         if (previous == null || !previous.optBoolean("synopsisVerified") || target.optBoolean("synopsisVerified")) continue;
         for (String field : new String[] {"description", "badge", "section", "synopsisVerified"}) if (previous.has(field)) target.put(field, previous.get(field));
      }
      // The same rule applies to top-level fields the new response may lack: each one is copied
      // from the current catalog only when `next` has no value for it. `next` is modified in
      // place.
      if (!next.has("_metadataAt") && catalog.has("_metadataAt")) next.put("_metadataAt", catalog.get("_metadataAt"));
      if (!next.has("upcoming") && catalog.has("upcoming")) next.put("upcoming", catalog.get("upcoming"));
      if (!next.has("collectionLabels") && catalog.has("collectionLabels")) next.put("collectionLabels", catalog.get("collectionLabels"));
      if (!next.has("eraSynopsis") && catalog.has("eraSynopsis")) next.put("eraSynopsis", catalog.get("eraSynopsis"));
      if (!next.has("languages") && catalog.has("languages")) next.put("languages", catalog.get("languages"));
      if (!next.has("editionLanguages") && catalog.has("editionLanguages")) next.put("editionLanguages", catalog.get("editionLanguages"));
      // `owner` keeps its old value when the response carries none. Favorites are stored per
      // owner, so switching accounts switches lists, and a missing or malformed entry becomes an
      // empty list.
      catalog = next; books = nextBooks; owner = next.optString("owner", owner); JSONObject fav = store.get("favorites:" + owner);
      favorites = fav == null ? new JSONArray() : fav.optJSONArray("ids"); if (favorites == null) favorites = new JSONArray();
      // Rebuilds the saved set from storage, because a refresh may have removed offline books.
      saved.clear(); JSONArray offlineBooks = offline.saved(); for (int i=0;i<offlineBooks.length();i++) saved.add(offlineBooks.optString(i));
   }

   private void refresh() {
      // Public catalog when logged out, account endpoint when logged in. `current` holds the auth
      // token, and `generationAtStart` is the generation snapshot checked after the network call.
      if (syncing || authenticating || !network()) return; syncing = true; String current = token; int generationAtStart = generation;
      work.execute(() -> {
         try {
            JSONObject next = Api.call(current.isEmpty() ? "/api/infinity-catalog?ui=" + Api.url(strings.language) : "/api/infinity-offline", null, current);
            if (generationAtStart != generation) return;
            // Access counts as revoked when the response has a null grant or lists this device as
            // revoked.
            boolean revoked = !current.isEmpty() && (next.isNull("grant") || revoked(next));
            boolean accountChanged = !current.isEmpty() && !catalog.optString("owner").isEmpty() && !catalog.optString("owner").equals(next.optString("owner"));
            // The public catalog carries no account data, so owner, key, grant, devices and the
            // online-reading flag are copied from the previous catalog.
            if (current.isEmpty()) for (String field : new String[] {"owner", "publicKey", "grant", "devices", "onlineReading"}) if (catalog.has(field)) next.put(field, catalog.get(field));
            if (!current.isEmpty()) {
               String previousOwner = catalog.optString("owner");
               // Stored books are wiped when the account differs from the previous owner or access
               // was revoked. The offline clock is set from server time first. Then any stored
               // book not in the authorized list is removed; for example, stored [a, b] with
               // authorized [a] removes b.
               if (!previousOwner.isEmpty() && !previousOwner.equals(next.getString("owner"))) offline.clearBooks();
               offline.setClock(next.getLong("serverTime")); if (revoked) offline.clearBooks();
               Set<String> valid = new HashSet<>(); JSONArray authorized = next.getJSONArray("books"); for (int i=0;i<authorized.length();i++) valid.add(authorized.getJSONObject(i).getString("id"));
               JSONArray local = offline.saved(); for (int i=0;i<local.length();i++) if (!valid.contains(local.getString(i))) offline.remove(local.getString(i));
               store.put("catalog", next);
            }
            runOnUiThread(() -> {
               if (generationAtStart != generation) return; syncing = false; lastSync = System.currentTimeMillis();
               // The merged catalog is written to storage off the UI thread. If access was revoked
               // or the account changed, the open book is dropped and the library is shown. After
               // that, the refresh triggers renewal of expiring downloads, a progress upload and a
               // throttled description refresh.
               try { applyCatalog(next); JSONObject applied = new JSONObject(catalog.toString()); metadataWork.execute(() -> { try { store.put("catalog", applied); } catch (Exception ignored) {} }); if (revoked || accountChanged) { reading = false; currentBook = null; currentRow = null; currentPage = null; currentId = ""; } if (!reading) showLibrary(); else notifyText(t(network() ? "online" : "offline")); renewOffline(); flushProgress(); refreshDescriptions(false); } catch (Exception e) { fail(e); }
            });
         } catch (Exception e) {
            runOnUiThread(() -> {
               if (generationAtStart != generation) return; syncing = false; lastSync = System.currentTimeMillis();
               // On `login_required` the token and stored auth are cleared, but no dialog opens;
               // only the status line asks the user to log in.
               if (e instanceof Api.Failure && ((Api.Failure)e).code.equals("login_required")) { token=""; try { store.remove("auth"); } catch (Exception ignored) {} notifyText(t("login")); if (!reading) showLibrary(); } else notifyText(t(network() ? "error" : "offline"));
            });
         }
      });
   }

   /**
    * Matches this device's id against the response's device list. A missing list counts as not
    * revoked.
    */
   private boolean revoked(JSONObject data) throws Exception {
      JSONArray devices = data.optJSONArray("devices"); if (devices == null) return false;
      String id = offline.device().getString("id");
      for (int i=0;i<devices.length();i++) { JSONObject item = devices.getJSONObject(i); if (item.optString("id").equals(id) && item.optBoolean("revoked")) return true; }
      return false;
   }

   /**
    * Linear scan comparing entries as strings. Used for the favorites and the release queue.
    */
   private boolean contains(JSONArray values, String id) { for (int i=0;i<values.length();i++) if (id.equals(values.optString(i))) return true; return false; }
   /**
    * Does nothing while the online reader is showing, because that view owns the screen. Otherwise
    * it ends local reading and redraws the whole library from the current filter fields.
    */
   private void showLibrary() {
      if (onlineReader != null) return;
      reading = false; frame(); notifyText(t(network() ? "online" : "offline") + " · 0.1.15");
      body.addView(button("↻ " + AppUpdater.label(this), () -> AppUpdater.menu(this)));
      if (token.isEmpty()) body.addView(button(t("login"), this::login));
      JSONObject grant = catalog.optJSONObject("grant");
      // Fills the {b}, {d} and {n} placeholders of the translated limits text with the grant's
      // book, device and day counts.
      if (grant != null) body.addView(label(t("limits").replace("{b}", grant.optString("books")).replace("{d}", grant.optString("devices")).replace("{n}", grant.optString("days")), 12, MUTED));
      HorizontalScrollView tabs = new HorizontalScrollView(this); LinearLayout tabRow = new LinearLayout(this);
      // Each tab button stores its tab and rebuilds the screen. The active tab is drawn in the
      // accent colour.
      for (String item : new String[] {"catalog", "news", "list", "saved"}) { Button b = button(t(item), () -> { tab = item; showLibrary(); }); if (tab.equals(item)) b.setTextColor(GOLD); tabRow.addView(b); }
      tabs.addView(tabRow); body.addView(tabs);
      if (!token.isEmpty() && tab.equals("saved")) body.addView(button(t("devices"), this::showDevices));
      // The text is set before the listener is attached, so restoring the query does not trigger
      // an extra render.
      search = new EditText(this); search.setSingleLine(true); search.setTextColor(TEXT); search.setHintTextColor(MUTED); search.setHint(t("search")); search.setText(query); body.addView(search);
      line(body, button(language.isEmpty() ? t("language") : editionName(language), this::bookLanguagePicker), button(saga.isEmpty() ? t("all") : collectionLabel(saga), this::sagaPicker));
      libraryList = new ListView(this); libraryList.setDivider(null); libraryList.setCacheColorHint(BG); libraryList.setFastScrollEnabled(true); body.addView(libraryList, new LinearLayout.LayoutParams(-1, 0, 1)); renderBooks(libraryList);
      // Each keystroke updates `query` and re-filters into the same list, keeping the scroll
      // position.
      search.addTextChangedListener(new TextWatcher() { public void afterTextChanged(Editable s) {} public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { query = s.toString(); renderBooks(libraryList); } });
   }

   /**
    * Picks the badge from `workId`. Three ids get a letter plus a guide label, one gets the
    * omnibus label, and every other work gets an empty string, which hides the badge.
    */
   private String badge(JSONObject book) {
      String id = book.optString("workId");
      if (id.equals("final-a")) return "A · " + strings.guide("primary");
      if (id.equals("final-b")) return "B · " + strings.guide("alternative");
      if (id.equals("final-c")) return "C · " + strings.guide("alternative");
      return id.equals("sombras") ? strings.guide("omnibus") : "";
   }

   /**
    * Uses the catalog's display name for a collection id, or the id itself if no label exists.
    */
   private String collectionLabel(String id) { JSONObject names = catalog.optJSONObject("collectionLabels"); return names == null ? id : names.optString(id, id); }
   /**
    * Books first, then the "upcoming" entries. Only the catalog tab uses this list, so upcoming
    * titles appear nowhere else.
    */
   private JSONArray catalogEntries() {
      JSONArray upcoming = catalog.optJSONArray("upcoming"), entries = new JSONArray();
      for (int i=0;i<books.length();i++) entries.put(books.optJSONObject(i));
      if (upcoming != null) for (int i=0;i<upcoming.length();i++) entries.put(upcoming.optJSONObject(i));
      return entries;
   }

   /**
    * Filters, sorts and groups the entries, then installs a new adapter. A book is kept only if it
    * matches the edition language, the saga, the search text (case-insensitive over title, saga
    * and author) and the tab rule: stored books for "saved", favorites for "list".
    */
   private void renderBooks(ListView list) {
      ArrayList<JSONObject> visible = new ArrayList<>(); ArrayList<JSONObject> rows = new ArrayList<>();
      JSONArray source = tab.equals("catalog") ? catalogEntries() : books;
      for (int i=0;i<source.length();i++) {
         JSONObject b = source.optJSONObject(i); if (b == null) continue;
         String id = b.optString("id"), bookLang = b.optString("language"); if ((!language.isEmpty() && !editionMatches(bookLang)) || (!saga.isEmpty() && !saga.equals(b.optString("saga")))) continue;
         String haystack = (b.optString("title") + " " + b.optString("saga") + " " + b.optString("author")).toLowerCase(Locale.ROOT);
         if (!query.isEmpty() && !haystack.contains(query.toLowerCase(Locale.ROOT))) continue;
         if (tab.equals("saved") && !saved.contains(id)) continue;
         if (tab.equals("list") && !contains(favorites, id)) continue;
         visible.add(b);
      }
      // News keeps the 12 entries with the highest `addedAt` strings. Example: 15 matches become
      // the top 12 in descending string order.
      if (tab.equals("news")) { visible.sort((a,b) -> b.optString("addedAt").compareTo(a.optString("addedAt"))); while (visible.size() > 12) visible.remove(visible.size()-1); }
      // Catalog order is by saga name, then `order`. A missing order becomes 999 and sorts after
      // numbered entries.
      if (tab.equals("catalog")) visible.sort(Comparator.comparing((JSONObject b) -> b.optString("saga")).thenComparingInt(b -> b.optInt("order", 999)));
      try {
         // A heading row is inserted whenever the saga changes, with a guide note for two named
         // sagas and the catalog's era synopsis for a third. One saga also gets subheadings when
         // `section` changes. An empty result gets a single "empty" heading.
         String currentSaga = ""; String currentSection = ""; for (JSONObject book : visible) { String bookSaga = book.optString("saga"), section = book.optString("section", "story"); if (!bookSaga.equals(currentSaga)) { currentSaga = bookSaga; currentSection = ""; String note = bookSaga.equals("A Semente do Guardião") ? strings.guide("seedNote") : bookSaga.equals("O Início do Fim") ? strings.guide("endingNote") : bookSaga.equals("A Era dos Doze Zenmedor") ? catalog.optString("eraSynopsis") : ""; rows.add(new JSONObject().put("_heading", collectionLabel(bookSaga)).put("_note", note)); } if (bookSaga.equals("O Início do Fim") && !section.equals(currentSection)) { currentSection = section; rows.add(new JSONObject().put("_heading", strings.guide(section.equals("omnibus") ? "omnibus" : section.equals("endings") ? "endings" : "story")).put("_note", section.equals("omnibus") ? strings.guide("omnibusNote") : "")); } rows.add(book); } if (rows.isEmpty()) rows.add(new JSONObject().put("_heading", t("empty"))); } catch (Exception ignored) {}
      // Reads the first visible row and its pixel offset before the adapter is replaced, then
      // restores them below, so re-rendering after a favorite or a keystroke does not jump to the
      // top.
      int first = list.getFirstVisiblePosition(); View top = list.getChildAt(0); int offset = top == null ? 0 : top.getTop();
      list.setAdapter(new BaseAdapter() {
         @Override public int getCount() { return rows.size(); } @Override public Object getItem(int i) { return rows.get(i); } @Override public long getItemId(int i) { return i; }
         // Heading rows carry `_heading` and are disabled, so they cannot be clicked.
         @Override public boolean isEnabled(int i) { return !rows.get(i).has("_heading"); }
         @Override public View getView(int i, View v, ViewGroup parent) {
            // Builds a fresh card on every call instead of reusing `v`.
            JSONObject b = rows.get(i); LinearLayout card = new LinearLayout(MainActivity.this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(12), dp(10), dp(12), dp(14));
            if (b.has("_heading")) { card.addView(label(b.optString("_heading"), 20, GOLD)); if (!b.optString("_note").isEmpty()) card.addView(label(b.optString("_note"), 14, MUTED)); return card; }
            String id = b.optString("id"); card.setBackground(panel());
            TextView title = label(b.optString("title"), 19, TEXT); title.setTypeface(null, Typeface.BOLD); card.addView(title);
            card.addView(label(b.optString("author") + " · " + editionName(b.optString("language")) + (badge(b).isEmpty() ? "" : " · " + badge(b)), 12, MUTED));
            String releaseDate = b.optString("releaseLabel");
            // An entry with a release label is an upcoming title. It gets only the date and a
            // synopsis button, with no read, favorite or download actions.
            if (!releaseDate.isEmpty()) {
               card.addView(label(releaseDate, 14, GOLD));
               card.addView(button(t("synopsis"), () -> showSynopsis(b)));
               return card;
            }
            // The favorite toggle rebuilds the id list without this book and appends it again only
            // if it was absent. It stores the list under the owner's key and re-renders.
            line(card, button(t("read"), () -> open(id)), button(contains(favorites, id) ? "♥" : "♡", () -> { try { JSONArray next = new JSONArray(); boolean has = contains(favorites, id); for (int j=0;j<favorites.length();j++) if (!id.equals(favorites.optString(j))) next.put(favorites.optString(j)); if (!has) next.put(id); favorites = next; store.put("favorites:" + owner, new JSONObject().put("ids", favorites)); renderBooks(list); } catch (Exception e) { fail(e); } }), button(t("synopsis"), () -> showSynopsis(b)));
            // The download/remove button appears when the catalog has no online-reading flag, or
            // when the book is already stored, so a stored copy can always be removed.
            if (!catalog.optBoolean("onlineReading") || saved.contains(id)) card.addView(button(saved.contains(id) ? t("remove") : t("download"), () -> { if (saved.contains(id)) remove(id); else download(id, false); }));
            return card;
         }
      });
      list.setSelectionFromTop(first, offset);
   }

   /**
    * Normalizes a language value using the part before "|". "pt-BR" in any case stays "pt-BR".
    * Other en or pt variants shrink to two letters, and anything else is returned unchanged.
    * Examples: "EN-us" gives "en", "pt-PT" gives "pt", "fr-CA" stays "fr-CA".
    */
   private String editionCode(String value) { String code = value.split("[|]")[0]; return code.equalsIgnoreCase("pt-BR") ? "pt-BR" : code.toLowerCase(Locale.ROOT).matches("(?:en|pt)(?:-.*)?") ? code.substring(0, 2).toLowerCase(Locale.ROOT) : code; }
   /**
    * Compares normalized codes ignoring case, so "pt-PT" and "pt" match but "pt" and "pt-BR" do
    * not.
    */
   private boolean editionMatches(String value) { return editionCode(value).equalsIgnoreCase(editionCode(language)); }
   /**
    * Options come from the server's language list, or from the built-in edition list when the
    * server sent none, plus every book's language. The TreeSet removes duplicates and sorts the
    * codes.
    */
   private void bookLanguagePicker() { TreeSet<String> values = new TreeSet<>(); JSONArray remote = catalog.optJSONArray("languages"); if (remote != null) for (int i=0;i<remote.length();i++) values.add(editionCode(remote.optString(i))); else for (int i=0;i<strings.editionLanguages.length();i++) values.add(editionCode(strings.editionLanguages.optJSONObject(i).optString("code"))); for (int i=0;i<books.length();i++) values.add(editionCode(books.optJSONObject(i).optString("language"))); filterPicker(values, true); }
   /**
    * The two Portuguese variants have fixed names. Otherwise the first matching entry in the
    * built-in and then the catalog edition lists is used, skipping names that only repeat the
    * code. If none fits, the locale's name in its own language is used.
    */
   private String editionName(String value) { String code = editionCode(value); if (code.equals("pt")) return "Português de Portugal"; if (code.equals("pt-BR")) return "Português do Brasil"; for (JSONArray rows : new JSONArray[] { strings.editionLanguages, catalog.optJSONArray("editionLanguages") }) { if (rows != null) for (int i=0;i<rows.length();i++) { JSONObject item = rows.optJSONObject(i); if (item != null && code.equals(editionCode(item.optString("code")))) { String name = item.optString("name"); if (!name.isEmpty() && !name.equalsIgnoreCase(item.optString("code"))) return name; } } } return Locale.forLanguageTag(code).getDisplayName(Locale.forLanguageTag(code)); }
   /**
    * Lists the distinct saga values of books and upcoming entries, sorted.
    */
   private void sagaPicker() { TreeSet<String> values = new TreeSet<>(); JSONArray source = catalogEntries(); for (int i=0;i<source.length();i++) values.add(source.optJSONObject(i).optString("saga")); filterPicker(values, false); }
   /**
    * Slot 0 is the empty string, shown as "all", and picking it clears the filter. The other slots
    * map one-to-one onto the sorted values.
    */
   private void filterPicker(Set<String> values, boolean isLanguage) {
      ArrayList<String> choices = new ArrayList<>(); choices.add(""); choices.addAll(values); String[] labels = new String[choices.size()]; for (int i=0;i<labels.length;i++) labels[i] = i == 0 ? t("all") : isLanguage ? editionName(choices.get(i)) : collectionLabel(choices.get(i));
      new AlertDialog.Builder(this).setItems(labels, (d, which) -> { if (isLanguage) language = choices.get(which); else saga = choices.get(which); showLibrary(); }).show();
   }

   /**
    * Menu positions 0–4 map to language, refresh, privacy page, devices and logout. The branches
    * below depend on that order.
    */
   private void settings() {
      String[] menu = {t("language"), t("refresh"), t("privacy"),t("devices"), t("logout")};
      new AlertDialog.Builder(this).setTitle(t("settings")).setItems(menu, (d, which) -> {
         AlertDialog.Builder next;
         // Lists the supported UI languages in their own names. Switching saves the reading
         // position first, because `showLibrary` ends reading, then stores the choice and rebuilds
         // the strings.
         if (which == 0) { String[] codes = strings.codes(); String[] labels = new String[codes.length]; for (int i=0;i<codes.length;i++) labels[i] = Locale.forLanguageTag(codes[i]).getDisplayName(Locale.forLanguageTag(codes[i])); next = new AlertDialog.Builder(this).setTitle(t("language")).setItems(labels, (a,b) -> { try { if (reading) savePosition(false); getPreferences(MODE_PRIVATE).edit().putString("language", codes[b]).apply(); strings = new Strings(this, codes[b]); showLibrary(); } catch (Exception e) { fail(e); } }); }
         else if (which == 1) { refresh(); refreshDescriptions(true); return; }
         else if (which == 2) { external("https://reader.example/privacidade?lang=" + Api.url(strings.language)); return; }
         else if (which == 3) { showDevices(); return; }
         else next = new AlertDialog.Builder(this).setMessage(t("logout") + "?").setNegativeButton(t("cancel"), null).setPositiveButton(t("logout"), (a,b) -> logout());
         // Only the language and logout branches reach this point; the others return after acting
         // directly.
         next.show();
      }).show();
   }

   /**
    * Opens a browsable VIEW intent. A missing handler goes to `fail`.
    */
   private void external(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (Exception e) { fail(e); } }
   /**
    * Login happens in the browser. Without a network, only the status line changes.
    */
   private void login() { if (!network()) { notifyText(t("offline")); return; } EditText email = new EditText(this); email.setSingleLine(true); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); email.setHint(t("email"));
      new AlertDialog.Builder(this).setTitle(t("login")).setView(email).setNegativeButton(t("cancel"), null).setPositiveButton(t("login"), (d,b) -> {
         // An invalid address keeps the dialog's action from starting and shows the email hint in
         // the status line.
         String address = email.getText().toString().trim(); if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) { notifyText(t("email")); return; }
         // Draws a random 32-byte verifier and sends only its SHA-256 challenge, both
         // base64url-encoded. The verifier is stored locally for 10 minutes (600000 ms) and later
         // sent with the ticket in `handleIntent`.
         try { byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); String verifier = Offline.b64url(bytes); String challenge = Offline.b64url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))); store.put("pending-login", new JSONObject().put("verifier", verifier).put("expiresAt", System.currentTimeMillis() + 600000L)); external("https://reader.example/api/infinity/native-login?challenge=" + challenge + "&email=" + Api.url(address) + "&lang=" + Api.url(strings.language)); } catch (Exception e) { fail(e); }
      }).show(); }

   /**
    * Handles only the login callback scheme and host; any other intent returns false, so normal
    * startup proceeds. Once a callback is recognized it returns true even on error, which
    * suppresses the startup refresh.
    */
   private boolean handleIntent(Intent intent) {
      Uri data = intent == null ? null : intent.getData();
      if (data == null || !"zenmedor-infinity".equals(data.getScheme()) || !"login".equals(data.getHost())) return false;
      // The activity's intent is replaced with a plain one, so a recreated activity does not
      // replay the ticket.
      setIntent(new Intent(this, MainActivity.class)); String ticket = data.getQueryParameter("ticket");
      // The ticket must be exactly 43 characters of the base64url alphabet, the length of 32
      // unpadded bytes.
      if (ticket == null || !ticket.matches("[A-Za-z0-9_-]{43}")) { notifyText(t("error")); return true; }
      // The exchange needs an unexpired stored verifier, and a missing or old one raises
      // `login_required`, which reopens login. The returned token must have the same 43-character
      // shape. It is stored before the verifier is deleted.
      authenticating = true; notifyText(t("loading")); task(() -> { JSONObject pending = store.get("pending-login"); if (pending == null || pending.getLong("expiresAt") < System.currentTimeMillis()) throw new Api.Failure("login_required"); String value = Api.call("/api/infinity/native-login/exchange", new JSONObject().put("ticket", ticket).put("verifier", pending.getString("verifier")), null).getString("token"); if (!value.matches("[A-Za-z0-9_-]{43}")) throw new Api.Failure("unavailable"); store.put("auth", new JSONObject().put("token", value)); store.remove("pending-login"); return value; }, value -> {
         // `syncing` is cleared because a refresh may have been skipped or left pending during
         // login. A book waiting on login is then opened in the online reader.
         token = (String) value; authenticating = false; syncing = false; refresh();
         String wanted = pendingReaderBook; pendingReaderBook = ""; if (!wanted.isEmpty()) openOnlineReader(wanted);
      }); return true;
   }

   /**
    * `generation` is bumped before anything else, so every pending callback from the old session
    * is dropped. In-memory account state is cleared at once; storage is cleared in the background.
    */
   private void logout() { String current = token; generation++; token = ""; reading = false; currentId = ""; catalog = new JSONObject(); books = new JSONArray(); favorites = new JSONArray(); owner = "";
      // Server logout is best-effort. Storage is then wiped except for queued usage events and the
      // device identity, which are written back so this install keeps its device id. The callback
      // refreshes into the public catalog.
      task(() -> { JSONObject device = offline.device(); String id = device.getString("id"); try { if (!current.isEmpty()) Api.call("/api/infinity-offline", new JSONObject().put("action", "logout").put("deviceId", id), current); } catch (Exception ignored) {} JSONObject pendingUsage = store.get("usage-events"); store.clear(); if (pendingUsage != null) store.put("usage-events", pendingUsage); store.put("device", device); return null; }, value -> { syncing = false; showLibrary(); refresh(); }); }

   /**
    * Returns the catalog entry with this id, or a new empty object when none matches, never null.
    */
   private JSONObject metadata(String id) {
      for (int i=0;i<books.length();i++) { JSONObject b = books.optJSONObject(i); if (b != null && id.equals(b.optString("id"))) return b; }
      return new JSONObject();
   }

   /**
    * The field is cleared before closing, because `showLibrary` does nothing while `onlineReader`
    * is set.
    */
   private void closeOnlineReader() { OnlineReader old = onlineReader; onlineReader = null; if (old != null) old.close(); showLibrary(); }
   /**
    * Fetches the reader status with the current token, or uses an empty object when logged out.
    * The result is dropped if a newer open or a back press changed the request number, or if the
    * token changed.
    */
   private void openOnlineReader(String id) {
      int request = ++onlineReaderRequest; String current = token; notifyText(t("loading"));
      readerTask(() -> current.isEmpty() ? new JSONObject() : Api.call("/api/infinity-offline", new JSONObject().put("action", "online-reader"), current), value -> {
         if (request != onlineReaderRequest || !current.equals(token)) return;
         JSONObject status = (JSONObject) value; if (onlineReader != null) onlineReader.close();
         // The callbacks cover closing, a login request (remembering the book so it reopens after
         // login), opening links in the browser and failure (shown as "unavailable").
         onlineReader = new OnlineReader(this, this::closeOnlineReader, () -> { pendingReaderBook = id; closeOnlineReader(); login(); }, this::external, () -> { closeOnlineReader(); fail(new Api.Failure("unavailable")); });
         FrameLayout frame = new FrameLayout(this); frame.setFitsSystemWindows(true); frame.addView(onlineReader, new FrameLayout.LayoutParams(-1, -1)); setContentView(frame); onlineReader.open(id, strings.language, status);
      });
   }

   /**
    * The online reader is used when there is a network and either the catalog enables online
    * reading or nobody is logged in. Otherwise a stored copy is tried first. A failed local read
    * is rethrown only when offline; with a network it falls through to fetching from the server.
    */
   private void open(String id) {
     if (network() && (catalog.optBoolean("onlineReading") || token.isEmpty())) { openOnlineReader(id); return; }
     notifyText(t("loading")); String current = token;
     readerTask(() -> {
        try { JSONObject local = offline.read(id, catalog); if (local != null) return local; } catch (Exception e) { if (!network()) throw e; }
        if (current.isEmpty()) throw new Api.Failure("login_required");
        // Starts the server fetch at the chapter of the locally saved bookmark, or at chapter 0.
        JSONObject local = store.get("progress:" + owner + ":" + id); JSONObject mark = local == null ? null : local.optJSONObject("bookmark"); int chapter = mark == null ? 0 : Math.max(0, mark.optInt("chapter"));
        JSONObject page;
        try { page = Api.call("/api/infinity-offline?book=" + Api.url(id) + "&chapter=" + chapter, null, current); }
        catch (Api.Failure e) { if (e.code.equals("access_expired") && network() && Api.call("/api/infinity-offline", null, current).optBoolean("onlineReading")) return new JSONObject().put("onlineReading", true); if (chapter == 0 || !e.code.equals("book_unavailable")) throw e; page = Api.call("/api/infinity-offline?book=" + Api.url(id) + "&chapter=0", null, current); }
        return new JSONObject().put("online", true).put("page", page);
     }, value -> {
        try {
           JSONObject result = (JSONObject) value;
           if (result.optBoolean("onlineReading")) { refresh(); openOnlineReader(id); return; }
           // A result with `book` is a stored copy; anything else is a server page. A bookmark
           // from the server replaces local progress only when it is for the same source hash and
           // newer than the local `at`. The chapter is restored only when the hash matches. A
           // chapter beyond the end resets to chapter 0, block 0: a mark at chapter 7 in a
           // 5-chapter book opens chapter 0.
           currentId = id; currentRow = result.has("book") ? result : null; currentBook = currentRow == null ? null : result.getJSONObject("book"); currentPage = currentRow == null ? result.getJSONObject("page") : null; JSONObject local = store.get("progress:" + owner + ":" + id); if (local != null && local.optBoolean("pending")) progress.save(owner, id, local); JSONObject marked = currentPage == null ? null : currentPage.optJSONObject("bookmark"); String sha = (currentBook != null ? currentBook : currentPage).getString("sourceSha256"); if (marked != null && sha.equals(marked.optString("sourceSha256")) && (local == null || parseTime(marked.optString("updatedAt")) > local.optLong("at"))) { local = new JSONObject().put("bookmark", marked).put("at", parseTime(marked.optString("updatedAt"))).put("pending", false); store.put("progress:" + owner + ":" + id, local); } JSONObject mark = local == null ? null : local.optJSONObject("bookmark"); chapter = mark != null && sha.equals(mark.optString("sourceSha256")) ? Math.max(0, mark.optInt("chapter")) : 0; savedMark = mark; resumeBlock = mark == null ? 0 : mark.optInt("block"); resumeOffset = local == null ? 0 : local.optDouble("offset", 0); int total = (currentBook != null ? currentBook.getJSONArray("chapters") : currentPage.getJSONArray("contents")).length(); if (chapter >= total) { chapter = 0; resumeBlock = 0; } newUsageSession();
           reading = true; loadChapter(chapter); flushProgress();
        } catch (Exception e) { fail(e); }
     });
   }
   /**
    * Parses an ISO-8601 instant. Unparseable text gives 0, which is older than any local entry.
    */
   private long parseTime(String value) { try { return Instant.parse(value).toEpochMilli(); } catch (Exception e) { return 0; } }

   /**
    * For a stored book, `offline.verify` runs on every chapter change before a page is built from
    * `currentBook` with the chapter titles as contents. If that fails while online, the stored
    * copy is dropped and the chapter is fetched; offline, the error is shown.
    */
   private void loadChapter(int index) {
      if (currentBook != null) {
         try {
            offline.verify(currentRow, catalog);
            currentPage = new JSONObject().put("id", currentId).put("title", currentBook.getString("title")).put("author", currentBook.getString("author")).put("language", currentBook.optString("language")).put("sourceSha256", currentBook.getString("sourceSha256")).put("index", index).put("chapter", currentBook.getJSONArray("chapters").getJSONObject(index));
            JSONArray names = new JSONArray(); for (int i=0;i<currentBook.getJSONArray("chapters").length();i++) names.put(currentBook.getJSONArray("chapters").getJSONObject(i).getString("title"));
            currentPage.put("contents", names); chapter = index; showReader();
         } catch (Exception e) { if (network()) { currentBook = null; currentRow = null; fetchChapter(index); } else fail(e); }
         return;
      }
      // A server page is reused only if it already holds the requested chapter.
      if (currentPage != null && currentPage.optInt("index", -1) == index) { chapter = index; showReader(); } else fetchChapter(index);
   }

   /**
    * The fetched page is dropped if the reader was closed or another book opened meanwhile.
    */
   private void fetchChapter(int index) { String id = currentId, current = token; notifyText(t("loading")); readerTask(() -> Api.call("/api/infinity-offline?book=" + Api.url(id) + "&chapter=" + index, null, current), value -> { if (!reading || !currentId.equals(id)) return; currentPage = (JSONObject) value; chapter = index; showReader(); }); }

   /**
    * Builds the reader: navigation, chapter chooser and text blocks, then restores the scroll. The
    * first `trackUsage("open")` per session records the opening, and later calls are ignored.
    */
   private void showReader() {
      if (!reading || currentPage == null) return; trackUsage("open"); frame(); line(body, button("‹ " + t("catalog"), () -> onBackPressed()), button("A−", () -> resize(-2)), button("A+", () -> resize(2))); body.addView(label(currentPage.optString("title"), 22, GOLD));
      try {
         JSONArray contents = currentPage.getJSONArray("contents"); Spinner chooser = new Spinner(this); String[] titles = new String[contents.length()]; for (int i=0;i<titles.length;i++) titles[i] = (i+1) + ". " + contents.getString(i); chooser.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, titles));
         chooser.setSelection(chapter); body.addView(chooser);
         // `setSelection` also fires this listener, but then `i` equals `chapter`, so only a real
         // change saves the position and loads the new chapter from its top.
         chooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> p, View v, int i, long id) { if (v instanceof TextView) ((TextView) v).setTextColor(TEXT); if (i != chapter) { savePosition(false); resumeBlock = 0; resumeOffset = 0; loadChapter(i); } } public void onNothingSelected(AdapterView<?> p) {} });
         scroll = new ScrollView(this);
         readerBlocks = new LinearLayout(this);
         readerBlocks.setOrientation(LinearLayout.VERTICAL); scroll.addView(readerBlocks); JSONArray blocks = currentPage.getJSONObject("chapter").getJSONArray("blocks");
         // Builds enough blocks up front to reach the resume point. With resumeBlock 100 and 300
         // blocks, 120 are built now; with resumeBlock 0, 40 are. The rest are appended in
         // batches.
         int first = Math.min(blocks.length(), Math.max(40, resumeBlock + 20));
         for (int i=0;i<first;i++) {
            final int blockIndex = i; JSONObject block = blocks.getJSONObject(i); String kind = block.optString("type"); TextView view = readerLabel(block.optString("text"), kind.startsWith("h") ? font + 4 : font, TEXT);
            view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE); view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE); view.setLineSpacing(dp(5), 1.12f); view.setTextIsSelectable(true);
            // The tag is the block index. Scroll restore finds the view by it, and child order
            // matches block order.
            view.setTag(i);
            view.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
               // The custom menu offers only "save phrase". Clicking it saves the selection as a
               // manual bookmark and closes the menu.
               @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { if (item.getItemId() != SAVE_PHRASE_ITEM) return true; saveSelectedPhrase(view, blockIndex); mode.finish(); return true; }
               @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { selectionMode = mode; menu.clear(); menu.add(0, SAVE_PHRASE_ITEM, 0, t("savePhrase")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM); return true; }
               @Override public void onDestroyActionMode(ActionMode mode) { selectionMode = null; }
               // Removes every item the system added, walking backwards so removals do not shift
               // the items still to be checked.
               @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { for (int j = menu.size() - 1; j >= 0; j--) if (menu.getItem(j).getItemId() != SAVE_PHRASE_ITEM) menu.removeItem(menu.getItem(j).getItemId()); return true; }
            });
            highlightPhrase(view, i); view.setPadding(dp(4), dp(10), dp(4), dp(10)); if (kind.startsWith("h")) view.setTypeface(null, Typeface.BOLD); readerBlocks.addView(view);
         }
         appendReaderBlocks(blocks, first, readerBlocks, currentPage);
         body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
         // Small label with the first 20 characters of the owner id, uppercased.
         String ownerText = "Zenmedor · MU-" + (owner.length() > 20 ? owner.substring(0, 20) : owner).toUpperCase(Locale.ROOT);
         body.addView(label(ownerText, 10, 0xff77838e));
         line(body, button(t("savePhrase"), () -> savePosition(true)), button(t("resume"), this::resumePosition));
         // Previous is disabled on the first chapter and next on the last.
         Button previous = button("‹ " + t("previous"), () -> advance(-1)), next = button(t("next") + " ›", () -> advance(1)); previous.setEnabled(chapter > 0); next.setEnabled(chapter < contents.length() - 1); line(body, previous, next);
         notifyText(t(currentBook == null ? "online" : "offline") + " · " + (chapter + 1) + " / " + contents.length());
         // Copies the resume values, because they may change before the posted restore runs.
         // `restoring` stays true until 500 ms after the jump.
         int block = resumeBlock; double offset = resumeOffset; restoring = true;
         scroll.post(() -> {
            View view = readerBlocks.findViewWithTag(block);
            if (view != null) {
               // By default the scroll target is the block's top plus the saved fraction of its
               // height. Example: top 1200, height 400, offset 0.25 gives 1300.
               int top = view.getTop() + (int) (view.getHeight() * offset);
               // If the saved mark points into this block, the target is the top of the line
               // holding the mark's start character, which survives font changes better than a
               // fraction.
               if (view instanceof TextView && savedMark != null && savedMark.optInt("chapter", -1) == chapter && savedMark.optInt("block", -1) == block) {
                  TextView text = (TextView) view; Layout layout = text.getLayout(); int start = savedMark.optInt("start", -1);
                  if (layout != null && start >= 0 && start < text.length()) top = view.getTop() + text.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(start));
               }
               scroll.scrollTo(0, top);
            }
            // `checkUsageEnd` runs after the restore, so opening a short last chapter can already
            // count as finished.
            readingHandler.postDelayed(() -> { restoring = false; checkUsageEnd(); }, 500);
         });
         // Each scroll cancels and reposts `autoSave`, so a save happens 900 ms after scrolling
         // stops. Scroll events also check for the end of the book.
         scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> { checkUsageEnd(); if (!restoring && reading) { readingHandler.removeCallbacks(autoSave); readingHandler.postDelayed(autoSave, 900); } });
      } catch (Exception e) { fail(e); }
   }

   /**
    * Appends 40 blocks every 16 ms until the chapter is complete.
    */
   private void appendReaderBlocks(JSONArray blocks, int first, LinearLayout target, JSONObject page) {
      if (first >= blocks.length()) return;
      readingHandler.postDelayed(() -> {
         // Stops if the reader closed, the view tree was rebuilt (`target` is no longer
         // `readerBlocks`) or another page loaded.
         if (!reading || readerBlocks != target || currentPage != page) return;
         try {
            int end = Math.min(blocks.length(), first + 40);
            for (int i = first; i < end; i++) {
               JSONObject block = blocks.getJSONObject(i); String kind = block.optString("type");
               TextView view = readerLabel(block.optString("text"), kind.startsWith("h") ? font + 4 : font, TEXT);
               view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE); view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE); view.setLineSpacing(dp(5), 1.12f); view.setTextIsSelectable(true);
               view.setTag(i); final int blockIndex = i;
               view.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                  @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { if (item.getItemId() != SAVE_PHRASE_ITEM) return true; saveSelectedPhrase(view, blockIndex); mode.finish(); return true; }
                  @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { selectionMode = mode; menu.clear(); menu.add(0, SAVE_PHRASE_ITEM, 0, t("savePhrase")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM); return true; }
                  @Override public void onDestroyActionMode(ActionMode mode) { selectionMode = null; }
                  @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { for (int j = menu.size() - 1; j >= 0; j--) if (menu.getItem(j).getItemId() != SAVE_PHRASE_ITEM) menu.removeItem(menu.getItem(j).getItemId()); return true; }
               });
               highlightPhrase(view, i); view.setPadding(dp(4), dp(10), dp(4), dp(10)); if (kind.startsWith("h")) view.setTypeface(null, Typeface.BOLD); readerBlocks.addView(view);
            }
            // The end check runs only after the last batch, because `checkUsageEnd` requires all
            // blocks to be present.
            if (end < blocks.length()) appendReaderBlocks(blocks, end, target, page); else checkUsageEnd();
         } catch (Exception e) { fail(e); }
      }, 16);
   }

   /**
    * Saves the position, clamps the size to 16–34 (34 + 2 stays 34), stores it and rebuilds the
    * reader at the new size.
    */
   private void resize(int change) { savePosition(false); font = Math.max(16, Math.min(34, font + change)); getPreferences(MODE_PRIVATE).edit().putInt("font", font).apply(); showReader(); }
   /**
    * Ignores steps outside the chapter list. A valid step saves the position first and opens the
    * new chapter from its top.
    */
   private void advance(int direction) { if (currentPage == null) return; int next = chapter + direction; JSONArray contents = currentPage.optJSONArray("contents"); if (next >= 0 && contents != null && next < contents.length()) { savePosition(false); resumeBlock = 0; resumeOffset = 0; loadChapter(next); } }

   /**
    * `explicit` means the user asked for the save. Automatic saves are skipped during a restore.
    */
   private void savePosition(boolean explicit) {
      if (!reading || currentPage == null || readerBlocks == null || scroll == null || (restoring && !explicit)) return;
      try {
         // Automatic saves must not overwrite a manual mark in the same chapter.
         JSONObject existingLocal = store.get("progress:" + owner + ":" + currentId);
         // The manual flag is checked against the stored entry's chapter, so an autosave in a
         // different chapter may still replace it.
         if (!explicit && existingLocal != null && existingLocal.optBoolean("manual") && existingLocal.getJSONObject("bookmark").optInt("chapter") == chapter) return;
         JSONArray blocks = currentPage.getJSONObject("chapter").getJSONArray("blocks");
         // `fromScrollTop` stays true unless a text selection is used. In that case the start
         // comes from the selection, not from the top visible line.
         int block = 0, start = 0; double offset = 0; String quote = ""; boolean fromScrollTop = true;
         for (int i = 0; i < readerBlocks.getChildCount(); i++) {
            TextView item = (TextView) readerBlocks.getChildAt(i);
            // An explicit save uses the first block with a selection: its start and at most 1000
            // characters of the selected text.
            if (explicit && item.hasSelection()) { block = i; start = Math.max(0, Math.min(item.getSelectionStart(), item.getSelectionEnd())); int end = Math.min(item.getText().length(), Math.max(item.getSelectionStart(), item.getSelectionEnd())); quote = item.getText().subSequence(start, Math.min(end, start + 1000)).toString(); offset = 0; fromScrollTop = false; break; }
            // Otherwise the first block whose bottom is below the scroll top is chosen; the
            // `quote.isEmpty()` check stops later blocks from overriding it. The offset is how far
            // into that block the scroll top lies, clamped to 0–1.
            if (item.getBottom() > scroll.getScrollY() && quote.isEmpty()) { block = i; String text = blocks.getJSONObject(block).optString("text"); quote = text.substring(0, Math.min(200, text.length())); offset = Math.max(0, Math.min(1, (scroll.getScrollY() - item.getTop()) / (double) Math.max(1, item.getHeight()))); }
         }
         if (fromScrollTop) {
            TextView item = (TextView) readerBlocks.getChildAt(block); Layout layout = item.getLayout();
            // Refines the start to the first character of the line at the scroll top, and takes up
            // to 200 characters from there as the quote.
            if (layout != null) { int padding = item.getTotalPaddingTop(); start = layout.getLineStart(layout.getLineForVertical(Math.max(0, scroll.getScrollY() - item.getTop() - padding))); String text = item.getText().toString(); quote = text.substring(Math.min(start, text.length()), Math.min(text.length(), start + 200)); }
         }
         // A blank quote cannot be highlighted later, so it is treated as a failure. That failure
         // is shown only for explicit saves.
         if (quote.trim().isEmpty()) throw new Api.Failure("unavailable");
         JSONObject bookmark = new JSONObject().put("id", currentId).put("chapter", chapter).put("block", block).put("start", start).put("quote", quote).put("sourceSha256", currentPage.getString("sourceSha256"));
         // The entry is marked pending until the server acknowledges it. `manual` protects it from
         // autosaves in the same chapter.
         JSONObject localEntry = new JSONObject().put("bookmark", bookmark).put("at", bookmarkNow()).put("offset", offset).put("pending", true).put("manual", explicit); savedMark = bookmark;
         progress.save(owner, currentId, localEntry); resumeBlock = block; resumeOffset = offset; if (explicit) { highlightSavedMark(); savedConfirmation(); } syncMarkedPosition(localEntry, "progress:" + owner + ":" + currentId);
      } catch (Exception e) {
         // Autosave failures are silent.
         if (explicit) fail(e);
      }
   }

   /**
    * `quiet` is used by background renewals: no login prompt and no status or error messages.
    */
   private void download(String id, boolean quiet) {
      if (token.isEmpty()) { if (!quiet) login(); return; }
      if (!network()) { if (!quiet) notifyText(t("offline")); return; }
      if (!quiet) notifyText(t("loading")); String current = token; int generationAtStart = generation; downloads.execute(() -> {
         boolean cleanupNeeded = false;
         try {
            // Send pending book releases first.
            flushReleases(current); JSONObject account = Api.call("/api/infinity-offline", null, current); offline.setClock(account.getLong("serverTime")); if (account.isNull("grant")) throw new Api.Failure("access_expired"); if (generationAtStart != generation) return;
            // `cleanupNeeded` is set once the server has handed out the book. The book is then
            // saved and read back to confirm it is usable.
            JSONObject licence = Api.call("/api/infinity-offline", new JSONObject().put("action", "download").put("device", offline.publicDevice()).put("bookId", id), current); cleanupNeeded = true; if (generationAtStart != generation) return; offline.save(id, licence, account); offline.read(id, account);
            // The saved set and the account fields are updated on the UI thread, and a copy of the
            // catalog with them is persisted in the background. The library is redrawn only if no
            // book is open.
            runOnUiThread(() -> { if (generationAtStart == generation) { saved.add(id); try { for (String field : new String[] {"owner", "publicKey", "grant", "devices", "onlineReading"}) if (account.has(field)) catalog.put(field, account.get(field)); owner = account.optString("owner", owner); JSONObject next = new JSONObject(catalog.toString()); metadataWork.execute(() -> { try { store.put("catalog", next); } catch (Exception ignored) {} }); } catch (Exception ignored) {} if (!reading) { showLibrary(); if (!quiet) notifyText(t("done")); } } });
         } catch (Exception e) { if (cleanupNeeded && !offline.has(id)) try { Api.call("/api/infinity-offline", new JSONObject().put("action", "release").put("deviceId", offline.device().getString("id")).put("bookId", id), current); } catch (Exception ignored) {} Exception safe = e instanceof Api.Failure ? e : new Api.Failure(e instanceof GeneralSecurityException ? "native_crypto" : e instanceof IOException ? "device_storage" : "native_download"); if (!quiet) runOnUiThread(() -> { if (generationAtStart == generation) fail(safe); }); }
      });
   }

   /**
    * Deletes the local copy and queues its id in "releases" without duplicates. It tries to send
    * the queue at once when online; otherwise the next download or removal sends it.
    */
   private void remove(String id) {
      task(() -> { offline.remove(id); runOnUiThread(() -> saved.remove(id)); JSONObject item = store.get("releases"); JSONArray releases = item == null ? new JSONArray() : item.optJSONArray("ids"); if (releases == null) releases = new JSONArray(); if (!contains(releases, id)) releases.put(id); store.put("releases", new JSONObject().put("ids", releases)); if (network() && !token.isEmpty()) { try { flushReleases(token); } catch (Exception ignored) {} } return null; }, ignored -> showLibrary());
   }

   /**
    * Synchronized because downloads and removals call it from different executors. Each id leaves
    * the queue only after its release call succeeds, and the rest is stored again, so [a, b, c]
    * becomes [b, c] after a. A failure leaves the remaining ids for a later attempt.
    */
   private synchronized void flushReleases(String current) throws Exception {
      JSONObject item = store.get("releases"); if (item == null) return; JSONArray releases = item.getJSONArray("ids");
      while (releases.length() > 0) {
         Api.call("/api/infinity-offline", new JSONObject().put("action", "release").put("deviceId", offline.device().getString("id")).put("bookId", releases.getString(0)), current);
         JSONArray next = new JSONArray(); for (int i=1;i<releases.length();i++) next.put(releases.getString(i)); releases = next; store.put("releases", new JSONObject().put("ids", releases));
      }
   }

   /**
    * The access limit is the earlier of `paidUntil` and now plus the grant's days. A stored book
    * is downloaded again if its reader revision is below 2, or if it expires within a day and the
    * limit reaches more than a minute past its current expiry.
    */
   private void renewOffline() {
      if (token.isEmpty() || !network() || catalog.isNull("grant")) return;
      try {
         JSONArray stored = offline.saved(); JSONObject grant = catalog.getJSONObject("grant"); long now = offline.now(), paidUntil = parseTime(grant.getString("paidUntil")); long accessLimit = Math.min(paidUntil, grant.getInt("days") * 86_400_000L + now);
         for (int i=0;i<stored.length();i++) { String book = stored.getString(i); JSONObject item = store.get("book:" + book); if (item == null) continue; long expires = item.getJSONObject("claim").getLong("expiresAt"); if (item.getJSONObject("book").optInt("readerRevision", 0) < 2 || expires - now < 86_400_000L && accessLimit > expires + 60_000L) download(book, true); }
      } catch (Exception ignored) {}
   }

   private void refreshDescriptions(boolean force) {
      // Runs at most every 6 hours (21,600,000 ms) unless forced, and never two at once.
      if (!network() || metadataLoading || !force && System.currentTimeMillis() - catalog.optLong("_metadataAt") < 21_600_000L) return;
      metadataLoading = true;
      int generationAtStart = generation;
      metadataWork.execute(() -> {
         try {
            // Uses the public catalog without a token. Every entry it returns is marked verified,
            // so `applyCatalog` keeps these synopses over later unverified data.
            JSONObject response = Api.call("/api/infinity-catalog?ui=" + Api.url(strings.language), null, null);
            JSONArray marked = response.getJSONArray("books"); for (int i = 0; i < marked.length(); i++) marked.getJSONObject(i).put("synopsisVerified", true);
            response.put("_metadataAt", System.currentTimeMillis());
            runOnUiThread(() -> {
               // The loading flag is cleared before the generation check, so a logout cannot leave
               // further refreshes blocked.
               metadataLoading = false;
               if (generationAtStart != generation) return;
               try {
                  // The public response has no account data, so the current catalog's account
                  // fields are copied in before it is applied.
                  for (String field : new String[] {"owner", "publicKey", "grant", "devices", "onlineReading"}) if (catalog.has(field)) response.put(field, catalog.get(field));
                  applyCatalog(response);
                  JSONObject next = new JSONObject(catalog.toString()); metadataWork.execute(() -> { try { store.put("catalog", next); } catch (Exception ignored) {} });
                  if (!reading && libraryList != null) renderBooks(libraryList);
               } catch (Exception ignored) {}
            });
         } catch (Exception ignored) {
            runOnUiThread(() -> metadataLoading = false);
         }
      });
   }

   /**
    * Shows the local synopsis at once, or "loading" when there is none. Upcoming entries never
    * fetch.
    */
   private void showSynopsis(JSONObject fallback) {
      String id = fallback.optString("id"), local = fallback.optString("description").trim();
      AlertDialog dialog = new AlertDialog.Builder(this).setTitle(fallback.optString("title")).setMessage(local.isEmpty() ? t("loading") : local).setPositiveButton(android.R.string.ok, null).create();
      dialog.show();
      if (!fallback.optString("releaseLabel").isEmpty()) return;
      if (!network()) { if (local.isEmpty()) dialog.setMessage(t("offline")); return; }
      int generationAtStart = generation;
      metadataWork.execute(() -> {
         try {
            JSONObject response = Api.call("/api/infinity-catalog?ui=" + Api.url(strings.language) + "&book=" + Api.url(id), null, null);
            String text = response.getJSONArray("books").getJSONObject(0).optString("description").trim();
            // `fallback` is the same object held in the catalog arrays, so storing the fetched
            // text on it updates the catalog that is then persisted. The dialog is updated only
            // while it is still open.
            runOnUiThread(() -> { if (generationAtStart == generation) { try { fallback.put("description", text).put("synopsisVerified", true); JSONObject next = new JSONObject(catalog.toString()); metadataWork.execute(() -> { try { store.put("catalog", next); } catch (Exception ignored) {} }); } catch (Exception ignored) {} if (dialog.isShowing()) dialog.setMessage(text.isEmpty() ? t("empty") : text); } });
         } catch (Exception ignored) {
            // The error replaces the dialog text only when there was no local synopsis to keep.
            runOnUiThread(() -> { if (dialog.isShowing() && local.isEmpty()) dialog.setMessage(t("error")); });
         }
      });
   }

   private void saveSelectedPhrase(TextView view, int block) {
      try {
         // Takes the smaller and larger of the selection ends, because a selection made backwards
         // has its start after its end. An empty selection saves nothing.
         int start = Math.min(view.getSelectionStart(), view.getSelectionEnd()), end = Math.max(view.getSelectionStart(), view.getSelectionEnd());
         if (start < 0 || end <= start) return;
         String quote = view.getText().subSequence(start, Math.min(end, start + 1000)).toString();
         JSONObject bookmark = new JSONObject().put("id", currentId).put("chapter", chapter).put("block", block).put("start", start).put("quote", quote).put("sourceSha256", currentPage.getString("sourceSha256"));
         JSONObject localEntry = new JSONObject().put("bookmark", bookmark).put("at", bookmarkNow()).put("offset", 0).put("pending", true).put("manual", true);
         progress.save(owner, currentId, localEntry);
         savedMark = bookmark;
         resumeBlock = block; resumeOffset = 0; highlightSavedMark(); savedConfirmation(); syncMarkedPosition(localEntry, "progress:" + owner + ":" + currentId);
      } catch (Exception e) { fail(e); }
   }

   /**
    * Highlights the saved quote only when the mark belongs to this chapter and block and the text
    * at `start` still equals the quote. If the text changed, nothing is highlighted.
    */
   private void highlightPhrase(TextView view, int block) {
      if (savedMark == null || savedMark.optInt("chapter", -1) != chapter || savedMark.optInt("block", -1) != block) return;
      String text = view.getText().toString(), quote = savedMark.optString("quote"); int start = savedMark.optInt("start", -1);
      if (start < 0 || quote.isEmpty() || start + quote.length() > text.length() || !text.substring(start, start + quote.length()).equals(quote)) return;
      SpannableString spannable = new SpannableString(text);
      spannable.setSpan(new BackgroundColorSpan(0xff655021), start, start + quote.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      view.setText(spannable, TextView.BufferType.SPANNABLE);
   }

   /**
    * Prefers the offline clock set from server time, and falls back to the device clock if that
    * throws.
    */
   private long bookmarkNow() {
      try { return offline.now(); } catch (Exception ignored) { return System.currentTimeMillis(); }
   }

   private void savedConfirmation() {
      String message = t("markSaved");
      notifyText(message);
      Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
   }

   /**
    * Resets every block to plain text first, removing the old highlight, then applies the new one.
    */
   private void highlightSavedMark() {
      if (readerBlocks == null) return;
      for (int i = 0; i < readerBlocks.getChildCount(); i++) {
         TextView view = (TextView) readerBlocks.getChildAt(i);
         view.setText(view.getText().toString(), TextView.BufferType.SPANNABLE);
         highlightPhrase(view, i);
      }
   }

   // Sends a newly saved mark without waiting for the next sync.
   private void syncMarkedPosition(JSONObject localEntry, String key) { flushProgress(); }

   /**
    * The compare-and-set allows only one upload at a time. Each pending book's bookmark is sent
    * with its `at` time and acknowledged with the server's bookmark. The pass stops on a logout or
    * the first error, and retries 15 s later while entries remain pending.
    */
   private void flushProgress() {
      if (progress == null || token.isEmpty() || owner.isEmpty() || !network() || !progressSyncing.compareAndSet(false, true)) return;
      String current = token; String account = owner; int generationAtStart = generation;
      syncWork.execute(() -> {
         try {
            JSONArray pending = progress.pending(account);
            for (int i=0;i<pending.length();i++) {
               if (generationAtStart != generation) return;
               // Entries already acknowledged are skipped.
               String book = pending.getString(i); JSONObject item = store.get(ProgressStore.key(account, book)); if (item == null || !item.optBoolean("pending")) continue;
               JSONObject result = Api.call("/api/infinity-offline", new JSONObject().put("action", "progress").put("bookmark", item.getJSONObject("bookmark")).put("at", item.getLong("at")), current);
               if (generationAtStart != generation) return; progress.acknowledge(account, book, item.getLong("at"), result.getJSONObject("bookmark"));
            }
         } catch (Exception ignored) {
         } finally { progressSyncing.set(false); try { if (generationAtStart == generation && progress.pending(account).length() > 0) readingHandler.postDelayed(this::flushProgress, 15_000); } catch (Exception ignored) {} }
      });
   }

   /**
    * Jumps to the stored bookmark: it sets the mark, block and offset, then loads its chapter,
    * which rebuilds the reader and scrolls there.
    */
   private void resumePosition() {
      try {
         JSONObject local = store.get("progress:" + owner + ":" + currentId);
         if (local == null) { notifyText(t("empty")); return; }
         savedMark = local.getJSONObject("bookmark");
         resumeBlock = savedMark.optInt("block"); resumeOffset = local.optDouble("offset", 0); loadChapter(savedMark.optInt("chapter"));
      } catch (Exception e) { fail(e); }
   }

   /**
    * Shows the devices cached in the catalog at once, then replaces them with a fresh list from
    * the server.
    */
   private void showDevices() {
      if (token.isEmpty()) { login(); return; }
      ScrollView outer = new ScrollView(this); LinearLayout box = new LinearLayout(this); box.setPadding(dp(16), dp(8), dp(16), dp(8)); box.setOrientation(LinearLayout.VERTICAL); outer.addView(box);
      TextView loading = label(t("loading"), 13, MUTED); box.addView(loading);
      LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); box.addView(list);
      AlertDialog dialog = new AlertDialog.Builder(this).setTitle(t("devices")).setView(outer).setPositiveButton(android.R.string.ok, null).create();
      dialog.show(); renderDeviceRows(list, catalog.optJSONArray("devices"), dialog); fetchDevices(list, loading, dialog);
   }

   private void fetchDevices(LinearLayout list, TextView loading, AlertDialog dialog) {
      String current = token; int generationAtStart = generation;
      deviceWork.execute(() -> {
         // The fresh list is saved into the catalog and persisted in the background. Results
         // arriving after logout or after the dialog closed are ignored.
         try { JSONArray devices = Api.call("/api/infinity-offline?devices=1", null, current).getJSONArray("devices"); runOnUiThread(() -> { if (generationAtStart == generation && dialog.isShowing()) { try { catalog.put("devices", devices); JSONObject next = new JSONObject(catalog.toString()); metadataWork.execute(() -> { try { store.put("catalog", next); } catch (Exception ignored) {} }); loading.setText(""); renderDeviceRows(list, devices, dialog); } catch (Exception e) { fail(e); } } }); }
         catch (Exception e) { runOnUiThread(() -> { if (generationAtStart == generation && dialog.isShowing()) loading.setText(t("error")); }); }
      });
   }

   /**
    * Each row shows the device name, the last 6 characters of its id and a marker for this device.
    * Devices not yet revoked get a remove button behind a confirmation.
    */
   private void renderDeviceRows(LinearLayout list, JSONArray devices, AlertDialog dialog) {
      list.removeAllViews(); if (devices == null) return;
      if (devices.length() == 0) { list.addView(label(t("devices") + " · 0", 14, MUTED)); return; }
      String current = ""; try { JSONObject localDevice = store.get("device"); current = localDevice == null ? "" : localDevice.optString("id"); } catch (Exception ignored) {}
      for (int i=0;i<devices.length();i++) {
         JSONObject item = devices.optJSONObject(i); if (item == null) continue;
         String id = item.optString("id");
         LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(8), dp(8), dp(8), dp(12));
         String title = item.optString("name") + " · " + id.substring(Math.max(0, id.length()-6)) + (id.equals(current) ? " · " + t("thisDevice") : "");
         row.addView(label(title, 16, TEXT));
         // Revoking this device also clears its stored books. Afterwards the row is marked revoked
         // in place and the saved set is rebuilt from storage.
         if (item.optBoolean("revoked")) row.addView(label(t("removedDevice"), 13, MUTED)); else row.addView(button(t("removeDevice"), new MainActivityTask(this, id, title, item, devices, list, dialog)));
         list.addView(row);
      }
   }

   /**
    * The remove-device button's handler, run by MainActivityTask with the values that
    * `renderDeviceRows` captured: asks for confirmation, revokes the device on the server, then
    * marks its row revoked.
    */
   static void confirmDeviceRemoval(MainActivity activity, String id, String title, JSONObject item, JSONArray devices, LinearLayout list, AlertDialog dialog) { new AlertDialog.Builder(activity).setTitle(activity.t("removeDevice")).setMessage(title).setNegativeButton(activity.t("cancel"), null).setPositiveButton(activity.t("removeDevice"), (d,b) -> { String current = activity.token; activity.executeTask(activity.deviceWork, () -> { Api.call("/api/infinity-offline", new JSONObject().put("action", "revoke").put("deviceId", id), current); JSONObject localDevice = activity.store.get("device"); boolean local = localDevice != null && id.equals(localDevice.optString("id")); if (local) activity.offline.clearBooks(); return null; }, ignored -> { try { item.put("revoked", true); activity.catalog.put("devices", devices); activity.saved.clear(); JSONArray local = activity.offline.saved(); for (int r=0;r<local.length();r++) activity.saved.add(local.optString(r)); activity.renderDeviceRows(list, devices, dialog); Toast.makeText(activity, activity.t("removedDevice"), Toast.LENGTH_SHORT).show(); } catch (Exception e) { activity.fail(e); } }); }).show(); }

   /**
    * A random UUID identifies the session, and both event flags start over.
    */
   private void newUsageSession() { usageSession = UUID.randomUUID().toString(); usageOpened = false; usageFinished = false; usageNeedsSession = false; }
   private void trackUsage(String kind) {
      // Nothing is recorded while paused, without an account or page, or when this session already
      // has the event.
      if (usage == null || !usageActive || currentPage == null || owner.isEmpty() || usageSession.isEmpty() || kind.equals("open") && usageOpened || kind.equals("finish") && usageFinished) return;
      // A finish event also carries the chapter and the index of its last block. Books read from a
      // stored copy attach their signed claim. After queuing, the open or finish flag is set and
      // an upload starts.
      try { JSONObject event = new JSONObject().put("session", usageSession).put("bookId", currentId).put("at", offline.now()).put("kind", kind).put("source", currentPage.getString("sourceSha256")).put("mode", "infinity"); if (kind.equals("finish")) event.put("chapter", chapter).put("lastBlock", currentPage.getJSONObject("chapter").getJSONArray("blocks").length() - 1); if (currentRow != null) event.put("claim", currentRow.getJSONObject("claim")).put("signature", currentRow.getString("signature")); usage.add(owner, event); if (kind.equals("open")) usageOpened = true; else usageFinished = true; flushUsage(); } catch (Exception ignored) {}
   }

   /**
    * Finish counts only on the last chapter, after every block is appended, once the last block's
    * bottom is within 2 px of the viewport bottom.
    */
   private void checkUsageEnd() {
      if (!reading || !usageActive || usageFinished || currentPage == null || scroll == null || readerBlocks == null) return;
      JSONArray contents = currentPage.optJSONArray("contents"); if (contents == null || chapter != contents.length() - 1 || readerBlocks.getChildCount() == 0 || readerBlocks.getChildCount() != currentPage.optJSONObject("chapter").optJSONArray("blocks").length()) return;
      View last = readerBlocks.getChildAt(readerBlocks.getChildCount() - 1); if (last.getHeight() > 0 && last.getBottom() <= scroll.getScrollY() + scroll.getHeight() + 2) trackUsage("finish");
   }

   /**
    * Without a network it only schedules a retry in 15 s when events are waiting.
    */
   private void flushUsage() {
      if (isDestroyed() || usage == null || token.isEmpty() || owner.isEmpty()) return;
      readingHandler.removeCallbacks(usageRetry);
      if (!network()) { try { if (usage.pending(owner).length() > 0) readingHandler.postDelayed(usageRetry, 15_000); } catch (Exception ignored) {} return; }
      if (!usageSyncing.compareAndSet(false, true)) return;
      String current = token, account = owner;
      usageWork.execute(() -> {
         try {
            // Sends up to 10 batches per run, stopping early once the queue is empty.
            for (int attempt=0; attempt<10; attempt++) {
               JSONArray events = usage.pending(account); if (events.length() == 0) break;
               JSONObject result = Api.call("/api/infinity/reading-events", new JSONObject().put("events", events), current);
               // Rejected ids are acknowledged along with accepted ones, so rejected events leave
               // the queue and are not resent.
               JSONArray ids = result.getJSONArray("ack"); JSONArray rejected = result.optJSONArray("rejected"); if (rejected != null) for (int i=0;i<rejected.length();i++) ids.put(rejected.getJSONObject(i).getString("id"));
               usage.ack(account, ids);
            }
         } catch (Exception ignored) {
         } finally { usageSyncing.set(false); try { if (usage.pending(account).length() > 0) readingHandler.postDelayed(usageRetry, 15_000); } catch (Exception ignored) {} }
      });
   }
}
