package com.nornetec.chops.clientmodel;

public enum OverallState {
    /** No discovery has finished yet. */
    UNKNOWN,
    DISCOVERING,
    /** Discovery done, nothing running. */
    IDLE,
    /** Installing, updating or uninstalling. */
    WORKING;

    public boolean isDiscovering() {
        return this == DISCOVERING;
    }

    public boolean isDiscoveryDone() {
        return this == IDLE || this == WORKING;
    }

    public boolean isWorking() {
        return this == DISCOVERING || this == WORKING;
    }
}
