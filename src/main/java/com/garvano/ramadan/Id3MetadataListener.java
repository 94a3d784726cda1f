package com.garvano.ramadan;

/** Receives the tags of an ID3 read. */
public interface Id3MetadataListener {
    void onMetadataRead(Id3Metadata metadata);
}
