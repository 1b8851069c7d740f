package com.nornetec.chops.types;

/**
 * Where chops fetches its manifests and chunks from. NO_NET refuses all network use.
 */
public enum ChopsEnvironment {
    NO_NET,
    LOCAL
}
