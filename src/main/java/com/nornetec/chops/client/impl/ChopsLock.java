/*
 * Names a lock by a plain string, either given directly or taken from a DLC key's name, and
 * compares locks by that name alone.
 */
package com.nornetec.chops.client.impl;

import com.google.common.base.MoreObjects;
import com.nornetec.chops.values.ChopsDlcKey;

/**
 * Wrapper class for global and dlc lock names.
 */
final public class ChopsLock {
    public final String lockName;

    ChopsLock(String lockName) {
        this.lockName = lockName;
    }

    @Override
    public final boolean equals(Object o) {
        // A lock built from a DLC key equals any lock built from the same string.
        return (this == o) ||
                (o != null && getClass() == o.getClass() && lockName.equals(((ChopsLock) o).lockName));
    }

    @Override
    public final int hashCode() {
        return lockName.hashCode();
    }

    public ChopsLock(ChopsDlcKey dlcKey) {
        lockName = dlcKey.getName();
    }

    @Override
    public final String toString() {
        return MoreObjects.toStringHelper(this).addValue(lockName).toString();
    }
}
