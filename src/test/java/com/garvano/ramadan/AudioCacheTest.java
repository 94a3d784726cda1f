/*
 * Exercises AudioCacheService and the services it starts under Robolectric. Before each test,
 * setUp clears the static broadcast manager and cache registry and records every cache broadcast
 * into events. run() idles the main looper and delivers each started-service intent by hand,
 * recording its class and action in started. Tests first call open() or screen(), then act, then
 * call run(), and compare the ordered events and started lists, the files on disk and cache files
 * read back through AudioCacheMap.
 */
package com.garvano.ramadan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The audio cache, its downloads and its files, against the stub audio host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Served by the stub server; the downloaded bytes are compared with stubs/media/remote.mp3.
     */
    private static final String REMOTE = "http://localhost:18080/remote.mp3";
    /**
     * Prefix of every intent extra name the cache services read and send.
     */
    private static final String X = "com.garvano.ramadan.extra.";
    /**
     * One entry per broadcast: the action's last word, "=" plus the status for a status change, or
     * "ERROR" plus the file extra.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One entry per delivered service intent: the class's short name, plus a space and the
     * action's last segment when it has one.
     */
    private final List<String> started = new ArrayList<>();
    private Host host;
    private AudioCacheService cache;
    private ActivityController<Audio525168> controller;

    @Before
    public void setUp() {
        StubServer.ensureRunning();
        // Neither the broadcast manager nor the map registry may carry services of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared so each test loads its cache maps from files instead of reusing maps from an
        // earlier test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
        host = new Host();
        cache = host.service(AudioCacheService.class);
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Keeps the text after the last dot, e.g. "...AudioCache.broadcast.STATUS_CHANGE"
                // gives "STATUS_CHANGE".
                String a = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                events.add(a.equals("STATUS_CHANGE") ? "=" + i.getStringExtra(X + "STATUS") : a.equals("ERROR") ? a + " " + i.getStringExtra(X + "FILE") : a);
            }
        }, "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED".replaceAll("(\\w+)", "com.garvano.ramadan.AudioCache.broadcast.$1").split(" "));
    }

    private void listen(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String a : actions) {
            filter.addAction(a);
        }
        // The filter needs the DEFAULT category to match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /** Opens audio_cache.dat as the screen does on connecting; there is no such file yet. */
    private void open() {
        cache.switchFile("audio_cache.dat", false);
        // Processes whatever the switch started, then clears both lists so assertions see only the
        // test's own activity.
        run();
        events.clear();
        started.clear();
    }

    private Intent action(String action, String url) {
        return new Intent("com.garvano.ramadan.AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", url);
    }

    /** Delivers every started intent to its service, as Host.run does, noting each one. */
    private void run() {
        host.idle();
        // Idles after each delivery, so a service started by the one just run joins the queue in
        // order.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; host.idle()) {
            String name = i.getComponent().getShortClassName().replace(".", "");
            if (name.equals("AudioCacheService") && i.getAction() == null) {
                // Skipped without a delivery, so a bind does not reach onStartCommand as a start.
                continue; // the screen's bindService intent, which Robolectric lists as started
            }
            // E.g. ".AudioService" with action "com.garvano.ramadan.audio.action.PLAY" is noted as
            // "AudioService PLAY".
            started.add(name + (i.getAction() == null ? "" : " " + i.getAction().replaceAll(".*\\.", "")));
                Class<?> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), i.getComponent().getClassName());
            // The start id is the count of intents delivered so far.
            host.service(type.asSubclass(Service.class)).onStartCommand(i, 0, started.size());
        }
    }

    /** The screen, started with both services bound (Host hands out their binders). */
    private Audio525168 screen() {
        // Registers a 60-second track with no preparation delay, both for the url and for its
        // cache path, so the player can prepare either source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(null).makePath(REMOTE)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        controller = Robolectric.buildActivity(Audio525168.class).setup();
        run();
        return controller.get();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private void entry(Audio525168 screen, int group, int track) {
        // The item id is the playlist position and the group id the action, as PlaylistAdapter
        // builds them; e.g. group 13 at position 2 cancels that track's download.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    private AudioCacheMap read(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(host.app.openFileInput(name))) {
            // Parses the saved file into a fresh map; a malformed file throws IOException.
            map.read(in);
        }
        return map;
    }

    @Test
    public void downloadStoresServerBytesShowsProgressAndAutoplays() throws Exception {
        List<Integer> progress = new ArrayList<>();
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                progress.add(shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, FileDownloader.ACTION_BROADCAST_PROGRESS);
        open();
        Intent play = new Intent("com.garvano.ramadan.audio.action.PLAY", null, host.app, AudioService.class);
        // Autoplay sends the PLAY intent once the file is complete; it shows up in started between
        // the downloader and the saver.
        cache.onStartCommand(action("DOWNLOAD", REMOTE).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, 0)), 0, 1);
        run();
        byte[] expected = Files.readAllBytes(new File("stubs/media/remote.mp3").toPath());
        File file = new File(cache.getPath(REMOTE));
        assertEquals(cache.currentCache.getFolder(), file.getParent());
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED", "SAVED"), events);
        // Exactly one progress broadcast arrives, and by then the notification shows the whole
        // file length.
        assertEquals(Arrays.asList(expected.length), progress);
        assertTrue(shadowOf(cache).isForegroundStopped() && shadowOf(cache).getNotificationShouldRemoved());
        assertEquals(Arrays.asList("FileDownloader", "AudioService PLAY", "AudioCacheSaver"), started);
        assertTrue(read("audio_cache.dat").isInCache(REMOTE));
    }

    @Test
    public void secondRequestWhilePendingOrCachedDoesNotDownloadAgain() throws Exception {
        open();
        cache.onStartCommand(action("DOWNLOAD", REMOTE), 0, 1);
        // Both requests arrive before run(), yet only one FileDownloader start is expected; the
        // later download() finds the copy and answers ALREADY_IN_CACHE.
        cache.onStartCommand(action("DOWNLOAD", REMOTE), 0, 2);
        run();
        assertTrue(cache.download(REMOTE));
        run();
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver"), started);
        assertEquals("ALREADY_IN_CACHE", events.get(events.size() - 1));
        assertEquals(CacheItem.Status.READY, cache.getItem(REMOTE).status);
        // A request answered from the cache holds no notification: the next download ends it and saves.
        String second = "http://localhost:18080/stream.mp3";
        cache.download(second);
        run();
        // Stopping the foreground and saving happen only once the second download, a real one,
        // finishes.
        assertTrue(shadowOf(cache).isForegroundStopped() && shadowOf(cache).getNotificationShouldRemoved());
        assertTrue(read("audio_cache.dat").isInCache(second));
    }

    @Test
    public void htmlAnswerAndMissingFileEndInErrorWithMessage() {
        open();
        // The HTML page is refused for its content type and the missing file for its 404; neither
        // may leave a file behind.
        for (String url : new String[] {"http://localhost:18080/7.html", "http://localhost:18080/missing.mp3"}) {
            cache.download(url);
            run();
            assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
            assertFalse(new File(cache.getPath(url)).exists());
        }
        assertTrue(events.toString(), events.contains("ERROR Unacceptable content type text/html: http://localhost:18080/7.html"));
        assertTrue(events.toString(), events.contains("ERROR HTTP 404 Not Found: http://localhost:18080/missing.mp3"));
    }

    @Test
    public void cancelWhileDownloadingEndsCancelledWithNoPartialFile() throws Exception {
        // A host that sends half the body, then waits until the download has been cancelled.
        CountDownLatch asked = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        // Port 0 takes any free port. The server announces 20000 bytes, sends half of them, and
        // waits for the latch before sending the rest.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                asked.countDown();
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 20000\r\n\r\n".getBytes());
                out.write(new byte[10000]);
                out.flush();
                cancelled.await();
                out.write(new byte[10000]);
            } catch (Exception ignored) {
            }
        }).start();
        open();
        String url = "http://localhost:" + server.getLocalPort() + "/slow.mp3";
        cache.download(url);
        FileDownloader downloader = host.service(FileDownloader.class);
        // Delivered directly rather than through run(), so the worker starts reading while this
        // thread goes on to cancel.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        asked.await();
        // Entry 13's intent; stopSelf then ends the service, which drops the queued cancel intent.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
        downloader.onStartCommand(cancel.putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
        downloader.onDestroy();
        cancelled.countDown();
        ((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).getThread().join(10000);
        // Delivers the status changes the worker posted to the main looper before the status is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(new File(cache.getPath(url) + ".part").exists());
    }

    @Test
    public void cancelOfAWaitingDownloadIsNoRequestAndAFolderTargetTakesTheUrlsName() {
        Audio525168 screen = screen();
        cache.download(REMOTE);
        // Its request waits behind another download, so the cancel (entry 13) matches no running one.
        shadowOf(host.app).getNextStartedService();
        host.idle();
        events.clear();
        entry(screen, 13, 2);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(REMOTE).status);
        assertTrue(events.toString(), events.isEmpty());

        File folder = new File(cache.currentCache.getFolder());
        // TO_PATH names an existing folder, so the file is written inside it under the url's own
        // name.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", REMOTE).putExtra(X + "TO_PATH", folder.getPath()));
        run();
        assertTrue(new File(folder, "remote.mp3").exists());
    }

    @Test
    public void downloadUnderAnotherCacheFileIsAppliedToThatFile() throws Exception {
        // The download starts while other.dat is current, but the file switches before it
        // completes.
        cache.switchFile("other.dat", false);
        cache.download(REMOTE);
        cache.switchFile("audio_cache.dat", false);
        run();
        // Completion goes through AudioCacheUpdater to other.dat, leaving the now-current map
        // without the entry.
        assertTrue(started.toString(), started.contains("AudioCacheUpdater SET_DOWNLOADED") && events.contains("DOWNLOADED"));
        assertFalse(cache.hasItem(REMOTE));
        AudioCacheMap other = read("other.dat");
        assertTrue(other.isInCache(REMOTE));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(REMOTE));
        assertTrue(new File(other.getPath(REMOTE)).exists());
    }

    @Test
    public void connectingSwitchesToSharedFileAndMergesOldFileOnce() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(null), old = new AudioCacheMap(null);
        // The shared file holds a=1 and the old file a=2 and b=3; after merging, the old file's
        // values are expected for both keys.
        shared.setProgress("a", 1);
        old.setProgress("a", 2);
        old.setProgress("b", 3);
        AudioCacheSaver.save(host.app, "audio_cache.dat", shared);
        AudioCacheSaver.save(host.app, "Audio525168_cache.dat", old);
        Audio525168 activity = Robolectric.buildActivity(Audio525168.class).get();
        ServiceConnection connection = ReflectionHelpers.getField(activity, "cacheConnection");
        connection.onServiceConnected(null, cache.onBind(null));
        run();
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertEquals(2, cache.getItem("a").progress);
        assertEquals(3, cache.getItem("b").progress);
        // The old file is deleted after merging, which is why the second connection below starts
        // nothing.
        assertFalse(host.app.getFileStreamPath("Audio525168_cache.dat").exists());
        cache.onStartCommand(new Intent("com.garvano.ramadan.AudioCache.action.SAVE_CACHE"), 0, 1);
        run();
        assertEquals(3, read("audio_cache.dat").getItem("b").progress);
        started.clear();
        connection.onServiceConnected(null, cache.onBind(null));
        run();
        assertTrue(started.toString(), started.isEmpty());
    }

    @Test
    public void pathsDifferPerUrlAndOtherFilesAreRefused() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // Paths keep the url's file name after an underscore, yet differ for urls that differ only
        // in port.
        assertTrue(map.makePath(REMOTE).endsWith("_remote.mp3"));
        assertNotEquals(map.makePath(REMOTE), map.makePath("http://localhost:18081/remote.mp3"));
        // Five arbitrary bytes are not a valid cache file, so read must throw.
        Files.write(host.app.getFileStreamPath("m.dat").toPath(), new byte[] {1, 2, 3, 4, 5});
        assertThrows(IOException.class, () -> read("m.dat"));
    }

    @Test
    public void screenEntriesResetPositionAndDeleteFile() {
        Audio525168 screen = screen();
        // Entry 12 downloads, 18 resets the stored position and 19 deletes the copy and drops it
        // from the cache.
        entry(screen, 12, 2);
        String path = cache.getPath(REMOTE);
        assertTrue(new File(path).exists());
        cache.setItemProgress(REMOTE, 5000);
        entry(screen, 18, 2);
        assertEquals(0, cache.getItem(REMOTE).progress);
        entry(screen, 19, 2);
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(REMOTE));
        assertTrue(events.toString(), events.contains("DELETED"));
    }

    @Test
    public void syncDropsMissingFilesAndFollowsPlayer() {
        Audio525168 screen = screen();
        cache.setItemAvailable(REMOTE, true);
        // Points the entry at a file that does not exist, so the sync has to drop it.
        cache.currentCache.setPath(REMOTE, "gone.mp3");
        Audio525168.CacheSyncTask sync = screen.new CacheSyncTask();
        sync.activity = screen;
        entry(screen, 14, 2);
        // Runs the sync synchronously on the test thread instead of through an executor.
        sync.doInBackground(new Object[0]);
        assertFalse(cache.isInCache(REMOTE));
        // The copy is gone, so the track plays from its url.
        assertEquals(CacheItem.Status.STREAMING, cache.getItem(REMOTE).status);
        // Pausing the player changes the entry's status to PAUSED at the next sync.
        entry(screen, 16, 2);
        sync.doInBackground(new Object[0]);
        assertEquals(CacheItem.Status.PAUSED, cache.getItem(REMOTE).status);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() {
        Audio525168 screen = screen();
        // Download-and-play must play the cached file, not the url.
        entry(screen, 11, 2);
        assertEquals(AudioService.State.Playing, player().getState());
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player(), "player");
        assertEquals(DataSource.toDataSource(cache.getPath(REMOTE)), shadowOf(mediaPlayer).getDataSource());
        // Stopping and restarting the screen keeps both the copy and the PLAYING status.
        controller.stop().start();
        run();
        assertTrue(cache.isInCache(REMOTE));
        assertEquals(CacheItem.Status.PLAYING, cache.getItem(REMOTE).status);
    }

    @Test
    public void positionIsKeptAcrossStopsAndRestartsUntilReset() throws Exception {
        Audio525168 screen = screen();
        entry(screen, 12, 2);
        entry(screen, 14, 2);
        // Advances the shadow clock 20 seconds, so the player's position reaches 20000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        entry(screen, 16, 2);
        entry(screen, 17, 2);
        // Play after pause and stop resumes at the position the stop stored, not at zero.
        entry(screen, 14, 2);
        assertEquals(20_000, player().getCurrentPosition());
        entry(screen, 17, 2);
        int stored = cache.getItem(REMOTE).progress;

        // The process ends: both services are destroyed, the cache saves, and its maps are gone.
        controller.pause().stop().destroy();
        player().onDestroy();
        cache.onDestroy();
        run();
        // Cleared so the new cache service has to load its maps from the saved file, as after a
        // new process.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
        host = new Host();
        cache = host.service(AudioCacheService.class);
        screen = screen();
        assertEquals(stored, cache.getItem(REMOTE).progress);
        entry(screen, 14, 2);
        assertEquals(stored, player().getCurrentPosition());

        entry(screen, 17, 2);
        // Resetting the position (18) makes the next play (14) start at 0.
        entry(screen, 18, 2);
        entry(screen, 14, 2);
        assertEquals(0, player().getCurrentPosition());
    }
}
