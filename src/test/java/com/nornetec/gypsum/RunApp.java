/*
 * Drives the app under Robolectric as a standalone program. main runs this class's single test
 * through JUnitCore. The test starts the app through StartChain and plays each tab page's bridge
 * calls. It then prints what the local server and the screen give back, and can go on to a full
 * benchmark run. The run reuses RunTest's helpers for pressing start, returning activity results
 * and waiting on the main looper. Every bridge call is followed by idling the main looper, so the
 * work it posted runs before its output is read.
 */
package com.nornetec.gypsum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.booga.application.fragment.BaseWebViewFragment;
import com.nornetec.booga.application.jsbridge.impl.JavaScriptBridgeImpl;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.application.service.impl.ResultServiceImpl;
import com.nornetec.booga.application.uicomponent.ScrollerPagerAdapter;
import com.nornetec.gypsum.activity.PcmaWorkActivity;
import com.nornetec.gypsum.activity.WebViewMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the app under Robolectric, outside the tests: mvn -q test-compile exec:exec@run-app.
 * Application, launcher (with the GL probe), main screen; then it does what each tab page's script
 * does (the handshake and the bridge calls that draw the page), prints what the screen and the
 * pages were handed and what the local JSON server answers, and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    /**
     * Running the class through JUnitCore, not calling run() directly, lets the Robolectric runner
     * build the Android environment and the GraphicsMode setting take effect. Each failure's stack
     * trace goes to stderr.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(RunApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // The exit status is 0 only when every test passed, so a caller sees a failed run as a
        // nonzero status.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The controller is kept, not just the activity, because runBenchmark later pauses, stops,
        // restarts and resumes the main screen through it.
        ActivityController<WebViewMainActivity> mainScreen = StartChain.start();
        WebViewMainActivity main = mainScreen.get();
        ScrollerPagerAdapter tabs = main.getPagerAdapter();
        System.out.println("Main screen: " + main.getClass().getName() + ", " + tabs.getCount() + " tabs");
        for (int i = 0; i < tabs.getCount(); i++) {
            WebView webView = ((BaseWebViewFragment) tabs.getItem(i)).getWebView();
            // The URL the fragment last loaded identifies the page, and the bridge's handshake
            // methods take it as their argument.
            String url = shadowOf(webView).getLastLoadedUrl();
            // The object registered under the JavaScript name "bridge" is cast to the
            // implementation so its handlers can be called directly, as the page's script would
            // call them.
            JavaScriptBridgeImpl bridge = (JavaScriptBridgeImpl) shadowOf(webView).getJavascriptInterface("bridge");
            bridge.webViewReady(url);
            // Without idling, work the bridge posted to the main looper would not have run yet,
            // and the next print would show an earlier script call.
            idle();
            System.out.println("\n== tab " + i + " \"" + main.getActionBar().getTabAt(i).getText() + "\": " + url);
            System.out.println("handed: " + shadowOf(webView).getLastEvaluatedJavascript());
            bridge.onInitializeComplete(url);
            idle();
            System.out.println("handed: " + shadowOf(webView).getLastEvaluatedJavascript());
            // The page-specific bridge calls come between the initialize and update handshakes, in
            // the order the page scripts make them.
            showPage(url, bridge);
            bridge.onUpdateComplete(url);
            idle();
        }
        // This is read only after every tab has completed its handshake.
        System.out.println("\nall tabs ready: " + main.areAllWebViewsReady());
        System.out.println("\nJSON server, GET http://localhost:8487/v1/devices/:\n"
                + get("http://localhost:8487/v1/devices/"));
        // The decor view is drawn at its size after the layout passes the idling above let run.
        screenshot(main.getWindow().getDecorView(), new File("target/screenshot.png"));
        // The benchmark family comes from the -Drun system property; with the empty default, the
        // run is skipped.
        String family = System.getProperty("run", "");
        if (!family.isEmpty()) {
            runBenchmark(mainScreen, family);
        }
    }

    /**
     * -Drun=FAMILY: the Home page's start button for that benchmark; each workload the run starts
     * runs its own code (for as long as 5 minutes), and what the run stored is printed. Each activity
     * gets the lifecycle calls Android makes: the one that starts another pauses before the new one
     * comes to the front and stops after it; a finished one pauses, the one below it restarts, gets
     * the result and resumes, and the finished one stops and is destroyed.
     */
    private static void runBenchmark(ActivityController<WebViewMainActivity> mainScreen, String family) throws Exception {
        System.out.println("\n== run " + family);
        WebViewMainActivity main = mainScreen.get();
        Intent runIntent = RunTest.pressStart(main, family);
        // Android's order for starting an activity: the main screen pauses, the run screen is set
        // up (created, started, resumed), and only then does the main screen stop.
        mainScreen.pause();
        ActivityController<PcmaWorkActivity> runScreen = Robolectric.buildActivity(PcmaWorkActivity.class, runIntent).setup();
        mainScreen.stop();
        PcmaWorkActivity run = runScreen.get();
        // One off-screen 1080x1920 ARGB canvas is reused for every frame any workload draws.
        Canvas frame = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // A one-element array lets the lambda below store the started intent where the loop can
        // read it.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        while (true) {
            // The condition waits until the run activity finishes or has started a workload.
            // Because of short-circuiting, the started intent is not polled once the run is
            // finishing.
            RunTest.idleUntil(() -> run.isFinishing() || (started[0] = shadowOf(run).getNextStartedActivityForResult()) != null);
            if (run.isFinishing()) {
                break;
            }
            // The workload's class is loaded by name from the started intent's component, so any
            // workload the run starts can be built.
            String name = started[0].intent.getComponent().getClassName();
            runScreen.pause();
            ActivityController<? extends Activity> workloadScreen = Robolectric.buildActivity(
                    Class.forName(name).asSubclass(Activity.class), started[0].intent).setup();
            runScreen.stop();
            Activity workload = workloadScreen.get();
            // The loop ends when the workload finishes or after 300,000 ms (5 minutes) of
            // wall-clock time. Each step advances the main looper by 100 ms of simulated time and
            // draws one frame, so drawing code in the workload runs. It then sleeps 20 ms for
            // real.
            for (long end = System.currentTimeMillis() + 300_000; !workload.isFinishing() && System.currentTimeMillis() < end;
                    Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                workload.getWindow().getDecorView().draw(frame);
            }
            // The result code is shown only for a finished workload; otherwise the run is reported
            // as unfinished and the loop still hands back whatever result code the shadow holds.
            System.out.println("workload " + name + ": " + (workload.isFinishing() ? "result code "
                    + shadowOf(workload).getResultCode() : "did not finish"));
            workloadScreen.pause();
            runScreen.restart();
            // The result is delivered between restart and resume, matching when Android calls
            // onActivityResult on the activity returning to the front.
            RunTest.giveBack(run, started[0], shadowOf(workload).getResultCode(), shadowOf(workload).getResultIntent());
            runScreen.resume();
            workloadScreen.stop().destroy();
            // The slot is cleared so the next wait does not mistake this workload's intent for a
            // new start.
            started[0] = null;
        }
        runScreen.pause();
        mainScreen.restart();
        // deliverRunResult waits for the run activity to finish, then hands its result code and
        // intent to the main screen.
        RunTest.deliverRunResult(main, run);
        mainScreen.resume();
        runScreen.stop().destroy();
        // Every stored result is listed, including any from earlier runs in the same app storage.
        for (BenchmarkResultDbEntry stored : new ResultServiceImpl(main, Product.PCM_ANDROID).getResults()) {
            System.out.println("stored result " + stored.getId() + ": " + stored.getResultFilePath() + ", score " + stored.getMarkScore());
            try (ZipFile zip = new ZipFile(stored.getResultFilePath())) {
                // The first CSV line is a header, so the sample count is the line count minus one
                // and the scan starts at index 1.
                ZipEntry csv = zip.getEntry("Monitoring.csv");
                List<String> lines = new String(zip.getInputStream(csv).readAllBytes(), StandardCharsets.UTF_8).lines()
                        .toList();
                System.out.println("Monitoring.csv: " + (lines.size() - 1) + " samples, the events:");
                for (int i = 1; i < lines.size(); i++) {
                    // Only rows containing "_WORKLOAD" are printed; they mark workload events
                    // among the samples.
                    if (lines.get(i).contains("_WORKLOAD")) {
                        System.out.println("  sample " + i + ": " + lines.get(i));
                    }
                }
            }
        }
        // Tab 0 is the Home page, whose web view gets the main screen's calls after the run.
        WebView front = ((BaseWebViewFragment) main.getPagerAdapter().getItem(0)).getWebView();
        System.out.println("last call to the Home page: " + shadowOf(front).getLastEvaluatedJavascript());
    }

    /** The bridge calls each page's script makes to draw itself (res/raw/view_*.html). */
    private static void showPage(String url, JavaScriptBridgeImpl bridge) throws Exception {
        // The page is chosen by the suffix of its loaded URL; any other page falls through to the
        // product-state call.
        if (url.endsWith("view_mydevice.html")) {
            System.out.println("my device: " + bridge.getMyDevice());
            System.out.println("battery: " + bridge.getBatteryInfo());
        } else if (url.endsWith("view_devicelist.html")) {
            // The first test of the first benchmark in the product state is used. An empty
            // "benchmarks" or "tests" array makes org.json throw JSONException here.
            String test = new JSONObject(bridge.getProductState()).getJSONArray("benchmarks").getJSONObject(0)
                    .getJSONArray("tests").getJSONObject(0).getString("benchmarkTest");
            String osVersion = bridge.getOsVersionDefault(test);
            System.out.println("device list (" + test + ", OS " + osVersion + "): "
                    + bridge.getDeviceList(test, 100, "", "", 0, "", osVersion));
        } else {
            System.out.println("product state: " + bridge.getProductState());
        }
    }

    /**
     * Runs the main looper's tasks that are due now, without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The whole response body is read as UTF-8; try-with-resources closes the stream even when
     * reading fails.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The bitmap takes the view's current size. Bitmap.createBitmap throws
     * IllegalArgumentException if either size is zero, so the view must already be laid out.
     */
    private static void screenshot(View root, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("\nscreenshot: " + png.getAbsolutePath());
    }
}
