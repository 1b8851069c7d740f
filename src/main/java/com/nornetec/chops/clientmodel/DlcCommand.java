/*
 * Per-DLC commands, with UNKNOWN for anything that is neither install nor uninstall.
 */
package com.nornetec.chops.clientmodel;

public enum DlcCommand {
    INSTALL,
    UNINSTALL,
    UNKNOWN;

    public boolean isUnknown() {
        return this == UNKNOWN;
    }
}
