/*
 * Connects the HTML pages shown in WebViews to the native benchmark app, in both directions. Pages
 * call the @JavascriptInterface methods to read JSON state, store preferences, navigate and send
 * install, uninstall and cancel commands to the chops client. The native side pushes into pages
 * with evaluateJavascript, and a per-URL state machine (NOT_READY, READY, INIT_CALLED, INITED,
 * UPDATED) decides whether fmMain.initialize or fmMain.update may run. ProductStateListenerImpl
 * receives product state events, shows download notifications and posts model changes to the UI
 * thread, where updateFence calls the handler's onProductModelChange. setWebViewHandler must be
 * called first, because most methods reach the activity through webViewHandler.
 */
package com.nornetec.booga.application.jsbridge.impl;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.booga.application.jsbridge.JavaScriptBridge;
import com.nornetec.booga.application.service.impl.ResultServiceImpl;
import com.nornetec.booga.model.BatteryInfo;
import com.nornetec.booga.model.BatteryInfo.BatteryState;
import com.nornetec.booga.model.InputFlavor;
import com.nornetec.booga.productstate.BenchmarkTestState;
import com.nornetec.booga.productstate.ProductState;
import com.nornetec.booga.productstate.ProductStateListener;
import com.nornetec.booga.productstate.ProductStateService;
import com.nornetec.booga.services.SystemInfoService;
import com.nornetec.booga.services.impl.SystemInfoServiceImpl;
import com.nornetec.booga.util.ScoreUtils;
import com.nornetec.booga.util.SystemUtils;
import com.nornetec.booga.util.VersionUtil;
import com.nornetec.booga.workload.ProgressModel;
import com.nornetec.chops.ChopsClient;
import com.nornetec.chops.client.ChopsClientImpl;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.clientmodel.ChopsClientFlags;
import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.OverallCommand;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements all the methods to be available in the java script bridge. UI implementations (like Backbone
 * implementation) needs a JavascriptInterface class to be available to communicate and make request to the service
 * code. This class also holds the code to initialize the the application. JavaScriptBridgeImpl should help UI
 * implementation to abstract the JS bridge from easy framework change.
 */
public class JavaScriptBridgeImpl implements JavaScriptBridge {
    /**
     * Package and store address for one promo app; the LAUNCH value is not a page address but a
     * marker that callLink compares against to start the installed app.
     */
    public static String PCMARK_ANDROID_PACKAGE_NAME = "com.nornetec.pcmark.android.benchmark";
    public static String PCMARK_ANDROID_STORE_URL = "https://play.google.com/store/apps/details?id=" + PCMARK_ANDROID_PACKAGE_NAME;
    public static String PCMARK_ANDROID_LAUNCH_URL = "https://LAUNCH_PCMARK";

    /**
     * Package and store address for the second promo app; checkPromoAppState swaps the promo URL
     * between the LAUNCH and STORE values as the package is installed or removed.
     */
    public static String DMA_ICE_STORM_PACKAGE_NAME = "com.nornetec.dmandroid.application";
    public static String DMA_ICE_STORM_STORE_URL = "https://play.google.com/store/apps/details?id=" + DMA_ICE_STORM_PACKAGE_NAME;
    public static String DMA_ICE_STORM_LAUNCH_URL = "https://LAUNCH_ICE_STORM";

    private static final Logger logger = LoggerFactory.getLogger(JavaScriptBridgeImpl.class);

    /**
     * Tracks per-DLC product state from chops events and remembers the last command per key, which
     * retry replays.
     */
    private final ProductStateService productStateService;
    private final ChopsClient chopsClient;
    private SystemInfoService systemInfoService;
    private WebViewHandler webViewHandler;
    /**
     * The JSON server is bound to one main activity; jsonServerActivity records which one, so that
     * a new activity replaces the server.
     */
    private JsonServer jsonServer;
    private AbstractMainActivity jsonServerActivity;

    /**
     * Both notification hooks post under this id, so the completion notification replaces the
     * progress notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 9999;

    /**
     * Lifecycle state per page URL; an absent key reads as NOT_READY, and access goes through the
     * synchronized getWebViewState and setWebViewState.
     */
    private Map<String, WebViewState> urlStates = new HashMap<>();

    // test and preset name selected for the details view
    private volatile String selectedTestAndPresetType;
    
    /**
     * Set by gotoDeviceDetails and read back by getSelectedDevice when the details page asks which
     * device to show.
     */
    private long selectedDeviceId;
   
    private final int iconId;
    private Product product;

    private ProgressModel progressModel = new ProgressModel();

    /**
     * Pushed in by the native side through setResultChartData and setResultDetails, and pulled by
     * pages through the getters below; each stays null until it has been set.
     */
    private String result;
    private String details;

    /**
     * Every model change goes through this fence, built with a one-second window in nanoseconds,
     * instead of calling the handler directly.
     */
    private MethodCallFence updateFence;

