/*
 * Logs each update event through SLF4J: state changes, progress and legacy deletions at info
 * level, and failures and failed deletions at warn level.
 */
package com.nornetec.chops.client;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateCallbackAdapter implements UpdateCallback {

    /**
     * Package-private and named after the interface.
     */
    Logger logger = LoggerFactory.getLogger(UpdateCallback.class);

    @Override
    public void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UpdateState state)
    {
        logger.info("onStateChange: dlc {} state {}", dlc.getDlcName(), state);
    }

    @Override
    public void onUpdateProgress(ChopsDlcManifest<DisembodiedChunk> dlc, int percentCompleted, double secondsRemaining, double bytesPerSecond)
    {
        // Seconds and rate are cast to int, so fractions are dropped; the rate is divided by 1024
        // for KiB/s, e.g. 2560 bytes/s gives 2.5 and logs 2.
        logger.info("onUpdateProgress: dlc:{} percentCompleted:{}% secondsRemaining:{}s speed:{}KiB/s", dlc.getDlcName(), percentCompleted,
                (int) secondsRemaining, (int) (bytesPerSecond / 1024.0));
    }

    @Override
    public void onUpdateFailed(ChopsDlcManifest<DisembodiedChunk> dlc, Throwable throwable)
    {
        // Passing the throwable as the second argument makes the logger print its stack trace.
        logger.warn(String.format("onUpdateFailed: dlc %s", dlc.getDlcName()), throwable);
    }

    @Override
    public void onLegacyFileDeleteFailed(ChopsDlcManifest<DisembodiedChunk> dlc, File file)
    {
        logger.warn("onLegacyFileDeleteFailed: dlc {} file {}", dlc.getDlcName(), file.getAbsolutePath());
    }

    @Override
    public void onLegacyFileDeleteSucceeded(ChopsDlcManifest<DisembodiedChunk> dlc, File file)
    {
        // Logs the absolute path of the deleted file.
        logger.info("onLegacyFileDeleteSucceeded: dlc {} state {}", dlc.getDlcName(), file.getAbsolutePath());
    }

}
