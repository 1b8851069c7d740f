/*
 * Parses the CSV data file into DataPoints for the base reader's timed repetitions. It reads the
 * stream as UTF-8, line by line, and parses each date at UTC midnight.
 */
package com.nornetec.haka.datamanipulation.reader;

import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.haka.datamanipulation.model.DataPoint;
import com.nornetec.haka.datamanipulation.model.Source;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads data.csv: a header line, then one "yyyy-MM-dd,value" line per point.
 */
public class CsvDataReader extends BaseDataReader {

	public CsvDataReader(BaseWorkloadActivity activity) {
		super(activity, Source.CSV, "data.csv", "PCMA_DATA_MANIPULATION_READ_CSV");
	}

	@Override
	protected List<DataPoint> read(InputStream in) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<DataPoint> points = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		// Skips the header line. On an empty stream this returns null, and the loop then ends at
		// once with an empty list.
		reader.readLine();
		for (String line; (line = reader.readLine()) != null; ) {
			if (line.isEmpty()) {
				continue;
			}
			// Only the first two fields are read, so extra columns are ignored. For example,
			// "2016-01-31,42.5" gives the date and 42.5. A line without a comma throws
			// ArrayIndexOutOfBoundsException, which the base reader wraps.
			String[] fields = line.split(",");
			points.add(new DataPoint(dateFormat.parse(fields[0]), Double.valueOf(fields[1])));
		}
		return points;
	}
}
