/*
 * Three tests cover run-state building and setting types. The first builds the Work 3.0 run state
 * as the main activity does and checks each workload's derived settings and the order of the five
 * workloads. The second checks Jackson output of setting value and behaviour types through the
 * shared mapper. The third checks lookup of a setting type by its full string name.
 */
package com.nornetec.arielle.util;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.structure.IntArrayValue;
import com.nornetec.arielle.model.structure.InverseBooleanBehaviour;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BenchmarkRunStateBuilderTest {

  /** The calls AbstractMainActivity.getBenchmarkRunState makes for the Work benchmark. */
  @Test
  public void buildsWorkV3RunStateWithItsWorkloadsAndSettings() {
    TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
    TestAndPresetType work = TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V3, Preset.DEFAULT);
    ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository(getClass());
    BenchmarkRunState state = new BenchmarkRunState(Product.PCM_ANDROID, new Version("3.0"),
        new BenchmarkTestInfoItem(new BenchmarkTestVersion(work, new Version("3.0")), TestRunType.EXPLICIT));
    // Set at run level before building; the loop below expects every workload to carry it, so the
    // builder copies it down.
    state.setSetting(new ConcreteSetting(SettingType.SPEED_RUN, true));

    BenchmarkRunStateBuilder.addDefaultWorkloadSets(state, repository, true);
    // Here 4 becomes each workload's THREAD_COUNT and "/sdcard/work" its WORKLOAD_RESOURCE_ROOT.
    BenchmarkRunStateBuilder.complementBenchmarkRunState(state, repository, true, 4, "/sdcard/work");

    List<WorkloadType> types = new ArrayList<>();
    for (Workload workload : state.getAllWorkloads()) {
      types.add(workload.getType());
      assertEquals("pcma-work-data", workload.getSettingByType(SettingType.DLC_NAME).getStringValue());
      assertEquals("/sdcard/work", workload.getSettingByType(SettingType.WORKLOAD_RESOURCE_ROOT).getStringValue());
      // The resource directory is derived as root + "/dlc/" + DLC name: "/sdcard/work" + "/dlc/" +
      // "pcma-work-data".
      assertEquals("/sdcard/work/dlc/pcma-work-data",
          workload.getSettingByType(SettingType.RESOURCE_DIRECTORY).getStringValue());
      assertEquals(4, workload.getSettingByType(SettingType.THREAD_COUNT).getIntValue());
      assertEquals(workload.getType().getName(), workload.getSettingByType(SettingType.SET_NAME).getStringValue());
      assertEquals(true, workload.getSettingByType(SettingType.SPEED_RUN).getBooleanValue());
    }
    // The workloads must appear in the default-set order: web, video, writing, photo, data.
    assertEquals(ImmutableList.of(WorkloadType.PCMA_WEB_BROWSING_V3, WorkloadType.PCMA_VIDEO_EDITING_V3,
        WorkloadType.PCMA_WRITING_V3, WorkloadType.PCMA_PHOTO_EDITING_V3, WorkloadType.PCMA_DATA_MANIPULATION_V3), types);
    assertEquals(new Version("3.0"), state.getBenchmarkTestInfoItem(work).getBenchmarkTestVersion().getVersion());
  }

  /** Setting values write out what they hold, and a behaviour reads back as it was written. */
  @Test
  public void settingValuesWriteOutWhatTheyHold() throws Exception {
    ObjectMapper mapper = JsonUtil.getCommonCommonMapper();
    InverseBooleanBehaviour behaviour = new InverseBooleanBehaviour();
    behaviour.setTargetValue(true);
    // The behaviour must survive a write and read through the same mapper as an equal object.
    assertEquals(behaviour, mapper.readValue(mapper.writeValueAsString(behaviour), InverseBooleanBehaviour.class));
    // IntArrayValue is written as one JSON string: the array text, the boolean, then the two
    // bounds as doubles, so 0 and 10 become "0.0,10.0"; the empty list adds nothing.
    assertEquals("\"[3, 7],false,0.0,10.0\"",
        mapper.writeValueAsString(new IntArrayValue(new Integer[] {3, 7}, false, 0, 10, ImmutableList.of())));
  }

  /** The platform binary setting is found by its plain name. */
  @Test
  public void theBinarySettingIsFoundByItsName() {
    // get must match the whole colon-separated name, platform tokens included.
    assertEquals(SettingType.BINARY_X64, SettingType.get("binary:windowsvistax64:windows7x64:windows8x64:futurex64"));
  }
}
