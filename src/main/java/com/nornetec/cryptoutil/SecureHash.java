package com.nornetec.cryptoutil;

public interface SecureHash {
    /**
     * The hash of the string's UTF-8 bytes.
     */
    byte[] hashToBytes(String input);

    /**
     * The first byteCount bytes of the hash.
     */
    byte[] hashToBytes(String input, int byteCount);
}
