package com.garvano.ramadan;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries keyed by url. Setters create the entry when it is missing. Read from the main
 * thread, the savers' worker threads and CacheSyncTask, so the entries live in a concurrent map.
 */
public class AudioCacheMap {
    /**
     * File format: this magic (version 1), the entry count, then per entry the url, the cached
     * flag, the file path, the status name and the stored position.
     */
    private static final int MAGIC = 0x41434d01;

    /**
     * A shared placeholder that never becomes a service's current map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap (null);

    public interface DeleteListener {
        void onDeleted (String url, String path, boolean result);
    }

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<> ();

    public AudioCacheMap (DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Adds the entries of other that this map lacks; entries present in both keep this map's.
     */
    public void merge (AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet ()) {
            this.items.putIfAbsent (entry.getKey (), entry.getValue ());
        }
    }

    public boolean isInCache (String url) {
        return hasItem (url) && this.items.get (url).cached;
    }

    public boolean hasItem (String url) {
        return url != null && this.items.containsKey (url);
    }

    /**
     * The entry itself, or a new empty item when there is none.
     */
    public CacheItem getItem (String url) {
        return hasItem (url) ? this.items.get (url) : CacheItem.empty ();
    }

    public CacheItem.Status getStatus (String url) {
        return getItem (url).status;
    }

    public String getPath (String url) {
        return getItem (url).filePath;
    }

    public void setPath (String url, String path) {
        item (url).filePath = path;
    }

    /**
     * The folder's path plus a name unique to the url, ending in the url's last path segment,
     * e.g. ".../cache/audio/6c3e0d8e1a2b4f70_remote.mp3".
     */
    public String makePath (String url) {
        String name = Uri.parse (url).getLastPathSegment ();
        name = name == null ? "" : "_" + name.replaceAll ("[^A-Za-z0-9._-]", "_");
        long id = UUID.nameUUIDFromBytes (url.getBytes (StandardCharsets.UTF_8)).getMostSignificantBits ();
        return new File (getFolder (), String.format ("%016x", id) + name).getPath ();
    }

    /**
     * The app's audio folder on external storage.
     */
    public String getFolder () {
        return new File (Environment.getExternalStorageDirectory (), "Android/data/com.garvano.ramadan/cache/audio").getPath ();
    }

    /**
     * Tells statusListener when the status actually changes.
     */
    public void setStatus (String url, CacheItem.Status status) {
        CacheItem item = item (url);
        if (item.status != status) {
            item.status = status;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged (url, status);
            }
        }
    }

    public void setAvailable (String url, boolean available) {
        item (url).cached = available;
    }

    public void setProgress (String url, int progress) {
        item (url).progress = progress;
    }

    private CacheItem item (String url) {
        CacheItem item = CacheItem.empty ();
        CacheItem old = this.items.putIfAbsent (url, item);
        return old != null ? old : item;
    }

    public void write (DataOutputStream out) throws IOException {
        // A copy, so the count matches the entries even while other threads add some.
        Map<String, CacheItem> copy = new HashMap<> (this.items);
        out.writeInt (MAGIC);
        out.writeInt (copy.size ());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet ()) {
            CacheItem item = entry.getValue ();
            out.writeUTF (entry.getKey ());
            out.writeBoolean (item.cached);
            out.writeUTF (item.filePath);
            out.writeUTF (item.status.name ());
            out.writeInt (item.progress);
        }
    }

    /**
     * Adds the entries read from in. A file of another format or version is an IOException.
     */
    public void read (DataInputStream in) throws IOException {
        if (in.readInt () != MAGIC) {
            throw new IOException ("Not an audio cache file");
        }
        for (int n = in.readInt (); n > 0; n--) {
            CacheItem item = CacheItem.empty ();
            String url = in.readUTF ();
            item.cached = in.readBoolean ();
            item.filePath = in.readUTF ();
            try {
                item.status = CacheItem.Status.valueOf (in.readUTF ());
            }
            catch (IllegalArgumentException ex) {
                throw new IOException ("Unknown cache status", ex);
            }
            item.progress = in.readInt ();
            this.items.put (url, item);
        }
    }
}
