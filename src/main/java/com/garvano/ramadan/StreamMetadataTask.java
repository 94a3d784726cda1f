package com.garvano.ramadan;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tags of a remote file over HTTP, fetching only the tag at the start of the file.
 * A failed request reports empty strings, as a file without tags does.
 */
public class StreamMetadataTask extends MetadataTask<String, Id3Metadata> {

    /** Receives a live stream's station info, or its url and an error code when it cannot be read. */
    public interface Listener {
        void onMetadata(ShoutcastInfo info);

        void onError(String url, int errorCode);
    }

    private final MetadataTask.Listener listener;

    public StreamMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Id3Metadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            return Id3Metadata.read(connection.getInputStream());
        } catch (IOException e) {
            return new Id3Metadata();
        } finally {
            // Drops the rest of the file unread.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Id3Metadata metadata) {
        this.listener.onMetadata(metadata.artist, metadata.album, metadata.year);
    }
}
