/*
 * Builds result zips of a Work 3.0 run that carry a short battery monitoring trace, and checks how
 * ResultServiceImpl stores, lists, finds, ranks and charts them. It also checks whether a finished
 * result reaches an HTTPS result server, depending on the submit flag. resultZip loads the test
 * database, fills a BenchmarkRunState with one overall score, and writes the monitoring data as a
 * CSV in the temporary folder. BenchmarkResultStorageUtil then packs both into the zip that
 * submitAndStoreResult takes. The upload test generates a self-signed key pair with keytool. It
 * uses that key pair as the server's key and as the client's trust, and swaps the default HTTPS
 * socket factory just for the duration of the submits.
 */
package com.nornetec.booga.application.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.AppTestRunner;
import com.nornetec.arielle.csv.CsvWriter;
import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.license.model.LicenseInfo;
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
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.DataSourceType;
import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.MonitoringDataManager;
import com.nornetec.arielle.monitoring.SamplingInfo;
import com.nornetec.arielle.monitoring.SamplingInfoTypeEnum;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.BatterySeriesKey;
import com.nornetec.arielle.monitoring.keys.VariantSeriesKey;
import com.nornetec.booga.application.activity.ResultCreator;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.application.service.ResultServiceJsonProxy;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import resultserver.ResultServer;

