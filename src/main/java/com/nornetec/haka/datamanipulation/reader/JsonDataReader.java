/*
 * Parses the JSON data file into DataPoints. The whole stream becomes one string and then a
 * JSONArray, and each object's UTC date and numeric value become one point, in array order.
 */
package com.nornetec.haka.datamanipulation.reader;

import com.google.common.io.CharStreams;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.haka.datamanipulation.model.DataPoint;
import com.nornetec.haka.datamanipulation.model.Source;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads data.json: an array of {"date": "yyyy-MM-dd", "value": number} objects.
 */
public class JsonDataReader extends BaseDataReader {

	public JsonDataReader(BaseWorkloadActivity activity) {
		super(activity, Source.JSON, "data.json", "PCMA_DATA_MANIPULATION_READ_JSON");
	}

	@Override
	protected List<DataPoint> read(InputStream in) throws Exception {
		// The full file is held in memory as a string before parsing, so each timed repetition
		// covers both the read and the building of the JSON tree.
		JSONArray array = new JSONArray(CharStreams.toString(new InputStreamReader(in, StandardCharsets.UTF_8)));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<DataPoint> points = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject point = array.getJSONObject(i);
			// getString and getDouble throw JSONException when a key is missing or its value
			// cannot be converted, and that exception stops the whole read.
			points.add(new DataPoint(dateFormat.parse(point.getString("date")), point.getDouble("value")));
		}
		return points;
	}
}
