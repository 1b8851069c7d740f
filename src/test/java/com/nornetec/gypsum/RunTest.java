/*
 * Tests a benchmark run begun from the main screen's start button, through to the stored result.
 * startRun and pressStart prepare storage figures and side-loaded work data, call the bridge's
 * start, and build the run activity from the intent the main screen started. For each workload the
 * run starts, nextStarted waits for it, and giveBack returns a serialized result to the run's
 * onActivityResult. Only the storage test runs a real workload activity. deliverRunResult then
 * waits for the run to finish and feeds its result to the main screen with request code 1000. All
 * waiting advances Robolectric's main looper, and idleUntil bounds it to 60 s of wall time.
 */
package com.nornetec.gypsum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.application.activity.BaseWebViewFragmentActivity;
import com.nornetec.booga.application.activity.ResultCreator;
import com.nornetec.booga.application.fragment.BaseWebViewFragment;
import com.nornetec.booga.application.jsbridge.impl.JavaScriptBridgeImpl;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.application.service.impl.ResultServiceImpl;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.gypsum.activity.PcmaWorkActivity;
import com.nornetec.gypsum.activity.WebViewMainActivity;
import com.nornetec.gypsum.phototest.PhotoWorkload;
import com.nornetec.haka.datamanipulation.DataManipulationActivity;
import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.webtest.WebTestWorkload;
import com.nornetec.hasapiko.storagetest.StorageWorkload;
import com.nornetec.pcma.videoediting.app.mediaeffects.VideoEditingSurfaceWorkload;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.booga.application.Booga;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.engine.DiscoveryCallbackAdapter;
import com.nornetec.chops.engine.UpdateCallback;
import com.nornetec.chops.engine.UpdateCallbackAdapter;
import com.nornetec.chops.engine.impl.ChopsEngineImpl;
import com.nornetec.chops.enginemodel.DiscoveryResult;
import com.nornetec.chops.model.ChopsDlcManifest;
import com.nornetec.chops.model.ChopsFile;
import com.nornetec.chops.model.ChopsProductManifest;
import com.nornetec.chops.model.DisembodiedChunk;
import com.nornetec.chops.service.JsonService;
import com.nornetec.chops.service.impl.ChunkHashServiceImpl;
import com.nornetec.chops.service.impl.LocalServiceConfig;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsDlcKey;
import com.nornetec.chops.values.ChopsProductManifestKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A benchmark run from the main screen's start button: the run activity starts each workload, and the
 * test plays each workload's part by returning the result XML as BaseWorkloadActivity does.
 */
@RunWith(AppTestRunner.class)
public class RunTest {

    /** Work 3.0's workloads in run order with results each one reports (names and values). */
    private static final Object[][] WORK_V3 = {
            {WebTestWorkload.class, "PCMA_WEB_FROSTYPIN_ITEM_SCROLL_FRAMERATE", 30, "PCMA_WEB_FROSTYPIN_OPEN_ITEM_FRAMERATE", 30,
                    "PCMA_WEB_FROSTYPIN_ADD_ANIMATION_FRAMERATE", 30, "PCMA_WEB_FROSTYPIN_RENDER_ITEMS_TIME", 100,
                    "PCMA_WEB_FROSTYPIN_OPEN_SEARCH_TIME", 100, "PCMA_WEB_FROSTYPIN_WRITE_SEARCH_TIME", 100,
                    "PCMA_WEB_FROSTYPIN_ADD_ITEM_TIME", 100},
            {VideoEditingSurfaceWorkload.class, "PCMA_VIDEO_EDITING_GL_30FPS", 30, "PCMA_VIDEO_EDITING_GL_60FPS", 60,
                    "PCMA_VIDEO_EDITING_DECODING_30FPS", 30, "PCMA_VIDEO_EDITING_DECODING_60FPS", 60, "PCMA_VIDEO_EDITING_SAVING", 5000},
            {TextEditingWorkload.class, "PCMA_WRITING_LOAD", 1000, "PCMA_WRITING_COPY_PASTE", 1000,
                    "PCMA_WRITING_INSERT_PICTURES", 1000, "PCMA_WRITING_SAVE", 1000},
            {PhotoWorkload.class, "PCMA_PHOTO_EDITING_LOAD", 500, "PCMA_PHOTO_EDITING_SAVE", 500},
            {DataManipulationActivity.class, "PCMA_DATA_MANIPULATION_LINE_CHART", 60, "PCMA_DATA_MANIPULATION_BAR_CHART", 60,
                    "PCMA_DATA_MANIPULATION_PIE_CHART", 60, "PCMA_DATA_MANIPULATION_REALTIME_CHART", 60,
                    "PCMA_DATA_MANIPULATION_MULTI_CHART", 60}};

