/*
 * Tracks whether any network is active and passes changes on to a set of listeners. The receiver
 * registers itself for connectivity broadcasts in its constructor and reads the current state at
 * that point. Each new listener gets that state straight away, and later broadcasts reach
 * listeners only when the state actually flips. Removing the last listener unregisters the
 * receiver from the context.
 */
package com.nornetec.booga.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(NetworkStateReceiver.class);

    private boolean connected;
    private Context context;
    private Set<NetworkStateListener> listeners;

    public NetworkStateReceiver(final Context context) {
        // Passing a null listener means no listener is registered, and no set is created yet.
        this(context, null);
        this.context = context;
    }

    public NetworkStateReceiver(final Context context, final NetworkStateListener listener) {
        super();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registration happens in the constructor, so an instance receives broadcasts as soon as
        // it is built, even before a listener is added.
        context.registerReceiver(this, filter);
        connected = isConnected(context);
        this.context = context;
        registerListener(listener);
    }

    /**
     * A null listener is ignored, and the set is created on the first call. Adding a listener that
     * is already present does not add it twice, but it still receives onListenerRegistered again
     * with the current state.
     */
    public void registerListener(NetworkStateListener listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new HashSet<>();
            }

            listeners.add(listener);
            logger.debug("Listener registered. isConnected: {}", connected);
            listener.onListenerRegistered(connected);
        }
    }

    public void removeListener(NetworkStateListener listener) {
        if (listener != null && listeners != null) {
            logger.debug("Listener removed");

            listeners.remove(listener);

            // The receiver stays registered while a listener is left. The set is dropped when
            // empty, so a null set in onReceive means no listeners.
            if (listeners.size() == 0) {
                context.unregisterReceiver(this);
                listeners = null;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Java evaluates the left operand before the assignment, so the old value is compared with
        // the new one. For example, if the old value was true and the new one is false, changed is
        // true and connected becomes false.
        final boolean changed = connected != (connected = isConnected(context));
        // A null set means there are no listeners, so the state is still recorded but nobody is
        // told.
        if (changed && listeners != null) {
            if (connected) {
                logger.debug("Connected to network");
                for (NetworkStateListener listener : listeners) {
                    listener.onNetworkConnected();
                }
            } else {
                logger.debug("Disconnected from network");
                for (NetworkStateListener listener : listeners) {
                    listener.onNetworkDisconnected();
                }
            }
        }
    }

    private boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected here means only that some active network exists; no reachability check is
        // made.
        return manager.getActiveNetworkInfo() != null;
    }
}
