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
    public final String id;
    public final String title;
    public final JSONObject item;
    public final JSONArray devices;
    public final LinearLayout list;
    public final AlertDialog dialog;

    public MainActivityTask(MainActivity activity, String id, String title, JSONObject item, JSONArray devices, LinearLayout list, AlertDialog dialog) {
        this.activity = activity;
        this.id = id;
        this.title = title;
        this.item = item;
        this.devices = devices;
        this.list = list;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // Every field is passed in the order the constructor received it, so the handler sees
        // exactly the values captured at construction time.
        MainActivity.confirmDeviceRemoval(this.activity, this.id, this.title, this.item, this.devices, this.list, this.dialog);
    }
}
