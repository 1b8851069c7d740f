/*
 * Supplies the main screen on top of AbstractMainActivity. It registers overlay web views and four
 * pager tabs, each backed by a bundled HTML asset, and answers the base class's hooks with layout,
 * string, menu and product ids. Before the base onCreate runs, it makes sure the application is
 * fully initialized and sets up the action bar. It probes H.264 playback with a sample clip and,
 * on failure, flags each DLC install state with a known problem. It marks one benchmark family as
 * recommended and enables analytics and crash reporting when the license allows online tracking.
 */
package com.nornetec.gypsum.activity;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.booga.application.uicomponent.SwipeControllingViewPager;
import com.nornetec.booga.productstate.BenchmarkTestState;
import com.nornetec.booga.productstate.DlcInstallState;
import com.nornetec.booga.productstate.KnownProblem;
import com.nornetec.booga.productstate.ProductState;
import com.nornetec.chops.progress.Progress;
import com.nornetec.gypsum.GypsumApplication;
import com.nornetec.gypsum.fragment.BenchmarksFragment;
import com.nornetec.gypsum.fragment.DeviceListFragment;
import com.nornetec.gypsum.fragment.HomeFragment;
import com.nornetec.gypsum.fragment.MyDeviceFragment;
import com.nornetec.pcmark.android.benchmark.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import org.slf4j.LoggerFactory;

public class WebViewMainActivity extends AbstractMainActivity{

    private final static org.slf4j.Logger logger = LoggerFactory.getLogger(WebViewMainActivity.class);
    /**
     * Assigned in onCreate and read in onStart, which the lifecycle calls after onCreate, so it is
     * set by the time onStart uses it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public SwipeControllingViewPager getPagerComponent() {
        return (SwipeControllingViewPager) findViewById(R.id.pager);
    }

    @Override
    protected int getViewPagerId() {
        return R.id.pager;
    }

    @Override
    public View getOverlayRoot() {
        return findViewById(R.id.overlayRoot);
    }

    @Override
    protected void checkTestCompatibility() {
        // When the probe fails, every DLC install state in the JavaScript bridge's product state
        // gets the missing-H.264 problem; otherwise the states are left untouched.
        if(missingH264Codec()) {
            for (DlcInstallState dlcInstallState : Booga.getJavaScriptBridge().getProductStatePojo().getDlcInstallStates()) {
                dlcInstallState.addKnownProblem(KnownProblem.VIDEO_ENCODER_MISSING_H264);
            }
        }
    }

    // Check if h.264 codec is missing by trying to play a sample clip
    private boolean missingH264Codec() {
        // Any non-zero probe result counts as a missing codec. Failing to open the asset also
        // returns true, so an unreadable clip is reported the same way as a real codec gap.
        try {
            AssetFileDescriptor afd = this.getAssets().openFd("polarbear_all_debug_1s.mp4");
            try {
                int testResult = testMediaPlayerCodec(afd);
                return testResult == 0 ? false : true;
            } finally {
                // Closing in finally releases the descriptor whether the probe returns or throws.
                afd.close();
            }
        } catch (IOException ioException) {
            logger.error("checking for compatibility failed", ioException);
            return true;
        }
    }

    /**
     * Returns 0 when the player prepared the clip and reported a non-zero width and height.
     * Returns 1 when it prepared but either dimension is zero. Returns 2 when setDataSource or
     * prepare threw an IOException.
     */
    private int testMediaPlayerCodec(AssetFileDescriptor afd) {
        MediaPlayer testMediaPlayer = new MediaPlayer();

        try {
            testMediaPlayer.reset();
            testMediaPlayer
                    .setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // prepare is synchronous, so the video size can be read as soon as it returns.
            testMediaPlayer.prepare();

            if (testMediaPlayer.getVideoHeight() == 0 || testMediaPlayer.getVideoWidth() == 0) {
                return 1;
            }

            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 2;
        } finally {
            // release frees the player on every path, including both early returns.
            testMediaPlayer.release();
        }
    }

