/*
 * Holds mutable client settings behind chained setters that each return this, so a config can be
 * built in one expression. Getters read the settings back, and the environment, product and
 * manifest key are derived from the stored fields on each call. Flags and listeners only
 * accumulate, since nothing here removes one.
 */
package com.nornetec.chops.clientmodel;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsProductManifestKey;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Settings of a chops client or engine. Without net usage allowed the environment is NO_NET.
 */
public class ChopsClientConfig {

    /**
     * LOCAL is only the default. setEnv keeps its value even while net usage is off, so turning
     * net usage back on makes getEnv report it again.
     */
    private ChopsEnvironment env = ChopsEnvironment.LOCAL;
    /**
     * Null until set. getProduct and getChopsProductManifestKey dereference it, so they throw
     * NullPointerException if called before setProductVersionKey.
     */
    private ProductVersionKey productVersionKey;
    private File installDir;
    private File sideloadDir;
    /**
     * Defaults to 30 and is stored as given, with no check for zero or negative values.
     */
    private int timeoutSeconds = 30;
    private boolean allowNetUsage = true;
    /**
     * An EnumSet holds each flag at most once, so adding a flag that is already present changes
     * nothing.
     */
    private final Set<ChopsClientFlags> clientFlags = EnumSet.noneOf(ChopsClientFlags.class);
    /**
     * Kept in insertion order with duplicates allowed, so a listener added twice appears twice in
     * the list.
     */
    private final List<ChopsStateListener> stateListeners = new ArrayList<>();

    public ChopsClientConfig setEnv(ChopsEnvironment env) {
        this.env = env;
        return this;
    }

    public ChopsEnvironment getEnv() {
        return allowNetUsage ? env : ChopsEnvironment.NO_NET;
    }

    public ChopsClientConfig setProductVersionKey(ProductVersionKey productVersionKey) {
        this.productVersionKey = productVersionKey;
        return this;
    }

    public ProductVersionKey getProductVersionKey() {
        return productVersionKey;
    }

    public Product getProduct() {
        return productVersionKey.getProduct();
    }

    /**
     * Builds a new key on every call from the product and version of productVersionKey.
     */
    public ChopsProductManifestKey getChopsProductManifestKey() {
        return new ChopsProductManifestKey(productVersionKey.getProduct(), productVersionKey.getVersion());
    }

    public ChopsClientConfig setInstallDir(File installDir) {
        this.installDir = installDir;
        return this;
    }

    public File getInstallDir() {
        return installDir;
    }

    public ChopsClientConfig setSideloadDir(File sideloadDir) {
        this.sideloadDir = sideloadDir;
        return this;
    }

    /** Null when unset: the engine then uses {@code <installDir>/packages}. */
    public File getSideloadDir() {
        return sideloadDir;
    }

    public ChopsClientConfig setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public ChopsClientConfig setAllowNetUsage(boolean allowNetUsage) {
        this.allowNetUsage = allowNetUsage;
        return this;
    }

    /** No benchmark test family is left out of the product state. */
    public ImmutableList<BenchmarkTestFamily> getIgnoredTests() {
        return ImmutableList.of();
    }

    /**
     * Adds to the flags already set, and no method here clears them.
     */
    public ChopsClientConfig addClientFlags(ImmutableSet<ChopsClientFlags> flags) {
        clientFlags.addAll(flags);
        return this;
    }

    public boolean hasClientFlag(ChopsClientFlags flag) {
        return clientFlags.contains(flag);
    }

    public ChopsClientConfig addStateListener(ChopsStateListener listener) {
        stateListeners.add(listener);
        return this;
    }

    /**
     * Returns the field itself rather than a copy, so changes made by a caller alter this config's
     * listener list.
     */
    public List<ChopsStateListener> getStateListeners() {
        return stateListeners;
    }
}
