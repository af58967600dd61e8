// Stand-in for Firebase Realtime Database (Google's server can't be had here): the value at a path when it was read.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        return new DataSnapshot(ref.child(path),
                FirebaseDatabase.valueAt(value, Query.append(Collections.<String>emptyList(), path)));
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return FirebaseDatabase.normalize(value);
    }

    public <T> T getValue(@NonNull Class<T> valueType) {
        return valueType.cast(convert(getValue(), valueType));
    }

    // In key order, like the real one.
    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (String key : new TreeMap<>(FirebaseDatabase.castMap(value)).keySet()) children.add(child(key));
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public String getKey() {
        return ref.getKey();
    }

    @NonNull
    public DatabaseReference getRef() {
        return ref;
    }

    // Numbers to the asked kind, a map to a model class; anything else as it is (a wrong type fails the cast).
    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number n = (Number) value;
            // A long that doesn't fit is truncated here; the real mapper throws a
            // DatabaseException for it.
            if (type == Integer.class || type == int.class) return n.intValue();
            if (type == Long.class || type == long.class) return n.longValue();
            if (type == Double.class || type == double.class) return n.doubleValue();
        }
        if (value instanceof Map && !type.isInstance(value) && !type.getName().startsWith("java.")) {
            return toModel((Map<?, ?>) value, type);
        }
        return value;
    }

    // A model class is made by its no-arg constructor, then its fields are set by name.
    private static Object toModel(Map<?, ?> map, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object model = constructor.newInstance();
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Fields are set straight by name, private ones too, with no setters or
                    // @PropertyName; the real mapper goes through public setters and public fields
                    // and honours that annotation.
                    Object v = map.get(field.getName());
                    if (v == null || Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    field.set(model, convert(v, field.getType()));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't make a " + type.getName() + " from the data", e);
        }
    }
}
