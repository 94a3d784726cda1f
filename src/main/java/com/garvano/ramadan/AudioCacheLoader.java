package com.garvano.ramadan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the internal file named by FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 * Every broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader () {
        super ("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String fileName = intent.getStringExtra ("com.garvano.ramadan.extra.FILENAME");
        String result = "LOADED";
        try (DataInputStream in = new DataInputStream (new BufferedInputStream (openFileInput (fileName)))) {
            AudioCacheMap cache = new AudioCacheMap (null);
            cache.read (in);
            if (this.cancelled) {
                result = "CANCELLED";
            }
            else {
                AudioCacheService.registerCache (fileName, cache);
            }
        }
        catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException ex) {
            ex.printStackTrace ();
            result = "ERROR";
        }
        Intent broadcast = new Intent ("com.garvano.ramadan.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra ("com.garvano.ramadan.extra.FILENAME", fileName);
        broadcast.putExtra ("com.garvano.ramadan.extra.MERGE_AND_DELETE", intent.getBooleanExtra ("com.garvano.ramadan.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance (this).sendBroadcast (broadcast);
    }

    @Override
    public void onDestroy () {
        // A load still running when the service goes is reported as cancelled.
        this.cancelled = true;
        super.onDestroy ();
    }
}
