package com.garvano.ramadan;

/**
 * Told of every change of a cache entry's status.
 */
public interface StatusListener {
    void onStatusChanged (String key, CacheItem.Status status);
}
