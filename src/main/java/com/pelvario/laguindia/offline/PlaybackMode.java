/*
 * Holds a single constant; no other playback mode exists.
 */
package com.pelvario.laguindia.offline;

/**
 * How podcast episodes are played. STREAM plays from the source, as every track is played here.
 */
public enum PlaybackMode {
    STREAM
}
