package com.nornetec.pcma.videoediting.app.exoplayer;

import android.content.Context;
import android.net.Uri;

/**
 * Plays one media file (a file or file:///android_asset/ Uri), read by the player's own
 * extractor.
 */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final Uri uri;

    /**
     * @param userAgent sent only for network media; local files ignore it
     */
    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        player.onRenderers(context, uri);
    }

    @Override
    public void cancel() {
        // Nothing is built in the background, so there is nothing to stop.
    }
}
