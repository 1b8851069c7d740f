/*
 * Declares where fetched chunk data is written, with a separate method for each kind of failure:
 * hash, fetch, length and interrupt.
 */
package com.nornetec.chops.service;

import com.nornetec.chops.values.ChunkHash;

import java.io.IOException;

/**
 * Receives fetched chunks; write returns false to stop fetching.
 */
public interface ChunkOutputStream {

    boolean write(byte[] data, int numBytes, ChunkHash hash, int subIndex, int subCount, double bytesPerSecond);

    void registerHashFailure();

    void registerFetchFailure(IOException e);

    void registerLengthFailure();

    void registerInterrupt(InterruptedException e);
}
