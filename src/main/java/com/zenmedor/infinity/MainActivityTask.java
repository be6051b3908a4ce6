/*
 * Holds seven values captured for MainActivity's remove-device button and, when run, passes them
 * unchanged to MainActivity's static remove-device handler, so that call can be handed to anything
 * that accepts a Runnable and run later.
 */
package com.zenmedor.infinity;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final String firstValue;
    public final String secondValue;
    public final JSONObject data;
    public final JSONArray entries;
    public final LinearLayout layout;
    public final AlertDialog dialog;

    public MainActivityTask(MainActivity activity, String firstValue, String secondValue, JSONObject data, JSONArray entries, LinearLayout layout, AlertDialog dialog) {
        this.activity = activity;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.data = data;
        this.entries = entries;
        this.layout = layout;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // Every field is passed in the order the constructor received it, so the handler sees
        // exactly the values captured at construction time.
        MainActivity.confirmDeviceRemoval(this.activity, this.firstValue, this.secondValue, this.data, this.entries, this.layout, this.dialog);
    }
}
