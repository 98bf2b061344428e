// Stand-in for Firebase Authentication: every sign-in succeeds at once and sets the current user
// of the process (a new uid, and the e-mail given, if any). No password is checked.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(null);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signIn(email);
    }

    private Task<AuthResult> signIn(String email) {
        return new Task<>(() -> {
            currentUser = new FirebaseUser(UUID.randomUUID().toString(), email);
            return new AuthResult() { };
        });
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }
}
