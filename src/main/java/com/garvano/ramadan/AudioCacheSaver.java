package com.garvano.ramadan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that internal file and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver () {
        super ("AudioCacheSaver");
    }

    /**
     * The short foreground notification of the cache's helper services, on AudioCacheService's
     * "audio_cache" channel.
     */
    static void enterForeground (IntentService service) {
        service.startForeground (R.id.audio_download_notification, new NotificationCompat.Builder (service, "audio_cache")
            .setSmallIcon (android.R.drawable.stat_sys_download)
            .setOnlyAlertOnce (true)
            .build ());
    }

    /**
     * Writes to a ".tmp" file first and renames it, so a failed save keeps the previous file.
     */
    static void save (Context context, String fileName, AudioCacheMap cache) throws IOException {
        File file = context.getFileStreamPath (fileName);
        File temp = context.getFileStreamPath (fileName + ".tmp");
        try (DataOutputStream out = new DataOutputStream (new BufferedOutputStream (context.openFileOutput (fileName + ".tmp", Context.MODE_PRIVATE)))) {
            cache.write (out);
        }
        if (!temp.renameTo (file)) {
            temp.delete ();
            throw new IOException ("Unable to write " + file);
        }
    }

    @Override
    public void onCreate () {
        super.onCreate ();
        enterForeground (this);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String fileName = intent.getStringExtra ("com.garvano.ramadan.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache (fileName);
        String result = "SAVED";
        if (this.cancelled) {
            result = "CANCELLED";
        }
        else if (cache == null) {
            result = "ERROR";
        }
        else {
            try {
                save (this, fileName, cache);
            }
            catch (IOException ex) {
                ex.printStackTrace ();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent ("com.garvano.ramadan.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra ("com.garvano.ramadan.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance (this).sendBroadcast (broadcast);
    }

    @Override
    public void onDestroy () {
        // Saves still queued when the service goes are reported as cancelled.
        this.cancelled = true;
        super.onDestroy ();
    }
}
