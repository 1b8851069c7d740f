/*
 * Kinds of manifest key; each key class returns one.
 */
package com.nornetec.chops.types;

public enum ChopsManifestKeyType {
    DLC,
    VERSIONS,
    PRODUCT
}
