/*
 * A WebView that shows the hosted reader page in its own cookie session. open sets a short-lived
 * reader cookie from the session token and loads the reader URL only once the cookie write
 * completes. The navigation hook keeps the view on the single reader path, sends the app's home
 * path to the back or login callbacks, and hands checkout pages to the external callback.
 * Main-frame load errors call failed unless close has run, resumeReader reloads once after a
 * checkout, and text selection menus are reduced to select all.
 */
package com.zenmedor.infinity;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.function.Consumer;

import org.json.JSONObject;

final class OnlineReader extends WebView {
    private static final String READER = "/infinity-app/ler";
    private static final String COOKIE = "__Host-infinity-native-reader";
    /**
     * Shared by the load-error callbacks and by open when the cookie cannot be stored.
     */
    private final Runnable failed;
    /**
     * Set by close; callbacks that arrive afterwards return without acting on the destroyed view.
     */
    private boolean closed;
    /**
     * Set when a checkout is handed out; resumeReader consumes it to reload once.
     */
    private boolean returningFromCheckout;

    OnlineReader(Context context, Runnable back, Runnable login, Consumer<String> external, Runnable failed) {
        super(context);
        this.failed = failed;
        // The reader page needs JavaScript and DOM storage, while file and content URLs and
        // third-party cookies stay off.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load, so every subframe navigation is blocked.
                if (!request.isForMainFrame())
                    return true;
                Uri url = request.getUrl();
                String path = url.getPath();
                // Only the exact reader path on the reader origin loads in this view; its query
                // string may differ.
                if (sameOrigin(url) && READER.equals(path))
                    return false;
                // The home path never loads here: a "login" fragment runs login, and anything else
                // runs back.
                if (sameOrigin(url) && "/infinity-app/".equals(path)) {
                    if ("login".equals(url.getFragment()))
                        login.run();
                    else
                        back.run();
                } else if (isCheckout(url)) {
                    returningFromCheckout = true;
                    external.accept(url.toString());
                }
                // Any other navigation, including the checkout handed out above, is cancelled in
                // this view.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors for subresources are ignored; only a failed main page calls failed.
                if (request.isForMainFrame() && !closed)
                    failed.run();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame() && !closed)
                    failed.run();
            }
        });
    }

    // Wraps the selection menu so that only "select all" remains available.
    private static ActionMode.Callback protectedSelection(ActionMode.Callback original) {
        return new ActionMode.Callback2() {
            private void filter(Menu menu) {
                // The loop runs backwards so that removals, which shrink the menu, don't shift
                // items that haven't been checked yet.
                for (int index = menu.size() - 1; index >= 0; index--) {
                    int id = menu.getItem(index).getItemId();
                    if (id != android.R.id.selectAll)
                        menu.removeItem(id);
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The original callback fills the menu first, so the filter sees and trims every
                // item it added.
                boolean opened = original.onCreateActionMode(mode, menu);
                filter(menu);
                return opened;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                original.onPrepareActionMode(mode, menu);
                filter(menu);
                // Always reports the menu as changed so the filtered menu is shown.
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Any other item is reported as handled without reaching the original callback.
                return item.getItemId() == android.R.id.selectAll
                        ? original.onActionItemClicked(mode, item)
                        : true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                original.onDestroyActionMode(mode);
            }

            @Override
            public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                // A floating toolbar is placed against the original's rectangle, the selection.
                if (original instanceof ActionMode.Callback2)
                    ((ActionMode.Callback2) original).onGetContentRect(mode, view, outRect);
                else
                    super.onGetContentRect(mode, view, outRect);
            }
        };
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Both overloads wrap the callback, so every kind of selection mode gets the filtered
        // menu.
        return super.startActionMode(protectedSelection(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return super.startActionMode(protectedSelection(callback), type);
    }

    private static boolean https(Uri url) {
        return "https".equals(url.getScheme()) && url.getUserInfo() == null &&
                (url.getPort() == -1 || url.getPort() == 443);
    }

    private static boolean sameOrigin(Uri url) {
        return https(url) && "reader.example".equals(url.getHost());
    }

    /**
     * Covers a fixed set of external checkout hosts over HTTPS, or paths on the reader origin
     * under the checkout and invoice prefixes. The bare "/checkout" is matched on its own because
     * the "/checkout/" prefix does not cover it.
     */
    private static boolean isCheckout(Uri url) {
        if (!https(url))
            return false;
        String host = url.getHost();
        String path = url.getPath();
        return "checkout.shopify.com".equals(host) ||
                "shop.example".equals(host) ||
                "shopify.com".equals(host) ||
                (sameOrigin(url) && path != null && (
                        path.startsWith("/checkouts/") ||
                                path.startsWith("/checkout/") ||
                                path.startsWith("/invoice/") ||
                                "/checkout".equals(path)));
    }

    /**
     * optString and optInt return "" and 0 for missing members, which makes the session invalid. A
     * valid session needs a 43-character URL-safe token and a maxAge of 1 to 3600 seconds.
     */
    void open(String id, String ui, JSONObject session) {
        String token = session.optString("token");
        int maxAge = session.optInt("maxAge");
        String url = "https://reader.example" + READER + "?id=" + Api.url(id) + "&ui=" + Api.url(ui);
        boolean valid = token.matches("[A-Za-z0-9_-]{43}") && maxAge > 0 && maxAge <= 3600;
        // An invalid session clears the reader cookie instead of setting it.
        String cookie = COOKIE + "=" + (valid ? token : "") +
                "; Max-Age=" + (valid ? maxAge : 0) +
                "; Path=/; Secure; HttpOnly; SameSite=Strict";
        // Loading waits for this callback so the request carries the updated cookie. An invalid
        // session still loads after the cookie is cleared, but a valid cookie that fails to save
        // calls failed.
        CookieManager.getInstance().setCookie("https://reader.example", cookie, saved -> {
            if (closed)
                return;
            if (valid && !saved)
                failed.run();
            else
                loadUrl(url);
        });
    }

    void resumeReader() {
        // Resumes the WebView's timers and scripts before any reload.
        onResume();
        if (returningFromCheckout) {
            returningFromCheckout = false;
            reload();
        }
    }

    void close() {
        // Set first so that cookie or error callbacks fired during teardown return early; the view
        // leaves its parent before destroy.
        closed = true;
        stopLoading();
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        destroy();
    }
}
