/*
 * Keeps local update state on disk: installed DLC manifests, per-DLC update-state JSON, chunks
 * already present in installed files, and packages found in side-load zips. setLocalManifest
 * writes what getInstalledManifest and getInstalledManifests read back, and fillChunkSets finds
 * chunks only for DLCs whose manifest has been stored that way. Unreadable manifests, state files
 * and zips are logged and skipped, while failed writes are thrown. Only setUpdateState is
 * synchronized.
 */
package com.nornetec.chops.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.chops.client.impl.UpdateProgressModel;
import com.nornetec.chops.client.impl.UpdateStateModel;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.ChopsProductManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.model.FileSystemChunk;
import com.nornetec.chops.model.SideLoadablePackage;
import com.nornetec.chops.service.ChunkHashService;
import com.nornetec.chops.service.JsonService;
import com.nornetec.chops.service.UpdateStateService;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsProductManifestKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disk layout: DLC files in {@code <root>/dlc/<name>/}, installed manifests in
 * {@code <root>/dlc/<name>.manifest}, update states in {@code <root>/<name>.json}. A side-load
 * package is a zip in the side-load folder holding {@code product.json} (the product manifest,
 * with the files of its DLCs) and one inner zip {@code <name>.zip} per DLC it carries.
 */
public class FileSystemUpdateStateService implements UpdateStateService {

    private static final Logger log = LoggerFactory.getLogger(FileSystemUpdateStateService.class);
    /**
     * Entry name looked up at the top level of each side-load zip; a zip without it yields no
     * packages.
     */
    static final String SIDELOAD_PRODUCT_MANIFEST = "product.json";

    private final File installRoot;
    private final File sideloadRoot;
    private final JsonService jsonService;
    private final ChunkHashService chunkHashService;
    /**
     * Reads and writes update-state JSON, while manifests go through jsonService.
     */
    private final ObjectMapper mapper = JsonUtil.getCommonMapper();

    public FileSystemUpdateStateService(File installRoot, File sideloadRoot, JsonService jsonService,
                                        ChunkHashService chunkHashService) {
        this.installRoot = installRoot;
        this.sideloadRoot = sideloadRoot;
        this.jsonService = jsonService;
        this.chunkHashService = chunkHashService;
    }

    @Override
    public File getUpdateFileRootPath() {
        return installRoot;
    }

    private File getDlcDirectory() {
        return new File(installRoot, "dlc");
    }

    @Override
    public ImmutableMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> getInstalledManifests() {
        // The TreeMap orders entries by ChopsDlcKey, name then version, and ImmutableMap.copyOf
        // keeps that order. If two files hold the same key, the later one in listFiles order
        // replaces the earlier.
        TreeMap<ChopsDlcKey, ChopsDlcManifest<DisembodiedChunk>> installed = new TreeMap<>();
        File[] files = getDlcDirectory().listFiles();
        // listFiles returns null when the dlc folder is missing or cannot be listed, so the result
        // is then an empty map.
        if (files != null) {
            for (File file : files) {
                // Only manifest files count; the per-DLC folders holding the installed files are
                // skipped.
                if (file.isFile() && file.getName().endsWith(".manifest")) {
                    ChopsDlcManifest<DisembodiedChunk> manifest = readManifest(file);
                    if (manifest != null) {
                        installed.put(manifest.getKey(), manifest);
                    }
                }
            }
        }
        return ImmutableMap.copyOf(installed);
    }

    @Override
    public ChopsDlcManifest<DisembodiedChunk> getInstalledManifest(String dlcName) {
        // The file name comes from the DLC name alone, so the result is null both when no such
        // file exists and when readManifest cannot parse it.
        File file = new File(getDlcDirectory(), dlcName + ".manifest");
        return file.isFile() ? readManifest(file) : null;
    }

    private ChopsDlcManifest<DisembodiedChunk> readManifest(File file) {
        try {
            return jsonService.deserializeChopsDlcManifest(Files.toByteArray(file));
        } catch (IOException | RuntimeException e) {
            log.warn("unreadable manifest {}", file, e);
            return null;
        }
    }

    @Override
    public void setLocalManifest(ChopsDlcManifest<DisembodiedChunk> manifest) throws IOException {
        // Creates the install root and dlc folder on first use. Because the file is named by DLC
        // name only, writing a new version replaces the old one's manifest.
        getDlcDirectory().mkdirs();
        Files.write(jsonService.convertChopsManifestToJson(manifest),
                    new File(getDlcDirectory(), manifest.getDlcName() + ".manifest"));
    }

