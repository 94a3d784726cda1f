package com.garvano.ramadan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Applies a download finished under another cache file to that file: the entry KEY becomes
 * available and DOWNLOADED at PATH. Broadcasts SAVED with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT, ...), or CANCELLED or ERROR with KEY. Started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater () {
        super ("AudioCacheUpdater");
    }

    @Override
    public void onCreate () {
        super.onCreate ();
        AudioCacheSaver.enterForeground (this);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (!"com.garvano.ramadan.AudioCacheUpdater.action.SET_DOWNLOADED".equals (intent.getAction ())) {
            return;
        }
        String fileName = intent.getStringExtra ("com.garvano.ramadan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra ("com.garvano.ramadan.extra.KEY");
        String path = intent.getStringExtra ("com.garvano.ramadan.extra.PATH");
        String result = "SAVED";
        try {
            // A map registered under the name is the newest state of that file; otherwise the
            // file is read, and a missing file starts an empty map.
            AudioCacheMap cache = AudioCacheService.getCache (fileName);
            if (cache == null) {
                cache = new AudioCacheMap (null);
                try (DataInputStream in = new DataInputStream (new BufferedInputStream (openFileInput (fileName)))) {
                    cache.read (in);
                }
                catch (FileNotFoundException ignored) {
                }
            }
            cache.setPath (key, path);
            cache.setAvailable (key, true);
            cache.setStatus (key, CacheItem.Status.DOWNLOADED);
            if (this.cancelled) {
                result = "CANCELLED";
            }
            else {
                AudioCacheSaver.save (this, fileName, cache);
            }
        }
        catch (IOException | RuntimeException ex) {
            ex.printStackTrace ();
            result = "ERROR";
        }
        Intent broadcast = new Intent ("com.garvano.ramadan.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        if (result.equals ("SAVED")) {
            broadcast.putExtras (intent);
        }
        broadcast.putExtra ("com.garvano.ramadan.extra.KEY", key);
        LocalBroadcastManager.getInstance (this).sendBroadcast (broadcast);
    }

    @Override
    public void onDestroy () {
        this.cancelled = true;
        super.onDestroy ();
    }
}
