/*
 * Runs the app's start chain through StartChain and checks the main screen it reaches. Each test
 * launches afresh, then drives the WebView tabs by hand, calling the bridge and the WebViewClient
 * where page script or a user would. The first test plays each page's side of the bridge handshake
 * in turn: webViewReady, then onInitializeComplete, then onUpdateComplete. It idles the main
 * looper after each call so the script evaluation that follows has run before it is checked. The
 * other tests read the pager position after the bridge's navigation calls and the started-activity
 * list after a link is followed.
 */
package com.nornetec.gypsum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.activity.BaseWebViewFragmentActivity;
import com.nornetec.booga.application.fragment.BaseWebViewFragment;
import com.nornetec.booga.application.jsbridge.impl.JavaScriptBridgeImpl;
import com.nornetec.booga.application.uicomponent.ScrollerPagerAdapter;
import com.nornetec.booga.productstate.ProductState;
import com.nornetec.gypsum.activity.WebViewMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start chain: launcher, GL probe, full initialisation, main screen with its four tab pages,
 * each page through the bridge handshake.
 */
@RunWith(AppTestRunner.class)
public class StartTest {

    /**
     * The URLs the four tabs load, in pager order; the navigation test relies on this order, with
     * My Device at index 2 and the device list at index 3.
     */
    private static final String[] TAB_PAGES = {
            "file:///android_res/raw/view_pcma.html",
            "file:///android_res/raw/view_benchmarks.html",
            "file:///android_res/raw/view_mydevice.html",
            "file:///android_res/raw/view_devicelist.html"};

    @Test
    public void launcherReachesMainScreenWithFourReadyTabs() throws Exception {
        WebViewMainActivity main = StartChain.launch();
        // built from the intent the launcher starts once its initialisation has finished
        assertEquals(WebViewMainActivity.class.getName(), main.getIntent().getComponent().getClassName());
        assertTrue(GypsumApplication.getInstance().isFullInitialized());
        ScrollerPagerAdapter tabs = main.getPagerAdapter();
        // One slot per pager page, so a fifth or a missing tab makes the array comparison below
        // fail rather than the loop.
        String[] loaded = new String[tabs.getCount()];
        for (int i = 0; i < tabs.getCount(); i++) {
            WebView webView = ((BaseWebViewFragment) tabs.getItem(i)).getWebView();
            loaded[i] = shadowOf(webView).getLastLoadedUrl();
            // The object the page's script would reach as "bridge"; the test calls it directly in
            // the page's place.
            JavaScriptBridgeImpl bridge = (JavaScriptBridgeImpl) shadowOf(webView).getJavascriptInterface("bridge");
            bridge.webViewReady(loaded[i]);
            idle();
            // Only the call's prefix is compared, not the arguments passed to initialize.
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("fmMain.initialize("));
            bridge.onInitializeComplete(loaded[i]);
            idle();
            assertEquals("fmMain.update();", shadowOf(webView).getLastEvaluatedJavascript());
            bridge.onUpdateComplete(loaded[i]);
            idle();
        }
        assertArrayEquals(TAB_PAGES, loaded);
        // Checked only after all four handshakes have run, one flag per tab.
        assertArrayEquals(new boolean[] {true, true, true, true}, BaseWebViewFragmentActivity.state.getWebviewsReady());
        // the main screen's first task hands the product state to updateProductState, which recommends
        // Work 3.0; its H.264 check finds no decoder here (the host's media framework gives no video size)
        ProductState state = Booga.getJavaScriptBridge().getProductStatePojo();
        // The recommendation comes from work that runs after the launch, so the state is polled
        // until it holds rather than read once.
        RunTest.idleUntil(() -> state.getBenchmarkTestState(TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V3, Preset.DEFAULT))
                .isRecommended());
        // The first DLC install state must report exactly this one problem; any other set fails.
        assertEquals(ImmutableSet.of("VIDEO_ENCODER_MISSING_H264"), state.getDlcInstallStates().get(0).getKnownProblems());
    }

    @Test
    public void pagesOpenTheMyDeviceAndDeviceListTabs() throws Exception {
        WebViewMainActivity main = StartChain.launch();
        JavaScriptBridgeImpl bridge = (JavaScriptBridgeImpl) main.getJavaScriptBridge();
        bridge.gotoMyDevice();
        idle();
        // Index 2 is view_mydevice.html in TAB_PAGES.
        assertEquals(2, main.getViewPager().getCurrentItem());
        // the SoC's name, or where that is unknown the core sets' names, name the CPU
        JsonNode me = new ObjectMapper().readTree(bridge.getMyDevice()).get("myDeviceInfo");
        // Exactly one of the two fields must be empty: the assertion compares the two emptiness
        // flags, which must differ, and the whole JSON object is the failure message.
        assertNotEquals(me.toString(), me.get("cpuModel").asText().isEmpty(), me.get("cpuModel2").asText().isEmpty());
        bridge.gotoDeviceList();
        idle();
        // Index 3 is view_devicelist.html.
        assertEquals(3, main.getViewPager().getCurrentItem());
    }

    /** A link on a tab page to an outside page opens in a browser, away from the bridge. */
    @Test
    public void aLinkToAnOutsidePageOpensInABrowser() throws Exception {
        WebViewMainActivity main = StartChain.launch();
        WebView webView = ((BaseWebViewFragment) main.getPagerAdapter().getItem(0)).getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_res/raw/view_help_pcma.html"));
        // True means the WebView does not load the URL; the client starts an activity instead,
        // which is read from the started list next.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/"), browser.getData());
    }

    /**
     * Runs the tasks already due on the main looper, without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
