package com.nornetec.chops.engine;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.nornetec.chops.enginemodel.DiscoveryResult;
import com.nornetec.chops.values.ChopsDlcKey;

/**
 * Runs chops phases one at a time: discovery, update (from the repository or side-loaded) and
 * uninstall. The start methods return the keys that got a phase.
 */
public interface ChopsEngine {

    void startDiscovery(DiscoveryCallback callback);

    ImmutableSet<ChopsDlcKey> startUpdate(DiscoveryResult discoveryResult, ImmutableCollection<ChopsDlcKey> dlcs,
                                          UpdateCallback callback);

    ImmutableSet<ChopsDlcKey> startUpdate(DiscoveryResult discoveryResult, ImmutableCollection<ChopsDlcKey> dlcs,
                                          UpdateCallback callback, boolean overrideExisting);

    ImmutableSet<ChopsDlcKey> startUninstall(DiscoveryResult discoveryResult, ImmutableCollection<ChopsDlcKey> dlcs,
                                             UninstallCallback callback);

    boolean isShutdown();

    boolean shutdown();
}
