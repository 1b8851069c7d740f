/*
 * Immutable description of one planned change for a DLC bound to a product: the kind of change,
 * the installed and target versions, and whether it can be sideloaded. equals and hashCode use all
 * five fields and allow null references. toString and getTargetDlcKey read productDlc's name, so
 * they need a non-null productDlc.
 */
package com.nornetec.chops.client.impl;

import com.nornetec.arielle.model.Version;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;

public class UpdateInfo {
    private final ChopsDlcToProductBindingKey productDlc;
    private final UpdateType updateType;
    private final Version currentlyInstalledVersion;
    private final Version targetDlcVersion;
    private final boolean sideloadable;

    public UpdateInfo(ChopsDlcToProductBindingKey productDlc, UpdateType updateType, Version currentlyInstalledVersion, Version targetDlcVersion, boolean sideloadable) {
        this.productDlc = productDlc;
        this.updateType = updateType;
        this.currentlyInstalledVersion = currentlyInstalledVersion;
        this.targetDlcVersion = targetDlcVersion;
        this.sideloadable = sideloadable;
    }

    public Version getCurrentlyInstalledVersion() {
        return currentlyInstalledVersion;
    }

    public ChopsDlcToProductBindingKey getProductDlc() {
        return productDlc;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    public boolean isSideloadable() {
        return sideloadable;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces "name - UPDATE - installed -> target", with " (sideloadable)" added when set; a
        // null version is appended as "null".
        sb.append(productDlc.getName());
        sb.append(" - ");
        sb.append(updateType);
        sb.append(" - ");
        sb.append(currentlyInstalledVersion);
        sb.append(" -> ");
        sb.append(targetDlcVersion);
        if(sideloadable) {
            sb.append(" (sideloadable)");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        UpdateInfo that = (UpdateInfo) o;

        if(sideloadable != that.sideloadable) return false;
        if(currentlyInstalledVersion != null ? !currentlyInstalledVersion.equals(that.currentlyInstalledVersion) : that.currentlyInstalledVersion != null)
            return false;
        if(productDlc != null ? !productDlc.equals(that.productDlc) : that.productDlc != null) return false;
        if(targetDlcVersion != null ? !targetDlcVersion.equals(that.targetDlcVersion) : that.targetDlcVersion != null)
            return false;
        // Enum values are compared by identity.
        if(updateType != that.updateType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects get equal hash codes.
        int result = productDlc != null ? productDlc.hashCode() : 0;
        result = 31 * result + (updateType != null ? updateType.hashCode() : 0);
        result = 31 * result + (currentlyInstalledVersion != null ? currentlyInstalledVersion.hashCode() : 0);
        result = 31 * result + (sideloadable ? 1 : 0);
        result = 31 * result + (targetDlcVersion != null ? targetDlcVersion.hashCode() : 0);
        return result;
    }

    public ChopsDlcKey getTargetDlcKey() {
        // Builds a new key from the DLC name and the target version on each call; the target
        // version has no getter of its own.
        return new ChopsDlcKey(productDlc.getName(), targetDlcVersion);
    }
}
