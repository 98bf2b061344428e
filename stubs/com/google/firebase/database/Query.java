// Stand-in for Firebase Realtime Database's Query: the children under a path, ordered by one of
// their child keys (then by key) and cut to the last n, read once from the in-memory tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderKey;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, String orderKey, int limit) {
        this.database = database;
        this.path = path;
        this.orderKey = orderKey;
        this.limit = limit;
    }

    /**
     * A second orderByChild call here just replaces the ordering key, while Firebase throws on a
     * second orderBy.
     */
    public Query orderByChild(String key) {
        return new Query(database, path, key, limit);
    }

    /**
     * This stub accepts any limit and lets a later call replace it, while Firebase throws for a
     * non-positive limit or a second limit; here a negative limit fails inside read and reaches
     * onCancelled.
     */
    public Query limitToLast(int limit) {
        return new Query(database, path, orderKey, limit);
    }

    /** The listener is called on the main thread with the data as it is now. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Runnable delivery;
        try {
            DataSnapshot snapshot = read();
            delivery = () -> listener.onDataChange(snapshot);
        } catch (RuntimeException e) {
            DatabaseError error = new DatabaseError(String.valueOf(e));
            delivery = () -> listener.onCancelled(error);
        }
        new Handler(Looper.getMainLooper()).post(delivery);
    }

    private DataSnapshot read() {
        synchronized (database.root) {
            JsonElement node = database.find(path);
            if (node == null || !node.isJsonObject()) return new DataSnapshot(node == null ? null : node.deepCopy());
            List<Map.Entry<String, JsonElement>> children = new ArrayList<>(node.getAsJsonObject().entrySet());
            children.sort((a, b) -> {
                int order = compare(orderValue(a.getValue()), orderValue(b.getValue()));
                return order != 0 ? order : a.getKey().compareTo(b.getKey());
            });
            JsonObject result = new JsonObject();
            for (Map.Entry<String, JsonElement> child : children.subList(Math.max(0, children.size() - limit), children.size()))
                result.add(child.getKey(), child.getValue().deepCopy());
            return new DataSnapshot(result);
        }
    }

    private JsonElement orderValue(JsonElement child) {
        return orderKey != null && child.isJsonObject() ? child.getAsJsonObject().get(orderKey) : null;
    }

    /** Firebase's order: no value, false, true, numbers, strings, objects. */
    private static int compare(JsonElement a, JsonElement b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        switch (rank(a)) {
            case 1: return Boolean.compare(a.getAsBoolean(), b.getAsBoolean());
            case 2: return Double.compare(a.getAsDouble(), b.getAsDouble());
            case 3: return a.getAsString().compareTo(b.getAsString());
            default: return 0;
        }
    }

    private static int rank(JsonElement value) {
        if (value == null || value.isJsonNull()) return 0;
        if (!value.isJsonPrimitive()) return 4;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        return primitive.isBoolean() ? 1 : primitive.isNumber() ? 2 : 3;
    }
}
