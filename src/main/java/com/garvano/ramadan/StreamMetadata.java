package com.garvano.ramadan;

/** A live stream's metadata: the station status that ShoutcastInfo carries. */
public class StreamMetadata extends ShoutcastInfo {
}
