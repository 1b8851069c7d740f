/*
 * Bridges the page's JavaScript to the hosting WebTestWorkload, which the constructor's context
 * must be, since every call that reaches the activity casts it. A report whose status is
 * "finished" is handed to addScoreResult on the UI thread. Any other status is treated as a
 * progress step: it is translated to a localized label and shown with a running step count.
 * testFinished hands completion back the same way, and the last two methods answer page queries
 * about the API level and the display refresh rate.
 */
package com.nornetec.gypsum.webtest;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Display;
import android.webkit.JavascriptInterface;

import com.nornetec.gypsum.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAppInterface
{
  private final Logger log = LoggerFactory.getLogger(WebAppInterface.class);

  Context context;
  /**
   * Counts the progress steps shown so far, starting at 0.
   */
  private int progressStepNumber = 0;
  public WebAppInterface(Context c)
  {
    this.context = c;
  }

  @JavascriptInterface
  public void addTestInformation(String testName, String status, final double result, final String resultType)
  {
    final WebTestWorkload activity = (WebTestWorkload) context;
    // Any status other than exactly "finished", including one in another letter case, takes the
    // progress path; a null status throws a NullPointerException here.
    if (status.equals("finished")) {
      log.info("Secondary result available: " + testName + ": " + result + " " + resultType);

      final String name = testName;
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          activity.addScoreResult(name, resultType, result);
        }
      });
    } else {
      updateProgressBar(activity, testName);
    }
  }

  private void updateProgressBar(WebTestWorkload activity, String message) {
    String step_name = translateMessage(activity, message);
    // An empty label means the name is not one of the listed steps, so nothing is shown and the
    // counter does not advance.
    if (!step_name.isEmpty()) {
      activity.updateProgressIndicator(activity.progress_indicator_layout, step_name, progressStepNumber);
      progressStepNumber++;
    }
  }

  /**
   * Matches the name exactly and case-sensitively against a fixed list and returns the
   * corresponding string resource, or an empty string for any name not listed.
   */
  private static String translateMessage(WebTestWorkload activity, String message) {
    String step_name = "";
    Resources r = activity.getResources();
    if (message.equals("PcmaWebFrostypinRenderItemsTime")) {
      step_name = r.getString(R.string.PcmaWebJunglepinRenderItemsTime);
    } else if (message.equals("PcmaWebFrostypinItemScrollFramerate")) {
      step_name = r.getString(R.string.PcmaWebJunglepinItemScrollFramerate);
    } else if (message.equals("PcmaWebFrostypinOpenItemFramerate")) {
      step_name = r.getString(R.string.PcmaWebJunglepinOpenItemFramerate);
    } else if (message.equals("PcmaWebFrostypinOpenSearchTime")) {
      step_name = r.getString(R.string.PcmaWebJunglepinOpenSearchTime);
    } else if (message.equals("PcmaWebFrostypinAddAnimationFramerate")) {
      step_name = r.getString(R.string.PcmaWebJunglepinAddAnimationFramerate);
    } else if (message.equals("DbgPcmaWebFrostyMartLoadItemsTime")) {
      step_name = r.getString(R.string.DbgPcmaWebAmazoniaLoadItemsTime);
    } else if (message.equals("PcmaWebFrostyMartItemScrollFramerate")){
      step_name = r.getString(R.string.PcmaWebAmazoniaItemScrollFramerate);
    } else if (message.equals("PcmaWebFrostyMartItemAnimationFramerate")){
      step_name = r.getString(R.string.PcmaWebAmazoniaItemAnimationFramerate);
    } else if (message.equals("PcmaWebFrostyMartItemCarouselFramerate")){
      step_name = r.getString(R.string.PcmaWebAmazoniaItemCarouselFramerate);
    } else if (message.equals("DbgPcmaWebFrostyMartTabsTime")) {
      step_name = r.getString(R.string.DbgPcmaWebAmazoniaTabsTime);
    } else if (message.equals("DbgPcmaWebFrostyMartAddToCartTime")) {
      step_name = r.getString(R.string.DbgPcmaWebAmazoniaAddToCartTime);
    }
    return step_name;
  }

  @JavascriptInterface
  public void testFinished()
  {
    WebTestWorkload c = (WebTestWorkload) context;
    c.runOnUiThread(new WebTestFinished(c));
  }

  private class WebTestFinished implements Runnable {
    WebTestWorkload c;

    public WebTestFinished(WebTestWorkload context) {
      c = context;
    }

    @Override
    public void run()
    {
      c.webTestFinished();
    }
  }

  @JavascriptInterface
  public boolean allowRequestAnimFrame() {
    // Answers true only from API level 19 upward.
    if (Build.VERSION.SDK_INT >= 19) {
      return true;
    } else {
      return false;
    }
  }

  @JavascriptInterface
  public double deviceScreenRefreshRate() {
    WebTestWorkload context = (WebTestWorkload) this.context;
    Display display = context.getWindowManager().getDefaultDisplay();
    double displayRefreshRate = display.getRefreshRate();
    // For example, a display reporting 0.0 makes this return 60.0, while one reporting 59.94 is
    // returned unchanged.
    if (displayRefreshRate < 5) {
      displayRefreshRate = 60.0;  //Default value, for devices reporting an implausibly low rate
    }
    return displayRefreshRate;
  }
}
