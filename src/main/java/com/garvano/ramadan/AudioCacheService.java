/*
 * Runs an Android service that keeps one AudioCacheMap of downloadable audio items as current,
 * tied to currentFileName, and hands downloads, saves and loads to other services by intents.
 * Results come back as local broadcasts to four inner receivers registered in onCreate, which
 * update the map, clear the savingFileName and loadingFileName guards and send on their own
 * AudioCache broadcasts. Downloads in flight are tracked by pendingUrls and activeDownloads; the
 * service enters the foreground when a download starts, and when the count drops to zero it leaves
 * it and saves the map if lastModifiedTime is past lastSavedTime. Maps are shared by file name
 * through a static registry.
 */
package com.garvano.ramadan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service, driven by action intents in onStartCommand, and as a bound
 * one, whose binder wraps this instance so clients call the AudioCacheApi methods directly.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi {
    /**
     * Set in onCreate and used for every outgoing broadcast and every receiver registration, so it
     * is null until onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the saved cache file that currentCache belongs to; empty means none is chosen yet.
     * It tags each started download and is the fallback name for SAVE_CACHE and LOAD_CACHE.
     */
    String currentFileName = "";

    /**
     * Static, so it is shared by all instances and outlives any one of them. Created lazily by
     * registerCache; it maps a cache file name to its map, which getCache then looks up.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Time of the last status change, position change or load; compared with lastSavedTime by
     * isModified.
     */
    private long lastModifiedTime;
    /**
     * Only ever takes the value of savingStartTime once a save reports success.
     */
    private long lastSavedTime;
    /**
     * Taken when a save starts rather than when it ends, so a change made while the save runs is
     * newer and still counts as modified.
     */
    private long savingStartTime;
    /**
     * File whose save is in progress; startSaving refuses to start a second save of the same name
     * until the saver receiver clears this.
     */
    private String savingFileName;
    /**
     * File whose load is in progress; loadFile skips a second load of the same name, and the
     * loader receiver clears it on each outcome it handles.
     */
    private String loadingFileName;
    /**
     * File to load once the running save ends; the saver receiver loads it on success, cancel or
     * error and then empties it.
     */
    private String nextFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of downloads this service handed on; never kept below zero. When it reaches zero the
     * cache is saved if modified and the foreground notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose downloads are in flight; created on first add and set back to null whenever it
     * becomes empty, so every read checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * If set, receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener statusListener;
    /**
     * Given to every map this service creates or adopts; a successful delete becomes a DELETED
     * broadcast with the URL and path, a failed one an ERROR broadcast whose FILE extra is the
     * URL.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener () {
        @Override
        public final void onDeleted (String url, String path, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted (url, path);
            }
            else {
                broadcastErrorMessage (url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Attached to the current map so that each item status change is both recorded as a
     * modification and announced in a local STATUS_CHANGE broadcast carrying the status name and
     * the item key.
     */
    private StatusListener cacheStatusListener = new StatusListener () {
        @Override
        public final void onStatusChanged (String key, CacheItem.Status status) {
            // Without this stamp a status change would not make isModified true, and the next
            // saveIfModified would skip writing it.
            lastModifiedTime = System.currentTimeMillis ();
            Intent intent = new Intent ();
            intent.setAction ("com.garvano.ramadan.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory (Intent.CATEGORY_DEFAULT);
            intent.putExtra ("com.garvano.ramadan.extra.STATUS", status.name ());
            intent.putExtra ("com.garvano.ramadan.extra.FILE", key);
            localBroadcastManager.sendBroadcast (intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Built with the delete listener only; onCreate adds the status listener, and switchFile or
     * mergeAndDeleteCache later replace this map.
     */
    AudioCacheMap currentCache = new AudioCacheMap (deleteListener);

    /**
     * A null cache removes the entry for that name; a null or empty name does nothing at all.
     * Registering a second map under the same name replaces the first.
     */
    public static void registerCache (String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length () > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<> ();
            }

            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put (fileName, cache);
                }
                else {
                    audioCaches.remove (fileName);
                }
            }
        }
    }

    /**
     * Gives null for a null or empty name, before anything was registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCache (String fileName) {
        return (fileName != null && fileName.length () > 0 && audioCaches != null) ?
            audioCaches.get (fileName) :
            null;
    }

    /**
     * Records the flag under the key "notfound_" plus the name, for example "notfound_day3" for
     * "day3", in the private preferences file "AudioCacheService"; apply writes it to disk in the
     * background.
     */
    private static void markNotFound (Context context, String fileName) {
        if (fileName != null && fileName.length () > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences ("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor toUpdate = sharedPref.edit ();
                if (toUpdate != null) {
                    toUpdate.putBoolean ("notfound_" + fileName, true);
                    toUpdate.apply ();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes. Unlike markNotFound it needs a non-null fileName; an
     * empty name gives false without reading preferences.
     */
    static boolean isNotFound (Context context, String fileName) {
        boolean result = false;
        if (fileName.length () > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences (
                "AudioCacheService",
                Context.MODE_PRIVATE
            );
            if (sharedPref != null) {
                result = sharedPref.getBoolean ("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Both times start at 0, so a new service counts as unmodified until its first status change,
     * position change or load.
     */
    private boolean isModified () {
        // For example, a status change at 1000 after a save that started at 900 gives 1000 > 900,
        // so true.
        return this.lastModifiedTime > this.lastSavedTime;
    }

    private void saveIfModified () {
        // Saves the current map under currentFileName; while no file name is chosen, startSaving
        // ignores the call.
        if (isModified ()) {
            startSaving (currentFileName, currentCache);
        }
    }

    private void startSaving (String fileName, AudioCacheMap cache) {
        // A save of a different file may start while one is running; savingFileName then names the
        // newer file, so the saver receiver ignores the result of the earlier one.
        if (fileName != null && fileName.length () > 0 && cache != null && !fileName.equals (this.savingFileName)) {
            Intent saveIntent = new Intent (this, AudioCacheSaver.class);
            // Registers the map under the name sent in the intent, replacing any map already
            // stored there, so getCache of that name returns the map being saved.
            AudioCacheService.registerCache (fileName, cache);
            saveIntent.putExtra ("com.garvano.ramadan.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            this.savingStartTime = System.currentTimeMillis ();
            // On Android O and later ContextCompat starts it as a foreground service, on older
            // versions with startService.
            ContextCompat.startForegroundService (this, saveIntent);
        }
    }

    /**
     * Builds one builder lazily and reuses it for the start notification and for every progress
     * update, on the "audio_cache" channel that onCreate creates. With setOnlyAlertOnce, an update
     * to an already shown notification makes no new alert.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder (getApplicationContext (), "audio_cache")
                .setContentTitle (getString (R.string.status_downloading))
                .setCategory (NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon (android.R.drawable.stat_sys_download)
                .setTicker ("")
                .setOnlyAlertOnce (true)
                .setOngoing (true)
                .setShowWhen (false);
        }
        return this.notificationBuilder;
    }

    /**
     * Being a set, adding a URL that is already pending changes nothing.
     */
    private void addPending (String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<> ();
        }
        this.pendingUrls.add (url);
    }

    /**
     * Sent when a pending load or save of this file was cancelled.
     */
    final void broadcastCancelled (String fileName) {
        Intent intent = new Intent ();
        intent.setAction ("com.garvano.ramadan.AudioCache.broadcast.CANCELLED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.garvano.ramadan.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Tells listeners that the local file at toPath for the item fromUri was removed.
     */
    final void broadcastDeleted (String fromUri, String toPath) {
        Intent intent = new Intent ();
        intent.setAction ("com.garvano.ramadan.AudioCache.broadcast.DELETED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.garvano.ramadan.extra.FROM_URI", fromUri);
        intent.putExtra ("com.garvano.ramadan.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast (intent);
    }

    final void broadcastDownloaded (String fromUri, String toPath) {
        Intent intent = new Intent ();
        intent.setAction ("com.garvano.ramadan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.garvano.ramadan.extra.FROM_URI", fromUri);
        intent.putExtra ("com.garvano.ramadan.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Carries an empty FILE extra and no message, so listeners learn only that something failed.
     */
    final void broadcastError () {
        Intent intent = new Intent ();
        intent.setAction ("com.garvano.ramadan.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.garvano.ramadan.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Unlike broadcastError, names the file or URL and adds a readable message.
     */
    final void broadcastErrorMessage (String fileName, String message) {
        Intent intent = new Intent ();
        intent.setAction ("com.garvano.ramadan.AudioCache.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.garvano.ramadan.extra.ERROR_MESSAGE", message);
        intent.putExtra ("com.garvano.ramadan.extra.FILE", fileName);
        this.localBroadcastManager.sendBroadcast (intent);
    }

    final void broadcastLoaded (String fileName) {
        Intent intent = new Intent ();
        intent.setAction ("com.garvano.ramadan.AudioCache.broadcast.LOADED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.garvano.ramadan.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast (intent);
    }

    /**
     * Skips a null or empty name and a file whose load is still running. Loading does not make the
     * file current; that happens only in the LOADED handler, and only when the name already equals
     * currentFileName.
     */
    final void loadFile (String fileName) {
        if (fileName != null && fileName.length () > 0 && !fileName.equals (this.loadingFileName)) {
            Intent loadIntent = new Intent (this, AudioCacheLoader.class);
            loadIntent.putExtra ("com.garvano.ramadan.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService (loadIntent);
            // A load started by any path removes the same file from the deferred slot, so the
            // saver receiver won't load it a second time.
            if (fileName.equals (this.nextFileName)) {
                this.nextFileName = "";
            }
        }
    }

    /**
     * False when nothing is pending or url is null.
     */
    final boolean isPending (String url) {
        return this.pendingUrls != null &&
            url != null &&
            this.pendingUrls.contains (url);
    }

    /**
     * Always writes currentCache, whatever map was registered under fileName; startSaving then
     * registers currentCache under that name in its place.
     */
    final void saveFile (String fileName) {
        startSaving (fileName, currentCache);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or newly
     * handed to the downloader; false for a null or empty URL, a null map, or when
     * NetworkChecker.isAvailable() returns false. overwrite only decides whether the cached-file
     * shortcut is tried.
     */
    public final boolean startDownload (
        String fromUrl,
        boolean overwrite,
        boolean autoplay,
        PendingIntent autoplayIntent
    ) {
        // Checked first, so a repeated request for a URL in flight starts nothing and still
        // reports success.
        if (isPending (fromUrl)) {
            return true;
        }

        if (currentCache != null && fromUrl != null && fromUrl.length () > 0) {
            // An item listed in the cache whose file has gone from disk falls through and is
            // downloaded again.
            if (!overwrite && currentCache.isInCache (fromUrl)) {
                String toPath = currentCache.getPath (fromUrl);
                if (new File (toPath).exists ()) {
                    // Setting READY goes through cacheStatusListener, so it also marks the cache
                    // modified and broadcasts STATUS_CHANGE.
                    currentCache.setStatus (fromUrl, CacheItem.Status.READY);
                    Intent intent = new Intent ();
                    intent.setAction ("com.garvano.ramadan.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory (Intent.CATEGORY_DEFAULT);
                    intent.putExtra ("com.garvano.ramadan.extra.FROM_URI", fromUrl);
                    intent.putExtra ("com.garvano.ramadan.extra.TO_PATH", toPath);
                    this.localBroadcastManager.sendBroadcast (intent);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable ()) {
                // Marked QUEUED before the download starts, so listeners see the change at once.
                currentCache.setStatus (fromUrl, CacheItem.Status.QUEUED);
                File cacheFolder = new File (currentCache.getFolder ());
                // Creates the cache folder and any missing parents; if it already exists nothing
                // changes.
                cacheFolder.mkdirs ();
                String toPath = currentCache.makePath (fromUrl);
                // Storing the new path in the map before reading it back keeps the map and the
                // downloader intent in agreement about where the file goes.
                currentCache.setPath (fromUrl, toPath);
                Intent downloadIntent = new Intent (this, FileDownloader.class);
                downloadIntent.putExtra ("com.garvano.ramadan.extra.FROM_URI", fromUrl);
                downloadIntent.putExtra ("com.garvano.ramadan.extra.TO_PATH", currentCache.getPath (fromUrl));
                downloadIntent.putExtra ("com.garvano.ramadan.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra ("com.garvano.ramadan.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file in use now; if the service has switched
                // files by the time the result arrives, FileDownloaderReceiver uses this to send
                // it to AudioCacheUpdater.
                downloadIntent.putExtra ("com.garvano.ramadan.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra ("com.garvano.ramadan.extra.TIMESTAMP", System.currentTimeMillis ());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra ("com.garvano.ramadan.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra ("com.garvano.ramadan.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<> ();
                list.add ("text/html");
                downloadIntent.putStringArrayListExtra ("com.garvano.ramadan.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService (downloadIntent);
                // Counted and shown only for a download that really was handed on.
                Notification notification = getNotificationBuilder ()
                    .setContentText ("")
                    .build ();
                // Each handed-on download raises the counter by one and calls startForeground
                // again with the same id, which keeps the single notification rather than adding
                // one.
                activeDownloads++;
                startForeground (R.id.audio_download_notification, notification);
                // Added last, so isPending turns true only for a download that really started.
                addPending (fromUrl);
                return true;
            }
        }

        return false;
    }

    /**
     * With no map registered under fileName, a fresh empty map is created, registered and loaded
     * into; the LOADED broadcast later calls this again with removeOld true. With a registered
     * map, it adopts this service's listeners and, when removeOld is set and it differs from the
     * current map, merge is called on it with the current map as argument before it becomes
     * current.
     */
    final void switchFile (String fileName, boolean removeOld) {
        AudioCacheMap cache = getCache (fileName);
        if (cache == null) {
            this.currentCache = new AudioCacheMap (this.deleteListener);
            this.currentCache.statusListener = this.cacheStatusListener;
            AudioCacheService.registerCache (fileName, this.currentCache);
            loadFile (fileName);
        }
        else {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.cacheStatusListener;
            if (removeOld && this.currentCache != null && cache != this.currentCache) {
                cache.merge (this.currentCache);
            }
            this.currentCache = cache;
        }

        // Set in both branches, so downloads started from now on are tagged with the new file
        // name.
        this.currentFileName = fileName;
    }

    /**
     * Handles the four AudioCacheLoader results. The MERGE_AND_DELETE extra separates loads meant
     * to be folded into the current map from loads of the current file itself; the latter are
     * matched by file name against currentFileName or loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.garvano.ramadan.AudioCacheLoader.broadcast.LOADED".equals (action)) {
                String fileName = intent.getStringExtra ("com.garvano.ramadan.extra.FILENAME");
                boolean delete = false;
                if (fileName != null && fileName.length () > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra ("com.garvano.ramadan.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Only this path can set delete, and only when a map was registered under
                        // the loaded name.
                        delete = mergeAndDeleteCache (fileName);
                    }
                    else if (fileName.equals (currentFileName)) {
                        // A load for the current file makes the registered map current, merging
                        // the previous current map into it.
                        switchFile (fileName, true);
                        if (fileName.equals (nextFileName)) {
                            nextFileName = "";
                        }
                        // Marking the cache modified makes the next saveIfModified write the
                        // result of the load.
                        lastModifiedTime = System.currentTimeMillis ();
                        broadcastLoaded (fileName);
                        loadingFileName = "";
                    }
                    else if (fileName.equals (loadingFileName)) {
                        loadingFileName = "";
                    }
                }

                // After a merge, the LOADED broadcast is sent and the cache marked modified, as
                // for a load of the current file.
                if (delete) {
                    lastModifiedTime = System.currentTimeMillis ();
                    broadcastLoaded (fileName);
                }
            }
            else if ("com.garvano.ramadan.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
                String fileName = intent.getStringExtra ("com.garvano.ramadan.extra.FILENAME");
                // A cancel for anything other than the load in progress is ignored.
                if (fileName != null && fileName.equals (loadingFileName)) {
                    broadcastCancelled (fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.garvano.ramadan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
                String fileName = intent.getStringExtra ("com.garvano.ramadan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra ("com.garvano.ramadan.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded in preferences, and
                // loadingFileName is left as it was; otherwise, if it was the load in progress, an
                // error is broadcast and the guard cleared.
                if (mergeAndDelete) {
                    markNotFound (AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals (loadingFileName)) {
                    broadcastError ();
                    loadingFileName = "";
                }
            }
            else if ("com.garvano.ramadan.AudioCacheLoader.broadcast.ERROR".equals (action)) {
                boolean mergeAndDelete = intent.getBooleanExtra ("com.garvano.ramadan.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are dropped without any broadcast.
                if (!mergeAndDelete) {
                    String fileName = intent.getStringExtra ("com.garvano.ramadan.extra.FILENAME");
                    if (fileName != null && fileName.equals (loadingFileName)) {
                        broadcastError ();
                        loadingFileName = "";
                    }
                }
            }
        }

        // Merges a loaded cache into the current one, then deletes its saved file.
        private boolean mergeAndDeleteCache (String fileName) {
            // Works only for a file other than currentFileName whose map is registered. For
            // example, with currentFileName "A" and a loaded "B": B's map takes the listeners,
            // merge is called on it with A's map, it becomes current and is registered under "A",
            // B's saved file is deleted in the background, "notfound_B" is set and "B" leaves the
            // registry. Returns true only when all of that ran.
            boolean result = false;
            if (fileName != null && fileName.length () > 0 && !fileName.equals (currentFileName)) {
                AudioCacheMap currentCache = getCache (fileName);
                if (currentCache != null) {
                    if (currentCache != null) {
                        currentCache.deleteListener = deleteListener;
                        currentCache.statusListener = cacheStatusListener;
                        if (currentCache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                            currentCache.merge (AudioCacheService.this.currentCache);
                        }
                        AudioCacheService.this.currentCache = currentCache;
                        // Re-registering under currentFileName makes getCache of the current name
                        // return the map that now holds the merged items.
                        registerCache (AudioCacheService.this.currentFileName, AudioCacheService.this.currentCache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File savedCache = getFileStreamPath (fileName);
                    final String cachePath = savedCache.getAbsolutePath ();
                    if (savedCache.exists ()) {
                        FileDeleteTask task = new FileDeleteTask (new FileDeleteTask.DeleteCallback () {
                            @Override
                            public final void onResult (boolean success) {
                            }
                        });
                        // The delete result is not used; markNotFound below runs whether or not
                        // the file existed or was removed.
                        task.execute (cachePath);
                    }

                    markNotFound (AudioCacheService.this, fileName);
                    result = true;

                    if (fileName != null && fileName.length () > 0 && audioCaches != null) {
                        audioCaches.remove (fileName);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Handles the three AudioCacheSaver results. Each one is acted on only if it names the save in
     * progress; each clears savingFileName and then loads a deferred nextFileName, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.garvano.ramadan.AudioCacheSaver.broadcast.SAVED".equals (action)) {
                String fileName = intent.getStringExtra ("com.garvano.ramadan.extra.FILENAME");
                // A result for an older save that a newer startSaving replaced does not match and
                // is ignored.
                if (fileName != null && fileName.equals (savingFileName)) {
                    // Only a successful save advances lastSavedTime, to the time it started, so a
                    // change made while it ran still counts. After a cancel or error the cache
                    // still counts as modified, so the next saveIfModified tries again.
                    lastSavedTime = savingStartTime;
                    Intent onwardIntent = new Intent ();
                    onwardIntent.setAction ("com.garvano.ramadan.AudioCache.broadcast.SAVED");
                    onwardIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    onwardIntent.putExtra ("com.garvano.ramadan.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast (onwardIntent);
                    savingFileName = "";
                    // The deferred load starts only after the save has ended, whatever its
                    // outcome, and the slot is emptied afterwards.
                    if (nextFileName != null && nextFileName.length () > 0) {
                        loadFile (nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.garvano.ramadan.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
                String fileName = intent.getStringExtra ("com.garvano.ramadan.extra.FILENAME");
                if (fileName != null && fileName.equals (savingFileName)) {
                    broadcastCancelled (fileName);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length () > 0) {
                        loadFile (nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.garvano.ramadan.AudioCacheSaver.broadcast.ERROR".equals (action)) {
                String fileName = intent.getStringExtra ("com.garvano.ramadan.extra.FILENAME");
                if (fileName != null && fileName.equals (savingFileName)) {
                    broadcastError ();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length () > 0) {
                        loadFile (nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by the KEY extra, which FileDownloaderReceiver sets
     * to the download URL when it forwards a download that belongs to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.garvano.ramadan.AudioCacheUpdater.broadcast.SAVED".equals (action)) {
                String url = intent.getStringExtra ("com.garvano.ramadan.extra.KEY");
                if (url != null && url.length () > 0) {
                    String path = intent.getStringExtra ("com.garvano.ramadan.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra ("com.garvano.ramadan.extra.AUTOPLAY", false);
                    // The autoplay intent is sent from here for forwarded downloads; a
                    // CanceledException from a pending intent that is no longer valid is
                    // swallowed, so the bookkeeping below still runs.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra ("com.garvano.ramadan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send ();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a download this service counts as pending lowers activeDownloads. For
                    // example, with two pending downloads the first result leaves 1, the second 0,
                    // which saves if modified and removes the foreground notification. A download
                    // that is not pending is only announced.
                    if (isPending (url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove (url);
                            if (pendingUrls.isEmpty ()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded (url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified ();
                            stopForeground (true);
                        }
                    }
                    else {
                        broadcastDownloaded (url, path);
                    }
                }
            }
            else if ("com.garvano.ramadan.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
                String key = intent.getStringExtra ("com.garvano.ramadan.extra.KEY");
                // Unlike SAVED, a cancel is not broadcast; only a pending download's bookkeeping
                // is undone.
                if (key != null && key.length () > 0 && isPending (key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove (key);
                        if (pendingUrls.isEmpty ()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified ();
                        stopForeground (true);
                    }
                }
            }
            else if ("com.garvano.ramadan.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
                String key = intent.getStringExtra ("com.garvano.ramadan.extra.KEY");
                // As with a cancel, a failed update only undoes a pending download's bookkeeping,
                // without any broadcast.
                if (key != null && key.length () > 0 && isPending (key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove (key);
                        if (pendingUrls.isEmpty ()) {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified ();
                        stopForeground (true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the current map when it was tagged
     * with currentFileName or when the current map already knows the URL; a finished download
     * tagged with another cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
        extends    BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action    = intent.getAction ();
            String cacheFileName = intent.getStringExtra ("com.garvano.ramadan.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the cache file currently in use
            boolean currentFile = (cacheFileName != null && cacheFileName.equals (currentFileName));
            if ("com.garvano.ramadan.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
                String fromUrl = intent.getStringExtra ("com.garvano.ramadan.extra.FROM_URI");
                // The current map must either own the download by its tag or already hold the
                // item, else the broadcast is ignored.
                if (fromUrl != null && fromUrl.length () > 0 && (currentFile || currentCache.hasItem (fromUrl))) {
                    String toPath = intent.getStringExtra ("com.garvano.ramadan.extra.TO_PATH");
                    currentCache.setStatus (fromUrl, CacheItem.Status.DOWNLOADING);

                    // Marks the URL as pending, which also covers downloads that were not started
                    // by startDownload, but activeDownloads is not raised here.
                    AudioCacheService.this.addPending (fromUrl);
                    {
                        Intent localIntent = new Intent ();
                        localIntent.setAction ("com.garvano.ramadan.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra ("com.garvano.ramadan.extra.FROM_URI", fromUrl);
                        localIntent.putExtra ("com.garvano.ramadan.extra.TO_PATH", toPath);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast (localIntent);
                    }
                }
            }
            // This chain starts with its own if, but since each intent has a single action, at
            // most one branch runs.
            if ("com.garvano.ramadan.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
                String fromUrl = intent.getStringExtra ("com.garvano.ramadan.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length () > 0) {
                    if (currentFile || currentCache.hasItem (fromUrl)) {
                        String toPath = intent.getStringExtra ("com.garvano.ramadan.extra.TO_PATH");
                        // The file is marked present before the DOWNLOADED status, so a listener
                        // reacting to that status already sees the item as available.
                        currentCache.setAvailable (fromUrl, true);
                        currentCache.setStatus (fromUrl, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra ("com.garvano.ramadan.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra ("com.garvano.ramadan.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send ();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Must be worked out before the URL leaves pendingUrls, since after
                        // removal isPending would return false. Downloads tagged with the current
                        // file lower the count even if not pending; the clamp at zero absorbs any
                        // extra decrement.
                        boolean decreasePending = (currentFile || AudioCacheService.this.isPending (fromUrl));
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove (fromUrl);
                            if (AudioCacheService.this.pendingUrls.isEmpty ()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded (fromUrl, toPath);

                        if (decreasePending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfModified ();
                                stopForeground (true);
                            }
                        }
                    }

                    // Runs even when the block above already updated the current map, because a
                    // download tagged with another cache file still has to reach that file's saved
                    // state.
                    if (!currentFile) {
                        String toPath = intent.getStringExtra ("com.garvano.ramadan.extra.TO_PATH");
                        // Only a result with a non-empty cache name, URL and path is forwarded;
                        // any other is dropped here.
                        if (cacheFileName != null && !cacheFileName.isEmpty () && fromUrl != null && !fromUrl.isEmpty () && toPath != null && !toPath.isEmpty ()) {
                            Intent updateIntent = new Intent ("com.garvano.ramadan.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext (), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, including
                                // AUTOPLAY and AUTOPLAY_INTENT, so AudioCacheUpdaterReceiver can
                                // send the autoplay intent later.
                                updateIntent.putExtras (intent.getExtras ());
                            }
                            updateIntent.putExtra ("com.garvano.ramadan.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra ("com.garvano.ramadan.extra.KEY", fromUrl);
                            updateIntent.putExtra ("com.garvano.ramadan.extra.PATH", toPath);
                            ContextCompat.startForegroundService (AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.garvano.ramadan.FileDownloader.broadcast.PROGRESS".equals (action)) {
                String fromUrl = intent.getStringExtra ("com.garvano.ramadan.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length () > 0) {
                    if (currentFile || currentCache.hasItem (fromUrl)) {
                        long progressBytes = intent.getLongExtra ("com.garvano.ramadan.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra ("com.garvano.ramadan.extra.TOTAL_BYTES", 0);
                        String fileName = "";
                        String path = intent.getStringExtra ("com.garvano.ramadan.extra.TO_PATH");
                        // Shows only the last path segment, for example "/cache/abc.mp3" becomes
                        // "abc.mp3"; a backslash is used when there is no forward slash, and a
                        // path with neither is shown whole.
                        if (path != null) {
                            fileName = path;
                            int slash = fileName.lastIndexOf ('/');
                            if (slash < 0) {
                                slash = fileName.lastIndexOf ('\\');
                            }

                            if (slash >= 0) {
                                fileName = fileName.substring (slash + 1);
                            }
                        }
                        // The int casts keep the low 32 bits, so byte counts display correctly
                        // only up to Integer.MAX_VALUE.
                        Notification notification = getNotificationBuilder ()
                            .setContentText (fileName)
                            .setProgress ((int) totalBytes, (int) progressBytes, false)
                            .build ();
                        // Uses the same id as startForeground, so the update replaces the
                        // foreground notification instead of adding another.
                        notificationManager.notify (R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.garvano.ramadan.FileDownloader.broadcast.CANCELLED".equals (action)) {
                String fromUrl = intent.getStringExtra ("com.garvano.ramadan.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length () > 0) {
                    if (currentFile || currentCache.hasItem (fromUrl)) {
                        // Only the status changes; apart from the STATUS_CHANGE this triggers, no
                        // broadcast is sent for a cancelled download.
                        currentCache.setStatus (fromUrl, CacheItem.Status.CANCELLED);

                        boolean decreasePending = (currentFile || AudioCacheService.this.isPending (fromUrl));
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove (fromUrl);
                            if (AudioCacheService.this.pendingUrls.isEmpty ()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        if (decreasePending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfModified ();
                                stopForeground (true);
                            }
                        }
                    }
                }
            }
            else if ("com.garvano.ramadan.FileDownloader.broadcast.ERROR".equals (action)) {
                String fromUrl = intent.getStringExtra ("com.garvano.ramadan.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length () > 0) {
                    if (currentFile || currentCache.hasItem (fromUrl)) {
                        // Sets the ERROR status, then sends an ERROR broadcast, using the
                        // downloader's message when it is non-empty and broadcastError otherwise.
                        currentCache.setStatus (fromUrl, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra ("com.garvano.ramadan.extra.ERROR_MESSAGE");
                        if (error != null && error.length () > 0) {
                            Intent localIntent = new Intent ();
                            localIntent.setAction ("com.garvano.ramadan.AudioCache.broadcast.ERROR");
                            localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra ("com.garvano.ramadan.extra.FILE", error);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast (localIntent);
                        }
                        else {
                            AudioCacheService.this.broadcastError ();
                        }

                        // As with DOWNLOADED, this is worked out before the URL leaves
                        // pendingUrls.
                        boolean decreasePending = (currentFile || AudioCacheService.this.isPending (fromUrl));
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove (fromUrl);
                            if (AudioCacheService.this.pendingUrls.isEmpty ()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        if (decreasePending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfModified ();
                                stopForeground (true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind (Intent intent) {
        // Each bind gets a new binder wrapping this service, so every client works on the same
        // current map.
        return new ServiceBinder<> (this);
    }

    @Override
    public void onCreate () {
        super.onCreate ();
        this.localBroadcastManager = LocalBroadcastManager.getInstance (this);
        this.notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the channel is low importance,
        // hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel (
                "audio_cache",
                getString (R.string.audio_manager_notification_channel),
                importance
            );
            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channel.setShowBadge (false);
            channel.enableLights (false);
            channel.enableVibration (false);
            notificationManager.createNotificationChannel (channel);
        }

        // The shared EMPTY map must not get this service's listener, so it is replaced by a
        // private map first.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap (this.deleteListener);
        }
        // From here on every status change in the current map reaches cacheStatusListener.
        this.currentCache.statusListener = this.cacheStatusListener;

        // Registered with LocalBroadcastManager, so only broadcasts sent through that manager in
        // this process arrive.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.garvano.ramadan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction ("com.garvano.ramadan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction ("com.garvano.ramadan.FileDownloader.broadcast.PROGRESS");
            filter.addAction ("com.garvano.ramadan.FileDownloader.broadcast.CANCELLED");
            filter.addAction ("com.garvano.ramadan.FileDownloader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver ();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver (this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.garvano.ramadan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction ("com.garvano.ramadan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction ("com.garvano.ramadan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver ();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver (this.saverReceiver, filter);
                // Starts with no save in progress, so the first startSaving is not blocked.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.garvano.ramadan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction ("com.garvano.ramadan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction ("com.garvano.ramadan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction ("com.garvano.ramadan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver ();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver (this.loaderReceiver, filter);
                // Starts with no load in progress, so the first loadFile is not blocked.
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.garvano.ramadan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction ("com.garvano.ramadan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction ("com.garvano.ramadan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver ();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver (this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy () {
        // Receivers are removed first, so no broadcast can act on the map while it is being
        // detached.
        if (this.downloaderReceiver != null) {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver (this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver (this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the guard before saveIfModified below makes sure the final save cannot be
            // blocked by a save that is still listed as running.
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver (this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver (this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Starts the final save while currentCache is still set; its result is no longer received,
        // because the saver receiver is already gone.
        saveIfModified ();

        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        // The public methods and the delete callback check for null, so after this they give
        // defaults or do nothing.
        this.currentCache = null;

        super.onDestroy ();
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory ();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Needs an intent with a non-null action; unknown actions fall through and only return the
        // flag.
        String action = intent.getAction ();
        if (action.equals ("com.garvano.ramadan.AudioCache.action.START")) {
            // Nothing to do for this action
        }
        else if (action.equals ("com.garvano.ramadan.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra ("com.garvano.ramadan.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFileName.
            if ((fileName == null || fileName.length () == 0) && this.currentFileName != null && this.currentFileName.length () > 0) {
                fileName = this.currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra ("com.garvano.ramadan.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped unless a status change, position change
            // or load happened after the last successful save.
            if (! onlyIfChanged || isModified ()) {
                saveFile (fileName);
            }
        }
        else if (action.equals ("com.garvano.ramadan.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra ("com.garvano.ramadan.extra.FILENAME");
            if ((fileName == null || fileName.length () == 0) && this.currentFileName != null && this.currentFileName.length () > 0) {
                fileName = this.currentFileName;
            }
            // Only starts the load; the file becomes current only if its name already equals
            // currentFileName when LOADED arrives.
            loadFile (fileName);
        }
        else if (action.equals ("com.garvano.ramadan.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        }
        else if (action.equals ("com.garvano.ramadan.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra ("com.garvano.ramadan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra ("com.garvano.ramadan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra ("com.garvano.ramadan.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra ("com.garvano.ramadan.extra.AUTOPLAY_INTENT");
            // The intent extras map directly onto startDownload; its result is not reported back
            // to the sender.
            startDownload (fromUrl, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals ("com.garvano.ramadan.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra ("com.garvano.ramadan.extra.FROM_URI");
            deleteCachedFile (fromUrl);
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved (Intent intent) {
        super.onTaskRemoved (intent);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public final boolean hasItem (String key) {
        // Each delegating method below falls back to false, an empty item, an empty path or no
        // action once onDestroy has cleared currentCache.
        return this.currentCache != null && this.currentCache.hasItem (key);
    }

    @Override
    public final boolean isInCache (String key) {
        return this.currentCache != null && this.currentCache.isInCache (key);
    }

    @Override
    public final CacheItem getItem (String key) {
        return this.currentCache != null ? this.currentCache.getItem (key) : CacheItem.empty ();
    }

    @Override
    public final void setItemStatus (String url, CacheItem.Status status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus (url, status);
        }
    }

    @Override
    public final void setItemAvailable (String key, boolean available) {
        if (this.currentCache != null) {
            this.currentCache.setAvailable (key, available);
        }
    }

    @Override
    public final String getPath (String url) {
        return this.currentCache != null ? this.currentCache.getPath (url) : "";
    }

    /**
     * Resolves a cache item's file path against the cache folder; an absolute path stays as it is.
     */
    final String getCacheFilePath (String path) {
        // Needs a non-null current map. For example, "abc.mp3" with folder "/x/cache" gives
        // "/x/cache/abc.mp3".
        File file = new File (path);
        return file.isAbsolute () ? path : new File (currentCache.getFolder (), path).getPath ();
    }

    /**
     * A changed position counts as a modification, so that the next save writes it.
     */
    @Override
    public final void setItemProgress (String url, int progress) {
        if (this.currentCache != null) {
            // Comparing before storing keeps an unchanged value, such as 120 set again over a
            // stored 120, from marking the cache modified.
            if (this.currentCache.getItem (url).progress != progress) {
                lastModifiedTime = System.currentTimeMillis ();
            }
            this.currentCache.setProgress (url, progress);
        }
    }


    @Override
    public final boolean download (String url) {
        // A plain download: the cached-file shortcut is used when possible, and no autoplay is
        // requested.
        return startDownload (url, false, false, null);
    }

    @Override
    public final boolean deleteCachedFile (String url) {
        boolean result = false;
        // Requires a non-empty URL that the current map lists as cached, and
        // NetworkChecker.isAvailable() must return true; if any check fails, nothing happens and
        // false is returned.
        if (this.currentCache != null && url != null && url.length () > 0 && NetworkChecker.isAvailable () && this.currentCache.isInCache (url)) {
            final String path = this.currentCache.getPath (url);
            if (path != null && path.length () > 0) {
                if (new File (path).exists ()) {
                    // Deletion runs asynchronously; the callback reads currentCache when it runs,
                    // which may be a different map if the file was switched meanwhile, or null
                    // once the service is destroyed.
                    FileDeleteTask task = new FileDeleteTask (new FileDeleteTask.DeleteCallback () {
                        @Override
                        public final void onResult (boolean success) {
                            if (success) {
                                if (currentCache != null) {
                                    currentCache.setAvailable(url, false);
                                    currentCache.setStatus(url, CacheItem.Status.READY);
                                }
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorMessage (url, getString (R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute (path);
                }
                else {
                    // If the file is already gone, the item is reset at once, without a DELETED
                    // broadcast.
                    currentCache.setAvailable (url, false);
                    currentCache.setStatus (url, CacheItem.Status.READY);
                }
            }
            // True as soon as the checks above pass, even when the path is empty or the background
            // delete later fails.
            result = true;
        }
        return result;
    }
}
