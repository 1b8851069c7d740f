/*
 * Serves benchmark results to the embedded web UI over NanoHTTPD: the constructor maps URL
 * patterns to the public handler methods by name, and each handler returns JSON or an empty
 * response. The flow depends on call order: openResult stores the chosen id in openResultId, and
 * the later details and graph requests read that field rather than taking an id themselves.
 * resultGraph unpacks the stored result archive, picks a battery or a detailed chart builder, and
 * both builders parse the monitoring CSV through readMonitoringData. The detailed builders share
 * one UiDataParameters object, and each one replaces its UiDataType (and one replaces its workload
 * filter) before running a UiDataBuilder pass.
 */
package com.nornetec.booga.application.jsbridge.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.types.ResultLevelType;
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
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.application.service.ResultService;
import com.nornetec.booga.result.ChartData;
import com.nornetec.booga.result.EventChartData;
import com.nornetec.booga.result.HiloChartData;
import com.google.common.io.ByteStreams;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ResultStorageHandler extends BaseRequestHandler{

    /**
     * Source of the stored result entries and their archive file paths.
     */
    private ResultService resultService;
    /**
     * Id selected by the last openResult call; resultDetails and resultGraph both read it, so it
     * stays null until an open request has arrived.
     */
    private Long openResultId;
    private final AbstractMainActivity mainActivity;

    /**
     * Compile-time switches that choose the value passed to forceDataAmount in the chart builders:
     * the large amounts when the debug flag is on, otherwise the optimal amounts while
     * FORCE_OPTIMAL_DATA_AMOUNT is true.
     */
    private static final boolean DEBUG_TEST_RESULT_CHART_WITH_LARGE_BOGUS_DATA = false;

    private static final int OPTIMAL_DATA_AMOUNT = 250;

    private static final int LARGE_BOGUS_DATA_AMOUNT = 10000;

    private static final int OPTIMAL_MARKER_DATA_AMOUNT = 20;

    private static final int LARGE_BOGUS_MARKER_DATA_AMOUNT = 1000;


    private static final boolean FORCE_OPTIMAL_DATA_AMOUNT = true;

    public ResultStorageHandler(ResultService resultService, AbstractMainActivity mainActivity) {
        this.resultService = resultService;
        this.mainActivity = mainActivity;
        // Every pattern accepts an optional "?_=digits" suffix, so "/graph?_=123" matches the same
        // handler as "/graph"; only the open pattern captures a group, the numeric id.
        addMatcher("^(\\/)(?:\\?_=\\d+)?$", "listResults");
        addMatcher("^(?:\\/details)(?:\\?_=\\d+)?$", "resultDetails");
        addMatcher("^(?:\\/graph)(?:\\?_=\\d+)?$", "resultGraph");
        addMatcher("^(?:\\/open\\/)(\\d+)(?:\\?_=\\d+)?$", "openResult");
    }

    /**
     * Writes every stored result as JSON; a serialization failure still answers with an empty JSON
     * object, not an error status.
     */
    public NanoHTTPD.Response listResults(List<String> matches, Map<String, String> parameters) {
        try {
            return jsonResult(mapper.writeValueAsString(resultService.getResults()));
        } catch (JsonProcessingException e) {
            logger.error("failed to write results as json", e);
            return jsonResult("{}");
        }
    }

    public NanoHTTPD.Response openResult(List<String> matches, Map<String, String> parameters) {
        // The route pattern only lets digits through, so parsing works on the text the regex
        // captured.
        openResultId = Long.parseLong(matches.get(0));
        mainActivity.showResultDetailsDialog(openResultId);
        return okResponse();
    }

    /**
     * Answers with the entry that openResult selected, or a bad request when no entry matches that
     * id or it cannot be written as JSON.
     */
    public NanoHTTPD.Response resultDetails(List<String> matches, Map<String, String> parameters) {
        logger.trace("requested result with index {}", openResultId);

        BenchmarkResultDbEntry result = resultService.getResultById(openResultId);
        if (result != null) {
            try {
                return jsonResult(mapper.writeValueAsString(result));
            } catch (JsonProcessingException e) {
                logger.error("could not write json", e);
            }
        }

        return badRequest();
    }

    /**
     * Builds chart JSON for the selected result; the optional "workloads" parameter is split on
     * the pipe character, e.g. "A|B" gives two names that filter the detailed charts.
     */
    public NanoHTTPD.Response resultGraph(List<String> matches, Map<String, String> parameters) {
        logger.trace("requested result graph with index {}", openResultId);
        BenchmarkResultDbEntry result = resultService.getResultById(openResultId);
        String[] workloads = array(parameters.get("workloads"), "\\|");

        if(result != null) {
            JavaxDomResultXmlSerializerImpl serializer = new JavaxDomResultXmlSerializerImpl();

            BenchmarkTestInfoItem testInfoItem = null;
            String csv = null;

            BenchmarkRunState state = null;

            try {
                // The result file is a zip archive holding the serialized run state and,
                // optionally, the monitoring CSV.
                File file = new File(result.getResultFilePath());
                ZipFile zipFile = new ZipFile(file);
                try {
                    ZipEntry resultEntry = zipFile.getEntry("Arielle.xml");
                    state = serializer.deserializeDocument(XmlUtil.streamToDocument(zipFile.getInputStream(resultEntry)));
                    // The first explicit test-info item decides below which chart builder runs; if
                    // it stays null the request ends as a bad request.
                    testInfoItem = state.findFirstExplicitBenchmarkTestInfoitem();

                    // Monitoring data is copied to a temporary file for the CSV reader
                    ZipEntry csvEntry = zipFile.getEntry("Monitoring.csv");
                    if(csvEntry != null) {
                        // CsvReader is built from a File, so the zip entry's bytes are copied out;
                        // csv stays null when the archive has no Monitoring.csv, and the builders
                        // then return "{}".
                        File tempFile = File.createTempFile("nornetec", "csv");
                        csv = tempFile.getAbsolutePath();
                        FileOutputStream outputStream = new FileOutputStream(tempFile);
                        try {
                            ByteStreams.copy(zipFile.getInputStream(csvEntry), outputStream);
                        } finally {
                            outputStream.close();
                        }
                    }
                } finally {
                    zipFile.close();
                }

            } catch (IOException e) {
                // An unreadable archive is only printed; testInfoItem or csv may then still be
                // null, which leads to a bad request or an empty chart.
                e.printStackTrace();
            }
            try {
                if(testInfoItem != null) {
                    if(testInfoItem.getTestAndPresetType().isBattery())
                        return jsonResult(getBatteryResultChartData(state, csv));
                    else
                        return jsonResult(getDetailedResultChartData(state, csv, workloads));
                }
            } finally {
                // Runs even when a chart builder throws, so the temporary CSV copy is removed on
                // every path after it was created.
                if(csv != null)
                    new File(csv).delete();
            }
        }
        return badRequest();
    }

    /**
     * Produces per-repeat arrays of test score, battery level and temperature; the arrays have
     * runCount+1 slots and are indexed by pass or repeat, so unfilled slots stay 0.
     */
    private String getBatteryResultChartData(BenchmarkRunState state, String csv) {
        int[] testScores = new int[state.getRunCount()+1];
        int[] batteryPercentages = new int[state.getRunCount()+1];
        int[] temperatures = new int[state.getRunCount()+1];

        // A missing or unreadable CSV yields "{}" before any chart content is built.
        MonitoringData data = readMonitoringData(csv);
        if(data == null)
            return "{}";

        for (BenchmarkResult benchmarkResult : state.getResults()) {
            // Only single-pass overall scores are kept, each stored at its pass index; e.g. a pass
            // index of 2 fills testScores[2].
            if(benchmarkResult.getResultType().getResultBaseType().getScoreLevel() == ResultLevelType.TEST_OVERALL_SINGLE_PASS)
                testScores[benchmarkResult.getPassIndex()] = benchmarkResult.getIntValue();
        }

        Map<SeriesKey,Series> series = data.getSeriesMap();
        Series eventSeries = series.get(EventSeriesKey.INSTANCE);
        Series batterySeries = findMatchingSeries(VariableType.BATTERY_LEVEL, series);
        Series temperatureSeries = findMatchingSeries(VariableType.BATTERY_TEMPERATURE, series);

        // Without both a battery series and a temperature series the battery and temperature
        // arrays are sent as all zeros.
        if(batterySeries != null && temperatureSeries != null) {
            int beginCounter = -1;
            boolean beginEvent = false;
            int i=0;
            // After each new repeat begins, take the next sample that has both battery level and temperature
            for (int sample = 0; sample < data.getSampleCount(); sample++) {
                // This check comes before the event check, so the sample carrying the repeat's
                // event is never used; the first later sample with both values is. Example: an
                // event for repeat 0 at sample 3, then values "87.9" and "31.4" at sample 4 give
                // batteryPercentages[0]=87 and temperatures[0]=31, because the cast truncates.
                if(beginEvent) {
                    String valueString = batterySeries.getValue(sample);
                    String temperatureString = temperatureSeries.getValue(sample);

                    if(valueString != null && temperatureString != null) {
                        batteryPercentages[i] = (int)Double.parseDouble(valueString);
                        temperatures[i] = (int)Double.parseDouble(temperatureString);
                        i++;
                        beginEvent = false;
                    }
                }

                String eventString = eventSeries.getValue(sample);
                if(eventString != null) {
                    Event event = new Event(eventString);
                    logger.info("event @{} repeatIndex: {} lastRepeatIndex: {}", sample, event.repeatIndex, beginCounter);
                    // Only a repeat index greater than any seen before starts a new reading, so
                    // repeated events for the same repeat are ignored and negative indices never
                    // count.
                    if(event.repeatIndex >= 0 && event.repeatIndex > beginCounter) {
                        beginCounter = event.repeatIndex;
                        beginEvent = true;
                    }
                }
            }
        }

        Map<String, Object> result = new HashMap<>();
        // The result type comes from the test family's enum name; the score series is wrapped in
        // an array so "tests" has the same list shape as several series would.
        result.put("type", state.findFirstExplicitBenchmarkTestInfoitem().getTestAndPresetType().getBenchmarkTestFamily().name());
        result.put("isBattery", true);
        result.put("tests", new Object[]{ wrapAsSeries("PCMA_WORK", testScores) });
        result.put("battery", wrapAsSeries("battery_percentage", batteryPercentages));
        result.put("temperature", wrapAsSeries("temperature_celsius", temperatures));

        try {
            return mapper.writeValueAsString(result);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return "{}";
    }

    /**
     * Returns the first series whose key has the given variable type, in the key set's iteration
     * order, or null when none matches.
     */
    private Series findMatchingSeries(VariableType variable, Map<SeriesKey,Series> seriesMap) {
        for (SeriesKey seriesKey : seriesMap.keySet()) {
            if(seriesKey.getVariableType() == variable)
                return seriesMap.get(seriesKey);
        }
        return null;
    }

    /**
     * Produces the {"name", "values"} map shape that the battery JSON uses for each series.
     */
    private Map<String, Object> wrapAsSeries(String name, int[] values) {
        Map<String, Object> o = new HashMap<>();
        o.put("name", name);
        o.put("values", values);
        return o;
    }

    /**
     * Builds the JSON for a non-battery run: three plain charts, two high/low charts, the workload
     * start markers and the set of workloads, all from one monitoring dataset.
     */
    public String getDetailedResultChartData(BenchmarkRunState state, String csv, String[] workloads) {
        UiDataTypes uiTypes = new UiDataTypes(state.getProduct());
        UiDataParameters uiDataParameters = new UiDataParameters();

        if(workloads != null && workloads.length > 0) {
            List<WorkloadType> workloadTypes = new ArrayList<>();
            for (String workload : workloads)
                workloadTypes.add(WorkloadType.valueOf(workload));
            uiDataParameters.Workloads = workloadTypes;
        }
        // Keeps only the time between workload work begin and end events and contracts skipped
        // time, with no minimum contracted span.
        uiDataParameters.EventTypeKeepStart = BenchmarkEventType.BEGIN_WORKLOAD_WORK;
        uiDataParameters.EventTypeKeepEnd = BenchmarkEventType.END_WORKLOAD_WORK;
        uiDataParameters.contractSkippedTime = true;
        uiDataParameters.minContractTime = 0;

        MonitoringData data = readMonitoringData(csv);
        if(data == null)
            return "{}";

        Map<String, Object> result = new HashMap<>();
        // The same parameters object is reused, so each chart sets its own UiDataType just before
        // it is built.
        uiDataParameters.UiDataType = uiTypes.getBy(VariableType.BATTERY_LEVEL);
        result.put("battery", createChartData(data, uiDataParameters));

        uiDataParameters.UiDataType = uiTypes.getBy(VariableType.BATTERY_TEMPERATURE);
        result.put("temperature", createChartData(data, uiDataParameters));

        uiDataParameters.UiDataType = uiTypes.getBy(VariableType.FRAMES_PER_SECOND);
        result.put("fps", createChartData(data, uiDataParameters));

        result.put("cpu", createHiloChartData(data, uiDataParameters, UnitType.PERCENTAGE, VariableType.CPU_LOAD, 1.0));
        result.put("cpuFrequency", createHiloChartData(data, uiDataParameters, UnitType.MHZ, VariableType.CPU_FREQUENCY, 1000.0));

        result.put("markers", createMarkerChartData(data, uiDataParameters));
        // Must stay last: createMarkerEntriesData replaces the workload filter with an empty list,
        // and every chart built before it uses the caller's filter.
        result.put("workloads", createMarkerEntriesData(data, uiDataParameters));

        try {
            return mapper.writeValueAsString(result);
        } catch (JsonProcessingException e) {
            logger.error("unable to create json for chart", e);
        }
        return "{}";
    }

    /**
     * Collects, in first-seen order and without duplicates, the workload of each
     * begin-workload-work event that the builder emits.
     */
    protected Set<WorkloadType> createMarkerEntriesData(MonitoringData monitoringData, UiDataParameters uiDataParameters) {
        final Set<WorkloadType> workloads = new LinkedHashSet<>();
        uiDataParameters.UiDataType = new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);
        // Overwrites the caller's workload filter in the shared parameters object; any later use
        // of these parameters sees the empty list.
        uiDataParameters.Workloads = new ArrayList<>();
        new UiDataBuilder<String>(uiDataParameters, monitoringData).build(new UiDataBuilder.OutputSampleDelegate<String>() {
            @Override
            public boolean sample(UiDataBuilder uiDataBuilder, int index, double time, String sample) {
                if(sample != null) {
                    Event event = new Event(sample);
                    if(event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                        workloads.add(event.getWorkloadType());
                    }
                }
                return true;
            }
        });
        return workloads;
    }

    /**
     * Records the time and workload name of each begin-workload-work event as a chart marker;
     * unlike createMarkerEntriesData it keeps the current workload filter.
     */
    protected EventChartData createMarkerChartData(MonitoringData monitoringData, UiDataParameters uiDataParameters) {
        final EventChartData data = new EventChartData();

        uiDataParameters.UiDataType = new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);
        new UiDataBuilder<String>(uiDataParameters, monitoringData).build(new UiDataBuilder.OutputSampleDelegate<String>() {
            @Override
            public boolean sample(UiDataBuilder uiDataBuilder, int index, double time, String sample) {
                if(sample != null) {
                    Event event = new Event(sample);
                    if(event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                        data.addStartPoint(time, event.getWorkloadType().name());
                    }
                }
                return true;
            }
        });

        if (DEBUG_TEST_RESULT_CHART_WITH_LARGE_BOGUS_DATA) {
            data.forceDataAmount(LARGE_BOGUS_MARKER_DATA_AMOUNT);
        } else if (FORCE_OPTIMAL_DATA_AMOUNT) {
            data.forceDataAmount(OPTIMAL_MARKER_DATA_AMOUNT);
        }
        return data;
    }

    // TODO: better pivot abstraction
    private HiloChartData createHiloChartData(MonitoringData monitoringData, UiDataParameters uiDataParameters, UnitType unitType, VariableType variableType, final double division) {
        final HiloChartData data = new HiloChartData();

        // Hi
        uiDataParameters.UiDataType = new UiDataTypeSimple(unitType, variableType, DataVariant.HIGH);
        new UiDataBuilder<Double>(uiDataParameters, monitoringData).build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder uiDataBuilder, int index, double time, Double sample) {
                if (!Double.isNaN(sample)) {
                    // The high pass runs first and adds one point per non-NaN sample; the low and
                    // average passes then write into those points by position.
                    data.addPoint(time, sample / division, 0, 0);
                }
                return true;
            }
        });

        // Low
        uiDataParameters.UiDataType = new UiDataTypeSimple(unitType, variableType, DataVariant.LOW);
        UiDataBuilder<Double> builder = new UiDataBuilder<>(uiDataParameters, monitoringData);
        // Position counter shared by the low and average passes; it is reset to 0 before the
        // average pass so both walk the points from the start.
        final AtomicInteger pivotIndex = new AtomicInteger(0);
        builder.build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder uiDataBuilder, int index, double time, Double sample) {
                if (!Double.isNaN(sample)) {
                    // set writes to an existing position, so this depends on the low pass yielding
                    // its non-NaN samples in the same order and number as the high pass.
                    data.getLow().set(pivotIndex.getAndIncrement(), sample / division);
                }
                return true;
            }
        });

        // Avg
        uiDataParameters.UiDataType = new UiDataTypeSimple(unitType, variableType, DataVariant.AVERAGE);
        builder = new UiDataBuilder<>(uiDataParameters, monitoringData);
        pivotIndex.set(0);
        builder.build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder uiDataBuilder, int index, double time, Double sample) {
                if (!Double.isNaN(sample)) {
                    data.getAvg().set(pivotIndex.getAndIncrement(), sample / division);
                }
                return true;
            }
        });

        if (DEBUG_TEST_RESULT_CHART_WITH_LARGE_BOGUS_DATA) {
            data.forceDataAmount(LARGE_BOGUS_DATA_AMOUNT);
        } else if (FORCE_OPTIMAL_DATA_AMOUNT) {
            data.forceDataAmount(OPTIMAL_DATA_AMOUNT);
        }
        return data;
    }


    /**
     * Returns null when no CSV path was given or the file cannot be read; both chart builders
     * answer "{}" in that case.
     */
    private MonitoringData readMonitoringData(String csv) {
        if(csv != null) {
            try {
                return new CsvReader(new File(csv)).parseMonitoringData(Integer.MAX_VALUE);
            } catch (IOException e) {
                logger.error("Reading {}", csv, e);
            }
        }
        return null;
    }

    /**
     * Adds a point per non-NaN sample for the UiDataType currently set in the parameters, then
     * passes the chosen data amount to forceDataAmount.
     */
    private ChartData createChartData(MonitoringData monitoringData, UiDataParameters uiDataParameters) {
        final ChartData data = new ChartData();

        new UiDataBuilder<Double>(uiDataParameters, monitoringData).build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder uiDataBuilder, int index, double time, Double sample) {
                if (!Double.isNaN(sample))
                    data.addPoint(time, sample);
                return true;
            }
        });

        if (DEBUG_TEST_RESULT_CHART_WITH_LARGE_BOGUS_DATA) {
            data.forceDataAmount(LARGE_BOGUS_DATA_AMOUNT);
        } else if (FORCE_OPTIMAL_DATA_AMOUNT) {
            data.forceDataAmount(OPTIMAL_DATA_AMOUNT);
        }
        return data;
    }

}
