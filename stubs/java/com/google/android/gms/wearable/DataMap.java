// Stand-in for Play Services Wearable's DataMap: typed values by key.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putStringArrayList(String key, ArrayList<String> value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    /**
     * Another type throws ClassCastException here; Play Services returns null.
     */
    public String getString(String key) {
        return get(key);
    }

    public long getLong(String key) {
        Long value = get(key);
        return value == null ? 0L : value;
    }

    public ArrayList<String> getStringArrayList(String key) {
        return get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
