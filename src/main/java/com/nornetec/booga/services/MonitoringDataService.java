/*
 * Collects device monitoring data for a benchmark run and writes it to a CSV file. Each system
 * info JSON message is parsed and checked against the previous reading's timestamp, then recorded
 * in a DataBuffer. When the buffer reports it is time, SystemInfoDataProcessor reduces it to
 * average, high and low values, which are stored as one new sample in the MonitoringDataManager
 * along with the latest FPS value. FPS and workload event messages go into the same manager. A
 * flush processes pending buffer data, writes the CSV and rebuilds the manager from rows read back
 * from that file.
 */
package com.nornetec.booga.services;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.util.JsonUtil;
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

public class MonitoringDataService implements IWorkloadEventService {

    private static final Logger logger = LoggerFactory.getLogger(MonitoringDataService.class);

    private static final String START_TIME = "startTime";
    // reads the system info the poller writes, whose lists are Guava immutable lists
    private static final ObjectMapper mapper = JsonUtil.getCommonCommonMapper();

    /**
     * Shared by every series key this class builds, so all of them carry the same sampling
     * settings.
     */
    private static final SamplingInfo SAMPLING_INFO = new SamplingInfo(SamplingInfoTypeEnum.INTERVAL, 1000);

    /**
     * The battery keys are fixed here; store wraps them in a VariantSeriesKey with the AVERAGE
     * variant only.
     */
    private static final SeriesKey BATTERY_LEVEL = new BatterySeriesKey(SAMPLING_INFO, DataSourceType.CPU_ID, VariableType.BATTERY_LEVEL);

    private static final SeriesKey TEMPERATURE = new BatterySeriesKey(SAMPLING_INFO, DataSourceType.CPU_ID, VariableType.BATTERY_TEMPERATURE);

    /**
     * The FPS key is the one series registered up front in resetMonitoringData, and its samples
     * are added without a DataVariant wrapper.
     */
    private static final SeriesKey FPS_KEY = new GpuSeriesKey(SAMPLING_INFO, DataSourceType.BENCHMARK, VariableType.FRAMES_PER_SECOND, "gpu");
    /**
     * After a flush the MonitoringData is written to CSV and recreated from it.
     * This many rows are read back so that recent data is kept in MonitoringDataManager.
     */
    static final int PREREAD_OLD_MONITORING_DATA_FROM_START = 100;

    /**
     * Timestamps with respect to this start.
     */
    private final long startTime;

    /**
     * Latest system info received.
     */
    private volatile SystemInfo latestSystemInfo = SystemInfo.getInvalidInstance();

    /**
     * Buffer for received system info.
     */
    private final DataBuffer<SystemInfo> dataBuffer = new DataBuffer<>(new SystemInfoDataProcessor());

    /**
     * Count of rows the last restore read back from the CSV, handed to CsvWriter.writeData on the
     * next flush; it is 0 until the first flush.
     */
    private int oldMonitoringDataRows;

    /**
     * Replaced by a new instance on each reset and after each flush; every sample and event write
     * goes to whichever instance is current.
     */
    MonitoringDataManager monitoringDataManager;

    /**
     * Latest FPS value received from benchmark.
     */
    private float latestFpsValue = -1f;

    /**
     * Used only to locate the app files directory for the temp CSV file.
     */
    private Context context = null;

    /**
     * Target of every CSV write and source of every restore; its name also tags the log messages.
     */
    private File monitoringDataFile = null;

    /**
     * Construct new MonitoringDataService.
     */
    public MonitoringDataService(Context context, File monitoringDataFile) {
        super();
        this.context = context;
        this.monitoringDataFile = monitoringDataFile;
        // Set only here, so every manager this service creates, including those made after
        // onStartBenchmark, measures run time from construction.
        startTime = System.nanoTime();
        // Building the first manager here lets the event and flush methods run right after
        // construction.
        resetMonitoringData();
    }

    @Override
    public void receiveSystemInfoEvent(String message) {
        try {
            logger.debug("monitoringdataservice " + this.monitoringDataFile.getName() + " received systeminfoevent");
            // A parse failure is logged and the message is dropped without recording anything.
            SystemInfo info = mapper.readValue(message, SystemInfo.class);
            recordMonitoringData(info);
        } catch (IOException e) {
            logger.error("could not read event as system info message", e);

        }
    }

