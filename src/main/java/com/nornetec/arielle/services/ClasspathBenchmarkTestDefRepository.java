/*
 * Loads benchmark test definitions stored as JSON resources next to the loader class, with the
 * resource path taken from the key. Both lookup methods first call get, then reject a definition
 * whose family differs from the family in the key, and then search its preset templates for the
 * key's preset. All three share one static mapper, which the static block configures before any
 * instance exists.
 */
package com.nornetec.arielle.services;

import com.google.common.collect.ImmutableList;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.structure.WorkloadSetTemplate;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathBenchmarkTestDefRepository implements BenchmarkTestDefRepository {

    private static final Logger logger = LoggerFactory.getLogger(ClasspathBenchmarkTestDefRepository.class);

    /**
     * The static block below enables comments on this mapper, so test definition files may contain
     * them.
     */
    private static final ObjectMapper mapper = JsonUtil.getCommonMapper();

    static {
        // we allow comments in test defs.
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    }
    /**
     * Set once in the constructor and used only to find resources; it is never instantiated.
     */
    private Class<?> loaderClass;

    /**
     * Class.getResourceAsStream resolves a key without a leading slash against the package of this
     * class.
     */
    public ClasspathBenchmarkTestDefRepository(Class<?> loaderClass) {
        this.loaderClass = loaderClass;
    }

    @Override
    public BenchmarkTest get(BenchmarkTestKey key) {
        String testDefFileName = key.getKey();
        // Each call opens and parses the resource again, because nothing is cached, so every find
        // call parses the file once more.
        InputStream s = loaderClass.getResourceAsStream(testDefFileName);

        // A missing resource is treated as a bad key, and the message names both the key and the
        // path that was tried.
        if (s == null) {
            throw new IllegalArgumentException("missing known product db setup for " + key + ", tried " + key.getKey());
        }

        logger.trace("loading known product db setup from " + testDefFileName);

        try {
            return mapper.readValue(s, BenchmarkTest.class);
        } catch (IOException e) {
            logger.error("could not parse json stream {} as BenchmarkTest", testDefFileName, e);
            // The checked IOException is wrapped so that callers of the repository interface do
            // not have to handle it; the log line above keeps the file name.
            throw new RuntimeException(e);
        }
    }

    @Override
    public ImmutableList<WorkloadSetTemplate> findWorkloadSetRuns(BenchmarkTestKey key) {

        BenchmarkTest test = get(key);

        // A definition from another family gives an empty list instead of an error, so callers
        // cannot tell a family mismatch from a missing preset.
        if (test.getBenchmarkTestFamily() != key.getTestAndPresetType().getBenchmarkTestFamily()) {
            return ImmutableList.of();
        }
        // The first preset template whose type matches the key's preset wins.
        for (PresetTemplate presetTemplate : test.getPresetTemplates()) {
            if (presetTemplate.getType() == key.getTestAndPresetType().getPreset()) {
                return presetTemplate.getWorkloadSets();
            }
        }
        return ImmutableList.of();
    }

    @Override
    public PresetTemplate findPresetRuns(BenchmarkTestKey key) {

        BenchmarkTest test = get(key);

        // The checks are the same as in findWorkloadSetRuns, but null stands for both a family
        // mismatch and no matching preset, so callers must check for null.
        if (test.getBenchmarkTestFamily() != key.getTestAndPresetType().getBenchmarkTestFamily()) {
            return null;
        }
        for (PresetTemplate presetTemplate : test.getPresetTemplates()) {
            if (presetTemplate.getType() == key.getTestAndPresetType().getPreset()) {
                return presetTemplate;
            }
        }
        return null;
    }

}