@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class ResultServiceImplTest {

  /**
   * TemporaryFolder gives each test a fresh root and deletes it afterwards, so zips and CSVs from
   * different tests never meet.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Instance shortcut that writes into this test's own temporary folder.
   */
  private File resultZip(String name, int score) throws Exception {
    return resultZip(tmp, name, score);
  }

  /** A Work 3.0 result zip as the app stores a finished run, with its monitoring csv. */
  public static File resultZip(TemporaryFolder tmp, String name, int score) throws Exception {
    // as GypsumApplication.loadTestDb does
    TestDb.load(BenchmarkTestFamily.getByProduct(Product.PCM_ANDROID));
    // Loading the Work 3.0, Work 3.0 battery and Storage 2 families lets getTest and
    // getResultTypeByTestAndLevel below resolve PCMA_WORK_V3.
    TestDb.load(BenchmarkTestFamily.PCMA_WORK_V3);
    TestDb.load(BenchmarkTestFamily.PCMA_WORK_V3_BATTERY);
    TestDb.load(BenchmarkTestFamily.PCMA_STORAGE_V2);
    TestAndPresetType test = TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V3, Preset.DEFAULT);
    // The run is PCM Android 3.0 running the default-preset test at version 1.0, started
    // explicitly.
    BenchmarkRunState runState = new BenchmarkRunState(Product.PCM_ANDROID, new Version("3.0"),
        new BenchmarkTestInfoItem(new BenchmarkTestVersion(test, new Version("1.0")), TestRunType.EXPLICIT));
    runState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_VERSION, "3.0.0"));
    // The result id carries the given name ("low", "high" or "run"), so each zip built here has
    // its own id.
    runState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.RESULT_ID, name));
    // The single overall result is what getOverallScore reports after storing, for example 6456
    // for "high".
    runState.addResult(new BenchmarkResult(-1, TestDb.getResultTypeByTestAndLevel(test, ResultLevelType.OVERALL), score));
    File zip = new File(tmp.getRoot(), name + ".zip");
    // Points the run-XML write path at <root>/<name>.zip.
    runState.setSetting(new ConcreteSetting(SettingType.WRITE_BENCHMARK_RUN_XML_PATH, zip.getPath()));

    MonitoringDataManager manager = new MonitoringDataManager(new MonitoringData(), 0);
    // Averaged battery level, sampled on a 1000 interval, keyed to the CPU_ID data source.
    VariantSeriesKey battery = new VariantSeriesKey(DataVariant.AVERAGE, new BatterySeriesKey(
        new SamplingInfo(SamplingInfoTypeEnum.INTERVAL, 1000), DataSourceType.CPU_ID, VariableType.BATTERY_LEVEL));
    // The BEGIN and END events bracket the two samples, which is why the chart test expects
    // PCMA_WRITING_V3 as the one workload.
    manager.addEvent(new Event(BenchmarkEventType.BEGIN_WORKLOAD_WORK, WorkloadSetTypeEnum.PCMA_WRITING_V3,
        WorkloadType.PCMA_WRITING_V3, 2, 0));
    // Each beginNewSample opens a new row; the string values "87" and "86" come back in the chart
    // as 87.0 and 86.0, in this order.
    manager.addSample(manager.beginNewSample(), battery, "87");
    manager.addSample(manager.beginNewSample(), battery, "86");
    manager.addEvent(new Event(BenchmarkEventType.END_WORKLOAD_WORK, WorkloadSetTypeEnum.PCMA_WRITING_V3,
        WorkloadType.PCMA_WRITING_V3, 2, 0));
    // The monitoring data goes to its own CSV file, which createResultFile then bundles with the
    // run state.
    File csv = tmp.newFile(name + ".csv");
    Files.write(csv.toPath(), CsvWriter.toBytes(manager.getMonitoringData()));

    // The empty SystemInfo gives the zip system information with no fields filled.
    return BenchmarkResultStorageUtil.createResultFile(RuntimeEnvironment.getApplication(), runState, csv,
        new SystemInfo());
  }

  @Test
  public void storedResultIsListedFoundBestAndCharted() throws Exception {
    ResultServiceImpl service = new ResultServiceImpl(RuntimeEnvironment.getApplication(), Product.PCM_ANDROID);
    // The second argument is the submit flag; false keeps this test free of any server.
    BenchmarkResultDbEntry low = service.submitAndStoreResult(resultZip("low", 5123), false);
    BenchmarkResultDbEntry high = service.submitAndStoreResult(resultZip("high", 6456), false);

    List<BenchmarkResultDbEntry> listed = service.getResults();
    assertEquals(2, listed.size());
    // The listing keeps storage order rather than score order: "low", stored first, comes first.
    assertEquals(low.getId(), listed.get(0).getId());
    BenchmarkResultDbEntry found = service.getResultById(high.getId());
    assertEquals(6456, found.getResult().getOverallScore(), 0);
    // The best result is "high", because 6456 beats 5123.
    assertEquals(high.getId(), service.getBestResult().getId());
    // as the result page asks for it through the bridge
    JsonNode page = new ObjectMapper().readTree(new ResultServiceJsonProxy(service).findResultById(high.getId().intValue()));
    assertEquals(high.getId().longValue(), page.get("id").asLong());
    assertEquals(6456, page.get("result").get("overallScore").asDouble(), 0);

    String chartJson = ResultCreator.createResult(found);
    JsonNode chart = new ObjectMapper().readTree(chartJson);
    // The whole chart JSON is the failure message, so a mismatch shows what was produced.
    assertEquals(chart.toString(), "[87.0,86.0]", chart.get("battery").get("data").toString());
    assertEquals(chart.toString(), "[\"PCMA_WRITING_V3\"]", chart.get("workloads").toString());
  }

  /**
   * After a run (AbstractMainActivity.processBenchmarkResult) the BASIC licence (no key) uploads the
   * result zip to the fixed https server, here the stand-in on this machine; with speed run on
   * nothing is sent, and the result is stored either way.
   */
  @Test
  public void uploadReachesServerOnlyWhenAllowed() throws Exception {
    char[] password = "changeit".toCharArray();
    File keyFile = new File(tmp.getRoot(), "rs.p12");
    // The JDK's own keytool writes an RSA key pair with a self-signed certificate; the subject
    // alternative name is what HTTPS host name verification checks.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "rs", "-keyalg", "RSA", "-dname", "CN=www.scores.example", "-ext", "san=dns:www.scores.example",
        "-keystore", keyFile.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
    // A nonzero exit means no keystore was written; inheritIO shows keytool's output in the test
    // log.
    assertEquals(0, keytool.waitFor());
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keyFile)) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The same keystore is both the server's key material and the client's trust anchor, so the
    // self-signed certificate is accepted.
    tmf.init(keys);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

    // AsyncTasks then run on the calling thread, so any upload has finished before
    // submitAndStoreResult returns and the received folder is read.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Keeps the default factory so the finally block can restore it for later tests.
    SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    File received = tmp.newFolder("received");
    // The server listens on port 443 with the same SSL context and writes each upload into the
    // received folder.
    ResultServer server = new ResultServer(received, 443, ssl);
    ResultServiceImpl service = new ResultServiceImpl(RuntimeEnvironment.getApplication(), Product.PCM_ANDROID);
    File zip = resultZip("run", 5000);
    LicenseInfo li = LicenseManagerFactory.getLicenseManager().getLicenseInfo();
    try {
      boolean speedRun = true;
      // The flag is built from the licence and the speed-run switch; with speedRun true it is
      // false whatever the licence allows, so nothing may arrive.
      assertNotNull(service.submitAndStoreResult(zip, li.isDefaultAutoSubmitAllowed() && !speedRun));
      assertEquals(0, received.listFiles().length);
      speedRun = false;
      // The same zip is submitted again; now the licence alone decides the flag.
      assertNotNull(service.submitAndStoreResult(zip, li.isDefaultAutoSubmitAllowed() && !speedRun));
    } finally {
      // The server is stopped and the factory restored even when an assertion above fails.
      server.stop();
      HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
    }
    File[] stored = received.listFiles();
    assertEquals(1, stored.length);
    // The server's copy must be byte-for-byte the submitted zip.
    assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(stored[0].toPath()));
    // Both submits are stored, although at most one was uploaded.
    assertEquals(2, service.getResults().size());
  }
}
