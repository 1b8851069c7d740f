/*
 * Logs each discovery callback through SLF4J and keeps the most recent analysis result so it can
 * be read later through getResult.
 */
package com.nornetec.chops.engine;

import com.nornetec.chops.enginemodel.DiscoveryResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs discovery and keeps its result.
 */
public class DiscoveryCallbackAdapter implements DiscoveryCallback {

    /**
     * The logger is named after the DiscoveryCallback interface, not this class, so its output
     * goes to that interface's logging category.
     */
    private static final Logger logger = LoggerFactory.getLogger(DiscoveryCallback.class);
    /**
     * Volatile so a thread reading getResult sees a result set on another thread; it stays null
     * until onUpdateAnalysisCompleted is first called.
     */
    private volatile DiscoveryResult result;

    @Override
    public void onStateChange(DiscoveryState state) {
        logger.info("onStateChange state {}", state);
    }

    @Override
    public void onFailed() {
        logger.warn("onFailed");
    }

    @Override
    public void onUpdateAnalysisCompleted(DiscoveryResult discoveryResult) {
        this.result = discoveryResult;
        logger.info("onUpdateAnalysisCompleted: {}", discoveryResult);
    }

    public DiscoveryResult getResult() {
        return result;
    }
}
