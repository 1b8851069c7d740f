/*
 * Implements UpdateCallback by logging every state change and progress report at info level, and
 * doing nothing else.
 */
package com.nornetec.chops.engine;

import com.google.common.collect.ImmutableCollection;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.values.ChopsDlcKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateCallbackAdapter implements UpdateCallback {

    /**
     * Named after the UpdateCallback interface, so logging uses that interface's category.
     */
    private static final Logger logger = LoggerFactory.getLogger(UpdateCallback.class);

    @Override
    public void onStateChange(ImmutableCollection<ChopsDlcKey> dlcs, UpdateState state) {
        logger.info("onStateChange: dlcs {} state {}", dlcs, state);
    }

    @Override
    public void onUpdateProgress(ImmutableCollection<ChopsDlcKey> dlcs, Progress progress) {
        // Seconds and speed are truncated to int, and speed is converted from bytes to KiB. For
        // example, 1,572,864 bytes per second logs as 1536 KiB/s.
        logger.info("onUpdateProgress: dlcs {} {}% secondsRemaining:{}s speed:{}KiB/s", dlcs, progress.getPercentage(),
                    (int) progress.getSecondsRemaining(), (int) (progress.getEstimatedBytesPerSecond() / 1024.0));
    }
}
