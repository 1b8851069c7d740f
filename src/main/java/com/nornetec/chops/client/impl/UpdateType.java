/*
 * Kinds of DLC change, plus two fixed groupings: UPDATE_AND_ROLLBACK, and CHANGE, which also
 * includes NEW.
 */
package com.nornetec.chops.client.impl;

import com.google.common.collect.ImmutableSet;

public enum UpdateType {
    UNKNOWN, ROLLBACK, UPDATE, NO_UPDATE, UNINSTALL, NEW;

    public static ImmutableSet<UpdateType> UPDATE_AND_ROLLBACK = ImmutableSet.of(UpdateType.UPDATE, UpdateType.ROLLBACK);

    public static ImmutableSet<UpdateType> CHANGE = ImmutableSet.of(UpdateType.UPDATE, UpdateType.ROLLBACK, UpdateType.NEW);
}
