// Stand-in for Firebase Realtime Database: no server, but one in-memory JSON tree per database
// URL, shared by the whole process. Objects are kept as their fields (Gson).
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();
    static final Gson gson = new Gson();
    private static final JsonElement TIMESTAMP = gson.toJsonTree(ServerValue.TIMESTAMP);
    final JsonObject root = new JsonObject();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        return instances.computeIfAbsent(url, u -> new FirebaseDatabase());
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    /** The node at path, or null when there is none. */
    JsonElement find(List<String> path) {
        JsonElement node = root;
        for (String key : path) {
            if (node == null || !node.isJsonObject()) return null;
            node = node.getAsJsonObject().get(key);
        }
        return node;
    }

    /** Replaces the node at path by value; a null value removes it. */
    void write(List<String> path, Object value) {
        JsonElement tree = resolve(gson.toJsonTree(value), System.currentTimeMillis());
        String last = path.get(path.size() - 1);
        synchronized (root) {
            JsonObject parent = root;
            for (String key : path.subList(0, path.size() - 1)) {
                JsonElement next = parent.get(key);
                if (next == null || !next.isJsonObject()) {
                    next = new JsonObject();
                    parent.add(key, next);
                }
                parent = next.getAsJsonObject();
            }
            if (tree.isJsonNull()) parent.remove(last);
            else parent.add(last, tree);
        }
    }

    /** ServerValue.TIMESTAMP placeholders become the time of the write. */
    private static JsonElement resolve(JsonElement tree, long now) {
        if (TIMESTAMP.equals(tree)) return new JsonPrimitive(now);
        if (tree.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject().entrySet())
                entry.setValue(resolve(entry.getValue(), now));
        }
        return tree;
    }
}
