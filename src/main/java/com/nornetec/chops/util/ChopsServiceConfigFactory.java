package com.nornetec.chops.util;

import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.chops.service.impl.LocalServiceConfig;
import com.nornetec.chops.types.ChopsEnvironment;

public final class ChopsServiceConfigFactory {

    private ChopsServiceConfigFactory() {
    }

    /**
     * Every environment uses the local repository; under NO_NET the phases refuse to reach it.
     */
    public static ChopsServiceConfig getChopsServiceConfig(ChopsEnvironment environment) {
        return new LocalServiceConfig();
    }
}
