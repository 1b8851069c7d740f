package com.nornetec.arielle.export.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class ResultExporterMainTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A Work 3.0 result zip as the app stores a finished run, with the given overall score. */
  private File resultZip(String name, int score) throws Exception {
    TestDb.load(BenchmarkTestFamily.PCMA_WORK_V3);
    TestAndPresetType test = TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V3, Preset.DEFAULT);
    BenchmarkRunState runState = new BenchmarkRunState(Product.PCM_ANDROID, new Version("3.0"),
        new BenchmarkTestInfoItem(new BenchmarkTestVersion(test, new Version("1.0")), TestRunType.EXPLICIT));
    runState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_VERSION, "3.0.0"));
    runState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.RESULT_ID, name));
    runState.addResult(new BenchmarkResult(-1, TestDb.getResultTypeByTestAndLevel(test, ResultLevelType.OVERALL), score));
    File zip = new File(tmp.getRoot(), name + ".zip");
    runState.setSetting(new ConcreteSetting(SettingType.WRITE_BENCHMARK_RUN_XML_PATH, zip.getPath()));

    return BenchmarkResultStorageUtil.createResultFile(RuntimeEnvironment.getApplication(), runState,
        tmp.newFile(name + ".csv"), new SystemInfo());
  }

  @Test
  public void xmlExportHasOneRowPerResultZip() throws Exception {
    File first = resultZip("first", 5123);
    File second = resultZip("second", 6456);
    File out = new File(tmp.getRoot(), "out.xml");
    // The exporter starts without the app's test database.
    TestDb.clear();

    ResultExporterMain.main(new String[] {"--format", "xml", "--output", out.getPath(), first.getPath(), second.getPath()});

    Element results = XmlUtil.getSingleChildElement(
        XmlUtil.getRootElement(XmlUtil.streamToDocument(new FileInputStream(out)), "benchmark"), "results");
    List<Element> rows = XmlUtil.getElementChildren(results, "result");
    assertEquals(2, rows.size());
    assertEquals("first", XmlUtil.getSingleChildElement(rows.get(0), "benchmarkRunId").getTextContent());
    assertEquals("5 123", XmlUtil.getSingleChildElement(rows.get(0), "pcma_work_v3_score").getTextContent());
    assertEquals("second", XmlUtil.getSingleChildElement(rows.get(1), "benchmarkRunId").getTextContent());
    assertEquals("6 456", XmlUtil.getSingleChildElement(rows.get(1), "pcma_work_v3_score").getTextContent());
  }

  @Test
  public void missingOutputPrintsTheMissingOptionAndUsage() throws Exception {
    File zip = resultZip("only", 5000);
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      new ResultExporterMain().main(ImmutableList.of("--format", "xml", zip.getPath()));
    } finally {
      System.setOut(stdout);
    }
    String text = printed.toString("UTF-8");
    assertTrue(text, text.startsWith("Missing required option: output"));
    assertTrue(text, text.contains("usage: arielle-result-exporter [OPTIONS]... [INPUT]..."));
  }
}
