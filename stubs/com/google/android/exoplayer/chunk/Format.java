/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which no open registry serves. Written from the
 * app's calls (pcma.videoediting): the types its player code names, and a player that plays on
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer.chunk;

/** The format of a played track. */
public class Format {
}
