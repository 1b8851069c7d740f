/*
 * Implements each uninstall event as a trace-level log line carrying the DLC name and, where
 * given, the file name, index, count and error. Since neither class nor methods are final,
 * subclasses can override just the events they need.
 */
package com.nornetec.chops.client;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UninstallCallbackAdapter implements UninstallCallback {

    /**
     * Package-private and named after the interface, so subclasses in this package can reuse it.
     */
    Logger logger = LoggerFactory.getLogger(UninstallCallback.class);

    @Override
    public void onStateChange(ChopsDlcManifest<DisembodiedChunk> dlc, UninstallState state)
    {
        logger.trace("onStateChange: dlc {} state {}", dlc.getDlcName(), state);
    }

    @Override
    public void onProgress(ChopsDlcManifest<DisembodiedChunk> dlc, String filename, int fileNumber, int totalFiles)
    {
        logger.trace("onProgress: dlc {} file {} index {} count {}", dlc.getDlcName(), filename, fileNumber, totalFiles);
    }

    @Override
    public void onError(ChopsDlcManifest<DisembodiedChunk> dlc, String filename, int fileNumber, int totalFiles, UninstallError error)
    {
        logger.trace("onError: dlc {} filename {} index {} count {} error {}", dlc.getDlcName(), filename, fileNumber, totalFiles, error);
    }

    @Override
    public void onUninstallFailed(ChopsDlcManifest<DisembodiedChunk> dlc, IOException ioex)
    {
        // String.format builds the message so the exception goes as the last argument and is
        // logged with its stack trace.
        logger.trace(String.format("onUninstallFailed: dlc %s", dlc.getDlcName()), ioex);
    }

}
