package com.nornetec.chops.enginemodel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.nornetec.chops.client.impl.UpdateInfo;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsProductManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.nornetec.chops.values.ChopsProductManifestKey;

import java.util.TreeSet;

/**
 * What a discovery found, as the engine hands it on: the client's discovery result, with DLC
 * chains as maps of key to manifest.
 */
public class DiscoveryResult {

    private final com.nornetec.chops.client.impl.DiscoveryResult result;

    public DiscoveryResult(com.nornetec.chops.client.impl.DiscoveryResult result) {
        this.result = result;
    }

    /** The result the client phases work on. */
    public com.nornetec.chops.client.impl.DiscoveryResult getClientResult() {
        return result;
    }

    /** The DLC and those it chains, in chain order. */
    public ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> getDlcChain(ChopsDlcKey dlcKey) {
        return result.getManifestsForKeys(result.getDlcChain(dlcKey));
    }

    public boolean isSideloadable(ImmutableSet<ChopsDlcKey> chain) {
        return result.isSideloadable(chain.asList());
    }

    public TreeSet<ChopsDlcKey> getCurrentlyInstalledDlcs() {
        return result.getCurrentlyInstalledDlcs();
    }

    public ChopsProductManifestKey getCurrentProductManifestKey() {
        return result.getCurrentProductManifestKey();
    }

    public ChopsProductManifest getManifest(ChopsProductManifestKey productKey) {
        return result.getManifest(productKey);
    }

    /** NEW/UPDATE/... for each DLC bound to the product or installed. */
    public ImmutableMap<ChopsDlcToProductBindingKey, UpdateInfo> getUpdateInfos() {
        return result.getUpdateInfos();
    }

    public boolean isOffline() {
        return result.isOffline();
    }

    @Override
    public String toString() {
        return result.toString();
    }
}
