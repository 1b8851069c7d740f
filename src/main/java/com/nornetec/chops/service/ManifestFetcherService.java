package com.nornetec.chops.service;

import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsVersions;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsVersionsKey;

/**
 * Fetches manifests from the DLC repository; throws a RuntimeException when it cannot be reached.
 */
public interface ManifestFetcherService {

    ChopsVersions findManifest(ChopsVersionsKey key);

    /** Null when the repository has no such DLC version. */
    ChopsDlcManifest<DisembodiedChunk> findManifest(ChopsDlcKey key);
}
