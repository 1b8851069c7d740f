/*
 * A bound Android service that collects benchmark monitoring data from three app-internal
 * broadcasts (system info, FPS and workload events) and keeps it in a temporary CSV file in the
 * app's private files directory. System info samples collect in dataBuffer and are reduced into
 * one row per processing step in the MonitoringDataManager, holding high, low and average variants
 * plus the latest FPS value. flushMonitoringData writes pending rows to the CSV and then rebuilds
 * the manager from the file, so later writes append only new rows. onStartBenchmark stores the run
 * start time in shared preferences and starts a new file, while onCreate resumes an existing file.
 */
package com.nornetec.booga.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.csv.CsvWriter;
import com.nornetec.arielle.model.FpsData;
import com.nornetec.arielle.model.systeminfo.CpuData;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.DataSourceType;
import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.MonitoringDataManager;
import com.nornetec.arielle.monitoring.SamplingInfo;
import com.nornetec.arielle.monitoring.SamplingInfoTypeEnum;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.BatterySeriesKey;
import com.nornetec.arielle.monitoring.keys.CpuCoreSeriesKey;
import com.nornetec.arielle.monitoring.keys.CpuLoadSeriesKey;
import com.nornetec.arielle.monitoring.keys.CpuSeriesKey;
import com.nornetec.arielle.monitoring.keys.GpuSeriesKey;
import com.nornetec.arielle.monitoring.keys.VariantSeriesKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkloadEventService extends Service implements IWorkloadEventService {
    private static final Logger logger = LoggerFactory.getLogger(WorkloadEventService.class);
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final String START_TIME = "startTime";
    /**
     * Every series key built in this class uses this same sampling info, so keys made in different
     * calls to store describe the same columns.
     */
    private static final SamplingInfo SAMPLING_INFO = new SamplingInfo(SamplingInfoTypeEnum.INTERVAL, 1000);
    /**
     * The battery keys are only ever stored wrapped in an AVERAGE VariantSeriesKey, so the CSV has
     * no high or low battery columns.
     */
    private static final SeriesKey BATTERY_LEVEL = new BatterySeriesKey(SAMPLING_INFO, DataSourceType.CPU_ID, VariableType.BATTERY_LEVEL);
    private static final SeriesKey TEMPERATURE = new BatterySeriesKey(SAMPLING_INFO, DataSourceType.CPU_ID, VariableType.BATTERY_TEMPERATURE);
    /**
     * Added to every fresh MonitoringData in resetMonitoringData so the FPS column exists in the
     * header even when no FPS arrives; its samples are stored without a variant wrapper.
     */
    private static final SeriesKey FPS_KEY = new GpuSeriesKey(SAMPLING_INFO, DataSourceType.BENCHMARK, VariableType.FRAMES_PER_SECOND, "gpu");

    /**
     * Maximum number of rows read back from the temporary monitoring CSV file.
     */
    static final int PREREAD_OLD_MONITORING_DATA_FROM_START = 100;
    /**
     * Parses the "json_event" extra as a SystemInfo; a JSON parse failure is logged and that
     * sample is dropped.
     */
    private BroadcastReceiver systemInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String event = intent.getStringExtra("json_event");
            try {
                recordMonitoringData(mapper.readValue(event, SystemInfo.class));
            } catch (IOException e) {
                logger.error("could not read event as system info message", e);
            }
        }
    };

    /**
     * FPS data takes one of two paths: when isBdpLogged is true the value becomes a new row of its
     * own at once, otherwise it is only remembered and attached to the next row built from the
     * system info buffer.
     */
    private BroadcastReceiver renderingStatsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String event = intent.getStringExtra("fps_data");
            try {
                final FpsData fpsData = mapper.readValue(event, FpsData.class);
                if (fpsData.isBdpLogged()) {
                    final int rowIndex = monitoringDataManager.beginNewSample();
                    monitoringDataManager.addSample(rowIndex, FPS_KEY, String.valueOf(fpsData.getFps()));
                } else {
                    // Not cleared after use, so the same value repeats on each later buffered row
                    // until another FPS message replaces it.
                    latestFpsValue = fpsData.getFps();
                }
            } catch (IOException e) {
                logger.error("could not read event as fps data message", e);
            }
        }
    };

    /**
     * Any exception from building or recording the event is logged and the event is dropped, so
     * one bad message does not escape onReceive.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                final String eventJson = intent.getStringExtra("event");
                final Event event = new Event(eventJson);
                logger.info("Received workload event: " + event);
                recordEvent(event);
            } catch (Exception ex) {
                logger.error("could not handle event", ex);
            }
        }
    };

    /**
     * Latest system info received from a system info event, accumulated with the previous one
     * via {@link SystemInfo#accumulate(SystemInfo)}.
     */
    private volatile SystemInfo latestSystemInfo = SystemInfo.getInvalidInstance();

    /**
     * Collects SystemInfo records between processing steps; its processor reduces them to the
     * HiLoSystemInfo read in processDataBufferRecords.
     */
    private final DataBuffer<SystemInfo> dataBuffer = new DataBuffer<>(new SystemInfoDataProcessor());

    /**
     * Replaced as a whole by resetMonitoringData and restorePartialMonitoringData; onCreate calls
     * one of the two, so it is set before any receiver can deliver data.
     */
    MonitoringDataManager monitoringDataManager;

    /**
     * -1 marks that no FPS value has been seen; processDataBufferRecords adds FPS only when the
     * value is zero or more.
     */
    private float latestFpsValue = -1;
    /**
     * Guards unregister, which both stopService and onDestroy call, so the receivers are
     * unregistered at most once.
     */
    private boolean registered;
    /**
     * Keeps track of how much monitoring data was originally read from {@link #getMonitoringDataTempCsvFile}
     * This is needed especially when we write the CSV, we skip this amount of data to prevent duplicates.
     */
    private int oldMonitoringDataRows;
    /**
     * Holds the run start time under START_TIME, which outlives this service instance and is read
     * again on the next onCreate.
     */
    private SharedPreferences sharedPreferences;

    @Override
    public synchronized void flushMonitoringData() {
        // The CSV header comes from the series keys present at the first write, so while the keys
        // are not locked and nothing is buffered there is nothing to fix the columns yet.
        if (!monitoringDataManager.getMonitoringData().isSeriesKeysLocked()
                && dataBuffer.getDataTotal() == 0) {
            logger.info("flushMonitoringData: Deferring. We must have buffered monitoring data so CSV header is determined.");
            return;
        }
        logger.info("flushMonitoringData");
        // Order matters: pending buffer data becomes a row first, the rows are written, then the
        // manager is rebuilt from the file, which also resets the count of rows to skip on the
        // next write.
        processDataBufferRecords();
        writeToCsv();
        restorePartialMonitoringData();
    }

    @Override
    public synchronized void resetMaxDetectedPowerSourceType() {
        latestSystemInfo.getPowerSource().resetMaxDetectedType();
    }

    @Override
    public synchronized void recordEvent(final Event event) {
        monitoringDataManager.addEvent(event);
    }

    public synchronized void recordMonitoringData(final SystemInfo systemInfo) {
        final SystemInfo previousSystemInfo = latestSystemInfo;
        // Only strictly older samples are rejected; an equal timestamp is accepted. For example,
        // with a previous value of 5000 ns a new sample at 4000 ns is dropped and one at 5000 ns
        // is kept.
        if (previousSystemInfo.getRelativeTimestampNs() > systemInfo.getRelativeTimestampNs()) {
            logger.warn("Rejecting received system info that is older than previous {} > {}",
                    previousSystemInfo.getRelativeTimestampNs(),
                    systemInfo.getRelativeTimestampNs());
            return;
        }

        latestSystemInfo = systemInfo;
        latestSystemInfo.accumulate(previousSystemInfo);

        // The buffered object is the same one just merged with the previous sample, so the buffer
        // sees the accumulated state.
        dataBuffer.record(systemInfo);

        if (dataBuffer.isTimeToProcessRecords()) {
            processDataBufferRecords();
        }
    }

    private void processDataBufferRecords() {
        if (dataBuffer.isHavingData()) {
            // The cast depends on SystemInfoDataProcessor returning a HiLoSystemInfo; that object
            // is then itself stored as the AVERAGE variant, with its high and low parts stored
            // separately.
            final HiLoSystemInfo hiLoSystemInfo = (HiLoSystemInfo) dataBuffer.processRecords();
            // Each processing step produces one row holding all three variants and, when known,
            // the FPS value.
            final int rowIndex = monitoringDataManager.beginNewSample();
            // store series data one at a time
            store(rowIndex, hiLoSystemInfo.getHigh(), DataVariant.HIGH);
            store(rowIndex, hiLoSystemInfo.getLow(), DataVariant.LOW);

            // calculate the average of all recordings
            store(rowIndex, hiLoSystemInfo, DataVariant.AVERAGE);

            // store fps value
            float fps = latestFpsValue;
            if (fps >= 0) {
                monitoringDataManager.addSample(rowIndex, FPS_KEY, String.valueOf(fps));
            }
        }
    }

    /**
     * Starts over with freshly initialized objects to record monitoring data, deleting any previous
     * temporary CSV file.
     */
    private void resetMonitoringData() {
        logger.info("resetMonitoringData");
        //delete old CSV file
        final File file = getMonitoringDataTempCsvFile();
        // The return value of delete is not checked; the following writeToCsv opens the file
        // without append anyway, because the fresh data has no locked keys.
        if (file.exists()) {
            logger.info("Deleting old monitoring file " + file);
            file.delete();
        }

        dataBuffer.reset();

        // Re-recording the last valid sample means the first row of the new run has data even
        // before the next broadcast arrives.
        if (latestSystemInfo.isValid()) {
            dataBuffer.record(latestSystemInfo);
        }

        MonitoringData monitoringData = new MonitoringData();
        // insert special columns. These may not always have data, but they should still have headers in CSV.
        monitoringData.addSeries(FPS_KEY);

        // create fresh monitoring data manager
        monitoringDataManager = new MonitoringDataManager(monitoringData, getRunStartTimeNanos());
    }

    private void restorePartialMonitoringData() {
        // read monitoring data from csv
        final File file = getMonitoringDataTempCsvFile();
        // Throws IllegalStateException when the file is absent, so callers must have written the
        // file first (flushMonitoringData) or checked that it exists (onCreate).
        Preconditions.checkState(file.exists(), "This method assumes csv file was written previously.");

        MonitoringData monitoringData;
        try {
            CsvReader csvReader = new CsvReader(file);
            // Reads at most PREREAD_OLD_MONITORING_DATA_FROM_START rows; the number actually read
            // becomes the skip count for writeToCsv. For example, a file with 40 rows gives
            // oldMonitoringDataRows = 40, new samples get indices from 40 on, and writeData(40)
            // writes only those.
            monitoringData = csvReader.parseMonitoringData(PREREAD_OLD_MONITORING_DATA_FROM_START);
            oldMonitoringDataRows = monitoringData.getSampleCount();
            logger.info("MonitoringData restored from previous CSV file with {} columns and {} rows",
                        monitoringData.getSeriesKeys().size(), oldMonitoringDataRows);
        } catch (IOException e) {
            // A read failure is rethrown unchecked, which leaves monitoringDataManager pointing to
            // the manager that was used before the failed read.
            throw new RuntimeException("Reading previously written CSV file failed " + file, e);
        }

        // create monitoringDataManager
        monitoringDataManager = new MonitoringDataManager(monitoringData, getRunStartTimeNanos());
    }

    private void writeToCsv() {
        // get MonitoringData
        final MonitoringData monitoringData = monitoringDataManager.getMonitoringData();

        final File csvFile = getMonitoringDataTempCsvFile();

        // only write header if it's not written yet.
        final boolean writeHeader = !monitoringData.isSeriesKeysLocked();
        logger.info("Writing CSV with {} columns, {} rows, write header: {}, to {}, keys:{}", monitoringData.getSeriesMap().size(),
                    monitoringData.getSampleCount(), writeHeader, csvFile, monitoringData.getSeriesKeys());
        FileOutputStream fileOutputStream = null;
        // append so that the new data grows from the CSV file restored in restorePartialMonitoringData()
        boolean append = !writeHeader;
        try {
            fileOutputStream = new FileOutputStream(csvFile, append);
        } catch (FileNotFoundException e) {
            logger.error("could not create file {}", "monitoring.csv", e);
            throw new RuntimeException(e);
        }
        CsvWriter writer = new CsvWriter(fileOutputStream, monitoringData);

        try {
            if (writeHeader) {
                writer.writeHeader();
            }
            // Rows already in the file, counted in oldMonitoringDataRows, are skipped so they are
            // not written twice.
            writer.writeData(oldMonitoringDataRows);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // The stream is closed even when writing fails; a close failure is only logged and
                // does not hide an earlier write error.
                fileOutputStream.close();
            } catch (IOException e) {
                logger.error("Closing csv", e);
            }
        }
    }

    @Override
    public synchronized File getMonitoringDataTempCsvFile() {
        // A fixed name in the app's files directory, so a recreated service finds the file left by
        // an earlier instance.
        return new File(getFilesDir(), "workload_event_service_temp_monitoring_data.csv");
    }

    /**
     * Adds the CPU load and frequency samples of the given system info to the given row. For the average
     * variant, battery level, battery temperature and per-core clock frequencies are stored as well.
     */
    private void store(int rowIndex, SystemInfo systemInfo, DataVariant variant) {
        ImmutableList<CpuData> cpuDatas = systemInfo.getCpus();
        // The load column of each CPU is keyed by its index i and the variant, so HIGH, LOW and
        // AVERAGE of the same CPU are separate columns.
        for (int i = 0; i < cpuDatas.size(); i++) {
            CpuData cpuData = cpuDatas.get(i);

            // store CPU load
            SeriesKey seriesKey = new VariantSeriesKey(variant, new CpuLoadSeriesKey(SAMPLING_INFO, DataSourceType.CPU_ID, VariableType.CPU_LOAD, i));
            monitoringDataManager.addSample(rowIndex, seriesKey, String.valueOf(cpuData.getLoadPercentage()));

            // store CPU frequency
            seriesKey = new VariantSeriesKey(variant, new CpuSeriesKey(SAMPLING_INFO, DataSourceType.CPU_ID, VariableType.CPU_FREQUENCY));
            monitoringDataManager.addSample(rowIndex, seriesKey, String.valueOf(cpuData.getAvgOfCoreFrequenciesMhz()));
        }

        // store special columns
        if (variant == DataVariant.AVERAGE) {
            SeriesKey seriesKey = new VariantSeriesKey(variant, BATTERY_LEVEL);
            monitoringDataManager.addSample(rowIndex, seriesKey, String.valueOf(systemInfo.getBattery().getLevel()));

            seriesKey = new VariantSeriesKey(variant, TEMPERATURE);
            // The raw temperature is divided by 10.0, so a raw value of 315 is stored as 31.5.
            monitoringDataManager.addSample(rowIndex, seriesKey, String.valueOf(systemInfo.getBattery().getTemperature() / 10.0));

            // Each core gets its own column keyed by CPU index i and core index j; a CPU whose
            // frequency array is null adds no core columns. For example, two CPUs with four cores
            // each add eight columns.
            for (int i = 0; i < cpuDatas.size(); i++) {
                int[] frequencies = cpuDatas.get(i).getCoreFrequenciesHz();
                if (null != frequencies) {
                    for (int j = 0; j < frequencies.length; j++) {
                        double value = frequencies[j] / SystemInfoDataProcessor.KHZ_TO_MHZ;
                        seriesKey = new VariantSeriesKey(variant,
                                                         new CpuCoreSeriesKey(SAMPLING_INFO, DataSourceType.CPU_ID, VariableType.PROCESSOR_CORE_CLOCK_FREQUENCY,
                                                                              i, j));
                        monitoringDataManager.addSample(rowIndex, seriesKey, String.valueOf(value));
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // When no benchmark start time is stored, the logged value is just the current
        // System.nanoTime.
        logger.info("onStartCommand startTime: " + "{}", getRunStartTimeNanos());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onRebind(final Intent intent) {
        super.onRebind(intent);
        logger.info("onRebind");
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        logger.info("onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        logger.info("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        logger.info("onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        logger.info("onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(final int level) {
        logger.info("onTrimMemory level: {}", level);
        super.onTrimMemory(level);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind; clients reach this service through the
        // IWorkloadEventService interface.
        return new WorkloadEventServiceBinder(this);
    }

    @Override
    public void onCreate() {
        logger.info("onCreate");
        // Must be set before restorePartialMonitoringData or resetMonitoringData below, since both
        // read the start time from these preferences.
        sharedPreferences = getSharedPreferences("workload_event_service.properties", MODE_PRIVATE);

        registered = true;

        // register for system info events
        registerAppReceiver(systemInfoReceiver, "com.nornetec.system_info");

        // register for rendering stats events
        registerAppReceiver(renderingStatsReceiver, "com.nornetec.rendering_stats");

        // register for workload events
        registerAppReceiver(eventReceiver, "com.nornetec.event");

        // if there was a previous monitoring data file session available, restore it.
        File csvFile = getMonitoringDataTempCsvFile();
        // Resuming the existing file lets data from an earlier service instance continue under the
        // stored start time instead of being deleted.
        if (csvFile.exists()) {
            restorePartialMonitoringData();
        } else {
            resetMonitoringData();
        }
        super.onCreate();
    }

    /**
     * Only this app may send the receiver its events: from Android 13 the receiver is not exported,
     * and before that a sender must hold the app's signature permission from the manifest.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(action), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(action), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy startTime: {}", getRunStartTimeNanos());
        unregister();
        super.onDestroy();
    }

    private long getRunStartTimeNanos() {
        // The fallback is not stored, so each call made before onStartBenchmark returns a
        // different current time.
        return sharedPreferences.getLong(START_TIME, System.nanoTime());
    }

    /**
     * Unregisters the receivers before stopping the service.
     */
    @Override
    public boolean stopService(Intent intent) {
        logger.info("stopService {}", intent);
        unregister();
        return super.stopService(intent);
    }

    public void unregister() {
        if (registered) {
            registered = false;
            unregisterReceiver(eventReceiver);
            unregisterReceiver(renderingStatsReceiver);
            unregisterReceiver(systemInfoReceiver);
        }
    }

    @Override
    public synchronized void configureDataBuffer(int bufferDelay) {
        // The delay is passed to DataBuffer unchanged; it is synchronized like the other buffer
        // calls so it does not race with recordMonitoringData.
        dataBuffer.configure(bufferDelay);
    }


    @Override
    public void onStartBenchmark() {
        long startTime = System.nanoTime();
        logger.info("onStartBenchmark startTime: {}", startTime);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background, so resetMonitoringData below already reads the new start time.
        editor.putLong(START_TIME, startTime);
        editor.apply();

        resetMonitoringData();
    }

    @Override
    public long getFirstEventNanos(BenchmarkEventType eventType) {
        // Both first and last event times are looked up in the current manager, so after a reset
        // or restore they reflect only the events it holds.
        return monitoringDataManager.getRunTimeNanosForFirstEvent(eventType);
    }

    @Override
    public SystemInfo getLatestSystemInfo() {
        return latestSystemInfo;
    }

    @Override
    public long getLastEventNanos(BenchmarkEventType eventType) {
        return monitoringDataManager.getRunTimeNanosForLastEvent(eventType);
    }

    public long getStartNanos() {
        return monitoringDataManager.getStartNanos();
    }

    // these interface methods do nothing in this implementation
    @Override
    public void receiveWorkloadEvent(final String event) {
    }

    @Override
    public void receiveSystemInfoEvent(final String event) {
    }

    @Override
    public void receiveFpsEvent(final String event) {
    }
}
