/*
 * Holds the result type names that Results matches to PCMA result types.
 */
package com.nornetec.gypsum.videotest;

public class ResultsConstants {
    /**
     * Video playback workload result type constants
     */
    public static final String decoding_primary = "Decoding_primary";
    public static final String decoding_secondary = "Decoding_secondary";
    public static final String loading_video = "Loading_video";
}
