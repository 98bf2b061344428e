// Stand-in for Firebase Realtime Database's ServerValue: the placeholder that a write replaces by
// its own time in milliseconds.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