    @Test
    public void workRunStoresScoredResult() throws Exception {
        WebViewMainActivity main = StartChain.launch();
        PcmaWorkActivity run = startRun(main, "PCMA_WORK_V3");
        runWorkPass(run, 0, () -> { });
        deliverRunResult(main, run);

        List<BenchmarkResultDbEntry> stored = new ResultServiceImpl(main, Product.PCM_ANDROID).getResults();
        assertEquals(1, stored.size());
        // each part score is 1000 but web browsing's (half its frame rates): geomean over five parts
        assertEquals(Math.round(1000 * Math.pow(Math.pow(0.5, 3.0 / 7), 1.0 / 5)), Math.round(stored.get(0).getMarkScore()));
        android.webkit.WebView overlay = main.findViewById(com.nornetec.pcmark.android.benchmark.R.id.overlayWebView);
        // the score details overlay is shown
        idleUntil(() -> String.valueOf(shadowOf(overlay).getLastLoadedUrl()).endsWith("view_scoredetails.html"));
    }

    @Test
    public void workloadErrorEndsRunWithErrorDialog() throws Exception {
        WebViewMainActivity main = StartChain.launch();
        // The tabs complete their handshakes first, so the Home page is ready to receive the error
        // dialog call.
        readyTabs(main);
        PcmaWorkActivity run = startRun(main, "PCMA_WORK_V3");
        // Only the first workload is started before the error, so the remaining workloads never
        // run.
        ShadowActivity.IntentForResult started = nextStarted(run);
        giveBack(run, started, new WorkloadResult(0, Status.ERROR, "Workload failed to produce result."));
        deliverRunResult(main, run);

        WebView front = ((BaseWebViewFragment) main.getPagerAdapter().getItem(0)).getWebView();
        // Waits until the Home page's last evaluated script is the error dialog call.
        idleUntil(() -> String.valueOf(shadowOf(front).getLastEvaluatedJavascript()).startsWith("fmAdapter.showErrorDialog("));
        assertTrue(shadowOf(front).getLastEvaluatedJavascript().contains("Workload failed to produce result."));
        assertTrue(new ResultServiceImpl(main, Product.PCM_ANDROID).getResults().isEmpty());
    }

    @Test
    public void storageRunStoresScoredResult() throws Exception {
        WebViewMainActivity main = StartChain.launch();
        PcmaWorkActivity run = startRun(main, "PCMA_STORAGE_V2");
        ShadowActivity.IntentForResult started = nextStarted(run);
        assertEquals(StorageWorkload.class.getName(), started.intent.getComponent().getClassName());
        StorageWorkload workload = Robolectric.buildActivity(StorageWorkload.class, started.intent).setup().get();
        // idleUntil allows the workload up to 60 s of wall time to finish on its own.
        idleUntil(workload::isFinishing);
        giveBack(run, started, shadowOf(workload).getResultCode(), shadowOf(workload).getResultIntent());
        deliverRunResult(main, run);

        List<BenchmarkResultDbEntry> stored = new ResultServiceImpl(main, Product.PCM_ANDROID).getResults();
        assertEquals(1, stored.size());
        assertTrue(String.valueOf(stored.get(0).getMarkScore()), stored.get(0).getMarkScore() > 0);
        // the result page opens it and asks the pages' JSON server for its charts
        assertEquals(200, status("http://localhost:8487/v1/result-storage/open/" + stored.get(0).getId()));
        assertEquals(200, status("http://localhost:8487/v1/result-storage/graph?workloads=PCMA_STORAGE_V2"));
    }

