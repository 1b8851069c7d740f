package com.nornetec.booga.application.service;

import com.nornetec.booga.application.model.BenchmarkResultDbEntry;

import java.io.File;
import java.util.List;

/**
 * Result-service operations. Submission targets come from the URL constants below; live or dev is
 * chosen by the license's dev-services flag.
 */
public interface ResultService {

  /**
   * Stores the result to database and if submit is true uploads it to score servers
   * 
   * @param file
   * @param shouldSubmit
   * @return
   */
  public BenchmarkResultDbEntry submitAndStoreResult(File file, boolean shouldSubmit);

  public List<BenchmarkResultDbEntry> getResults();

  public BenchmarkResultDbEntry getResultById(long id);

  public BenchmarkResultDbEntry getBestResult();

  public void convertLegacyDatabases();

  /*
   * Official url to submit results to servers
   */
  public static final String SUBMIT_URL_DEV =
      "https://scores-dev.example/receiver/";
  /**
   * submitAndStoreResult appends the product short name to this base, so the trailing slash is
   * needed.
   */
  public static final String SUBMIT_URL = "https://www.scores.example/receiver/";

  /**
   * The legacy URLs are used unchanged, and only for DM_ANDROID results.
   */
  static final String LEGACY_SUBMIT_URL_DEV =
      "https://legacy-scores-dev.example/dibbs/receiver/dma";
  static final String LEGACY_SUBMIT_URL =
      "https://www.legacy-scores.example/dibbs/receiver/dma";

}
