/*
 * Runs one benchmark as an Android activity whose progress is decided by a chain of state
 * machines, fed with lifecycle, timer and workload events through BmRunFsmDriver. onCreate builds
 * the shared BenchmarkRunState from a saved bundle, a benchmark file, a run XML extra or product
 * defaults. It then creates the battery helper and the driver, which both read that state. The
 * inner FSM classes start each workload activity with startActivityForResult, and onActivityResult
 * folds the returned result into the run state before raising WORKLOAD_RESULT_ADDED. Monitoring
 * services, the watchdog and the poller run around workloads and are released in onPause. Once the
 * finalize state is reached, scores are applied and a result file path is handed back through
 * setResult before the activity finishes.
 */
package com.nornetec.booga.workload;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import com.nornetec.arielle.bmrun.AbstractBmRunFsm;
import com.nornetec.arielle.bmrun.BatteryTestHelper;
import com.nornetec.arielle.bmrun.BmRunFsm;
import com.nornetec.arielle.bmrun.BmRunFsmConstants;
import com.nornetec.arielle.bmrun.BmRunFsmDriver;
import com.nornetec.arielle.bmrun.BmRunFsmEvent;
import com.nornetec.arielle.bmrun.BmRunFsmEventType;
import com.nornetec.arielle.bmrun.ChainedFsm;
import com.nornetec.arielle.bmrun.FsmConfigUtil;
import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.license.model.LicenseOption;
import com.nornetec.arielle.model.ApplicationInfo;
import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Setting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.AllResultTypes;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.ScoreFormulas;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.ErrorUtil;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.MonitoringDataUtil;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.booga.application.jsbridge.JavaScriptBridge;
import com.nornetec.booga.application.jsbridge.impl.WebViewHandler;
import com.nornetec.booga.bmrun.AbstractBmRunFsmEventFactory;
import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.booga.productstate.ProductState;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;
import com.nornetec.booga.services.IWorkloadEventService;
import com.nornetec.booga.services.MonitoringDataService;
import com.nornetec.booga.util.VersionUtil;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.engine.DiscoveryCallbackAdapter;
import com.nornetec.chops.engine.UpdateCallback;
import com.nornetec.chops.engine.UpdateCallbackAdapter;
import com.nornetec.chops.engine.impl.ChopsEngineImpl;
import com.nornetec.chops.enginemodel.DiscoveryResult;
import com.nornetec.chops.model.ChopsProductManifest;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.types.ChopsEnvironment;
import com.nornetec.chops.values.ChopsDlcKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.InPlaceRollingLogFile;

/*
 * State and event driven activity for running a benchmark. The run is driven by the run FSM,
 * which starts the workload activities and collects their results.
 * 
 * This class contains the android specific benchmark run orchestration logic. Product specific parts,
 * such as the workload activity class, are provided by subclasses.
 * 
 */
abstract public class BaseBenchmarkRunActivity extends Activity implements WebViewHandler {

    /**
     * Sizes of the monitoring data buffer: the DM_ANDROID product uses 1 and every other product
     * 5. A battery test replaces either with 100, both in createWorkloadEventService and in
     * stateWillRunNextWorkload.
     */
    private static final int POLLING_BUFFER_SIZE_3DMARK = 1;
    private static final int POLLING_BUFFER_SIZE_PCMARK = 5;

    protected static final Logger log = LoggerFactory.getLogger(BaseBenchmarkRunActivity.class);
    /**
     * onCreate passes these bits to setFlags as both value and mask, so only these four flags are
     * turned on, and finish clears the same four; a flag added here is set and cleared with the
     * others.
     */
    private static final int WINDOW_FLAGS =
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

    /**
     * Bundle key under which onSaveInstanceState stores the monitoring data folder path and
     * getMonitoringDataFolder reads it back.
     */
    private static final String MONITORING_DATA_FOLDER_KEY = "MONITORING_DATA_FOLDER";
    private static final int POLLING_DELAY_3DMARK = 1000;
    private static final int POLLING_DELAY_PCMARK = 5000;

    // items for the fsm
    private BenchmarkRunState benchmarkRunState;
    /**
     * Null until startServices or createWorkloadEventService sets it, and null again after
     * stopServices. getWorkloadEventService builds a new one on demand, so each stop and start
     * cycle writes to a new temporary CSV file.
     */
    private IWorkloadEventService workloadEventService;
    /**
     * Created with the current event service in startServices and paused and dropped in
     * stopServices, so it reports to the service it was built with.
     */
    private SystemInfoPoller systemInfoPoller;
    /**
     * Built in onCreate from the loaded run state; getConfiguredFsm hands it to FsmConfigUtil and
     * updateProgress passes it to the progress model.
     */
    private BatteryTestHelper batteryTestHelper;
    /**
     * Built after batteryTestHelper in onCreate, because getConfiguredFsm reads that field and
     * would otherwise pass null into the configured FSM chain.
     */
    private BmRunFsmDriver fsmDriver;
    /**
     * Absolute path of a folder under the app files directory. Every started workload gets it as
     * its MONITORING_DATA_FOLDER setting, and sendResultXmlBack collects its contents and deletes
     * it.
     */
    private String monitoringDataFolder;

    // create the FSM event factory for this android java class.
    private AbstractBmRunFsmEventFactory fsmEventfactory = new FsmEventFactory();

    /**
     * Started when the activity resumes in the WORKLOAD_STARTED state, and cancelled on a workload
     * result and in onPause.
     */
    protected Watchdog watchdog = new Watchdog(this);
    /**
     * The polling delay is fixed here from getProduct: 1000 for DM_ANDROID, 5000 otherwise. The
     * product seen at construction decides the delay for the life of the activity.
     */
    protected Poller poller = new Poller(this, getProduct() == Product.DM_ANDROID ? POLLING_DELAY_3DMARK : POLLING_DELAY_PCMARK);

    /**
     * Non-null exactly while the battery wait dialog is shown. showBatteryWaitDialog reuses it to
     * change the message, closeBatteryWaitDialog requires it, and onPause dismisses it without
     * registering a cancel error.
     */
    private ProgressDialog batteryWaitDialog;

    /**
     * Shown while the automation DLC is being installed, and dismissed either when stateInstallDlc
     * finishes or in onDestroy.
     */
    private ProgressDialog dlcInstallDialog = null;

    /**
     * Set in onCreate from the InstallDLC intent extra and read by stateNotStarted to decide
     * whether the run first goes to INSTALL_DLC.
     */
    protected boolean installAutomationDlc = false;

    protected String dlcToInstallInAutomation = "pcma-work-data";
    
    @Override
    public void onProductModelChange() {
    }

    @Override
    public void onLanguageChange(String langString) {
        log.warn("discarding language change");
    }

    /**
     * Only logs the error and appends it to the run state. The FSM state is not changed here, so
     * the error matters only when later states or sendResultXmlBack read the run errors.
     */
    private void registerBenchmarkRunError(Status errorStatus, String errorText) {
        log.error("registerBenchmarkRunError: status:{}, message:{}", errorStatus, errorText);
        getBenchmarkRunState().addRunError(new BenchmarkRunError(errorStatus, errorText));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The rolling log file is moved into the cache directory before any logging in this
        // method, so the onCreate messages below already land there.
        InPlaceRollingLogFile.setInPlaceRollingLogFileLocation(getCacheDir());

        // keep the screen on and shown over the lock screen while the benchmark runs
        this.getWindow().setFlags(WINDOW_FLAGS, WINDOW_FLAGS);

        super.onCreate(savedInstanceState);

        log.info("onCreate called");

        // Test definitions for these three families are loaded before the run state is built and
        // before any score formula lookup in finalizeResult.
        TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
        TestDb.load(BenchmarkTestFamily.ICE_STORM);
        TestDb.load(BenchmarkTestFamily.SLING_SHOT);


        // check if automatic DLC installation has been requested
        installAutomationDlc = checkInstallTestDataParameter();

        // get the benchmarkrun state, see loadBenchmarkRunState for priority
        benchmarkRunState = loadBenchmarkRunState(savedInstanceState);

        // monitoring data folder should be kept between orientation changes etc., so need to store/recreate it
        monitoringDataFolder = getMonitoringDataFolder(savedInstanceState);

        log.info("onCreate: loaded benchmark run state {}", benchmarkRunState);

        // Battery charge result types are chosen per product: PCM_ANDROID records the PCMA begin
        // and end charge types, every other product the ICE_STORM ones. BatteryTestHelper receives
        // both.
        ResultType batteryAtStartType;
        ResultType batteryAtEndType;
        if (getProduct() == Product.PCM_ANDROID) {
            batteryAtStartType = AllResultTypes.PCMA_BATTERY_CHARGE_AT_BEGIN;
            batteryAtEndType = AllResultTypes.PCMA_BATTERY_CHARGE_AT_END;
        } else {
            batteryAtStartType = AllResultTypes.ICE_STORM_BATTERY_CHARGE_AT_BEGIN;
            batteryAtEndType = AllResultTypes.ICE_STORM_BATTERY_CHARGE_AT_END;
        }

        // create driver and helper now that the run state exists
        batteryTestHelper = new BatteryTestHelper(getBenchmarkRunState(), isBatteryTest(), batteryAtStartType, batteryAtEndType);
        // The driver gets the run state, the allowed Android transitions, the FSM chain and this
        // activity's event factory, so every event processed later works on the state loaded just
        // above.
        fsmDriver =
                new BmRunFsmDriver(getBenchmarkRunState(), BmRunFsmConstants.ANDROID_ALLOWED_TRANSITIONS, getConfiguredFsm(), getFsmEventfactory());
    }