    /**
     * Returns the HTTP status of a GET request; the connection is disconnected in finally, even
     * when reading the status throws.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void batteryRunRepeatsWorkUntilStopLevel() throws Exception {
        WebViewMainActivity main = StartChain.launch();
        // the start's battery broadcast: 90 %
        int[] level = {90};
        PcmaWorkActivity run = startRun(main, "PCMA_WORK_V3_BATTERY");
        // each workload drains 8 %: 50 % left after the first pass (above the stop level, 20 %: the
        // workloads run again), 10 % after the second, and the run ends
        runWorkPass(run, 0, () -> StartChain.battery(main, level[0] -= 8));
        // Pass index 1 continues the workload times from 300 s, where pass 0 ended.
        runWorkPass(run, 1, () -> StartChain.battery(main, level[0] -= 8));
        deliverRunResult(main, run);

        List<BenchmarkResultDbEntry> stored = new ResultServiceImpl(main, Product.PCM_ANDROID).getResults();
        assertEquals(1, stored.size());
        // the battery life: the ten workloads' 600 s over the 80 % drained (90 % to 10 %), stretched to 100 %
        assertEquals(750, Math.round(stored.get(0).getMarkScore()));
        // the score details chart: a bar a pass, with the battery level at the pass's start
        JsonNode chart = new ObjectMapper().readTree(ResultCreator.createResult(stored.get(0)));
        // The second bar's level is the first pass's start level minus five workloads' drain: 90 −
        // 5 × 8 = 50.
        assertEquals(chart.toString(), "[90,50]", chart.get("battery").get("values").toString());
    }

    /**
     * One pass of Work 3.0: each workload started in order gives back its results and, as
     * BaseWorkloadActivity does, its start and end time (each workload 60 s from the pass's start).
     */
    private static void runWorkPass(Activity run, int pass, Runnable whileRunning) throws Exception {
        // Each pass starts where the previous one ended: pass × 5 workloads × 60 s, so pass 1
        // starts at 300 s.
        double time = pass * WORK_V3.length * 60;
        for (Object[] workload : WORK_V3) {
            ShadowActivity.IntentForResult started = nextStarted(run);
            // whileRunning runs after the workload is started and before its result is returned,
            // so a battery broadcast arrives while that workload is running.
            whileRunning.run();
            // Checks that the run starts the workloads in the order the WORK_V3 table lists them.
            assertEquals(((Class<?>) workload[0]).getName(), started.intent.getComponent().getClassName());
            WorkloadResult result = new WorkloadResult(0, Status.OK);
            // Entries after the class come in name/value pairs; each name is looked up in TestDb
            // as a result type, and each value is added as a double.
            for (int i = 1; i < workload.length; i += 2) {
                result.addSecondaryResultItem(new TypedWorkloadResultItem(
                        TestDb.getResultTypeByJavaConstantName((String) workload[i]), ((Integer) workload[i + 1]).doubleValue()));
            }
            result.addSecondaryResultItem(new CustomWorkloadResultItem("start_time", "s", time));
            // The post-increment records an end time 60 s after the start and moves time forward
            // to the next workload's start.
            result.addSecondaryResultItem(new CustomWorkloadResultItem("end_time", "s", time += 60));
            giveBack(run, started, result);
        }
    }

    /** The Home page's start button: bridge.start, then the run activity the main screen starts. */
    static PcmaWorkActivity startRun(WebViewMainActivity main, String family) throws Exception {
        // setup() takes the run activity through create, start and resume; the idle then runs what
        // those calls posted.
        PcmaWorkActivity activity = Robolectric.buildActivity(PcmaWorkActivity.class, pressStart(main, family)).setup().get();
        idle();
        return activity;
    }

