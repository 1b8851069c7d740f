/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which no open registry serves. Written from the
 * app's calls (pcma.videoediting): the types its player code names, and a player that plays on
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer.audio;

/** The audio output side of playback: here only its errors. */
public final class AudioTrack {

    private AudioTrack() {
    }

    /** The audio output could not be set up. */
    public static final class InitializationException extends Exception {
    }

    /** Writing to the audio output failed. */
    public static final class WriteException extends Exception {
    }
}
