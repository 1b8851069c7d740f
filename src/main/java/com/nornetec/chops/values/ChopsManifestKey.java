package com.nornetec.chops.values;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nornetec.chops.types.ChopsManifestKeyType;

/**
 * Key of a manifest in the DLC repository; its type picks the manifest's JSON form.
 */
public interface ChopsManifestKey {

    @JsonIgnore
    ChopsManifestKeyType getType();
}
