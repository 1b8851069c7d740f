/*
 * Commands that act on the client as a whole rather than on one DLC.
 */
package com.nornetec.chops.clientmodel;

public enum OverallCommand {
    START_DISCOVERY,
    CANCEL
}
