/*
 * Builds JSON strings for result charts from one stored benchmark result entry. The static entry
 * point createResult makes a fresh instance, stores the entry, and calls readBasicData, which
 * loads the run state and the monitoring CSV from the entry's result directory into fields. It
 * then picks the battery path or the regular chart path. Both paths read those fields, so
 * readBasicData must run first. The regular path passes one shared UiDataParameters object through
 * several chart builders, each of which overwrites parts of it, so their call order shapes the
 * output. createDetails only serializes the entry itself.
 */
package com.nornetec.booga.application.activity;

import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.monitoring.ui.UiDataBuilder;
import com.nornetec.arielle.monitoring.ui.UiDataParameters;
import com.nornetec.arielle.monitoring.ui.UiDataTypeSimple;
import com.nornetec.arielle.monitoring.ui.UiDataTypeText;
import com.nornetec.arielle.monitoring.ui.UiDataTypes;
import com.nornetec.arielle.quirks.plugins.WorkloadSetToTestMapping;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.result.ChartData;
import com.nornetec.booga.result.EventChartData;
import com.nornetec.booga.result.HiloChartData;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultCreator {
    protected static final Logger log = LoggerFactory.getLogger(FragmentActivity.class);
    /**
     * FORCE_OPTIMAL_DATA_AMOUNT is true, so each chart builder takes its first branch and passes
     * an optimal amount to forceDataAmount: 20 for markers, 250 for the other charts. The large
     * amounts apply only if that flag is false and the debug flag is true.
     */
    private static final int OPTIMAL_MARKER_DATA_AMOUNT = 20;
    private static final int OPTIMAL_DATA_AMOUNT = 250;
    private static final int LARGE_BOGUS_DATA_AMOUNT = 10000;
    private static final boolean DEBUG_TEST_RESULT_CHART_WITH_LARGE_BOGUS_DATA = false;
    private static final boolean FORCE_OPTIMAL_DATA_AMOUNT = true;
    private static final int LARGE_BOGUS_MARKER_DATA_AMOUNT = 1000;
    /**
     * This shared JSON mapper is used for every output string, including the one from the static
     * createDetails.
     */
    protected final ObjectMapper mapper = JsonUtil.getCommonMapper();
    /**
     * setEntry fills this field, and readBasicData fills the three below it. Every chart method
     * reads them, so none of them is ready until both calls have run.
     */
    private BenchmarkResultDbEntry entry;
    private BenchmarkRunState runState;
    private Product product;
    private MonitoringData monitoringData;


    /**
     * A null workload set means createChartData applies no workload filter of its own. Battery
     * test types get per-pass scores plus battery level and temperature arrays. All other types
     * get the time-series charts.
     */
    public static String createResult(BenchmarkResultDbEntry entry) {
        ResultCreator creator = new ResultCreator();
        creator.setEntry(entry);
        creator.readBasicData();

        if(entry.getResult().getTestAndPresetType().isBattery()) {
            return creator.createBatteryChartData(null);
        } else {
            return creator.createChartData(null);
        }
    }

    /**
     * Each array slot stands for one pass. Arrays of runCount + 1 slots accept pass indexes 0 to
     * runCount, for example indexes 0 to 3 when runCount is 3. A pass index above runCount, or
     * more new repeats than slots, raises ArrayIndexOutOfBoundsException.
     */
    private String createBatteryChartData(String[] workloadSets) {
        BenchmarkTestInfoItem testInfo = runState.findFirstExplicitBenchmarkTestInfoitem();
        int[] testPassResults = new int[runState.getRunCount() + 1];
        int[] batteryLevels = new int[runState.getRunCount() + 1];
        int[] batteryTemps = new int[runState.getRunCount() + 1];

        // When no monitoring CSV was loaded, the result is an empty JSON object and no arrays are
        // sent.
        MonitoringData monitoringData = readMonitoringData();
        if(monitoringData == null)
            return "{}";

        // Only single-pass overall results are stored. Slots with no such result stay 0, and a
        // later result with the same pass index overwrites an earlier one.
        for(BenchmarkResult result : runState.getResults()){
            if(result.getResultType().getResultBaseType().getResultLevelType() == ResultLevelType.TEST_OVERALL_SINGLE_PASS){
                testPassResults[result.getPassIndex()] = result.getIntValue();
            }
        }

        final Map<SeriesKey, Series> seriesMap = monitoringData.getSeriesMap();
        Series eventSeries = seriesMap.get(EventSeriesKey.INSTANCE);

        // If either series is missing, the scan below is skipped and the battery and temperature
        // arrays stay all zeros.
        Series batterySeries = findMatchingSeries(VariableType.BATTERY_LEVEL, seriesMap);
        Series temperatureSeries = findMatchingSeries(VariableType.BATTERY_TEMPERATURE, seriesMap);

        // This loop acts as a small state machine. A new repeat index sets readGraphData, and the
        // next sample that has both values fills one slot and clears the flag. For example, repeat
        // 0 at sample 10 and repeat 1 at sample 50, with values present at 11 and 51, fill slots 0
        // and 1.
        int batteryResultIndex = 0;
        int lastEventRepeatIndex = -1;
        boolean readGraphData = false;
        if(batterySeries != null && temperatureSeries != null){
            for(int sampleIndex = 0;sampleIndex<monitoringData.getSampleCount();++sampleIndex){
                // This check runs before the event check in the same iteration, so the sample
                // carrying the event is never read. Reading starts at the following sample.
                if(readGraphData){
                    String batteryLevelStr = batterySeries.getValue(sampleIndex);
                    String batteryTempStr = temperatureSeries.getValue(sampleIndex);
                    if(batteryLevelStr != null && batteryTempStr!= null){
                        // The cast truncates the value, so "87.9" becomes 87. A non-numeric string
                        // raises NumberFormatException.
                        batteryLevels[batteryResultIndex] = (int)Double.parseDouble(batteryLevelStr);
                        batteryTemps[batteryResultIndex] = (int)Double.parseDouble(batteryTempStr);
                        batteryResultIndex++;
                        readGraphData = false;
                    }
                }

                String value = eventSeries.getValue(sampleIndex);
                if(value != null){
                    Event event = new Event(value);
                    log.info("event @{} repeatIndex: {} lastRepeatIndex: {}", sampleIndex, event.repeatIndex, lastEventRepeatIndex);
                    // Negative repeat indexes are ignored. An index equal to or below the last one
                    // seen is also ignored, so each repeat triggers at most one reading.
                    if(event.repeatIndex >= 0 && event.repeatIndex > lastEventRepeatIndex){
                        lastEventRepeatIndex = event.repeatIndex;
                        //New repeat reached. Save the battery data from the next sample that has values.
                        readGraphData = true;
                    }
                }
            }
        }

        // The output has the test family name, a battery flag, a one-element tests array, and the
        // battery and temperature series. If serialization fails, the stack trace is printed and
        // "{}" is returned.
        Map<String,Object> valueMap = new HashMap<String, Object>();
        valueMap.put("type", testInfo.getTestAndPresetType().getBenchmarkTestFamily().name());
        valueMap.put("isBattery", true);
        valueMap.put("tests", new Object[]{  wrapAsSeries("PCMA_WORK", testPassResults) });
        valueMap.put("battery", wrapAsSeries("battery_percentage", batteryLevels));
        valueMap.put("temperature", wrapAsSeries("temperature_celsius", batteryTemps));
        String json = "{}";
        try {
            json = mapper.writeValueAsString(valueMap);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * The first key with the given variable type wins, in the map's iteration order. The method
     * returns null when no key matches.
     */
    private Series findMatchingSeries(VariableType variableType, Map<SeriesKey, Series> seriesMap) {
        for(SeriesKey key : seriesMap.keySet()){
            if(key.getVariableType() == variableType){
                return seriesMap.get(key);
            }
        }
        return null;
    }

    /**
     * Each series becomes a map with a "name" and a "values" entry, which the mapper writes as a
     * JSON object.
     */
    private Map<String,Object> wrapAsSeries(String name, int[] data){
        Map<String,Object> series = new HashMap<String, Object>();
        series.put("name", name);
        series.put("values", data);
        return series;
    }

    /**
     * The run state and the monitoring data both come from the directory named by the entry's
     * result path. The product is fixed here, and createChartData uses it to pick its UI data
     * types.
     */
    private void readBasicData() {
        File dir = new File(entry.getResultFilePath());

        runState = BenchmarkResultStorageUtil.readBenchmarkRunState(dir);
        monitoringData = BenchmarkResultStorageUtil.readMonitoringCsv(dir);

        product = Product.PCM_ANDROID;
    }

    private void setEntry(BenchmarkResultDbEntry entry) {
        this.entry = entry;
    }

    /**
     * Each workload string must be a WorkloadType constant name. An unknown name makes valueOf
     * throw IllegalArgumentException. A null or empty array leaves params.Workloads at its
     * default.
     */
    public String createChartData(String[] workloadSet) {
        UiDataTypes dataTypes = new UiDataTypes(product);
        UiDataParameters params = new UiDataParameters();

        if (workloadSet != null && workloadSet.length > 0) {
            List<WorkloadType> workloadTypes = new ArrayList<WorkloadType>();
            for (String workloadType : workloadSet) {
                workloadTypes.add(WorkloadType.valueOf(workloadType));
            }
            params.Workloads = workloadTypes;
        }

        // These keep and contract settings stay on params for every chart built below, because the
        // same object is passed to each builder.
        params.EventTypeKeepStart = BenchmarkEventType.BEGIN_WORKLOAD_WORK;
        params.EventTypeKeepEnd = BenchmarkEventType.END_WORKLOAD_WORK;
        params.contractSkippedTime = true;
        params.minContractTime = 0;

        MonitoringData monitoringData = readMonitoringData();

        if(monitoringData == null)
            return "{}";

        // This cleanup runs before any builder, because the builders keep data between BEGIN and
        // END workload-work events. It edits the cached monitoring data in place, so later calls
        // on this instance see the cleaned samples.
        handleMissingWorkloadWorkInit(monitoringData);
        Map<String,Object> valueMap = new HashMap<String, Object>();

        // Each chart overwrites params.UiDataType before building, so every builder reads the type
        // set just before it.
        params.UiDataType = dataTypes.getBy(VariableType.BATTERY_LEVEL);
        valueMap.put("battery", createChartData(monitoringData, params));

        params.UiDataType = dataTypes.getBy(VariableType.BATTERY_TEMPERATURE);
        valueMap.put("temperature", createChartData(monitoringData, params));

        valueMap.put("cpu", createHiloChartData(monitoringData, params, UnitType.PERCENTAGE, VariableType.CPU_LOAD,
                1));
        // The divider of 1000 scales each frequency sample, for example 2400000 becomes 2400.0.
        // CPU load is passed through unchanged with a divider of 1.
        valueMap.put("cpuFrequency", createHiloChartData(monitoringData, params, UnitType.MHZ,
                VariableType.CPU_FREQUENCY, 1000));
        // The marker chart is built before the entries call. That call replaces params.Workloads
        // with an empty list, so the marker chart still sees the caller's workload filter, while
        // the fps chart below sees the empty list.
        valueMap.put("markers", createMarkerChartData(monitoringData, params));
        Set<WorkloadType> workloads = createMarkerEntriesData(monitoringData, params);
        valueMap.put("workloads", workloads);

        // The fps series is added only when none of the collected workloads uses an unlimited
        // preset.
        if(!isUnlimitedRun(workloads)) {
            params.UiDataType = dataTypes.getBy(VariableType.FRAMES_PER_SECOND);
            valueMap.put("fps", createChartData(monitoringData, params));
        }

        String json;
        try {
            json = mapper.writeValueAsString(valueMap);
        } catch (JsonProcessingException e) {
            log.error("unable to create json for chart", e);
            json = "{}";
        }
        return json;
    }

    /**
     * A null collection counts as not unlimited. One workload with any of the five listed presets
     * is enough to return true.
     */
    private boolean isUnlimitedRun(Collection<WorkloadType> workloads) {
        if(workloads == null){
            return false;
        }
        boolean isUnlimited = false;
        for(WorkloadType workload : workloads) {
            if (workload.getPreset() == Preset.UNLIMITED ||
                    workload.getPreset() == Preset.ES_30_UNLIMITED ||
                    workload.getPreset() == Preset.ES_31_UNLIMITED ||
                    workload.getPreset() == Preset.ES_30_HDR_UNLIMITED ||
                    workload.getPreset() == Preset.ES_31_HDR_UNLIMITED){
                isUnlimited = true;
            }
        }
        return isUnlimited;
    }

    /** Detect and remove start/end marker inconsistencies.
     * Workload work assumes that start and end markers always exist in pairs.
     */
    private void handleMissingWorkloadWorkInit(MonitoringData monitoringData) {
        // For each workload set, only the last BEGIN index and the last END index are recorded,
        // because later events overwrite earlier ones. If several series have the EVENTS variable
        // type, the last one in iteration order is used.
        Map<SeriesKey, Series> seriesMap = monitoringData.getSeriesMap();
        Map<WorkloadSetType,WorkloadIndexes> workloadSetIndexes = new HashMap<WorkloadSetType,WorkloadIndexes>();

        Series eventSeries = null;
        for(SeriesKey key : seriesMap.keySet()){
            if(key.getVariableType() == VariableType.EVENTS){
                eventSeries = seriesMap.get(key);
            }
        }

        if(eventSeries != null) {
            // Example: if set A has a BEGIN at sample 5 and no END, sample 5 is cleared below. If
            // set B has BEGINs at 8 and 20 and an END at 30, it has both indexes and keeps all
            // three events.
            for (int i = 0; i < eventSeries.samples.size(); i++) {
                String name = eventSeries.getValue(i);
                if (name != null) {
                    Event event = new Event(name);
                    if (event.getType() == BenchmarkEventType.END_WORKLOAD_WORK) {
                        WorkloadIndexes indexes = workloadSetIndexes.get(event.getWorkloadSet());
                        if (indexes == null) {
                            indexes = new WorkloadIndexes();
                        }
                        indexes.endIndex = i;
                        workloadSetIndexes.put(event.getWorkloadSet(), indexes);
                    } else if (event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                        WorkloadIndexes indexes = workloadSetIndexes.get(event.getWorkloadSet());
                        if (indexes == null) {
                            indexes = new WorkloadIndexes();
                        }
                        indexes.startIndex = i;
                        workloadSetIndexes.put(event.getWorkloadSet(), indexes);
                    }
                }
            }
        }

        // A set with exactly one of the two indices has that sample's event cleared. A set with both
        // indices, or with neither, is left as is. If there is no event series, the map is empty
        // and nothing runs.
        for(WorkloadIndexes workloadIndexes: workloadSetIndexes.values()) {
            if(workloadIndexes.startIndex == -1 && workloadIndexes.endIndex > -1){
                eventSeries.samples.set(workloadIndexes.endIndex, null);
            } else if(workloadIndexes.endIndex == -1 && workloadIndexes.startIndex > -1) {
                eventSeries.samples.set(workloadIndexes.startIndex, null);
            }
        }
    }


    /**
     * A value of -1 means no event of that kind has been seen for the workload set.
     */
    private static class WorkloadIndexes {
        public int startIndex = -1;
        public int endIndex = -1;
    }


    /**
     * Distinct workload types are collected from BEGIN events in first-seen order, which the
     * LinkedHashSet keeps. The method also overwrites UiDataType and Workloads on the shared
     * params object.
     */
    protected Set<WorkloadType> createMarkerEntriesData(MonitoringData monitoringData, UiDataParameters parameters) {
        final Set<WorkloadType> workloads = new LinkedHashSet<WorkloadType>();
        parameters.UiDataType = new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);

        parameters.Workloads = new ArrayList<WorkloadType>();

        new UiDataBuilder<String>(parameters, monitoringData).build(new UiDataBuilder.OutputSampleDelegate<String>() {
            @Override
            public boolean sample(UiDataBuilder<String> builder, int index, double time, String value) {
                if (value != null) {
                    Event event = new Event(value);
                    if (event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                        workloads.add(event.getWorkloadType());
                    }
                }
                return true;
            }
        });
        return workloads;
    }

    /**
     * For workload sets whose test type lists DM_ANDROID among its products, the label is the
     * preset-shortened name. For other sets the label is the raw workload type name, and the two
     * storage workloads get no marker.
     */
    protected EventChartData createMarkerChartData(MonitoringData monitoringData, UiDataParameters parameters) {
        final EventChartData chartData = new EventChartData();
        parameters.UiDataType = new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);

        new UiDataBuilder<String>(parameters, monitoringData).build(new UiDataBuilder.OutputSampleDelegate<String>() {
            @Override
            public boolean sample(UiDataBuilder<String> builder, int index, double time, String value) {
                if (value != null) {
                    Event event = new Event(value);
                    if (event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                        if (WorkloadSetToTestMapping.findTestAndPresetType(event.getWorkloadSet()).getProducts()
                                .contains(Product.DM_ANDROID)) {
                            // This log line is written at error level for every matching marker.
                            log.error("Found  markername {} from workloadtype {}",
                                    getUiMarkerName(event.getWorkloadType().name()), event.getWorkloadType());
                            chartData.addStartPoint(roundTimeValue(time),
                                    getUiMarkerName(event.getWorkloadType().name()));
                        } else {
                            if (event.getWorkloadType() != WorkloadType.PCMA_STORAGE &&
                                    event.getWorkloadType() != WorkloadType.PCMA_STORAGE_V2) {
                                chartData.addStartPoint(roundTimeValue(time), event.getWorkloadType().name());
                            }
                        }
                    }
                }
                return true;
            }
        });

        if(FORCE_OPTIMAL_DATA_AMOUNT) {
            chartData.forceDataAmount(OPTIMAL_MARKER_DATA_AMOUNT);
        } else if(DEBUG_TEST_RESULT_CHART_WITH_LARGE_BOGUS_DATA) {
            chartData.forceDataAmount(LARGE_BOGUS_MARKER_DATA_AMOUNT);
        }
        return chartData;
    }

    /**
     * Six workload types map to named score result types through TestDb. Every other type,
     * including null, maps to the "UNKNOWN" result type.
     */
    private ResultType getUiResultType(WorkloadType workloadType) {
        ResultType type;
        if(workloadType == WorkloadType.PCMA_STORAGE) {
            type = TestDb.findResultTypeByJavaConstantName("PCMA_STORAGE_SCORE");
        } else if(workloadType == WorkloadType.PCMA_STORAGE_V2) {
            type = TestDb.findResultTypeByJavaConstantName("PCMA_STORAGE_V2_SCORE");
        } else if(workloadType == WorkloadType.PCMA_WEB_BROWSING){
            type = TestDb.findResultTypeByJavaConstantName("PCMA_WEB_SCORE");
        } else if(workloadType == WorkloadType.PCMA_VIDEO_PLAYBACK) {
            type = TestDb.findResultTypeByJavaConstantName("PCMA_VIDEO_PLAYBACK_SCORE");
        } else if(workloadType == WorkloadType.PCMA_WRITING) {
            type = TestDb.findResultTypeByJavaConstantName("PCMA_WRITING_SCORE");
        } else if(workloadType == WorkloadType.PCMA_PHOTO_EDITING) {
            type = TestDb.findResultTypeByJavaConstantName("PCMA_PHOTO_EDITING_SCORE");
        } else {
            type = TestDb.findResultTypeByJavaConstantName("UNKNOWN");
        }
        return type;
    }

    /**
     * The first preset in enum declaration order whose name ends the string wins. String.replace
     * then swaps every occurrence of that preset name, not only the suffix. A name ending in
     * "ES_30_UNLIMITED" also ends in "UNLIMITED", so which short name is used depends on which of
     * those two presets is declared first.
     */
    private String getUiMarkerName(String workloadTypeName) {
        String name = workloadTypeName;
        for(Preset preset : Preset.values()){
            if(name.endsWith(preset.name())) {
                name = name.replace(preset.name(), preset.getShortName());
                break;
            }
        }
        return name;
    }

    /**
     * The chart is filled in three passes over the same samples. The HIGH pass adds points with
     * placeholder zeros for low and average. The LOW and AVERAGE passes then overwrite those zeros
     * by position.
     */
    private HiloChartData createHiloChartData(MonitoringData monitoringData, UiDataParameters params,
                                              UnitType unitType, VariableType variableType, final double divider) {
        final HiloChartData chartData = new HiloChartData();

        params.UiDataType = new UiDataTypeSimple(unitType, variableType, DataVariant.HIGH);
        new UiDataBuilder<Double>(params, monitoringData).build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder<Double> builder, int index, double time, Double value) {
                if (!value.isNaN()) {
                    chartData.addPoint(roundTimeValue(time), value / divider, 0, 0);
                }
                return true;
            }
        });

        params.UiDataType = new UiDataTypeSimple(unitType, variableType, DataVariant.LOW);
        new UiDataBuilder<Double>(params, monitoringData).build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            // This counter is separate from the builder's index parameter. The k-th non-NaN low
            // value goes to position k, so it lines up with the k-th high point only when both
            // passes skip the same samples.
            AtomicInteger index = new AtomicInteger(0);

            @Override
            public boolean sample(UiDataBuilder<Double> builder, int index, double time, Double value) {
                if (!value.isNaN()) {
                    chartData.getLow().set(this.index.getAndIncrement(), value / divider);
                }
                return true;
            }
        });

        params.UiDataType = new UiDataTypeSimple(unitType, variableType, DataVariant.AVERAGE);
        new UiDataBuilder<Double>(params, monitoringData).build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            // This works the same way as the LOW pass. Each average value is written by its own
            // running position, not by the builder's sample index.
            AtomicInteger index = new AtomicInteger(0);

            @Override
            public boolean sample(UiDataBuilder<Double> builder, int index, double time, Double value) {
                if (!value.isNaN()) {
                    chartData.getAvg().set(this.index.getAndIncrement(), value / divider);
                }
                return true;
            }
        });

        if(FORCE_OPTIMAL_DATA_AMOUNT) {
            chartData.forceDataAmount(OPTIMAL_DATA_AMOUNT);
        } else if(DEBUG_TEST_RESULT_CHART_WITH_LARGE_BOGUS_DATA) {
            chartData.forceDataAmount(LARGE_BOGUS_DATA_AMOUNT);
        }

        return chartData;
    }

    /**
     * This returns the data cached by readBasicData, and it is null until that call has run or if
     * no CSV was found.
     */
    private MonitoringData readMonitoringData() {
        return monitoringData;
    }

    /**
     * The caller must set params.UiDataType first. NaN samples are dropped, and the output is then
     * trimmed or padded to the optimal amount by forceDataAmount.
     */
    private ChartData createChartData(MonitoringData monitoringData, UiDataParameters params) {
        final ChartData chartData = new ChartData();

        new UiDataBuilder<Double>(params, monitoringData).build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder<Double> _builder, int _index, double timestampSecs, Double value) {
                if (!value.isNaN()) {
                    chartData.addPoint(roundTimeValue(timestampSecs), value);
                }

                return true;
            }
        });
        if(FORCE_OPTIMAL_DATA_AMOUNT) {
            chartData.forceDataAmount(OPTIMAL_DATA_AMOUNT);
        } else if(DEBUG_TEST_RESULT_CHART_WITH_LARGE_BOGUS_DATA) {
            chartData.forceDataAmount(LARGE_BOGUS_DATA_AMOUNT);
        }
        return chartData;
    }


    /**
     * Example: 12.34567 becomes 12345.67, rounds to 12346, and is divided back to 12.346. Values
     * exactly halfway round up, as Math.round does.
     */
    private double roundTimeValue(double timestamp) {
        // round to three decimal places.
        return Math.round(timestamp * 1000) / 1000.0;
    }

    /**
     * No files are read here. The instance exists only to reach its mapper. The entry itself is
     * serialized, and on failure the stack trace is printed and "{}" is returned.
     */
    public static String createDetails(BenchmarkResultDbEntry entry) {
        ResultCreator creator = new ResultCreator();

        String json = "{}";
        try {
            json = creator.mapper.writeValueAsString(entry);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return json;
    }
}
