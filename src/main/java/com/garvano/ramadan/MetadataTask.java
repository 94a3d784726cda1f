package com.garvano.ramadan;

import android.os.AsyncTask;

/**
 * Base of the track info lookups (asset tags, remote file tags, station status), so the activity
 * can keep and cancel whichever one runs.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives a file's artist, album and year; empty strings where a tag is missing. */
    public interface Listener {
        void onMetadata(String artist, String album, String year);
    }
}
