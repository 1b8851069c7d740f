package com.nornetec.arielle.util;

import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.csv.CsvWriter;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.VariableType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges every monitoring CSV file in a folder into one CSV, shifting each file's run-time seconds
 * so they continue from where the previous file ended.
 */
public class MonitoringDataUtil {
  private static final Logger logger = LoggerFactory.getLogger(MonitoringDataUtil.class);

  public void collectMonitoringData(File sourceFolder, File resultFile) {


    // Create resulting data
    MonitoringData monitoringData = new MonitoringData();

    // A null folder or result file only logs an error; no result file is written.
    if (sourceFolder == null || resultFile == null) {
      logger.error("cannot combine monitoring data to file, sourcefolder or resultfile is null");
      return;
    }

    logger.debug(
        "combining monitoring data to file " + resultFile.getName() + " from folder " + sourceFolder
            .getAbsolutePath());


    // collect monitoring files from folder
    List<File> monitoringFiles = getMonitoringDataFiles(sourceFolder);

    StringBuffer sb = new StringBuffer();

    for (File monitoringFile : monitoringFiles) {
      if (monitoringFile != null) {
        sb.append(monitoringFile.getName());
      }
      else {
        sb.append("null");
      }
      sb.append(" ");
    }

    logger.debug("folder contains monitoringdata files: " + sb.toString());

    // Go through all monitoring data files and copy metric series to result data from all files
    double startTimeStamp = 0;
    // Files are merged in filename order. Each call returns the highest rewritten timestamp, which
    // becomes the offset for the next file. For example, if file one ends at 12.5, a sample of
    // 0.25 in file two becomes 12.75. A file that fails to open or has no parseable run-time
    // samples returns the offset it was given, so the next file continues from there.
    for (File monitoringFile : monitoringFiles) {
      if (monitoringFile != null) {
        // get last timestamp
        startTimeStamp =
            addMonitoringDataToResultData(monitoringFile, monitoringData, startTimeStamp);
      }
    }

    // Write monitoring data file in csv. format
    try {
      // Write failures are only logged, and the caller gets no signal.
      CsvWriter csvWriter = new CsvWriter(new FileOutputStream(resultFile), monitoringData);
      csvWriter.write();
    }
    catch (IOException ex) {
      logger.error("writing monitoringdata failed", ex);
    }

  }


  private List<File> getMonitoringDataFiles(File sourceFolder) {

    // make a new comparator that compares file by their names
    Comparator<File> filenameComparator = new Comparator<File>() {
      public int compare(File userInfo, File anotherUserInfo) {
        if (userInfo != null && anotherUserInfo != null) {
          return userInfo.getName().compareTo(anotherUserInfo.getName());
        }

        return 0;
      }
    };

    // get all files inside folder
    File[] files = sourceFolder.listFiles();
    List<File> fileList = null;
    // listFiles returns null for a non-directory or on an I/O error, which gives an empty list
    // here.
    if (files != null) {
      fileList = Arrays.asList(files);
    }
    else {
      fileList = new ArrayList<>();
    }

    // order by filename to be sure that filenames containing numbers
    // are in the ascending order as we expect
    Collections.sort(fileList, filenameComparator);

    return fileList;
  }

  /**
   * Add all monitoring data series from source to result data
   *
   * @return last timestamp
   */
  private double addMonitoringDataToResultData(File monitoringDataFile, MonitoringData resultData,
      double startTimeStamp) {

    double lastTimeStamp = startTimeStamp;

    // get current sample count in result data
    int resultSampleCount = getSampleCount(resultData);

    try {

      // load monitoring data here
      CsvReader csvReader = new CsvReader(new FileInputStream(monitoringDataFile));

      int maxNumberOfSamples = 1000;

      MonitoringData md = csvReader.parseMonitoringData(maxNumberOfSamples);

      for (SeriesKey seriesKey : md.getSeriesKeys()) {

        // add series keys that are not in resultdata yet
        if (!resultData.getSeriesKeys().contains(seriesKey)) {
          resultData.addSeries(seriesKey);
        }
      }

      // read series and add them to result data
      for (Map.Entry<SeriesKey, Series> seriesEntry : md.getSeriesMap().entrySet()) {

        SeriesKey seriesKey = seriesEntry.getKey();


        Series series = seriesEntry.getValue();

        List<String> samples = series.getSamples();

        // next sample index in resultData
        int sampleIndex = resultSampleCount;

        for (String sample : samples) {

          // Recalculate timestamp (runtimeseconds)
          if (seriesKey.getVariableType() == VariableType.RUN_TIME_SECONDS) {
            if (sample != null) {
              try {
                double newTimeStamp = roundTime(Double.parseDouble(sample) + startTimeStamp);
                sample = newTimeStamp+ "";
                // Only ever grows from the start offset, so the result is the largest shifted
                // timestamp in this file, or the offset itself when there is none.
                if (newTimeStamp > lastTimeStamp) {
                  lastTimeStamp = newTimeStamp;
                }
              }
              catch (Exception e)
              {
                // unparseable timestamps are kept as they are
              }
            }
          }

          // add sample to result data
          resultData.addSample(sampleIndex, seriesKey, sample);

          sampleIndex++;
        }
      }
    }
    catch (IOException ex) {
      logger.error("failed to open monitoringdata file", ex);
    }

    return lastTimeStamp;
  }

  private double roundTime(double value)
  {
    // For example, 12.34567 becomes 12346 / 1000 = 12.346. This keeps float noise out of the
    // shifted values.
    return (double)Math.round(value * 1000) / 1000; //round to 3 decimals
  }

  /**
   * Returns the length of the longest series, or 0 when the data has no series.
   */
  private int getSampleCount(MonitoringData data) {
    int sampleCount = 0;
    Map<SeriesKey, Series> seriesMap = data.getSeriesMap();
    for (Series series : seriesMap.values()) {
      if (series.size() > sampleCount) {
        sampleCount = series.size();
      }
    }

    return sampleCount;
  }
}
