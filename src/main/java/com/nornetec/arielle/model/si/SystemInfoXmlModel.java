/*
 * Ties the graphics, processor, operating system and system drive parts of one system information
 * document together under its version string. Validity rests on the version alone: a model whose
 * parts are filled but whose version is empty or null still counts as invalid.
 */
package com.nornetec.arielle.model.si;

/**
 * A desktop system information document (SI.xml) as a model. EMPTY_INSTANCE stands for a result
 * without one: every part is there but empty, and it is not valid.
 */
public class SystemInfoXmlModel {

    /**
     * Shared by all callers and built with the no-argument constructor, so its version is the
     * empty string and isValid returns false.
     */
    public static final SystemInfoXmlModel EMPTY_INSTANCE = new SystemInfoXmlModel();

    private final String version;
    private final GpuzInfoXmlModel gpuZInfo;
    private final CpuIdInfoXmlModel cpuIdInfo;
    private final OperatingSystemInfoXmlModel operatingSystemInfo;
    private final SystemDriveXmlModel systemDrive;

    public SystemInfoXmlModel() {
        this("", new GpuzInfoXmlModel(), new CpuIdInfoXmlModel(), new OperatingSystemInfoXmlModel(),
                new SystemDriveXmlModel());
    }

    public SystemInfoXmlModel(String version, GpuzInfoXmlModel gpuZInfo, CpuIdInfoXmlModel cpuIdInfo,
            OperatingSystemInfoXmlModel operatingSystemInfo, SystemDriveXmlModel systemDrive) {
        this.version = version;
        this.gpuZInfo = gpuZInfo;
        this.cpuIdInfo = cpuIdInfo;
        this.operatingSystemInfo = operatingSystemInfo;
        this.systemDrive = systemDrive;
    }

    /**
     * Only the version is checked. For example, a version of "" or null gives false, and any
     * non-empty text such as "1" gives true, whatever the other parts hold.
     */
    public boolean isValid() {
        return version != null && !version.isEmpty();
    }

    public String getVersion() {
        return version;
    }

    public GpuzInfoXmlModel getGpuZInfo() {
        return gpuZInfo;
    }

    public CpuIdInfoXmlModel getCpuIdInfo() {
        return cpuIdInfo;
    }

    public OperatingSystemInfoXmlModel getOperatingSystemInfo() {
        return operatingSystemInfo;
    }

    public SystemDriveXmlModel getSystemDrive() {
        return systemDrive;
    }
}
