// Stand-in for Firebase Realtime Database (not served): one path of the in-memory database.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

/**
 * Listeners are matched by exact path string, so a write reaches no listener on a parent or child
 * path, unlike Firebase, which notifies those too.
 */
public final class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** The listener hears the current value (null if none) now and every later value. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (database) {
            database.listenersAt(path).add(listener);
            DataSnapshot snapshot = new DataSnapshot(database.values.get(path));
            new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
        }
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            database.listenersAt(path).remove(listener);
        }
    }

    public Task<Void> setValue(Object value) {
        synchronized (database) {
            if (value == null) database.values.remove(path);
            else database.values.put(path, value);
            DataSnapshot snapshot = new DataSnapshot(value);
            for (ValueEventListener listener : new ArrayList<>(database.listenersAt(path))) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
            }
        }
        return Tasks.forResult(null);
    }
}
