/*
 * Collects what a discovery pass learns and answers update questions from it. The store methods
 * fill sorted maps of product and DLC manifests, the set of installed DLC keys and the sideload
 * locations; storing a product manifest also stores every DLC manifest it knows. The query side
 * compares, for each DLC binding, the installed version with the version the target product
 * manifest binds, and returns an UpdateInfo carrying an UpdateType. The JsonCreator constructor
 * rebuilds an instance from JSON, while the computed accessors are JsonIgnore, so only the stored
 * state round-trips.
 */
package com.nornetec.chops.client.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.Version;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsProductManifest;
import com.nornetec.chops.model.ChopsVersions;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.model.SideLoadablePackage;
import com.nornetec.chops.util.ManifestUtil;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.nornetec.chops.values.ChopsProductManifestKey;
import com.nornetec.chops.values.ChopsVersionsKey;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains all information that can be derived from a fresh discovery phase.
 */
public class DiscoveryResult {

    private static final Logger log = LoggerFactory.getLogger(DiscoveryResult.class);

    /**
     * The product version in use. Update queries compare against its manifest, and getManifest
     * generates a manifest for this key when none was discovered.
     */
    final ChopsProductManifestKey currentProductManifestKey;

    /**
     * Keys of installed DLCs, kept sorted; getCurrentlyInstalledVersion returns the first key in
     * this order whose name matches.
     */
    final TreeSet<ChopsDlcKey> currentlyInstalledDlcs;

    final TreeMap<ChopsProductManifestKey, ChopsProductManifest> discoveredProductManifests;

    final TreeMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> discoveredDlcManifests;

    /**
     * Local zip location of each sideloadable DLC, keyed by the DLC key of the package's own
     * manifest; isSideloadable tests membership here.
     */
    final TreeMap<ChopsDlcKey, DlcSideloadInfo> sideloadables;

    /**
     * Set by DiscoveryPhase when the versions manifest could not be fetched or networking is
     * disabled.
     */
    boolean offline;


    /**
     * Uses the UNKNOWN product key, with all collections empty and offline false.
     */
    public DiscoveryResult() {
        this(ChopsProductManifestKey.UNKNOWN);
    }


    public DiscoveryResult(ChopsProductManifestKey currentProductManifestKey) {
        this(currentProductManifestKey,
                new TreeSet<>(),
                new TreeMap<>(),
                new TreeMap<>(),
                new TreeMap<>(),
                false);
    }


    /**
     * The collections are assigned as given, not copied, so the instance shares them with whoever
     * built them.
     */
    @JsonCreator
    public DiscoveryResult(
            @JsonProperty("currentProductManifestKey") ChopsProductManifestKey currentProductManifestKey,
            @JsonProperty("currentlyInstalledDlcs") TreeSet<ChopsDlcKey> currentlyInstalledDlcs,
            @JsonProperty("discoveredProductManifests")
            TreeMap<ChopsProductManifestKey, ChopsProductManifest> discoveredProductManifests,
            @JsonProperty("discoveredDlcManifests")
            TreeMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> discoveredDlcManifests,
            @JsonProperty("sideloadables") TreeMap<ChopsDlcKey, DlcSideloadInfo> sideloadables,
            @JsonProperty("offline") boolean offline) {

        super();
        this.currentProductManifestKey = currentProductManifestKey;
        this.currentlyInstalledDlcs = currentlyInstalledDlcs;
        this.discoveredProductManifests = discoveredProductManifests;
        this.discoveredDlcManifests = discoveredDlcManifests;
        this.sideloadables = sideloadables;
        this.offline = offline;
    }


    /*
    ######################## updates start ######################## 
     */
    @JsonIgnore
    public ImmutableMap<ChopsDlcToProductBindingKey, UpdateInfo> getUpdateInfos() {
        // Passes every UpdateType, so no binding from getInterestingDlcs is filtered out.
        return getUpdateInfos(getCurrentProductManifestKey(), getInterestingDlcs(),
                ImmutableSet.copyOf(
                        UpdateType.values()));
    }


    @JsonIgnore
    public ImmutableMap<ChopsDlcToProductBindingKey, UpdateInfo> getCurrentProductUpdateInfos(
            ImmutableSet<UpdateType> updateTypes) {
        return getUpdateInfos(getCurrentProductManifestKey(), getInterestingDlcs(), updateTypes);
    }


