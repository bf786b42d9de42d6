// Stand-in for Firebase Realtime Database (not served): why a listener was cancelled. The in-memory
// database has no access rules, so it never cancels one.
package com.google.firebase.database;

public final class DatabaseError {
    private DatabaseError() {
    }
}
