/*
 * Android screen that hosts a benchmark run. It shows a progress indicator between workloads,
 * picks the activity class for each workload, and keeps a web-based progress view in step with the
 * JavaScript bridge. On creation it may first launch a CPU identification probe for a result, and
 * it makes sure the application's full start-up has run before the base class's creation logic.
 * Progress updates are posted to the UI thread, where views inside the indicator are found by tag
 * with a depth-first search. The probe's result is consumed by request code and flag, and every
 * other result goes to the base class.
 */
package com.nornetec.gypsum.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.activity.OpenGLActivity;
import com.nornetec.booga.workload.BaseBenchmarkRunActivity;
import com.nornetec.gypsum.GypsumApplication;
import com.nornetec.gypsum.fragment.ProgressFragment;
import com.nornetec.gypsum.phototest.PhotoWorkload;
import com.nornetec.haka.datamanipulation.DataManipulationActivity;
import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.webtest.WebTestWorkload;
import com.nornetec.hasapiko.storagetest.StorageWorkload;
import com.nornetec.pcma.videoediting.app.mediaeffects.VideoEditingSurfaceWorkload;
import com.nornetec.pcmark.android.benchmark.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PcmaWorkActivity extends BaseBenchmarkRunActivity {

    private Logger logger = LoggerFactory.getLogger(PcmaWorkActivity.class);
    /**
     * Null until the first onResume looks up the fragment; later resumes reuse it.
     */
    private ProgressFragment progressFragment;
    /**
     * True from launching the probe until its result arrives. onActivityResult checks it together
     * with request code 1000.
     */
    private boolean cpuIdProbing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The probe starts before full initialization and before super.onCreate. The flag set here
        // makes onActivityResult treat the next result with code 1000 as the probe's.
        if(!GypsumApplication.getInstance().getCPUIDInitialized()){
            logger.debug("CPUID starting OpenGLActivity");
            Intent intent = new Intent(this, OpenGLActivity.class);
            startActivityForResult(intent, 1000);
            cpuIdProbing = true;
        }

        // Full start-up runs here, before super.onCreate, if the application has not done it
        // already.
        if (!GypsumApplication.getInstance().isFullInitialized()) {
            GypsumApplication.getInstance().fullInitialize();
        }
        super.onCreate(savedInstanceState);
        setTransitions();
        setContentView(R.layout.progress_view);
         // onCreate runs on the UI thread, so runOnUiThread executes this at once. The wrapper's
         // first child is the indicator, which stays hidden until updateProgressUi shows it.
         runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ViewGroup masterWrap = (ViewGroup)findViewById(R.id.progressIndicatorWrap);
                RelativeLayout vg = (RelativeLayout) masterWrap.getChildAt(0);
                /* Hide the progress indicator until progress is reported. */
                vg.setVisibility(View.GONE);
            }
        });

    }

    protected void onWorkloadStarting(Workload workload) {

    }

    private void init(Bundle savedInstanceState) {
        if (!GypsumApplication.getInstance().isFullInitialized()) {
            GypsumApplication.getInstance().fullInitialize();
        }
        super.onCreate(savedInstanceState);
        setTransitions();
        setContentView(R.layout.progress_view);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ViewGroup masterWrap = (ViewGroup)findViewById(R.id.progressIndicatorWrap);
                RelativeLayout vg = (RelativeLayout) masterWrap.getChildAt(0);
                /* Hide the progress indicator until progress is reported. */
                vg.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected int getBatteryStateText(BmRunExecutionFsmState fsmState) {
        // Reads the current state from getFsmState(). Only the two battery wait states have text,
        // and any other state throws.
        switch (getFsmState()) {
            case WAIT_BATTERY_CHARGING:
                return R.string.wait_battery_charging;
            case WAIT_NOT_ENOUGH_BATTERY:
                return R.string.wait_not_enough_battery;
            default:
                throw new IllegalStateException("showWaitDialog called in unsupported state " + getFsmState());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("CPUID requestCode: {}, resultCode: {}", requestCode, resultCode);
        // The resultCode is not checked here, only the request code. The probe's result is not a
        // workload's, though a workload id can also be 1000.
        if(requestCode == 1000 && cpuIdProbing){
            // Clearing the flag lets a later result with the same code reach the base class.
            cpuIdProbing = false;
            logger.debug("CPUID got successful result");
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set orientation - always portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The first resume finds the fragment in the layout and registers it as the bridge's web
        // view handler. After that, each resume only pushes the fragment's web view to the bridge
        // again.
        if (progressFragment != null) {
            logger.info("webview: call to PcmaWorkActivity.onResume");
            Booga.getJavaScriptBridge().updateFandango(progressFragment.getWebView());
        } else {
            progressFragment = (ProgressFragment) getFragmentManager().findFragmentById(R.id.progressview);
            Booga.getJavaScriptBridge().setWebViewHandler(progressFragment);
            setTransitions();
        }
    }

    @Override
    protected void updateProgressUi() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The percentage comes from the shared progress model, whose total
                // getWorkloadActivityClass sets to the workload count.
                int percentage = Booga.getJavaScriptBridge().getProgressModel().getPercentageCompleted();
                logger.info("Progress between workloads: {}", percentage);
                // Get the progress indicator
                ViewGroup masterWrap = (ViewGroup)findViewById(R.id.progressIndicatorWrap);
                RelativeLayout vg = (RelativeLayout) masterWrap.getChildAt(0);
                vg.setVisibility(View.VISIBLE);
                // The battery check comes first, so a battery run gets the battery label whatever
                // its family. Families without a branch get the generic work label.
                if (isBatteryTest()) {
                    initializeProgressIndicator(vg, getString(R.string.work_battery_benchmark));
                } else if(getBenchmarkTestFamily() == BenchmarkTestFamily.PCMA_STORAGE){
                    initializeProgressIndicator(vg, getString(R.string.storage_benchmark));
                } else if(getBenchmarkTestFamily() == BenchmarkTestFamily.PCMA_STORAGE_V2){
                    initializeProgressIndicator(vg, getString(R.string.storage_v2_benchmark));
                } else if(getBenchmarkTestFamily() == BenchmarkTestFamily.PCMA_COMPUTER_VISION){
                    initializeProgressIndicator(vg, getString(R.string.computer_vision_benchmark));
                } else if (getBenchmarkTestFamily() == BenchmarkTestFamily.PCMA_WORK_V2) {
                    initializeProgressIndicator(vg, getString(R.string.work_v2_benchmark));
                } else if (getBenchmarkTestFamily() == BenchmarkTestFamily.PCMA_WORK_V3) {
                    initializeProgressIndicator(vg, getString(R.string.work_v3_benchmark));
                } else {
                    initializeProgressIndicator(vg, getString(R.string.work_benchmark));
                }
                // Shows the between-workloads message with the bar at the current percentage. The
                // web view is refreshed only once the fragment is known.
                updateProgressIndicator(vg, getString(R.string.message_between_workloads), percentage);
                if (progressFragment != null) {
                    Booga.getJavaScriptBridge().updateFandango(progressFragment.getWebView());
                }
            }
        });
    }

    public void initializeProgressIndicator(final RelativeLayout progressIndicatorLayout, final String workloadName) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TextView textView = (TextView) findViewByTag("name",progressIndicatorLayout);
                textView.setText(workloadName);
                ProgressBar progressBar = (ProgressBar) findViewByTag("progress_bar",progressIndicatorLayout);
                // A maximum of 100 lets updateProgressIndicator pass the percentage straight
                // through.
                progressBar.setMax(100);
            }
        });
    }

    /**
     * Depth-first, pre-order search: the root is checked first, then its children from left to
     * right, and the first match ends the search. Null means no view under rootView has the tag.
     */
    private View findViewByTag(String tagName, View rootView) {
	    if (tagName.equals(rootView.getTag()))
	        return rootView;
	    View outView = null;
	    if (rootView instanceof ViewGroup) {
	        ViewGroup viewGroup = (ViewGroup) rootView;
	        for (int i=0; i<viewGroup.getChildCount(); i++) {
	            outView = findViewByTag(tagName, viewGroup.getChildAt(i));
	            if (outView != null)
	                break;
	        }
	    }
	    return outView;
	}

    public void updateProgressIndicator(final RelativeLayout progressIndicatorLayout,
                                        final String message, final int progress) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TextView textView = (TextView) findViewByTag("second_line", progressIndicatorLayout);
                // A null message keeps the second line's previous text. Progress is shown both on
                // the bar and as text such as "42%".
                if (message != null) {
                    textView.setText(message);
                }
                ProgressBar progressBar = (ProgressBar) findViewByTag("progress_bar", progressIndicatorLayout);
                progressBar.setProgress(progress);
                TextView percentageView = (TextView) findViewByTag("progress_text", progressIndicatorLayout);
                percentageView.setText(progress + "%");
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        LicenseManagerFactory.getLicenseManager().getLicenseInfo().isEnableOnlineTracking();
        setTransitions();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LicenseManagerFactory.getLicenseManager().getLicenseInfo().isEnableOnlineTracking();
    }

    @Override
    protected BenchmarkTestFamily getBenchmarkTestFamily() {
        // Uses the first selected test.
        for (TestAndPresetType t : getBenchmarkRunState().getSelectedTestAndPresetTypes()) {
            // Returns on the first iteration, so "first" follows the iteration order of the
            // selected collection.
            return t.getBenchmarkTestFamily();
        }
        // Fallback when nothing is selected.
        return BenchmarkTestFamily.PCMA_WORK_V3;
    }

    @Override
    protected Preset getPreset() {
        return Preset.DEFAULT;
    }

    @Override
    protected Class<? extends Activity> getWorkloadActivityClass(Workload workload) {
        log.info("starting workload {}", workload.getType());
        // Each time a workload is started, the total is reset to the run's workload count before
        // the type is mapped.
        Booga.getJavaScriptBridge().getProgressModel().setTotal(getBenchmarkRunState().getAllWorkloads().size());

        // Each handled workload type maps to its activity class, and any other type throws a
        // RuntimeException.
        switch (workload.getType()) {
            case PCMA_WEB_BROWSING_V3:
                return WebTestWorkload.class;
            case PCMA_VIDEO_EDITING_V3:
                return VideoEditingSurfaceWorkload.class;
            case PCMA_WRITING_V3:
                return TextEditingWorkload.class;
            case PCMA_PHOTO_EDITING_V3:
                return PhotoWorkload.class;
            case PCMA_DATA_MANIPULATION_V3:
                return DataManipulationActivity.class;
            case PCMA_STORAGE_V2:
                return StorageWorkload.class;
            default:
                throw new RuntimeException("not prepared for " + workload.getType() + ". IMPLEMENT");
        }

    }

    protected void setTransitions() {
        // Applies fade-in and fade-out to the pending activity transition. It is called from
        // onCreate, onStart and the first onResume, so each entry into this screen fades.
        overridePendingTransition(com.nornetec.hasapiko.R.anim.fade_in, com.nornetec.hasapiko.R.anim.fade_out);
    }

    @Override
    protected int getAutomationDlcInstallationProgressText() {
        return R.string.automation_dlc_install_progress;
    }

}
