/*
 * Converts chops manifests to pretty-printed JSON bytes with Jackson, and reads product, versions
 * and DLC manifests back from bytes or streams. Two mappers are held. commonMapper does all
 * reading and writes every manifest except those keyed VERSIONS. versionsMapper carries a mixin
 * that hides the chopsFiles property of ChopsDlcManifest, and is used only to write VERSIONS-keyed
 * manifests. The constructor sets both mappers' strictness about unknown fields from the config
 * before any method can use them. Every read failure is rethrown as a RuntimeException, and the
 * byte-array readers put the payload, decoded as UTF-8, into the message.
 */
package com.nornetec.chops.service;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.nornetec.arielle.util.JacksonPrettyPrintingGenerator;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.ChopsManifest;
import com.nornetec.chops.model.ChopsProductManifest;
import com.nornetec.chops.model.ChopsVersions;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.types.ChopsManifestKeyType;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class JsonService {
    /**
     * Reads every manifest kind, including VERSIONS ones, and writes all manifests not keyed
     * VERSIONS.
     */
    private final ObjectMapper commonMapper;
    /**
     * Used only for writing, so the mixin never affects deserialization.
     */
    private final ObjectMapper versionsMapper;
    private final ChopsServiceConfig config;

    public JsonService(ChopsServiceConfig config) {
        this.commonMapper = JsonUtil.getCommonMapper();
        this.versionsMapper = JsonUtil.getCommonMapper();
        this.config = config;
        configureMappers();
    }

    private void configureMappers() {
        // With strict JSON on, a field in the input that the target class doesn't declare fails
        // the read instead of being skipped.
        commonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, config.getStrictJson());
        versionsMapper.registerModule(new VersionsModule());
        versionsMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, config.getStrictJson());
    }

    public byte[] convertChopsManifestToJson(ChopsManifest manifest) {
        // The key type picks the mapper, so only a VERSIONS-keyed manifest goes through the mixin
        // that hides getChopsFiles on ChopsDlcManifest.
        ObjectMapper mapper = manifest.getKey().getType() == ChopsManifestKeyType.VERSIONS ? versionsMapper : commonMapper;
        JacksonPrettyPrintingGenerator generator = new JacksonPrettyPrintingGenerator(mapper);
        generator.writeValue(manifest);
        return generator.toByteArray();
    }

    public ChopsProductManifest deserializeChopsProductManifest(byte[] bytes) {
        try {
            return commonMapper.readValue(bytes, ChopsProductManifest.class);
        } catch (IOException e) {
            try {
                // Java guarantees UTF-8 support, so the inner catch only satisfies the checked
                // exception; the outer message carries the whole input text, however large.
                throw new RuntimeException("Failed to deserialize ChopsManifest " + new String(bytes, "UTF-8"), e);
            } catch (UnsupportedEncodingException e1) {
                throw new RuntimeException(e);
            }
        }
    }

    public ChopsProductManifest deserializeChopsProductManifest(InputStream input) {
        try {
            return commonMapper.readValue(input, ChopsProductManifest.class);
        } catch (IOException e) {
            throw new RuntimeException("Failed to deserialize ChopsManifest", e);
        }
    }

    public ChopsVersions deserializeChopsVersions(byte[] bytes) {
        try {
            return commonMapper.readValue(bytes, ChopsVersions.class);
        } catch (IOException e) {
            try {
                throw new RuntimeException("Failed to deserialize ChopsVersions " + new String(bytes, "UTF-8"), e);
            } catch (UnsupportedEncodingException e1) {
                throw new RuntimeException(e);
            }
        }
    }

    public ChopsDlcManifest<DisembodiedChunk> deserializeChopsDlcManifest(byte[] bytes) {
        try {
            // Built as a parametric type because erasure leaves Jackson no way to learn the chunk
            // type from ChopsDlcManifest.class alone, and it would not build DisembodiedChunk
            // objects.
            JavaType type = commonMapper.getTypeFactory().constructParametricType(ChopsDlcManifest.class, DisembodiedChunk.class);
            return commonMapper.readValue(bytes, type);
        } catch (IOException e) {
            try {
                throw new RuntimeException("Failed to deserialize ChopsDlc " + new String(bytes, "UTF-8"), e);
            } catch (UnsupportedEncodingException e1) {
                throw new RuntimeException(e);
            }
        }
    }

    public ChopsDlcManifest<DisembodiedChunk> deserializeChopsDlcManifest(InputStream inputStream) {
        try {
            JavaType type = commonMapper.getTypeFactory().constructParametricType(ChopsDlcManifest.class, DisembodiedChunk.class);
            return commonMapper.readValue(inputStream, type);
        } catch (IOException e) {
            throw new RuntimeException("Failed to deserialize ChopsDlc", e);
        }
    }

    /**
     * The caller chooses T and the casts are unchecked, so asking for a type that doesn't match
     * keyType fails with ClassCastException where the result is assigned, not here.
     */
    public <T extends ChopsManifest> T deserializeChopsManifest(ChopsManifestKeyType keyType, byte[] bytes) {
        switch (keyType) {
            case DLC:
                return (T) deserializeChopsDlcManifest(bytes);
            case VERSIONS:
                return (T) deserializeChopsVersions(bytes);
            case PRODUCT:
                return (T) deserializeChopsProductManifest(bytes);
        }
        // Reached only for an enum constant with no case above; a null keyType fails earlier with
        // NullPointerException at the switch.
        throw new IllegalArgumentException("Unknown manifest type " + keyType);
    }


    /**
     * Registered on versionsMapper only; its single job is to attach ChopsDlcManifestMixin to
     * ChopsDlcManifest.
     */
    private static class VersionsModule extends SimpleModule {

        private static final long serialVersionUID = -4244059568744704703L;

        public VersionsModule() {
            super("JacksonChopsVersionsModule", new Version(1, 0, 0, "", "", ""));
        }

        @Override
        public void setupModule(SetupContext context) {
            context.setMixInAnnotations(ChopsDlcManifest.class, ChopsDlcManifestMixin.class);
        }

        private class ChopsDlcManifestMixin {
            @JsonIgnore
            public ImmutableList<ChopsFile<?>> getChopsFiles() {
                return null;
            }
        }
    }
}
