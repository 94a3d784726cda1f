/*
 * Reads the tags of the first given asset descriptor in doInBackground, then hands artist, album
 * and year to the listener in onPostExecute.
 */
package com.garvano.ramadan;

import android.content.res.AssetFileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/** Reads the ID3 tags of an asset track; an unreadable asset reports empty strings. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, Id3Metadata> {
    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Id3Metadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only descriptors[0] is read; try-with-resources closes the stream even when reading
        // throws.
        try (InputStream in = descriptors[0].createInputStream()) {
            return Id3Metadata.read(in);
        } catch (IOException e) {
            // An IOException from opening or reading the asset becomes a fresh Id3Metadata, so
            // onPostExecute still gets a result.
            return new Id3Metadata();
        }
    }

    @Override
    protected void onPostExecute(Id3Metadata metadata) {
        this.listener.onMetadata(metadata.artist, metadata.album, metadata.year);
    }
}
