package com.brivoto.dt.core.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap that also keeps the data type of each key it was given through put(key, value, type).
 */
public class LocalHashMap<K, V, T> extends HashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final Map<K, T> types = new HashMap<>();

    /**
     * Plain put(key, value) records no type, and remove leaves a recorded type behind.
     */
    public V put(K key, V value, T type) {
        types.put(key, type);
        return put(key, value);
    }
}
