package com.nornetec.arielle.model.types.internal;

/**
 * Various units to be used in formatting engine
 */
public enum Unit {
    /**
     * Enumeration values for {@code unit}.
     * <dl>
     * <dt>{@code unitless}
     * </dt>
     * <dd>[-]</dd>
     * <dt>{@code points}
     * </dt>
     * <dd>[points]</dd>
     * <dt>{@code FPS}
     * </dt>
     * <dd>[fps]</dd>
     * <dt>{@code FP100S}
     * </dt>
     * <dd>[fp100s]</dd>
     * <dt>{@code FP10S}
     * </dt>
     * <dd>[fp10s]</dd>
     * <dt>{@code MB_S}
     * </dt>
     * <dd>[MB/s]</dd>
     * <dt>{@code DCPS}
     * </dt>
     * <dd>[Draw Calls/s]</dd>
     * <dt>{@code DCPF}
     * </dt>
     * <dd>[Draw Calls/frame]</dd>
     * <dt>{@code Percentage}
     * </dt>
     * <dd>[%]</dd>
     * <dt>{@code basisPoint}
     * </dt>
     * <dd>[‱]</dd>
     * <dt>{@code permille}
     * </dt>
     * <dd>[‰]</dd>
     * <dt>{@code seconds}
     * </dt>
     * <dd>[s]</dd>
     * <dt>{@code bytes per second}
     * </dt>
     * <dd>[Bytes/s]</dd>
     * <dt>{@code transactions per Second}
     * </dt>
     * <dd>[Transactions/s]</dd>
     * <dt>{@code milliseconds}
     * </dt>
     * <dd>[ms]</dd>
     * <dt>{@code microseconds}
     * </dt>
     * <dd>[µs]</dd>
     * </dl>
     */
    UNITLESS(""),
    POINTS("points"),
    FPS("fps"),
    FP100S("fp100s"),
    FP10S("fp10s"),
    MB_S("MB/s"),
    DCPS("Draw Calls/s"),
    DCPF("Draw Calls/frame"),
    PERCENTAGE("%"),
    /**
     * These symbols are non-ASCII literals, so the source must be compiled with the matching
     * encoding or the UI text changes.
     */
    BASIS_POINT("‱"),
    PERMILLE("‰"),
    SECONDS("s"),
    BYTES_PER_S("Bytes/s"),
    TPS("Transactions/s"),
    MILLISECONDS("ms"),
    MICROSECONDS("µs");

    /**
     * Text shown after a value of this unit; must stay in step with the table in the Javadoc
     * above.
     */
    public final String englishUnit;

    /**
     * The constructor argument becomes englishUnit, which getEnglishUnit returns unchanged.
     */
    Unit(String displayUnit) {
        this.englishUnit = displayUnit;
    }

    public String getEnglishUnit() {
        return englishUnit;
    }
}