    @JsonIgnore
    public ImmutableMap<ChopsDlcToProductBindingKey, UpdateInfo> getCurrentProductUpdateInfos(
            UpdateType updateType) {
        return getUpdateInfos(getCurrentProductManifestKey(), getInterestingDlcs(),
                ImmutableSet.of(updateType));
    }


    @JsonIgnore
    public UpdateInfo getCurrentProductUpdateInfo(ChopsDlcToProductBindingKey productDlc) {
        // Targets the current product; the binding need not be among getInterestingDlcs.
        return getUpdateInfo(getCurrentProductManifestKey(), productDlc);
    }


    public boolean isOffline() {
        return offline;
    }


    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /*
    ######################## updates end ######################## 
     */

    /*
    ######################## storing functions start ######################## 
     */
    @JsonIgnore
    public ChopsVersionsKey productVersionsManifestKey() {
        // Key used to fetch the versions manifest of the current product.
        return new ChopsVersionsKey(currentProductManifestKey.getProduct());
    }


    /**
     * Store the currently installed dlc manifests. The info is used during phases that follow.
     * The info is reported back to host application.
     */
    @JsonIgnore
    public void storeCurrentlyInstalledDlcs(
            ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> currentlyInstalledDlcs) {
        // Only the keys go into the installed set. The manifests go through storeDlcManifests, so
        // a later store with the same key overwrites them.
        this.currentlyInstalledDlcs.addAll(currentlyInstalledDlcs.keySet());
        storeDlcManifests(currentlyInstalledDlcs);
    }


    @JsonIgnore
    public void storeManifests(ImmutableList<ChopsDlcManifest<DisembodiedChunk>> dlcManifests) {
        storeDlcManifests(ManifestUtil.toMap(dlcManifests));
    }


    /**
     * Adds a product versions manifest to the store
     * @param productVersionsManifest the product versions manifest to store
     */
    @JsonIgnore
    public void storeManifest(ChopsVersions productVersionsManifest) {
        // Stores every product manifest from the versions manifest, then stores the current
        // product's manifest once more. If the current key was not among them, getManifest
        // generates a manifest and that generated one is passed to storeManifest as well.
        storeProductManifests(productVersionsManifest.getManifestsMap());
        storeManifest(getCurrentProductManifest());
    }


    /**
     * Store a product manifests. This also stores all the dlc manifests known to it.
     */
    @JsonIgnore
    public void storeManifest(ChopsProductManifest manifest) {
        // put replaces any manifest with the same key, and the DLC manifests from getAllKnownDlcs
        // overwrite same-key entries in the same way.
        discoveredProductManifests.put(manifest.getKey(), manifest);
        storeDlcManifests(manifest.getAllKnownDlcs());
    }


    @JsonIgnore
    public void storeManifest(ChopsDlcManifest<DisembodiedChunk> manifest) {
        // Last write wins for a given DLC key.
        discoveredDlcManifests.put(manifest.getKey(), manifest);
    }


    @JsonIgnore
    public void storeDlcManifests(Map<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> manifests) {
        for (ChopsDlcManifest<DisembodiedChunk> manifest : manifests.values()) {
            storeManifest(manifest);
        }
    }


    @JsonIgnore
    public void storeProductManifests(Map<ChopsProductManifestKey, ChopsProductManifest> manifests) {
        for (ChopsProductManifest manifest : manifests.values()) {
            storeManifest(manifest);
        }
    }


    @JsonIgnore
    public void storeManifestFromSideloadable(SideLoadablePackage sideloadable) {
        // Order matters: the product manifest may carry its own copy of this DLC, so the package's
        // DLC manifest is stored last and wins.
        storeManifest(sideloadable.getProductManifest());
        sideloadables.put(sideloadable.getDlcManifest().getKey(),
                new DlcSideloadInfo(sideloadable.getOuterZipFileLocation(),
                        sideloadable.getInnerZipEntryName()));
        storeManifest(sideloadable.getDlcManifest());
    }
    /*    
    ######################## storing methods end ######################## 
     */

    /*
    ######################## inspector methods start ######################## 
     */

