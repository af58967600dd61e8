// Stand-in for Firebase Realtime Database (Google's server can't be had here): one path of the in-memory tree.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path);
    }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        return new DatabaseReference(append(path, pathString));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    // Keys may be paths; a null value deletes, any other value replaces what is there.
    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        // The returned Task is already complete here, while Firebase's completes only once the
        // server confirms the write.
        FirebaseDatabase.getInstance().update(path, update);
        return Tasks.forResult(null);
    }
}
