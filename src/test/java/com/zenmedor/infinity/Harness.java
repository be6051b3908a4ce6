package com.zenmedor.infinity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import host.Host;
import server.ReaderServer;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives MainActivity as a person would, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** The page the last login handed to the browser. */
    Uri challenge;

    @Before public void startHost() throws Exception { Host.start(); }

    @After public void stopHost() {
        if (controller != null) controller.pause().stop().destroy();
        Host.stop();
    }

    MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> rows() > 1);
        return activity;
    }

    interface Condition { boolean holds() throws Exception; }

    /** Runs the main looper until the condition holds; a condition that throws does not hold yet. */
    static void waitFor(Condition condition) throws Exception {
        Host.idleUntil(() -> { try { return condition.holds(); } catch (Exception e) { return false; } });
    }

    /** Lets the main looper's clock run on, for delayed work such as retries and autosaves. */
    static void later(long millis) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis)); }

    String screen() { return Host.screen(activity.getWindow().getDecorView()); }

    /** The status line under the header. */
    String status() {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(1)).getText().toString();
    }

    int rows() {
        ListView list = Host.find(activity.getWindow().getDecorView(), ListView.class);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The row of the library list that shows this title. */
    View row(String title) {
        ListView list = Host.find(activity.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Host.screen(row).startsWith(title + "\n")) return row;
        }
        throw new AssertionError("no row " + title);
    }

    static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    void click(String text) {
        Button found = button(activity.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("no button " + text + " in\n" + screen());
        found.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Clicks a button of a list row; what it starts in the background is left to waitFor. */
    void click(String title, String text) { button(row(title), text).performClick(); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String message(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getMessage()); }

    static void item(int which) {
        shadowOf(dialog()).clickOnItem(which);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void confirm(int which) {
        dialog().getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    Intent nextStarted() { return shadowOf(activity).getNextStartedActivity(); }

    /** Asks for a login link as the dialog does and returns the link the browser would open. */
    String requestLogin(String email) throws Exception {
        click("Log in");
        return answerLogin(email);
    }

    /** Fills the open login dialog and returns the link the browser would open. */
    String answerLogin(String email) throws Exception {
        EditText field = Host.find(shadowOf(dialog()).getView(), EditText.class);
        field.setText(email);
        confirm(AlertDialog.BUTTON_POSITIVE);
        challenge = nextStarted().getData();
        return Api.call(challenge.getEncodedPath() + "?" + challenge.getEncodedQuery(), null, null).getString("link");
    }

    /** The whole e-mail login, ending when the account catalog is shown. */
    void login(String email) throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(requestLogin(email))));
        waitFor(() -> screen().contains("0.1.15") && button(activity.getWindow().getDecorView(), "Log in") == null && rows() > 0);
    }

    /** Billing is not rebuilt: only test code gives an account a paid grant. */
    static ReaderServer.Account paid(String email) throws Exception {
        ReaderServer.Account account = Host.reader.account(email);
        account.grant = new JSONObject().put("books", 3).put("devices", 2).put("days", 30)
                .put("paidUntil", Instant.now().plus(30, ChronoUnit.DAYS).toString());
        return account;
    }
}