    /**
     * @param targetProductVersion the version of a product which shall be installed
     * @param dlcBindings the binding key for which we get the update info
     * 
     * @return the information needed to perform an update from the current version of the installed
     *         dlc to the version needed by targetProductVersion
     */
    private ImmutableMap<ChopsDlcToProductBindingKey, UpdateInfo> getUpdateInfos(
            ChopsProductManifestKey targetProductVersion,
            Collection<ChopsDlcToProductBindingKey> dlcBindings,
            ImmutableSet<UpdateType> updateTypes) {
        ImmutableMap.Builder<ChopsDlcToProductBindingKey, UpdateInfo> b = new ImmutableMap.Builder<>();

        for (ChopsDlcToProductBindingKey dlcBinding : dlcBindings) {
            UpdateInfo info = getUpdateInfo(targetProductVersion, dlcBinding);

            // A null type set lets every binding through; otherwise only matching UpdateInfos are
            // kept. The bindings come from a Set, so the builder never sees a duplicate key.
            if (updateTypes == null || updateTypes.contains(info.getUpdateType())) {
                b.put(dlcBinding, info);
            }
        }

        return b.build();
    }


    /** 
     * @param targetProductVersion the product manifest of a product which shall be installed
     * @param productDlc the binding key for which we get the update info
     * 
     * @return the information needed to perform an update from the current version of the installed
     *         dlc to the version needed by targetProductVersion
     */
    @JsonIgnore
    private UpdateInfo getUpdateInfo(ChopsProductManifestKey targetProductVersion,
            ChopsDlcToProductBindingKey productDlc) {
        // Both lookups return an invalid Version when nothing is found: either the target manifest
        // binds no DLC for this binding, or no installed DLC has this name.
        Version newDlcVersion = getBoundDlcVersion(targetProductVersion, productDlc);
        Version installedDlcVersion = getCurrentlyInstalledVersion(productDlc);

        // Counts as sideloadable only if a package was stored for exactly the target name and
        // version.
        boolean sideloadable = newDlcVersion.isValid() &&
                isSideloadable(new ChopsDlcKey(productDlc.getName(), newDlcVersion));

        // Decision table: if both versions are valid, comparing them gives NO_UPDATE, ROLLBACK or
        // UPDATE, so installed 1.2 against target 1.3 gives UPDATE. Installed but unbound gives
        // UNINSTALL or UNKNOWN. Not installed but bound gives NEW, and neither gives UNKNOWN.
        if (installedDlcVersion.isValid()) {
            if (newDlcVersion.isValid()) {
                if (installedDlcVersion.equals(newDlcVersion)) {
                    return new UpdateInfo(productDlc, UpdateType.NO_UPDATE,
                            installedDlcVersion, newDlcVersion, sideloadable);
                } else if (installedDlcVersion.isGreaterThan(newDlcVersion)) {
                    return new UpdateInfo(productDlc, UpdateType.ROLLBACK,
                            installedDlcVersion, newDlcVersion,
                            sideloadable);
                } else {
                    return new UpdateInfo(productDlc, UpdateType.UPDATE,
                            installedDlcVersion,
                            newDlcVersion, sideloadable);
                }
            } else {
                // A missing binding only means removal when the current product manifest was
                // actually discovered. A generated manifest carries no discovered bindings, so
                // relying on it would mark installed DLCs for uninstall.
                if (isCurrrentProductManifestValid()) {
                    return new UpdateInfo(productDlc, UpdateType.UNINSTALL,
                            installedDlcVersion,
                            newDlcVersion, sideloadable);
                } else {
                    // not enough information, treat as unknown
                    return new UpdateInfo(productDlc, UpdateType.UNKNOWN,
                            installedDlcVersion,
                            newDlcVersion, sideloadable);
                }
            }
        } else if (newDlcVersion.isValid()) {
            return new UpdateInfo(productDlc, UpdateType.NEW, installedDlcVersion,
                    newDlcVersion, sideloadable);
        } else {
            return new UpdateInfo(productDlc, UpdateType.UNKNOWN, installedDlcVersion,
                    newDlcVersion, sideloadable);
        }
    }


    @JsonIgnore
    private Version getBoundDlcVersion(ChopsProductManifestKey productKey,
            ChopsDlcToProductBindingKey productDlcBindingKey) {

        // Throws for an unknown key other than the current one; the current key falls back to a
        // generated manifest.
        ChopsProductManifest manifest = getManifest(productKey);

        ChopsDlcManifest<DisembodiedChunk> dlc = manifest.getDlc(productDlcBindingKey);
        if (dlc == null) {

            // When the binding is not a direct DLC of the product, a chained DLC is tried. If
            // neither exists, an invalid Version is returned.
            ChopsDlcManifest<DisembodiedChunk> chainedDlc =
                    manifest.getChainedDlc(productDlcBindingKey);

            return chainedDlc == null ? new Version() : chainedDlc.getVersion();

        } else {
            return dlc.getVersion();
        }
    }


