/*
 * Implements every discovery event as a log line. It keeps the DiscoveryResult handed to
 * onUpdateAnalysisCompleted so a caller can read it back through getResult.
 */
package com.nornetec.chops.client;

import com.google.common.collect.ImmutableMap;
import com.nornetec.chops.client.impl.DiscoveryResult;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryCallbackAdapter implements DiscoveryCallback {

    /**
     * Stays null until onUpdateAnalysisCompleted runs; each later call replaces it.
     */
    private DiscoveryResult result;
    /**
     * Named after the interface rather than this class, so output lands in the interface's logger
     * category.
     */
    private Logger logger = LoggerFactory.getLogger(DiscoveryCallback.class);

    @Override
    public void onError(DiscoveryError reason)
    {
        logger.warn("onError reason {}", reason);
    }

    @Override
    public void onStateChange(DiscoveryState state)
    {
        logger.info("onStateChange state {}", state);
    }

    @Override
    public void onFailed()
    {
        logger.warn("onFailed");
    }

    @Override
    public void onInstalledDlcs(ImmutableMap<ChopsDlcKey,ChopsDlcManifest<DisembodiedChunk>> installedDlcs)
    {
        // Only the keys are logged, not the manifests.
        logger.info("onInstalledDlcs installedDlcs {}", installedDlcs.keySet());
    }

    @Override
    public void onDiscoveryProgress(int progressPercents) 
    {
        logger.info("onDiscoveryProgress {}%", progressPercents);
    }

    @Override
    public void onUpdateAnalysisCompleted(DiscoveryResult discoveryResult)
    {
        // The result is stored before it is logged.
        this.result = discoveryResult;
        logger.info("onUpdateAnalysisCompleted: " + discoveryResult.toString());
    }

    /**
     * Returns null if no analysis has completed yet.
     */
    public DiscoveryResult getResult()
    {
        return result;
    }

}
