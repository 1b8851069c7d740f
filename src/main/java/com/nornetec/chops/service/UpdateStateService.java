package com.nornetec.chops.service;

import com.google.common.collect.ImmutableMap;
import com.nornetec.chops.client.impl.UpdateProgressModel;
import com.nornetec.chops.client.impl.UpdateStateModel;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.model.SideLoadablePackage;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsProductManifestKey;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * The local side of chops: installed DLCs, their manifests, update states and side-load packages.
 */
public interface UpdateStateService {

    File getUpdateFileRootPath();

    ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> getInstalledManifests();

    /** Null when no version of that DLC is installed. */
    ChopsDlcManifest<DisembodiedChunk> getInstalledManifest(String dlcName);

    void setLocalManifest(ChopsDlcManifest<DisembodiedChunk> manifest) throws IOException;

    UpdateStateModel getUpdateState(ChopsDlcKey key);

    void setUpdateState(UpdateStateModel model);

    /** Adds the chunks of the installed files of that DLC whose data checks out. */
    void fillChunkSets(Set<FileSystemChunk> chunks, ChopsDlcManifest<DisembodiedChunk> dlc) throws IOException;

    Iterable<File> getSideLoadableFiles(ChopsProductManifestKey product);

    List<SideLoadablePackage> getSideLoadablePackages(UpdateProgressModel progress, ChopsProductManifestKey product);
}
