/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which no open registry serves. Written from the
 * app's calls (pcma.videoediting): the types its player code names, and a player that plays on
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

/**
 * A media player. Its state goes IDLE -> PREPARING -> READY -> ENDED; listeners hear each change,
 * errors and the video's size on the main thread.
 */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /** A duration or position that is not known. */
    long UNKNOWN_TIME = -1;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    final class Factory {

        private Factory() {
        }

        public static ExoPlayer newInstance() {
            return new MediaPlayerExoPlayer();
        }
    }

    void addListener(Listener listener);

    /** Where the video is drawn; may be set before or after prepare. */
    void setSurface(Surface surface);

    /** Opens the media (a file, content or file:///android_asset/ Uri) and prepares it for playing. */
    void prepare(Context context, Uri uri);

    void setPlayWhenReady(boolean playWhenReady);

    /** In milliseconds, or UNKNOWN_TIME before the media is prepared. */
    long getDuration();

    /** In milliseconds. */
    long getCurrentPosition();

    void release();
}
