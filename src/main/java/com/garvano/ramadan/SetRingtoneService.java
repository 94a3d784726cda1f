/*
 * Copies a track's audio into the public folder for the requested sound kind, registers it with
 * the media store and sets it as the device default. It runs on IntentService's worker thread, one
 * intent at a time. onHandleIntent checks the item, derives the file name from the url's last path
 * segment and builds the media-store values. On Android 10 and later it inserts the entry first
 * and streams the bytes into it; on older systems it writes the file first and then inserts a row
 * pointing at it. copy supplies the bytes from the app's assets or over HTTP. Any IOException from
 * either branch becomes an ERROR broadcast, and the default is left unchanged.
 */
package com.garvano.ramadan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies its audio into
 * the public folder for that kind of sound, registers the copy with the media store and sets it as
 * the default through RingtoneManager. Answers with the local broadcast RINGTONE_SET, or ERROR
 * with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras read from the start intent: a parcelable AudioItem, the asset subfolder its url is
     * relative to, and a RingtoneManager TYPE_ constant that defaults to TYPE_RINGTONE.
     */
    static final String AUDIO_ITEM = "com.garvano.ramadan.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.garvano.ramadan.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.garvano.ramadan.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the local broadcasts sent back; only ERROR carries the ERROR_MESSAGE extra.
     */
    static final String RINGTONE_SET = "com.garvano.ramadan.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.garvano.ramadan.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "com.garvano.ramadan.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // A missing item or an absent or empty url has no source to copy from.
        if (item == null || item.url == null || item.url.isEmpty()) {
            this.sendError("No track to set");
            return;
        }
        // Only assets, or items whose url can be shared, can be copied.
        if (!item.isAsset() && !item.hasShareableUrl()) {
            this.sendError("No source for " + item.url);
            return;
        }

        String name = Uri.parse(item.url).getLastPathSegment();
        // Only TYPE_ALARM and TYPE_NOTIFICATION pick their own folders; any other value lands in
        // the ringtones folder.
        String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = this.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        // A name whose extension gives no known type falls back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three TYPE_ constants exactly one flag is true; any other type value leaves all
        // three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the public folder; the app
                // only writes its bytes.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
                // The insert makes an empty entry for the app to fill; a null uri means the store
                // refused it, and the IOException takes the common error path.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("the media store refused " + name);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    this.copy(item, folder, out);
                } catch (IOException e) {
                    // Removes the row so no empty or half-written entry stays visible in the media
                    // store.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(kind);
                File file = new File(dir, name);
                // The mkdirs result is not checked; a directory that cannot be made surfaces as
                // the FileOutputStream's IOException.
                dir.mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    this.copy(item, folder, out);
                } catch (IOException e) {
                    // Removes the partial file before the error is reported.
                    file.delete();
                    throw e;
                }
                // On older systems the store locates the file through this absolute path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    // If the store does not insert the row, the default is set to the plain file
                    // uri instead.
                    uri = Uri.fromFile(file);
                }
            }
        } catch (IOException e) {
            this.sendError("Could not copy " + item.url + ": " + e.getMessage());
            return;
        }
        // Reached only after a complete copy, so a failed copy never changes the device default.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        Intent done = new Intent(RINGTONE_SET);
        // The DEFAULT category means only receivers whose filters list it will match.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** An asset comes from the playlist's asset folder; anything else is downloaded. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // Kept outside the branch so finally can disconnect it once the copy ends.
        HttpURLConnection connection = null;
        InputStream in;
        // An asset url is relative to the folder when one is given, e.g. folder "audio" and url
        // "b.mp3" open "audio/b.mp3".
        if (item.isAsset()) {
            in = this.getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            int code = connection.getResponseCode();
            // Any status other than 200 is an error, and its code goes into the message.
            if (code != HttpURLConnection.HTTP_OK) {
                // Disconnects here because the finally below is not reached on this path.
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            in = connection.getInputStream();
        }
        // Closes only the input; the output belongs to the caller's try-with-resources.
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(String message) {
        // Sent with the same category as RINGTONE_SET, so one receiver filter can match both.
        Intent error = new Intent(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
