/*
 * Base activity for the main screen. It hosts pager tabs and overlay web views whose pages talk to
 * the Java side through the shared JavaScript bridge, and it switches between the pager and one
 * visible overlay with a crossfade. onCreate and onResume register this activity with the bridge
 * and the application and may start a background discovery task, which also reruns when the
 * network reconnects. Starting a benchmark shows a progress dialog whose show callback builds a
 * BenchmarkRunState, serialises it to XML and starts the run activity. onActivityResult reads the
 * returned error and result zip, stores the result and opens either the score overlay or an error
 * message.
 */
package com.nornetec.booga.application.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.license.model.LicenseInfo;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.util.BenchmarkRunStateBuilder;
import com.nornetec.arielle.util.ErrorUtil;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.application.BaseApplication;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.fragment.BaseWebViewFragment;
import com.nornetec.booga.application.jsbridge.JavaScriptBridge;
import com.nornetec.booga.application.jsbridge.impl.WebViewHandler;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.application.service.ResultService;
import com.nornetec.booga.application.service.impl.ResultServiceImpl;
import com.nornetec.booga.application.uicomponent.ScrollerPagerAdapter;
import com.nornetec.booga.application.uicomponent.SwipeControllingViewPager;
import com.nornetec.booga.network.AbstractNetworkStateListener;
import com.nornetec.booga.network.NetworkStateListener;
import com.nornetec.booga.network.NetworkStateReceiver;
import com.nornetec.booga.productstate.DlcInstallState;
import com.nornetec.booga.productstate.ProductState;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;
import com.nornetec.booga.util.MenuUtil;
import com.nornetec.booga.util.SystemUtils;
import com.nornetec.booga.util.VersionUtil;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.clientmodel.OverallState;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Implements WebViewHandler so bridge callbacks arrive here. Most callbacks wrap their work in
 * runOnUiThread, so they can be called from any thread; subclasses supply resources, texts, the
 * product and the run activity class.
 */
