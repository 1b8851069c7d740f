/*
 * SHA-512 of a string's UTF-8 bytes, either the full 64-byte digest or a prefix of it.
 */
package com.nornetec.cryptoutil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class SecureHashSha512 implements SecureHash {

    @Override
    public byte[] hashToBytes(String input) {
        try {
            // Each call gets a new MessageDigest, so concurrent callers share no digest state.
            return MessageDigest.getInstance("SHA-512").digest(input.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-512 not available", e);
        }
    }

    @Override
    public byte[] hashToBytes(String input, int byteCount) {
        // Arrays.copyOf keeps the first byteCount bytes, so 16 gives the first 16. A count above
        // 64 pads with zero bytes, and a negative count throws.
        return Arrays.copyOf(hashToBytes(input), byteCount);
    }
}
