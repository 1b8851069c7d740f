package com.nornetec.chops.client.impl;

import com.a.a.c.bv;

public enum UpdateType {
    UNKNOWN, ROLLBACK, UPDATE, NO_UPDATE, UNINSTALL, NEW;

    /**
     * Groups of types for membership checks; CHANGE also counts NEW installs.
     */
    public static bv<UpdateType> UPDATE_AND_ROLLBACK = bv.a(UpdateType.UPDATE, UpdateType.ROLLBACK);

    public static bv<UpdateType> CHANGE = bv.a(UpdateType.UPDATE, UpdateType.ROLLBACK, UpdateType.NEW);
}