    @Override
    public void receiveFpsEvent(String message) {
        try {
            logger.debug("monitoringdataservice " + this.monitoringDataFile.getName() + " received fpsevent");
            FpsData data = mapper.readValue(message, FpsData.class);
            // A logged FPS event gets its own new sample at once; any other FPS value is only kept
            // and written with the next processed system info sample.
            if (data.isBdpLogged()) {
                int index = monitoringDataManager.beginNewSample();
                monitoringDataManager.addSample(index, FPS_KEY, String.valueOf(data.getFps()));
            } else {
                latestFpsValue = data.getFps();
            }
        } catch (IOException e) {
            logger.error("could not read event as fps data message", e);
        }
    }


    @Override
    public void receiveWorkloadEvent(String message) {
        try {
            logger.debug("monitoringdataservice " + this.monitoringDataFile.getName() + " received workloadevent");
            // Any exception, including one from building the Event from the message, is caught and
            // logged rather than passed to the caller.
            Event event = new Event(message);
            logger.info("Received workload event: " + event);
            recordEvent(event);
        } catch (Exception e) {
            logger.error("could not handle event", e);
        }
    }

    /**
     * Record monitoring data.
     */
    public synchronized void recordMonitoringData(final SystemInfo latestSystemInfo) {
        SystemInfo previousSystemInfo = this.latestSystemInfo;
        // Readings must not go back in time: a previous 5000 ns with a new 4000 ns is rejected,
        // while an equal timestamp is accepted. On the first call the previous reading is the
        // invalid instance.
        if (previousSystemInfo.getRelativeTimestampNs() > latestSystemInfo.getRelativeTimestampNs()) {
            logger.warn("Rejecting received system info that is older than previous {} > {}", previousSystemInfo.getRelativeTimestampNs(), latestSystemInfo.getRelativeTimestampNs());
            return;
        }
        this.latestSystemInfo = latestSystemInfo;
        // accumulate receives the previous reading before the new one enters the buffer, so the
        // buffered record is the accumulated one.
        this.latestSystemInfo.accumulate(previousSystemInfo);
        dataBuffer.record(latestSystemInfo);
        // Processing starts only here and in flushMonitoringData; the buffer decides when enough
        // records are held.
        if (dataBuffer.isTimeToProcessRecords()) {
            processDataBufferRecords();
        }
    }


    /**
     * Filter buffer data and store it to MonitoringData.
     */
    private void processDataBufferRecords() {
        // With an empty buffer nothing is stored and no sample index is taken.
        if (dataBuffer.isHavingData()) {
            // The cast expects the output of SystemInfoDataProcessor.filter, the processor this
            // buffer was built with, which returns the average as a HiLoSystemInfo with high and
            // low attached.
            HiLoSystemInfo storable = (HiLoSystemInfo) dataBuffer.processRecords();
            // All three variants and the FPS value share this one sample index.
            int sampleIndex = monitoringDataManager.beginNewSample();
            store(sampleIndex, storable.getHigh(), DataVariant.HIGH);
            store(sampleIndex, storable.getLow(), DataVariant.LOW);
            store(sampleIndex, storable, DataVariant.AVERAGE);
            // latestFpsValue starts at -1, so FPS is left out until an FPS event that is not
            // logged arrives. After that, the same value is repeated in each sample until a newer
            // one comes.
            if (latestFpsValue >= 0) {
                monitoringDataManager.addSample(sampleIndex, FPS_KEY, String.valueOf(latestFpsValue));
            }
        }
    }