public abstract class AbstractMainActivity extends BaseWebViewFragmentActivity
    implements WebViewHandler {

  private static final Logger logger = LoggerFactory.getLogger(AbstractMainActivity.class);
  /**
   * Logs page console output under BaseWebViewFragment's logger name rather than this class's.
   */
  private static final Logger webLogger = LoggerFactory.getLogger(BaseWebViewFragment.class);

  /**
   * One entry per URL mapped to an overlay view. Several entries share a resource id when
   * addOverlay gets more than one URL. The lookups by URL and by resource id in
   * loadUrlToOverlayWebView, hideOverlayWebView and getViewForUrl all walk this list.
   */
  private List<ExtraWebView> extraWebViews = new ArrayList<>();
  /**
   * Kept in the same order as the pager tabs added by addPagerTab, so an entry's list index is
   * used as the page index for getWebView and for the webviewsReady array.
   */
  private List<TabExtraWebView> tabWebViews = new ArrayList<>();

  /**
   * Read once in onCreate and used for both halves of every crossfade.
   */
  private int shortAnimationDuration;
  private NetworkStateReceiver networkStateReceiver;

  /**
   * String resource id set by loadUrlToOverlayWebView and shown by showOverlayActionBar when the
   * menu is rebuilt.
   */
  private int actionBarTitle;
  private NetworkStateListener networkStateListener;
  /**
   * Weak reference to the most recently started discovery task. A cleared reference reads as no
   * task (null status), so a new discovery can start.
   */
  private volatile WeakReference<LegacyCleanupPlusDiscoveryTask> discoveryAsyncTask;
  /**
   * Set from the page through setHistoryKey. While it is non-null, the next back press hands it to
   * the bridge instead of navigating, and then clears it.
   */
  private String historyKey;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    logger.info("[startup] call to AbstractMainActivity.onCreate");
    super.onCreate(savedInstanceState);

    // Registers as the bridge's handler and as the application's current main activity before
    // anything else, so callbacks raised during startup reach this instance; onResume repeats the
    // registration.
    Booga.getJavaScriptBridge().setWebViewHandler(this);
    ((BaseApplication) getApplication()).setCurrentMainActivity(this);

    setLanguage();

    // The background part does nothing. The task only makes onPostExecute run on the main thread
    // once that thread is free (after onCreate returns), and there it passes the bridge's product
    // state to updateProductState.
    AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPostExecute(Void aVoid) {
        ProductState ps = Booga.getJavaScriptBridge().getProductStatePojo();
        updateProductState(ps);
        super.onPostExecute(aVoid);
      }

      @Override
      protected Void doInBackground(Void... params) {
        return null;
      }
    };
    downloadTask.execute();
    // May start discovery immediately; the listener below retries whenever the network connects,
    // and runDiscoveryIfRequired itself decides whether a run is needed.
    runDiscoveryIfRequired();
    this.networkStateListener = new AbstractNetworkStateListener() {

      @Override
      public void onNetworkConnected() {
        runDiscoveryIfRequired();
      }
    };
    // The listener is removed again in onDestroy.
    this.networkStateReceiver =
        new NetworkStateReceiver(this, this.networkStateListener);

    // Retrieve and cache the system's default "short" animation time.
    shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

    // Passing the same flags as the mask sets exactly these two bits, so the window turns the
    // screen on and dismisses a non-secure keyguard when shown.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
  }

  @Override
  public void onLanguageChange(String language) {
    logger.info("Changing ui language to {}", language);
    updateLanguage(language);
    invalidateOptionsMenu();
  }

  /**
   * The action bar is shown once the page reports that its main view has been updated.
   */
  public void onMainViewUpdateCompleted() {
    logger.info("webview: onMainViewUpdateCompleted");
    setActionBarVisibility(true);
  }

  /**
   * Pushes fresh data into each page after the device list changes. The loop bound is the pager's
   * child count, so only pages whose views are currently attached are updated.
   */
  public void onDeviceListRefreshed() {
    logger.info("[startup] call to AbstractMainActivity.onDeviceListRefreshed");
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < getViewPager().getChildCount(); i++) {
          WebView w = getWebView(i);
          Booga.getJavaScriptBridge().updateFandango(w);
        }
      }
    });
  }

  @Override
  public void setHistoryKey(String key) {
    logger.info("history: setHistoryKey {}", key);
    this.historyKey = key;
  }

  @Override
  public void setActionBarVisibility(final boolean show) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (show) {
          getActionBar().show();
        } else {
          getActionBar().hide();
        }
      }
    });
  }

  @Override
  protected ResultService getResultService() {
    return new ResultServiceImpl(getBaseContext(), getProduct());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    logger.info("onActivityResult, resultCode: {} requestCode: {}, data: {}", resultCode,
        requestCode, data);
    if (requestCode == BENCHMARK_RUN_REQUEST_CODE) {
      state.setBenchmarkStarted(false);
      SystemUtils.setDisplayDimPrevention(this, false);

      ErrorUtil.ErrorMessage errorMessage = null;
      boolean benchmarkCompleted;
      File resultZip;

      // Read error message (if any)
      if (data != null &&
          data.getStringExtra("com.nornetec.android.BenchmarkErrorMessage") != null) {
        errorMessage = JsonUtil.deserialize(
            data.getStringExtra("com.nornetec.android.BenchmarkErrorMessage"),
            ErrorUtil.ErrorMessage.class);
      }
      // Read benchmark result path (if any)
      String path = data == null ?
          null : data.getStringExtra("com.nornetec.android.BenchmarkResultZip");
      resultZip = path == null ? null : new File(path);

      logger.info("received result for correct code, result file in {}", resultZip);

      // Neither a result nor an error counts as a generic failure, so that case still ends in an
      // error message.
      if (resultZip == null && errorMessage == null) {
        errorMessage = new ErrorUtil.ErrorMessage("GENERIC_ERROR", "GENERIC_ERROR_DESC");
      }

      // A run counts as completed only without an error. For example, a zip plus an error still
      // stores the result through processBenchmarkResult(zip, false), which returns to the front
      // page, and the error is then shown with that navigateTo value.
      benchmarkCompleted = errorMessage == null;

      // Stays 0 when no zip came back, so the error message gets the default target.
      int navigateTo = 0;
      if (resultZip != null) {
        navigateTo = processBenchmarkResult(resultZip, benchmarkCompleted);
      }

      // Show the error message if there is one
      if (errorMessage != null) {
        showErrorMessage(errorMessage, navigateTo);
      }
    }
  }

  /**
   * Stores the result, possibly submits it, and decides what to show; the returned value is the
   * navigation target handed to showErrorMessage.
   */
  private int processBenchmarkResult(File resultFileLocation, boolean benchmarkCompleted) {
    logger.info("reading result file from {}", resultFileLocation);

    SharedPreferences settings = getSharedPreferences("USER_PREFERENCES_FILE", 0);
    boolean speedRun = settings.getBoolean("benchmark_settings_speed_run", false);

    LicenseInfo li = LicenseManagerFactory.getLicenseManager().getLicenseInfo();
    // Auto-submit needs both the license default and a normal run. For example, with speed run
    // enabled the value is false whatever the license allows.
    boolean mayAutoSubmit = li.isDefaultAutoSubmitAllowed() && !speedRun;

    logger.debug("allowed to submit = " + mayAutoSubmit + " for license " + li.toString());
    BenchmarkResultDbEntry benchdetails =
        resultService.submitAndStoreResult(resultFileLocation, mayAutoSubmit);

    int navigateTo = 0;
    // Only a stored entry from a completed run opens the score details; a null entry or an
    // unfinished run goes back to the front page.
    if (benchdetails != null && benchmarkCompleted) {
      // The chart on the my-device page is refreshed only if that page has already reported ready,
      // which is tracked through the view tag.
      if (this.isPageReady(getMyDevicePageNumber())) {
        // Updating the chart and boards on my device page
        Booga.getJavaScriptBridge().updateFandango(getWebView(getMyDevicePageNumber()));
      }
      showResultView(benchdetails);
      navigateTo = 0;
    } else {
      // Get back to front page after un-completed benchmark
      navigateTo = returnToFrontPage();
    }

    return navigateTo;
  }

  /**
   * Returns 1 when an overlay was open and has been hidden, and 0 otherwise. Any exception,
   * including the precondition inside hideOverlayWebView, is logged and also yields 0.
   */
  private int returnToFrontPage() {
    int navigateTo;
    try {
      if (isOverlayVisible()) {
        // CHECKSTYLE IGNORE MagicNumber
        navigateTo = 1;
        setActionBarVisibility(true);
        hideOverlayWebView();
      } else {
        navigateTo = 0;
      }
    } catch (Exception e) {
      logger.error("Problem opening front page", e);
      navigateTo = 0;
    }
    return navigateTo;
  }

  /**
   * Always returns page index 2.
   */
  private int getMyDevicePageNumber() {
    getProduct();
    return 2; // CHECKSTYLE IGNORE MagicNumber
  }

  /**
   * The tag is set to true by onWebViewReady. A missing view or a missing tag both mean not ready.
   */
  private boolean isPageReady(int pageId) {
    WebView w = getWebView(pageId);
    if (w == null) {
      return false;
    }

    Boolean initialized = (Boolean) w.getTag();
    return initialized != null ? initialized : false;
  }

  @Override
  public void gotoDeviceDetails(long resultDbId) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        loadUrlToOverlayWebViewFromAssets("view_devicedetails.html", "DEVICE DETAILS");
      }
    });
  }

  @Override
  public void gotoBenchmarks() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setCurrentPage(1);
      }
    });
  }

  /**
   * Shows a blocking progress dialog on the UI thread, builds the result data in the background,
   * and then opens the score overlay and dismisses the dialog.
   */
  private void showResultView(final BenchmarkResultDbEntry benchdetails) {
    runOnUiThread(new Runnable() {
      public void run() {
        final ProgressDialog pd = ProgressDialog.show(
            AbstractMainActivity.this,
            getTextPleaseWait(),
            getTextOpeningResult(),
            true);
        AsyncTask<Void, Void, Void> resultTask = new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            // TestDb is loaded first so it is in place when the chart data and details are built.
            TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
            Booga.getJavaScriptBridge()
                .setResultChartData(ResultCreator.createResult(benchdetails));
            // The bridge holds both the chart data and the details before onPostExecute loads or
            // refreshes the overlay page.
            Booga.getJavaScriptBridge()
                .setResultDetails(ResultCreator.createDetails(benchdetails));
            return null;
          }

          @Override
          protected void onPreExecute() {

          }

          @Override
          protected void onPostExecute(Void aVoid) {
            loadUrlToOverlayWebViewFromAssets("view_scoredetails.html", "SCORE DETAILS");
            pd.dismiss();
            super.onPostExecute(aVoid);
          }
        };
        resultTask.execute();
      }
    });
  }

  @Override
  public void showResultDetailsDialog(final long resultDbId) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        logger.trace("call to AbstractMainActivity.run resultId: {}", resultDbId);
        BenchmarkResultDbEntry result = getResultServiceJsonProxy()
            .findResult((int) resultDbId);
        showResultView(result);
      }
    });
  }

  /**
   * Resets the bridge's progress model, then passes the run state to the run activity as an XML
   * string extra.
   */
  private void runBenchmark(final BenchmarkRunState brs) {
    getJavaScriptBridge().getProgressModel().reset();
    Intent runIntent = new Intent(AbstractMainActivity.this, getRunActivityClass());
    Document bmruXml = Booga.getResultSerializer().serializeDocument(brs);
    String bmruXmlString = XmlUtil.documentToString(bmruXml);
    runIntent.putExtra("com.nornetec.android.BenchmarkRunXml", bmruXmlString);
    logger.info("running benchmark {}", brs.toString());
    logger.trace("running benchmark xml {}", bmruXmlString);
    // The request code is matched in onActivityResult.
    startActivityForResult(runIntent, BENCHMARK_RUN_REQUEST_CODE);
  }

  /**
   * Returns the version recorded in the product state for this test; it can be null, and
   * getBenchmarkRunState falls back to the application version.
   */
  private Version getTestVersion(TestAndPresetType test) {
    return Booga.getJavaScriptBridge()
        .getProductStatePojo()
        .getBenchmarkTestState(test)
        .getVersion();
  }

  /**
   * Builds the run description for one test family and preset. The test version falls back to the
   * application's short version when none is known, and the application and UI version info comes
   * from VersionUtil with the flavour appended. Settings for speed run (default false) and demo
   * (default true) come from the user preferences.
   */
  private BenchmarkRunState getBenchmarkRunState(BenchmarkTestFamily family, Preset preset) {
    logger.info("getBenchmarkRunState for {} and {}", family, preset);
    final ClasspathBenchmarkTestDefRepository testDefRepository =
        new ClasspathBenchmarkTestDefRepository(getClass());
    TestAndPresetType testAndPreset = TestDb.getTest(family, preset);
    Version testVersion = getTestVersion(testAndPreset);
    Version productVersion = testVersion == null ? getVersion() : testVersion;
    BenchmarkTestVersion btv = new BenchmarkTestVersion(testAndPreset, productVersion);
    BenchmarkRunState brs = new BenchmarkRunState(getProduct(), getVersion(),
        new BenchmarkTestInfoItem(btv, TestRunType.EXPLICIT));
    String versionName;
    // If VersionUtil fails, the application and UI version info is left unset instead of aborting
    // the run.
    try {
      VersionUtil vu = new VersionUtil(this);
      versionName = vu.getVersionName();
    } catch (Exception e) {
      versionName = null;
    }
    if (versionName != null) {
      // A non-empty flavour is appended after a space; for example, version name "1.0.5" with
      // flavour "x" becomes "1.0.5 x".
      if (!Booga.getVersionFlavor().equals("")) {
        versionName += " " + Booga.getVersionFlavor();
      }
      brs.getApplicationInfo().setInfo(
          new InfoItemImpl(InfoItemType.APPLICATION_VERSION, versionName));
      brs.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.UI_VERSION, versionName));
    }
    SharedPreferences settings = getSharedPreferences("USER_PREFERENCES_FILE", 0);
    boolean speedRun = settings
        .getBoolean("benchmark_settings_speed_run", false);
    boolean runDemo = settings
        .getBoolean("benchmark_settings_rundemo", true);
    final String workloadDataDirectory = getWorkloadDataDirectory();
    brs.setSetting(new ConcreteSetting(SettingType.SPEED_RUN, speedRun));
    brs.setSetting(new ConcreteSetting(SettingType.WRITE_BENCHMARK_RUN_XML_PATH,
        BenchmarkResultStorageUtil.getInternallySavedResultAbsolutePath(this)));
    // Order matters: the default workload sets are added first, then completed using the processor
    // count and the workload directory, and the UUIDs are added last.
    BenchmarkRunStateBuilder.addDefaultWorkloadSets(brs, testDefRepository, runDemo);
    BenchmarkRunStateBuilder.complementBenchmarkRunState(brs, testDefRepository, runDemo,
        Runtime.getRuntime().availableProcessors(), workloadDataDirectory);
    BenchmarkRunStateBuilder.addUuidsToBenchmarkRunState(brs);
    return brs;
  }

  /**
   * The tab entry and the adapter tab are appended in the same order, so list indexes and page
   * indexes stay aligned. TabExtraWebView uses resource id 0 because tab views are found by index.
   */
  protected void addPagerTab(int pagerTitle, int iconDrawableId,
      Class<? extends Fragment> fragmentClass, String url) {
    tabWebViews.add(new TabExtraWebView(pagerTitle, iconDrawableId, fragmentClass, url));
    ScrollerPagerAdapter adapter = getPagerAdapter();
    Fragment fragment = Fragment.instantiate(this, fragmentClass.getName());
    adapter.addTab(pagerTitle, iconDrawableId, fragment);
    logger.info("added pager tab title: {} tabCount: {}", pagerTitle, adapter.getCount());
  }

  /**
   * Uses the same raw resource prefix as loadUrlToOverlayWebViewFromAssets. Locale.ROOT keeps the
   * formatting independent of the device locale.
   */
  protected String urlToAssetRaw(String url) {
    return String.format(Locale.ROOT, "file:///android_res/raw/%s", url);
  }

  /**
   * Maps the given urls to the overlay web view with the given resource id and configures it.
   */
  protected void addOverlay(int overlayRootResource, String... urlPath) {
    for (String url : urlPath) {
      extraWebViews.add(new ExtraWebView(overlayRootResource, url));
    }
    WebView webView = (WebView) findViewById(overlayRootResource);
    // Page scripts reach the shared bridge under the name "bridge".
    webView.addJavascriptInterface(Booga.getJavaScriptBridge(), "bridge");
    WebSettings ws = webView.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setGeolocationEnabled(false);
    ws.setDatabaseEnabled(false);
    ws.setSupportMultipleWindows(false);
    ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
    ws.setLoadWithOverviewMode(true);
    ws.setUseWideViewPort(true);
    ws.setSupportZoom(false);
    ws.setBuiltInZoomControls(false);
    ws.setAllowFileAccess(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return BaseWebViewFragment.openOutsidePageInBrowser(view.getContext(), url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        logger.info("webview: call to AbstractMainActivity.onPageStarted");
        // Tells the bridge which URL started loading before the default handling runs.
        Booga.getJavaScriptBridge().onPageLoadStart(url);
        super.onPageStarted(view, url, favicon);
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) {
        // The level is chosen by substring on the whole lowercased line, which includes the source
        // id and the page URL. For example, a plain message from a page whose URL contains "error"
        // is logged as an error. Returning true marks the message as handled.
        String message = cm.message() + " - " + cm.sourceId() + ":"
            + cm.lineNumber() + " " + webView.getUrl();
        if (message.toLowerCase(Locale.ROOT).contains("error")) {
          webLogger.error(message);
        } else if (message.toLowerCase(Locale.ROOT).contains("warning")) {
          webLogger.warn(message);
        } else {
          webLogger.debug(message);
        }
        return true;
      }
    });

    // if only one url is mapped to this view, load it right away
    if (urlPath.length == 1) {
      webView.loadUrl(urlPath[0]);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    if (!isOverlayVisible()) {
      showNormalActionBar(menu);
    } else {
      showOverlayActionBar(menu);
    }
    return true;
  }

  /**
   * Resets tab titles by list index, then builds the list navigation from the action bar's tabs.
   * Each item shows the tab's text and uses the tab's tag as its icon. Selecting an item switches
   * the pager page, and the current pager page is preselected.
   */
  protected void showNormalActionBar(final Menu menu) {
    final ActionBar actionBar = this.getActionBar();

    for (TabExtraWebView tabWebView : tabWebViews) {
      int index = tabWebViews.indexOf(tabWebView);
      getPagerAdapter().setTabTitle(index, tabWebView.pagerTitle);
    }

    MenuUtil.updateActionBarLayout(this, actionBar, 0);
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setTitle(getApplicationName());
    MenuInflater menuInflater = new MenuInflater(this);
    menuInflater.inflate(getMainMenuLayout(), menu);
    final int tabCount = actionBar.getTabCount();
    List<Map<String, ?>> menuItems = new ArrayList<Map<String, ?>>();
    String menuTextId = "text";
    String menuIconId = "icon";
    String[] menuContent = new String[]{menuTextId, menuIconId};
    int[] menuItemResource = new int[]{
        getActionBarMenuTextId(), getActionBarMenuIconId()
    };
    // Loops over the action bar's tabs, not over tabWebViews, so the list mirrors whatever tabs
    // the action bar holds.
    for (int i = 0; i < tabCount; i++) {
      ActionBar.Tab t = actionBar.getTabAt(i);
      Map<String, ?> item = ImmutableMap.of(menuTextId, t.getText(), menuIconId, t.getTag());
      menuItems.add(item);
    }
    SimpleAdapter pageAdapter = new SimpleAdapter(
        this,
        menuItems,
        getMenuItemLayout(),
        menuContent,
        menuItemResource);

    int currentSelected = getViewPager().getCurrentItem();
    actionBar.setListNavigationCallbacks(pageAdapter, new ActionBar.OnNavigationListener() {
      @Override
      public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        logger.info("onNavigationItemSelected {}", itemPosition);
        setCurrentPage(itemPosition);
        return true;
      }
    });
    actionBar.setSelectedNavigationItem(currentSelected);
  }

  /**
   * Removes the list navigation and shows an up arrow, the logo and the title stored by
   * loadUrlToOverlayWebView. Navigation mode 0 is the standard mode.
   */
  protected void showOverlayActionBar(final Menu menu) {
    final ActionBar actionBar = this.getActionBar();
    actionBar.setIcon(getMenuLogoId());
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setListNavigationCallbacks(null, null);
    actionBar.setTitle(actionBarTitle);
    actionBar.setNavigationMode(0);
  }

  @Deprecated
  public WebView loadUrlToOverlayWebViewFromAssets(String overlayWebPath, String titleName) {
    int titleResourceId = getTextResourceFor(titleName);
    return loadUrlToOverlayWebViewFromAssets(overlayWebPath, titleResourceId);
  }

  public WebView loadUrlToOverlayWebViewFromAssets(String overlayWebPath, int titleId) {
    // Builds the same raw resource URL as urlToAssetRaw; the result must match a URL registered
    // through addOverlay.
    String url = "file:///android_res/raw/" + overlayWebPath;
    return loadUrlToOverlayWebView(url, titleId);
  }

  /**
   * Finds the first registered entry whose URL matches ignoring case; an unregistered URL fails
   * the null check. Only the views with that entry's resource id stay visible and all other
   * overlay views are set to GONE. A view already showing the URL only gets its data refreshed
   * instead of reloading.
   */
  public WebView loadUrlToOverlayWebView(String url, int titleId) {
    logger.info("displaying overlay url: {} title: {}", url, titleId);
    actionBarTitle = titleId;
    ExtraWebView wv = null;
    for (ExtraWebView webView : extraWebViews) {
      if (webView.url.equalsIgnoreCase(url)) {
        wv = webView;
        break;
      }
    }

    Preconditions.checkNotNull(wv);

    for (ExtraWebView webView : extraWebViews) {
      int visibility = (webView.resourceId == wv.resourceId ? View.VISIBLE : View.GONE);
      findViewById(webView.resourceId).setVisibility(visibility);
    }

    WebView w = (WebView) findViewById(wv.resourceId);
    if (!url.equalsIgnoreCase(w.getUrl())) {
      logger.info("loading url {}", url);
      w.loadUrl(url);
    } else {
      logger.info("refreshing data for url {}", url);
      Booga.getJavaScriptBridge().updateFandango(w);
    }

    // The overlay fades in over the pager, and paging is disabled so swipes cannot move the pages
    // behind the overlay.
    crossfade(getOverlayRoot(), getPagerComponent());
    getPagerComponent().setPagingEnabled(false);
    return w;
  }

  /**
   * Fades one view in from alpha 0 and the other out to GONE over the short animation time.
   * Clearing the listener on the fading-in view matters, because that view may still carry the
   * onAnimationEnd listener from an earlier fade-out, which would hide it again.
   */
  private void crossfade(final View fadeInView, final View fadeOutView) {
    fadeInView.setAlpha(0f);
    fadeInView.setVisibility(View.VISIBLE);

    // Animate the fadeInView to 100% opacity, and clear any animation
    // listener set on the view.
    fadeInView.animate()
        .alpha(1f)
        .setDuration(shortAnimationDuration)
        .setListener(null);

    // Animate the fadeOutView to 0% opacity. After the animation ends,
    // set its visibility to GONE as an optimization step (it won't
    // participate in layout passes, etc.)
    fadeOutView.animate()
        .alpha(0f)
        .setDuration(shortAnimationDuration)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            fadeOutView.setVisibility(View.GONE);
            // Rebuilds the menu once the fade finishes, so the action bar matches the new
            // visibility.
            invalidateOptionsMenu();
          }
        });
  }

  /**
   * Requires an open overlay, otherwise the precondition throws. A view shared by several URLs is
   * blanked so the next URL opened in it does not briefly show the old page. A view with a single
   * URL keeps its page, so reopening it only refreshes data.
   */
  public void hideOverlayWebView() {
    Preconditions.checkArgument(isOverlayVisible());
    logger.info("hiding overlay");
    ExtraWebView wv = getCurrentlyVisibleOverlay();
    if (!isUniqueExtraWebView(wv)) {
      WebView w = (WebView) findViewById(wv.resourceId);
      // API 18 and later clear the page by loading a blank page; older versions use clearView.
      if (Build.VERSION.SDK_INT >= 18) {
        w.loadUrl("about:blank");
      } else {
        w.clearView();
      }
    }
    crossfade(getPagerComponent(), getOverlayRoot());
    getPagerComponent().setPagingEnabled(true);
    invalidateOptionsMenu();
  }

  /**
   * Counts the entries that share this view's resource id; exactly one means the view belongs to a
   * single URL.
   */
  private boolean isUniqueExtraWebView(ExtraWebView wv) {
    int count = 0;
    for (ExtraWebView extraWebView : extraWebViews) {
      if (extraWebView.resourceId == wv.resourceId) {
        count++;
      }
    }
    return count == 1 ? true : false;
  }

  /**
   * Returns the first entry whose view is visible, or null if none is. For a shared view this is
   * the first URL registered for it, not necessarily the one loaded.
   */
  private ExtraWebView getCurrentlyVisibleOverlay() {
    ExtraWebView wv = null;
    for (ExtraWebView webView : extraWebViews) {
      if (((WebView) findViewById(webView.resourceId)).getVisibility() == View.VISIBLE) {
        wv = webView;
        break;
      }
    }
    return wv;
  }

  /**
   * Overlay state is read directly from the root view's visibility; no separate flag is kept.
   */
  public boolean isOverlayVisible() {
    View overlayComponent = getOverlayRoot();
    return (overlayComponent.getVisibility() == View.VISIBLE);
  }

  protected abstract CharSequence getTextPleaseWait();

  protected abstract CharSequence getTextOpeningResult();

  protected abstract int getTextResourceFor(String key);

  protected abstract View getOverlayRoot();

  public abstract SwipeControllingViewPager getPagerComponent();

  protected abstract int getApplicationName();

  protected abstract int getMainMenuLayout();

  protected abstract int getActionListResource();

  protected abstract int getMovingBenchmarksProgressText();

  protected abstract int getActionBarMenuIconId();

  protected abstract int getActionBarMenuTextId();

  /**
   * Default layout for the navigation list items; subclasses may override it.
   */
  protected int getMenuItemLayout() {
    return android.R.layout.simple_list_item_checked;
  }

  protected abstract String getDeviceListFileName();

  protected abstract Class<? extends Activity> getRunActivityClass();

  /**
   * Returns null unless a subclass overrides it.
   */
  public Version getIceStormVersion() {
    return null;
  }

  protected abstract Product getProduct();

  // when there is no sliding animations, return zero
  protected abstract int getEnterAnimationId();

  protected abstract int getExitAnimationId();

  protected abstract int getWaitForBenchmarkLaunchText();

  /**
   * Cleans up possible old files from device, calling into this from separate
   * thread.
   */
  protected abstract void cleanupOldFiles();

  /**
   * Get the version of the application. Major and minor versions are taken from
   * the manifest version name.
   */
  protected Version getVersion() {
    try {
      PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      Version fullVersion = new Version(pinfo.versionName);
      // Keeps only major and minor; for example, version name "2.5.1" gives version 2.5. A missing
      // package becomes an IllegalStateException.
      Version shortVersion = new Version(
          new int[]{fullVersion.getMajor(), fullVersion.getMinor()});
      return shortVersion;
    } catch (PackageManager.NameNotFoundException e) {
      logger.error("could not determine the application version", e);
      throw new IllegalStateException("could not determine installed application version", e);
    }
  }

  @Override
  protected void startBenchmarkActivity(BenchmarkTestFamily benchmarkTestFamily, Preset preset) {
    logger.debug("startBenchmarkActivity " + benchmarkTestFamily);
    setProgressDialog(new ProgressDialog(AbstractMainActivity.this));
    progressDialog.setCancelable(false);
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(getString(getWaitForBenchmarkLaunchText()));

    progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // checking if benchmark is already started prevents double start
        if (state.isBenchmarkStarted()) {
          return;
        }
        state.setBenchmarkStarted(true);
        logger.debug("startBenchmark");

        // Keeps the display from dimming during the run; onActivityResult turns this off.
        SystemUtils.setDisplayDimPrevention(AbstractMainActivity.this, true);

        BenchmarkRunState brs = getBenchmarkRunState(benchmarkTestFamily, preset);
        runBenchmark(brs);
      }
    });
    progressDialog.show();
  }

  @Override
  protected void onStart() {
    super.onStart();
    setTransitions();
  }

  /**
   * A transition is overridden only when both animation ids are non-zero; subclasses without
   * sliding animations return zero.
   */
  protected void setTransitions() {
    int enterId = getEnterAnimationId();
    int exitId = getExitAnimationId();

    if (enterId != 0 && exitId != 0) {
      overridePendingTransition(enterId, exitId);
    }
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    String message = "Uncaught exception from thread: " + thread.getName()
        + ". Exception:" + ex.getMessage();
    logger.error(message, ex);
  }

  public JavaScriptBridge getJavaScriptBridge() {
    return Booga.getJavaScriptBridge();
  }

  @Override
  public void onResume() {
    logger.info("[startup] call to AbstractMainActivity.onResume");
    super.onResume();
    Booga.getJavaScriptBridge().setWebViewHandler(this);
    ((BaseApplication) getApplication()).setCurrentMainActivity(this);
    runDiscoveryIfRequired();
    getPagerAdapter().notifyDataSetChanged();
    checkTestCompatibility();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        if (isOverlayVisible()) {
          hideOverlayWebView();
        } else {
          ViewPager pager = getViewPager();
          if (pager.getCurrentItem() != 0) {
            pager.setCurrentItem(0);
          }
        }
        return true;
      default:
        return handleMenuItemSelection(item, this);
    }
  }

  @Override
  protected boolean workloadsExist(BenchmarkTestFamily tests) {
    return true;
  }

  protected void checkTestCompatibility() {
  }

  @Override
  protected void onDestroy() {
    logger.trace("call to AbstractMainActivity.onDestroy");
    this.networkStateReceiver.removeListener(this.networkStateListener);
    super.onDestroy();
    cancelAlertDialog();
    cancelProgressDialog();
  }

  @Override
  public void onBackPressed() {
    logger.info("history: onBackPressed {}", this.historyKey == null ? "(not-set)" : historyKey);
    if (this.historyKey != null) {
      WebView twv = isOverlayVisible() ?
          (WebView) findViewById(getCurrentlyVisibleOverlay().resourceId) :
          getWebView(getPagerComponent().getCurrentItem());
      Booga.getJavaScriptBridge().activateHistoryKey(twv, this.historyKey);
      this.historyKey = null;
    } else if (isOverlayVisible()) {
      setActionBarVisibility(true);
      hideOverlayWebView();
    } else {
      setActionBarVisibility(true);
      ViewPager pager = getViewPager();
      if (pager.getCurrentItem() != 0) {
        pager.setCurrentItem(0);
      } else {
        finish();
      }
    }
  }

  /**
   * Returns true by default; subclasses may override it.
   */
  protected boolean isChopsDiscoveryEnabled() {
    return true;
  }

  /**
   * Returns null both when no task was ever started and when the weak reference has been cleared.
   */
  private synchronized Status getDiscoveryAsyncTaskStatus() {
    if (this.discoveryAsyncTask == null) {
      return null;
    }
    final LegacyCleanupPlusDiscoveryTask t = this.discoveryAsyncTask.get();
    return t == null ? null : t.getStatus();
  }

  /**
   * Reads the current Chops state from the bridge's product state.
   */
  private synchronized OverallState getChopsOverallState() {
    return getJavaScriptBridge()
        .getProductStatePojo()
        .getChopsStatus()
        .getChopsOverallState();
  }

  /**
   * A stored value of 0 means no discovery was ever recorded, and that counts as long ago.
   * Otherwise the stored time is compared to now, moved back by one day.
   */
  private synchronized boolean isLastDiscoveryLongTimeAgo() {
    // Same preferences file as the other reads here, since MODE_PRIVATE is 0. For example, a
    // stored time 30 hours ago is before now minus one day and gives true; 10 hours ago gives
    // false.
    SharedPreferences perfs = getSharedPreferences("USER_PREFERENCES_FILE", MODE_PRIVATE);
    boolean isLastDiscoveryLongTimeAgo = true; // Do discovery
    long epochMillisStored = perfs.getLong(
        "benchmark_setting_product_state_last_updated", 0);
    if (epochMillisStored != 0) {
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.DAY_OF_MONTH, -1);
      final Date aLongTimeBefore = calendar.getTime();
      isLastDiscoveryLongTimeAgo = new Date(epochMillisStored).before(aLongTimeBefore);
    }
    return isLastDiscoveryLongTimeAgo;
  }

  /**
   * Synchronized so that calls from onCreate, onResume and the network callback cannot interleave
   * and start two tasks together. Discovery runs only when no task is running and Chops is not
   * discovering, and then only if the last run is over a day old, discovery is not done, or no
   * benchmark has a usable install state. For example, a finished task, done discovery two hours
   * ago, and one benchmark installed give false.
   */
  private synchronized void runDiscoveryIfRequired() {
    boolean isLastDiscoveryLongTimeAgo;
    boolean isStopped;
    boolean isIdling;
    boolean allBenchmarksNotAvailable;

    final Status asyncTaskStatus = getDiscoveryAsyncTaskStatus();
    final OverallState chopsOverallState = getChopsOverallState();
    isStopped = asyncTaskStatus == Status.FINISHED || asyncTaskStatus == null;
    // Combined with isStopped below, this reduces to requiring that Chops is not currently
    // discovering.
    isIdling = !isStopped || chopsOverallState.isDiscovering();
    isLastDiscoveryLongTimeAgo = isLastDiscoveryLongTimeAgo();

    // Benchmarks may become "not available" again, then one more discovery try is needed
    allBenchmarksNotAvailable = true;
    // When discovery is not done, or the benchmark list is empty, the flag stays true.
    if (chopsOverallState.isDiscoveryDone()) {
      final List<DlcInstallState> benchmarkStates =
          getJavaScriptBridge().getProductStatePojo().getBenchmarks();
      for (final DlcInstallState dlcInstallState : benchmarkStates) {
        if (!dlcInstallState.getInstallState().equals(InstallState.NOT_AVAILABLE)
            && !dlcInstallState.getInstallState().equals(InstallState.NOT_DISCOVERED)) {
          allBenchmarksNotAvailable = false;
          break;
        }
      }
    }

    boolean doDiscovery;
    doDiscovery = ((isStopped && !isIdling) &&
        (isLastDiscoveryLongTimeAgo || !chopsOverallState.isDiscoveryDone()
            || allBenchmarksNotAvailable));
    logger.info("Do Chops Discovery: {}, based on: asyncTaskStatus: {}, chopsOverallState: {}, isLastDiscoveryLongTimeAgo: {}, allUnavailable: {}",
        doDiscovery,
        asyncTaskStatus,
        chopsOverallState,
        isLastDiscoveryLongTimeAgo,
        allBenchmarksNotAvailable);
    if (doDiscovery) {
      ProductState productState = getJavaScriptBridge().getProductStatePojo();
      List<DlcInstallState> benchmarks = productState.getBenchmarks();
      // A new task is started only when discovery is needed, and only the newest one is tracked
      // through the weak reference.
      LegacyCleanupPlusDiscoveryTask task = new LegacyCleanupPlusDiscoveryTask(this);
      this.discoveryAsyncTask = new WeakReference<LegacyCleanupPlusDiscoveryTask>(task);
      task.execute();
    }
  }

  /**
   * When no language is stored, picks one from the system language ("zh" gives "zh-hans", "ru"
   * gives "ru", anything else gives "en") and stores it synchronously with commit. A stored
   * language is left unchanged.
   */
  private void setLanguage() {
    SharedPreferences settings = getSharedPreferences("USER_PREFERENCES_FILE", 0);
    String locale = "";
    String lang = settings.getString("benchmark_settings_language", "");
    if (lang.equals("")) {
      String systemLocale = getResources().getConfiguration().locale.getLanguage();
      if (systemLocale.contains("zh")) {
        lang = "zh-hans";
      } else if (systemLocale.contains("ru")) {
        lang = "ru";
      } else {
        lang = "en";
      }
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("benchmark_settings_language", lang);
      editor.commit();
      locale = lang;
    }
    logger.debug("MAIN setLanguage lang: " + lang + " locale:" + locale);
  }

  private void updateLanguage(String lang) {
  }

  /**
   * Returns the "dlc" folder under the app's external files directory as a file URI string.
   */
  public String getWorkloadDataDirectory() {
    return new File(getExternalFilesDir(null), "dlc")
        .getAbsoluteFile()
        .toURI()
        .toString();
  }

  @Override
  public void onWebViewInitializeComplete(final String url) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        logger.info("onWebViewReady {}", url);
        WebView w = getViewForUrl(url);
        if (w != null) {
          Booga.getJavaScriptBridge().updateFandango(w);
        }
      }
    });
  }

  @Override
  public void onWebViewReady(final String url) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        logger.info("onWebViewReady {}", url);
        WebView w = getViewForUrl(url);
        if (w != null) {
          w.setTag(true);
          Booga.getJavaScriptBridge().initializeFromBackbone(w);
        }
      }
    });
  }

  @Override
  public void onWebViewUpdateCompleted(final String url) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        for (final TabExtraWebView tabWebView : tabWebViews) {
          if (tabWebView.url.equalsIgnoreCase(url)) {
            final boolean[] webviewsReady = state.getWebviewsReady();
            webviewsReady[tabWebViews.indexOf(tabWebView)] = true;
            state.setWebviewsReady(webviewsReady);
            checkIfAllWebviewsAreReady();
          }
        }
      }
    });
  }

  @Override
  public void requestPageReload() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        for (final TabExtraWebView tabWebView : tabWebViews) {
          WebView w = getWebView(tabWebViews.indexOf(tabWebView));
          if (w != null) {
            w.reload();
          }
        }

        for (final ExtraWebView extraWebView : extraWebViews) {
          WebView w = (WebView) findViewById(extraWebView.resourceId);
          w.reload();
        }
      }
    });
  }

  /**
   * Tab pages are searched before overlays, and the first case-insensitive match wins. No match is
   * logged and returns null, which the callers check.
   */
  private WebView getViewForUrl(String url) {
    for (final TabExtraWebView tabWebView : tabWebViews) {
      if (tabWebView.url.equalsIgnoreCase(url)) {
        WebView w = getWebView(tabWebViews.indexOf(tabWebView));
        return w;
      }
    }
    for (final ExtraWebView extraWebView : extraWebViews) {
      if (extraWebView.url.equalsIgnoreCase(url)) {
        return (WebView) findViewById(extraWebView.resourceId);
      }
    }
    logger.error("no such web view {}, unable to initialize", url);
    return null;
  }

  /**
   * Called with the bridge's product state after onCreate; it does nothing unless overridden.
   */
  public void updateProductState(ProductState ps) {
  }

  @Override
  public Activity getActivity() {
    return this;
  }

  @Override
  public AbstractMainActivity getMainActivity() {
    return this;
  }

  /**
   * Returns null unless a subclass overrides it.
   */
  public Bitmap getPictureFromScoreDetails() {
    return null;
  }

  /**
   * Pairs an overlay view's resource id with one URL shown in it.
   */
  public class ExtraWebView {

    /**
     * Resource id of the appropriate layout or view.
     */
    protected final int resourceId;

    protected final String url;

    public ExtraWebView(int overlayRootResource, String url) {
      resourceId = overlayRootResource;
      this.url = url;
    }
  }

  /**
   * Tab entries always carry resource id 0, since tab views are found by list index; the title is
   * reapplied in showNormalActionBar.
   */
  public class TabExtraWebView extends ExtraWebView {

    private final int pagerTitle;
    private final Class<? extends Fragment> fragmentClass;
    private final int iconResource;

    public TabExtraWebView(int pagerTitle, int iconResource,
        Class<? extends Fragment> fragmentClass, String url) {
      super(0, url);
      this.pagerTitle = pagerTitle;
      this.fragmentClass = fragmentClass;
      this.iconResource = iconResource;
    }
  }

  /**
   * Static nested class that holds the activity only through a weak reference, so a running task
   * does not keep the activity reachable.
   */
  private static class LegacyCleanupPlusDiscoveryTask extends AsyncTask<Void, Void, Boolean> {

    protected final WeakReference<AbstractMainActivity> mainActivity;

    private LegacyCleanupPlusDiscoveryTask(AbstractMainActivity mainActivity) {
      this.mainActivity = new WeakReference<AbstractMainActivity>(mainActivity);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        mainActivity.get().cleanupOldFiles();
        doLegacyDlcDirectoryRelocate();
        Booga.getJavaScriptBridge().updateProductState();
        saveDiscoveryTime();
      } catch (Exception e) {
        logger.error("FullDiscoverAsyncTask", e);
      }
      return true;
    }

    private void doLegacyDlcDirectoryRelocate() {
      // The legacy directory is moved to external storage only if it is present.
      if (Booga.isLegacyDirectoryPresent()) {
        Booga.moveLegacyDirectoryToExternal();
      }
    }

    protected void saveDiscoveryTime() {
      // Stores the current time in epoch milliseconds under the key isLastDiscoveryLongTimeAgo
      // reads.
      mainActivity.get().getSharedPreferences("USER_PREFERENCES_FILE", MODE_PRIVATE)
          .edit()
          .putLong("benchmark_setting_product_state_last_updated",
              new Date().getTime())
          .commit();
    }
  }
}
