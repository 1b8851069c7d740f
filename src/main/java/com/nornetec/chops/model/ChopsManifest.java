package com.nornetec.chops.model;

import com.nornetec.chops.values.ChopsManifestKey;

/**
 * A manifest of the DLC repository.
 */
public interface ChopsManifest {

    ChopsManifestKey getKey();
}