    @JsonIgnore
    private Version getCurrentlyInstalledVersion(ChopsDlcToProductBindingKey productDlc) {
        // Matches on name only; when several keys share a name, the first in sorted order is
        // returned.
        for (ChopsDlcKey installedDlc : currentlyInstalledDlcs) {
            if (productDlc.getName().equals(installedDlc.getName())) {
                return installedDlc.getVersion();
            }
        }

        return new Version();
    }


    /**
     * Returns the live set, not a copy, so changes to it affect later update queries.
     */
    public TreeSet<ChopsDlcKey> getCurrentlyInstalledDlcs() {
        return currentlyInstalledDlcs;
    }


    public ChopsProductManifestKey getCurrentProductManifestKey() {
        return currentProductManifestKey;
    }


    @JsonIgnore
    public ChopsProductManifest getCurrentProductManifest() {
        return getManifest(currentProductManifestKey);
    }


    public boolean isCurrrentProductManifestValid() {
        // True only when a manifest for the current key was stored, not when getManifest would
        // generate one.
        return discoveredProductManifests.containsKey(currentProductManifestKey);
    }


    @JsonIgnore
    public ChopsProductManifest getManifest(ChopsProductManifestKey productKey) {

        ChopsProductManifest manifest;

        // Only the current product gets a fallback, and its generated manifest is returned but not
        // stored, so each call builds a new one. Any other missing key throws, with a message that
        // lists the discovered map rather than the key.
        if (!discoveredProductManifests.containsKey(productKey)) {

            if (!productKey.equals(currentProductManifestKey)) {
                throw new RuntimeException(
                        "No product manifest info for " + discoveredProductManifests);
            }

            log.info(
                    "No valid manifest " +
                            "for current product version. Generating a dummy. {}.",
                    currentProductManifestKey);

            manifest = new ChopsProductManifest(currentProductManifestKey);

        } else {
            manifest = discoveredProductManifests.get(productKey);
        }

        return manifest;
    }


    @JsonIgnore
    public ChopsDlcManifest<DisembodiedChunk> getManifest(ChopsDlcKey dlcKey) {
        // Throws rather than returning null, so callers must only ask for keys that were stored.
        if (!discoveredDlcManifests.containsKey(dlcKey)) {
            throw new RuntimeException("No dlc manifest info for " + dlcKey);
        }

        return discoveredDlcManifests.get(dlcKey);
    }


    @JsonIgnore
    public DlcSideloadInfo getSideloadableInfo(ChopsDlcKey dlcKey) {
        if (!sideloadables.containsKey(dlcKey)) {
            throw new RuntimeException("No sideloadable info for " + dlcKey);
        }

        return sideloadables.get(dlcKey);
    }


    @JsonIgnore
    public boolean isSideloadable(ChopsDlcKey dlcKey) {
        return sideloadables.containsKey(dlcKey);
    }


