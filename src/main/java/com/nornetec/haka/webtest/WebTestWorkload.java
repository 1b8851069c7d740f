/*
 * Runs the web benchmark page inside a full-screen WebView and turns the scores that page reports
 * into a WorkloadResult. onCreate builds the WebView, registers WebAppInterface as the page's
 * "Android" object and overlays a progress indicator; startRunningWorkload then loads the bundled
 * page. While the page runs, it pushes scores into the results map through addScoreResult and
 * finally triggers webTestFinished. buildWorkloadResult reads seven named scores from that map
 * plus the WebView start-up time, measured from onCreate to the first layout in which the view is
 * shown. With the SPEED_RUN setting the page is skipped and fixed values are reported instead.
 */
package com.nornetec.haka.webtest;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workload activity that runs the web test page in a WebView and collects its results.
 */

public class WebTestWorkload extends BaseWorkloadActivity {

    WebView webView;
    WebAppInterface webInterface;
    RelativeLayout relativeLayout;
    private final Logger log = LoggerFactory.getLogger(WebTestWorkload.class);
    /**
     * Scores keyed by the id the page reports, written only by addScoreResult and read by
     * lookupValue. A later value for the same id replaces the earlier one.
     */
    private HashMap<String, Double> results;
    /**
     * System.nanoTime stamps where -1 means not yet recorded; buildWorkloadResult checks both
     * before computing the start-up time.
     */
    long webViewCreationTime;
    long webViewReadyTime;

    protected RelativeLayout progress_indicator_layout;

    /**
     * Total number of steps given to the progress indicator when it is initialized.
     */
    private final int workload_steps_number = 5;

    public WebTestWorkload() {
        results = new HashMap<String, Double>();
        webView = null;
        webInterface = null;
        webViewCreationTime = -1;
        webViewReadyTime = -1;
    }

    @Override
    protected void onCreate(final Bundle pSavedInstanceState) {
        log.debug("onCreate");
        
        setContentView(R.layout.activity_web_test_haka);
        log.debug("setContentView");

        // Use a per-process WebView data directory on API 28 and up.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            // WebView.setDataDirectorySuffix must be called before any WebView is created in the
            // process, so this has to stay ahead of the WebView construction below.
            String processName = getProcessName(this);
            WebView.setDataDirectorySuffix(processName);
        }

