/*
 * Computes chunk hashes as the MD5 of a byte array wrapped in a ChunkHash, either over the whole
 * array or over only its first length bytes; the one-argument form passes the array's full length.
 */
package com.nornetec.chops.service.impl;

import com.google.common.hash.Hashing;
import com.nornetec.chops.service.ChunkHashService;
import com.nornetec.chops.values.ChunkHash;

/**
 * Chunks are named by the MD5 of their uncompressed data.
 */
public class ChunkHashServiceImpl implements ChunkHashService {

    @Override
    public ChunkHash getHash(byte[] data) {
        return getHash(data, data.length);
    }

    @SuppressWarnings("deprecation")
    @Override
    public ChunkHash getHash(byte[] data, int length) {
        return new ChunkHash(Hashing.md5().hashBytes(data, 0, length));
    }
}
