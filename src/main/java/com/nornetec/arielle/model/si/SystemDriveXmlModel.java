package com.nornetec.arielle.model.si;

/**
 * The drive the operating system runs from.
 */
public class SystemDriveXmlModel {

    private final String name;

    public SystemDriveXmlModel() {
        this("");
    }

    public SystemDriveXmlModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