    /**
     * Store received system info.
     *
     * @param type the type of system info for series key
     */
    private void store(int sampleIndex, final SystemInfo info, DataVariant type) {
        // Info from SystemInfoDataProcessor holds a single CpuData once any cpu was seen, so this
        // loop then runs once. Index i becomes the cpu index in the load and core keys.
        ImmutableList<CpuData> cpus = info.getCpus();

        for (int i = 0; i < cpus.size(); i++) {
            CpuData cpu = cpus.get(i);

            CpuLoadSeriesKey loadKey = new CpuLoadSeriesKey(SAMPLING_INFO, DataSourceType.CPU_ID, VariableType.CPU_LOAD, i);
            VariantSeriesKey vloadKey = new VariantSeriesKey(type, loadKey);

            // Unlike the load key, the frequency key carries no cpu index.
            CpuSeriesKey freqKey = new CpuSeriesKey(SAMPLING_INFO, DataSourceType.CPU_ID, VariableType.CPU_FREQUENCY);
            VariantSeriesKey vfreqKey = new VariantSeriesKey(type, freqKey);

            monitoringDataManager.addSample(sampleIndex, vloadKey, String.valueOf(cpu.getLoadPercentage()));
            monitoringDataManager.addSample(sampleIndex, vfreqKey, String.valueOf(cpu.getAvgOfCoreFrequenciesMhz()));
            logger.debug("monitoring test, avgOfCoreFrequencies: " + String.valueOf(cpu.getAvgOfCoreFrequenciesMhz()));
        }

        // Store not-cpu specific info only once

        if (type == DataVariant.AVERAGE) {
            // Only the average object gets battery data and per-core frequencies from the
            // processor, so these values are stored for AVERAGE alone. Temperature is written
            // divided by 10.0, so 356 becomes 35.6.
            monitoringDataManager.addSample(sampleIndex, new VariantSeriesKey(type, BATTERY_LEVEL), String.valueOf(info.getBattery().getLevel()));
            monitoringDataManager.addSample(sampleIndex, new VariantSeriesKey(type, TEMPERATURE), String.valueOf(info.getBattery().getTemperature() / 10.0));

            for (int i = 0; i < cpus.size(); i++) {
                int[] coreFrequencies = cpus.get(i).getCoreFrequenciesHz();
                // A cpu without core frequencies is skipped instead of failing.
                if (coreFrequencies == null) {
                    continue;
                }
                for (int coreId = 0; coreId < coreFrequencies.length; coreId++) {
                    // Divides by 1000.0, so 1500000 becomes 1500.0. Each value gets its own key
                    // built from cpu index i and coreId.
                    double frequencyValue = coreFrequencies[coreId] / SystemInfoDataProcessor.KHZ_TO_MHZ;
                    CpuCoreSeriesKey cpuCoreSeriesKey = new CpuCoreSeriesKey(SAMPLING_INFO, DataSourceType.CPU_ID, VariableType.PROCESSOR_CORE_CLOCK_FREQUENCY, i, coreId);
                    VariantSeriesKey vCpuCoreSeriesKey = new VariantSeriesKey(type, cpuCoreSeriesKey);
                    monitoringDataManager.addSample(sampleIndex, vCpuCoreSeriesKey, String.valueOf(frequencyValue));
                    logger.debug("monitoring test, coreFrequencies: " + String.valueOf(frequencyValue));
                }
            }
        }
    }

