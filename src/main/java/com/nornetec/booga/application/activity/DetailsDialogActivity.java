/*
 * Shows the details of one stored benchmark result in a web view, and answers that view's script
 * with JSON through methods open to JavaScript. onCreate copies the intent extras into the
 * activity's private preferences, and onStart reads them back from there. onStart then parses the
 * result entry, opens its zip archive to read the run state, and copies any monitoring CSV into a
 * temp file. The chart methods parse that temp file again and turn it into chart JSON: a
 * per-repeat score, battery and temperature summary for battery tests, or time series, min/max
 * bands and workload markers for other tests. Subclasses supply the layout and the id of the
 * fragment holding the web view, and onDestroy deletes the temp file.
 */
package com.nornetec.booga.application.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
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
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.application.fragment.DetailsWebViewFragment;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.result.ChartData;
import com.nornetec.booga.result.EventChartData;
import com.nornetec.booga.result.HiloChartData;
import com.nornetec.booga.util.ScoreUtils;
import com.nornetec.sereia.model.ResultJson;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public abstract class DetailsDialogActivity extends FragmentActivity implements MenuItemSelector, ViewNameSupport {

    protected static final Logger log = LoggerFactory.getLogger(FragmentActivity.class);

    static final String SELECTED_DEVICE = "selecteddevice";
    static final String MY_DEVICE = "mydevice";
    static final String RESULT_ENTRY = "resultEntry";
    static final String DEVICE_LIST = "devicelist";
    static final String FILE = "file";

    /**
     * While true, every chart's points are handed to forceDataAmount with these targets: 250 for
     * line and band charts, 20 for marker charts.
     */
    private static final boolean FORCE_OPTIMAL_DATA_AMOUNT = true;
    private static final int OPTIMAL_DATA_AMOUNT = 250;
    private static final int OPTIMAL_MARKER_DATA_AMOUNT = 20;

    private static final boolean DEBUG_TEST_RESULT_CHART_WITH_LARGE_BOGUS_DATA = false;
    private static final int LARGE_BOGUS_DATA_AMOUNT = 10000;
    private static final int LARGE_BOGUS_MARKER_DATA_AMOUNT = 1000;

    private String resultEntry;
    private String mydevice;
    private String selecteddevice;
    private String devicelist;
    private String file;
    private BenchmarkTestInfoItem explicitBenchmarkTestInfoitem;
    /**
     * Absolute path of the temp copy of the monitoring CSV, or null when the archive has none.
     * onStart sets it and deletes the old file before replacing it, readMonitoringData parses it,
     * and onDestroy removes it.
     */
    private String csvPath;
    private Product product;
    /**
     * Built during field initialisation, before onCreate runs; see getObjectMapper.
     */
    protected final ObjectMapper mapper = getObjectMapper();
    /**
     * Battery chart JSON is computed once in onStart, and getResultChartData returns it unchanged
     * for battery tests.
     */
    private String batteryResult;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The title comes from the "title" intent extra; onConfigurationChanged runs this same
        // setup again.
        setActionBarSettings();
        return true;
    }

    private void setActionBarSettings() {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getIntent().getExtras().getString("title"));
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        // Any other item goes to the MenuItemSelector handling, with this activity passed along.
        return handleMenuItemSelection(item, this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The window feature has to be requested before any content view is set, so this comes
        // ahead of super.onCreate and setupContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        if (getActionBar() != null) {
            getActionBar().show();
        }
        super.onCreate(savedInstanceState);

        resultEntry = getIntent().getExtras().getString(RESULT_ENTRY);
        mydevice = getIntent().getExtras().getString(MY_DEVICE);
        selecteddevice = getIntent().getExtras().getString(SELECTED_DEVICE);
        devicelist = getIntent().getExtras().getString(DEVICE_LIST);
        file = getIntent().getExtras().getString(FILE);

        // The extras are written with commit, which stores them synchronously, so onStart reads
        // the values from the latest intent, since it takes its fields only from the preferences.
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(RESULT_ENTRY, resultEntry);
        editor.putString(MY_DEVICE, mydevice);
        editor.putString(SELECTED_DEVICE, selecteddevice);
        editor.putString(DEVICE_LIST, devicelist);
        editor.putString(FILE, file);
        editor.commit();

        setupContentView();
    }

    protected void setupContentView() {
        setContentView(getDeviceListDetailsLayoutId());
    }

    @Override
    public void onStart() {
        // Every field is refilled from the preferences, and a missing key gives "".
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        mydevice = settings.getString(MY_DEVICE, "");
        resultEntry = settings.getString(RESULT_ENTRY, "");
        selecteddevice = settings.getString(SELECTED_DEVICE, "");
        devicelist = settings.getString(DEVICE_LIST, "");
        file = settings.getString(FILE, "");

        JavaxDomResultXmlSerializerImpl resultSerializer = new JavaxDomResultXmlSerializerImpl();
        try {
            // resultEntry holds a JSON BenchmarkResultDbEntry; its result file path must point to
            // a zip archive with an Arielle.xml entry holding the run state.
            final BenchmarkResultDbEntry entry = mapper.readValue(resultEntry, BenchmarkResultDbEntry.class);

            File resultFile = new File(entry.getResultFilePath());
            ZipFile zip = new ZipFile(resultFile);
            try {
            Document arielleDoc = XmlUtil.streamToDocument(zip.getInputStream(zip.getEntry("Arielle.xml")));

            BenchmarkRunState runState = resultSerializer.deserializeDocument(arielleDoc);
            product = runState.getProduct();

            explicitBenchmarkTestInfoitem = runState.findFirstExplicitBenchmarkTestInfoitem();

            // On a repeated onStart the previous temp CSV is deleted first, so only one copy
            // exists at a time.
            if (csvPath != null) {
                new File(csvPath).delete();
            }
            ZipEntry csv = zip.getEntry("Monitoring.csv");
            if (csv != null) {
                // The CSV is extracted to a file because readMonitoringData parses from a path;
                // the output stream is closed in finally even if the copy throws.
                File tmpFile = File.createTempFile("nornetec", "csv");
                csvPath = tmpFile.getAbsolutePath();
                FileOutputStream output = new FileOutputStream(tmpFile);
                try {
                    ByteStreams.copy(zip.getInputStream(csv), output);
                } finally {
                    output.close();
                }
            } else {
                csvPath = null;
            }
            // Battery chart data has to be built here, while the run state is at hand, because
            // getResultChartData only returns the stored string.
            if (explicitBenchmarkTestInfoitem.getTestAndPresetType().isBattery()) {
                batteryResult = getBatteryResultChartData(runState);
            }
            } finally {
                zip.close();
            }

        } catch (final IOException e) {
            // An IOException from the archive or the parsing is only printed, and the activity
            // carries on with whatever state was already set.
            e.printStackTrace();
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the temp CSV; a failed delete is only logged.
        if (csvPath != null) {
            File toDelete = new File(csvPath);
            if (toDelete.exists()) {
                if (!toDelete.delete()) {
                    log.error("failed to clean up monitoring data file from {}", csvPath);
                }
            }
        }
    }

    /**
     * Serializes the run state as ResultJson, using the OS version that scoring relies on, and
     * falls back to "{}" on a serialization error.
     */
    private String createResult(final BenchmarkRunState state) {
        final ResultJson resultJson = ResultJson.of(state, ScoreUtils.getOSVersionForScore());
        try {
            return JsonUtil.getCommonMapper().writeValueAsString(resultJson);
        } catch (final JsonProcessingException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * These JavaScript getters hand the page the strings loaded in onStart unchanged, so a missing
     * extra shows up as "".
     */
    @JavascriptInterface
    public String getMyDevice() {
        return mydevice;
    }

    @JavascriptInterface
    public String getScoreDetails() {
        return resultEntry;
    }

    @JavascriptInterface
    public String getSelectedDevice() {
        return selecteddevice;
    }

    /**
     * Returns "{}" until onStart has set explicitBenchmarkTestInfoitem. For battery tests the
     * workloads argument is ignored.
     */
    @JavascriptInterface
    public String getResultChartData(String[] workloads) {
        if (explicitBenchmarkTestInfoitem == null) {
            return "{}";
        }
        if (explicitBenchmarkTestInfoitem.getTestAndPresetType().isBattery()) {
            return batteryResult;
        }
        String chartData = getDetailedResultChartData(workloads);
        log.debug("chartData:" + chartData);
        return chartData;

    }

    /* Builds the chart JSON for battery tests from the pass scores and the battery samples
    taken after each new repeat. */
    private String getBatteryResultChartData(BenchmarkRunState runState) {
        // There is one slot per pass index, so pass indices must lie between 0 and the run count.
        // With a run count of 3 the arrays have 4 slots, indices 0 to 3, and any slot left
        // unfilled stays 0.
        int numBars = runState.getRunCount() + 1;
        int[] scores = new int[numBars];
        int[] batteryLevels = new int[numBars];
        int[] temperatures = new int[numBars];

        MonitoringData monitoringData = readMonitoringData();
        if (monitoringData == null) {
            return "{}";
        }

        for (BenchmarkResult result : runState.getResults()) {
            // Only single-pass overall results fill a slot; a later result with the same pass
            // index overwrites an earlier one.
            if (result.getResultType().getResultBaseType().getResultLevelType() == ResultLevelType.TEST_OVERALL_SINGLE_PASS) {
                scores[result.getPassIndex()] = result.getIntValue();
            }
        }


        Map<SeriesKey, Series> seriesMap = monitoringData.getSeriesMap();
        Series eventSeries = seriesMap.get(EventSeriesKey.INSTANCE);
        // Takes the first key whose variable type matches, so if several match, the map's
        // iteration order decides.
        Series batterySeries = findMatchingSeries(VariableType.BATTERY_LEVEL, seriesMap);
        Series temperatureSeries = findMatchingSeries(VariableType.BATTERY_TEMPERATURE, seriesMap);

        int arrayIndex = 0;
        // Keep track of the last repeatIndex and store a battery sample only after
        // an event with a new, higher repeatIndex.
        int lastRepeatIndex = -1;
        boolean saveSample = false;
        // If either the battery or the temperature series is absent, both sample arrays stay all
        // zeros while the scores are still reported.
        if (batterySeries != null && temperatureSeries != null) {
            for (int i = 0; i < monitoringData.getSampleCount(); i++) {
                // A sample is taken at the first index after the triggering event, not at the
                // event itself. If either value is null the flag stays set, and the next sample
                // with both values is used. For example, with events at i=10 (repeat 0) and i=50
                // (repeat 1) and values present everywhere, samples 11 and 51 go to slots 0 and 1.
                if (saveSample) {
                    String b = batterySeries.getValue(i);
                    String t = temperatureSeries.getValue(i);

                    if (b != null && t != null) {
                        // Values are parsed as doubles and truncated toward zero, so "87.6"
                        // becomes 87.
                        batteryLevels[arrayIndex] = (int) Double.parseDouble(b);
                        temperatures[arrayIndex] = (int) Double.parseDouble(t);
                        arrayIndex = arrayIndex + 1;
                        saveSample = false;
                    }
                }

                // The event series is looked up under EventSeriesKey and has to be present here; a
                // null value means no event at that sample.
                String pointValue = eventSeries.getValue(i);
                if (pointValue != null) {
                    Event event = new Event(pointValue);
                    log.info("event @{} repeatIndex: {} lastRepeatIndex: {}", i, event.repeatIndex, lastRepeatIndex);
                    // Negative repeat indices and repeats already seen are ignored. So a repeat
                    // that is logged several times adds at most one sample, and two new repeats
                    // before a valid sample share that one sample.
                    if (event.repeatIndex >= 0 && event.repeatIndex > lastRepeatIndex) {
                        lastRepeatIndex = event.repeatIndex;
                        saveSample = true;
                    }
                }
            }
        }

        // The JSON holds the test family name, an isBattery flag, a one-element tests array with
        // the scores, and the battery and temperature series. Key order is not fixed, because
        // HashMap is used and getObjectMapper turns off key sorting.
        Map<String, Object> result = new HashMap<>();


        result.put("type", explicitBenchmarkTestInfoitem.getTestAndPresetType().getBenchmarkTestFamily().name());
        result.put("isBattery", true);
        result.put("tests", new Object[]{wrapAsSeries("PCMA_WORK", scores)});
        result.put("battery", wrapAsSeries("battery_percentage", batteryLevels));
        result.put("temperature", wrapAsSeries("temperature_celsius", temperatures));

        try {
            return mapper.writeValueAsString(result);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Linear scan of the keys; returns null when no key has the requested variable type.
     */
    private Series findMatchingSeries(VariableType type, Map<SeriesKey, Series> series) {
        for (SeriesKey key : series.keySet()) {
            if (key.getVariableType() == type) {
                return series.get(key);
            }
        }
        return null;
    }

    /**
     * Serializes as an object with a name and an int array under "values".
     */
    private Map<String, Object> wrapAsSeries(String name, int[] data) {
        Map<String, Object> m = new HashMap<>();
        m.put("name", name);
        m.put("values", data);
        return m;
    }

    @JavascriptInterface
    public String getDetailedResultChartData(String[] selectedWorkloadFilter) {
        // Each id must exactly match a WorkloadType constant name, or valueOf throws
        // IllegalArgumentException. A null or empty filter leaves params.Workloads as
        // UiDataParameters initialised it.
        UiDataTypes uiDataTypes = new UiDataTypes(product);
        UiDataParameters params = new UiDataParameters();
        if (selectedWorkloadFilter != null && selectedWorkloadFilter.length > 0) {
            List<WorkloadType> filter = new ArrayList<>();
            for (String id : selectedWorkloadFilter) {
                filter.add(WorkloadType.valueOf(id));
            }
            params.Workloads = filter;
        }
        // The same params object is shared and changed by every chart call below.
        // createMarkerEntriesData replaces Workloads with an empty list, and that list is still in
        // place when the FPS chart is built.
        params.EventTypeKeepStart = BenchmarkEventType.BEGIN_WORKLOAD_WORK;
        params.EventTypeKeepEnd = BenchmarkEventType.END_WORKLOAD_WORK;

        params.contractSkippedTime = true;
        params.minContractTime = 0;

        MonitoringData monitoringData = readMonitoringData();
        if (monitoringData == null) {
            return "{}";
        }

        Map<String, Object> result = new HashMap<>();

        // Battery level
        params.UiDataType = uiDataTypes.getBy(VariableType.BATTERY_LEVEL);
        result.put("battery", createChartData(monitoringData, params));

        // Battery temperature
        params.UiDataType = uiDataTypes.getBy(VariableType.BATTERY_TEMPERATURE);
        result.put("temperature", createChartData(monitoringData, params));

        // CPU
        result.put("cpu", createHiloChartData(monitoringData, params, UnitType.PERCENTAGE, VariableType.CPU_LOAD, 1));

        // CPU frequency
        result.put("cpuFrequency", createHiloChartData(monitoringData, params, UnitType.MHZ, VariableType.CPU_FREQUENCY, 1000));

        // Markers
        result.put("markers", createMarkerChartData(monitoringData, params));
        // A LinkedHashSet keeps each workload once, in the order its first BEGIN_WORKLOAD_WORK
        // event appears.
        Set<WorkloadType> workloadTypes = createMarkerEntriesData(monitoringData, params);
        result.put("workloads", workloadTypes);

        // FPS
        // - only drawn when none of the marker workloads is an unlimited one.
        if (!isUnlimitedRun(workloadTypes)) {
            params.UiDataType = uiDataTypes.getBy(VariableType.FRAMES_PER_SECOND);
            result.put("fps", createChartData(monitoringData, params));
        }

        try {
            return mapper.writeValueAsString(result);
        } catch (final JsonProcessingException e) {
            log.error("unable to create json for chart", e);
            return "{}";
        }
    }

    /**
     * Returns true if any workload's preset is one of the five unlimited presets, and false for
     * null or empty input; the loop keeps going after a match without changing the result.
     */
    private boolean isUnlimitedRun(Collection<WorkloadType> markers) {
        boolean unlimitedRun = false;
        if (markers != null) {
            for (WorkloadType workloadType : markers) {
                if (workloadType.getPreset() == Preset.UNLIMITED
                    || workloadType.getPreset() == Preset.ES_30_UNLIMITED
                    || workloadType.getPreset() == Preset.ES_31_UNLIMITED
                    || workloadType.getPreset() == Preset.ES_30_HDR_UNLIMITED
                    || workloadType.getPreset() == Preset.ES_31_HDR_UNLIMITED) {
                    unlimitedRun = true;
                }
            }
        }
        return unlimitedRun;
    }

    protected Set<WorkloadType> createMarkerEntriesData(final MonitoringData monitoringData, UiDataParameters params) {
        final Set<WorkloadType> workloadTypes = new LinkedHashSet<>();

        // Reads raw event text rather than numbers. It also sets params.Workloads to a new empty
        // list, which later users of params see.
        params.UiDataType = new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);
        params.Workloads = new ArrayList<>();

        UiDataBuilder<String> eventDataBuilder = new UiDataBuilder<>(params, monitoringData);
        eventDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<String>() {
            @Override
            public boolean sample(UiDataBuilder<String> builder, int sampleIndex, double sampleTime, String sample) {
                if (sample != null) {
                    Event event = new Event(sample);
                    if (event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                        workloadTypes.add(event.getWorkloadType());
                    }
                }
                return true; // continue sampling
            }
        });
        return workloadTypes;
    }

    /**
     * Adds a start point for each BEGIN_WORKLOAD_WORK event, at that sample's time and labelled
     * with the workload name, using params as earlier calls left it except for UiDataType.
     */
    protected EventChartData createMarkerChartData(final MonitoringData monitoringData, UiDataParameters params) {
        final EventChartData chart = new EventChartData();

        params.UiDataType = new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);

        UiDataBuilder<String> eventDataBuilder = new UiDataBuilder<>(params, monitoringData);
        eventDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<String>() {
            @Override
            public boolean sample(UiDataBuilder<String> builder, int sampleIndex, double sampleTime, String sample) {
                if (sample != null) {
                    Event event = new Event(sample);
                    if (event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                        chart.addStartPoint(sampleTime, event.getWorkloadType().name());
                    }
                }
                return true; // continue sampling
            }
        });
        if (FORCE_OPTIMAL_DATA_AMOUNT) {
            chart.forceDataAmount(OPTIMAL_MARKER_DATA_AMOUNT);
        }
        return chart;
    }

    /**
     * Makes three passes over the same variable: HIGH, then LOW, then AVERAGE. The HIGH pass
     * creates each point with zero placeholders for low and average. The LOW and AVERAGE passes
     * then overwrite the n-th slot in turn, so they line up with the HIGH points only if each
     * variant yields its non-NaN samples in the same order and number.
     */
    private HiloChartData createHiloChartData(final MonitoringData monitoringData,
                                              UiDataParameters params,
                                              UnitType unitType,
                                              VariableType variableType,
                                              final double divider) {
        final HiloChartData data = new HiloChartData();

        params.UiDataType = new UiDataTypeSimple(unitType, variableType, DataVariant.HIGH);
        UiDataBuilder<Double> builder1 = new UiDataBuilder<>(params, monitoringData);
        builder1.build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder<Double> builder, int sampleIndex, double sampleTime, Double sample) {
                // NaN samples are dropped, so gaps in the data produce no points.
                if (!Double.isNaN(sample)) {
                    data.addPoint(sampleTime, sample / divider, 0d, 0d);
                }
                return true;
            }
        });

        params.UiDataType = new UiDataTypeSimple(unitType, variableType, DataVariant.LOW);

        UiDataBuilder<Double> builder2 = new UiDataBuilder<>(params, monitoringData);
        // An AtomicInteger acts as a mutable counter that the anonymous delegate can capture,
        // since captured locals must be effectively final.
        final AtomicInteger lowCounter = new AtomicInteger(0);
        builder2.build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder<Double> builder, int sampleIndex, double sampleTime, Double sample) {
                if (!Double.isNaN(sample)) {
                    data.getLow().set(lowCounter.getAndIncrement(), sample / divider);
                }
                return true;
            }
        });

        params.UiDataType = new UiDataTypeSimple(unitType, variableType, DataVariant.AVERAGE);

        UiDataBuilder<Double> builder3 = new UiDataBuilder<>(params, monitoringData);
        final AtomicInteger avgCounter = new AtomicInteger(0);
        builder3.build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder<Double> builder, int sampleIndex, double sampleTime, Double sample) {
                if (!Double.isNaN(sample)) {
                    data.getAvg().set(avgCounter.getAndIncrement(), sample / divider);
                }
                return true;
            }
        });

        if (FORCE_OPTIMAL_DATA_AMOUNT) {
            data.forceDataAmount(OPTIMAL_DATA_AMOUNT);
        }
        return data;
    }

    /**
     * Parses the whole CSV again on every call, with Integer.MAX_VALUE as the limit. Returns null
     * when there is no CSV or when reading fails, and logs the failure.
     */
    private MonitoringData readMonitoringData() {
        if (csvPath == null) {
            return null;
        }
        try {
            CsvReader reader = new CsvReader(new File(csvPath));
            // we parse all available data.
            return reader.parseMonitoringData(Integer.MAX_VALUE);
        } catch (IOException e) {
            log.error("Reading {}", csvPath, e);
        }
        return null;
    }

    /**
     * Charts whatever params.UiDataType the caller set, skipping NaN samples.
     */
    private ChartData createChartData(final MonitoringData monitoringData, UiDataParameters params) {
        final ChartData data = new ChartData();
        UiDataBuilder<Double> builder = new UiDataBuilder<>(params, monitoringData);
        builder.build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder<Double> builder, int sampleIndex, double sampleTime, Double sample) {
                if (!Double.isNaN(sample)) {
                    data.addPoint(sampleTime, sample);
                }
                return true;
            }
        });
        if (FORCE_OPTIMAL_DATA_AMOUNT) {
            data.forceDataAmount(OPTIMAL_DATA_AMOUNT);
        }

        return data;
    }

    /**
     * Ignores all of its arguments and returns the stored device list string.
     */
    @JavascriptInterface
    public String getDeviceList(final int deviceId, final String deviceName, final String deviceVendor, final int deviceMode, final String deviceIdMapped) {
        return devicelist;
    }

    @Override
    public String getFile() {
        return file;
    }

    @JavascriptInterface
    @SuppressWarnings({"UnusedDeclaration"})
    public void shareResult(final String resultUrl) {
        // Opens a chooser to send the given URL as plain text.
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, resultUrl);
        startActivity(Intent.createChooser(sharingIntent, "Share and compare your 3DMark result with friends."));
    }

    @JavascriptInterface
    public void reportDevice(final String device) {
        // Opens an email chooser with a fixed recipient, and the device string placed in both the
        // subject and the body.
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("message/rfc822");
        sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"device-reports@vendor.example"});
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "3DMark Android missing device report : " + device);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "This device needs to be mapped: " + device);
        startActivity(Intent.createChooser(sharingIntent, "Select email application."));
    }

    @JavascriptInterface
    public void callLink(final String link) {
        // Clearing the component and selector leaves only the action, the browsable category and
        // the URI to pick the activity that opens the page's link.
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setComponent(null);
        i.setSelector(null);
        startActivity(i);

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // getWebViewFragment finds the fragment by the view id a subclass supplies, and its web
        // view's drawable state is refreshed before the action bar is set up again.
        final DetailsWebViewFragment webViewFragment = getWebViewFragment();
        webViewFragment.getWebView().refreshDrawableState();
        setActionBarSettings();
    }

    private DetailsWebViewFragment getWebViewFragment() {
        final DetailsWebViewFragment webViewFragment = (DetailsWebViewFragment) getSupportFragmentManager().findFragmentById(getDeviceListDetailsViewId());
        return webViewFragment;
    }

    /**
     * Changes the mapper returned by JsonUtil.getCommonMapper, turning off key sorting for map
     * entries, and returns that same object.
     */
    public ObjectMapper getObjectMapper() {
        final ObjectMapper objectMapper = JsonUtil.getCommonMapper();
        objectMapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, false);
        return objectMapper;
    }

    /**
     * Subclass hooks: the layout used by setupContentView and the id of the fragment that holds
     * the web view.
     */
    public abstract int getDeviceListDetailsLayoutId();

    public abstract int getDeviceListDetailsViewId();
}