    /**
     * Returns true only when the test family is SLING_SHOT, the preset is CUSTOM, and some
     * SLING_SHOT_PHYSICS_CUSTOM workload has an OFFSCREEN_MODE setting set to true. The loops do
     * not stop at the first match, so several matching workloads give the same result. For
     * example, a custom run whose physics workload has offscreen mode false returns false.
     */
    private boolean isArkanCustomUnlimited(BenchmarkRunState runState, TestAndPresetType testAndPreset) {
        boolean customUnlimited = false;
        if (testAndPreset.getBenchmarkTestFamily() == BenchmarkTestFamily.SLING_SHOT) {
            if (testAndPreset.getPreset() == Preset.CUSTOM) {
                for (Workload workload : runState.getAllWorkloads()) {
                    if (workload.getType() == WorkloadType.SLING_SHOT_PHYSICS_CUSTOM) {
                        for (Setting setting : workload.getSettings()) {
                            if (setting.getType() == SettingType.OFFSCREEN_MODE) {
                                if (setting.getBooleanValue() == true) {
                                    log.info( "using custom unlimited score calculation");
                                    customUnlimited = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return customUnlimited;
    }

    protected boolean isBatteryTest() {
        return BenchmarkRunUtil.isBatteryTestSelected(getBenchmarkRunState());
    }

    /**
     * Must be called on the main thread only. onResume and onActivityResult satisfy this; any
     * background callback must post to the main thread first, or this throws IllegalStateException
     * before the driver sees the event.
     */
    protected void processFsmEvent(BmRunFsmEventType type) {
        // fsm states must be visible to all threads. Instead of synchronization it is faster to get
        // exclusive looper thread to do the processing and thread memory synchronization
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            log.error("processFsmEvent called from invalid thread. This will cause issues with state visibility");
            throw new IllegalStateException("wrong thread, advance must be called from android main thread");
        }

        // The driver hands the event to the FSM chain built by getConfiguredFsm, together with the
        // allowed transitions given in onCreate.
        fsmDriver.processEvent(type);
    }

    /**
     * Called from stateCloseBatteryWaitDialog. Preconditions throws IllegalStateException if no
     * dialog is shown, for example when onPause already dismissed it.
     */
    protected void closeBatteryWaitDialog() {
        log.debug("closeBatteryWaitDialog called");
        Preconditions.checkState(batteryWaitDialog != null, "Battery wait dialog should have been disaplayed.");
        batteryWaitDialog.dismiss();
        batteryWaitDialog = null;
    }

    protected void showBatteryWaitDialog() {
        showBatteryWaitDialog(getBatteryWaitString());
    }

    /**
     * When a dialog already exists, only its message changes and nothing new is created, so
     * repeated wait events keep one dialog. Otherwise a dialog is built that neither the back key
     * nor an outside touch can cancel.
     */
    protected void showBatteryWaitDialog(final String message) {
        log.debug("showBatteryWaitDialog called");
        if (batteryWaitDialog != null) {
            // just set the message
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    batteryWaitDialog.setMessage(message);
                }
            });
            log.debug("Battery wait dialog already visible, setting message " + message);
            return;
        }

        batteryWaitDialog = new ProgressDialog(this);
        batteryWaitDialog.setMessage(message);
        batteryWaitDialog.setCancelable(false);
        batteryWaitDialog.setCanceledOnTouchOutside(false);
        // The listener runs only when the dialog is cancelled, not when it is dismissed, so
        // onPause and closeBatteryWaitDialog do not register an error.
        batteryWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface pdialog) {
                batteryWaitDialog.dismiss();
                batteryWaitDialog = null;

                // register the cancellation as a run error
                registerBatteryWaitCancel();
            }
        });
        batteryWaitDialog.show();
    }

    /**
     * Maps the current wait state to the error status that explains the cancel. Any state other
     * than the two battery wait states throws IllegalStateException, so a cancel is only expected
     * while waiting on the battery.
     */
    private void registerBatteryWaitCancel() {
        switch (getFsmState()) {

            case WAIT_BATTERY_CHARGING:
                registerBenchmarkRunError(Status.ERROR_BATTERY_CHARGING, "Battery charger was connected and test could not be started.");
                break;
            case WAIT_NOT_ENOUGH_BATTERY:
                registerBenchmarkRunError(Status.ERROR_NOT_ENOUGH_BATTERY, "Battery level was not high enough to run the test.");
                break;
            default:
                throw new IllegalStateException("showWaitDialog called in unsupported state " + getFsmState());
        }
    }

    /**
     * Builds the chain in a fixed order: the wait-state FSM first, the Android FSM second, the
     * configured FSMs next and the polling scheduler last. For example, if FsmConfigUtil returns
     * [A, B], the chain is [WaitStateDefaultActionFsm, AndroidSpecificFsm, A, B,
     * SchedulePollingTimersFsm]. The returned list is modified in place, so it must allow
     * insertion.
     */
    public BmRunFsm getConfiguredFsm() {
        List<BmRunFsm> fsms = FsmConfigUtil.getConfiguredFsmChain(getBenchmarkRunState(), batteryTestHelper);

        // Add a special fsm to handle WAIT state timers and actions. 
        // Put it in the beginning so that it runs before the configured FSMs
        fsms.add(0, new WaitStateDefaultActionFsm());

        // add android specific fsm, it is executed just after the wait state fsm
        fsms.add(1, new AndroidSpecificFsm());

        // Appended last, so the polling timer is scheduled only after every other FSM has seen the
        // event.
        fsms.add(new SchedulePollingTimersFsm());
        return new ChainedFsm(fsms);
    }

    /**
     * The request code is the workload id set in stateStartWorkload. The result counts only when
     * that id maps to the current workload index; anything else is logged and dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        log.debug("BaseBenchmarkRunActivity onActivityResult resultCode: {} requestCode: {} data: {}"
                , resultCode, requestCode, data == null ? "missing" : "present");

        final BenchmarkRunState runState = getBenchmarkRunState();
        // Example: the watchdog injects a timeout for index 2 and the run moves to index 3. A late
        // result for index 2 then maps to 2, differs from 3, and is ignored.
        final int workloadIndex = runState.getBmRunExecutionState().getCurrentWorkloadIndexForId(requestCode);
        if (workloadIndex != runState.getBmRunExecutionState().getCurrentWorkloadIndex()) {
            log.warn("Watchdog fired too soon?Workload indices do not match (returned request code: {}, expected: {})",
                    workloadIndex, runState.getBmRunExecutionState().getCurrentWorkloadIndex());
            return;
        }
        // just parse, if unparsable its an error.
        WorkloadResult result = BenchmarkUtil.getWorkloadResult(getBmRunExecutionState(), resultCode, data);

        // A null parse registers an error but raises no event, so the FSM stays in its current
        // state until some other event arrives.
        if (result == null) {
            registerBenchmarkRunError(Status.ERROR, "Response from workload was malformed");
        } else {
            getBenchmarkRunState().integrateCurrentWorkloadResult(result);
            processFsmEvent(BmRunFsmEventType.WORKLOAD_RESULT_ADDED);
        }
    }

    /**
     * Scores are computed only for the first explicit test item of the run. With none, it logs and
     * returns, leaving the run without scores.
     */
    protected void finalizeResult() {
        // calculate and add the score results for the first explicit test of the run

        BenchmarkRunState runState = getBenchmarkRunState();
        BenchmarkTestInfoItem item = getBenchmarkRunState().findFirstExplicitBenchmarkTestInfoitem();
        if (item == null) {
            log.error("finalizing result failed, did not contain explicit test");
            return;
        }
        TestAndPresetType testAndPresetType = item.getTestAndPresetType();
        // Formulas are looked up by product, by the major.minor version from getVersion, and by
        // the test and preset type of that item.
        ScoreFormulas formulas = new ClasspathBenchmarkTestDefRepository().findScoreFormulas(
                new BenchmarkTestKey(getProduct(), getVersion(), testAndPresetType));
        // Any exception from applying the formulas is only logged, so the run still reaches
        // sendResultXmlBack and returns its result.
        try {
            formulas.applyFormulas(runState, null);
        } catch (Exception e) {
            log.error("unable to calculate scores", e);
        }


    }

