/*
 * Receives each change of the client's state as one ChopsTransition.
 */
package com.nornetec.chops.clientmodel;

public interface ChopsStateListener {

    void onTransition(ChopsTransition transition);
}
