/*
 * Drives the Audio525168 playlist screen together with a live AudioService under Robolectric.
 * setUp registers how long each data source lasts with ShadowMediaPlayer, keeps the shadow of
 * every player the app creates, builds a Host that creates the services and hands out their
 * binders, and records the action of every local broadcast. Each test opens the screen with
 * start(), acts through clicks, menu items or context items, then calls host.run() so that started
 * intents reach their services and all queues drain before the asserts. later() moves the main
 * looper's clock forward so that playback ticks, blinks and track ends happen.
 */
package com.garvano.ramadan;

import static com.garvano.ramadan.AudioService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The playlist screen and AudioService working together. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String REMOTE = "http://localhost:18080/remote.mp3";
    private static final String STREAM = "http://localhost:18080/stream";
    private final List<String> broadcasts = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Host host;
    private AudioService service;
    private ActivityController<Audio525168> controller;
    private Audio525168 activity;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static, so it is cleared before each test; otherwise one test's
        // list would carry over into the next.
        Audio525168_PlaylistManager.setCurrentPlaylist(null);
        // The host's part: what each data source lasts. Assets are told apart by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Asset durations are in milliseconds: 60_000 reads as 1:00 and 90_000 as 1:30.
        media("audio/track1.mp3", 60_000);
        media("audio/track2.mp3", 90_000);
        // Remote sources are keyed by their URL string. 120_000 and 30_000 ms are the lengths that
        // the later(31_000) and repeat traces below depend on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(120_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(30_000, 0));
        // Keeps the shadow of each MediaPlayer the app creates, in creation order, so a test can
        // take the last one and fire its error listener.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Host's constructor creates both services and registers their binders, so this is the
        // same AudioService instance the screen binds to.
        host = new Host();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(BROADCAST_STATE_CHANGED, BROADCAST_NOW_PLAYING_TEXT_CHANGED, BROADCAST_POSITION_CHANGED, BROADCAST_TRACK_CHANGED, BROADCAST_ERROR)) {
            filter.addAction(action);
        }
        // Local broadcasts match only if each of their categories is in the filter, so this lets
        // intents that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only actions are kept, in arrival order. The tests check membership, not counts.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Registers a duration for one asset. Its data source is built from the descriptor, offset and
     * length, which the transform set above turns into an "asset@offset" key, with no preparation
     * delay. The descriptor is closed because only the key is needed.
     */
    private void media(String asset, int duration) throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), new MediaInfo(duration, 0));
        fd.close();
    }

    /**
     * setup() takes the activity through create, start and resume. The run that follows delivers
     * the service starts the screen made and drains every queue.
     */
    private void start() {
        controller = Robolectric.buildActivity(Audio525168.class).setup();
        activity = controller.get();
        host.run();
    }

    /**
     * idleFor runs main-looper tasks that fall due within the given time, such as position updates
     * and completions. run() then delivers any starts those tasks made.
     */
    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        host.run();
    }

    /** The list laid out at 480 px wide and height px high. */
    private RecyclerView list(int height) {
        // Nothing sizes the list under Robolectric, so it is measured and laid out by hand. Only
        // laid-out rows get view holders.
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private View row(int position) {
        // At 2000 px all four rows are expected to fit, so every position has a holder. A missing
        // one would throw here.
        return list(2000).findViewHolderForAdapterPosition(position).itemView;
    }

    private int current() {
        // Reads the index from the service's playlist, so it throws while the service holds none.
        return service.getPlaylist().getCurrentIndex();
    }

    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private String shared() {
        // Each call takes the next started activity off the queue, so two shares need two calls.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void screenOpensWithTitleTransportBarAndOneRowPerTrack() {
        start();
        assertEquals(activity.getString(R.string.Audio525168_activity_title), ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        assertTrue(view(R.id.music_controls) instanceof android.widget.LinearLayout);
        String[] titles = activity.getResources().getStringArray(R.array.Audio525168_track_titles);
        assertEquals(titles.length, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
            // On opening, only the first row is marked, even though nothing is playing.
            assertEquals(i == 0, row(i).isActivated());
        }
        assertEquals(View.GONE, view(R.id.contentAdLayout).getVisibility());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappedRowPlaysAndTheBarFollowsIt() {
        start();
        row(1).performClick();
        host.run();
        assertEquals(State.Playing, service.getState());
        assertTrue(broadcasts.containsAll(Arrays.asList(BROADCAST_STATE_CHANGED, BROADCAST_NOW_PLAYING_TEXT_CHANGED, BROADCAST_POSITION_CHANGED, BROADCAST_TRACK_CHANGED)));
        assertEquals("Evening Recitation", text(R.id.track_title));
        // Row 1 lasts 90_000 ms, shown as 1:30.
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());
        later(5_500);
        // 5_500 ms of playback shows as 0:05, so the part-second is dropped.
        assertEquals("0:05", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(State.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused, the current-time view blinks: its visibility must differ between two steps
        // 500 ms apart.
        later(500);
        int first = view(R.id.time_current).getVisibility();
        later(500);
        assertNotEquals(first, view(R.id.time_current).getVisibility());
    }

    @Test
    public void transportButtonsMenuStopAndSeekBarActOnTheService() {
        start();
        click(R.id.play);
        assertEquals(State.Playing, service.getState());
        assertEquals(0, current());
        click(R.id.next);
        assertEquals(1, current());
        assertEquals("Evening Recitation", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals(0, current());
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 30_000 ms seeks to
        // 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30_000, true);
        host.run();
        assertEquals(30_000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        // clickMenuItem fires the options-menu item; the run that follows lets the service act on
        // it.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(State.Stopped, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void withoutServiceArrowsMoveTheListAndWithoutPlaylistTheySayNoPlaylist() {
        // Binding to AudioService now fails, so the screen runs without a service.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        controller = Robolectric.buildActivity(Audio525168.class).setup();
        activity = controller.get();
        // Nothing has run yet, so no playlist is known and the arrow only shows a toast.
        view(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.run();
        // Once run, the arrows move the marked row: next goes from 0 to 1, then two prevs go 1 to
        // 0, then wrap to 3, the last of four rows.
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(row(3).isActivated());
    }

    @Test
    public void finishedTrackAdvancesAsRepeatAndShuffleSay() {
        start();
        click(R.id.indicator_repeat); // one track
        row(0).performClick();
        host.run();
        // Row 0 lasts 60 s. After 61 s it has ended and, with repeat set to one track, plays again
        // at index 0.
        later(61_000);
        assertEquals(0, current());
        assertEquals(State.Playing, service.getState());
        click(R.id.indicator_repeat); // all tracks
        row(3).performClick();
        host.run();
        // Row 3, the 30 s stream, ends after 31 s and, with repeat set to all tracks, wraps to
        // index 0.
        later(31_000);
        assertEquals(0, current());
        click(R.id.indicator_repeat); // off
        click(R.id.indicator_shuffle);
        // Set after shuffle is switched on so the trace runs on a known order. From 0 the order
        // gives 3 (after 61 s), then 1 (after 31 s). 1 is last, and with repeat off playback stops
        // there after 91 s.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        row(0).performClick();
        host.run();
        later(61_000);
        assertEquals(3, current());
        later(31_000);
        assertEquals(1, current());
        later(91_000);
        assertEquals(State.Stopped, service.getState());
        assertEquals(1, current());
    }

    @Test
    public void shuffleAndRepeatChoicesAreStoredAndShownAfterRestart() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // Repeat cycles off, one track, all tracks, off, so two clicks from off land on all
        // tracks.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The shuffle choice is stored under this preferences file and key.
        assertEquals("SHUFFLE", host.app.getSharedPreferences("com.garvano.ramadan.AudioActivity", 0).getString("PLAYLIST_MODE", null));

        // The activity is torn down fully while Host keeps the same service, so the new screen
        // must show the stored choices.
        controller.pause().stop().destroy();
        start();
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        // getCreatedFromResId tells which drawable the indicator was given.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsTheListeningText() {
        start();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Recitation", shared());
        row(2).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        // For a remote row, the shared text has the track's URL after the title; for the first row
        // it is the title alone.
        assertEquals("Listening to Remote Lecture " + REMOTE, shared());

        View row = row(2);
        assertTrue(row.isLongClickable());
        // Builds the row's context menu as a long press would, then picks the entry in group 4,
        // the share entry.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        assertEquals("Remote Lecture", menu.getHeaderTitle().toString());
        activity.onContextItemSelected(share);
        assertEquals("Listening to Remote Lecture " + REMOTE, shared());
    }

    @Test
    public void contextEntriesPlayPauseAndStopThatRow() {
        start();
        // The item id carries the row position, and the group picks the action: 14 plays, 16
        // pauses, 15 resumes, 17 stops.
        contextItem(14, 1);
        assertEquals(State.Playing, service.getState());
        assertEquals(1, current());
        later(3_000);
        contextItem(16, 1);
        assertEquals(State.Paused, service.getState());
        contextItem(15, 1);
        assertEquals(State.Playing, service.getState());
        assertTrue(service.getCurrentPosition() >= 3_000); // resumed, not restarted
        contextItem(17, 1);
        assertEquals(State.Stopped, service.getState());
    }

    @Test
    public void gotoCurrentTrackBringsItsRowIntoView() {
        start();
        contextItem(14, 3);
        // At 100 px high, row 3 is not laid out and has no holder until the list scrolls to it.
        assertNull(list(100).findViewHolderForAdapterPosition(3));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertNotNull(list(100).findViewHolderForAdapterPosition(3));
        // No toast means a current track was found.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void rotationRestoresTheScreen() {
        start();
        row(1).performClick();
        host.run();
        // recreate() destroys and rebuilds the activity as a configuration change would. The new
        // instance must rebind and restore the title, button and marked row.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals("Evening Recitation", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void failedPrepareShowsTheErrorAsTitleAndPlaysNothing() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(120_000, -1)); // never answers
        start();
        row(2).performClick();
        host.run();
        // Preparation never completes, so the service stays in Preparing until the error below.
        assertEquals(State.Preparing, service.getState());
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        host.run();
        assertEquals(State.Stopped, service.getState());
        assertTrue(broadcasts.contains(BROADCAST_ERROR));
        assertEquals("Unable to play Remote Lecture", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void playOfAPlaylistNotHeldLoadsItFirst() {
        // Builds a two-track playlist, then saves it through the manager's save action. host.run()
        // runs that service so the file exists before the load.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio525168/playlist_965911_503402_525168";
        builder.setTracks(new String[] {"track1.mp3", "track2.mp3"}, new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"asset", "asset"});
        Playlist saved = builder.build();
        Audio525168_PlaylistManager.setCurrentPlaylist(saved);
        String file = "Audio525168_playlist.json";
        host.app.startService(new Intent(Audio525168_PlaylistManager.ACTION_SAVE, null, host.app, Audio525168_PlaylistManager.class)
                .putExtra("com.garvano.ramadan.PlaylistManager.extra.FILENAME", file));
        host.run();
        Intent load = Audio525168_PlaylistManager.createLoadIntent(host.app, file);
        // Started directly with a playlist id the service does not hold, plus a pending intent
        // that loads it.
        service.onStartCommand(new Intent(ACTION_PLAY).putExtra(EXTRA_TRACK_INDEX, 1).putExtra(EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The load has not run yet, so right after the start the service holds no playlist.
        assertNull(service.getPlaylist());
        host.run();
        // After the run, the loaded list is held and index 1, titled "Two", plays.
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(State.Playing, service.getState());
        assertEquals("Two", service.getNowPlayingText());
    }

    @Test
    public void playOfAPlaylistNotHeldPlaysOnceTheScreenExpandsIt() {
        // No playlist is saved, so the load finds nothing; the screen, opened next, expands the list.
        Intent load = Audio525168_PlaylistManager.createLoadIntent(host.app, "Audio525168_playlist.json");
        // The service gets an id it cannot load. Playing starts only after the screen opens and
        // supplies its four-track list, and index 1 is "Evening Recitation".
        service.onStartCommand(new Intent(ACTION_PLAY).putExtra(EXTRA_TRACK_INDEX, 1).putExtra(EXTRA_PLAYLIST_ID, "Audio525168/playlist_965911_503402_525168")
                .putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        host.run();
        start();
        assertEquals(4, service.getPlaylist().size());
        assertEquals(State.Playing, service.getState());
        assertEquals("Evening Recitation", service.getNowPlayingText());
    }
}
