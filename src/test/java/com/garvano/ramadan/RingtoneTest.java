/*
 * Tests the screen's context menu entries that make a track the default ringtone, notification or
 * alarm sound. Each test picks an entry with onContextItemSelected, peeks at the service intent
 * the activity started, and lets host.run() carry it out. Results are checked through the file
 * behind the default sound URI. The other tests cover the permission explanation dialog and the
 * toasts for a live stream, a device with no telephony and missing external storage.
 */
package com.garvano.ramadan;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The row menu's ringtone (group 1), notification (2) and alarm (3) entries. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio525168 activity;

    @Before
    public void setUp() {
        // The remote track is fetched from the stub host, so it must be listening before the
        // screen starts.
        StubServer.ensureRunning();
        // Clears the static playlist so the screen builds its own list instead of one left by
        // another test class in this process.
        Audio525168_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        // WRITE_SETTINGS is granted in every test, while WRITE_EXTERNAL_STORAGE is left to each
        // test so the permission paths can be tried.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Audio525168.class).setup().get();
        // Runs what the screen started during setup, so its playlist is in place before any entry
        // is chosen.
        host.run();
    }

    @Test
    public void eachEntryMakesItsTrackTheDefaultSound() throws Exception {
        // With the storage permission already granted, no explanation dialog appears and each
        // entry starts its service at once.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Sound types 1, 2, 4 (RingtoneManager.TYPE_*); the remote track comes from the stub host.
        assertSets(1, 2, 1, "Ringtones", Files.readAllBytes(Paths.get("stubs/media/remote.mp3")));
        // Tracks 0 and 1 are the assets track1.mp3 and track2.mp3, copied byte for byte into the
        // Notifications and Alarms folders.
        assertSets(2, 0, 2, "Notifications", asset("track1.mp3"));
        assertSets(3, 1, 4, "Alarms", asset("track2.mp3"));
    }

    @Test
    public void cancelledExplanationLeavesNothingPendingAndOkLeadsToTheSound() throws Exception {
        // Showing a rationale makes the alarm entry open an explanation dialog instead of asking
        // for the permission.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // Both the negative button and cancelling the dialog must leave no pending code, no
        // permission request and no started service.
        choose(3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNothingPending();
        choose(3, 1);
        ShadowDialog.getLatestDialog().cancel();
        assertNothingPending();
        // OK asks for the permission with request code 3, the alarm entry's group.
        choose(3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED; feeding it back resumes the pending alarm
        // choice, which host.run() then carries out.
        activity.onRequestPermissionsResult(3, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {0});
        host.run();
        assertArrayEquals(asset("track2.mp3"), Files.readAllBytes(copyOfDefault(RingtoneManager.TYPE_ALARM).toPath()));
    }

    @Test
    public void liveStreamNoTelephonyAndNoStorageGetToasts() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Track 3 is the live stream, so no service starts and a toast explains why.
        assertNull(choose(2, 3));
        assertToast(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)));
        // With phone type NONE, the ringtone entry refuses and shows the Wi-Fi toast.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(choose(1, 0));
        assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        // With the storage removed, the alarm entry refuses even though the permission is granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(choose(3, 0));
        assertToast(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)));
    }

    /** Picks a row's entry; answers the started intent, left for host.run(). */
    private android.content.Intent choose(int group, int track) {
        // The item's id is the track row and its group is the entry.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Peeks rather than takes, so the intent stays queued for host.run().
        return shadowOf(host.app).peekNextStartedService();
    }

    private void assertSets(int group, int track, int type, String folder, byte[] bytes) throws Exception {
        // Checks that the entry started SetRingtoneService, runs it, then compares the copy's
        // folder and bytes.
        assertEquals(SetRingtoneService.class.getName(), choose(group, track).getComponent().getClassName());
        host.run();
        File copy = copyOfDefault(type);
        assertEquals(folder, copy.getParentFile().getName());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    private void assertNothingPending() {
        shadowOf(Looper.getMainLooper()).idle();
        // -1 is the value read as nothing pending.
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingRequestCode"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The file behind the type's default sound. */
    private File copyOfDefault(int type) {
        // Reads the _data column of the default sound's row, which holds the path of the copied
        // file.
        try (Cursor cursor = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(host.app, type),
                new String[] {"_data"}, null, null, null)) {
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        }
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open("audio/" + name)) {
            return in.readAllBytes();
        }
    }
}
