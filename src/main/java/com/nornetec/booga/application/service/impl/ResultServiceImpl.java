/*
 * Turns benchmark result files into stored database entries, optionally uploads them, and migrates
 * an older local results database. In submitAndStoreResult, uploads start on AsyncTasks first;
 * then convertBenchmarkResult reads the run state and builds a ResultJson, storeResult writes the
 * entry through ResultsDataSource, and the subscores are rounded and sorted. The results field is
 * a cached list: it is loaded in the constructor and reread by getResults and getResultById, but
 * getBestResult reads it as it is. The legacy migration rebuilds a BenchmarkRunState for each old
 * row, writes it to a result file, and sends that file through the same conversion and storage
 * path.
 */
package com.nornetec.booga.application.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultPosition;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.model.types.ResultTypeMapping;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.application.model.result.ResultsDataSource;
import com.nornetec.booga.application.service.ResultService;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;
import com.nornetec.booga.util.PostFileUpload;
import com.nornetec.booga.util.ScoreUtils;
import com.nornetec.sereia.model.ResultJson;
import com.nornetec.sereia.model.SubScoreJson;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultServiceImpl implements ResultService {

  private static final Logger logger = LoggerFactory
      .getLogger(ResultServiceImpl.class);

  /**
   * Subscores whose base type is in this list are rounded to one decimal by roundSubScores, for
   * example 57.46 becomes 57.5.
   */
  private static ImmutableList<ResultBaseType> resultTypesToFormat =
      ImmutableList.of(ResultBaseType.GT_1, ResultBaseType.GT_2,
          ResultBaseType.PHYSICS_TEST, ResultBaseType.DEMO,
          ResultBaseType.PHYSICS0_TEST, ResultBaseType.PHYSICS1_TEST,
          ResultBaseType.PHYSICS2_TEST);

  /**
   * Subscores with these base types are rounded to two decimals, but only when the first list did
   * not already match.
   */
  private static ImmutableList<ResultBaseType> pcmaResultTypesToformat =
      ImmutableList.of(ResultBaseType.STORAGE_THROUGHPUT,
          ResultBaseType.STORAGE_DATABASE_THROUGHPUT);

  private final Context context;
  private final ResultsDataSource resultsDataSource;

  private final Product product;
  /**
   * Ordered by date. getBestResult does not refresh it, so entries stored after the last refresh
   * are not considered there.
   */
  private List<BenchmarkResultDbEntry> results;

  public ResultServiceImpl(Context context, Product product) {
    this.context = context;
    this.product = product;
    this.resultsDataSource = new ResultsDataSource(context);
    results = resultsDataSource.getAllResults(ResultsDataSource.ORDER_BY_DATE);
  }

  /**
   * Only SQLiteException is caught here. A NumberFormatException or NullPointerException from
   * parsing a row in exportToNewFormat propagates to the caller.
   */
  public void convertLegacyDatabases() {
    try {
      logger.info("trying to convert legacy database");
      convert3DMarkAndroidDbVer6();
    } catch (SQLiteException e) {
      logger.error("failed to convert database", e);
    }
  }

  private void convert3DMarkAndroidDbVer6() {
    String oldDbName = "3dmark_local_results.db";

    File dbFile = context.getDatabasePath(oldDbName);
    // An unreadable file, including one that does not exist, ends the migration without changes,
    // and no delete is attempted.
    if (!dbFile.canRead()) {
      logger.info("could not read database {}", oldDbName);
      return;
    }

    SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),
        null, SQLiteDatabase.OPEN_READWRITE);

    // Only schema version 6 is converted. Any other version is closed and left on disk.
    if (db.getVersion() != 6) {
      logger.info("database version is {}, exiting", db.getVersion());
      db.close();
      return;
    }

    Cursor cursor = null;
    try {

    cursor = db.query("results", new String[] {
        "id", "score", "graphics_score", "physics_score",
        "demo_fps", "gt1_fps", "gt2_fps", "physics_fps",
        "androidversion", "date", "default_settings",
        "benchmark_test", "test_version", "json"
    }, null, null, null, null, null);

    if (cursor.moveToFirst()) {

      do {

        // Indexes 0 to 12 hold id through test_version in query order, and exportToNewFormat reads
        // them by these positions.
        String[] result =
            new String[] {
              cursor.getString(0), cursor.getString(1),
              cursor.getString(2), cursor.getString(3),
              cursor.getString(4), cursor.getString(5), 
              cursor.getString(6),
              cursor.getString(7), cursor.getString(8),
              cursor.getString(9), cursor.getString(10),
              cursor.getString(11), cursor.getString(12) 
            };

        String format = "";

        for (int i = 0; i < 13; i++) {
          format = format + " " + result[i];
        }

        logger.info("exporting db row {}", format);

        // Rows are exported and stored one at a time. If a row throws, the finally block still
        // closes the cursor and database, but the delete below is skipped because the exception
        // leaves the method.
        exportToNewFormat(result);

      } while (cursor.moveToNext());

    }

    } finally {
      if (cursor != null) {
        cursor.close();
      }
      db.close();
    }

    // The delete runs only after every row has been exported, so a later call finds no file and
    // returns early.
    boolean dbDeleted = context.deleteDatabase(oldDbName);
    if (!dbDeleted) {
      logger.error("failed to delete database after export to new schema");
    }

  }

  /**
   * Expects the positional row from the legacy query: 1 to 3 are integer scores, 4 to 7 are fps
   * values, 8 is the Android version, 9 is epoch milliseconds, 10 is the default-settings flag, 11
   * is the camel-case test name and 12 is the test version. Parsing fails with an exception on
   * null or non-numeric fields.
   */
  void exportToNewFormat(String[] result) {

    TestAndPresetType testAndPresetType =
        TestDb.getTestByCamelCaseName(result[11]);

    BenchmarkTestVersion testVersion =
        new BenchmarkTestVersion(testAndPresetType,
            new Version(result[12]));

    BenchmarkTestInfoItem testInfo =
        new BenchmarkTestInfoItem(testVersion, TestRunType.EXPLICIT);

    // Every migrated row gets the same product and fixed version, whatever the row contains.
    BenchmarkRunState runState = new BenchmarkRunState(Product.DM_ANDROID,
        new Version("1.6.3322"));

    // Each call adds one workload set for one of four fps columns. The prefix plus the preset name
    // must name an existing enum constant.
    fillPrimaryResult(Double.parseDouble(result[4]), testAndPresetType,
        runState, "ICE_STORM_DEMO_");
    fillPrimaryResult(Double.parseDouble(result[5]), testAndPresetType,
        runState, "ICE_STORM_GT1_");
    fillPrimaryResult(Double.parseDouble(result[6]), testAndPresetType,
        runState, "ICE_STORM_GT2_");
    fillPrimaryResult(Double.parseDouble(result[7]), testAndPresetType,
        runState, "ICE_STORM_PHYSICS_");

    fillTopLevelResult(Integer.parseInt(result[1]), testAndPresetType,
        runState, ResultBaseType.DM_SCORE);
    fillTopLevelResult(Integer.parseInt(result[2]), testAndPresetType,
        runState, ResultBaseType.GRAPHICS_SCORE);
    fillTopLevelResult(Integer.parseInt(result[3]), testAndPresetType,
        runState, ResultBaseType.PHYSICS_SCORE);

    File resultFile =
        BenchmarkResultStorageUtil.createResultFile(context, runState, null, null);

    // convertBenchmarkResult fills the test version and the current device's Android version. The
    // next lines overwrite them with the row's own values, so the migrated entry keeps its
    // original metadata.
    BenchmarkResultDbEntry resultEntry = convertBenchmarkResult(resultFile);

    resultEntry.setAndroidVersion(result[8]);
    resultEntry.setUtcDate(new Instant(Long.parseLong(result[9])));
    resultEntry.setTestVersion(result[12]);
    // Only the integer 1 counts as default settings. Any other number gives false.
    resultEntry.setDefaultSettingsUsed(Integer.parseInt(result[10]) == 1);

    storeResult(resultEntry);

  }

  // TODO now this only supports Ice Storm
  private void fillTopLevelResult(int score, TestAndPresetType testAndPresetType,
      BenchmarkRunState runState,
      ResultBaseType resultBaseType) {

    ResultType resultType =
        TestDb.getResultTypeByTestAndBaseType(testAndPresetType,
            resultBaseType);

    BenchmarkResult result = new BenchmarkResult(-1, resultType, score);

    runState.addResult(result);
  }

  // TODO now this only supports Ice Storm
  private void fillPrimaryResult(double primaryResultValue, TestAndPresetType testAndPresetType,
      BenchmarkRunState runState, String prefix) {

    // For example, prefix "ICE_STORM_GT1_" and a preset named P give "ICE_STORM_GT1_P". valueOf
    // throws IllegalArgumentException if no constant has that name.
    WorkloadSetTypeEnum setType = WorkloadSetTypeEnum
        .valueOf(prefix + testAndPresetType.getPreset().name());

    // WorkloadType is looked up by the same name, so both enums must define matching constants.
    WorkloadType workloadType = WorkloadType.valueOf(setType.name());

    WorkloadSet workloadSet = new WorkloadSet(setType, runState);
    Workload workload = new Workload(workloadType, workloadSet);
    ResultType resultType =
        ResultTypeMapping.getResultType(testAndPresetType.getPreset(), workloadType,
            ResultPosition.WORKLOAD_PRIMARY_RESULT);
    WorkloadResult result = new WorkloadResult(0, com.nornetec.arielle.model.Status.OK);
    result.setPrimaryResultItem(new TypedWorkloadResultItem(resultType, primaryResultValue));
    workload.addResult(result);

    workloadSet.addWorkload(workload);
    runState.addSet(workloadSet);

    // The selected set types are immutable, so a new set is built from the old types plus this
    // one. After the four fillPrimaryResult calls it holds all four set types.
    ImmutableSet.Builder<WorkloadSetTypeEnum> builderOfWorkloadSetTypes = ImmutableSet.builder();
    builderOfWorkloadSetTypes.addAll(runState.getSelectedWorkloadSetTypes());
    builderOfWorkloadSetTypes.add(setType);

    runState.setSelectedWorkloadSetTypes(builderOfWorkloadSetTypes.build());
  }

  @Override
  public BenchmarkResultDbEntry submitAndStoreResult(File resultFile, boolean submit) {

    // Uploads run on AsyncTasks, so this method does not wait for them. Upload failures are only
    // logged and do not affect storage.
    if (submit) {
      try {
        String submitUrl = SUBMIT_URL;
        // The license decides between the dev and production receiver, and the product's short
        // name is appended to the chosen base URL.
        if (LicenseManagerFactory.getLicenseManager().getLicenseInfo().useDevServices()) {
          submitUrl = SUBMIT_URL_DEV;
        }
        SubmitTask nSubmit = new SubmitTask(resultFile, new URI(submitUrl + product.getShortName()));
        nSubmit.execute();

        // Only DM_ANDROID also posts a legacy XML export, to a separate receiver.
        if (product == Product.DM_ANDROID) {
          String legacySubmitUrl = LEGACY_SUBMIT_URL;
          if (LicenseManagerFactory.getLicenseManager().getLicenseInfo().useDevServices()) {
            legacySubmitUrl = LEGACY_SUBMIT_URL_DEV;
          }
          LegacySubmitTask legacyTask =
              new LegacySubmitTask(resultFile, new URI(legacySubmitUrl));
          legacyTask.execute();
        }
      } catch (URISyntaxException e) {
        logger.error("could not create submit url", e);
      }
    }

    logger.debug("Converting result to dbentry");
    // Null here means the run state had errors. Nothing is stored and the method returns null.
    BenchmarkResultDbEntry resultEntry = convertBenchmarkResult(resultFile);
    if (resultEntry != null) {
      // store result.
      resultEntry = storeResult(resultEntry);
      if (resultEntry.getResult() != null && resultEntry.getResult().getSubScores() != null) {
        // Rounding changes the SubScoreJson objects in place. Sorting works on the copied list,
        // which is then set back on the result.
        final ArrayList<SubScoreJson> arrayList =
            new ArrayList<SubScoreJson>(resultEntry.getResult().getSubScores());
        roundSubScores(arrayList);
        sortSubScores(arrayList);
        resultEntry.getResult().setSubScores(arrayList);
      }
      return resultEntry;
    } else {
      logger.error("Could not create dbentry");
    }
    return null;
  }

  @Override
  public List<BenchmarkResultDbEntry> getResults() {
    refreshResults();
    return results;
  }

  @Override
  public BenchmarkResultDbEntry getBestResult() {
    // An empty cache, or no entry with an overall score above 0, returns a new empty entry rather
    // than null.
    BenchmarkResultDbEntry resultEntry = new BenchmarkResultDbEntry();

    float overallScore = 0;

    if (results.size() != 0) {
      // select the best
      for (BenchmarkResultDbEntry result : results) {
        // The comparison is strict, so on equal scores the earliest entry in date order is kept.
        if (result.getResult().getOverallScore() > overallScore) {
          resultEntry = result;
          overallScore = result.getResult().getOverallScore();
        }
      }
    }
    return resultEntry;
  }

  BenchmarkResultDbEntry storeResult(BenchmarkResultDbEntry result) {
    return resultsDataSource.storeResult(result);
  }

  /**
   * reread results from database
   */
  private void refreshResults() {
    results = resultsDataSource.getAllResults(ResultsDataSource.ORDER_BY_DATE);
  }

  private void submitData(File resultFile, URI url) {
    // Permits network access on the calling thread. Both tasks call this from doInBackground.
    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll()
        .build());
    // Any upload exception is logged here and not rethrown.
    try {
      PostFileUpload post = new PostFileUpload(resultFile, url);
      post.upload();
    } catch (Exception e) {
      logger.error("could not upload", e);
    }
  }

  private BenchmarkResultDbEntry convertBenchmarkResult(File resultFile) {
    BenchmarkRunState runState =
        BenchmarkResultStorageUtil.readBenchmarkRunState(resultFile);
    // Any run error rejects the whole result.
    if (runState.getRunErrors().size() > 0) {
      logger.debug("Result contains errors, cannot convert");
      return null;
    }
    BenchmarkResultDbEntry resultEntry = new BenchmarkResultDbEntry();

    resultEntry.setResultFilePath(resultFile.getPath());

    logger.debug("BenchmarkRunState is is: " + runState.toString());

    ResultJson resultJson =
        ResultJson.of(runState, ScoreUtils.getOSVersionForScore());
    logger.debug("Result json is: " + resultJson.toString());

    resultEntry.setResult(resultJson);

    // New results are always marked as using default settings. Only the legacy path sets this from
    // data.
    resultEntry.setDefaultSettingsUsed(true);

    // When there are several test info items, the version of the last one wins. With none, the
    // test version stays unset.
    for (BenchmarkTestInfoItem testSettingInfo : runState.getBenchmarkTestInfoItems()) {
      resultEntry.setTestVersion(testSettingInfo.getBenchmarkTestVersion().getVersion()
          .getVersionString());
    }

    resultEntry.setAndroidVersion(Build.VERSION.RELEASE);

    return resultEntry;
  }

  /**
   * Places OVERALL-level subscores first, then orders by ascending ordering priority. For example,
   * priorities 3 and 1 put the priority-1 score first. A null on either side compares as equal.
   */
  class SubScoreComparator implements Comparator<SubScoreJson> {

    private int getRank(SubScoreJson subScore) {
      return subScore.getResultType().getOrderingPriority();
    }

    @Override
    public int compare(SubScoreJson lhs, SubScoreJson rhs) {
      if (lhs == null || rhs == null) {
        return 0;
      } else {
        ResultLevelType lhsResultLevel =
            lhs.getResultType().getResultBaseType().getResultLevelType();
        ResultLevelType rhsResultLevel =
            rhs.getResultType().getResultBaseType().getResultLevelType();
        if (lhsResultLevel == ResultLevelType.OVERALL
            && rhsResultLevel != ResultLevelType.OVERALL) {
          return -1;
        } else if (rhsResultLevel == ResultLevelType.OVERALL
            && lhsResultLevel != ResultLevelType.OVERALL) {
          return 1;
        } else {
          int lhsRank = getRank(lhs);
          int rhsRank = getRank(rhs);
          return lhsRank - rhsRank;
        }
      }
    }
  }

  private void sortSubScores(List<SubScoreJson> subScores) {
    Collections.sort(subScores, new SubScoreComparator());
  }

  /**
   * Uploads the original result file unchanged.
   */
  public class SubmitTask extends AsyncTask<Void, Void, Void> {

    private final File filePath;
    private final URI submitUrl;

    public SubmitTask(File filePath, URI submitUrl) {
      this.filePath = filePath;
      this.submitUrl = submitUrl;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
      try {
        logger.debug("submitting result on background thread");
        submitData(filePath, submitUrl);
      } catch (Exception e) {
        logger.error("error submitting result", e);
      }
      return null;
    }
  }

  public class LegacySubmitTask extends AsyncTask<Void, Void, Void> {
    private final File filePath;
    private final URI submitUrl;

    public LegacySubmitTask(File filePath, URI submitUrl) {
      this.filePath = filePath;
      this.submitUrl = submitUrl;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
      File xmlFile = null;
      try {
        logger.debug("submitting result on background thread");
        // The suffix has no leading dot, so the temporary name ends in "xml" directly.
        xmlFile = File.createTempFile("resultexport", "xml");
        // A false return stops before any upload. The finally block still deletes the temporary
        // file.
        if (!BenchmarkResultStorageUtil.exportLegacyResultXmlIntoFile(filePath, xmlFile)) {
          logger.error("could not write to temp file");
          return null;
        }
        submitData(xmlFile, submitUrl);
      } catch (Exception e) {
        logger.error("error submitting result", e);
      } finally {
        // The temporary file is deleted after success, failure or exception alike.
        if (xmlFile != null) {
          xmlFile.delete();
        }
      }
      return null;
    }
  }

  private double formatFpsValue(double fps) {
    // Rounds to one decimal: 57.46 times 10 is 574.6, which rounds to 575, and 575 divided by 10
    // is 57.5.
    return (double) Math.round(fps * 10) / 10;
  }

  private double formatThroughputValue(double throughput) {
    // Rounds to two decimals: 3.14159 times 100 is 314.159, which rounds to 314, giving 3.14.
    return (double) Math.round(throughput * 100) / 100;
  }

  private void roundSubScores(List<SubScoreJson> subScores) {
    if (subScores != null) {
      for (SubScoreJson subScoreJson : subScores) {
        // Subscores whose base type is in neither list keep their scores unrounded.
        if (resultTypesToFormat.contains(subScoreJson.getResultType().getResultBaseType())) {
          subScoreJson.setScore(formatFpsValue(subScoreJson.getScore()));
        } else if (pcmaResultTypesToformat.contains(subScoreJson.getResultType()
            .getResultBaseType())) {
          subScoreJson.setScore(formatThroughputValue(subScoreJson.getScore()));
        }
      }
    }
  }

  /**
   * Finds result by ID. Also rounds and sorts all found results.
   *
   * @param resultId Database ID of the result to be found.
   * @return The detailed result with all properties, or null, if nothing was found.
   */
  @Override public BenchmarkResultDbEntry getResultById(long resultId) {

    BenchmarkResultDbEntry foundResult = null;

    // Each lookup rereads the whole table through getResults and scans it linearly.
    for (BenchmarkResultDbEntry result : getResults()) {
      // Boxing the id lets equals compare it with the entry's id by value. If several entries
      // match, the last one is returned.
      if (new Long(resultId).equals(result.getId())) {
        foundResult = result;
        if (result.getResult() != null && result.getResult().getSubScores() != null) {
          // Rounding and sorting change the entry held in the cached list in place.
          roundSubScores(result.getResult().getSubScores());
          sortSubScores(result.getResult().getSubScores());
        }
      }
    }

    return foundResult;
  }
}
