package com.garvano.ramadan;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Whether the downloaded file is available at filePath.
     */
    public boolean cached;
    public String filePath = "";
    public Status status = Status.NONE;
    /**
     * Stored playback position in milliseconds.
     */
    public int progress;

    /**
     * A new entry with no file, status NONE and position 0.
     */
    public static CacheItem empty () {
        return new CacheItem ();
    }
}
