/*
 * Pairs a discovery state with its progress in an immutable value. ProductStateDto replaces the
 * whole instance on each change, so a reader gets a state and progress that were set together.
 */
package com.nornetec.chops.uimodel.dto;

import com.nornetec.chops.client.DiscoveryCallback;

public class DiscoveryStatus {

    private final DiscoveryCallback.DiscoveryState discoveryState;
    private final int progress;

    public DiscoveryStatus(DiscoveryCallback.DiscoveryState discoveryState, int progress) {
        this.discoveryState = discoveryState;
        this.progress = progress;
    }

    public DiscoveryCallback.DiscoveryState getDiscoveryState() {
        return discoveryState;
    }

    public int getProgress() {
        return progress;
    }

}
