/*
 * Holds a sampling kind and its number and converts both to and from text such as "INTERVAL1000",
 * where the kind's constant name is followed directly by the decimal value. parse reads back what
 * toString writes.
 */
package com.nornetec.arielle.monitoring;

/**
 * How a series is sampled, e.g. every 1000 ms. Written in key names as e.g. "INTERVAL1000".
 */
public final class SamplingInfo {
    private final SamplingInfoTypeEnum type;
    private final int value;

    public SamplingInfo(SamplingInfoTypeEnum type, int value) {
        this.type = type;
        this.value = value;
    }

    public SamplingInfoTypeEnum getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public static SamplingInfo parse(String text) {
        for (SamplingInfoTypeEnum type : SamplingInfoTypeEnum.values()) {
            // The first constant whose name prefixes the text wins, so "EVENT5" gives EVENT with
            // 5. Text with no digits after the prefix makes parseInt throw a
            // NumberFormatException, which is an IllegalArgumentException.
            if (text.startsWith(type.name())) {
                return new SamplingInfo(type, Integer.parseInt(text.substring(type.name().length())));
            }
        }
        throw new IllegalArgumentException("Not sampling info: " + text);
    }

    @Override
    public String toString() {
        return type.name() + value;
    }
}
