/*
 * Declares the client's operations: discovery reports through a DiscoveryCallback, and the
 * DiscoveryResult it yields is passed to the update and uninstall calls, along with the DLC keys
 * to act on and a callback for reports.
 */
package com.nornetec.chops.client;

import com.google.common.collect.ImmutableSet;
import com.nornetec.chops.client.impl.DiscoveryResult;
import com.nornetec.chops.values.ChopsDlcKey;

import java.util.Collection;

public interface ChopsClient {

  boolean shutdown();

  void startDiscovery(DiscoveryCallback discoveryCallback);

  /**
   * Each start call returns an ImmutableSet of DLC keys in addition to what its callback reports.
   */
  ImmutableSet<ChopsDlcKey> startUpdate(DiscoveryResult discoveryResult, Collection<ChopsDlcKey> dlcsToUpdate, UpdateCallback updateCallback);

  ImmutableSet<ChopsDlcKey> startUpdate(DiscoveryResult discoveryResult, Collection<ChopsDlcKey> dlcsToUpdate, UpdateCallback updateCallback, boolean force);

  ImmutableSet<ChopsDlcKey> startUninstall(DiscoveryResult discoveryResult, Collection<ChopsDlcKey> dlcsToUninstall, UninstallCallback callback);

}
