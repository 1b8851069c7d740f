/*
 * Runs one benchmark workload inside an Android activity and hands its outcome back to the
 * launching activity as packed result XML. onCreate deserializes the settings XML, keeps the
 * screen on and starts a monitoring service with a system-info poller. onResume stamps the start
 * time, sends the BEGIN event and calls the subclass's startRunningWorkload; the subclass later
 * calls workloadFinished or workloadFailed. Back presses, pauses that are not part of finishing,
 * and finish() without a prior result all produce CANCEL results. The resultXmlSent flag is shared
 * by these paths, so only the first result is stored with setResult. Helpers resolve workload
 * files from a configured resource root or app assets, and drive a tag-based progress view.
 */
package com.nornetec.booga.workload;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Setting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.serialization.ResultSerializer;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.StringUtils;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.services.IWorkloadEventService;
import com.nornetec.booga.services.MonitoringDataService;
import com.nornetec.booga.util.MemoryUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.InPlaceRollingLogFile;

/**
 * Subclasses supply startRunningWorkload and buildWorkloadResult, and must call workloadFinished
 * or workloadFailed when the run ends; otherwise only a cancel path produces a result.
 */
public abstract class BaseWorkloadActivity extends Activity {

    private static final Logger logger = LoggerFactory.getLogger(BaseWorkloadActivity.class);

    /**
     * Stays null until onCreate builds the MonitoringDataService; onEvent and
     * stopMonitoringService dereference it without a check.
     */
    protected IWorkloadEventService workloadEventService = null;

    /**
     * Created in onCreate; onResume and onPause call it unconditionally, so both rely on onCreate
     * having finished.
     */
    private SystemInfoPoller systemInfoPoller;

    /**
     * Replaced wholesale in onCreate; every typed getter below reads from it through
     * getSettingByType.
     */
    private List<ConcreteSetting> settings = new ArrayList<ConcreteSetting>();

    /**
     * System.nanoTime has an arbitrary origin, so start_time and end_time are only meaningful
     * relative to each other.
     */
    private long startTimeNanos;

    private long endTimeNanos;

    /**
     * Set by the first sendResultXmlBack call; finish() and later failure paths check it so an
     * earlier result is never overwritten.
     */
    private boolean resultXmlSent = false;

    private ResultSerializer serializer;
    
