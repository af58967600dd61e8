// Stand-in for Firebase Realtime Database (Google's server can't be had here): listens to one path of the tree.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query {
    final List<String> path;

    Query(List<String> path) {
        this.path = path;
    }

    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(path, listener, false);
        return listener;
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(path, listener);
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(path, listener, true);
    }

    // base followed by the segments of a '/'-separated path.
    static List<String> append(List<String> base, String path) {
        List<String> result = new ArrayList<>(base);
        // Segments are not checked, while Firebase throws DatabaseException for keys that hold
        // '.', '#', '$', '[' or ']'.
        for (String key : path.split("/")) {
            if (!key.isEmpty()) result.add(key);
        }
        return Collections.unmodifiableList(result);
    }
}
