// Stand-in for Firebase Authentication's AuthResult, the result type of a sign-in task.
package com.google.firebase.auth;

public interface AuthResult {
}
