/*
 * Wraps one ExoPlayer and passes its callbacks on to the registered listeners. prepare() asks the
 * current RendererBuilder to build, and the builder calls back onRenderers, which opens the Uri in
 * the player, so setRendererBuilder must be called before prepare. The player reports state
 * changes, errors and video size to this object, which forwards each to every Listener in the
 * order they were added. release() cancels the builder before it releases the player.
 */
package com.nornetec.pcma.videoediting.app.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The workload's player: an ExoPlayer whose media is set up by a RendererBuilder, passing the
 * player's state changes, errors and video size to its listeners on the main thread.
 */
public class DemoPlayer implements ExoPlayer.Listener {

    /** Sets up what the player plays; called on each prepare(). */
    public interface RendererBuilder {
        /**
         * Expected to finish by calling player.onRenderers with the media to open; prepare()
         * itself does nothing else.
         */
        void buildRenderers(DemoPlayer player);

        /**
         * Called when this builder is replaced by another and when the player is released.
         */
        void cancel();
    }

    /**
     * Gets the three callbacks this class forwards from the wrapped player, with their arguments
     * unchanged.
     */
    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /** Playback figures; reset() starts them over for a new clip. */
    public interface InfoListener {
        void reset();

        void onVideoFormatEnabled(Format format, int trigger, long mediaTimeMs);

        void onAudioFormatEnabled(Format format, int trigger, long mediaTimeMs);

        void onDroppedFrames(int count, long elapsed);

        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);

        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);

        void onAvailableRangeChanged(int sourceId, TimeRange availableRange);
    }

    /** Errors the player recovers from by itself; fatal ones go to Listener.onError. */
    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);

        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onLoadError(int sourceId, IOException e);

        void onDrmSessionManagerError(Exception e);
    }

    /**
     * Created once in the constructor, which registers this object as its listener, so the
     * player's callbacks arrive at the overrides at the end of the class.
     */
    private final ExoPlayer player;
    /**
     * Copy-on-write, so each forwarding loop iterates over a snapshot and a listener added during
     * a loop does not disturb it.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private RendererBuilder rendererBuilder;
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;

    public DemoPlayer() {
        player = ExoPlayer.Factory.newInstance();
        player.addListener(this);
    }

    public void setRendererBuilder(RendererBuilder rendererBuilder) {
        // The builder being replaced is cancelled first, so it is told to stop before the new one
        // takes over.
        if (this.rendererBuilder != null) {
            this.rendererBuilder.cancel();
        }
        this.rendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setInfoListener(InfoListener infoListener) {
        this.infoListener = infoListener;
    }

    public void setInternalErrorListener(InternalErrorListener internalErrorListener) {
        this.internalErrorListener = internalErrorListener;
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    /** Has the renderer builder set up the media, which the player then opens and prepares. */
    public void prepare() {
        // Without a builder there is nothing to open, so preparing fails loudly instead of
        // silently doing nothing.
        if (rendererBuilder == null) {
            throw new IllegalStateException("No renderer builder set");
        }
        // The builder answers by calling onRenderers on this player; ExtractorRendererBuilder does
        // so at once, inside this call.
        rendererBuilder.buildRenderers(this);
    }

    /** Called by the renderer builder with the media it set up. */
    void onRenderers(Context context, Uri uri) {
        // Package-private, so only builders in this package can open media in the player.
        player.prepare(context, uri);
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void release() {
        // The builder is cancelled before the player is released, so a builder still at work is
        // told to stop while the player still exists.
        if (rendererBuilder != null) {
            rendererBuilder.cancel();
        }
        player.release();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Listeners are called one after another; one that throws stops the rest from being told.
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The ExoPlaybackException reaches the listeners as a plain Exception.
        for (Listener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }
}
