/*
 * Connects the test page's JavaScript to the hosting WebTestWorkload activity, so the context
 * passed in must be that activity. The page reports each measurement through addTestInformation. A
 * "finished" status stores the score on the activity through the UI thread, and any other status
 * turns the id into a localized progress step. The page also queries display timing and calls
 * testFinished when done, which hands completion to the activity on its UI thread.
 */
package com.nornetec.haka.webtest;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.webkit.JavascriptInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAppInterface {
    private final Logger log = LoggerFactory.getLogger(WebAppInterface.class);

    Context context;
    /**
     * Step index passed to the progress indicator. It starts at 0 and advances by one only for ids
     * that translate to a non-empty message, so unrecognized ids never use up a step.
     */
    private int progressStepNumber = 0;

    /** Instantiate the interface and set the context */
    public WebAppInterface(Context c) {
        context = c;
    }

    /**
     * Add a secondary score information to the collection of secondary scores for this run
     * @param id The name.
     * @param status The status
     * @param score The value of the score
     * @param type The type of the score
     */
    @JavascriptInterface
    public void addTestInformation(final String id, final String status, final double score, final String type){
        // Bridge methods run on a WebView background thread, so the score is stored through
        // runOnUiThread. status must be non-null or equals throws, and a repeated finished id
        // replaces the earlier score in the activity's map.
        final WebTestWorkload activity = (WebTestWorkload) context;
        if (status.equals("finished")) {
            log.info("Secondary result available: "+id+": "+score+" "+type);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.addScoreResult(id, type, score);
                }
            });
        } else {
            updateProgressBar(activity, id);
        }
    }

    /**
     * Example: the first recognized id shows its text as step 0 and leaves the counter at 1, while
     * "PcmaWebFrostypinWriteSearchTime", which has no mapping, changes nothing.
     */
    private void updateProgressBar(WebTestWorkload activity, String id) {
        String progress = translateMessage(activity, id);
        if (!progress.isEmpty()) {
            activity.updateProgressIndicator(activity.progress_indicator_layout, progress, progressStepNumber);
            progressStepNumber++;
        }
    }

    /**
     * Matches the reported id exactly and case-sensitively against a fixed set. Any other id
     * yields the empty string, which the caller treats as "no progress step".
     */
    private static String translateMessage(WebTestWorkload activity, String message) {
        Resources r = activity.getResources();
        if (message.equals("PcmaWebFrostypinRenderItemsTime"))
            return r.getString(R.string.PcmaWebJunglepinRenderItemsTime);
        else if (message.equals("PcmaWebFrostypinItemScrollFramerate"))
            return r.getString(R.string.PcmaWebJunglepinItemScrollFramerate);
        else if (message.equals("PcmaWebFrostypinOpenItemFramerate"))
            return r.getString(R.string.PcmaWebJunglepinOpenItemFramerate);
        else if (message.equals("PcmaWebFrostypinOpenSearchTime"))
            return r.getString(R.string.PcmaWebJunglepinOpenSearchTime);
        else if (message.equals("PcmaWebFrostypinAddAnimationFramerate"))
            return r.getString(R.string.PcmaWebJunglepinAddAnimationFramerate);
        else if (message.equals("DbgPcmaWebFrostyMartLoadItemsTime"))
            return r.getString(R.string.DbgPcmaWebAmazoniaLoadItemsTime);
        else if (message.equals("PcmaWebFrostyMartItemScrollFramerate"))
           return r.getString(R.string.PcmaWebAmazoniaItemScrollFramerate);
        else if (message.equals("PcmaWebFrostyMartItemAnimationFramerate"))
            return r.getString(R.string.PcmaWebAmazoniaItemAnimationFramerate);
        else if (message.equals("PcmaWebFrostyMartItemCarouselFramerate"))
            return r.getString(R.string.PcmaWebAmazoniaItemCarouselFramerate);
        else if (message.equals("DbgPcmaWebFrostyMartTabsTime"))
            return r.getString(R.string.DbgPcmaWebAmazoniaTabsTime);
        else if (message.equals("DbgPcmaWebFrostyMartAddToCartTime"))
            return r.getString(R.string.DbgPcmaWebAmazoniaAddToCartTime);
        return "";
    }

    /**
     * Posted to the UI thread so that the activity's completion handling runs there rather than on
     * the bridge thread.
     */
    private class WebTestFinished implements Runnable {
        WebTestWorkload webTestWorkload;
        public WebTestFinished(WebTestWorkload webTest) {
            this.webTestWorkload = webTest;
        }

        @Override
        public void run() {
            webTestWorkload.webTestFinished();
        }
    }

    /** Tells the page whether it may use window.requestAnimationFrame (API level 19 and up). */
    @JavascriptInterface
    public boolean allowRequestAnimFrame() {
        return (Build.VERSION.SDK_INT>=19);
    }

    /**
     * Returns the default display's reported refresh rate in frames per second. A reading of 0.0
     * becomes 60.0, while 59.9 passes unchanged.
     */
    @JavascriptInterface
    public double deviceScreenRefreshRate() {
        double fps = ((WebTestWorkload)context).getWindowManager().getDefaultDisplay().getRefreshRate();
        if (fps<5.0) fps = 60.0; // Fall back to 60 Hz for implausibly low reported rates
        return fps;
    }

    @JavascriptInterface
    public void testFinished() {
        WebTestWorkload activity = (WebTestWorkload) context;
        activity.runOnUiThread(new WebTestFinished(activity));
    }
}