    @JsonIgnore
    public boolean isSideloadable(ImmutableList<ChopsDlcKey> chain) {
        for (ChopsDlcKey chainLink : chain) {
            if (!isSideloadable(chainLink)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Adds the bindings of installed DLCs to those the current product manifest defines, so DLCs
     * the product no longer binds are still examined. Sets.union returns a view over both sets, so
     * it is not deduplicated into a new copy.
     */
    @JsonIgnore
    private Set<ChopsDlcToProductBindingKey> getInterestingDlcs() {
        // if the current product manifest can change the version of some dlcs then those should also be reported to user
        // in order for them to be uninstalled.
        return Sets
                .union(getCurrentProductManifest().getBindingKeys(), getCurrentlyInstalleProductDlcs());
    }


    @JsonIgnore
    private Set<ChopsDlcToProductBindingKey> getCurrentlyInstalleProductDlcs() {
        // Maps each installed key to its binding key; the set builder drops duplicates.
        ImmutableSet.Builder<ChopsDlcToProductBindingKey> h = new ImmutableSet.Builder<>();

        for (ChopsDlcKey currentlyinstalled : currentlyInstalledDlcs) {
            h.add(currentlyinstalled.getChopsDlcToProductBindingKey());
        }

        return h.build();
    }


    @JsonIgnore
    public ImmutableList<ChopsDlcKey> getDlcChain(ChopsDlcKey dlcKey) {
        ImmutableList.Builder<ChopsDlcKey> collector = new ImmutableList.Builder<>();
        getDlcChain(dlcKey, collector);
        return collector.build();
    }


    @JsonIgnore
    private void getDlcChain(ChopsDlcKey dlcKey, ImmutableList.Builder<ChopsDlcKey> collector) {
        // add the key itself, then the dlcs chained to it
        collector.add(dlcKey);

        // Pre-order depth first: each key comes before the keys chained from it. For example, A
        // chaining B and C, with B chaining D, gives A, B, D, C. A missing manifest for any link
        // throws from getManifest.
        for (ChopsDlcKey chainedDlcKey : getManifest(dlcKey).getChainedDlcs()) {
            getDlcChain(chainedDlcKey, collector);
        }
    }


    @JsonIgnore
    public ImmutableList<ChopsProductManifestKey> getProductVersions() {
        return getProductVersions(getCurrentProductManifestKey());
    }


    @JsonIgnore
    public ImmutableList<ChopsProductManifestKey> getProductVersions(ChopsProductManifestKey productManifestKey) {
        // TreeMap.subMap includes minVersion and excludes maxVersion, and its keys come in
        // ascending order.
        return ImmutableList.copyOf(discoveredProductManifests.subMap(productManifestKey.minVersion(),
                productManifestKey.maxVersion()).keySet());
    }


    @JsonIgnore
    public ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> getManifestsForKeys(
            Collection<ChopsDlcKey> chain) {
        // ImmutableMap.Builder rejects a repeated key at build, so a chain listing a DLC twice
        // fails here, while getManifestsForKeysAsList keeps repeats.
        ImmutableMap.Builder<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> b = new ImmutableMap.Builder<>();

        for (ChopsDlcKey chainlink : chain) {
            b.put(chainlink, getManifest(chainlink));
        }

        return b.build();
    }


    @JsonIgnore
    public ImmutableList<ChopsDlcManifest<DisembodiedChunk>> getManifestsForKeysAsList(
            Collection<ChopsDlcKey> chain) {
        ImmutableList.Builder<ChopsDlcManifest<DisembodiedChunk>> b = new ImmutableList.Builder<>();

        for (ChopsDlcKey chainlink : chain) {
            b.add(getManifest(chainlink));
        }

        return b.build();
    }


    @JsonIgnore
    public ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> getManifests(
            Collection<UpdateInfo> updateInfos) {
        // Keyed by target DLC key, so two UpdateInfos with the same target make build throw.
        ImmutableMap.Builder<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> manifests = new ImmutableMap.Builder<>();

        for (UpdateInfo updateInfo : updateInfos) {
            ChopsDlcKey targetdlc = updateInfo.getTargetDlcKey();
            manifests.put(targetdlc, getManifest(targetdlc));
        }

        return manifests.build();
    }


    @JsonIgnore
    public static ImmutableList<ChopsDlcKey> getTargetDlcKeys(Collection<UpdateInfo> updateInfos) {
        // Keeps input order and duplicates, unlike the map returned by getManifests.
        ImmutableList.Builder<ChopsDlcKey> keys = new ImmutableList.Builder<>();

        for (UpdateInfo updateInfo : updateInfos) {
            keys.add(updateInfo.getTargetDlcKey());
        }

        return keys.build();
    }


    public ChopsDlcManifest<DisembodiedChunk> getTargetManifest(UpdateInfo updateInfo) {
        // Throws, as getManifest does, if the target's manifest was not stored.
        return getManifest(updateInfo.getTargetDlcKey());
    }


    /*
    ######################## inspector methods end ######################## 
     */

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Runs the full update computation and lists each UpdateInfo after a summary that gives
        // map sizes rather than contents.
        for (UpdateInfo ui : getUpdateInfos().values()) {
            sb.append(" ").append(ui.toString()).append("\n");
        }

        return MoreObjects.toStringHelper(this)
                .add("currentProductManifestKey", currentProductManifestKey)
                .add("offline", offline)
                .add("currentlyInstalledDlcs", currentlyInstalledDlcs)
                .add("discoveredProductManifests", discoveredProductManifests.size())
                .add("sideloadables", sideloadables.keySet())
                .add("discoveredDlcManifests", discoveredDlcManifests.size())
                .toString() + "\n" + sb;
    }
}
