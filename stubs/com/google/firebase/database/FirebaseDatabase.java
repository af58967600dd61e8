// Stand-in for Firebase Realtime Database (Google's server can't be had here): one JSON tree in memory.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    /**
     * The whole tree lives in this one object for the life of the process, while Firebase keeps it
     * on its server, shared by every client.
     */
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    // Nested Maps with String/Long/Double/Boolean leaves, null when empty. A write copies the maps
    // on its path instead of changing them, so an old root (and every snapshot) stays as it was.
    private Object root;
    private final List<Watch> watches = new ArrayList<>();

    private FirebaseDatabase() {
    }

    @NonNull
    public static FirebaseDatabase getInstance() {
        // This always returns the one tree, while Firebase's getInstance() throws
        // IllegalStateException when no default FirebaseApp has been initialized.
        return INSTANCE;
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    void listen(List<String> path, ValueEventListener listener, boolean once) {
        deliver(listener, path, valueAt(root, path));
        if (!once) watches.add(new Watch(path, listener));
    }

    void unlisten(List<String> path, ValueEventListener listener) {
        watches.removeIf(w -> w.path.equals(path) && w.listener == listener);
    }

    // Applies all entries at once, then tells each listener whose value changed.
    void update(List<String> base, Map<String, Object> update) {
        Object before = root;
        for (Map.Entry<String, Object> e : update.entrySet()) {
            root = put(root, Query.append(base, e.getKey()), 0, normalize(e.getValue()));
        }
        for (Watch w : new ArrayList<>(watches)) {
            Object value = valueAt(root, w.path);
            if (!Objects.equals(valueAt(before, w.path), value)) deliver(w.listener, w.path, value);
        }
    }

    private static void deliver(ValueEventListener listener, List<String> path, Object value) {
        DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(path), value);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> map = new LinkedHashMap<>();
        if (node instanceof Map) map.putAll(castMap(node));
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    // A fresh copy as stored: integers as Long, other numbers as Double, empty maps as nothing.
    static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = normalize(e.getValue());
                if (v != null) map.put(String.valueOf(e.getKey()), v);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object map) {
        return (Map<String, Object>) map;
    }

    private static final class Watch {
        final List<String> path;
        final ValueEventListener listener;

        Watch(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
