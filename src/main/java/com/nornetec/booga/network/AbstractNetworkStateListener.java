/*
 * Empty implementations of onNetworkConnected, onNetworkDisconnected and onListenerRegistered, so
 * a subclass overrides only the callbacks it needs.
 */
package com.nornetec.booga.network;

public class AbstractNetworkStateListener implements NetworkStateListener {

    @Override
    public void onNetworkConnected() {

    }

    @Override
    public void onNetworkDisconnected() {

    }

    @Override
    public void onListenerRegistered(boolean isConnected) {

    }
}
