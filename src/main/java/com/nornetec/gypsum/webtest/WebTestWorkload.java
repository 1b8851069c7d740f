/*
 * Runs the web benchmark by hosting a WebView that loads a local HTML page and exposes
 * WebAppInterface to it under the name "Android". onCreate builds the layout, the WebView and a
 * progress indicator, and it times how long the WebView takes to be shown. startRunningWorkload
 * loads the page. The page then reports results, which arrive through addScoreResult into a shared
 * map, and signals the end through webTestFinished. buildWorkloadResult reads the map and the
 * timestamps back into a WorkloadResult. A speed run skips the page entirely and returns fixed
 * values instead.
 */
package com.nornetec.gypsum.webtest;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.gypsum.R;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("setJavaScriptEnabled")
public class WebTestWorkload extends BaseWorkloadActivity {
  WebView webView = null;
  RelativeLayout relativeLayout;
  WebAppInterface webInterface = null;
  private final Logger log = LoggerFactory.getLogger(WebTestWorkload.class);
  /**
   * Results reported by the page, keyed by test name, filled on the UI thread and read by
   * buildWorkloadResult.
   */
  private HashMap<String, Double> results = new HashMap<String, Double>();
  protected RelativeLayout progress_indicator_layout;
  /**
   * Step total passed to the progress indicator when it is initialised.
   */
  private final int workload_steps_number = 5;
  /**
   * Nanosecond timestamps from System.nanoTime. A value of -1 means the time has not been taken
   * yet, which buildWorkloadResult treats as a missing result.
   */
  long webViewCreationTime = -1;
  long webViewReadyTime = -1;

  @SuppressLint("setJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle saveInstanceState)
  {
    log.debug("onCreate");
    setContentView(R.layout.activity_web_test);
    log.debug("setContentView");
    // Start of the WebView initialisation interval, taken before the layout listener and the
    // WebView are created.
    webViewCreationTime = System.nanoTime();
    relativeLayout = (RelativeLayout)this.findViewById(R.id.relative_layout);
    RelativeLayout.LayoutParams webViewParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);
    // Takes the ready timestamp on the first layout pass in which the WebView is shown, then
    // unregisters itself so that later passes cannot move it.
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (webViewReadyTime < 0 && webView.isShown()) {
          webViewReadyTime = System.nanoTime();
          relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      }
    };
    relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    webView = new WebView(this);
    webView.setClickable(false);
    webView.setActivated(false);
    webView.setEnabled(false);
    webView.setLongClickable(false);

    // LAYER_TYPE_NONE means the WebView is drawn without an offscreen layer.
    webView.setLayerType(View.LAYER_TYPE_NONE, null);

    webView.setLayoutParams(webViewParameters);

    WebSettings webSettings = webView.getSettings();

