package com.garvano.ramadan;

/**
 * What the screen asks of the audio cache: entries are keyed by the track's url.
 */
public interface AudioCacheApi {
    boolean hasItem (String key);

    /**
     * True when the entry's file has been downloaded and is marked available.
     */
    boolean isInCache (String key);

    CacheItem getItem (String key);

    void setItemStatus (String url, CacheItem.Status status);

    void setItemAvailable (String key, boolean available);

    String getPath (String url);

    /**
     * Stores the playback position (milliseconds) to resume the track from.
     */
    void setItemProgress (String url, int progress);

    boolean download (String url);

    boolean deleteCachedFile (String url);
}
