package com.nornetec.chops.service.impl;

/**
 * The local DLC repository at the fixed host chops-local.example, reached over plain HTTP (through
 * the JVM's http.proxyHost/http.proxyPort setting when the host does not resolve); its chunks
 * are under /chops.php/chunks (ChunkFetcher) and its manifests under /chops.php/manifests.
 */
public class LocalServiceConfig extends AbstractServiceConfig {

    @Override
    String getCloudfrontDomainName() {
        return "chops-local.example";
    }

    @Override
    public String getCloudfrontManifestsBaseUrl() {
        return "http://" + getCloudfrontDomainName() + "/chops.php/manifests";
    }

    @Override
    public String getCloudfrontDistributionId() {
        return null;
    }

    @Override
    public boolean getStrictJson() {
        return false;
    }
}
