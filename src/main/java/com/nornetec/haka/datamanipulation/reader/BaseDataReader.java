package com.nornetec.haka.datamanipulation.reader;

import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.haka.datamanipulation.fragment.loading.OnProgressListener;
import com.nornetec.haka.datamanipulation.model.DataPoint;
import com.nornetec.haka.datamanipulation.model.Source;
import com.nornetec.haka.datamanipulation.model.result.ReadDataResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads one data file of the workload's assets repeatedly and times it. Each repetition opens the
 * file and parses all its points.
 */
public abstract class BaseDataReader {

	private final BaseWorkloadActivity activity;
	private final Source source;
	private final String fileName;
	private final String resultName;
	private int repeat = 1;
	private OnProgressListener progressListener;

	protected BaseDataReader(BaseWorkloadActivity activity, Source source, String fileName, String resultName) {
		this.activity = activity;
		this.source = source;
		this.fileName = fileName;
		this.resultName = resultName;
	}

	public BaseDataReader setRepeat(int repeat) {
		this.repeat = repeat;
		return this;
	}

	/**
	 * Told once after each repetition, on the reading thread.
	 */
	public BaseDataReader setProgressListener(OnProgressListener progressListener) {
		this.progressListener = progressListener;
		return this;
	}

	/**
	 * The result's value is the mean time of one repetition in milliseconds; its points are those
	 * of the last repetition. A file that cannot be read or parsed throws.
	 */
	public ReadDataResult performReadTest() {
		List<DataPoint> dataPoints = null;
		long total = 0;
		for (int i = 0; i < repeat; i++) {
			long start = System.nanoTime();
			try (InputStream in = activity.getAssetFile(fileName)) {
				dataPoints = read(in);
			} catch (Exception e) {
				throw new RuntimeException("Cannot read " + source + " data file " + fileName, e);
			}
			total += System.nanoTime() - start;
			if (progressListener != null) {
				progressListener.progress();
			}
		}
		return new ReadDataResult(dataPoints, total / 1000000.0 / repeat, source, resultName);
	}

	protected abstract List<DataPoint> read(InputStream in) throws Exception;
}
