/*
 * Drives the playlist manager service through Robolectric and checks both the broadcasts it sends
 * and the status it stores. Each test starts from a cleared static current playlist and a fresh
 * local receiver that appends the manager's five broadcast actions to `received`, so `last()` and
 * indexes into `received` reflect only that test. `run` queues intents on a paused worker looper
 * and then runs them, which lets a cancel arrive behind a load or expansion. The screen tests bind
 * the real audio services, build the activity and `pump` manager intents until none remain. The
 * final tests exercise Playlist alone: next and previous under each repeat mode, shuffle order,
 * and identity comparison.
 */
package com.garvano.ramadan;

import static com.garvano.ramadan.Audio525168_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The playlist model joined to the playlist manager and the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * File name sent as EXTRA_FILENAME on every intent built by intent(), so load, save and expand
     * all use one file; the first test checks that this file exists after saving.
     */
    private static final String FILE = "Audio525168_playlist.json";
    /**
     * Name given to the base builder; the expanded playlist's id must equal it.
     */
    private static final String NAME = "Audio525168/playlist_965911_503402_525168";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; tests clear it before counting so earlier runs don't count.
     */
    private final List<Intent> received = new ArrayList<>();

    /**
     * Resets the broadcast manager singleton and the static playlist, then registers a receiver
     * for the manager's five broadcast actions.
     */
    @Before
    public void setUp() {
        // Static: an old instance would feed earlier tests' screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clears the static current playlist so one test's expanded list can't be reused by the
        // next test's load or save.
        Audio525168_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR)) {
            filter.addAction(action);
        }
        // A filter matches only if it holds every category the intent carries, so adding DEFAULT
        // lets broadcasts that carry that category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the instance created just above, so only this test's broadcasts are
        // recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // Names the service class explicitly, which run() and nextManagerIntent() rely on to route
        // it to the manager.
        return new Intent(action, null, app, Audio525168_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
    }

    /**
     * Makes a base playlist current before expanding; the expanded list keeps its name, owner and
     * modes, which the save-and-load test checks after a round trip.
     */
    private Intent expandIntent() {
        Playlist.Builder base = new Playlist.Builder(app);
        base.name = NAME;
        base.ownerClassName = Audio525168.class.getName();
        base.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        base.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio525168_PlaylistManager.setCurrentPlaylist(base.build());
        // Asking to save after expanding is why the first test sees EXPANDED and then SAVED; the
        // four resource arrays supply the four tracks.
        return intent(ACTION_EXPAND).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio525168_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio525168_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio525168_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio525168_track_types);
    }

    /** One manager gets all intents on its paused worker, then runs them. */
    private void run(Intent... intents) {
        // The service is created with the first intent, and creation gives it the worker looper
        // that is read next by reflection.
        ServiceController<Audio525168_PlaylistManager> service =
                Robolectric.buildService(Audio525168_PlaylistManager.class, intents[0]).create();
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper"));
        // With the worker paused, every startCommand is queued before any runs; the cancel test
        // uses this to put a cancel behind a load or expansion.
        worker.pause();
        for (int i = 0; i < intents.length; i++) {
            // Start ids count up from 1, one for each intent.
            service.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // Runs the queued work first, then idles the main looper so broadcasts posted there reach
        // the receiver.
        worker.idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has been received yet.
     */
    private Intent last() { return received.get(received.size() - 1); }

    private PlaylistStatus status() { return readStatus(app); }

    private void setStatus(String status) {
        // Writes the manager's STATUS key directly, so a screen test can set a state such as
        // EXPANDING without running the manager.
        app.getSharedPreferences("com.garvano.ramadan.Audio525168.PlaylistManager", 0).edit()
                .putString("STATUS", status).commit();
    }

    /** The next intent the app started for the manager, skipping other services. */
    private Intent nextManagerIntent() {
        // getNextStartedService removes each intent it returns, so intents for other services
        // skipped here are gone for good.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (Audio525168_PlaylistManager.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** Runs the manager intents the app started, and those their broadcasts start. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each run idles the main looper, whose receivers may start more manager intents; the loop
        // only ends once a pass finds none.
        for (Intent i; (i = nextManagerIntent()) != null; ) {
            run(i);
        }
    }

    private static boolean spinning(Audio525168 screen) {
        // While refreshMenuItem is still null, the answer comes from the screen's
        // startProgressWhenReady field instead.
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        return refresh != null ? refresh.isActionViewExpanded()
                : ReflectionHelpers.<Boolean>getField(screen, "startProgressWhenReady");
    }

    private ActivityController<Audio525168> startScreen() {
        // Bind requests are answered with binders from real service instances, so the screen's
        // bindService calls connect during setup.
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        bind(new Intent("com.garvano.ramadan.audio.action.START", null, app, AudioService.class), AudioService.class);
        // setup() takes the activity through create, start and resume; pump then runs the load, or
        // the expansion and its save, that starting asked for.
        ActivityController<Audio525168> screen = Robolectric.buildActivity(Audio525168.class).setup();
        pump();
        return screen;
    }

    private void bind(Intent intent, Class<? extends Service> service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(service).create().get().onBind(intent));
    }

    private static int rows(ActivityController<Audio525168> screen) {
        // A null adapter before the playlist arrives counts as zero rows.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test
    public void firstStartFindsNoFileThenExpandsAndSaves() {
        // No file exists yet, so the load answers NOT_LOADED with NOT_FOUND.
        run(intent(ACTION_LOAD));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA_STATUS));

        run(expandIntent());
        // received[0] is the load's NOT_LOADED, so the expansion's first broadcast sits at index
        // 1.
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, received.get(1).getAction());
        assertEquals(BROADCAST_PLAYLIST_SAVED, last().getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio525168_PlaylistManager.getCurrentPlaylist();
        // Four tracks from the resource arrays: index 0 is an asset and index 3 a live stream.
        assertEquals(4, expanded.size());
        assertEquals(NAME, expanded.id);
        assertTrue(expanded.getAudioItem(0).isAsset());
        assertTrue(expanded.getAudioItem(3).type.isLiveStream());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void nextStartLoadsTheSavedListWithItsModes() {
        run(expandIntent());
        Playlist saved = Audio525168_PlaylistManager.getCurrentPlaylist();
        // Index 2 is set before saving to check that loading restores it.
        saved.setCurrentIndex(2);
        run(intent(ACTION_SAVE));
        // With no current playlist in memory, the load has to read the file.
        Audio525168_PlaylistManager.setCurrentPlaylist(null);

        run(intent(ACTION_LOAD));
        // A file saved moments earlier loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(BROADCAST_PLAYLIST_LOADED, last().getAction());
        Playlist loaded = Audio525168_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void oldFileIsStaleAndDamagedFileIsAnError() throws Exception {
        run(expandIntent());
        // Sleeping 5 ms makes the file older than the 1 ms max age, so the load reports STALE.
        Thread.sleep(5);
        run(intent(ACTION_LOAD).putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", last().getStringExtra(EXTRA_STATUS));

        // Overwrites the file with truncated JSON; the load fails, stores ERROR_LOADING and
        // broadcasts NOT_LOADED.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{\"items\": [".getBytes());
        }
        run(intent(ACTION_LOAD));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, last().getAction());
    }

    @Test
    public void cancelStopsLoadAndExpansionAndBadSavesFail() {
        run(expandIntent());
        // Both intents are queued before either runs, so the cancel ends the load with
        // BROADCAST_ERROR and CANCELLED_LOADING.
        run(intent(ACTION_LOAD), intent(ACTION_CANCEL));
        assertEquals(BROADCAST_ERROR, last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA_STATUS));

        received.clear();
        // Even with save-after-expanding set, a cancel leaves exactly one broadcast: neither
        // EXPANDED nor SAVED is sent.
        run(expandIntent(), intent(ACTION_CANCEL));
        assertEquals(1, received.size());
        assertEquals(BROADCAST_ERROR, last().getAction());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA_STATUS));

        // An empty filename makes the save fail with ERROR_SAVING.
        run(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, ""));
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA_STATUS));
        // With no current playlist there is nothing to save, and the stored status becomes
        // ERROR_SAVING.
        Audio525168_PlaylistManager.setCurrentPlaylist(null);
        run(intent(ACTION_SAVE));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void screenExpandsOnFirstStartLoadsOnNextAndRefreshes() {
        // With no file on first start, pump runs an expansion, so the list shows the four tracks.
        ActivityController<Audio525168> first = startScreen();
        assertEquals(4, rows(first));
        // Stopping the screen starts a save, and pump runs it so the next start finds the file.
        first.pause().stop().destroy();
        pump();

        received.clear();
        ActivityController<Audio525168> next = startScreen();
        // LOADED arriving first shows the second start read the saved file rather than expanding
        // again.
        assertEquals(BROADCAST_PLAYLIST_LOADED, received.get(0).getAction());
        assertEquals(4, rows(next));

        // A refresh shows the spinner and stores listIndex in the activity's preferences before
        // the manager runs.
        shadowOf(next.get()).clickMenuItem(R.id.refresh);
        assertTrue(spinning(next.get()));
        assertTrue(next.get().getPreferences(0).contains("listIndex"));
        // Once pump runs the manager, the status is SAVED and the spinner stops.
        pump();
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(spinning(next.get()));
    }

    @Test
    public void screenSavesOnStopAndReloadsOrExpandsOnRestart() {
        ActivityController<Audio525168> screen = startScreen();
        // Stopping the screen starts a save, and restarting it starts a load.
        screen.pause().stop();
        assertEquals(ACTION_SAVE, nextManagerIntent().getAction());
        screen.restart();
        assertEquals(ACTION_LOAD, nextManagerIntent().getAction());

        // With EXPANDING stored, stopping starts no save at all.
        setStatus("EXPANDING");
        screen.stop();
        assertNull(nextManagerIntent());
        // With EXPANDED stored, restarting asks for an expansion instead of a load.
        setStatus("EXPANDED");
        screen.restart();
        assertEquals(ACTION_EXPAND, nextManagerIntent().getAction());
    }

    /**
     * Three tracks with no context and empty title, description and type arrays; the owner
     * argument lets the identity test build a playlist that differs only there.
     */
    private static Playlist three(Playlist.RepeatMode repeat, String owner) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.name = "p";
        builder.ownerClassName = owner;
        builder.repeatMode = repeat;
        builder.setTracks(new String[] {"a", "b", "c"}, new String[0], new String[0], new String[0]);
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = three(Playlist.RepeatMode.OFF, "o");
        off.setCurrentIndex(2);
        // At the last track with repeat OFF, a finished track gives -1 and the index stays at 2; a
        // manual next wraps to 0, and previous from 0 wraps back to 2.
        assertEquals(-1, off.next(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(2, off.getCurrentIndex());
        assertEquals(0, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.previous());

        Playlist one = three(Playlist.RepeatMode.ONE_TRACK, "o");
        // ONE_TRACK repeats index 0 only when the track finished; a manual next still moves to 1.
        assertEquals(0, one.next(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(1, one.next(Playlist.AdvanceReason.MANUAL));

        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS, "o");
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last index to 0 when a track finishes.
        assertEquals(0, all.next(Playlist.AdvanceReason.TRACK_FINISHED));
    }

    @Test
    public void shuffleModeFollowsShuffleOrder() {
        Playlist list = three(Playlist.RepeatMode.OFF, "o");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Order 2,0,1 from index 2: manual next gives 0, a finish gives 1, and a finish at the end
        // of the order gives -1 with repeat OFF. Previous then walks back 1 to 0 to 2.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        list.setCurrentIndex(2);
        assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.next(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(0, list.previous());
        assertEquals(2, list.previous());

        // Sorting the new order checks that shuffle yields a permutation of 0..2 without depending
        // on the random order.
        list.shuffle();
        list.shuffleOrder.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), list.shuffleOrder);
    }

    @Test
    public void samePlaylistComparesIdentityNotCurrentIndex() {
        Playlist a = three(Playlist.RepeatMode.OFF, "o");
        Playlist b = three(Playlist.RepeatMode.OFF, "o");
        // The current index is ignored, a different owner makes the playlists differ, and null is
        // never the same.
        b.setCurrentIndex(2);
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(three(Playlist.RepeatMode.OFF, "other")));
        assertFalse(a.isSamePlaylist(null));
    }
}