    // JavaScript must be enabled for the page to run at all and to reach the "Android" interface
    // added below.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setAllowFileAccessFromFileURLs(true);
    webSettings.setAllowUniversalAccessFromFileURLs(true);
    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);

    webView.setWebChromeClient(new WebChromeClient());
    webInterface = new WebAppInterface(this);
    // The page calls WebAppInterface through the global name "Android", so renaming it here cuts
    // every call from the page.
    webView.addJavascriptInterface(webInterface, "Android");
    relativeLayout.addView(webView);

    // The indicator is inflated without a parent, so the RelativeLayout params set below are the
    // ones that apply when it is added.
    progress_indicator_layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.subtest_progress_indicator, null, false);

    RelativeLayout.LayoutParams indicatorLayoutParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The value -1 is RelativeLayout.TRUE, which places the indicator at the bottom centre with
    // 10-pixel margins on every side.
    indicatorLayoutParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
    indicatorLayoutParameters.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
    indicatorLayoutParameters.setMargins(10,10,10,10);
    progress_indicator_layout.setLayoutParams(indicatorLayoutParameters);
    // Lets children of the layout draw outside their own bounds.
    relativeLayout.setClipChildren(false);

    relativeLayout.addView(progress_indicator_layout);
    // The title reads as the progress title, a colon, and the web workload name.
    initializeProgressIndicator(progress_indicator_layout, getResources().getString(R.string.progress_title) + ": " + getResources().getString(R.string.workload_name_web), workload_steps_number);

    log.debug("Display frame rate is: " + getWindowManager().getDefaultDisplay().getRefreshRate());

    // super.onCreate runs last, so whatever the base class does in its own onCreate finds the
    // views and the progress indicator already in place.
    super.onCreate(saveInstanceState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.main, menu);
    // Returning false keeps the options menu from being shown, even though it was inflated.
    return false;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    log.debug("onPause");
    // Keeps the WebView's pause and resume in step with the activity; the null check covers the
    // time after onDestroy has released it.
    if (webView != null) {
      webView.onPause();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    log.debug("onResume");
    if (webView != null) {
      webView.onResume();
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
    setTransitions();
    log.debug("onStart");
  }

  @Override
  public void onDestroy()
  {
    try
    {
      // Loading about:blank and removing the views happen before destroy() and before the field is
      // cleared. Any exception is logged and swallowed, so it never leaves onDestroy.
      super.onDestroy();
      if (webView != null)
      {
        webView.loadUrl("about:blank");
        relativeLayout.removeAllViews();
        webView.destroy();
        webView = null;
      }

    } catch (Exception e)
    {
      log.error("Caught exception in WebTestWorkload.onDestroy:");
      log.error(e.getMessage());
    }

  }

  @Override
  public void startRunningWorkload() {
    // With the speed-run setting, the page is never loaded and the workload ends at once;
    // buildWorkloadResult then returns fixed values.
    final boolean speedRun = getBooleanSettingOrDefault(SettingType.SPEED_RUN, false);
    if (speedRun) {
      workloadFinished();
    } else {
      // Resets the indicator to an empty label at step 0 before the page starts reporting.
      updateProgressIndicator(progress_indicator_layout, "", 0);
      log.info("WebTest running.");
      // The load is posted to the UI thread, where WebView calls are made.
      runOnUiThread(new LoadWebPage(webView, getAssetFilePath("www_jp/index.html")));
    }
  }

  /**
   * Reached from WebAppInterface.testFinished on the UI thread once the page reports it is done.
   */
  protected void webTestFinished()
  {
    workloadFinished();
  }

  @Override
  public WorkloadResult buildWorkloadResult ()
  {
    final WorkloadResult result;

    final boolean speedRun = getBooleanSettingOrDefault(SettingType.SPEED_RUN, false);
    if (speedRun) {
      result = createBogusResult();
    } else {
      try
      {
        // Every lookup below throws MissingResultException if its name was never reported, and so
        // does an unset timestamp. A single gap therefore makes the method return null rather than
        // a partial result.
        result = new WorkloadResult(0, Status.OK);
        double renderItemsTime = lookupValue("PcmaWebFrostypinRenderItemsTime");
        double itemScrollFramerate = lookupValue("PcmaWebFrostypinItemScrollFramerate");
        double openItemFramerate = lookupValue("PcmaWebFrostypinOpenItemFramerate");
        double openSearchTime = lookupValue("PcmaWebFrostypinOpenSearchTime");
        double writeSearchTime = lookupValue("PcmaWebFrostypinWriteSearchTime");
        double addAnimationFramerate = lookupValue("PcmaWebFrostypinAddAnimationFramerate");
        double addItemTime = lookupValue("PcmaWebFrostypinAddItemTime");

        ImmutableSet.Builder<WorkloadResultItem> builder = ImmutableSet.builder();
        // The four timings become typed result items, while the three framerates go in as custom
        // items in "fps" under Dbg-prefixed names.
        builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_WRITE_SEARCH_TIME, writeSearchTime));
        builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_RENDER_ITEMS_TIME, renderItemsTime));
        builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_OPEN_SEARCH_TIME, openSearchTime));
        builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_ADD_ITEM_TIME, addItemTime));
        builder.add(new CustomWorkloadResultItem("DbgPcmaWebFrostypinItemScrollFramerate", "fps", Double.valueOf(itemScrollFramerate)));
        builder.add(new CustomWorkloadResultItem("DbgPcmaWebFrostypinAddAnimationFramerate", "fps", Double.valueOf(addAnimationFramerate)));
        builder.add(new CustomWorkloadResultItem("DbgPcmaWebFrostypinOpenItemFramerate", "fps", Double.valueOf(openItemFramerate)));
        if (webViewCreationTime < 0 || webViewReadyTime < 0) {
          throw new MissingResultException("PcmaWebViewInitializationTime");
        }
        // Converts nanoseconds to milliseconds; for example, a ready time 350,000,000 ns after
        // creation gives 350.0 ms.
        double viewInitTime = (webViewReadyTime - webViewCreationTime) / 1000000.0;
        builder.add(new CustomWorkloadResultItem("DbgPcmaWebViewInitializationTime", "ms", Double.valueOf(viewInitTime)));
        // Guava's ImmutableSet keeps insertion order, so the list follows the order of the add
        // calls above.
        result.setSecondaryResultItems(builder.build().asList());
      } catch (MissingResultException e) {
        log.error("Missing result: " + e.toString());
        return null;
      }
    }
    return result;
  }

  /**
   * Fixed values used for speed runs, written as halves. Each framerate is 50.0 / 2 = 25.0, the
   * write-search time is 90.0 / 2 = 45.0, and the other three timings are 210.0 / 2 = 105.0, the
   * same value as the 105.0f custom item.
   */
  private static WorkloadResult createBogusResult () {
    WorkloadResult result = new WorkloadResult(0, Status.OK);

    ImmutableSet.Builder<WorkloadResultItem> builder = ImmutableSet.builder();

    builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_ITEM_SCROLL_FRAMERATE ,50.0 / 2));
    builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_ADD_ANIMATION_FRAMERATE, 50.0 / 2));
    builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_OPEN_ITEM_FRAMERATE,  50.0 / 2));
    builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_WRITE_SEARCH_TIME, 90.0 / 2));

    builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYMART_ITEM_SCROLL_FRAMERATE, 50.0 / 2));
    builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYMART_ITEM_CAROUSEL_FRAMERATE, 50.0 / 2));
    builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYMART_ITEM_ANIMATION_FRAMERATE, 50.0 / 2));
    builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_RENDER_ITEMS_TIME, 210.0 / 2));
    builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_OPEN_SEARCH_TIME, 210.0 / 2));
    builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WEB_FROSTYPIN_ADD_ITEM_TIME, 210.0 / 2));
    builder.add(new CustomWorkloadResultItem("PcmaWebFrostyMartAddToCartTime", "ms", Float.valueOf(105.0f)));
    result.setSecondaryResultItems(builder.build().asList());

    return result;
  }

  /**
   * Stores a value by the name the page reported; a repeated name overwrites the earlier value.
   */
  protected void addScoreResult(String fileName, String resultType, double result) {
    results.put(fileName, result);
  }

  /**
   * Unboxes the stored Double; a name that was never reported becomes a MissingResultException
   * carrying that name.
   */
  private double lookupValue(String resultName) throws MissingResultException {
    if (results.containsKey(resultName)) {
      return results.get(resultName);
    } else {
      throw new MissingResultException(resultName);
    }
  }

  /**
   * The message is the name of the missing result, which buildWorkloadResult logs before returning
   * null.
   */
  private class MissingResultException extends Exception {
    public MissingResultException(String missingResult)
    {
      super(missingResult);
    }
  }

  /**
   * Applies the fade-in and fade-out transition animations; it is called from onStart.
   */
  protected void setTransitions () {
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

  /**
   * Holds the WebView and URL captured when the runnable is built, so it loads into that instance
   * even if the field is reassigned later.
   */
  private class LoadWebPage implements Runnable {
    WebView mWebView;
    String mUrl;

    public LoadWebPage(WebView webView, String url) {
      mWebView = webView;
      mUrl = url;
    }

    @Override
    public void run()
    {
      mWebView.loadUrl(mUrl);
    }
  }
}
