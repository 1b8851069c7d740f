/*
 * Fetches manifests over HTTP below the configured manifests base URL and deserializes them
 * through JsonService, using the key's type to pick the form. A 404 gives null for a DLC manifest
 * but a ChopsDataFetchingError for a versions manifest. Any other I/O failure becomes
 * ChopsDataFetchingError carrying the URL.
 */
package com.nornetec.chops.service.impl;

import com.google.common.io.ByteStreams;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsManifest;
import com.nornetec.chops.model.ChopsVersions;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.service.ChopsDataFetchingError;
import com.nornetec.chops.service.ChopsServiceConfig;
import com.nornetec.chops.service.JsonService;
import com.nornetec.chops.service.ManifestFetcherService;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsManifestKey;
import com.nornetec.chops.values.ChopsVersionsKey;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Manifests are JSON at {@code <manifests base>/versions/<product>.json} and
 * {@code <manifests base>/dlc/<name>/<version>.json}.
 */
public class ManifestFetcherServiceImpl implements ManifestFetcherService {

    private final ChopsServiceConfig config;
    private final JsonService jsonService;
    private final int timeoutMillis;

    public ManifestFetcherServiceImpl(ChopsServiceConfig config, JsonService jsonService, int timeout, TimeUnit timeUnit) {
        this.config = config;
        this.jsonService = jsonService;
        // Converted once to milliseconds, so 30 seconds becomes 30000; the same value is used for
        // both connect and read.
        this.timeoutMillis = (int) timeUnit.toMillis(timeout);
    }

    @Override
    public ChopsVersions findManifest(ChopsVersionsKey key) {
        ChopsVersions versions = fetch(key, "/versions/" + key.getProduct() + ".json");
        if (versions == null) {
            throw new ChopsDataFetchingError("No versions manifest for " + key.getProduct(), null);
        }
        return versions;
    }

    @Override
    public ChopsDlcManifest<DisembodiedChunk> findManifest(ChopsDlcKey key) {
        // Built from the key's name and the version's string form, and null when the server
        // answers 404.
        return fetch(key, "/dlc/" + key.getName() + "/" + key.getVersion() + ".json");
    }

    private <T extends ChopsManifest> T fetch(ChopsManifestKey key, String path) {
        String url = config.getCloudfrontManifestsBaseUrl() + path;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            try {
                // Reading the response code sends the request. Only 404 maps to null, and other
                // error statuses make getInputStream throw, which ends in the catch below.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return jsonService.deserializeChopsManifest(key.getType(), ByteStreams.toByteArray(in));
                }
            } finally {
                // Runs on every path, including the 404 return and failed reads.
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new ChopsDataFetchingError("Failed to fetch manifest " + url, e);
        }
    }
}