    /** The work data side-loaded, bridge.start, and the intent of the run activity the main screen starts. */
    static Intent pressStart(WebViewMainActivity main, String family) throws Exception {
        // The storage figures are registered before start, so the app reads the host's disk sizes
        // instead of the zeros Robolectric reports.
        hostStorage(main);
        sideloadWorkData(main);
        // Earlier starts are cleared so the next recorded start can only come from this
        // bridge.start call.
        shadowOf(main).clearNextStartedActivities();
        ((JavaScriptBridgeImpl) main.getJavaScriptBridge()).start(family, "default");
        idle();
        ShadowActivity.IntentForResult run = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PcmaWorkActivity.class.getName(), run.intent.getComponent().getClassName());
        // Request code 1000 is the one deliverRunResult later passes back to the main screen's
        // onActivityResult.
        assertEquals(1000, run.requestCode);
        // Cleared again, so later reads on the main screen do not see the run activity's start.
        shadowOf(main).clearNextStartedActivities();
        return run.intent;
    }

    /**
     * Waits up to 60 s for the activity's next startActivityForResult and returns it; the
     * assignment inside the lambda captures it.
     */
    public static ShadowActivity.IntentForResult nextStarted(Activity activity) throws Exception {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** What BaseWorkloadActivity.sendResultXmlBack returns to the run activity. */
    private static void giveBack(Activity run, ShadowActivity.IntentForResult started, WorkloadResult result) {
        // Builds the result intent under the extra key the run activity reads, holding the packed
        // XML form of the serialized result.
        Intent data = new Intent();
        data.putExtra("com.nornetec.android.WorkloadResultXml",
                XmlUtil.pack(BenchmarkRunUtil.SERIALIZER.serializeWorkloadResult(result)));
        giveBack(run, started, Activity.RESULT_OK, data);
    }

    /** A workload's result, back to the run activity's onActivityResult. */
    static void giveBack(Activity run, ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // The shadow matches the intent to the earlier start and calls the run activity's
        // onActivityResult with the code and data; idling then runs what that call posted.
        shadowOf(run).receiveResult(started.intent, resultCode, data);
        idle();
    }

    /** The run activity's result, back to the main screen's onActivityResult(1000). */
    static void deliverRunResult(WebViewMainActivity main, Activity run) throws Exception {
        // Waits until the run activity calls finish, so its result code and intent are final.
        idleUntil(run::isFinishing);
        // Calls the main screen's onActivityResult directly with the 1000 request code the start
        // used, as Android would when the run activity ends.
        main.onActivityResult(1000, shadowOf(run).getResultCode(), shadowOf(run).getResultIntent());
        idle();
    }

    /** Each tab page's bridge handshake, as the pages' scripts make it. */
    private static void readyTabs(WebViewMainActivity main) {
        // Performs the same three-step handshake for every tab that RunApp prints, without the
        // page-specific calls.
        for (int i = 0; i < main.getPagerAdapter().getCount(); i++) {
            WebView webView = ((BaseWebViewFragment) main.getPagerAdapter().getItem(i)).getWebView();
            String url = shadowOf(webView).getLastLoadedUrl();
            JavaScriptBridgeImpl bridge = (JavaScriptBridgeImpl) shadowOf(webView).getJavascriptInterface("bridge");
            bridge.webViewReady(url);
            idle();
            bridge.onInitializeComplete(url);
            idle();
            bridge.onUpdateComplete(url);
            idle();
        }
        // The shared state's ready flag at index 3 must be set once all handshakes are done.
        assertTrue(BaseWebViewFragmentActivity.state.getWebviewsReady()[3]);
    }

    /**
     * The workloads' data DLC, put in the side-load folder and installed as the run activity's
     * side-loading does (NO_NET engine, every DLC of the product manifest). The workloads read
     * their files from the installed DLC.
     */
    public static void sideloadWorkData(Context context, String... assets) throws Exception {
        // The app's external files directory serves as both the side-load folder and the install
        // directory.
        File dir = context.getExternalFilesDir(null);
        // the storage workload's recipes and the named files, from the app's assets (one chunk each)
        Map<String, byte[]> files = new LinkedHashMap<>();
        // The recipe file is always included and always first. LinkedHashMap keeps that order for
        // the manifest and the zip alike, and repeating an asset name keeps only its last content.
        files.put("recipeitems-latest.json", context.getAssets().open("recipeitems-latest.json").readAllBytes());
        for (String asset : assets) {
            files.put(asset, context.getAssets().open(asset).readAllBytes());
        }
        ChopsDlcManifest<DisembodiedChunk> dlc = new ChopsDlcManifest<>(new ChopsDlcKey("pcma-work-data", new Version("1.0")));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            byte[] content = file.getValue();
            // Each file is one chunk, hashed over its whole content; both size arguments are the
            // content length.
            dlc.addFile(new ChopsFile<DisembodiedChunk>().setPath(file.getKey()).addChunks(ImmutableList.of(
                    new DisembodiedChunk(new ChunkHashServiceImpl().getHash(content), content.length, content.length))));
        }
        // Booga's product version key is used for both the manifest and the engine config, so
        // discovery finds a matching product.
        ProductVersionKey product = Booga.productVersionKey;
        JsonService json = new JsonService(new LocalServiceConfig());
        // The package holds the product manifest as product.json, followed by a nested zip with
        // every file under the pcma-work-data/ prefix.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "pcma-work-data-package.zip")))) {
            out.putNextEntry(new ZipEntry("product.json"));
            out.write(json.convertChopsManifestToJson(new ChopsProductManifest(
                    new ChopsProductManifestKey(product.getProduct(), product.getVersion()), ImmutableList.of(dlc), null)));
            out.putNextEntry(new ZipEntry("pcma-work-data.zip"));
            ByteArrayOutputStream inner = new ByteArrayOutputStream();
            // The inner zip is closed before its bytes are taken, since a ZipOutputStream writes
            // its central directory only on close.
            try (ZipOutputStream innerZip = new ZipOutputStream(inner)) {
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    innerZip.putNextEntry(new ZipEntry("pcma-work-data/" + file.getKey()));
                    innerZip.write(file.getValue());
                }
            }
            out.write(inner.toByteArray());
        }
        // The NO_NET environment keeps the engine off the network, so it installs from the
        // side-load folder with a 30 s timeout.
        ChopsEngineImpl engine = new ChopsEngineImpl(new ChopsClientConfig().setEnv(ChopsEnvironment.NO_NET)
                .setProductVersionKey(product).setInstallDir(dir).setSideloadDir(dir).setTimeoutSeconds(30));
        // A capacity-one queue carries the discovery result from the engine's callback; a second
        // callback would make add throw IllegalStateException.
        BlockingQueue<DiscoveryResult> discovered = new ArrayBlockingQueue<>(1);
        engine.startDiscovery(new DiscoveryCallbackAdapter() {
            @Override
            public void onUpdateAnalysisCompleted(DiscoveryResult result) {
                discovered.add(result);
            }
        });
        // Waits up to 20 s for discovery to finish its analysis.
        DiscoveryResult result = discovered.poll(20, TimeUnit.SECONDS);
        BlockingQueue<UpdateCallback.UpdateState> states = new ArrayBlockingQueue<>(20);
        // Requests an update of every DLC key in the current product manifest, here the single
        // work-data DLC.
        engine.startUpdate(result, result.getManifest(result.getCurrentProductManifestKey()).getDlcKeys(),
                new UpdateCallbackAdapter() {
                    @Override
                    public void onStateChange(ImmutableCollection<ChopsDlcKey> dlcs, UpdateCallback.UpdateState state) {
                        // Only terminal states are queued, so the assertion below sees how the
                        // update ended rather than its progress.
                        if (state.isTerminalState()) {
                            states.add(state);
                        }
                    }
                });
        // A timeout makes poll return null, which fails the assertion just as a terminal state
        // other than COMPLETED does.
        assertEquals(UpdateCallback.UpdateState.COMPLETED, states.poll(20, TimeUnit.SECONDS));
    }

    /** The host's storage figures, as StatFs reports them on a device (Robolectric's report 0). */
    public static void hostStorage(Context context) {
        File host = new File(System.getProperty("java.io.tmpdir"));
        for (File dir : new File[] {Environment.getDataDirectory(), context.getFilesDir(), context.getExternalFilesDir(null)}) {
            // Sizes are given in 4096-byte blocks, so 100 GiB free becomes 26,214,400 blocks. The
            // int cast wraps for volumes of 2^31 blocks (8 TiB) or more.
            ShadowStatFs.registerStats(dir, (int) (host.getTotalSpace() / 4096), (int) (host.getFreeSpace() / 4096),
                    (int) (host.getUsableSpace() / 4096));
        }
    }

    /**
     * Each round advances the main looper 100 ms of simulated time, checks the condition, then
     * sleeps 20 ms for real. The condition is checked only after a round of idling, and after 60 s
     * of wall time the wait fails with an AssertionError.
     */
    public static void idleUntil(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Runs the main looper's tasks that are due now, without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