        // Create WebView
        webViewCreationTime = System.nanoTime();
        relativeLayout = (RelativeLayout) findViewById(R.id.relative_layout);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Keep track of when web view becomes visible
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Records only the first layout pass in which the WebView is actually
                        // shown, then unregisters itself. The -1 check keeps the stamp fixed even
                        // if another pass arrives before removal takes effect.
                        if (webViewReadyTime<0 && webView.isShown()) {
                            webViewReadyTime = System.nanoTime();
                            relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
        webView = new WebView(this);
        webView.setClickable(false);
        webView.setActivated(false);
        webView.setEnabled(false);
        webView.setLongClickable(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        webView.setLayoutParams(relativeLayoutParams);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page and for the "Android" bridge. The file-access flags
        // let a page loaded from a file URL reach other file URLs.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient());
        webInterface = new WebAppInterface(this);
        // The page sees this object as window.Android, and only its @JavascriptInterface methods
        // are callable from script.
        webView.addJavascriptInterface(webInterface, "Android");

        relativeLayout.addView(webView);

        // Inflated without a parent, then given rules that pin it bottom-centre with 10-pixel
        // margins. Because it is added after the WebView, it is drawn on top of it.
        progress_indicator_layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.subtest_progress_indicator, null, false);
        RelativeLayout.LayoutParams text_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        text_layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        text_layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        text_layout_params.setMargins(10, 10, 10, 10);
        progress_indicator_layout.setLayoutParams(text_layout_params);
        // Lets the indicator draw outside the layout's bounds.
        relativeLayout.setClipChildren(false);
        relativeLayout.addView(progress_indicator_layout);
        initializeProgressIndicator(progress_indicator_layout, getResources().getString(R.string.web_haka_progress_title)+ ": "+getResources().getString(R.string.workload_name_web), workload_steps_number);

        log.debug("Display frame rate is: "+getWindowManager().getDefaultDisplay().getRefreshRate());

        // The base activity's onCreate runs only after the WebView and progress_indicator_layout
        // exist.
        super.onCreate(pSavedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }


    @Override
    public void onPause()
    {
        super.onPause();
        log.debug("onPause");

        // onDestroy sets webView to null, so the lifecycle calls are guarded.
        if (webView!=null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        log.debug("onResume");

        if (webView!=null) {
            webView.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setTransitions();
        log.debug("onStart");
    }

    @Override
    public void onDestroy() {
        // Teardown order is blank page, then detach from the layout, then destroy, then drop the
        // reference so onPause and onResume skip it. Any exception is logged rather than
        // propagated.
        try {
            super.onDestroy();
            if (webView!=null) {
                // Switch to a blank page before tearing down the WebView
                webView.loadUrl("about:blank");
                relativeLayout.removeAllViews();
                webView.destroy();
                webView = null;
            }
        } catch (Exception ex) {
            log.error("Caught exception in WebTestWorkload.onDestroy:");
            log.error(ex.getMessage());
        }
    }

    @Override
    public void startRunningWorkload() {
        // With SPEED_RUN set, the page is never loaded and the workload ends at once, and
        // buildWorkloadResult then returns createBogusResult's fixed values.
        if (getBooleanSettingOrDefault(SettingType.SPEED_RUN, false)) {
            workloadFinished();
        } else {
            // Clears the indicator text at step 0 before the page starts reporting.
            updateProgressIndicator(progress_indicator_layout,"",0);
            log.info("WebTest running.");
            // loadUrl is posted to the UI thread because WebView calls must happen there.
            runOnUiThread(new LoadWebPage(webView,getAssetFilePath("www_jp/index.html")));
        }
    }

    /**
     * Reached on the UI thread from WebAppInterface for each "finished" report; type is not
     * stored.
     */
    protected void addScoreResult(String id, String type, double score) {
        results.put(id, score);
    }

    @Override
    public WorkloadResult buildWorkloadResult() {
        if (getBooleanSettingOrDefault(SettingType.SPEED_RUN, false)) {
            return createBogusResult();
        } else {
            try {
                // If any of the seven lookups or the timestamp check throws
                // MissingResultException, the rest is skipped, the error is logged and the method
                // returns null instead of a partial result.
                WorkloadResult workloadResult = new WorkloadResult(0, Status.OK);

                double render_items_time = lookupValue("PcmaWebFrostypinRenderItemsTime");
                double item_scroll_framerate = lookupValue("PcmaWebFrostypinItemScrollFramerate");
                double open_item_framerate = lookupValue("PcmaWebFrostypinOpenItemFramerate");
                double open_search_time = lookupValue("PcmaWebFrostypinOpenSearchTime");
                double write_search_time = lookupValue("PcmaWebFrostypinWriteSearchTime");
                double add_animation_framerate = lookupValue("PcmaWebFrostypinAddAnimationFramerate");
                double add_item_time = lookupValue("PcmaWebFrostypinAddItemTime");

                ImmutableList.Builder items = new ImmutableList.Builder();
                items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_WRITE_SEARCH_TIME, write_search_time));
                items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_RENDER_ITEMS_TIME, render_items_time));
                items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_OPEN_SEARCH_TIME, open_search_time));
                items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_ADD_ITEM_TIME, add_item_time));
                items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_ITEM_SCROLL_FRAMERATE, item_scroll_framerate));
                items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_ADD_ANIMATION_FRAMERATE, add_animation_framerate));
                items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_OPEN_ITEM_FRAMERATE, open_item_framerate));

                if (webViewCreationTime<0 || webViewReadyTime<0) {
                    throw new MissingResultException("PcmaWebViewInitializationTime");
                }
                // Converts nanoseconds to milliseconds. Example: created at 2,000,000,000 ns and
                // shown at 2,350,000,000 ns gives 350,000,000 / 1,000,000 = 350.0 ms.
                final double initialization_time = (webViewReadyTime-webViewCreationTime)/(double)1000000;
                items.add(new CustomWorkloadResultItem("DbgPcmaWebViewInitializationTime", "ms", initialization_time));



                workloadResult.setSecondaryResultItems(items.build());
                return workloadResult;
            } catch (MissingResultException e) {
                log.error("Missing result: "+e.toString());
            }
        }
        return null;
    }

    /**
     * Fixed scores for a speed run: 25 for every framerate item, 45 for the write-search time and
     * 105 for the other times. It also adds a custom "ms" item for the FrostyMart add-to-cart
     * time.
     */
    static private WorkloadResult createBogusResult() {
        WorkloadResult workloadResult = new WorkloadResult(0, Status.OK);
        ImmutableList.Builder items = new ImmutableList.Builder();
        items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_ITEM_SCROLL_FRAMERATE, (double)25));
        items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_ADD_ANIMATION_FRAMERATE, (double)25));
        items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_OPEN_ITEM_FRAMERATE, (double)25));
        items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_WRITE_SEARCH_TIME, (double)45));
        items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYMART_ITEM_SCROLL_FRAMERATE, (double)25));
        items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYMART_ITEM_CAROUSEL_FRAMERATE, (double)25));
        items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYMART_ITEM_ANIMATION_FRAMERATE, (double)25));
        items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_RENDER_ITEMS_TIME, (double)105));
        items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_OPEN_SEARCH_TIME, (double)105));
        items.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_ADD_ITEM_TIME, (double)105));
        items.add(new CustomWorkloadResultItem("PcmaWebFrostyMartAddToCartTime","ms", (float)105));
        workloadResult.setSecondaryResultItems(items.build());
        return workloadResult;
    }


    /**
     * Carries the id of the value that could not be found.
     */
    private class MissingResultException extends Exception {
        public MissingResultException(String message) {
            super(message);
        }
    }

    /**
     * Throws instead of returning a default, so a score the page never reported cannot appear as
     * zero.
     */
    private double lookupValue(String name) throws MissingResultException {
        if (!results.containsKey(name)) {
            throw new MissingResultException(name);
        }
        return results.get(name).doubleValue();
    }

    /**
     * Captures the WebView and URL when posted, so run uses them on the UI thread.
     */
    private class LoadWebPage implements Runnable {
        WebView mWebView;
        String mUrl;
        public LoadWebPage(WebView webView, String url) {
            mWebView = webView;
            mUrl = url;
        }
        @Override
        public void run() {
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * Reached from WebAppInterface's runnable on the UI thread.
     */
    protected void webTestFinished() {
        workloadFinished();
    }

    /**
     * Called from onStart to set fade animations for the activity transition.
     */
    protected void setTransitions() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Finds the current process's name by matching its pid against the running app processes. It
     * returns null for a null context or when no entry matches.
     */
    public String getProcessName(Context context) {
        final String processName = null;
        if (context == null) {
            return processName;
        }
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo pi : am.getRunningAppProcesses()) {
            if (pi.pid == android.os.Process.myPid()) {
                return pi.processName;
            }
        }
        return processName;
    }
}
