package com.nornetec.haka.datamanipulation.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One value of the data series at a date, as every reader delivers it.
 */
public class DataPoint {

	private final Date date;
	private final Double value;

	public DataPoint(Date date, Double value) {
		this.date = date;
		this.value = value;
	}

	public Date getDate() {
		return date;
	}

	public Double getValue() {
		return value;
	}

	/**
	 * The line the loading screen scrolls, e.g. "2016-01-31  42.5".
	 */
	@Override
	public String toString() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) + "  " + value;
	}
}
