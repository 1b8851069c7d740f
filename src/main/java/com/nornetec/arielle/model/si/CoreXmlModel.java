/*
 * Holds one core's thread count as unparsed text; the no-argument form sets it to an empty string.
 */
package com.nornetec.arielle.model.si;

public class CoreXmlModel {

    private final String threadCount;

    public CoreXmlModel() {
        this("");
    }

    public CoreXmlModel(String threadCount) {
        this.threadCount = threadCount;
    }

    public String getThreadCount() {
        return threadCount;
    }
}