    /**
     * Clearing the window flags is posted with runOnUiThread, so it also works when finish is
     * reached from another thread. After it, the flags set in onCreate no longer keep the screen
     * on.
     */
    @Override
    public void finish() {
        log.trace("call to BaseBenchmarkRunActivity.finish");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WINDOW_FLAGS);
            }
        });
        super.finish();
    }

    @Override
    protected void onStart() {
        log.trace("call to BaseBenchmarkRunActivity.onStart");
        super.onStart();
    }

    /**
     * BM_RUN_ACTIVITY_RESUME is the first event the driver receives after onCreate. It is raised
     * again each time a workload activity returns, and the FSMs use it to start the run, restart
     * services and start the watchdog.
     */
    @Override
    protected void onResume() {
        log.trace("call to BaseBenchmarkRunActivity.onResume");
        super.onResume();
        processFsmEvent(BmRunFsmEventType.BM_RUN_ACTIVITY_RESUME);
    }

    /**
     * The watchdog, the poller and the services are released before super.onPause. The battery
     * dialog is dismissed, not cancelled, so no cancel error is registered.
     */
    @Override
    protected void onPause() {
        log.trace("call to BaseBenchmarkRunActivity.onPause");
        watchdog.cancelWatchdog();
        poller.cancelPoller();
        stopServices();
        if (batteryWaitDialog != null) {
            log.info("Dismissing finalErrorDialog.");
            batteryWaitDialog.dismiss();
            batteryWaitDialog = null;
        }
        super.onPause();
    }

    /**
     * Nulls the run state, so getBenchmarkRunState and everything built on it return null or fail
     * after destruction. stopServices only acts on fields that are still set, so calling it after
     * onPause does nothing more.
     */
    @Override
    protected void onDestroy() {
        log.trace("call to BaseBenchmarkRunActivity.onDestroy");
        clearState();
        stopServices();
        if (dlcInstallDialog != null) {
            dlcInstallDialog.dismiss();
            dlcInstallDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        log.trace("call to BaseBenchmarkRunActivity.onStop");
        super.onStop();
    }

    /**
     * onCreate restores both values through getMonitoringDataFolder and loadBenchmarkRunState.
     * Both prefer the bundle over the intent, so a recreated activity continues the same run with
     * the same folder.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        log.trace("call to BaseBenchmarkRunActivity.onSaveInstanceState");
        super.onSaveInstanceState(savedState);
        // store the object and all its data into instancestate
        log.debug("saving to bundle monitoring data folder value: " + monitoringDataFolder);
        savedState.putString(MONITORING_DATA_FOLDER_KEY, monitoringDataFolder);
        // Not needed for returning result, just save the context.
        BenchmarkUtil.saveBenchmarkRunStateIntoBundle(savedState, getBenchmarkRunState());
    }

    final public BenchmarkRunState getBenchmarkRunState() {
        return benchmarkRunState;
    }

    final protected BmRunExecutionState getBmRunExecutionState() {
        return getBenchmarkRunState().getBmRunExecutionState();
    }

    final protected BmRunExecutionFsmState getFsmState() {
        return getBmRunExecutionState().getFsmState();
    }

    /**
     * Looks the workload up by the current workload index of the execution state; stateNotStarted
     * reads its DLC_NAME setting.
     */
    protected Workload getCurrentWorkload() {
        return getBenchmarkRunState().findByIndex(getBmRunExecutionState().getCurrentWorkloadIndex());
    }

    private void clearState() {
        log.trace("clearState called");
        this.benchmarkRunState = null;
    }

    /**
     * Deletes only the direct entries of the folder, then the folder itself. The return value
     * reflects the folder deletion alone, which fails if any entry, such as a non-empty subfolder,
     * was not removed.
     */
    private boolean deleteFolder(File folder) {
        File[] files = folder.listFiles();
        for (File next : files) {
            next.delete();
        }
        return folder.delete();
    }

    /**
     * With a run state, the monitoring data from the folder is gathered into the service's
     * temporary CSV file and the folder is deleted. A result file built from the run state, that
     * CSV and the latest system info is then returned by path. Without a run state, an error text
     * is returned instead.
     */
    private void sendResultXmlBack() {
        final BenchmarkRunState runState = getBenchmarkRunState();
        final Intent resultIntent = new Intent();
        if (runState != null) {
            // stateFinalizeBenchmarkResult has just called stopServices, so this call creates a
            // new event service with a new temporary CSV file, which becomes the target of the
            // collection below.
            IWorkloadEventService workloadService = getWorkloadEventService();
            File monitoringDataFile = workloadService.getMonitoringDataTempCsvFile();
            SystemInfo latestSystemInfo = workloadService.getLatestSystemInfo();
            // read the temporary monitoring data into the file:
            File folder = new File(monitoringDataFolder);
            // The folder is deleted right after collection, so afterwards its data exists only in
            // the collected CSV.
            new MonitoringDataUtil().collectMonitoringData(folder, monitoringDataFile);
            if (!deleteFolder(folder)) {
                log.warn("monitoring data folder " + monitoringDataFolder + " deleting failed");
            }
            File resultFile = BenchmarkResultStorageUtil.createResultFile(this, getBenchmarkRunState(),
                    monitoringDataFile, latestSystemInfo);
            resultIntent.putExtra("com.nornetec.android.BenchmarkResultZip", resultFile.toString());
            // Only the single error found by findSingleError is serialized as JSON and returned
            // next to the result path.
            BenchmarkRunError firstError = getBenchmarkRunState().findSingleError();
            if (firstError != null) {
                ErrorUtil.ErrorMessage errorMessage = ErrorUtil.getErrorMessage(firstError);
                log.debug("sending back also error message: {}", errorMessage);
                resultIntent.putExtra("com.nornetec.android.BenchmarkErrorMessage", JsonUtil.serialize(errorMessage));
            }
        } else {
            log.warn("no result xml to be found");
            resultIntent.putExtra("com.nornetec.android.BenchmarkRunError", "No valid benchmark run xml to run");
        }
        // RESULT_OK is set in both branches, so the caller tells success from failure by the
        // extras, not by the result code.
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * True only when the InstallDLC extra is present and Boolean.parseBoolean accepts it, which
     * ignores case. "TRUE" gives true, while "yes", an empty value or a missing extra give false.
     */
    private boolean checkInstallTestDataParameter() {
        Intent intent = getIntent();
        if (intent.hasExtra("com.nornetec.android.InstallDLC")) {
            log.info("found parameter install_test_data");
            String useDLCParameterValueString = intent.getStringExtra("com.nornetec.android.InstallDLC");
            log.info("parameter value: {}", useDLCParameterValueString);
            if ((useDLCParameterValueString != null) && Boolean.parseBoolean(useDLCParameterValueString)) {
                log.info("install dlc = true");
                return true;
            }
        }
        return false;
    }

    /**
     * A saved bundle wins, so recreation keeps the same folder. Otherwise a new folder named by
     * System.nanoTime is made under the files directory, for example filesDir/123456789, and a
     * failed mkdir is only logged.
     */
    private String getMonitoringDataFolder(Bundle instanceState) {
        String storedMonitoringDataFolder;
        if ((instanceState != null) && instanceState.containsKey(MONITORING_DATA_FOLDER_KEY)) {
            // get from the instance state
            storedMonitoringDataFolder = instanceState.getString(MONITORING_DATA_FOLDER_KEY);
            log.debug("getting monitoring data folder from saved instance state: " + storedMonitoringDataFolder);
        } else {
            // create new folder in internal storage
            storedMonitoringDataFolder = getFilesDir().getPath() + File.separator + System.nanoTime();
            log.debug("creating new monitoring data folder: " + storedMonitoringDataFolder);
            log.debug("folder creation success: " + new File(storedMonitoringDataFolder).mkdir());
        }
        return storedMonitoringDataFolder;
    }

    /**
     * Sources in order of priority: the saved bundle, a benchmark file path extra, a run XML
     * extra, and last the product defaults, with test, preset and version read from the intent.
     */
    private BenchmarkRunState loadBenchmarkRunState(Bundle instanceState) {

        if ((instanceState != null) && instanceState.containsKey("BENCHMARK_RUN_CONTEXT")) {
            log.info("loading benchmark state from saved instance state");
            return BenchmarkUtil.extractSavedBenchmarkRunContextFromBundle(instanceState);
        }

        final Intent intent = getIntent();
        // The dlc folder under the external files directory, as a file URI string, is passed to
        // every path except the bundle restore.
        final File automationDlcDir = new File(getExternalFilesDir(null), "dlc").getAbsoluteFile();
        final String automationDlcDirFullPath = automationDlcDir.toURI().toString();

        // log intent extras to debug
        if (intent.getExtras() != null) {
            log.debug("intent extras:");
            for (String key : intent.getExtras().keySet()) {
                log.debug("key: " + key + ", value: " + intent.getExtras().get(key).toString());
            }
        }

        // Both extra-based paths add the application version, register a license and complement
        // the state. Only the file path also resets the FSM state and checks the automation
        // license.
        if (intent.hasExtra("com.nornetec.android.BenchmarkFilePath")) {
            log.info("loading benchmark state from file path");
            final BenchmarkRunState runState = BenchmarkUtil.extractBenchmarkRunContextFromFile(intent.getStringExtra("com.nornetec.android.BenchmarkFilePath"));
            
            // always start the run from the initial state
            runState.setBmRunExecutionState(BmRunExecutionState.INITIAL_FSM_STATE);
            addProductVersion(runState);
            registerLicense(runState);
            BenchmarkUtil.complementBmRunState(runState, this, automationDlcDirFullPath);
            
            // The license from the file is registered before licenseOkToRunWithADB is checked, so
            // a key carried in the file itself can allow the run. Without that option, the run
            // state is set to INVALID_STATE.
            final boolean licenseAllowsTestRunning = licenseOkToRunWithADB();
            if (!licenseAllowsTestRunning) {
                runState.setBmRunExecutionState(BmRunExecutionState.INVALID_STATE);
            }
            return runState;            
        } else if (intent.hasExtra("com.nornetec.android.BenchmarkRunXml")) {
            log.info("loading benchmark state from given xml");
            BenchmarkRunState runState = BenchmarkUtil.extractBenchmarkRunStateFromIntent(intent);
            addProductVersion(runState);
            registerLicense(runState);
            BenchmarkUtil.complementBmRunState(runState, this, automationDlcDirFullPath);
            return runState;
        } else {
            // no benchmarkrun xml was inserted.
            // load test and preset from intent, or use the product defaults
            log.info("loading benchmark state using product defaults");
            // The fallbacks passed here come from getBenchmarkTestFamily, getPreset and
            // getVersion, which subclasses can override.
            return BenchmarkUtil.getDefaultSingleTestRunState(
                    getProduct(),
                    getVersion(),
                    BenchmarkUtil.readTestAndPresetType(intent, getBenchmarkTestFamily(), getPreset()),
                    BenchmarkUtil.readVersion(intent, getVersion()),
                    automationDlcDirFullPath);
        }
    }

    /**
     * Any exception from VersionUtil is swallowed and, like a null or "unknown" name, leaves the
     * application info untouched. A non-empty flavor is appended after a space, so a name 2.1 with
     * flavor beta becomes "2.1 beta".
     */
    private void addProductVersion(BenchmarkRunState runState) {
        String productVersion = null;
        try {
            VersionUtil versionUtil = new VersionUtil(this);
            productVersion = versionUtil.getVersionName();
        } catch (Exception e) {
        }
        if ((productVersion != null) && !productVersion.equals("unknown")) {
            if (runState.getApplicationInfo() == null) {
                runState.setApplicationInfo(new ApplicationInfo());
            }
            if (!Booga.getVersionFlavor().equals(""))
                productVersion += " " + Booga.getVersionFlavor();
            log.debug("adding productVersion {} to application info", productVersion);
            runState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_VERSION, productVersion));
        }
    }

    /**
     * The run-level LICENSE_KEY setting wins. Only if it is missing or empty are the workloads
     * searched, and the first one with a non-empty key is used. If none has one, the loop ends on
     * the last workload's setting, but the final check stops registration.
     */
    private void registerLicense(final BenchmarkRunState runState) {
        Setting licenseSettings = runState.getSettingByType(SettingType.LICENSE_KEY);
        if (licenseSettings == null || licenseSettings.getStringValue().equals("")) {
            // try to get the license from workloads
            for (Workload wl : runState.getAllWorkloads()) {
                licenseSettings = wl.getSettingByType(SettingType.LICENSE_KEY);
                if (licenseSettings != null && !licenseSettings.getStringValue().equals(""))
                    break;
            }
        }
        if (licenseSettings != null && !licenseSettings.getStringValue().equals(""))
            LicenseManagerFactory.getLicenseManager().registerLicenseKey(licenseSettings.getStringValue());
    }

    /**
     * Default product. It decides the poller delay, the buffer sizes, the battery result types and
     * the formula lookup key.
     */
    protected Product getProduct() {
        return Product.PCM_ANDROID;
    }

    /**
     * Read after registerLicense in loadBenchmarkRunState, so it reflects a key taken from the
     * benchmark file.
     */
    public boolean licenseOkToRunWithADB() {
        return LicenseManagerFactory.getLicenseManager().getLicenseInfo()
                .isOptionAllowed(LicenseOption.AUTOMATION_RUN_ALLOWED);
    }

    /**
     * Checked in stateNotStarted. Without this option, an InstallDLC request is only logged and
     * the run goes on to the DLC presence check.
     */
    public boolean licenseOkToInstallDlc() {
        return LicenseManagerFactory.getLicenseManager().getLicenseInfo()
                .isOptionAllowed(LicenseOption.AUTOMATION_INSTALL_ALLOWED);
    }

    /**
     * A missing own package throws IllegalStateException instead of returning a value, so callers
     * never get a null version.
     */
    protected Version getVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            Version fullversion = new Version(info.versionName);
            // only the major and minor parts of the version are used
            return new Version(fullversion.getMajor(), fullversion.getMinor());
        } catch (PackageManager.NameNotFoundException e) {
            log.error("could not determine the application version", e);
            throw new IllegalStateException("could not determine installed application version", e);
        }

    }

    /**
     * Fallback preset given to readTestAndPresetType when the run state comes from product
     * defaults.
     */
    protected Preset getPreset() {
        return Preset.DEFAULT;
    }

    /**
     * Fallback test family given to readTestAndPresetType on the same defaults path.
     */
    protected BenchmarkTestFamily getBenchmarkTestFamily() {
        return BenchmarkTestFamily.IN_DEV_WORKLOADS;
    }

    @Override
    public void onWebViewReady(final String pageUrl) {
        // not in use in android
    }

    @Override
    public void onWebViewInitializeComplete(final String pageUrl) {
        // not in use in android
    }

    @Override
    public void onWebViewUpdateCompleted(final String pageUrl) {
        // not in use in android
    }

    @Override
    public void setHistoryKey(String key) {
        // not in use in android
    }

    @Override
    public void setActionBarVisibility(boolean isVisible) {
        // ignored in android
    }

    /**
     * The progress model is updated only when a JavaScript bridge exists. The UI refresh is posted
     * every time, so updateProgressUi overrides run on the UI thread.
     */
    private void updateProgress(BmRunFsmEvent event) {
        final JavaScriptBridge jsBridge = Booga.getJavaScriptBridge();
        if (jsBridge != null) {
            // update progress model using current event
            jsBridge.getProgressModel().update(event, batteryTestHelper, getWorkloadEventService());
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressUi();
            }
        });
    }

    protected void updateProgressUi() {
        // can be overridden in subclasses
    }

    /**
     * States in which the poller runs. WaitStateDefaultActionFsm and SchedulePollingTimersFsm both
     * test this set, so adding a state here gives it service restart on resume, timer cancellation
     * and rescheduling together.
     */
    private static final ImmutableSet<BmRunExecutionFsmState> POLLING_TIMER_STATES = ImmutableSet.of(
            BmRunExecutionFsmState.WAIT_PREVIOUS_WORKLOAD_CLEANUP,
            BmRunExecutionFsmState.WAIT_SERVICES_AFTER_WORKLOAD,
            BmRunExecutionFsmState.WAIT_BENCHMARK_PRECONDITIONS,
            BmRunExecutionFsmState.INSTALL_DLC,
            BmRunExecutionFsmState.WAIT_NOT_ENOUGH_BATTERY,
            BmRunExecutionFsmState.WAIT_BATTERY_CHARGING,
            BmRunExecutionFsmState.WAIT_PROGRESS_SCREEN);

    private static boolean isPollingTimerState(final BmRunExecutionFsmState state) {
        return POLLING_TIMER_STATES.contains(state);
    }

    class WaitStateDefaultActionFsm implements BmRunFsm {
        @Override
        public BmRunExecutionState processFsmEvent(BmRunFsmEvent event) {
            // run logic common to all states that are 'wait' type timeouts
            // never transfer directly from this fsm.
            if (isPollingTimerState(event.getFsmState())) {
                // Services stopped by onPause are restarted when the activity resumes in a waiting
                // state.
                if (event.getType() == BmRunFsmEventType.BM_RUN_ACTIVITY_RESUME) {
                    log.debug("start monitoring service in WaitStateDefaultActionFsm / BM_RUN_ACTIVITY_RESUME");
                    startServices();
                }
                // Every event except the poll timer itself cancels the pending timer.
                // SchedulePollingTimersFsm at the end of the chain schedules a new one, so events
                // do not pile up timers.
                if (event.getType() != BmRunFsmEventType.POLLING_TIMER_FIRED) {
                    // cancels the previous timer if exists
                    poller.cancelPoller();
                }
            }
            return event.getExecutionState();
        }
    }

    /**
     * Runs last in the chain and returns the state unchanged. INSTALL_DLC gets the slow timer;
     * every other polling state gets the normal one.
     */
    class SchedulePollingTimersFsm implements BmRunFsm {
        @Override
        public BmRunExecutionState processFsmEvent(BmRunFsmEvent event) {
            // schedules the polling timer for wait type states after the other
            // FSMs have run. DLC installation uses the slow polling timer.
            if (isPollingTimerState(event.getFsmState())) {
                if (event.getFsmState() == BmRunExecutionFsmState.INSTALL_DLC) {
                    poller.scheduleSlowPollingTimer();
                } else {
                    poller.schedulePollingTimer();
                }
            }
            return event.getExecutionState();
        }
    }

    /**
     * Handle state transitions that are specific to android.
     * 
     */
    class AndroidSpecificFsm extends AbstractBmRunFsm {

        /**
         * Every event in this state refreshes the progress UI, but only BM_RUN_ACTIVITY_RESUME
         * moves on. It goes to INSTALL_DLC when an automation install is requested and licensed.
         * Otherwise it goes to INITIALIZE_BENCHMARK if the current workload's DLC is found
         * installed, or to DLC_NOT_INSTALLED if discovery fails or the DLC is missing. Other
         * events leave the state unchanged.
         */
        @Override
        protected BmRunExecutionState stateNotStarted(BmRunFsmEvent event) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgressUi();
                }
            } );

            switch (event.getType()) {

                case BM_RUN_ACTIVITY_RESUME:
                    final boolean licenseAllowInstall = licenseOkToInstallDlc();
                    log.debug("ADB - licenseAllowInstall: {}", licenseAllowInstall);

                    // An unlicensed install request is only logged; the code then falls through to
                    // the normal DLC check, as if no install was asked for.
                    if(installAutomationDlc && !licenseAllowInstall) {
                        log.warn("ADB - Not installing sideload data because of missing license key");
                    }
                    
                    if (installAutomationDlc && licenseAllowInstall) {
                        log.info("ADB - Trying to install sideload data...");
                        log.info("Automation DLC discovery start");

                        dlcInstallDialog = new ProgressDialog(BaseBenchmarkRunActivity.this);
                        dlcInstallDialog.setIndeterminate(true);
                        dlcInstallDialog.setCancelable(false);
                        dlcInstallDialog.setMessage(getAutomationInstallationString());
                        dlcInstallDialog.show();

                        // stateInstallDlc reads the bridge's product state on each poll. So the
                        // bridge gets this activity back as handler if it has none, and its
                        // product state is refreshed before the transition.
                        final JavaScriptBridge jsBridge = Booga.getJavaScriptBridge();
                        // Restore JS bridge handler if it has been null'ed somewhere
                        if (jsBridge.getWebViewHandler() == null) {
                            jsBridge.setWebViewHandler(getWebViewHandler());
                        }
                        jsBridge.updateProductState();
                        return event.getExecutionState().stateTransition(BmRunExecutionFsmState.INSTALL_DLC);
                    }
                    
                    final Workload currentWorkload =  getCurrentWorkload();
                    
                    // The current workload must carry a DLC_NAME setting. Its string is compared,
                    // case-sensitive, for equality with the installed DLC names below.
                    final String dlcName = currentWorkload.getSettingByType(SettingType.DLC_NAME).getStringValue();

                    log.debug("ADB - dlc name of workload starting: {}", dlcName);
                    
                    Context context = getApplicationContext();
                    final File sideLoadDir = context.getExternalFilesDir(null);

                    // Offline configuration: no network, the external files directory as both
                    // install and sideload directory, and a 30 second timeout. offlineSideloadDLC
                    // builds the same configuration.
                    final ChopsClientConfig chopsConf = new ChopsClientConfig()
                            .setEnv(ChopsEnvironment.NO_NET)
                            .setProductVersionKey(Booga.productVersionKey)
                            .setInstallDir(sideLoadDir)
                            .setSideloadDir(sideLoadDir)
                            .setTimeoutSeconds(30);
                    final ChopsEngineImpl chops = new ChopsEngineImpl(chopsConf);

                    ResultWaitingDiscoveryCallbackAdapter discoverCb = new ResultWaitingDiscoveryCallbackAdapter();
                    // getResult blocks the calling thread, here the main thread, until discovery
                    // reports a result or a failure; a failure gives null.
                    chops.startDiscovery(discoverCb);
                    DiscoveryResult result = discoverCb.getResult();
                    if (result == null) {
                        log.debug("ADB - dlc discovery failed");
                        return event.getExecutionState().stateTransition(BmRunExecutionFsmState.DLC_NOT_INSTALLED);
                    }

                    boolean dlcFound = false;
                    log.debug("ADB - dlcs installed: {}", result.getCurrentlyInstalledDlcs());
                    
                    // A linear search that stops at the first installed DLC whose name matches; an
                    // empty list means not found.
                    for (ChopsDlcKey installedDlcKey : result.getCurrentlyInstalledDlcs()) {
                        log.debug("ADB - dlcs installed name: {}", installedDlcKey.getName());
                        if (installedDlcKey.getName().equals(dlcName)) {
                            dlcFound = true;
                            break;
                        }
                    }
                    if (!dlcFound) {
                        log.debug("ADB - dlc not is installed");
                        return event.getExecutionState().stateTransition(BmRunExecutionFsmState.DLC_NOT_INSTALLED);
                    }
                    return event.getExecutionState().stateTransition(BmRunExecutionFsmState.INITIALIZE_BENCHMARK);
            }
            return event.getExecutionState();
        }

        /**
         * Registers the error, then moves to WORKLOAD_ERROR.
         */
        @Override
        protected BmRunExecutionState stateDlcNotInstalled(BmRunFsmEvent event) {
            registerBenchmarkRunError(Status.ERROR, "Test data is not installed. You cannot run the test.");
            return event.getExecutionState().stateTransition(BmRunExecutionFsmState.WORKLOAD_ERROR);
        }

        /**
         * Polled with the slow timer. While the DLC engine reports work in progress, the state is
         * kept. Once it stops, the sideload runs and the run always continues to
         * INITIALIZE_BENCHMARK, because a sideload failure is only logged.
         */
        @Override
        protected BmRunExecutionState stateInstallDlc(BmRunFsmEvent event) {

            final ProductState productState  = Booga.getJavaScriptBridge().getProductStatePojo();
            if ( productState.isChopsWorking()) {
                log.info("Chops is working {}",productState);
                return event.getExecutionState();
            }

            log.info("Chops has finished {}",productState);
            try {
                offlineSideloadDLC();
            } catch (Exception e) {
                log.info("Chops side loading failed {}", e.getMessage());
            }
            // close the installation dialog
            if (dlcInstallDialog != null) {
                // On Android, dismissing a dialog whose window is gone throws
                // IllegalArgumentException. That case is only logged, and the state still
                // advances.
                try {
                    dlcInstallDialog.dismiss();
                    dlcInstallDialog = null;
                } catch (IllegalArgumentException e) {
                    log.error("dialog dismiss failed: " + e.getMessage());
                }
            }       
            return event.getExecutionState().stateTransition(BmRunExecutionFsmState.INITIALIZE_BENCHMARK);
        }

        /**
         * Discovers the current product manifest offline with the same configuration as
         * stateNotStarted and starts an update of every DLC it lists. It blocks until the update
         * reaches a terminal state, and throws unless progress ended at 100 percent and the state
         * is COMPLETED.
         */
        private void offlineSideloadDLC() throws Exception {
            // The legacy directory is moved before the engine is created and discovery starts.
            if (Booga.isLegacyDirectoryPresent()) {
                Booga.moveLegacyDirectoryToExternal();
            }

            Context context = getApplicationContext();
            final File sideLoadDir = context.getExternalFilesDir(null);

            final ChopsClientConfig chopsConf = new ChopsClientConfig()
                    .setEnv(ChopsEnvironment.NO_NET)
                    .setProductVersionKey(Booga.productVersionKey)
                    .setInstallDir(sideLoadDir)
                    .setSideloadDir(sideLoadDir)
                    .setTimeoutSeconds(30);


            final ChopsEngineImpl chops = new ChopsEngineImpl(chopsConf);

            ResultWaitingDiscoveryCallbackAdapter discoverCb = new ResultWaitingDiscoveryCallbackAdapter();
            chops.startDiscovery(discoverCb);
            DiscoveryResult discoveryResult = discoverCb.getResult();
            asserNotNull(discoveryResult, "BaseBenchmarkRunActivity.offlineSideloadDLC 'discoveryResult' is null");

            ChopsProductManifest productManifest = discoveryResult.getManifest(discoveryResult.getCurrentProductManifestKey());
            asserNotNull(productManifest, "BaseBenchmarkRunActivity.offlineSideloadDLC 'productManifest' is null");

            ImmutableList<ChopsDlcKey> allDlcKeys = productManifest.getDlcKeys();

            SideloadingUpdateCallbackAdapter cb = new SideloadingUpdateCallbackAdapter();
            // The update is started with the discovery result already held by the callback, so
            // this getResult returns at once without waiting again.
            chops.startUpdate(discoverCb.getResult(), ImmutableList.copyOf(allDlcKeys), cb);
            cb.waitUpdate();

            // Both checks throw, and stateInstallDlc only logs them. For example, an update that
            // ends at 60 percent fails this check before its state is looked at.
            if (100 != cb.getLastProgressPercentage()) {
                String msg = String.format("BaseBenchmarkRunActivity.offlineSideloadDLC DLC was not fully installed - %d",  cb.getLastProgressPercentage());
                log.error(msg);
                throw new Exception(msg);
            }

            if (UpdateCallback.UpdateState.COMPLETED != cb.getLastState()) {
                String msg = String.format("BaseBenchmarkRunActivity.offlineSideloadDLC Chopstools state is not completed - %s",  cb.getLastState());
                log.error(msg);
                throw new Exception(msg);
            }

           log.info("BaseBenchmarkRunActivity.offlineSideloadDLC succeeded");

        }

        /**
         * Logs the description and throws a plain Exception carrying it when the value is null.
         */
        private void asserNotNull (Object object, String description) throws Exception {
            if (object == null) {
                log.error(description);
                throw new Exception(description);
            }
        }

        /**
         * Any JavaScript bridge activity is cancelled before the monitoring services start; the
         * state itself is returned unchanged.
         */
        @Override
        protected BmRunExecutionState stateInitializeBenchmark(BmRunFsmEvent event) {
            final JavaScriptBridge jsBridge = Booga.getJavaScriptBridge();
            if (jsBridge != null) {
                jsBridge.cancel();
            }

            log.debug("start monitoring service in stateInitializeBenchmark");
            startServices();
            return event.getExecutionState();
        }

        /**
         * Repeated events in this state only refresh the dialog message, because
         * showBatteryWaitDialog reuses an existing dialog.
         */
        @Override
        protected BmRunExecutionState stateWaitNotEnoughBattery(BmRunFsmEvent event) {
            showBatteryWaitDialog(getBatteryWaitString());
            return event.getExecutionState();
        }

        /**
         * Same dialog as the low-battery wait, but with the charging text, so switching between
         * the two wait states changes only the message.
         */
        @Override
        protected BmRunExecutionState stateWaitBatteryCharging(BmRunFsmEvent event) {
            showBatteryWaitDialog(getChargingWaitString());
            return event.getExecutionState();
        }

        /**
         * Throws if no wait dialog is shown. The maximum power source is reset so that a charger
         * seen while waiting does not make stateWorkloadResultAvailable report a plugged device in
         * a battery test.
         */
        @Override
        public BmRunExecutionState stateCloseBatteryWaitDialog(BmRunFsmEvent event) {
            closeBatteryWaitDialog();
            // forget any power source detected while waiting
            getWorkloadEventService().resetMaxDetectedPowerSourceType();
            return event.getExecutionState();
        }

        /**
         * Tells the event service that the benchmark starts and pushes the first progress update.
         */
        @Override
        protected BmRunExecutionState stateBeforeFirstWorkload(BmRunFsmEvent event) {
            getWorkloadEventService().onStartBenchmark();
            updateProgress(event);
            return event.getExecutionState();
        }

        /**
         * Kills the workload process left running by a previous workload, waits for it to die
         * and runs the garbage collector.
         */
        private final void murderWorkload() {
            // Targets the process named after the package with the :workload suffix, matched
            // ignoring case. Each match is killed and awaited, then followed by two garbage
            // collections with finalization in between.
            final ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
            final String targetProcess = getApplicationContext().getPackageName() + ":workload";

            log.debug("Killing process {}", targetProcess);

            // Only processes listed at this moment are checked; if no workload process is running,
            // the method does nothing.
            final List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
            for (final ActivityManager.RunningAppProcessInfo procInfo : procList) {
                if (procInfo.processName.equalsIgnoreCase(targetProcess)) {

                    log.debug("Killing workload process");
                    android.os.Process.killProcess(procInfo.pid);
                    waitForPidDeath(procInfo.pid, activityManager);
                    System.gc();
                    System.runFinalization();
                    System.gc();
                }
            }
        }

        /**
         * Blocks the calling thread, the main thread here, rescanning the process list every 100
         * ms until the pid is absent. An interrupt ends the wait early.
         */
        private void waitForPidDeath(int pid, ActivityManager activityManager) {
            boolean found = true;
            while (found) {
                found = false;
                for (final ActivityManager.RunningAppProcessInfo procInfo : activityManager.getRunningAppProcesses()) {
                    if (procInfo.pid == pid) {
                        found = true;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            log.info("interrupted while waiting for workload pid to die, skipping death checks");
                            return;
                        }
                        break;
                    }
                }
            }
            log.debug("Pid {} no longer found in the running app processes list", pid);
        }

        /**
         * Before launching, it kills any leftover workload process, records BEGIN_WORKLOAD_INIT
         * and stops the services. It then starts the workload activity with its id as request code
         * and moves to WORKLOAD_STARTED. Services stay stopped until a result or the watchdog
         * restarts them in stateWorkloadStarted.
         */
        @Override
        protected BmRunExecutionState stateStartWorkload(BmRunFsmEvent event) {
            murderWorkload();
            getWorkloadEventService().recordEvent(fsmEventfactory.getMonitoringEvent(BenchmarkEventType.BEGIN_WORKLOAD_INIT));
            log.debug("stop monitoring service in stateStartWorkload");
            stopServices();

            Workload workload = event.getCurrentWorkload();

            final int newProgress;
            final float testProgress;

            final JavaScriptBridge jsBridge = Booga.getJavaScriptBridge();
            if (jsBridge != null) {
                final ProgressModel progressModel = jsBridge.getProgressModel();
                newProgress = progressModel.getPercentageCompleted();
                testProgress = 100.0F / progressModel.getTotal();
            } else {
                newProgress = 0;
                testProgress = 0;
            }

            // Example: 40 percent completed and a total of 5 give 100 / 5 = 20.0, so the end
            // target is round(60.0) = 60. A battery test sends 0 as the end target, and without a
            // bridge both values are 0. A total of 0 makes testProgress infinite, and Math.round
            // then returns Integer.MAX_VALUE.
            final int relativeProgressTarget = Math.round(newProgress + testProgress);
            final int absoluteProgressTarget = isBatteryTest() ? 0 : relativeProgressTarget;

            final Context context = BaseBenchmarkRunActivity.this;

            // The null check comes after the progress work, so a missing workload fails with
            // NullPointerException before any intent is built.
            Preconditions.checkNotNull(workload);

            Class<? extends Activity> workloadClass = getWorkloadActivityClass(workload);

            Intent workloadIntent = new Intent(context, workloadClass);

            // Start and end progress are stored as workload settings, so the workload activity
            // receives them with the workload in the intent.
            workload.setSetting(new ConcreteSetting(
                    SettingType.WORKLOAD_PROGRESS_START,
                    newProgress));
            workload.setSetting(new ConcreteSetting(
                    SettingType.WORKLOAD_PROGRESS_END,
                    absoluteProgressTarget));

            // Each workload gets the folder that sendResultXmlBack later collects and deletes.
            workload.setSetting(new ConcreteSetting(SettingType.MONITORING_DATA_FOLDER, monitoringDataFolder));

            BenchmarkUtil.storeWorkloadToIntent(workload, workloadIntent);  // Transport the context

            final int workloadIndex = event.getExecutionState().getCurrentWorkloadIndex();
            final int pass = event.getExecutionState().getLoopingCounter();
            // The workload id is the request code that onActivityResult maps back to a workload
            // index.
            final int requestCode = event.getExecutionState().getCurrentWorkloadId();

            log.info("STARTING WORKLOAD {}, pass {} workloadIndex {}, workloadId/requestCode {}",
                    workload.getType(), pass, workloadIndex, requestCode);

            startActivityForResult(workloadIntent, requestCode);
            return event.getExecutionState().stateTransition(BmRunExecutionFsmState.WORKLOAD_STARTED);
        }

        /**
         * Only three events act here. A resume starts the watchdog, a watchdog timeout injects a
         * timeout result, and a real result cancels the watchdog. The last two restart services
         * and move to WAIT_SERVICES_AFTER_WORKLOAD.
         */
        @Override
        protected BmRunExecutionState stateWorkloadStarted(BmRunFsmEvent event) {
            switch (event.getType()) {
                case BM_RUN_ACTIVITY_RESUME:
                    // the watchdog guards against a workload that never returns a result
                    watchdog.startWatchdog();
                    break;
                case WORKLOAD_WATCHDOG_FIRED:
                    log.debug("start monitoring service in stateWorkloadStarted / WORKLOAD_WATCHDOG_FIRED");
                    startServices();
                    // This will enter after watchdog has timed out
                    // Register a timeout result for the current workload
                    log.info("stateWorkloadStarted: WORKLOAD_WATCHDOG_FIRED: Injecting timeout error");
                    // The injected result has code 0, status INIT_FAIL and text Timeout, and is
                    // integrated the same way as a returned result.
                    getBenchmarkRunState().integrateCurrentWorkloadResult(
                            new WorkloadResult(0, Status.INIT_FAIL, "Timeout"));
                    return event.getExecutionState().stateTransition(BmRunExecutionFsmState.WAIT_SERVICES_AFTER_WORKLOAD);
                case WORKLOAD_RESULT_ADDED:
                    // start waiting for the next cleanup for the workload
                    log.debug("start monitoring service in stateWorkloadStarted / WORKLOAD_RESULT_ADDED");
                    startServices();
                    watchdog.cancelWatchdog();
                    return event.getExecutionState().stateTransition(BmRunExecutionFsmState.WAIT_SERVICES_AFTER_WORKLOAD);
            }
            return event.getExecutionState();
        }

        /**
         * In a battery test, a plugged maximum detected power source registers
         * ERROR_POWER_SOURCE_CHANGED without changing the run state. END_WORKLOAD_DEINIT is
         * recorded in every case.
         */
        @Override
        protected BmRunExecutionState stateWorkloadResultAvailable(BmRunFsmEvent event) {
            final SystemInfo systemInfo = getWorkloadEventService().getLatestSystemInfo();

            if (isBatteryTest() && systemInfo.getPowerSource().getMaxDetectedType().isPlugged()) {
                registerBenchmarkRunError(Status.ERROR_POWER_SOURCE_CHANGED, "Device plugged in while running battery test.");
            }
            getWorkloadEventService().recordEvent(fsmEventfactory.getMonitoringEvent(BenchmarkEventType.END_WORKLOAD_DEINIT));
            return event.getExecutionState();
        }

        /**
         * configureDataBuffer applies only to the current service instance. A service recreated
         * later by startServices gets its size from createWorkloadEventService.
         */
        @Override
        protected BmRunExecutionState stateWillRunNextWorkload(BmRunFsmEvent event) {
            // note that in battery test the buffer is increased from the default
            int pollingBufferSize = getProduct() == Product.DM_ANDROID ? POLLING_BUFFER_SIZE_3DMARK : POLLING_BUFFER_SIZE_PCMARK;
            // Applies the same size rule as createWorkloadEventService to the current service,
            // then updates progress. For example, a battery test always uses 100 and a normal
            // DM_ANDROID run uses 1.
            if (isBatteryTest()) {
                pollingBufferSize = 100;
            }
            getWorkloadEventService().configureDataBuffer(pollingBufferSize);
            updateProgress(event);
            return event.getExecutionState();
        }

        /**
         * Order matters. stopServices flushes the monitoring data, finalizeResult adds scores to
         * the run state, and sendResultXmlBack builds the result file from both and sets the
         * result. Only then does finish close the activity, so the caller receives that result.
         */
        @Override
        protected BmRunExecutionState stateFinalizeBenchmarkResult(BmRunFsmEvent event) {
            // done, return results.
            log.info("run completed, errors:{}", event.getRunErrors());
            log.debug("stopping monitoring service in stateFinalizeBenchmarkResult");
            stopServices();
            finalizeResult();
            sendResultXmlBack();
            finish();
            return event.getExecutionState();
        }

        /**
         * Kills the workload process before the base class handles completion.
         */
        @Override
        protected BmRunExecutionState stateBenchmarkCompleted(BmRunFsmEvent event) {
            murderWorkload();
            return super.stateBenchmarkCompleted(event);
        }

    }

    /**
     * Turns asynchronous discovery into a blocking getResult. The success and failure callbacks
     * notify the shared lock, and getResult waits only when neither has happened yet; after a
     * failure it returns null.
     */
    class ResultWaitingDiscoveryCallbackAdapter extends DiscoveryCallbackAdapter {

        private Object resultLock = new Object();
        /**
         * Volatile because it is written on the callback thread and read by the thread waiting in
         * getResult.
         */
        private volatile boolean failed;

        @Override
        public void onFailed() {
            super.onFailed();
            failed = true;
            notifyOn(resultLock);
        }

        @Override
        public void onUpdateAnalysisCompleted(final DiscoveryResult result) {

            // The base class is called before notifying, so its result is there when the waiting
            // thread wakes and calls super.getResult.
            super.onUpdateAnalysisCompleted(result);

            synchronized (resultLock) {
                notifyOn(resultLock);
            }
        }

        @Override
        public DiscoveryResult getResult() {
            // checked under the lock the callbacks notify on, so a result or failure that comes
            // before the wait is not missed
            synchronized (resultLock) {
                if (super.getResult() == null && !failed) {
                    waitOn(resultLock);
                }
            }
            // Returns null after a failure, which both callers treat as failed discovery.
            return super.getResult();
        }
    }

    /**
     * Records the last progress and state reported by the DLC update, and lets offlineSideloadDLC
     * block in waitUpdate until a terminal state.
     */
    private class SideloadingUpdateCallbackAdapter extends UpdateCallbackAdapter {

        private Object updateLock = new Object();
        private UpdateCallback.UpdateState lastState;
        private Progress lastProgress;

        @Override
        public void onUpdateProgress(final ImmutableCollection<ChopsDlcKey> dlc, final Progress progress) {
            super.onUpdateProgress(dlc, progress);
            lastProgress = progress;
        }

        @Override
        public void onStateChange(ImmutableCollection<ChopsDlcKey> dlcs, UpdateCallback.UpdateState state) {
            super.onStateChange(dlcs, state);
            lastState = state;

            // Non-terminal states are only recorded, so the waiter keeps waiting through
            // intermediate states.
            if (!state.isTerminalState()) {
                return;
            }

            // wake up the waiter on any terminal state, the caller checks whether the update completed
            notifyOn(updateLock);
        }

        /**
         * Returns at once when the last recorded state is already terminal; otherwise it waits for
         * one notify.
         */
        public void waitUpdate() {
            synchronized (updateLock) {
                if (lastState == null || !lastState.isTerminalState()) {
                    waitOn(updateLock);
                }
            }
        }

        public UpdateCallback.UpdateState getLastState() {
            return lastState;
        }

        /**
         * Reads the last recorded Progress, so at least one progress callback must have arrived
         * before it is called.
         */
        public int getLastProgressPercentage() {
            return lastProgress.getPercentage();
        }
    }

    /**
     * Java requires holding the monitor to call notifyAll, otherwise it throws
     * IllegalMonitorStateException; any exception here is logged and ignored.
     */
    private void notifyOn(Object lock) {
        synchronized (lock) {
            try {
                lock.notifyAll();
            } catch (final Exception e) {
                log.error("BaseBenchmarkRunActivity.notifyOn {}", e.getMessage());
            }
        }
    }

    /**
     * wait releases the monitor while sleeping, so the callback thread can enter notifyOn. An
     * interrupt is logged, and the caller continues with whatever state has been recorded.
     */
    private void waitOn(Object lock) {
        synchronized (lock) {
            try {
                lock.wait();
            } catch (final InterruptedException e) {
                log.error("BaseBenchmarkRunActivity.waitOn {}", e.getMessage());
            }
        }
    }

    protected int getIconId() {
        return 0;
    }

    /*
     * Event factory bound to the run state and services of this activity.
     */
    private class FsmEventFactory extends AbstractBmRunFsmEventFactory {

        /**
         * Delegates to the activity, so the factory always sees the current run state, which is
         * null after onDestroy.
         */
        @Override
        protected BenchmarkRunState getBenchmarkRunState() {
            return BaseBenchmarkRunActivity.this.getBenchmarkRunState();
        }

        @Override
        protected boolean isWorkloadCleanedUp() {
            return BaseBenchmarkRunActivity.this.isWorkloadCleanedUp();
        }

        @Override
        protected IWorkloadEventService getWorkloadEventService() {
            return BaseBenchmarkRunActivity.this.getWorkloadEventService();
        }

        /**
         * Example: in a battery test, a refreshed system info reporting a level of 0 still counts
         * as not refreshed, while a level of 1 defers to the base class.
         */
        @Override
        public boolean isSystemInfoRefreshed() {
            // In battery test the system info is not considered refreshed
            // until a battery level above zero has been read.
            if (BaseBenchmarkRunActivity.this.isBatteryTest() && getSystemInfo().getBattery().getLevel() <= 0) {
                return false;
            } else {
                return super.isSystemInfoRefreshed();
            }
        }

    }

    /**
     * In case any specific waiting for cleanup is needed, this is a callback that can be overwritten.
     * @return true if the current workload has been cleaned up. 
     */
    public boolean isWorkloadCleanedUp() {
        return true;
    }

    /**
     * Back button press cancels the benchmark run.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key records a CANCEL error without
        // closing the activity.
        registerBenchmarkRunError(Status.CANCEL, "Back button press in benchmark run activity.");
    }

    /**
     * When no service exists, one is created; because createWorkloadEventService assigns the
     * field, it is kept for later calls.
     */
    protected IWorkloadEventService getWorkloadEventService() {

        if (workloadEventService == null) {
            // automatically creates a new one
            return createWorkloadEventService();
        } else {
            return workloadEventService;
        }
    }

    /**
     * Starts/restarts the monitoring services, creating the workload event service and the system info poller
     * if they do not exist yet.
     */
    private void startServices() {
        // Fresh system info is requested before the new service is created. Each part is created
        // only if missing, so repeated calls do not restart services that are running.
        if (workloadEventService == null) {
            fsmEventfactory.requestFreshSystemInfo();
            workloadEventService = createWorkloadEventService();
        }
        if (systemInfoPoller == null) {
            systemInfoPoller = getSystemInfoPoller(workloadEventService);
            systemInfoPoller.startHardwareBroadcast();
        }
    }

    /**
     * Each call creates a new temporary CSV, named by System.nanoTime, inside the monitoring
     * folder and assigns the field itself, replacing any current service. The buffer size follows
     * the same rule as stateWillRunNextWorkload.
     */
    protected IWorkloadEventService createWorkloadEventService() {
        String monitoringDataTempFileName = monitoringDataFolder + File.separator + System.nanoTime() + ".csv";
        log.debug("Creating monitoringdata service, using file: " + monitoringDataTempFileName);
        workloadEventService = new MonitoringDataService(this, new File(monitoringDataTempFileName));
        int bufferSize = getProduct() == Product.DM_ANDROID ? POLLING_BUFFER_SIZE_3DMARK : POLLING_BUFFER_SIZE_PCMARK;
        if (isBatteryTest()) {
            bufferSize = 100;
        }
        workloadEventService.configureDataBuffer(bufferSize);
        return workloadEventService;
    }

    /**
     * The interval is set through a static setter before the poller is built: the battery delay in
     * a battery test, the default one otherwise.
     */
    protected SystemInfoPoller getSystemInfoPoller(IWorkloadEventService eventService) {
        int pollingInterval = isBatteryTest() ? SystemInfoPoller.POLLING_DELAY_BATTERY : SystemInfoPoller.POLLING_DELAY_DEFAULT;
        SystemInfoPoller.setPollingInterval(pollingInterval);
        return new SystemInfoPoller(getBaseContext(), eventService);
    }

    /**
     * Flushes the monitoring data and releases the monitoring services.
     */
    void stopServices() {
        // Flushes before dropping the service, so buffered data reaches the temporary file. Both
        // fields end up null whether or not they were set.
        log.debug("stopping services");
        if (workloadEventService != null) {
            workloadEventService.flushMonitoringData();
            workloadEventService = null;
        }
        if (systemInfoPoller != null) {
            systemInfoPoller.pause();
            systemInfoPoller = null;
        }
    }

    /**
     * The one abstract member: the activity class that stateStartWorkload launches for a workload.
     */
    protected abstract Class<? extends Activity> getWorkloadActivityClass(Workload workload);

    protected NativeWrapperInterface getNativeWrapper(Workload workload) {
        return null;
    }

    protected int getBatteryStateText(BmRunExecutionFsmState battFsmState) {
        return 0;
    }

    /**
     * Text of the low-battery wait dialog, used by stateWaitNotEnoughBattery and by
     * showBatteryWaitDialog without arguments.
     */
    public String getBatteryWaitString() {
        return "Charging...the battery level is not high enough";
    }

    /**
     * Text shown by stateWaitBatteryCharging while a charger is connected.
     */
    public String getChargingWaitString() {
        return "Please disconnect the power lead or charging cable to begin the test";
    }

    /**
     * Message shown while the automation dlc is installed.
     * 
     * @return the string for the resource id given by getAutomationDlcInstallationProgressText
     */
    public String getAutomationInstallationString() {
        // Used as the DLC install dialog message. getString with the default resource id 0 throws
        // Resources.NotFoundException, so a subclass that enables automation installs must
        // override the id.
        return getString(getAutomationDlcInstallationProgressText());
    }

    /**
     * Refer to getAutomationInstallationString comment.
     * 
     * @return the string resource id of the automation dlc installation message
     */
    protected int getAutomationDlcInstallationProgressText() {
        return 0;
    }
    
    /*
     * this is needed for installing the automation dlc.
     */
    private WebViewHandler getWebViewHandler() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public String getDownloadProgressText(Progress lastProgress) {
        return "";
    }

    @Override
    public String getDownloadInProgress(Product product) {
        return "";
    }

    @Override
    public String getDownloadCompleted() {
        return "";
    }

    @Override
    public String getDownloadCompleted(Product product) {
        return "";
    }

    @Override
    public void requestPageReload() {
        
    }

    /**
     * Handed to BmRunFsmDriver in onCreate. The same factory also creates the monitoring events
     * recorded at workload start and end.
     */
    public AbstractBmRunFsmEventFactory getFsmEventfactory() {
        return fsmEventfactory;
    }

    @Override
    public AbstractMainActivity getMainActivity() {
        return null;
    }

    @Deprecated
    protected boolean isShowFinalErrorDialog() {
        return false;
    }
}
