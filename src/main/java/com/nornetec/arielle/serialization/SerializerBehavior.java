package com.nornetec.arielle.serialization;

/**
 * LOOSE is deprecated, so new callers should use STRICT.
 */
public enum SerializerBehavior {
    /**
     * Loose behaviour means that only critical errors will cause failures.
     */
    @Deprecated
    LOOSE,
    /**
     * Strict behaviour means that failed parsing due to errors reported during deserialization will fail.
     */
    STRICT
}
