/*
 * Holds the location of a side-loadable package and its two parsed manifests in final fields set
 * once by the constructor. The key and display-name methods have no state of their own and read
 * straight from those manifests.
 */
package com.nornetec.chops.model;

import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsProductManifestKey;

import java.io.File;

public class SideLoadablePackage {

    /**
     * Paired with innerZipEntryName: together they locate the package as an entry inside this
     * outer file.
     */
    private final File outerZipFileLocation;
    private final String innerZipEntryName;
    private final ChopsDlcManifest<DisembodiedChunk> dlcManifest;
    private final ChopsProductManifest productManifest;

    /**
     * No argument is checked for null, so a null manifest only fails later, as a
     * NullPointerException from getProductManifestKey, getDlcKey or toString.
     */
    public SideLoadablePackage(File outerZipFileLocation, String innerZipEntryName, ChopsDlcManifest<DisembodiedChunk> dlcManifest, ChopsProductManifest productManifest) {
        this.outerZipFileLocation = outerZipFileLocation;
        this.innerZipEntryName = innerZipEntryName;
        this.dlcManifest = dlcManifest;
        this.productManifest = productManifest;
    }

    public ChopsDlcManifest<DisembodiedChunk> getDlcManifest() {
        return dlcManifest;
    }

    public ChopsProductManifestKey getProductManifestKey() {
        return productManifest.getKey();
    }

    @Override
    public String toString() {
        // Display text joins the DLC name and version with a spaced dash, e.g. name "maps" and
        // version 3 give "maps - 3".
        return dlcManifest.getDlcName() + " - " + dlcManifest.getVersion();
    }

    public File getOuterZipFileLocation() {
        return outerZipFileLocation;
    }

    public String getInnerZipEntryName() {
        return innerZipEntryName;
    }

    public ChopsProductManifest getProductManifest() {
        return productManifest;
    }

    public ChopsDlcKey getDlcKey() {
        return dlcManifest.getKey();
    }
}