    /**
     * Divisor in calculateProgress, set from the UI thread by initializeProgressIndicator. A zero
     * value makes the float division give infinity or NaN instead of throwing.
     */
    private float workloadInternalMaximumProgress = 1;
    /**
     * Created on first use, then reused for both settings deserialization and result
     * serialization.
     */
    public ResultSerializer getSerializer() {
        if (serializer == null) {
            serializer = new JavaxDomResultXmlSerializerImpl();
        }
        return serializer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the first logger call in this method so the rolling log is written under the
        // cache directory.
        InPlaceRollingLogFile.setInPlaceRollingLogFileLocation(getCacheDir());

        logger.info("call to BaseWorkloadActivity.onCreate");
        super.onCreate(savedInstanceState);

        // Every new instance starts with no result sent, so finish() will report CANCEL unless a
        // real result is stored first.
        resultXmlSent = false;

        // The launch Intent extra takes priority; a null or empty value falls back to
        // findSettingsXml, which throws unless a subclass overrides it.
        String settingsXml = getIntent().getStringExtra("com.nornetec.android.SettingsXml");
        if (StringUtils.isEmptyOrNull(settingsXml)) {
            settingsXml = findSettingsXml();
        }
        
        settings = getSerializer().deserializeSettingsXml(settingsXml);
        logger.info("SETTINGS RECEIVED: {} \n -> {}", settingsXml, settings);

        // Keep the screen on and show the workload over the lock screen
        Window window = getWindow();
        // The same value is passed as flags and mask, so only these four window bits are changed
        // and the rest stay as they were.
        final int WINDOW_FLAGS = (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setFlags(WINDOW_FLAGS, WINDOW_FLAGS);

        // Start monitoring service
        startMonitoringService(getMonitoringDataFileName(settings));
    }

    /**
     * Called if the Activity launch Intent did not contain settings XML information.
     * 
     * @return settings XML
     */
    protected String findSettingsXml() {
        // Thrown from onCreate, so an activity launched without the settings extra fails at
        // creation unless a subclass overrides this method.
        throw new RuntimeException("Settings XML not found and findSettingsXml is not implemented!" +
                "Did you forget to include the settings XML in Intent extras?");
    }
    
    /**
     * Invoked from onResume on every resume, after the BEGIN event; any Exception it throws
     * becomes an ERROR result and finishes the activity.
     */
    abstract public void startRunningWorkload();

    @Override
    protected void onResume() {
        logger.info("call to BaseWorkloadActivity.onResume");
        super.onResume();

        // The poller is resumed before timing starts. onPause pauses it again through
        // stopMonitoringService.
        systemInfoPoller.resume();

        // startTimeNanos is taken before the BEGIN event and the workload start, so the reported
        // start_time includes both. A failure to start is logged and reported as an ERROR result,
        // which also finishes the activity.
        try {
            startTimeNanos = System.nanoTime();
            sendBeginWorkloadWorkEvent();
            startRunningWorkload();
        } catch (Exception e) {
            logger.error("could not start workload", e);
            workloadFailed("Workload failed to start.");
        }
    }

    @Override
    protected void onPause() {
        logger.info("call to BaseWorkloadActivity.onPause");
        // A pause that is not part of finishing, such as another activity covering this one,
        // cancels the run. failWith then stores a CANCEL result and calls finish, after the
        // monitoring data has been flushed.
        systemInfoPoller.pause();
        stopMonitoringService();
        if (!isFinishing()) {
            workloadCancelled();
        }
        super.onPause();
    }
    
    public List<ConcreteSetting> getSettings() {
        return settings;
    }

    /**
     * Builds an Event from the SET_NAME and WORKLOAD_NAME settings, passes its string form to the
     * monitoring service, and throws IllegalArgumentException if either setting is missing.
     */
    protected void onEvent(BenchmarkEventType event) {
        Intent eventIntent = new Intent();
        eventIntent.setAction("com.nornetec.event");
        Event evt = new Event(event, WorkloadSetTypeUtil
                .getByName(getStringSetting(SettingType.SET_NAME)), WorkloadType
                .findByName(getStringSetting(SettingType.WORKLOAD_NAME)), -1, -1);

        workloadEventService.receiveWorkloadEvent(evt.toString());
    }

    /*
     * Calls finish() if the activity is finishing
     */
    @Override
    protected void onStop() {
        logger.info("call to BaseWorkloadActivity.onStop");
        
        super.onStop();
        // A repeated finish() stores nothing new, because resultXmlSent is already true after the
        // first result.
        if (isFinishing()) {
            finish();
        }
    }

    /*
     * Send unsent result xml back with cancel status, then finish
     */
    @Override
    public void finish() {
        logger.info("call to BaseWorkloadActivity.finish resultXmlSent: {}", resultXmlSent);
        
        if (!resultXmlSent) {
            // Zero duration with CANCEL status; sendResultXmlBack still adds start_time and
            // end_time, stamping end_time now.
            sendResultXmlBack(new WorkloadResult(0, Status.CANCEL));
        }
        super.finish();
    }

    /**
     * Throws IllegalArgumentException when the setting is absent; the asset helpers catch that
     * exception to detect a missing resource root.
     */
    public int getIntegerSetting(SettingType t) {
        Setting s = getSettingByType(t);
        if (s == null) {
            throw new IllegalArgumentException("No such setting " + t);
        } else {
            return s.getIntValue();
        }
    }

    /**
     * Linear scan in deserialized order; the first setting of the given type wins and null means
     * absent.
     */
    protected Setting getSettingByType(SettingType t) {
        for (Setting s : settings) {
            if (s.getType() == t) {
                return s;
            }
        }
        return null;
    }

    /**
     * Same lookup as getIntegerSetting, but returns defaultValue instead of throwing when the type
     * is absent.
     */
    public int getIntegerSettingOrDefault(SettingType t, int defaultValue) {
        Setting s = getSettingByType(t);
        if (s == null) {
            return defaultValue;
        } else {
            return s.getIntValue();
        }
    }

    /**
     * Throws IllegalArgumentException when absent; conversion is left to the Setting.
     */
    public float getFloatSetting(SettingType t) {
        Setting s = getSettingByType(t);
        if (s == null) {
            throw new IllegalArgumentException("No such setting " + t);
        } else {
            return s.getFloatValue();
        }
    }

    public boolean getBooleanSetting(SettingType t) {
        Setting s = getSettingByType(t);
        if (s == null) {
            throw new IllegalArgumentException("No such setting " + t);
        } else {
            return s.getBooleanValue();
        }
    }

    /**
     * Returns defaultValue only when the type is absent; a present setting is always converted by
     * the Setting.
     */
    public boolean getBooleanSettingOrDefault(SettingType t, boolean defaultValue) {
        Setting s = getSettingByType(t);
        if (s == null) {
            return defaultValue;
        } else {
            return s.getBooleanValue();
        }
    }

    public double getDoubleSetting(SettingType t) {
        Setting s = getSettingByType(t);
        if (s == null) {
            throw new IllegalArgumentException("No such setting " + t);
        } else {
            return s.getDoubleValue();
        }
    }

    /**
     * Used for names and paths; absence throws, and getAssetFile, getAssetFilePath and
     * getAssetFileDescriptor catch this to fall back to assets.
     */
    public String getStringSetting(SettingType t) {
        Setting s = getSettingByType(t);
        if (s == null) {
            throw new IllegalArgumentException("No such setting " + t);
        } else {
            return s.getStringValue();
        }
    }

    /**
     * Only the first call acts: it sends the END event, marks the result as sent, and stores
     * RESULT_OK whatever the result's status, since CANCEL or ERROR travels inside the XML. The
     * flag is set before the intent is built, so a throw from storeWorkloadSetXml still blocks any
     * later result.
     */
    protected void sendResultXmlBack(WorkloadResult workloadResult) {
        logger.info("call to BaseWorkloadActivity.sendResultXmlBack {}", resultXmlSent ? "xml already sent" : "sending for first time");
        if (!resultXmlSent) {
            onEvent(BenchmarkEventType.END_WORKLOAD_WORK);
            resultXmlSent = true;

            Intent resultIntent = new Intent();
            storeWorkloadSetXml(resultIntent, workloadResult);

            setResult(RESULT_OK, resultIntent);
        }
    }

    /**
     * Logs app memory figures, then sends the BEGIN event; onResume calls it right after stamping
     * startTimeNanos.
     */
    public void sendBeginWorkloadWorkEvent() {
        logger.info("Memory usage, total=" + MemoryUtils.getTotalMemoryBytesApp() + ", used="
                + MemoryUtils.getFreeMemoryBytesApp());
        onEvent(BenchmarkEventType.BEGIN_WORKLOAD_WORK);
    }

    /**
     * Any Throwable from building or sending the result becomes an ERROR result. If
     * sendResultXmlBack had already set the flag, failWith only finishes, and the first result
     * stands.
     */
    public void workloadFinished() {
        logger.info("call to BaseWorkloadActivity.workloadFinished");

        try {
            WorkloadResult workloadResult = buildWorkloadResult();
            sendResultXmlBack(workloadResult);
            finish();
        } catch (Throwable e) {
            logger.error("workload failed to build workload result", e);
            WorkloadResult workloadResult = new WorkloadResult(0, Status.ERROR);
            workloadResult.setErrorMessage("Workload failed to produce result.");
            failWith(workloadResult);
        }

    }

    /**
     * Send comes before finish, so finish() sees resultXmlSent true and adds no CANCEL result of
     * its own.
     */
    private void failWith(WorkloadResult workloadResult) {
        logger.info("call to BaseWorkloadActivity.failWith {}", workloadResult);
        sendResultXmlBack(workloadResult);
        finish();
    }

    /**
     * Zero-duration ERROR result carrying the caller's message, then finish; ignored if a result
     * was already sent.
     */
    public void workloadFailed(String errorMessage) {
        logger.info("call to BaseWorkloadActivity.workloadFailed message: {}", errorMessage);
        WorkloadResult workloadResult = new WorkloadResult(0, Status.ERROR, errorMessage);
        failWith(workloadResult);
    }

    /**
     * Reached from onBackPressed and from onPause when not finishing; the fixed message is stored
     * on a CANCEL result.
     */
    public void workloadCancelled() {
        logger.info("call to BaseWorkloadActivity.workloadCancelled");
        WorkloadResult workloadResult = new WorkloadResult(0, Status.CANCEL);
        workloadResult.setErrorMessage("User cancelled the benchmark run.");
        failWith(workloadResult);
    }

    /**
     * Called only from workloadFinished; a Throwable here is turned into a generic ERROR result.
     */
    public abstract WorkloadResult buildWorkloadResult();

    protected void storeWorkloadSetXml(Intent resultIntent, WorkloadResult workloadResult) {
        logger.info("call to BaseWorkloadActivity.storeWorkloadSetXml");

        // End time is stamped when the result is stored, including cancels from finish(). Example:
        // startTimeNanos 5000000000 and endTimeNanos 7500000000 give start_time 5.0 s and end_time
        // 7.5 s.
        endTimeNanos = System.nanoTime();
        double startTimeSec = startTimeNanos / 1000000000.0;
        double endTimeSec = endTimeNanos / 1000000000.0;

        logger.info("workload {} run times {} - {}", getStringSetting(SettingType.WORKLOAD_NAME), startTimeSec, endTimeSec);

        workloadResult.addSecondaryResultItem(new CustomWorkloadResultItem("start_time", "s", startTimeSec));

        workloadResult.addSecondaryResultItem(new CustomWorkloadResultItem("end_time", "s", endTimeSec));

        // The storeResultXml hook gets the unpacked XML text, while the intent carries the packed
        // bytes.
        String resultXml = getSerializer().serializeWorkloadResult(workloadResult);
        storeResultXml(resultXml);
        // A RuntimeException while packing is only logged; the intent then has no result extra,
        // but setResult is still called with it.
        try {
            byte [] xmlBytes = XmlUtil.pack(resultXml);
            logger.info("packed xml size: {} bytes", xmlBytes.length);
            resultIntent.putExtra("com.nornetec.android.WorkloadResultXml", xmlBytes);
        } catch (RuntimeException e) {
            logger.error("failed to deflate result", e);
        }
    }

    /**
     * Reimplement this method to store the result XML to a file
     */
    protected void storeResultXml(String resultXml) {
        // no-op by default
    }

    /**
     * Cancels instead of calling super, so failWith stores CANCEL and calls finish itself.
     */
    @Override
    public void onBackPressed() {
        logger.info("call to BaseWorkloadActivity.onBackPressed");
        workloadCancelled();
    }
    
    /**
     * Logs and delegates to the framework; the overrides from here through onAttachFragment, and
     * the window callbacks after dispatchTouchEvent, do the same.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        logger.info("call to BaseWorkloadActivity.onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        logger.info("call to BaseWorkloadActivity.onPostCreate");
        super.onPostCreate(savedInstanceState);
    }
    
    @Override
    protected void onStart() {
        logger.info("call to BaseWorkloadActivity.onStart");
        super.onStart();

    }
    @Override
    protected void onRestart() {
        logger.info("call to BaseWorkloadActivity.onRestart");
        super.onRestart();
    }
    
    @Override
    protected void onPostResume() {
        logger.info("call to BaseWorkloadActivity.onPostResume");
        super.onPostResume();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        logger.info("call to BaseWorkloadActivity.onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onUserLeaveHint() {
        logger.info("call to BaseWorkloadActivity.onUserLeaveHint");
        super.onUserLeaveHint();
    }
    
    @Override
    protected void onDestroy() {
        logger.info("call to BaseWorkloadActivity.onDestroy");
        super.onDestroy();
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.info("call to BaseWorkloadActivity.onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onLowMemory() {
        logger.info("call to BaseWorkloadActivity.onLowMemory");
        super.onLowMemory();
    }
    
    @Override
    public void onTrimMemory(int level) {
        logger.info("call to BaseWorkloadActivity.onTrimMemory level:{}", level);
        super.onTrimMemory(level);
    }
    
    @Override
    public void onAttachFragment(Fragment fragment) {
        logger.info("call to BaseWorkloadActivity.onAttachFragment");
        super.onAttachFragment(fragment);
    }
    
    /**
     * Returns without calling super, so touches reach no view, and onTouchEvent and
     * onUserInteraction are not called through normal touch dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // prevent screen touching during run by not handling touch events
        return false;
    }
    
    /**
     * Because dispatchTouchEvent never calls super, touch input does not arrive here through
     * normal dispatch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        logger.info("call to BaseWorkloadActivity.onTouchEvent");
        return super.onTouchEvent(event);
    }
    
    @Override
    public void onUserInteraction() {
        logger.info("call to BaseWorkloadActivity.onUserInteraction");
        super.onUserInteraction();
    }
    
    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        logger.info("call to BaseWorkloadActivity.onWindowAttributesChanged");
        super.onWindowAttributesChanged(params);
    }
    
    @Override
    public void onContentChanged() {
        logger.info("call to BaseWorkloadActivity.onContentChanged");
        super.onContentChanged();
    }
    
    @Override
    public void onAttachedToWindow() {
        logger.info("call to BaseWorkloadActivity.onAttachedToWindow");
        super.onAttachedToWindow();
    }
    
    @Override
    public void onDetachedFromWindow() {
        logger.info("call to BaseWorkloadActivity.onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        logger.info("call to BaseWorkloadActivity.onWindowFocusChanged focus:{}", hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    public InputStream getAssetFile(String path) throws IOException {
        String resourceRoot = null;
        try {
            resourceRoot = getStringSetting(SettingType.WORKLOAD_RESOURCE_ROOT) + "/" + getStringSetting(SettingType.DLC_NAME);
        } catch (IllegalArgumentException e) {
            // no resource root configured, fall back to assets
        }
        if (resourceRoot != null) {
            logger.debug("using {} as source for {}", resourceRoot, path);
            try {
                if (!resourceRoot.endsWith(File.separator)) {
                    resourceRoot += File.separator;
                }
                resourceRoot += path;
                
                URI fileuri = new URI(resourceRoot);
                File f = new File(fileuri);
                
                FileInputStream fis = new FileInputStream(f);
                return fis;
                
            } catch (URISyntaxException e) {
                logger.error("malformed uri {}", resourceRoot, e);
                throw new IOException("malformed uri " + resourceRoot, e);
            }
        } else {
            logger.debug("using assets as source for {}", path);
            return getAssets().open(path);
        }
    }
    
    public String getAssetFilePath(String path) {
        String fullpath = null;
        String resourceRoot = null;
        try {
            resourceRoot = getStringSetting(SettingType.WORKLOAD_RESOURCE_ROOT) + "/" + getStringSetting(SettingType.DLC_NAME);
        } catch (IllegalArgumentException e) {
            // no resource root configured, fall back to assets
        }
        if (resourceRoot != null) {
            logger.debug("using {} as source for {}", resourceRoot, path);
            if (!resourceRoot.endsWith(File.separator)) {
                resourceRoot += File.separator;
            }
            resourceRoot += path;
            fullpath = resourceRoot;
        } else {
            logger.debug("using assets as source for {}", path);
            fullpath = "file:///android_asset/" + path;
        }

        return fullpath;
    }

    /**
     * Inner holder for a file opened by getAssetFileDescriptor. For assets, afd is set and fis is
     * null; for resource-root files, it is the other way round. start and length give the byte
     * range within fd, which can be a slice of a larger asset file. The caller must close
     * whichever of afd or fis is set, because fd belongs to it.
     */
    public class WorkloadFileDescriptor {
        AssetFileDescriptor afd = null;
        FileDescriptor fd = null;
        FileInputStream fis = null;
        long start = 0;
        long length = 0;
        
        public WorkloadFileDescriptor(AssetFileDescriptor afd, FileDescriptor fd, long start, long length, FileInputStream fis) {
            this.afd = afd;
            this.fd = fd;
            this.start = start;
            this.length = length;
            this.fis = fis;
        }
        public FileDescriptor getFileDescriptor() {
            return fd;
        }
        public AssetFileDescriptor getAssetFileDescriptor() {
            return afd;
        }
        public FileInputStream getFileInputStream() {
            return fis;
        }
        public long getStart() {
            return start;
        }
        public long getLength() {
            return length;
        }
    }
    
    /**
     * Same root resolution as getAssetFile. A plain file is described from offset 0 over its full
     * length, with the stream kept so its descriptor stays open.
     */
    public WorkloadFileDescriptor getAssetFileDescriptor(String path) throws IOException {
        String resourceRoot = null;
        try {
            resourceRoot = getStringSetting(SettingType.WORKLOAD_RESOURCE_ROOT) + "/" + getStringSetting(SettingType.DLC_NAME);
        } catch (IllegalArgumentException e) {
            // no resource root configured, fall back to assets
        }
        if (resourceRoot != null) {
            logger.debug("using {} as source for {}", resourceRoot, path);
            if (!resourceRoot.endsWith(File.separator)) {
                resourceRoot += File.separator;
            }
            resourceRoot += path;
            try {
                File f = new File(new URI(resourceRoot));
                FileInputStream fis = new FileInputStream(f);
                
                FileDescriptor fd = fis.getFD();
                return new WorkloadFileDescriptor(null, fd, 0, f.length(), fis);

            } catch (URISyntaxException e) {
                logger.error("malformed uri {}", resourceRoot, e);
                throw new IOException("malformed uri " + resourceRoot, e);
            }

        } else {
            logger.debug("using assets as source for {}", path);
            AssetFileDescriptor afd = getAssets().openFd(path);
            return new WorkloadFileDescriptor(afd, afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), null);
        }
    }
    
