/*
 * Drives the DLC client and engine end to end against a local HTTP server that serves a repository
 * built in a temporary folder. publish writes one 100000-byte file as gzip-compressed chunks named
 * by their hash, plus DLC and versions manifests. It then starts DlcServer and points the HTTP
 * proxy system properties at it, and tearDown clears them and stops the server. Client tests
 * follow overall-state transitions through a queue fed by the state listener. Engine tests use a
 * NO_NET configuration and get discovery results through a one-slot queue. The cases are install
 * and uninstall from the server, a side-load zip installed without network, and a corrupted chunk
 * that ends in DOWNLOAD_FAILED.
 */
package com.nornetec.chops;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.chops.client.ChopsClientImpl;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.clientmodel.ChopsClientFlags;
import com.nornetec.chops.clientmodel.ChopsTransition;
import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.clientmodel.OverallCommand;
import com.nornetec.chops.clientmodel.OverallState;
import com.nornetec.chops.engine.DiscoveryCallbackAdapter;
import com.nornetec.chops.engine.UpdateCallback;
import com.nornetec.chops.engine.UpdateCallbackAdapter;
import com.nornetec.chops.engine.impl.ChopsEngineImpl;
import com.nornetec.chops.enginemodel.DiscoveryResult;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.ChopsProductManifest;
import com.nornetec.chops.model.ChopsVersions;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.service.JsonService;
import com.nornetec.chops.service.impl.ChunkHashServiceImpl;
import com.nornetec.chops.service.impl.LocalServiceConfig;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.nornetec.chops.values.ChopsProductManifestKey;
import com.nornetec.chops.values.ChopsVersionsKey;
import com.nornetec.chops.values.ChunkHash;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dlcserver.DlcServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ChopsTest {

    private static final ProductVersionKey PRODUCT = new ProductVersionKey(Product.PCM_ANDROID, new Version("3.0"));
    private static final ChopsDlcKey DLC = new ChopsDlcKey("test-dlc", new Version("1.0"));
    /**
     * The binding key is what transitions use to report per-DLC install state and error.
     */
    private static final ChopsDlcToProductBindingKey BINDING = DLC.getChopsDlcToProductBindingKey();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Serializes the manifests written into the repository and into the side-load package.
     */
    private final JsonService json = new JsonService(new LocalServiceConfig());
    /**
     * 100000 bytes split at 65536 give two chunks, of 65536 and 34464 bytes.
     */
    private final byte[] content = new byte[100000];
    private File repo;
    private File installDir;
    private DlcServer server;

    @Before
    public void setUp() throws IOException {
        // A fixed seed makes the content identical on every run.
        new Random(7).nextBytes(content);
        repo = tmp.newFolder("repo");
        installDir = tmp.newFolder("install");
    }

    @After
    public void tearDown() {
        // Clearing the proxy properties keeps later tests from routing HTTP to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // server stays null when a test fails before publish runs.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void dlcFromServerIsDiscoveredInstalledFoundByEngineAndUninstalled() throws Exception {
        publish(false);
        BlockingQueue<ChopsTransition> transitions = new LinkedBlockingQueue<>();
        // The client may use the network, and its state listener feeds the transitions queue.
        ChopsClient client = new ChopsClientImpl(clientConfig(transitions));

        client.fireCommand(OverallCommand.START_DISCOVERY);
        // Discovery alone leaves the published DLC available but not installed.
        assertEquals(InstallState.INSTALL_AVAILABLE, awaitIdle(transitions).getDlcInstallState(BINDING));

        client.fireCommand(BINDING, DlcCommand.INSTALL);
        // Install passes through WORKING, then a discovery, before settling on INSTALLED when the
        // client is idle.
        assertEquals(InstallState.INSTALLING, awaitWork(transitions).getDlcInstallState(BINDING));
        assertEquals(InstallState.INSTALLED, awaitDiscovered(transitions).getDlcInstallState(BINDING));
        File installed = new File(installDir, "dlc/test-dlc/data/a.bin");
        // The file lands under dlc/<dlc name>/ in the install dir and must equal the published
        // content.
        assertArrayEquals(content, Files.toByteArray(installed));

        // The run activity's check before a workload: NO_NET engine discovery.
        DiscoveryResult result = engineDiscovery(new ChopsEngineImpl(engineConfig()));
        // An engine built on the same install dir sees the installed DLC.
        assertTrue(result.getCurrentlyInstalledDlcs().contains(DLC));
        // isOffline confirms that the NO_NET engine reported without contacting the running
        // server.
        assertTrue("NO_NET must not reach the running server", result.isOffline());

        client.fireCommand(BINDING, DlcCommand.UNINSTALL);
        assertEquals(InstallState.UNINSTALLING, awaitWork(transitions).getDlcInstallState(BINDING));
        assertEquals(InstallState.INSTALL_AVAILABLE, awaitDiscovered(transitions).getDlcInstallState(BINDING));
        // The grandparent of a.bin is the DLC's folder, dlc/test-dlc, which uninstall must remove.
        assertFalse(installed.getParentFile().getParentFile().exists());
    }

    @Test
    public void sideloadZipInstallsWithoutNetwork() throws Exception {
        // The returned manifest is needed for the package's product.json; the engine below never
        // uses the server.
        ChopsDlcManifest<DisembodiedChunk> manifest = publish(false);
        ChopsProductManifest product = new ChopsProductManifest(productKey(), ImmutableList.of(manifest), null);
        // The package goes in the install dir because the engine config also uses it as the
        // side-load dir.
        File zip = new File(installDir, "test-dlc-package.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("product.json"));
            out.write(json.convertChopsManifestToJson(product));
            // The package holds product.json followed by test-dlc.zip, which in turn holds
            // test-dlc/data/a.bin.
            out.putNextEntry(new ZipEntry("test-dlc.zip"));
            ByteArrayOutputStream inner = new ByteArrayOutputStream();
            try (ZipOutputStream innerZip = new ZipOutputStream(inner)) {
                innerZip.putNextEntry(new ZipEntry("test-dlc/data/a.bin"));
                innerZip.write(content);
            }
            // The inner zip is closed by its try block first, so its bytes are complete before
            // they are written as the entry.
            out.write(inner.toByteArray());
        }

        // As the run activity side-loads: NO_NET engine, every DLC of the product manifest.
        ChopsEngineImpl engine = new ChopsEngineImpl(engineConfig());
        DiscoveryResult result = engineDiscovery(engine);
        // The DLC keys listed by the current product manifest are all handed to startUpdate.
        ImmutableList<ChopsDlcKey> keys = result.getManifest(result.getCurrentProductManifestKey()).getDlcKeys();
        // Only terminal states are queued, so the poll below returns the update's final outcome.
        final BlockingQueue<UpdateCallback.UpdateState> states = new ArrayBlockingQueue<>(20);
        // A one-element array lets the anonymous callback store the last progress.
        final Progress[] lastProgress = new Progress[1];
        // startUpdate returns the set of DLCs it will update, expected to be just test-dlc.
        assertEquals(ImmutableSet.of(DLC), engine.startUpdate(result, keys, new UpdateCallbackAdapter() {
            @Override
            public void onUpdateProgress(ImmutableCollection<ChopsDlcKey> dlcs, Progress progress) {
                lastProgress[0] = progress;
            }

            @Override
            public void onStateChange(ImmutableCollection<ChopsDlcKey> dlcs, UpdateState state) {
                if (state.isTerminalState()) {
                    states.add(state);
                }
            }
        }));
        // poll returns null after 20 seconds without a terminal state, which fails the assertion.
        assertEquals(UpdateCallback.UpdateState.COMPLETED, states.poll(20, TimeUnit.SECONDS));
        assertEquals(100, lastProgress[0].getPercentage());
        assertArrayEquals(content, Files.toByteArray(new File(installDir, "dlc/test-dlc/data/a.bin")));
        // Installing consumes the side-load zip.
        assertFalse(zip.exists());
        // A fresh discovery on the same engine now lists the DLC as installed.
        assertTrue(engineDiscovery(engine).getCurrentlyInstalledDlcs().contains(DLC));
    }

    @Test
    public void failedDownloadReportsDownloadFailed() throws Exception {
        // The corrupt repository serves the second chunk with a flipped bit, so it no longer
        // matches its hash.
        publish(true);
        BlockingQueue<ChopsTransition> transitions = new LinkedBlockingQueue<>();
        ChopsClient client = new ChopsClientImpl(clientConfig(transitions));
        client.fireCommand(OverallCommand.START_DISCOVERY);
        awaitIdle(transitions);

        client.fireCommand(BINDING, DlcCommand.INSTALL);
        awaitWork(transitions);
        // After WORKING the client returns to IDLE with the DLC in ERROR instead of INSTALLED.
        ChopsTransition failed = awaitIdle(transitions);
        assertEquals(InstallState.ERROR, failed.getDlcInstallState(BINDING));
        assertEquals("DOWNLOAD_FAILED", failed.getDlcError(BINDING));
    }

    private ChopsProductManifestKey productKey() {
        return new ChopsProductManifestKey(PRODUCT.getProduct(), PRODUCT.getVersion());
    }

    /**
     * Puts test-dlc 1.0 (one file, two chunks) bound to the product into the repository folder and
     * starts the server stand-in on it; a corrupt repository serves wrong data for the second chunk.
     */
    private ChopsDlcManifest<DisembodiedChunk> publish(boolean corrupt) throws IOException {
        // The repository layout is rooted at chops.php, with chunks beside manifests.
        File chunks = new File(repo, "chops.php/chunks");
        chunks.mkdirs();
        ChopsFile<DisembodiedChunk> file = new ChopsFile<DisembodiedChunk>().setPath("data/a.bin");
        // Offsets are 0 and 65536; Math.min cuts the last chunk to 34464 bytes.
        for (int offset = 0; offset < content.length; offset += 65536) {
            byte[] data = Arrays.copyOfRange(content, offset, Math.min(content.length, offset + 65536));
            // The hash is taken before corruption, so the chunk's name and manifest entry describe
            // the intact data.
            ChunkHash hash = new ChunkHashServiceImpl().getHash(data);
            if (corrupt && offset > 0) {
                // Only chunks after the first are altered.
                data[0] ^= 1;
            }
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write(data);
            }
            Files.write(gz.toByteArray(), new File(chunks, hash + ".chunk"));
            // Each chunk records its hash, raw length and compressed length; gz.size() is read
            // after the gzip stream is closed, so it is the full compressed size.
            file.addChunks(ImmutableList.of(new DisembodiedChunk(hash, data.length, gz.size())));
        }
        ChopsDlcManifest<DisembodiedChunk> manifest = new ChopsDlcManifest<>(DLC);
        manifest.addFile(file);
        File dlcManifests = new File(repo, "chops.php/manifests/dlc/test-dlc");
        dlcManifests.mkdirs();
        // Stored as manifests/dlc/test-dlc/<version>.json.
        Files.write(json.convertChopsManifestToJson(manifest), new File(dlcManifests, "1.0.json"));
        // The versions manifest for the product lists one product manifest, which contains the
        // DLC.
        ChopsVersions versions = new ChopsVersions(new ChopsVersionsKey(PRODUCT.getProduct()), ImmutableList.of(
                new ChopsProductManifest(productKey(), ImmutableList.of(manifest), null)));
        File versionsManifest = new File(repo, "chops.php/manifests/versions/PCM_ANDROID.json");
        versionsManifest.getParentFile().mkdirs();
        Files.write(json.convertChopsManifestToJson(versions), versionsManifest);

        // Port 0 lets the server pick a free port, which getPort returns for the proxy settings.
        server = new DlcServer(repo, 0);
        // Sending all HTTP through this proxy makes the client's requests reach the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return manifest;
    }

    private ChopsClientConfig clientConfig(final BlockingQueue<ChopsTransition> transitions) {
        ChopsClientConfig config = new ChopsClientConfig()
                .setProductVersionKey(PRODUCT)
                .setAllowNetUsage(true)
                .setInstallDir(installDir)
                .setSideloadDir(installDir);
        config.addClientFlags(ImmutableSet.of(ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE));
        // Every transition is queued, so the await helpers can skip states they are not waiting
        // for.
        config.addStateListener(transitions::add);
        return config;
    }

    private ChopsClientConfig engineConfig() {
        // The engine config has NO_NET and a 30-second timeout, and shares the install and
        // side-load dirs with the client.
        return new ChopsClientConfig().setEnv(ChopsEnvironment.NO_NET).setProductVersionKey(PRODUCT)
                .setInstallDir(installDir).setSideloadDir(installDir).setTimeoutSeconds(30);
    }

    private static DiscoveryResult engineDiscovery(ChopsEngineImpl engine) throws InterruptedException {
        // The discovery callback runs elsewhere and hands its result over through this one-slot
        // queue.
        final BlockingQueue<DiscoveryResult> results = new ArrayBlockingQueue<>(1);
        engine.startDiscovery(new DiscoveryCallbackAdapter() {
            @Override
            public void onUpdateAnalysisCompleted(DiscoveryResult discoveryResult) {
                results.add(discoveryResult);
            }
        });
        // A missing result after 20 seconds fails the test instead of hanging it.
        DiscoveryResult result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    /**
     * Drops transitions until one reaches the wanted overall state; each wait is capped at 20
     * seconds, and a timeout fails with the state's name.
     */
    private static ChopsTransition await(BlockingQueue<ChopsTransition> transitions, OverallState state)
            throws InterruptedException {
        while (true) {
            ChopsTransition transition = transitions.poll(20, TimeUnit.SECONDS);
            assertNotNull("no transition to " + state, transition);
            if (transition.getOverallState() == state) {
                return transition;
            }
        }
    }

    private static ChopsTransition awaitIdle(BlockingQueue<ChopsTransition> transitions) throws InterruptedException {
        return await(transitions, OverallState.IDLE);
    }

    private static ChopsTransition awaitWork(BlockingQueue<ChopsTransition> transitions) throws InterruptedException {
        return await(transitions, OverallState.WORKING);
    }

    private static ChopsTransition awaitDiscovered(BlockingQueue<ChopsTransition> transitions) throws InterruptedException {
        // Waiting for DISCOVERING first means an IDLE that came before the discovery is not taken
        // as its end.
        await(transitions, OverallState.DISCOVERING);
        return await(transitions, OverallState.IDLE);
    }
}
