package com.galnorix.utils.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache by id, shared by the loading threads.
 */
public class MemCache<T> {
    protected final ConcurrentHashMap<String, T> items = new ConcurrentHashMap<String, T>();

    public T get(String id) {
        return this.items.get(id);
    }

    public void put(String id, T item) {
        this.items.put(id, item);
    }

    public void clear() {
        this.items.clear();
    }
}