    /**
     * The product state service is created first because its chops listener has to be registered
     * in the config. The client flags and the listener are both added to the config before
     * ChopsClientImpl is built from it.
     */
    public JavaScriptBridgeImpl(ChopsClientConfig chopsClientConfig, int iconId) {
        productStateService = new ProductStateService(new ProductStateListenerImpl(), chopsClientConfig.getProductVersionKey(), chopsClientConfig.getIgnoredTests());
        // These flags ask the client to ignore commands in the wrong state, commands on unknown
        // DLCs and engine locks on the transition to idle, so stray UI commands are not treated as
        // errors.
        chopsClientConfig.addClientFlags(ImmutableSet.of(ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE, ChopsClientFlags.IGNORE_COMMANDS_ON_UNKNOWN_DLCS, ChopsClientFlags.IGNORE_ENGINE_LOCKS_ON_IDLE_TRANSITION));
        chopsClientConfig.addStateListener(productStateService.getChopsListener());

        chopsClient = new ChopsClientImpl(chopsClientConfig);
        this.iconId = iconId;
        product = chopsClientConfig.getProduct();
        // The runnable returns without doing anything when no handler is set yet, so model changes
        // that arrive before setWebViewHandler are dropped.
        updateFence = new MethodCallFence(TimeUnit.SECONDS.toNanos(1), new Runnable() {
            @Override
            public void run() {
                if (webViewHandler == null) {
                    return;
                }
                webViewHandler.onProductModelChange();
            }
        });
    }

    @Override
    public WebViewHandler getWebViewHandler() {
        return webViewHandler;
    }

    /**
     * A null handler is ignored, so the previous handler stays. Otherwise the handler is stored
     * and a JSON server is started for its main activity.
     */
    @Override
    public void setWebViewHandler(WebViewHandler webViewHandler) {
        if (webViewHandler != null) {
            logger.info("handler for js bridge: {}", webViewHandler.getClass().getName());
            this.webViewHandler = webViewHandler;
            startJsonServer(webViewHandler.getMainActivity());
        }
    }

    /**
     * Serves the pages' JSON API on localhost for the given main activity, once per activity.
     */
    private void startJsonServer(AbstractMainActivity mainActivity) {
        // A null activity, or the activity that already has a server, leaves the current server
        // running, so repeated calls with the same handler are harmless.
        if (mainActivity == null || mainActivity == jsonServerActivity) {
            return;
        }
        // The server of an earlier activity is stopped before the new one replaces it.
        if (jsonServer != null) {
            jsonServer.stop();
        }
        jsonServerActivity = mainActivity;
        jsonServer = new JsonServer(new ResultServiceImpl(mainActivity.getBaseContext(), product),
                Booga.getDeviceListService(), productStateService, chopsClient, mainActivity);
        // When start fails, the error is only logged; jsonServer and jsonServerActivity keep the
        // new values, so a later call with the same activity does not try to start it again.
        try {
            jsonServer.start();
        } catch (IOException e) {
            logger.error("json server could not start", e);
        }
    }

    @JavascriptInterface
    public String getProgressModelJson() {
        return progressModel.toJson();
    }

    @Override
    public ProgressModel getProgressModel() {
        return progressModel;
    }

