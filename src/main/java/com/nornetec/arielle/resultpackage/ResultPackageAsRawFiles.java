/*
 * Exposes the raw contents of a result package: its original stream, plus bytes for the system
 * info, result XML, monitoring and hash files.
 */
package com.nornetec.arielle.resultpackage;

import java.io.InputStream;

public interface ResultPackageAsRawFiles extends BaseResultPackage {

    public InputStream getOriginalStream();

    public byte[] getSystemInfoXmlBytes();

    public byte[] getMobileSystemInfoBytes();

    public byte[] getArielleXmlBytes();

    public byte[] getMonitoringData();

    public byte[] getRawMonitoringData();

    public byte[] getHashBytes();
}