    @Override
    public UpdateStateModel getUpdateState(ChopsDlcKey key) {
        // The state file is named by DLC name only, so all versions of a DLC share it.
        File file = new File(installRoot, key.getName() + ".json");
        if (file.isFile()) {
            try {
                UpdateStateModel model = mapper.readValue(file, UpdateStateModel.class);
                // A file left by another version of the same DLC holds a different key and is
                // ignored: state stored for foo@1 and read with foo@2 gives a fresh model for
                // foo@2.
                if (key.equals(model.getKey())) {
                    return model;
                }
            } catch (IOException e) {
                log.warn("unreadable update state {}", file, e);
            }
        }
        // Missing, unreadable or mismatched files all give a fresh model; nothing is written until
        // setUpdateState.
        return new UpdateStateModel(key);
    }

    @Override
    public synchronized void setUpdateState(UpdateStateModel model) {
        try {
            installRoot.mkdirs();
            mapper.writeValue(new File(installRoot, model.getKey().getName() + ".json"), model);
        } catch (IOException e) {
            // The method declares no checked exception, so a failed write is rethrown unchecked
            // with the key.
            throw new RuntimeException("could not store update state of " + model.getKey(), e);
        }
    }

    @Override
    public void fillChunkSets(Set<FileSystemChunk> chunks, ChopsDlcManifest<DisembodiedChunk> dlc) throws IOException {
        // The lookup is by name, so chunks come from whatever version is installed, which may
        // differ from dlc's version.
        ChopsDlcManifest<DisembodiedChunk> installed = getInstalledManifest(dlc.getDlcName());
        if (installed == null) {
            return;
        }
        File dlcFolder = new File(getDlcDirectory(), installed.getDlcName());
        for (ChopsFile<DisembodiedChunk> chopsFile : installed.getChopsFiles()) {
            File file = new File(dlcFolder, chopsFile.getPath());
            // Files that are missing or unreadable contribute no chunks.
            if (!file.canRead()) {
                continue;
            }
            try (InputStream in = new FileInputStream(file)) {
                // Chunks lie back to back in manifest order, so offset is the sum of earlier
                // lengths: with lengths 100 and 50, the second chunk starts at 100.
                long offset = 0;
                for (DisembodiedChunk chunk : chopsFile.getChunks()) {
                    byte[] data = new byte[chunk.getLength()];
                    // ByteStreams.read returns fewer bytes at end of file, so a truncated file
                    // gives a short read here.
                    int read = ByteStreams.read(in, data, 0, data.length);
                    // A chunk is kept only if all its bytes were read and rehash to the manifest's
                    // hash. The offset still advances on a mismatch, so later chunks stay aligned;
                    // after a short read the stream is at its end and every later chunk fails too.
                    if (read == data.length && chunkHashService.getHash(data).equals(chunk.getHash())) {
                        chunks.add(new FileSystemChunk(file, offset, chunk.getLength(), chunk.getHash()));
                    }
                    offset += chunk.getLength();
                }
            }
        }
    }

    @Override
    public Iterable<File> getSideLoadableFiles(ChopsProductManifestKey product) {
        List<File> zips = new ArrayList<>();
        File[] files = sideloadRoot.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".zip")) {
                    zips.add(file);
                }
            }
        }
        return zips;
    }

    @Override
    public List<SideLoadablePackage> getSideLoadablePackages(UpdateProgressModel progress, ChopsProductManifestKey product) {
        List<SideLoadablePackage> packages = new ArrayList<>();
        for (File zip : getSideLoadableFiles(product)) {
            try (ZipFile zipFile = new ZipFile(zip)) {
                ZipEntry productEntry = zipFile.getEntry(SIDELOAD_PRODUCT_MANIFEST);
                if (productEntry == null) {
                    continue;
                }
                ChopsProductManifest productManifest;
                try (InputStream in = zipFile.getInputStream(productEntry)) {
                    productManifest = jsonService.deserializeChopsProductManifest(in);
                }
                // Packages built for another product key, including another version of the same
                // product, are logged and skipped.
                if (!product.equals(productManifest.getKey())) {
                    log.info("side-load package {} is for {}, not {}", zip, productManifest.getKey(), product);
                    continue;
                }
                // Each known DLC whose inner zip is present becomes one package; DLCs without an
                // inner zip cannot be side-loaded from this file.
                for (ChopsDlcManifest<DisembodiedChunk> dlc : productManifest.getAllKnownDlcs().values()) {
                    String inner = dlc.getDlcName() + ".zip";
                    if (zipFile.getEntry(inner) != null) {
                        packages.add(new SideLoadablePackage(zip, inner, dlc, productManifest));
                    }
                }
            } catch (IOException | RuntimeException e) {
                log.warn("unreadable side-load package {}", zip, e);
            } finally {
                // Runs in finally, so skipped and failed zips count as well and the progress total
                // is the sum of all zip sizes.
                progress.onProcessedBytes(zip.length());
            }
        }
        return packages;
    }
}
