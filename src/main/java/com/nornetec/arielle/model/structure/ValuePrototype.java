package com.nornetec.arielle.model.structure;

/**
 * The kind of value a setting holds.
 */
public enum ValuePrototype {
    BOOLEAN,
    TEXT,
    INTEGER,
    FLOAT,
    INT_ARRAY,
    FLOAT_LIST,
    ENUM,
    ENUM_SET
}
