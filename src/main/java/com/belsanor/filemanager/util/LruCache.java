package com.belsanor.filemanager.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map in access order that drops its least recently used entry once it holds more than
 * MAX_ENTRIES. It is not synchronized; ThumbnailLoader wraps it.
 */
class LruCache<K, V> extends LinkedHashMap<K, V> {

    private static final int MAX_ENTRIES = 100;

    LruCache() {
        super(16, 0.75f, true);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > MAX_ENTRIES;
    }
}
