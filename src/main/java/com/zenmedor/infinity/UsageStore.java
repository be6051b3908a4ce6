/*
 * Keeps usage events for all owners in a single secure-store record, {"events":[...]}, with each
 * event tagged by its owner. Each method locks the SecureStore object itself so its get, modify
 * and put happen as one step; the store's own synchronized methods reenter that lock. Within an
 * owner an event is identified by "session:kind". add skips duplicates, pending hands out copies,
 * and ack drops the events whose identities are listed.
 */
package com.zenmedor.infinity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps usage events per owner in the secure store until each one is acknowledged, handing out
at most 20 pending events at a time. */
final class UsageStore {
    private final SecureStore store;

    UsageStore(SecureStore store) { this.store = store; }

    void add(String owner, JSONObject event) throws Exception {
        synchronized (store) {
            JSONObject envelope = store.get("usage-events");
            JSONArray events = envelope == null ? new JSONArray() : envelope.getJSONArray("events");
            // getString throws when session or kind is absent, so such events are never stored.
            String identity = event.getString("session") + ":" + event.getString("kind");
            for (int i = 0; i < events.length(); i++) {
                JSONObject existing = events.getJSONObject(i);
                if (owner.equals(existing.optString("owner")) && identity.equals(
                    existing.getString("session") + ":" + existing.getString("kind"))) return;
            }
            // The caller's event object is changed in place by adding the owner.
            event.put("owner", owner);
            events.put(event);
            store.put("usage-events", new JSONObject().put("events", events));
        }
    }

    JSONArray pending(String owner) throws Exception {
        synchronized (store) {
            JSONObject envelope = store.get("usage-events");
            JSONArray events = envelope == null ? new JSONArray() : envelope.getJSONArray("events");
            JSONArray result = new JSONArray();
            // Only this owner's events count toward the cap of 20. They come out oldest first,
            // because add appends.
            for (int i = 0; i < events.length() && result.length() < 20; i++) {
                JSONObject event = events.getJSONObject(i);
                if (!owner.equals(event.optString("owner"))) continue;
                // The event is copied through its string form, so removing the owner does not
                // alter the stored event.
                JSONObject copy = new JSONObject(event.toString());
                copy.remove("owner");
                result.put(copy);
            }
            return result;
        }
    }

    void ack(String owner, JSONArray identities) throws Exception {
        synchronized (store) {
            JSONObject envelope = store.get("usage-events");
            if (envelope == null) return;
            JSONArray events = envelope.getJSONArray("events");
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                String identity = event.getString("session") + ":" + event.getString("kind");
                boolean accepted = false;
                if (owner.equals(event.optString("owner"))) {
                    // Only an exact match such as "s1:open" acknowledges an event; events of other
                    // owners are always kept.
                    for (int k = 0; k < identities.length(); k++) if (identity.equals(identities.optString(k))) accepted = true;
                }
                if (!accepted) remaining.put(event);
            }
            // The record is rewritten even when nothing was removed.
            store.put("usage-events", new JSONObject().put("events", remaining));
        }
    }
}