    /**
     * Work runs on the UI thread. The max is stored there too, so a later updateProgressIndicator
     * runnable sees it. The bar is fixed at 100 because calculateProgress returns an overall
     * percentage. Views tagged "name" and "progress_bar" must exist, or the null lookup result
     * throws.
     */
    public void initializeProgressIndicator(final RelativeLayout progressIndicatorLayout, final String workloadName, final int workloadMaxProgress) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TextView name = (TextView) findViewByTag("name", progressIndicatorLayout);
                name.setText(workloadName);
                
                ProgressBar pb = (ProgressBar) findViewByTag("progress_bar", progressIndicatorLayout);
                workloadInternalMaximumProgress = workloadMaxProgress;
                pb.setMax(100);
            }
        });
    }
    
    /**
     * Depth-first pre-order search: the root is checked first, then children in index order. The
     * first match is returned, and null means no view with that tag.
     */
    private View findViewByTag(String tag, View v) {
        if (tag.equals(v.getTag())) {
            return v;
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            View ans = null;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if ((ans = findViewByTag(tag, child)) != null) {
                    break;
                }
            }
            return ans;
        } else {
            return null;
        }
    }
    
    /**
     * A null status leaves the second line's text unchanged. Views tagged "second_line",
     * "progress_bar" and "progress_text" must exist, and calculateProgress runs once for each of
     * the last two.
     */
    public void updateProgressIndicator(final RelativeLayout progressIndicatorLayout, final String workloadStatus, final int progress) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TextView secondLine = (TextView) findViewByTag("second_line", progressIndicatorLayout);
                if (workloadStatus != null) {
                    secondLine.setText(workloadStatus);
                }
                
                ProgressBar pb = (ProgressBar) findViewByTag("progress_bar", progressIndicatorLayout);
                pb.setProgress(calculateProgress(progress));

                TextView progress_text = (TextView) findViewByTag("progress_text", progressIndicatorLayout);
                progress_text.setText(calculateProgress(progress) + "%");
            }
            
        });
    }
    
    /**
     * Calculates overall run progress percentage based on internal progress and the given start and end values for this workload.
     * @param internalProgress progress as propagated by workload, range >= 0 to maxProgress
     * @return value between WORKLOAD_PROGRESS_START and WORKLOAD_PROGRESS_END
     */
    private int calculateProgress(int internalProgress) {
        // Both settings are required and are read on the UI thread. Example: start 20, end 40,
        // maximum 50 and internal 25 give range 20, normalized 0.5, and 20*0.5+20 = 30. When end
        // is not above start, start is returned. Internal values above the maximum are not
        // clamped, so 60 of 50 gives 44.
        float beginProgress = getIntegerSetting(SettingType.WORKLOAD_PROGRESS_START);
        float endProgress = getIntegerSetting(SettingType.WORKLOAD_PROGRESS_END);
        float progressRange = (endProgress - beginProgress);
        float internalProgressNormalized = ((float)internalProgress / workloadInternalMaximumProgress);
        int progress = progressRange <= 0 ? Math.round(beginProgress) : Math.round(progressRange * internalProgressNormalized + beginProgress);
        logger.info("workload progress {}% (overall: {}-{}% workload:{}-{} normalized: {})", progress, beginProgress, endProgress, internalProgress, workloadInternalMaximumProgress, internalProgressNormalized);
        return progress;
    }
    
    /**
     * Either battery setting marks a battery run, which selects the battery polling delay.
     */
    private boolean isBatteryTest() {
        Setting batteryRelativeLevel = getSettingByType(SettingType.BATTERY_TEST_RELATIVE_LEVEL);
        Setting batteryStartLevel = getSettingByType(SettingType.BATTERY_TEST_START_LEVEL);
        return batteryRelativeLevel != null || batteryStartLevel != null;
    }

    /**
     * Reads settings through isBatteryTest, so onCreate must deserialize them before calling this.
     * The polling interval is set before the poller is built, and the poller reports to the same
     * service that onEvent uses.
     */
    private void startMonitoringService(String monitoringDataFilePath) {
        logger.info("Starting monitoring service");

        final File monitoringDataFile = new File(monitoringDataFilePath);

        workloadEventService = new MonitoringDataService(this, monitoringDataFile);
        workloadEventService.configureDataBuffer(1);
        SystemInfoPoller.setPollingInterval(isBatteryTest() ? SystemInfoPoller.POLLING_DELAY_BATTERY : SystemInfoPoller.POLLING_DELAY_DEFAULT);
        systemInfoPoller = new SystemInfoPoller(getBaseContext(), workloadEventService);
        systemInfoPoller.startHardwareBroadcast();
    }

    /**
     * Called on every onPause. onResume resumes only the poller, and the service object and its
     * data file are kept for the activity's lifetime.
     */
    private void stopMonitoringService() {
        logger.info("Stopping monitoring service");
        systemInfoPoller.pause();
        workloadEventService.flushMonitoringData();
    }

    /**
     * The first MONITORING_DATA_FOLDER setting replaces the files directory. A separator is always
     * appended again, so the default gives a doubled one such as files//123456.csv, which
     * java.io.File normalizes. The nanoTime stamp gives each created activity its own file name.
     */
    private String getMonitoringDataFileName(List<ConcreteSetting> settings) {
        String baseFolderName = getFilesDir().getPath() + File.separator;
        for (ConcreteSetting s : settings) {
            if (s.getType() == SettingType.MONITORING_DATA_FOLDER) {
                baseFolderName = s.getStringValue();
                break;
            }
        }
        String fileName = baseFolderName + File.separator + System.nanoTime() + ".csv";
        logger.info("Using file " + fileName + " to save monitoring data");
        return fileName;
    }
}
