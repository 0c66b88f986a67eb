package com.evretec.cartoon.sounds;

/**
 * How a remote track is played: streamed from its url, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
