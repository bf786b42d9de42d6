// Stand-in for Firebase Auth (not served): anonymous sign-in succeeds at once with a local user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        // Unlike Firebase, the uid is local, random and held only in memory; no server is asked.
        if (currentUser == null) currentUser = new FirebaseUser(UUID.randomUUID().toString());
        FirebaseUser user = currentUser;
        return Tasks.forResult(() -> user);
    }
}
