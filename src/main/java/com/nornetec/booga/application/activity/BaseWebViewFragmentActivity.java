/*
 * Base activity that hosts a ViewPager of WebView-backed fragments and passes Java-side events
 * into their pages as JavaScript calls. onCreate installs itself as the default uncaught exception
 * handler, obtains and migrates the result service, then inflates the layout and builds the pager
 * with a fixed-duration scroller. A static state object holds flags shared by every instance, such
 * as benchmark-started, per-page WebView readiness, dialog visibility and the selected page. Work
 * that needs every WebView waits in runOnAllWebViewsReady until checkIfAllWebviewsAreReady drains
 * it on the UI thread. At most one alert dialog and one progress dialog are tracked; each is
 * replaced or dismissed across the lifecycle callbacks.
 */
package com.nornetec.booga.application.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.util.ErrorUtil;
import com.nornetec.booga.application.fragment.BaseWebViewFragment;
import com.nornetec.booga.application.service.ResultService;
import com.nornetec.booga.application.service.ResultServiceJsonProxy;
import com.nornetec.booga.application.uicomponent.FixedSpeedScroller;
import com.nornetec.booga.application.uicomponent.ScrollerPagerAdapter;
import com.nornetec.booga.util.MemoryUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseWebViewFragmentActivity extends FragmentActivity implements Thread.UncaughtExceptionHandler,
        MenuItemSelector {

    protected final static int BENCHMARK_RUN_REQUEST_CODE = 1000;

    public static final String SAVED_CURRENT_PAGE = "CURRENT_PAGE";
    public static final String SAVED_BENCHMARK_STARTED = "BENCHMARK_STARTED";

    /**
     * Static, so the flags outlive a single activity instance and are seen by every subclass; the
     * boolean[4] is the per-page WebView readiness array that onCreate resets and
     * areAllWebViewsReady reads.
     */
    public static final BaseActivityState state = new BaseActivityState(false, false, new boolean[4], false, true, false, false);

    private final static Logger logger = LoggerFactory.getLogger(BaseWebViewFragmentActivity.class);

    protected ResultService resultService;

    /**
     * Runnables postponed until all WebViews report ready; every access synchronizes on the list
     * itself, and onCreate replaces it with a fresh list.
     */
    public List<Runnable> runOnAllWebViewsReady;

    protected abstract int getMenuLogoId();

    protected abstract ResultService getResultService();

    protected abstract int getViewPagerId();

    protected abstract int getMainLayoutId();

    public abstract void gotoBenchmarks();

    public abstract void gotoDeviceDetails(long deviceId);

    public abstract void showResultDetailsDialog(long idResult);

    protected abstract void startBenchmarkActivity(BenchmarkTestFamily testFamily, Preset preset);

    protected abstract boolean workloadsExist(BenchmarkTestFamily testFamily);

    protected AlertDialog alertDialog;

    public ScrollerPagerAdapter getPagerAdapter(){
        return (ScrollerPagerAdapter) getViewPager().getAdapter();
    }

    ProgressDialog progressDialog;
    protected AtomicBoolean dataReady = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate()");
        logger.debug("device model: " + Build.MODEL.toLowerCase(Locale.ROOT));
        logger.debug(
                 "free memory (bytes)" + MemoryUtils.getFreeMemoryBytes(this) + ", total memory: " + MemoryUtils.getTotalMemoryBytes());
        logger.debug("total internal storage memory: " + MemoryUtils.getTotalInternalMemoryBytes());

        Thread.setDefaultUncaughtExceptionHandler(this);
        // Passing null instead of savedInstanceState means the FragmentActivity restores no saved
        // fragment state; only the benchmark-started flag is read back below.
        super.onCreate(null);

        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_BENCHMARK_STARTED)) {
            state.setBenchmarkStarted(savedInstanceState.getBoolean(SAVED_BENCHMARK_STARTED));
        }

        // Readiness is cleared on each creation because the WebViews are new and must report ready
        // again before queued work runs.
        Arrays.fill(state.getWebviewsReady(), false);
        runOnAllWebViewsReady = new ArrayList<Runnable>();

        resultService = getResultService();

        // Runs before setContentView, so the legacy data is migrated before any page is built.
        resultService.convertLegacyDatabases();

        setContentView(getMainLayoutId());
        createViewFragments(getViewPagerId());
    }

    public void createViewFragments(int viewPagerId) {
        ViewPager viewPager = (ViewPager) super.findViewById(viewPagerId);

        createPagerAdapter(viewPager);
        viewPager.setOffscreenPageLimit(getMaximumOffscreenPageCount());
        logger.debug("onCreate: Pager adapter " + getPagerAdapter() + "count:" + getPagerAdapter().getCount());

        // Replace the pager's private scroller to get a fixed page change duration
        try {
            // If the private field is absent or inaccessible, the catch logs the error and the
            // pager keeps its default scroller; page changes still work, only their duration is
            // not fixed.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            DecelerateInterpolator sInterpolator = new DecelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext(), sInterpolator);
            // Every page change animates over this same fixed duration, whatever the swipe
            // distance.
            scroller.setFixedDuration(400);
            mScroller.set(viewPager, scroller);
        } catch (Exception e) {
            logger.error("error initializing viewpager scroller", e);
        }
    }

    public ScrollerPagerAdapter createPagerAdapter(ViewPager viewPager) {
        return new ScrollerPagerAdapter(this, getSupportFragmentManager(),this.getActionBar());
    }

    private int getMaximumOffscreenPageCount() {
        return 3;
    }

    public ViewPager getViewPager(){
        return (ViewPager) super.findViewById(getViewPagerId());
    }

    protected WebView getWebView(int pageId) {
        ScrollerPagerAdapter pagerAdapter = getPagerAdapter();
        // The adapter's item at pageId must be a BaseWebViewFragment or this cast throws
        // ClassCastException.
        BaseWebViewFragment fragment = (BaseWebViewFragment) pagerAdapter.getItem(pageId);
        return fragment.getWebView();
    }

    public boolean areAllWebViewsReady() {
        // Readiness is checked only for as many indexes as the pager currently has child views, so
        // pages that were never attached are not counted.
        for (int i = 0; i < getViewPager().getChildCount(); i++) {
            if (!state.getWebviewsReady()[i]) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pairs with onCreate, which reads this flag back so onResume can skip its intent handling
        // while a benchmark is running.
        outState.putBoolean(SAVED_BENCHMARK_STARTED, state.isBenchmarkStarted());
    }

    /**
     * Called when a WebView reports ready; if every page is ready, it posts the queued work to the
     * UI thread.
     */
    public void checkIfAllWebviewsAreReady() {
        if (areAllWebViewsReady()) {
            logger.debug("all webviews are ready and updated");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Drains in batches: the list is copied and cleared under the lock, then the
                    // copy runs outside it, so a runnable can queue more work without deadlock,
                    // and the while loop runs anything added during the batch.
                    while(!runOnAllWebViewsReady.isEmpty()) {
                        final ArrayList<Runnable> runnables;
                        synchronized(runOnAllWebViewsReady) {
                            runnables = new ArrayList<Runnable>(runOnAllWebViewsReady);
                            runOnAllWebViewsReady.clear();
                        }
                        logger.debug("Running " + runnables.size() + " postponed runnables");
                        for (Runnable runnable : runnables) {
                            runnable.run();
                        }
                    }
                }
            });
        }
    }

    /**
     * Only previousPage is used: for previousPage 2 the page's WebView gets "fmMain.pageShow(2);".
     */
    public void notifyPageChanged(int selected, final int previousPage, int currentPage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = getWebView(previousPage);
                if (webView != null) {
                    // evaluateJavascript exists from KitKat on; older releases fall back to a
                    // javascript: URL, which runs the same call without a result callback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript("fmMain.pageShow(" + previousPage + ");", null);
                    } else {
                        webView.loadUrl("javascript:fmMain.pageShow(" + previousPage + ")");
                    }
                }
            }
        });
    }

    /**
     * The null check runs inside the posted task, so a missing WebView is ignored silently.
     */
    public void notifyWebViewOnProductModelChange(final WebView webView) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript("fmAdapter.onProductStateChanged();", null);
                    } else {
                        webView.loadUrl("javascript:" + "fmAdapter.onProductStateChanged();");
                    }
                }
            }
        });
    }

    public void onProductModelChange() {
        logger.info("BaseWebViewFragmentActivity onProductModelChange");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each notify call posts its own UI task, so the JavaScript calls run after this
                // loop finishes, one per pager child index.
                for (int i = 0; i < getViewPager().getChildCount(); i++) {
                    WebView webView = getWebView(i);
                    notifyWebViewOnProductModelChange(webView);
                }
            }
        });
    }

    /**
     * Dismisses any dialog already held before taking the new one, so only one tracked alert
     * dialog is visible at a time.
     */
    public void setAlertDialog(AlertDialog alertDialog) {
        cancelAlertDialog();
        this.alertDialog = alertDialog;
    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeJs(Object text) {
        // Backslashes are doubled first so the escapes added afterwards are not doubled again; for
        // example, a'b followed by a newline becomes a\'b\n. A null argument becomes the text
        // "null" through String.valueOf.
        return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public void showErrorMessage(final ErrorUtil.ErrorMessage errorMessage, final int currentPage) {
        // Deferred until every WebView is ready, so an error raised during start-up is shown once
        // the pages can run script.
        runOnAllWebviewsReady(new Runnable() {
            @Override
            public void run() {
                logger.debug("Showing error message on page " + currentPage);
                WebView chosenWebview = getWebView(currentPage);
                // Title and message are escaped because each is embedded in a single-quoted
                // JavaScript string; the last two arguments are passed as empty strings.
                String command = "fmAdapter.showErrorDialog('" + escapeJs(errorMessage.getTitle()) + "', '" + escapeJs(errorMessage.getMessage()) + "', '', '')";
                logger.debug("Showing error message: " + errorMessage.getTitle() + ", " + errorMessage.getMessage());
                if (chosenWebview != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        chosenWebview.evaluateJavascript(command, null);
                    } else {
                        chosenWebview.loadUrl("javascript:" + command, null);
                    }
                } else {
                    logger.error("webview = null, cannot update page");
                }
            }
        });
    }

    public void cancelAlertDialog() {
        if (alertDialog != null) {
            logger.debug("dismissAlertDialog");
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public void createAlertDialog(String title, String message) {
        // Goes through setAlertDialog, so an earlier dialog is dismissed before this one is
        // configured and shown.
        setAlertDialog(new AlertDialog.Builder(this).create());

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel() also dismisses the dialog, but the alertDialog field keeps its
                // reference until cancelAlertDialog or setAlertDialog clears it.
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    protected void createAlertDialogLeadingToApplicationExit(String title, String message) {
        // The dialog is already shown by createAlertDialog; its neutral button handler is then
        // replaced with one that does nothing.
        createAlertDialog(title, message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        // Same one-at-a-time rule as setAlertDialog, applied to the progress dialog.
        cancelProgressDialog();
        this.progressDialog = progressDialog;
    }

    public void cancelProgressDialog() {
        if (progressDialog != null) {
            logger.debug("dismissProgressDialog");
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItemSelection(item, this);
    }

    @Override
    public void onPause() {
        logger.debug("pause");
        super.onPause();

        cancelProgressDialog();

        // Saves the page held in the shared state, so the last selected page is written to
        // preferences each time the activity pauses.
        setSelectedPage(state.getSelectedPage());
    }

    public void setSelectedPage(int currentPage) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SAVED_CURRENT_PAGE, currentPage);
        // commit() writes synchronously and returns only when the write is done, so the page index
        // is stored before the activity continues pausing.
        editor.commit();
    }

    @Override
    protected void onStop() {
        // Both dialogs are dismissed before super.onStop so no dialog stays attached to a window
        // that is going away.
        cancelAlertDialog();
        cancelProgressDialog();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        logger.debug("onResume()");

        // Each resume marks the device list for reload and the views as stale, and clears the
        // dialog-visibility flags; refreshDeviceList clears the reload flag again.
        state.getDeviceListReloadRequired().set(true);
        state.getViewsUpToDate().set(false);
        state.setDeviceDetailsDialogVisible(false);
        state.setScoreDetailsDialogVisible(false);

        // While a benchmark is running, the launching intent is not examined.
        if(state.isBenchmarkStarted()){
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            logger.debug("intent: " + getIntent());
            intent.getExtras();
        }

    }

    public void startBenchmark(final BenchmarkTestFamily testFamily, final Preset preset) {
        logger.debug("startBenchmark");
        // Checks run in order: missing test data blocks the run outright; low memory only warns,
        // and the user may still start the run from that dialog.
        if (!workloadsExist(testFamily)) {
            showMissingWorkloadWarningDialog(testFamily, preset);
        } else if (MemoryUtils.sufficientTotalMemory()) {
            startBenchmarkActivity(testFamily, preset);
        } else {
            showMemoryWarningDialog(testFamily, preset);
        }
    }

    private void showMissingWorkloadWarningDialog(BenchmarkTestFamily testFamily, Preset preset) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseWebViewFragmentActivity.this);

        alertDialogBuilder.setTitle("Warning");
        alertDialogBuilder.setMessage("Test data is not installed. You cannot run the test.");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        setAlertDialog(alertDialogBuilder.create());

        alertDialog.show();
    }

    private void showMemoryWarningDialog(final BenchmarkTestFamily benchmarkTestFamily, final Preset preset) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseWebViewFragmentActivity.this);

        alertDialogBuilder.setTitle("Warning");
        alertDialogBuilder.setMessage("Your device may have insufficient memory to run the benchmark (1GB is recommended)");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Pressing OK on the memory warning starts the benchmark anyway, then closes the
                // dialog.
                startBenchmarkActivity(benchmarkTestFamily, preset);
                dialog.cancel();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        setAlertDialog(alertDialogBuilder.create());

        alertDialog.show();
    }

    public ResultServiceJsonProxy getResultServiceJsonProxy() {
        // Wraps the current resultService in a new proxy on each call; before onCreate has run,
        // the service it wraps is still null.
        return new ResultServiceJsonProxy(resultService);
    }

    protected void runOnAllWebviewsReady(Runnable runnable) {
        // When all pages are ready, the runnable runs at once on the calling thread, not
        // necessarily the UI thread; otherwise it waits for checkIfAllWebviewsAreReady.
        if (areAllWebViewsReady()) {
            logger.debug("runOnAllWebviewsReady: all ready, running immediately.");
            runnable.run();
        } else {
            logger.debug("runOnAllWebviewsReady: not ready, postponing.");
            synchronized(runOnAllWebViewsReady) {
                runOnAllWebViewsReady.add(runnable);
            }
        }
    }

    protected void refreshDeviceList(String source) {
        // Runs at most once after each resume: the flag set in onResume is cleared here, and later
        // calls only log that they were skipped.
        if (state.getDeviceListReloadRequired().get()) {
            logger.debug("refreshDeviceList");
            state.getDeviceListReloadRequired().set(false);
        } else {
            logger.debug("refreshDeviceList not required, skipped");
        }
    }

    public void setCurrentPage(final int page) {
        logger.info("setting current page to " + page);
        // The shared state is updated at once, while the pager change is posted to the UI thread,
        // so onPause saves the new page even if the scroll has not happened yet.
        state.setSelectedPage(page);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getViewPager().setCurrentItem(page);
            }
        });
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        // Set before super and before the menu is rebuilt, so the adapter has the flag in place
        // when the configuration change reaches it.
        ScrollerPagerAdapter.setIgnoreTabChange();
        logger.info("call to BaseWebViewFragmentActivity.onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        invalidateOptionsMenu();
    }

}
