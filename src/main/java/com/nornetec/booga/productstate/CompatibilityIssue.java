/*
 * Pairs a KnownProblem with string keys for a header and a message. The four shared constants are
 * what CompatibilityChecker returns for its four failing checks. Only the two keys reach JSON,
 * because the problem type is JsonIgnore.
 */
package com.nornetec.booga.productstate;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Reports a known issue to the user
 */
public class CompatibilityIssue {
    /**
     * A failed GLES version check is tagged OPENGL_ES_DRIVER_NOT_COMPATIBLE, not a
     * version-specific problem.
     */
    public static final CompatibilityIssue COMPATIBILITY_ISSUE_OPENGL_VERSION =
            new CompatibilityIssue(KnownProblem.OPENGL_ES_DRIVER_NOT_COMPATIBLE,
                    "notAvailableWarning", "notAvailableWarningExplanation");
    public static final CompatibilityIssue COMPATIBILITY_ISSUE_OPENGL_EXTENSIONS =
            new CompatibilityIssue(KnownProblem.OPENGL_ES_DRIVER_EXTENSIONS_NOT_COMPATIBLE,
                    "incompatibleDriverES3Extension", "incompatibleDriverES3ExtensionExplanation");
    public static final CompatibilityIssue COMPATIBILITY_ISSUE_OPENGL_DRIVER =
            new CompatibilityIssue(KnownProblem.OPENGL_ES_DRIVER_NOT_WORKING,
                    "incompatibleDriverES3Driver", "incompatibleDriverES3DriverExplanation");
    public static final CompatibilityIssue COMPATIBILITY_ISSUE_SDK_VERSION =
            new CompatibilityIssue(KnownProblem.SDK_VERSION_NOT_SUPPORTED,
                    "incompatibleSDKVersion", "incompatibleSDKVersionExplanation");
    private KnownProblem type;
    private String messageDesc;
    private String headerDesc;

    /**
     * The constructor takes the header key before the message key. Each constant passes its keys
     * in that order, even though the fields are declared the other way round.
     */
    public CompatibilityIssue(KnownProblem type, String headerDesc, String messageDesc) {
        this.type = type;
        this.messageDesc = messageDesc;
        this.headerDesc = headerDesc;
    }

    @JsonIgnore
    public KnownProblem getType() {
        return type;
    }

    public String getMessageDesc() {
        return messageDesc;
    }

    public String getHeaderDesc() {
        return headerDesc;
    }
}
