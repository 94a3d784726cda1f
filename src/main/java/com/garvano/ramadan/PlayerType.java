package com.garvano.ramadan;

/** How tracks are played: streamed from their source, or from the downloaded copy. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
