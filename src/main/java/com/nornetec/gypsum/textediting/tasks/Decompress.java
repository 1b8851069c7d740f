package com.nornetec.gypsum.textediting.tasks;

import com.nornetec.gypsum.textediting.R;
import com.nornetec.gypsum.textediting.TextEditingWorkload;
import com.nornetec.gypsum.textediting.results.Results;
import com.nornetec.gypsum.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.gypsum.textediting.utils.MeasurementList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzip routine for the assets zip file
 * 
 * The zip file is extracted several times and the time to write each
 * contained file is measured.
 */
public class Decompress extends TaskBase {

	public static final String SUFFIX_FIRST = "_first";
	public static final String SUFFIX_SECOND = "_second";

	private static final Class<Decompress> CLAZZ = Decompress.class;
	private String mZipFileName;
	private File mOutLocation;
	private String mSuffix;

	/**
	 * Entry point for operation
	 * 
	 * @param zipFileName
	 *            The name of the zip file in the asset resources
	 * @param location
	 *            The folder the contents of the zip file are extracted to
	 * @param suffixAndDestination
	 *            Which of the two data sets is used, also selects the next task
	 */
	public Decompress(String zipFileName, File location, String suffixAndDestination) {
		// Any zip name without "source" shows the destination message.
		if (zipFileName.contains("source")) {
			mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.loading_source_message));			
		} else {
			mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.loading_destination_message));			
		}
		mZipFileName = zipFileName;
		mOutLocation = location;
		dirChecker(mOutLocation);
		mSuffix = suffixAndDestination;
	}


	@Override 
	void initContentView() {
		
	}
	
	/**
	 * Unzips the asset file and scores the decompression times.
	 */
	@Override 
	protected String doInBackground(String... arg0) {
		try {
			Log.d(CLAZZ, "Unzipping set: " + mZipFileName);
			Thread.sleep(Config.SLEEP_BEFORE_STREAM);

			Map<String, MeasurementList> measurements = new HashMap<String, MeasurementList>();

			Log.d(CLAZZ, "Read stream ...");
			File[] imageLocations = mActivity.mImageLocations;
			// Five full extractions are made, and every entry gets one timing per pass. Only the
			// fifth pass (runs == 4) logs entries and registers files for cleanup.
			for (long runs = 0; runs < Config.DECOMPRESS_LOOPS; runs++) {

				// Before each pass the outputs of this data set are deleted. SUFFIX_FIRST removes
				// the source document and image slots 1 and 3, and SUFFIX_SECOND removes the
				// destination document and slots 0 and 2. The null checks cover slots not yet
				// filled. imageLocations needs at least four elements.
				boolean testTyping1 = mSuffix.equals(SUFFIX_FIRST);
				boolean testTyping2 = mSuffix.equals(SUFFIX_SECOND);
				if (testTyping1 && null != mActivity.mSourceDocumentLocation && mActivity.mSourceDocumentLocation.exists()) {
					mActivity.mSourceDocumentLocation.delete();				
				}
				if (testTyping2 && null != mActivity.mDestinationDocumentLocation && mActivity.mDestinationDocumentLocation.exists()) {
					mActivity.mDestinationDocumentLocation.delete();				
				}
				if (testTyping2 && (imageLocations[0] != null) && imageLocations[0].exists()) {
					imageLocations[0].delete();				
				}
				if (testTyping1 && (imageLocations[1] != null) && imageLocations[1].exists()) {
					imageLocations[1].delete();				
				}
				if (testTyping2 && (imageLocations[2] != null) && imageLocations[2].exists()) {
					imageLocations[2].delete();				
				}
				if (testTyping1 && (imageLocations[3] != null) && imageLocations[3].exists()) {
					imageLocations[3].delete();				
				}

				Thread.sleep(Config.SLEEP_IN_LOOP);

				byte[] buffer = new byte[Config.BUFFER];
				InputStream fin = mActivity.getAssetFile(mZipFileName);
				ZipInputStream zin = new ZipInputStream(fin);
				ZipEntry ze = null;
					while ((ze = zin.getNextEntry()) != null) {
					String fileName = ze.getName();
					File file = new File(mOutLocation, fileName);
					if (runs == 4) {
						Log.d(CLAZZ, "Decompressing " + fileName + " (file: " + file + ")");
					}

					if (ze.isDirectory()) {
						dirChecker(file);
					} else {

						// The first matching substring wins, so a name containing both "source"
						// and "image_1" is stored only as the source document. Unmatched files are
						// still extracted and timed.
						if (fileName.contains("source")) {
							mActivity.mSourceDocumentLocation = file;

						} else
						if (fileName.contains("destination")) {
							mActivity.mDestinationDocumentLocation = file;

						} else
						if (fileName.contains("image_1")) {
							imageLocations[0] = file;

						} else
						if (fileName.contains("image_2")) {
							imageLocations[1] = file;

						} else
						if (fileName.contains("image_3")) {
							imageLocations[2] = file;

						} else
						if (fileName.contains("image_4")) {
							imageLocations[3] = file;

						}

						long t0, t1;
						// The timing covers opening the output file and inflating the entry as
						// well as writing it.
						t0 = System.nanoTime();

						FileOutputStream out = new FileOutputStream(file);

						int bytesRead;
						while ((bytesRead = zin.read(buffer)) != -1) {
							out.write(buffer, 0, bytesRead);
						}
						out.close();

						t1 = System.nanoTime();

						// Keyed by the full entry name, so one list collects all five samples of
						// that entry.
						if (!measurements.containsKey(fileName)) {
							measurements.put(fileName, new MeasurementList("decompress_" + fileName));
						}
						measurements.get(fileName).add(t1 - t0);

						if (runs == 4) {
							/**
							 * Only the files of the last run are registered for cleanup.
							 */
							mActivity.addFileToCleanup(file);
						}
					}
					zin.closeEntry();
				}
				fin.close();
				zin.close();
			}

			// Now post the measurements
			//
			Iterator<String> mMeasurementsIterator = measurements.keySet().iterator();
			while (mMeasurementsIterator.hasNext()) {
				String currentMeasurement = mMeasurementsIterator.next();
				MeasurementList mMeasurement = measurements.get(currentMeasurement);
				// The name is cut at its first ".", so with suffix "_first" the entry
				// "image_1.png" is posted as "decompress_first_image_1". A name with no "." makes
				// substring throw, which the catch below reports as a workload failure.
				currentMeasurement = currentMeasurement.substring(0, currentMeasurement.indexOf("."));
				Results.add("decompress" + mSuffix + "_" + currentMeasurement, 0L, mMeasurement.getAverageIgnoreMaxMin(), true);
			}

		} catch (Exception e) {
			Log.workloadFailed(CLAZZ, "Exception in decompression", e);
		}
		return null;

	}

	@Override 
	protected void onPreExecute() {
	}

	/**
	 * UI thread post execution work link to next ...
	 */
	@Override 
	protected void onPostExecute(String dummy) {
		Log.d(Compress.class, "Decompress destination param is: " + mSuffix);
		// The suffix selects the next task: "_first" leads to Copy and "_second" to Paste. Any
		// other value only logs a warning, and no next task is started.
		if (mSuffix.equalsIgnoreCase(SUFFIX_FIRST)) {
			mActivity.nextTask(new Copy());			
		} else 
		if (mSuffix.equalsIgnoreCase(SUFFIX_SECOND)) {
			mActivity.nextTask(new Paste());			
		} else {
			Log.w(CLAZZ, "Unspecified destination for: " + mSuffix);
		}
	}

	/**
	 * Creates the directory if it does not exist
	 */
	private static void dirChecker(File fileOrDir) {
		if (!fileOrDir.isDirectory()) {
			fileOrDir.mkdirs();
		}
	}
	

	/**
	 * Helper method to copy a file from asset resources to an external readable location
	 * 
	 * Note: an existing file at the target location is overwritten.
	 */
    public static boolean copyAssetToExteranalStorage(String name, File targetFile) {
    
		Log.v(CLAZZ, "Copying (of: " + name + ")");

		/**
		 * Establish variables for buffers, stream for the write to the external location, set an
		 * incoming handle and set instance of activity variable.
		 */		
    	byte[] mBuffer;
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
		TextEditingWorkload mActivity = Config.getInstance().getActivity();

        try {
            //create output directory if it doesn't exist
            File dir = targetFile.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            in = mActivity.getAssetFile(name);
			out = new FileOutputStream(targetFile);
			mBuffer = new byte[Config.BUFFER];
			int read;
			while ((read = in.read(mBuffer, 0, mBuffer.length)) != -1) {
				out.write(mBuffer, 0, read);
			}
			// A failure closing the input is only logged. A failure closing the output goes to the
			// catch below and is reported as a workload failure.
			try {
				in.close();
			} catch (IOException e) {
				Log.w(CLAZZ, "Exception in close of in", e);
			}
			out.close();
			copied = true;

        } catch (IOException e) {
			Log.workloadFailed(CLAZZ, "Exception in copy to external storage", e);
			try {
				if (in != null) in.close();
			} catch (IOException ignored) {
			}
			try {
				if (out != null) out.close();
			} catch (IOException ignored) {
			}
        } 

		Log.v(CLAZZ, "End copying (to " + targetFile + ")");
		// The target is registered for cleanup even when the copy above failed.
		mActivity.addFileToCleanup(targetFile);
		return copied;
    }

	
	@Override
	public void cleanup() {
		super.cleanup();

		mOutLocation = null;
		mSuffix = null;
		mZipFileName = null;
	}

}
