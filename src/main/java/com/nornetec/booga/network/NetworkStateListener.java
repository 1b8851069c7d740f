package com.nornetec.booga.network;

/**
 * Callbacks of NetworkStateReceiver on connectivity changes.
 */
public interface NetworkStateListener {

    void onNetworkConnected();

    void onNetworkDisconnected();

    void onListenerRegistered(boolean isConnected);
}