    @Override
    public void onWebViewUpdateCompleted(final String pageUrl) {
        super.onWebViewUpdateCompleted(pageUrl);

        // Posting to the UI thread keeps onMainViewUpdateCompleted on the thread that owns the
        // views, whatever thread reports the update.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String directPageUrl = urlToAssetRaw("view_pcma.html");
                logger.info("onWebViewUpdateCompleted {}, waiting for {}", pageUrl, directPageUrl);
                // Only the home tab page, compared case-insensitively with the URL urlToAssetRaw
                // builds, counts as the main view being finished. Updates for other tabs and
                // overlays are only logged.
                if(directPageUrl.equalsIgnoreCase(pageUrl)) {
                    onMainViewUpdateCompleted();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //Make sure models are loaded
        if(!GypsumApplication.getInstance().isFullInitialized()) {
            // Runs synchronously on the UI thread here, unlike the splash screen's background
            // task, so onCreate blocks until it finishes when initialization has not yet happened.
            GypsumApplication.getInstance().fullInitialize();
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // A window feature has to be requested before content is added, so this and hiding the
        // action bar come before super.onCreate.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        this.getActionBar().hide();
        super.onCreate(savedInstanceState);

        // One overlay web view hosts the settings, help, device details, score details and screen
        // calibration pages. Test details get their own overlay, which onProductModelChange later
        // notifies.
        addOverlay(R.id.overlayWebView,
                urlToAssetRaw("view_settings_pcma.html"),
                urlToAssetRaw("view_help_pcma.html"),
                urlToAssetRaw("view_devicedetails.html"),
                urlToAssetRaw("view_scoredetails.html"),
                urlToAssetRaw("view_pcma_screen_calibration.html"));

        addOverlay(R.id.overlayTestDetails, urlToAssetRaw("view_test_details.html"));

        // The home tab's page, view_pcma.html, is the one onWebViewUpdateCompleted waits for
        // before reporting the main view as updated.
        addPagerTab(R.string.home, com.nornetec.hasapiko.R.drawable.icon_home, HomeFragment.class, urlToAssetRaw("view_pcma.html"));
        addPagerTab(R.string.benchmarks, R.drawable.icon_benchmarks, BenchmarksFragment.class, urlToAssetRaw("view_benchmarks.html"));
        addPagerTab(R.string.my_device, R.drawable.icon_device, MyDeviceFragment.class, urlToAssetRaw("view_mydevice.html"));
        addPagerTab(R.string.best_devices, R.drawable.icon_list,DeviceListFragment.class, urlToAssetRaw("view_devicelist.html"));
    }

    /**
     * Left empty, so nothing is removed when the base class asks for old files to be cleaned up.
     */
    @Override
    protected void cleanupOldFiles() {

    }

    @Override
    protected int getApplicationName() {
        return com.nornetec.hasapiko.R.string.app_name;
    }

    @Override
    protected int getMainMenuLayout() {
        return R.menu.mainmenu;
    }

    @Override
    protected int getMenuLogoId() {
        return com.nornetec.hasapiko.R.drawable.icon_home;
    }

    @Override
    protected int getActionBarMenuIconId() {
        return R.id.actionBarMenuItemIcon;
    }

    @Override
    protected int getActionBarMenuTextId() {
        return R.id.actionBarMenuItemText;
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.mydevice;
    }

    @Override
    protected int getMenuItemLayout(){
        return R.layout.menu_item;
    }

    @Override
    protected int getActionListResource() {
        return R.array.action_list;
    }

    /**
     * Matches action names exactly and case-sensitively. Any other name, including null, since the
     * literal is on the left of equals, yields 0.
     */
    @Override
    protected int getTextResourceFor(final String name) {
        if ("CALIBRATION".equals(name)) {
            return R.string.calibration;
        }
        if ("DEVICE DETAILS".equals(name)) {
            return R.string.device_details;
        }
        if ("SCORE DETAILS".equals(name)) {
            return R.string.score_details;
        }
        if ("SETTINGS".equals(name)) {
            return R.string.settings;
        }
        if ("HELP".equals(name)) {
            return R.string.help;
        }
        if ("TEST DETAILS".equals(name)) {
            return R.string.test_details;
        }
        if ("BENCHMARKS".equals(name)) {
            return R.string.benchmarks;
        }
        return 0;
    }

    @Override
    protected String getDeviceListFileName() {
        return "devicelist3.json";
    }

    @Override
    protected boolean isChopsDiscoveryEnabled() {
        return true;
    }

    @Override
    protected CharSequence getTextPleaseWait() {
        return getText(R.string.please_wait);
    }

    @Override
    protected CharSequence getTextOpeningResult() {
        return getText(R.string.opening_result);
    }

    @Override
    protected int getMovingBenchmarksProgressText() {
        return R.string.moving_old_files;
    }

    @Override
    protected int getWaitForBenchmarkLaunchText() {
        return R.string.waiting_to_launch_benchmark;
    }

    @Override
    protected int getExitAnimationId() {
        return 0;
    }

    @Override
    protected int getEnterAnimationId() {
        return 0;
    }

    @Override
    public String getDownloadInProgress(final Product product) {
        return getString(R.string.download_in_progress, product.getName());
    }

    @Override
    public String getDownloadProgressText(final Progress progress) {
        // Fills in the percentage, the seconds remaining rounded to a whole number, and the speed
        // in MiB per second. Dividing by 1048576 (1024×1024) turns 3145728 bytes per second into
        // 3.0.
        return getString(R.string.download_progress, progress.getPercentage(), (int) Math.round(progress.getSecondsRemaining()), (progress.getEstimatedBytesPerSecond() / 1048576.0));
    }

    @Override
    public String getDownloadCompleted(final Product product) {
        return getString(R.string.download_completed_title, product.getName());
    }

    @Override
    public String getDownloadCompleted() {
        return getString(R.string.download_completed);
    }

    @Override
    public void onProductModelChange() {
        super.onProductModelChange();
        // After the base class handles the change, the test details overlay is looked up and
        // notified on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = (WebView) findViewById(R.id.overlayTestDetails);
                notifyWebViewOnProductModelChange(webView);
            }
        });
    }

    @Override
    public void updateProductState(ProductState productState) {
        //Mark PCMA-V3 recommended.
        for (BenchmarkTestState benchmarkTestState : productState
                .getBenchmarkTestStates()) {
            // The base implementation is not called. States outside that family keep whatever
            // recommended flag they already had.
            if (benchmarkTestState.getBenchmarkTest().getBenchmarkTestFamily() == BenchmarkTestFamily.PCMA_WORK_V3) {
                benchmarkTestState.setRecommended(true);
            }
        }
    }

    @Override
    protected Product getProduct() {
        return Product.PCM_ANDROID;
    }

    @Override
    protected Class<? extends Activity> getRunActivityClass() {
        return PcmaWorkActivity.class;
    }

    @Override
    public boolean handleMenuItemSelection(MenuItem menuItem, Activity activity) {
        // Only the settings item is handled here; returning false leaves every other item to the
        // caller.
        if (menuItem.getItemId() == R.id.menuSettings){
            loadUrlToOverlayWebViewFromAssets("view_settings_pcma.html", "SETTINGS");
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Collection is only ever enabled here. When the license disables online tracking nothing
        // is changed, so collection keeps its existing state.
        if(LicenseManagerFactory.getLicenseManager().getLicenseInfo().isEnableOnlineTracking()) {
            logger.debug("ADB - Enabling online tracking and reporting");
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
