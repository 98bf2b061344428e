// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree of
// FirebaseDatabase, where values are written and removed at once.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, Integer.MAX_VALUE);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/"))
            if (!key.isEmpty()) childPath.add(key);
        return new DatabaseReference(database, childPath);
    }

    public Task<Void> setValue(Object value) {
        return new Task<>(() -> {
            database.write(path, value);
            return null;
        });
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
