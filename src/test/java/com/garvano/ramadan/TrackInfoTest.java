/*
 * Tests the track info dialog opened from a row's context menu for asset, remote and live stream
 * tracks, with the screen built and its services run in setUp. showTrackInfo picks the entry and
 * returns the shown dialog, texts reads its six fields in TEXTS order, and assertTexts compares
 * them and removes dialog 2 so each lookup builds a new dialog. Two tests recreate the activity to
 * check dialogs survive a rotation. Others check ShoutcastInfo.parse and Id3Metadata.read
 * directly.
 */
package com.garvano.ramadan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** "Track info" from a row's context menu, run from the screen with the stub server up. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Title, artist, album, year, station status and description; assertTexts lists its expected
     * values in this order.
     */
    private static final int[] TEXTS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};

    private Host host;
    private ActivityController<Audio525168> controller;
    private Audio525168 activity;

    @Before
    public void setUp() {
        // The remote file and the live station status are both served by the stub host.
        StubServer.ensureRunning();
        host = new Host();
        controller = Robolectric.buildActivity(Audio525168.class).setup();
        activity = controller.get();
        // Runs what setup started so the playlist is loaded before any lookup.
        host.run();
    }

    @Test
    public void assetTracksShowTheirTagsAndDescriptions() throws Exception {
        // Asset tracks have no station status; their title and description come from the resource
        // arrays.
        assertTexts(showTrackInfo(0), 0, "Amina Yusuf", "Morning Prayers", "2019", "");
        assertTexts(showTrackInfo(1), 1, "Karim Haddad", "Night Lanterns", "2020", "");
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        assertTexts(showTrackInfo(2), 2, "Layla Mansour", "Open Skies", "2017", "");
    }

    @Test
    public void liveStreamShowsStationStatus() throws Exception {
        ShoutcastInfo station;
        // Reads the status page the app reads; the \A delimiter returns the whole stream as one
        // token.
        try (Scanner page = new Scanner(new URL("http://localhost:18080/7.html").openStream(), "UTF-8")) {
            station = ShoutcastInfo.parse(page.useDelimiter("\\A").next());
        }
        String[] texts = texts(showTrackInfo(3));
        // The title line starts with the track title and ends with the station's song title.
        assertTrue(texts[0], texts[0].startsWith(title(3)) && texts[0].endsWith(station.getSongTitle()));
        for (String line : new String[] {activity.getString(R.string.metadata_status_online),
                activity.getString(R.string.metadata_current_listeners, station.currentListeners, station.uniqueListeners),
                activity.getString(R.string.metadata_bitrate, station.bitrate)}) {
            // The status text must contain each expected line; on failure the message shows the
            // full text.
            assertTrue(texts[4], texts[4].contains(line));
        }
        assertEquals(description(3), texts[5]);
    }

    @Test
    public void liveStreamWithStationDownShowsTitleAndDescriptionOnly() throws Exception {
        AudioItem stream = item(3);
        String url = stream.url;
        // Port 1 has nothing listening, so the station lookup fails; the url is restored in
        // finally so the shared item is left as it was.
        stream.url = "http://localhost:1/stream";
        try {
            assertTexts(showTrackInfo(3), 3, "", "", "", "");
        } finally {
            stream.url = url;
        }
    }

    @Test
    public void rotationBringsTheSameTextsBack() throws Exception {
        // The texts are captured before the recreate so they can be compared after it.
        Dialog before = showTrackInfo(1);
        String[] texts = texts(before);
        controller.recreate();
        activity = controller.get();
        // Runs the recreated screen's started services so its playlist is back before the dialog
        // is shown.
        host.run();
        // Robolectric keeps showDialog's dialogs out of the activity's managed set, which the framework
        // saves and shows again after a rotation; here the test shows dialog 2 as the framework would.
        activity.showDialog(2);
        Dialog after = ShadowDialog.getLatestDialog();
        // A new dialog instance must show the same texts.
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertArrayEquals(texts, texts(after));
    }

    @Test
    public void rotationDuringAnAssetLookupDoesNotCrashAndTheNextLookupWorks() throws Exception {
        // The screen turns while an asset lookup still runs.
        activity.pendingTrackItem = item(0);
        // Recreating while pendingTrackItem is set leaves a lookup unfinished across the rotation.
        controller.recreate();
        activity = controller.get();
        // The framework shows the saved progress dialog again, before the playlist is back.
        activity.showDialog(3);
        // Services run only after the progress dialog is shown, so that dialog appears before the
        // playlist exists.
        host.run();
        // A later lookup must still work once the playlist is back.
        assertTexts(showTrackInfo(1), 1, "Karim Haddad", "Night Lanterns", "2020", "");
    }

    @Test
    public void statusPageTitleMayHoldCommasAndAMalformedPageIsEmpty() {
        // The title is everything after the sixth comma, commas included; the sum checks that the
        // first five numbers were parsed without checking which field each landed in.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,7,50,2,128,Band, The - Song, Live</body></html>");
        assertEquals("Band, The - Song, Live", info.getSongTitle());
        assertEquals(3 + 1 + 7 + 50 + 2, info.currentListeners + info.streamStatus + info.peakListeners
                + info.maxListeners + info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // Too few fields return the shared empty instance itself.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>3,1,7</body></html>"));
    }

    @Test
    public void missingTagsReadAsEmptyStrings() throws Exception {
        // With the album and year frames absent, those fields read as empty strings, not null.
        byte[] tag = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 14, 'T', 'P', 'E', '1', 0, 0, 0, 4, 0, 0, 0, 'A', 'm', 'r'};
        Id3Metadata metadata = Id3Metadata.read(new ByteArrayInputStream(tag));
        assertArrayEquals(new String[] {"Amr", "", ""}, new String[] {metadata.artist, metadata.album, metadata.year});
    }

    private AudioItem item(int index) throws Exception {
        // Reads the activity's private playlist by reflection and returns the live item, so a
        // change to it shows on the screen.
        Field field = Audio525168.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return ((Playlist) field.get(activity)).getAudioItem(index);
    }

    /** Picks "Track info" (group 6) on a row and waits until the lookup shows dialog 2. */
    private Dialog showTrackInfo(int index) {
        // The item's id is the row index; group 6 selects the track info entry.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is a showing AlertDialog.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    private void assertTexts(Dialog dialog, int index, String artist, String album, String year, String status) {
        assertArrayEquals(new String[] {title(index), artist, album, year, status, description(index)}, texts(dialog));
        // Robolectric's showDialog runs onPrepareDialog only for a new dialog, so the next one is built afresh.
        activity.removeDialog(2);
    }

    /** The dialog's texts in the order of TEXTS; a hidden line counts as "". */
    private static String[] texts(Dialog dialog) {
        String[] texts = new String[TEXTS.length];
        for (int i = 0; i < TEXTS.length; i++) {
            TextView view = dialog.findViewById(TEXTS[i]);
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
        }
        return texts;
    }

    private String title(int index) {
        // The same titles array that expandIntent passes to the manager, indexed by row.
        return activity.getResources().getStringArray(R.array.Audio525168_track_titles)[index];
    }

    /**
     * Descriptions come from the matching resource array, indexed by row.
     */
    private String description(int index) {
        return activity.getResources().getStringArray(R.array.Audio525168_track_descriptions)[index];
    }
}
