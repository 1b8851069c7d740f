/*
 * Declares hashing chunk data, either a whole array or with a given length.
 */
package com.nornetec.chops.service;

import com.nornetec.chops.values.ChunkHash;

public interface ChunkHashService {

    ChunkHash getHash(byte[] data);

    ChunkHash getHash(byte[] data, int length);
}