    private void writeToCsv() {
        final MonitoringData monitoringDataOut = monitoringDataManager.getMonitoringData();
        // Unlocked series keys are taken to mean no header has been written yet, so the file is
        // created fresh with a header. Once the keys are locked, rows are appended to the existing
        // file.
        final boolean writeHeader = !monitoringDataOut.isSeriesKeysLocked();
        logger.info("Writing CSV with {} columns, {} rows, write header: {}, to {}, keys:{}", monitoringDataOut.getSeriesMap().size(), monitoringDataOut.getSampleCount(), writeHeader, monitoringDataFile, monitoringDataOut.getSeriesKeys());
        FileOutputStream fileOutputStream = null;
        try {
            // Append when the header has already been written
            fileOutputStream = new FileOutputStream(monitoringDataFile, !writeHeader);
        } catch (FileNotFoundException e) {
            logger.error("could not create file {}", "monitoring.csv", e);
            // Failing to open the file aborts the flush with a RuntimeException, so
            // restorePartialMonitoringData is not reached.
            throw new RuntimeException(e);
        }
        final CsvWriter csvWriter = new CsvWriter(fileOutputStream, monitoringDataOut);
        try {
            if (writeHeader) {
                csvWriter.writeHeader();
            }

            // Passes the row count read back by the previous restore, 0 before the first flush.
            csvWriter.writeData(oldMonitoringDataRows);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // The stream is closed even when writing fails, and a close error is only logged.
                fileOutputStream.close();
            } catch (IOException e) {
                logger.error("Closing csv", e);
            }
        }
    }

    /**
     * Remove old series, keep only part of the series read back from the CSV file.
     */
    private void restorePartialMonitoringData() {
        File csvFile = monitoringDataFile;
        // Runs only after writeToCsv in a flush; if the file is missing, an IllegalStateException
        // is thrown.
        Preconditions.checkState(csvFile.exists(), "This method assumes csv file was written previously.");

        final MonitoringData monitoringData;
        try {
            CsvReader csvReader = new CsvReader(csvFile);
            // Reading is capped at PREREAD_OLD_MONITORING_DATA_FROM_START rows, and the count
            // actually parsed becomes oldMonitoringDataRows for the next write.
            monitoringData = csvReader.parseMonitoringData(PREREAD_OLD_MONITORING_DATA_FROM_START);
            oldMonitoringDataRows = monitoringData.getSampleCount();

            logger.info("MonitoringData restored from previous CSV file with {} columns and {} rows", monitoringData.getSeriesKeys().size(), oldMonitoringDataRows);
        } catch (IOException e) {
            throw new RuntimeException("Reading previously written CSV file failed " + csvFile, e);
        }
        // Replaces the manager with one built on the restored data and the construction start
        // time, so samples held only in memory are dropped.
        monitoringDataManager = new MonitoringDataManager(monitoringData, getRunStartTimeNanos());
    }

    /**
     * Flush all the accumulated monitoring data to file.
     */
    @Override
    public synchronized void flushMonitoringData() {
        // While the CSV columns are not yet locked and the buffer's data total is zero, the flush
        // returns without writing.
        if (!monitoringDataManager.getMonitoringData().isSeriesKeysLocked() && dataBuffer.getDataTotal() == 0) {
            logger.info("flushMonitoringData: Deferring. We must have buffered monitoring data so CSV header is determined.");
            return;
        }
        logger.info("flushMonitoringData " + this.monitoringDataFile.getName());
        // Order matters: pending buffer data becomes a sample first, the write then includes it,
        // and the restore reads the file that write produced.
        processDataBufferRecords();
        writeToCsv();
        restorePartialMonitoringData();
    }

    @Override
    public void resetMaxDetectedPowerSourceType() {
        // Acts on whichever SystemInfo object is latest at call time.
        latestSystemInfo.getPowerSource().resetMaxDetectedType();
    }

    /**
     * Record event
     *
     * @param event workload event
     */
    @Override
    public synchronized void recordEvent(Event event) {
        monitoringDataManager.addEvent(event);
    }


    /**
     * Starts benchmark and clears any old data.
     */
    @Override
    public void onStartBenchmark() {
        // startTime is not renewed here, so run times stay relative to construction of the
        // service.
        resetMonitoringData();
    }

    /**
     * Retrieves latest system info.
     */
    @Override
    public SystemInfo getLatestSystemInfo() {
        // Returns the invalid instance until a first reading has been accepted.
        return latestSystemInfo;
    }

    /**
     * Retrieves the run time in nanos of the first event of the given type.
     */
    @Override
    public long getFirstEventNanos(BenchmarkEventType type) {
        // Answers from the current manager, which after a flush is the one rebuilt from the CSV
        // file.
        return monitoringDataManager.getRunTimeNanosForFirstEvent(type);
    }

    /**
     * Retrieves the run time in nanos of the last event of the given type.
     */
    @Override
    public long getLastEventNanos(BenchmarkEventType type) {
        return monitoringDataManager.getRunTimeNanosForLastEvent(type);
    }


    @Override
    public synchronized File getMonitoringDataTempCsvFile() {
        // Builds a fixed name in the app files directory, separate from monitoringDataFile; no
        // file is created on disk here.
        return new File(context.getFilesDir(), "workload_event_service_temp_monitoring_data.csv");
    }

    /**
     * Configure filter buffer automatically
     *
     * @param sampleRate system sample rate needed by buffer
     */
    @Override
    public void configureDataBuffer(int sampleRate) {
        dataBuffer.configure(sampleRate);
    }


    /**
     * Reset data of service.
     */
    private void resetMonitoringData() {

        logger.info("resetMonitoringData");
        // Reset buffer
        dataBuffer.reset();
        // A valid last reading seeds the fresh buffer, so it does not start empty after a reset.
        if (latestSystemInfo.isValid()) {
            dataBuffer.record(latestSystemInfo);
        }

        MonitoringData monitoringData = new MonitoringData();

        // Store series
        monitoringData.addSeries(FPS_KEY);

        // The new manager starts from data that registers only the FPS series.
        monitoringDataManager = new MonitoringDataManager(monitoringData, getRunStartTimeNanos());

    }


    /**
     * Retrieves start time in nanos.
     */
    private long getRunStartTimeNanos() {
        return startTime;
    }

    /**
     * Returns the same value as getRunStartTimeNanos, the System.nanoTime taken at construction.
     */
    public long getStartNanos() {
        return startTime;
    }
}
