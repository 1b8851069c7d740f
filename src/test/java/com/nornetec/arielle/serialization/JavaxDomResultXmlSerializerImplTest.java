/*
 * Runs a single round-trip test of the run-state XML serializer. It builds a Work 3.0 run state
 * with BenchmarkRunStateBuilder, then adds a rendering-resolution setting, a workload result that
 * first round-trips through workload-result XML, an overall score and a cancel error. The whole
 * state is serialized, read back through BenchmarkRunUtil and serialized again, and the two texts
 * must match exactly. Spot checks then confirm the individual values.
 */
package com.nornetec.arielle.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.BenchmarkRunStateBuilder;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.XmlUtil;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class JavaxDomResultXmlSerializerImplTest {

  /** Arielle.xml of a run with results reads back to the same run state. */
  @Test
  public void runStateWithResultsReadsBack() {
    TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
    ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository(getClass());
    BenchmarkRunState state = new BenchmarkRunState(Product.PCM_ANDROID, new Version("3.0"), new BenchmarkTestInfoItem(
        new BenchmarkTestVersion(TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V3, Preset.DEFAULT), new Version("3.0")),
        TestRunType.EXPLICIT));
    BenchmarkRunStateBuilder.addDefaultWorkloadSets(state, repository, true);
    // Passes a thread count of 4 and the resource root, the same arguments the builder test
    // checks.
    BenchmarkRunStateBuilder.complementBenchmarkRunState(state, repository, true, 4, "/sdcard/work");
    // The Integer array is compared after reading with deepEquals.
    state.getAllWorkloads().get(0).setSetting(new ConcreteSetting(
        SettingType.RENDERING_RESOLUTION, new Integer[] {1920, 1080}));
    JavaxDomResultXmlSerializerImpl serializer = new JavaxDomResultXmlSerializerImpl();
    // The workload's result travels as its own XML first, as BaseWorkloadActivity sends it.
    WorkloadResult sent = new WorkloadResult(0, Status.OK);
    sent.setPrimaryResultItem(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WRITING_LOAD, 151.5));
    sent.addSecondaryResultItem(new CustomWorkloadResultItem("start_time", "s", 2.0));
    // The assertions read this result from workload 0, so integrating it must attach it to the
    // first workload.
    state.integrateCurrentWorkloadResult(serializer.deserializeWorkloadResult(serializer.serializeWorkloadResult(sent)));
    state.addResult(new BenchmarkResult(-1, TestDb.getResultTypeByJavaConstantName("PCMA_WORK_V3_SCORE"), 8123));
    state.addRunError(new BenchmarkRunError(Status.CANCEL, "Back button"));

    String xml = XmlUtil.documentToString(serializer.serializeDocument(state));
    BenchmarkRunState read = BenchmarkRunUtil.getBenchmarkRunContextFromXml(xml.getBytes(StandardCharsets.UTF_8));

    // Comparing the full text catches any field lost or changed in the round trip, beyond the spot
    // checks below.
    assertEquals(xml, XmlUtil.documentToString(serializer.serializeDocument(read)));
    Workload workload = read.getAllWorkloads().get(0);
    // 151.5 is exact as a double, so a zero delta demands an exact round trip.
    assertEquals(151.5, workload.getResults().get(0).getPrimaryResultItem().getDoubleValue(), 0);
    assertTrue(workload.getSettingByType(SettingType.RENDERING_RESOLUTION)
        .deepEquals(new ConcreteSetting(SettingType.RENDERING_RESOLUTION,
            new Integer[] {1920, 1080})));
    assertEquals(8123, read.getResults().get(0).getValue());
    // findSingleError expects exactly the one cancel error added above.
    assertEquals(Status.CANCEL, read.findSingleError().getStatus());
  }
}
