/*
 * Holds the operating system's name and its Windows environment as text. The no-argument
 * constructor sets both to empty strings, and the empty SystemInfoXmlModel uses it.
 */
package com.nornetec.arielle.model.si;

public class OperatingSystemInfoXmlModel {

    private final String name;
    private final String windowsEnvironment;

    public OperatingSystemInfoXmlModel() {
        this("", "");
    }

    public OperatingSystemInfoXmlModel(String name, String windowsEnvironment) {
        this.name = name;
        this.windowsEnvironment = windowsEnvironment;
    }

    public String getName() {
        return name;
    }

    public String getWindowsEnvironment() {
        return windowsEnvironment;
    }
}