    /**
     * Builds the tap action for download notifications: it reopens the current activity with that
     * activity's own intent. Request code 1000 with FLAG_UPDATE_CURRENT reuses one PendingIntent
     * and refreshes its extras. Returns null when no handler is set.
     */
    private PendingIntent getNewPendingIntent() {
        if (webViewHandler != null) {
            return PendingIntent.getActivity(getActivity(), 1000, getActivity().getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        } else
            return null;
    }

    /**
     * Null until a handler is set. Many callers below dereference the result without a check and
     * only work once setWebViewHandler has run.
     */
    private Activity getActivity() {
        if (webViewHandler == null) {
            return null;
        } else {
            return webViewHandler.getActivity();
        }
    }

    @Override
    public void setResultChartData(String result) {
        this.result = result;
    }

    @Override
    public void setResultDetails(String details) {
        this.details = details;
    }

    @JavascriptInterface
    public String getScoreDetails() {
        return this.details;
    }

    /**
     * The args are not used; this and getDetailedResultChartData return the same string that was
     * stored by setResultChartData.
     */
    @JavascriptInterface
    public String getResultChartData(String[] args) {
        logger.info("getResultChartData {}", result);
        logger.info("chart data length {}", result == null ? 0 : result.length());
        return result;
    }

    @JavascriptInterface
    public String getDetailedResultChartData(String[] args) {
        logger.info("getDetailedResultChartData {}", result);
        return result;
    }

    /**
     * Returns null when there is no activity; the page has to handle that case.
     */
    @JavascriptInterface
    public String getUiVersion() {
        if (getActivity() == null) {
            return null;
        }
        return new VersionUtil(getActivity().getBaseContext()).getVersionName();
    }


    @JavascriptInterface
    public String getPCMarkVersion() {
        return new VersionUtil(getActivity().getBaseContext()).getWorkVersion();
    }

    @JavascriptInterface
    public String getIceStormVersion() {
        return webViewHandler.getMainActivity().getIceStormVersion().toString();
    }

    /**
     * JavascriptInterface methods are invoked on a background thread of the WebView, so the
     * preference write and the page reload are posted to the UI thread.
     */
    @JavascriptInterface
    public void setLanguage(final String language) {
        logger.info("Changing application language to {}", language);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Store selection
                SharedPreferences preferences = getActivity().getSharedPreferences("USER_PREFERENCES_FILE",
                        0);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("benchmark_settings_language", language);
                // commit writes synchronously, so the reload that follows reads the new language
                // through getLanguage when the page is initialized again.
                editor.commit();

                // The reload is requested before the handler is told about the change; both run in
                // the same UI-thread task.
                webViewHandler.requestPageReload();
                // Notify the handler about the language change
                webViewHandler.onLanguageChange(language);
            }
        });
    }

    /**
     * Stores the key that getShowDemo reads (default true) and passes to the page as showDemo on
     * the next initialization.
     */
    @JavascriptInterface
    public void setRunDemo(final boolean runDemo) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Store selection
                SharedPreferences preferences = getActivity().getSharedPreferences("USER_PREFERENCES_FILE",
                        0);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("benchmark_settings_rundemo", runDemo);
                editor.commit();
            }
        });
    }

    /**
     * Stores the key that initializeFromBackbone reads (default false) and passes to the page as
     * showSpeedRun.
     */
    @JavascriptInterface
    public void setSpeedRun(final boolean speedRun) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Store selection
                SharedPreferences preferences = getActivity().getSharedPreferences("USER_PREFERENCES_FILE",
                        0);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("benchmark_settings_speed_run", speedRun);
                editor.commit();
            }
        });
    }

    /**
     * Loads a bundled asset page into the overlay WebView; this must happen on the UI thread.
     */
    @JavascriptInterface
    public void showCalibrationScreen() {
        logger.info("showing calibration screen");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logger.debug("showCalibrationScreen");
                webViewHandler.getMainActivity().loadUrlToOverlayWebViewFromAssets("view_pcma_screen_calibration.html",
                        "CALIBRATION");

            }
        });
    }
    
    /**
     * The selection is stored before the details page loads, so the page can fetch it with
     * getSelectedTestAndPresetType. The field is volatile because it is written on the UI thread
     * and read on the bridge thread.
     */
    @JavascriptInterface
    public void openBenchmarkDetails(final String testAndPresetName) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logger.debug("opening benchmark details {}", testAndPresetName);
                selectedTestAndPresetType = testAndPresetName;
                webViewHandler.getMainActivity().loadUrlToOverlayWebViewFromAssets("view_test_details.html",
                        "TEST DETAILS");

            }
        });
    }
   

    @Override
    @JavascriptInterface
    public void install(String dlcKey) {
        logger.trace("call to JavaScriptBridgeImpl.install {}", dlcKey);
        chopsClient.fireCommand(new ChopsDlcToProductBindingKey(dlcKey), DlcCommand.INSTALL);
    }

    /**
     * Sends the same INSTALL command as install; the client gets no separate update command from
     * this bridge.
     */
    @Override
    @JavascriptInterface
    public void update(String dlcKey) {
        logger.trace("call to JavaScriptBridgeImpl.update {}", dlcKey);
        chopsClient.fireCommand(new ChopsDlcToProductBindingKey(dlcKey), DlcCommand.INSTALL);
    }

    @Override
    @JavascriptInterface
    public void uninstall(String dlcKey) {
        logger.trace("call to JavaScriptBridgeImpl.uninstall {}", dlcKey);
        chopsClient.fireCommand(new ChopsDlcToProductBindingKey(dlcKey), DlcCommand.UNINSTALL);
    }

    /**
     * The key is only logged: the call cancels all chops operations, just like cancel().
     */
    @Override
    @JavascriptInterface
    public void pause(String dlcKey) {
        logger.trace("call to JavaScriptBridgeImpl.pause {}", dlcKey);
        chopsClient.fireCommand(OverallCommand.CANCEL);
    }

    @Override
    @Deprecated
    @JavascriptInterface
    public void cancel(String dlcKey) {
        logger.trace("UI requested cancellation of chops operations for {}", dlcKey);
        chopsClient.fireCommand(OverallCommand.CANCEL);
    }

    @Override
    @JavascriptInterface
    public void cancel() {
        logger.trace("UI requested cancellation of chops operations for all dlcs");
        chopsClient.fireCommand(OverallCommand.CANCEL);
    }

    /**
     * Replays whatever command the product state service recorded last for this key, for example
     * INSTALL after a failed install.
     */
    @Override
    @JavascriptInterface
    public void retry(String dlcKey) {
        logger.trace("call to JavaScriptBridgeImpl.retry {}", dlcKey);
        ChopsDlcToProductBindingKey chopsDlcToProductBindingKey = new ChopsDlcToProductBindingKey(dlcKey);
        chopsClient.fireCommand(chopsDlcToProductBindingKey, productStateService.getPreviousCommand(chopsDlcToProductBindingKey));
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown family name. The family and
     * preset are passed to the main activity, which starts the run.
     */
    @Override
    @JavascriptInterface
    public void start(String benchmarkTestFamilyName, String presetShortName) {
        logger.trace("starting benchmark {} preset {}", benchmarkTestFamilyName, presetShortName);
        BenchmarkTestFamily family = BenchmarkTestFamily.valueOf(benchmarkTestFamilyName);
        Preset preset = Preset.getPresetByShortName(presetShortName);
        webViewHandler.getMainActivity().startBenchmark(family, preset);
    }

    @Override
    public ProductState getProductStatePojo() {
        return productStateService.getProductState();
    }

    /**
     * As a side effect it also pushes the current state to the main activity, then returns the
     * state as pretty-printed JSON for the page.
     */
    @Override
    @JavascriptInterface
    public String getProductState() {
        ProductState productState = productStateService.getProductState();
        if (webViewHandler.getMainActivity() != null) {
            webViewHandler.getMainActivity().updateProductState(productState);
        }
        String pretty = JsonUtil.serializeObjectToPrettyJsonString(productState);
        logger.debug("call to JavaScriptBridgeImpl.getProductState: {}", pretty);
        return pretty;
    }

    /**
     * Does nothing except log when there is no activity, so the flag is lost if it is set before a
     * handler exists.
     */
    @Override
    @JavascriptInterface
    public void setRecommended() {
        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("benchmark_settings_device_recommended", true);
            editor.commit();
        } else {
            logger.info("Cannot store recommended, no activity");
        }
    }

    /**
     * Returns false both when the flag was never set and when there is no activity to read
     * preferences from.
     */
    @Override
    @JavascriptInterface
    public boolean isRecommended() {
        boolean recommended = false;
        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", 0);
            recommended = preferences.getBoolean("benchmark_settings_device_recommended", false);
        }
        return recommended;
    }

    /**
     * Compares the recorded install flag of each promo test with the real package state. When a
     * package has been installed or removed, the flag and promo URL are updated, for example to
     * the LAUNCH value after install and back to the STORE value after removal. The UI is
     * refreshed only if at least one state changed.
     */
    public void checkPromoAppState() {
        boolean changed = false;

        // check promo app button states
        for (BenchmarkTestState state : getProductStatePojo().getBenchmarkTestStates()) {
            // Only the DEFAULT preset test of each promo family is matched; other benchmark test
            // states are skipped by both checks.
            if (state.getBenchmarkTest().equals(TestDb.getTest(BenchmarkTestFamily.PROMO_PCMA_WORK, Preset.DEFAULT))) {
                boolean appInstalled = SystemUtils.appInstalled(getActivity(), PCMARK_ANDROID_PACKAGE_NAME);
                // Equal states are left alone, so repeated calls with nothing installed or removed
                // change nothing and trigger no refresh.
                if (appInstalled != state.isPromoAppInstalled()) {
                    changed = true;
                    state.setPromoAppInstalled(appInstalled);
                    if (appInstalled) {
                        state.setPromoUrl(PCMARK_ANDROID_LAUNCH_URL);
                    } else {
                        state.setPromoUrl(PCMARK_ANDROID_STORE_URL);
                    }
                }
            }

            if (state.getBenchmarkTest().equals(TestDb.getTest(BenchmarkTestFamily.PROMO_ICE_STORM, Preset.DEFAULT))) {
                boolean appInstalled = SystemUtils.appInstalled(getActivity(), DMA_ICE_STORM_PACKAGE_NAME);
                if (appInstalled != state.isPromoAppInstalled()) {
                    changed = true;
                    state.setPromoAppInstalled(appInstalled);
                    if (appInstalled) {
                        state.setPromoUrl(DMA_ICE_STORM_LAUNCH_URL);
                    } else {
                        state.setPromoUrl(DMA_ICE_STORM_STORE_URL);
                    }
                }
            }
        }

        // update the ui !
        if (changed) {
            // Goes through updateFence, the same path as product state events.
            onModelChange();
        }
    }

    /**
     * Discovery is started on the chops client; the new state comes back asynchronously through
     * ProductStateListenerImpl.
     */
    @Override
    public void updateProductState() {
        chopsClient.fireCommand(OverallCommand.START_DISCOVERY);
    }

    /**
     * Injects the startup settings into a page that has reported READY. Any other state, including
     * a second call after INIT_CALLED, returns without injecting, so fmMain.initialize runs at
     * most once per page load.
     */
    @Override
    public void initializeFromBackbone(final WebView webView) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = webView.getUrl();
                WebViewState state = getWebViewState(url);
                if (state != WebViewState.READY) {
                    // don't initialize if the webview is in wrong state
                    logger.info("webview: not allowed to initialize on state {}.", state);
                    return;
                }

                // mark webview initialized at this point
                setWebViewState(url, WebViewState.INIT_CALLED);
                // The state is set to INIT_CALLED before the script runs, so a call that is
                // already queued sees the new state and stops.
                SharedPreferences prefs = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", 0);
                boolean showSpeedRun = prefs.getBoolean("benchmark_settings_speed_run", false);

                // The settings travel as a JSON text inside a single-quoted JavaScript string, so
                // fmMain.initialize receives a string to parse. Every value is quoted, booleans
                // too, so showDemo arrives as "true" or "false" and not as a JSON boolean.
                String javascript = "fmMain.initialize('" +
                        "{" +
                        "   \"platform\": \"android\"," +
                        "   \"inputFlavour\": \"" + getInputFlavor() + "\"," +
                        "   \"platformVersion\": \"" + Build.VERSION.RELEASE + "\"," +
                        "   \"product\": \"" + getProduct() + "\"," +
                        "   \"showWelcome\": \"" + showWelcomeScreen() + "\"," +
                        "   \"language\": \"" + getLanguage() + "\"," +
                        "   \"showDemo\": \"" + getShowDemo() + "\"," +
                        "   \"showSpeedRun\": \"" + showSpeedRun + "\"" +
                        "}" +
                        "')";

                logger.info("webview: initialize for url {}", webView.getUrl());
                // The callback is null: the page reports completion on its own through
                // onInitializeComplete.
                webView.evaluateJavascript(javascript, null);
            }
        });
    }

    /**
     * Called by the page once fmMain.initialize has finished. setWebViewState accepts INITED only
     * from INIT_CALLED and throws otherwise.
     */
    @JavascriptInterface
    public void onInitializeComplete(final String url) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWebViewState(url, WebViewState.INITED);
                webViewHandler.onWebViewInitializeComplete(url);
            }
        });
    }

    /**
     * Unlike most calls here, this one runs on the bridge thread and is passed on to the handler
     * without a hop to the UI thread.
     */
    @JavascriptInterface
    public void setHistoryKey(String key) {
        webViewHandler.setHistoryKey(key);
    }

    /**
     * The key is placed inside single quotes in the script, so the page receives it as a string
     * argument to fmMain.onHistoryKeyActivated.
     */
    @Override
    public void activateHistoryKey(final WebView webView, final String key) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = webView.getUrl();
                logger.debug("webview: activateHistoryKey for url {}, key {}", url, key);
                webView.evaluateJavascript("fmMain.onHistoryKeyActivated('" + key + "');", null);
            }
        });
    }

    @JavascriptInterface
    public void setActionBarVisibility(final boolean visible) {
        logger.info("webview: call to JavaScriptBridgeImpl.setActionBarVisibility {}", visible ? "showing" : "hiding");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewHandler.setActionBarVisibility(visible);

            }
        });
    }

    /**
     * Checks the transition before storing it and throws IllegalArgumentException from
     * Preconditions when it is not allowed. The allowed order is READY, then INIT_CALLED, then
     * INITED, then UPDATED. READY may be entered at any time, which restarts the sequence.
     */
    private synchronized void setWebViewState(String url, WebViewState newState) {
        WebViewState currentState = getWebViewState(url);
        logger.info("webview: state transition {} -> {} for url {}", currentState, newState, url);

        switch (newState) {
            case NOT_READY:
                // checkArgument(false) always throws, so NOT_READY can never be stored; a page
                // gets back to it only when onPageLoadStart removes its entry.
                Preconditions.checkArgument(false);
                break;
            case READY:
                // ready state can always be switched to
                break;
            case INIT_CALLED:
                // must be ready
                Preconditions.checkArgument(currentState == WebViewState.READY);
                break;
            case INITED:
                // must be init called
                Preconditions.checkArgument(currentState == WebViewState.INIT_CALLED);
                break;
            // This check lets NOT_READY, INIT_CALLED, INITED and UPDATED through; updateFandango
            // narrows it further to INITED and UPDATED.
            case UPDATED:
                // must not be in ready state
                Preconditions.checkArgument(currentState != WebViewState.READY);
        }

        logger.info("webview: state transition {} -> {} for url {} allowed", currentState, newState, url);

        urlStates.put(url, newState);
    }

    /**
     * Unknown URLs read as NOT_READY, which blocks both initialization and update until the page
     * reports webViewReady.
     */
    private synchronized WebViewState getWebViewState(String url) {
        WebViewState state = urlStates.get(url);
        return state != null ? state : WebViewState.NOT_READY;
    }

    /**
     * Asks an initialized page to refresh its data with fmMain.update. Before that it enables
     * passive mixed content and cookies on the WebView, including third-party and file-scheme
     * cookies.
     */
    @Override
    public void updateFandango(final WebView webView) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = webView.getUrl();
                WebViewState state = getWebViewState(url);
                // Only INITED and UPDATED continue, so one page can be updated many times, while
                // an update during initialization is skipped.
                switch (state) {
                    case NOT_READY:
                    case READY:
                    case INIT_CALLED:
                        logger.info("webview: not allowed to update on state {} for url {}", state, url);
                        return;
                }

                // allow passive mixed content and cookies
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    CookieManager.setAcceptFileSchemeCookies(true);
                    CookieManager.getInstance().setAcceptCookie(true);
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }

                // The state is stored before the script runs; onUpdateComplete does not change the
                // state afterwards.
                setWebViewState(url, WebViewState.UPDATED);
                logger.debug("webview: update for url {}", url);

                webView.evaluateJavascript("fmMain.update();", null);
            }
        });
    }

    /**
     * Default is true, so the demo stays on until the page turns it off through setRunDemo.
     */
    private boolean getShowDemo() {
        SharedPreferences prefs = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", 0);
        boolean showDemo = prefs.getBoolean("benchmark_settings_rundemo", true);
        logger.debug("getShowDemo showDemo: " + showDemo);
        return showDemo;
    }
    /**
     * Falls back to "en" until setLanguage has stored a choice.
     */
    private String getLanguage() {
        SharedPreferences prefs = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", 0);

        String lang = prefs.getString("benchmark_settings_language", "en");
        logger.debug("getLanguage lang: " + lang);
        return lang;
    }

    /**
     * Default is true; hideWelcomeScreen stores false, and the new value reaches the page on its
     * next initialization.
     */
    private boolean showWelcomeScreen() {
        SharedPreferences prefs = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", 0);
        return prefs.getBoolean("benchmark_settings_show_welcome_screen", true);
    }

    public Product getProduct() {
        return product;
    }

    /**
     * A device in television UI mode gets GAMEPAD input and every other UI mode gets TOUCH; the
     * value goes to the page as inputFlavour.
     */
    private InputFlavor getInputFlavor() {
        UiModeManager manager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);

        if (manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return InputFlavor.GAMEPAD;
        } else {
            return InputFlavor.TOUCH;
        }
    }

    /**
     * Null until openBenchmarkDetails has run on the UI thread.
     */
    @JavascriptInterface
    public String getSelectedTestAndPresetType() {
        return selectedTestAndPresetType;
    }

    @Override
    @JavascriptInterface
    public void showResultDetailsDialog(long resultId) {
        logger.trace("call to JavaScriptBridgeImpl.showResultDetailsDialog");
        webViewHandler.getMainActivity().showResultDetailsDialog(resultId);
    }

    /**
     * The stored id is narrowed to int for the lookup, so only its low 32 bits are used.
     */
    @Override
    @JavascriptInterface
    public String getSelectedDevice() {
        logger.info("call to JavaScriptBridgeImpl.getSelectedDevice {}", selectedDeviceId);
        return Booga.getDeviceListService().getDeviceById((int) selectedDeviceId);
    }


    /**
     * AsyncTask.execute has to be called on the UI thread, which is why the task is started from a
     * posted runnable.
     */
    @Override
    @JavascriptInterface
    public void shareResult(final String result) {
        logger.info("sharing result: {}", result);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ShareResultTask(result).execute();
            }
        });
    }

    /**
     * Shares a screenshot of the score details together with the given text. The bitmap is
     * captured on the UI thread, written as a JPEG in the background, and the share chooser opens
     * back on the UI thread. When no image can be produced, the text is shared on its own.
     */
    private class ShareResultTask extends AsyncTask<Void, Void, Void> {

        private String description;
        private Bitmap bitmap;
        private Uri uri;

        public ShareResultTask(String description) {
            this.description = description;
        }

        /**
         * Runs on the UI thread, where the score details view can be drawn into a bitmap; it may
         * be null.
         */
        @Override
        protected void onPreExecute() {
            bitmap = webViewHandler.getMainActivity().getPictureFromScoreDetails();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (bitmap != null) {
                    // The name is the product name followed by a local timestamp in the pattern
                    // _yyyy-MM-dd_HH-mm-ss and the .jpg extension, so each share writes a new file
                    // in the app's external files directory.
                    String fileName = getProduct().getName() + new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".jpg";
                    // init file
                    File file = new File(webViewHandler.getMainActivity().getApplicationContext().getExternalFilesDir(null), fileName);
                    // A failed createNewFile is only logged; the code still tries to open the
                    // stream, and if that fails, the outer catch sets uri to null.
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        logger.error("Failed to write a new empty file: ", e);
                    }
                    uri = Uri.fromFile(file);
                    OutputStream fOut = webViewHandler.getMainActivity().getContentResolver().openOutputStream(uri);
                    // Quality 100 is the highest JPEG quality that compress accepts.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.close();
                } else {
                    uri = null;
                }

            } catch (Exception e) {
                logger.error("Writing bitmap failed: ", e);
                uri = null;
            }
            return null;
        }

        /**
         * The chooser is shown even when uri is null; in that case only EXTRA_TEXT is attached.
         */
        @Override
        protected void onPostExecute(Void ignored) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpg");

            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            intent.putExtra(Intent.EXTRA_TEXT, description);

            webViewHandler.getMainActivity().startActivity(Intent.createChooser(intent, "Share your " + getProduct().getName() + " result with friends."));
        }
    }

    @JavascriptInterface
    public void reportDevice(String deviceInfo){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // finds email clients on device with intent
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"devicereports@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getProduct().getName() + " missing device report : " + deviceInfo);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "This device needs to be mapped: "+deviceInfo);

    }
    
    /**
     * The id is stored before navigation so that the details page can fetch it through
     * getSelectedDevice.
     */
    @Override
    @JavascriptInterface
    public void gotoDeviceDetails(long deviceId) {
        logger.trace("call to JavaScriptBridgeImpl.gotoDeviceDetails");
        selectedDeviceId = deviceId;
        webViewHandler.getMainActivity().gotoDeviceDetails(deviceId);
    }
   
    @Override
    @JavascriptInterface
    public void gotoBenchmarks() {
        logger.trace("call to JavaScriptBridgeImpl.gotoBenchmarks");
        webViewHandler.getMainActivity().gotoBenchmarks();
    }

    /**
     * The page reports that it has loaded and the bridge is usable. READY is accepted from any
     * state, so a page that loads again can be initialized again.
     */
    @Override
    @JavascriptInterface
    public void webViewReady(final String url) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logger.trace("webview: ready for injection: {}", url);
                setWebViewState(url, WebViewState.READY);
                webViewHandler.onWebViewReady(url);
            }
        });
    }

    /**
     * Runs on the bridge thread and does not touch urlStates; the page stays UPDATED.
     */
    @JavascriptInterface
    public void onUpdateComplete(String url) {
        logger.trace("webview: update completed: {}", url);
        webViewHandler.onWebViewUpdateCompleted(url);
    }

    /**
     * Resets the tracked state of the given page.
     *
     * @param url url of the page loaded in the webview
     */
    @Override
    public void onPageLoadStart(String url) {
        logger.trace("webview: resetting state {}", url);
        // Removing the entry returns the URL to NOT_READY, so the page has to report webViewReady
        // again before it can be initialized.
        urlStates.remove(url);
    }

    /**
     * Same as the seven-argument overload with an empty OS version filter.
     */
    @Override
    @JavascriptInterface
    public String getDeviceList(String testAndPresetType, int maxAmount, String filterByDeviceName, String sort, int reverse, String osFilter) {
        return getDeviceList(testAndPresetType, maxAmount, filterByDeviceName, sort, reverse, osFilter, "");
    }
    
    @Override
    @JavascriptInterface
    public String getDeviceList(String testAndPresetType, int maxAmount, String filterByDeviceName, String sort, int reverse, String osFilter, String osVersionFilter) {
        logger.trace("getDeviceList testAndPresetType:{} amount:{} filter:{} sort:{} reverse:{} osFilter:{} osVersionFilter:{}", testAndPresetType, maxAmount, filterByDeviceName, sort, reverse, osFilter, osVersionFilter);
        // Only 1 means reversed; 0 and any other value keep the normal order.
        Boolean reversed = reverse == 1;
        // osFilter must not be null. It is split on commas, so "a,b" gives {"a","b"} and an empty
        // string gives a single empty entry.
        String[] osfilters = osFilter.split(",");
        if (osVersionFilter == null) {
            osVersionFilter = "";
        }
        TestAndPresetType testAndPreset = TestDb.getTestByJavaConstantName(testAndPresetType);
        return Booga.getDeviceListService().filterDeviceList(testAndPreset, maxAmount, filterByDeviceName, sort, reversed, osfilters, osVersionFilter);
    }

    /**
     * Joins the non-empty versions with commas and no spaces, for example ["8.0", "", "9"] gives
     * "8.0,9". An empty list, or one with only empty entries, gives "".
     */
    @Override
    @JavascriptInterface
    public String getOsVersionList(String testAndPresetType) {
        logger.trace("getOsVersionList testAndPresetType:{} ", testAndPresetType);
        Log.d("Booga", "getOsVersionList testAndPresetType: " + testAndPresetType);
        TestAndPresetType testAndPreset = TestDb.getTestByJavaConstantName(testAndPresetType);
        List<String> osVersionList = Booga.getDeviceListService().getOsVersionList(testAndPreset);

        StringBuilder list = new StringBuilder();
        for( int i=0;i<osVersionList.size();i++) {
            String current = osVersionList.get(i);
            if (!current.isEmpty()) {
                if (list.length() > 0) {
                    list.append(",");
                }
                list.append(current);
            }
        }
        String osVersionListString = list.toString();
        Log.d("Booga", "osVersionList requested: " + osVersionListString);
        return osVersionListString;
    }

    /**
     * Picks the version used for this device's own score when the list contains it, and otherwise
     * the first entry. For example, with ["10", "9"] and a current version of "11" it returns
     * "10"; an empty list gives "".
     */
    @Override
    @JavascriptInterface
    public String getOsVersionDefault(String testAndPresetType) {
        TestAndPresetType testAndPreset = TestDb.getTestByJavaConstantName(testAndPresetType);
        List<String> osVersionList = Booga.getDeviceListService().getOsVersionList(testAndPreset);
        if (osVersionList.isEmpty()) {
            Log.d("Booga","getOsVersionDefault default not found.");
            return "";
        }
        String currentVersion = ScoreUtils.getOSVersionForScore();
        String defaultSelect = "";
        if (osVersionList.contains(currentVersion)) {
            defaultSelect = currentVersion;
        } else {
            defaultSelect = osVersionList.get(0);
        }
        Log.d("Booga","getOsVersionDefault default found: "+defaultSelect);
        return defaultSelect;
    }

    @Override
    @JavascriptInterface
    public String getMyDevice() {
        logger.trace("webview: call to JavaScriptBridgeImpl.getMyDevice {}", Booga.getDeviceListService().isDeviceListLoaded());
        return Booga.getDeviceListService().getMyDevice();
    }

    @Override
    @JavascriptInterface
    public void gotoMyDevice() {
        logger.trace("call to JavaScriptBridgeImpl.gotoMyDevice");
        webViewHandler.getMainActivity().setCurrentPage(2);
    }

    @Override
    @JavascriptInterface
    public void gotoDeviceList() {
        logger.trace("call to JavaScriptBridgeImpl.gotoDeviceList");
        webViewHandler.getMainActivity().setCurrentPage(3);
    }

    /**
     * Stores false for the key read by showWelcomeScreen; unlike setLanguage, the write happens on
     * the calling bridge thread.
     */
    @Override
    @JavascriptInterface
    public void hideWelcomeScreen() {
        logger.trace("call to JavaScriptBridgeImpl.hideWelcomeScreen");
        SharedPreferences preferences = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", 0);
        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("benchmark_settings_show_welcome_screen", false);
        editor.commit();
    }

    /**
     * When the link equals PCMARK_ANDROID_LAUNCH_URL and that package is installed, its launch
     * intent is started. Any other link, or that marker with the package missing, is opened with
     * ACTION_VIEW.
     */
    @Override
    @JavascriptInterface
    public void callLink(String link) {
        logger.trace("call to JavaScriptBridgeImpl.callLink");
        if (link.equals(PCMARK_ANDROID_LAUNCH_URL) && SystemUtils.appInstalled(getActivity(), PCMARK_ANDROID_PACKAGE_NAME)) {
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(PCMARK_ANDROID_PACKAGE_NAME);
            getActivity().startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            getActivity().startActivity(intent);
        }
    }

    /**
     * Reads fresh system info and returns the level and a state as JSON, with the checks in this
     * order: a level of 0 or below gives ERROR_NO_BATTERY_DATA, a connected power source gives
     * ERROR_PLUGGED_IN, a level below 80 gives ERROR_NOT_ENOUGH_BATTERY, and anything else gives
     * OK. For example, 75 unplugged gives ERROR_NOT_ENOUGH_BATTERY, and 85 plugged in gives
     * ERROR_PLUGGED_IN.
     */
    @Override
    @JavascriptInterface
    public String getBatteryInfo() {
        logger.trace("call to JavaScriptBridgeImpl.getBatteryInfo");

        SystemInfo systemInfo = getSystemInfoService().refresh();

        int batteryLevel = systemInfo.getBattery().getLevel();

        BatteryInfo batteryInfo = new BatteryInfo();
        BatteryState state;

        if (batteryLevel <= 0) {
            state = BatteryState.ERROR_NO_BATTERY_DATA;
        } else {
            if (batteryLevel < 0) {
                state = BatteryState.ERROR_NOT_ENOUGH_BATTERY;
            } else {
                if (systemInfo.getPowerSource().getType().isPlugged()) {
                    state = BatteryState.ERROR_PLUGGED_IN;
                } else {
                    if (batteryLevel < 80) {
                        state = BatteryState.ERROR_NOT_ENOUGH_BATTERY;
                    } else {
                        state = BatteryState.OK;
                    }
                }
            }
        }

        batteryInfo.setBatteryLevel(batteryLevel);
        batteryInfo.setBatteryState(state);

        return batteryInfo.toJson();
    }

    /**
     * Opens a chooser limited to apps that handle the message/rfc822 type.
     */
    @Override
    @JavascriptInterface
    public void sendEmail(String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{body});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Example Benchmark Android press request");

        getActivity().startActivity(Intent.createChooser(emailIntent, "Select email application."));
    }

    public int getIconId() {
        return iconId;
    }

    /**
     * Entry point for every model change, both from checkPromoAppState and from the listener; the
     * call goes through updateFence instead of reaching the handler directly.
     */
    public void onModelChange() {
        logger.info("[startup] call to onModelChange, about to update product state");
        updateFence.tryNow();
    }

    /**
     * A RuntimeException from the refresh is logged and ends the call, so the activity is not told
     * about a refresh that failed. On success the activity gets the current product state before
     * onDeviceListRefreshed.
     */
    public void updateDeviceList() {
        try {
            Booga.getDeviceListService().refreshDeviceList();
        }
        catch (final RuntimeException e) {
            logger.error("Failed to update devicelist", e);
            return;
        }
        final AbstractMainActivity mainActivity = webViewHandler.getMainActivity();
        if (mainActivity != null) {
            mainActivity.updateProductState(productStateService.getProductState());
            mainActivity.onDeviceListRefreshed();
        }
    }

    /**
     * Lifecycle of one page URL, in the order that setWebViewState enforces.
     */
    private enum WebViewState {
        NOT_READY, READY,
        INIT_CALLED, INITED,
        UPDATED
    }

    /**
     * Created on first use from the application context, so the first call needs an activity to be
     * present.
     */
    private SystemInfoService getSystemInfoService() {
        if (systemInfoService == null) {
            systemInfoService = new SystemInfoServiceImpl(getActivity().getApplicationContext());
        }
        return systemInfoService;
    }

    @Override
    public ProductVersionKey getProdutVersionKey(){return productStateService.getProductVersionKey();}

    /**
     * Receives the product state service's events. Each one that touches the UI is posted to the
     * UI thread, or skipped when there is no activity.
     */
    public class ProductStateListenerImpl implements ProductStateListener {

        /**
         * Notification.Builder.build needs API 16, hence the SDK check. The progress bar uses a
         * maximum of 100 against the percentage. Any exception, such as a missing activity, is
         * logged and no notification is shown.
         */
        @Override
        public void onUpdatingBenchmarkTestHook(Progress progress) {
            if (Build.VERSION.SDK_INT > 15) {
                try {
                    Notification not = new Notification.Builder(getActivity().getBaseContext())
                            .setContentTitle(webViewHandler.getDownloadInProgress(getProduct()))
                            .setProgress(100, progress.getPercentage(), false)
                            .setSmallIcon(getIconId())
                            .setContentText(webViewHandler.getDownloadProgressText(progress))
                            .setContentIntent(getNewPendingIntent()).build();
                    Booga.getNotificationManager().notify(NOTIFICATION_ID, not);
                } catch (Exception e) {
                    logger.error("onUpdatingBenchmarkTestHook", e);
                }
            }
        }

        /**
         * The refresh and the state push run on the UI thread. Exceptions are caught there,
         * because a throw inside the runnable would otherwise reach the main looper.
         */
        @Override
        public void onUpdateDeviceListHook() {
            {
                Activity act = getActivity();
                if (act != null) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                updateDeviceList();
                            } catch (Exception e) {
                                logger.error("JavaScriptBridgeImpl.this.updateDeviceList()", e);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Posts under the same NOTIFICATION_ID, so it replaces the progress notification; the API
         * check and the error handling match the progress hook.
         */
        @Override
        public void onUpdateCallbackCompletedHook() {
            if (Build.VERSION.SDK_INT > 15) {
                try {
                    Notification.Builder builder = new Notification.Builder(getActivity().getBaseContext())
                            .setContentTitle(webViewHandler.getDownloadCompleted(getProduct()))
                            .setSmallIcon(getIconId())
                            .setContentText(webViewHandler.getDownloadCompleted())
                            .setContentIntent(getNewPendingIntent());
                    Notification not = builder
                            .build();

                    Booga.getNotificationManager().notify(NOTIFICATION_ID, not);
                } catch (Exception e) {
                    logger.error("onUpdateCallbackCompletedHook", e);
                }
            }
        }

        /**
         * Posts the outer onModelChange to the UI thread, where updateFence calls the handler; the
         * event is dropped when there is no activity.
         */
        @Override
        public void onModelChange() {
            Activity act = getActivity();
            if (act != null) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JavaScriptBridgeImpl.this.onModelChange();

                        } catch (Exception e) {
                            logger.error("JavaScriptBridgeImpl.this.onModelChange()", e);
                        }
                    }
                });
            }
        }

        /**
         * Clearing FLAG_KEEP_SCREEN_ON lets the screen turn off again; window flags are changed on
         * the UI thread.
         */
        @Override
        public void forcePowersaveOnHook() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logger.info("forcing powersave on (clearing flag FLAG_KEEP_SCREEN_ON)");
                        try {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } catch (Exception e) {
                            logger.error("forcing powersave on (clearing flag FLAG_KEEP_SCREEN_ON)", e);
                        }
                    }
                });
            } else {
                logger.info("foiled forcing powersave on (clearing flag FLAG_KEEP_SCREEN_ON)");
            }
        }

        /**
         * Adding FLAG_KEEP_SCREEN_ON keeps the screen on while the activity's window is visible.
         */
        @Override
        public void forcePowersaveOffHook() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logger.info("forcing powersave off (adding flag FLAG_KEEP_SCREEN_ON)");
                        try {
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } catch (Exception e) {
                            logger.error("forcing powersave on (clearing flag FLAG_KEEP_SCREEN_ON)", e);
                        }
                    }
                });
            } else {
                logger.info("foiled forcing powersave off (adding flag FLAG_KEEP_SCREEN_ON)");
            }
        }
    }

}
