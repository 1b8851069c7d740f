/*
 * Drives the exporter's command-line entry point with result zips built by a helper from another
 * test, then checks what it writes or prints. One test parses the written XML and expects one
 * result row per input zip, in the order the zips were given. One captures standard output when
 * the output option is absent. One checks that an existing output file is left unchanged by a run
 * with no inputs. The String-array static main and an instance main taking a list are both
 * exercised.
 */
package com.nornetec.arielle.export.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.application.service.impl.ResultServiceImplTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class ResultExporterMainTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void xmlExportHasOneRowPerResultZip() throws Exception {
    // The helper takes the folder, a run id and a score; the run id and score reappear in the
    // exported row for this zip.
    File first = ResultServiceImplTest.resultZip(tmp, "first", 5123);
    File second = ResultServiceImplTest.resultZip(tmp, "second", 6456);
    File out = new File(tmp.getRoot(), "out.xml");
    // The exporter starts without the app's test database.
    TestDb.clear();

    // Options come first and the remaining arguments are input zips, so the rows are expected in
    // the order first, second.
    ResultExporterMain.main(new String[] {"--format", "xml", "--output", out.getPath(), first.getPath(), second.getPath()});

    Element results = XmlUtil.getSingleChildElement(
        XmlUtil.getRootElement(XmlUtil.streamToDocument(new FileInputStream(out)), "benchmark"), "results");
    List<Element> rows = XmlUtil.getElementChildren(results, "result");
    assertEquals(2, rows.size());
    assertEquals("first", XmlUtil.getSingleChildElement(rows.get(0), "benchmarkRunId").getTextContent());
    // The score 5123 is expected back as "5 123", so the exported score text is grouped by
    // thousands with a space.
    assertEquals("5 123", XmlUtil.getSingleChildElement(rows.get(0), "pcma_work_v3_score").getTextContent());
    assertEquals("second", XmlUtil.getSingleChildElement(rows.get(1), "benchmarkRunId").getTextContent());
    assertEquals("6 456", XmlUtil.getSingleChildElement(rows.get(1), "pcma_work_v3_score").getTextContent());
  }

  @Test
  public void missingOutputPrintsTheMissingOptionAndUsage() throws Exception {
    File zip = ResultServiceImplTest.resultZip(tmp, "only", 5000);
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The real stdout is kept so the finally block can restore it even if main throws; otherwise
    // later tests would print into this buffer.
    PrintStream stdout = System.out;
    // Autoflush and UTF-8 make the buffer complete and decodable with the same charset when it is
    // read.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      new ResultExporterMain().main(ImmutableList.of("--format", "xml", zip.getPath()));
    } finally {
      System.setOut(stdout);
    }
    String text = printed.toString("UTF-8");
    // The missing-option message must come first, with the usage text somewhere after it.
    assertTrue(text, text.startsWith("Missing required option: output"));
    assertTrue(text, text.contains("usage: arielle-result-exporter [OPTIONS]... [INPUT]..."));
  }

  @Test
  public void noInputLeavesTheOutputFileAlone() throws Exception {
    File out = new File(tmp.getRoot(), "out.xml");
    // The file is seeded with known content so that any write by the exporter would show up as a
    // change.
    Files.write(out.toPath(), "old".getBytes(StandardCharsets.UTF_8));

    new ResultExporterMain().main(ImmutableList.of("--format", "xml", "--output", out.getPath()));

    assertEquals("old", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
  }
}
