/*
 * Kinds of known problem; the shared CompatibilityIssue constants use four of them.
 */
package com.nornetec.booga.productstate;

public enum KnownProblem {
    VIDEO_ENCODER_MISSING_H264,
    OPENGL_ES_DRIVER_NOT_COMPATIBLE,
    OPENGL_ES_DRIVER_EXTENSIONS_NOT_COMPATIBLE,
    SDK_VERSION_NOT_SUPPORTED,
    OPENGL_ES_DRIVER_NOT_WORKING
}
