/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which no open registry serves. Written from the
 * app's calls (pcma.videoediting): the types its player code names, and a player that plays on
 * android.media.MediaPlayer.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The ExoPlayer on android.media.MediaPlayer. */
final class MediaPlayerExoPlayer implements ExoPlayer {

    private static final String ASSET_PATH = "/android_asset/";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean playWhenReady;
    private boolean prepared;
    private int state = STATE_IDLE;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void prepare(Context context, Uri uri) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(mp -> {
                prepared = true;
                if (playWhenReady) {
                    mp.start();
                }
                // The state goes straight from preparing to ready, unlike ExoPlayer, which reports
                // STATE_BUFFERING while media loads; this stub neither defines nor reports a
                // buffering state.
                setState(STATE_READY);
            });
            mediaPlayer.setOnCompletionListener(mp -> setState(STATE_ENDED));
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                fail(new ExoPlaybackException("MediaPlayer error " + what + " (" + extra + ")"));
                return true;
            });
            mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
                for (Listener l : listeners) {
                    l.onVideoSizeChanged(width, height, 0, 1f);
                }
            });
        } else {
            mediaPlayer.reset();
        }
        prepared = false;
        try {
            String path = uri.getPath();
            if ("file".equals(uri.getScheme()) && path != null && path.startsWith(ASSET_PATH)) {
                try (AssetFileDescriptor fd = context.getAssets().openFd(path.substring(ASSET_PATH.length()))) {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                mediaPlayer.setDataSource(context, uri);
            }
            mediaPlayer.setSurface(surface);
            setState(STATE_PREPARING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            handler.post(() -> fail(new ExoPlaybackException(e)));
        }
    }

    private void fail(ExoPlaybackException error) {
        prepared = false;
        state = STATE_IDLE;
        for (Listener l : listeners) {
            l.onPlayerError(error);
        }
        setState(STATE_IDLE);
    }

    private void setState(int newState) {
        state = newState;
        for (Listener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, newState);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && state == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        setState(state);
    }

    @Override
    public long getDuration() {
        if (!prepared) {
            return UNKNOWN_TIME;
        }
        int duration = mediaPlayer.getDuration();
        return duration < 0 ? UNKNOWN_TIME : duration;
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        state = STATE_IDLE;
        listeners.clear();
    }
}
