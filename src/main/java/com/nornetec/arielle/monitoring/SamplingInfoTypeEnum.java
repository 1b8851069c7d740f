/*
 * The sampling kinds. Each constant name is the text prefix that SamplingInfo writes and parses.
 */
package com.nornetec.arielle.monitoring;

public enum SamplingInfoTypeEnum {
    INTERVAL, EVENT
}
