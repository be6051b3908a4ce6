/*
 * Keeps per-owner, per-book reading progress in SecureStore, together with a per-owner list of
 * books whose progress still awaits server acknowledgement. save stamps the progress and marks it
 * pending. acknowledge clears the pending mark only when the stamp still matches, so progress
 * saved after an upload began stays pending. Every access synchronizes on the shared store.
 */
package com.zenmedor.infinity;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProgressStore {
    private final SecureStore store;

    ProgressStore(SecureStore store) {
        this.store = store;
    }

    static String key(String owner, String bookId) {
        return "progress:" + owner + ":" + bookId;
    }

    JSONObject save(String owner, String bookId, JSONObject progress) throws Exception {
        synchronized (store) {
            JSONObject previous = store.get(key(owner, bookId));
            // Keeps "at" strictly increasing per book: with a previous at of 1000 and new progress
            // at 900, the stored value is 1001. The caller's object is changed in place and
            // returned.
            long base = previous == null ? 0 : previous.optLong("at") + 1;
            progress.put("at", Math.max(progress.getLong("at"), base))
                    .put("pending", true);
            store.put(key(owner, bookId), progress);
            // Java monitors are reentrant, so calling pending inside this synchronized block does
            // not deadlock.
            JSONArray pending = pending(owner);
            boolean listed = false;
            // The id is added only once, however many times the book is saved before it is
            // acknowledged.
            for (int index = 0; index < pending.length(); index++)
                if (bookId.equals(pending.optString(index))) {
                    listed = true;
                }
            if (!listed) {
                pending.put(bookId);
            }
            store.put("pending-progress:" + owner, new JSONObject().put("ids", pending));
            return progress;
        }
    }

    JSONArray pending(String owner) throws Exception {
        synchronized (store) {
            JSONObject value = store.get("pending-progress:" + owner);
            return value == null ? new JSONArray() : value.getJSONArray("ids");
        }
    }

    boolean acknowledge(String owner, String bookId, long at, JSONObject bookmark) throws Exception {
        synchronized (store) {
            JSONObject current = store.get(key(owner, bookId));
            // A missing record or a newer local save leaves everything unchanged and returns
            // false.
            if (current == null || current.optLong("at") != at) {
                return false;
            }
            current.put("pending", false).put("bookmark", bookmark);
            try {
                // If the server's ISO-8601 updatedAt is later than the local stamp, that time is
                // adopted and offset reset to 0. A missing or unparseable value keeps the local
                // stamp.
                long server = Instant.parse(bookmark.optString("updatedAt")).toEpochMilli();
                if (server > at) {
                    current.put("at", server).put("offset", 0);
                }
            } catch (Exception ignored) {
            }
            store.put(key(owner, bookId), current);
            JSONArray pending = pending(owner);
            JSONArray next = new JSONArray();
            // Rebuilds the pending list without this book.
            for (int index = 0; index < pending.length(); index++) {
                if (!bookId.equals(pending.optString(index))) {
                    next.put(pending.getString(index));
                }
            }
            store.put("pending-progress:" + owner, new JSONObject().put("ids", next));
            return true;
        }
    }
}
