/*
 * Zips a fixed set of files into one archive five times over and reports, for each file, the
 * average time taken to add it. Each round deletes the previous archive and sleeps. It then writes
 * every file as one entry through a buffered ZipOutputStream, timing each file separately. The
 * suffix passed in names the results and also picks the next step: CutAndPaste for _as, finishing
 * the workload for _auto_one.
 */
package com.nornetec.gypsum.textediting.tasks;

import com.nornetec.gypsum.textediting.results.Results;
import com.nornetec.gypsum.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.gypsum.textediting.utils.MeasurementList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress extends TaskBase
{

	private File[] mFiles;
	private File mZipFile;
	/**
	 * Serves both as the result-name suffix and as the routing key in onPostExecute.
	 */
	String mSuffix;
	public final static String SUFFIX_AS = "_as";
	public final static String SUFFIX_AUTO_ONE = "_auto_one";
	private static final Class<Compress> CLAZZ = Compress.class;
	
	
	public Compress(File[] files, File zipFile, String suffixAndDestination)
	{
		mFiles = files;
		mZipFile = zipFile;
        // The archive is registered for cleanup at construction; the source files are registered
        // only during the last round.
        mActivity.addFileToCleanup(mZipFile);
		mSuffix = suffixAndDestination; 
		// we have to do this in background
		
		Log.d(CLAZZ, "Create decompresser for: " + mZipFile);
	}

	@Override
	protected String doInBackground(String... params)
	{
	
		// Each file gets one timing per round, so five samples go into its list.
		final int LOOPS = 5;
		try
		{

            // Timings are keyed by file name, so files with the same name share one list.
            HashMap<String, MeasurementList> lists = new HashMap<String, MeasurementList>();
			// read stream
			int count = 0;
			int bufferSize = 8192;
			byte data[] = new byte[bufferSize];

            Log.d(CLAZZ, "Read stream ...");

			for (int j = 0; j < LOOPS; j++) {

				// Deleting first means every round writes a fresh archive rather than reusing the
				// last one.
				if (mZipFile.exists())
					mZipFile.delete();

				Thread.sleep(Config.SLEEP_IN_LOOP);

				FileOutputStream dest = new FileOutputStream(mZipFile);

				BufferedOutputStream buffDest = new BufferedOutputStream(dest);

				ZipOutputStream out = new ZipOutputStream(buffDest);

				for (File file : mFiles) {
                    if(j == LOOPS - 1) {
                        Log.d(CLAZZ, "Adding: " + file);
                        mActivity.addFileToCleanup(file);
                    }

					// The timing covers opening the source file, writing the entry and its data,
					// and closing both.
					long startTime = System.nanoTime();

                    FileInputStream fi = new FileInputStream(file);

					BufferedInputStream origin = new BufferedInputStream(fi,
							bufferSize);

					String finalName = file.getName();

					ZipEntry entry = new ZipEntry(finalName);
					out.putNextEntry(entry);

					// Copies in 8192-byte chunks until read returns -1 at the end of the file.
					while ((count = origin.read(data)) != -1) {
						out.write(data, 0, count);
					}

					out.closeEntry();

					origin.close();
                    fi.close();

				long endTime = System.nanoTime();

					if (!lists.containsKey(finalName)) {
						lists.put(finalName, new MeasurementList("decompress_" + finalName));
					}

					lists.get(finalName).add(endTime - startTime);

                }

                // Closing the ZipOutputStream finishes the archive by writing its central
                // directory.
                out.close();
                buffDest.close();
                dest.close();

            }
			// report the averaged results
			for(String name : lists.keySet())
			{
				MeasurementList l = lists.get(name);
				
				// The result name keeps the file name up to its first dot, e.g. notes.txt with
				// suffix _as becomes compress_as_notes.
				int lastIndex = name.indexOf(".");
				String finalName = name.substring(0, lastIndex);
                Results.add("compress" + mSuffix + "_" + finalName, 0L,
						l.getAverageIgnoreMaxMin(), true);

			}

		}
		catch (Exception e) {
			Log.workloadFailed(CLAZZ, "Exception in compression", e);
		}
		return null;
	}

	@Override
	protected void onPreExecute()
	{
	
	}
	
	@Override
	protected void onPostExecute(String myContent)
	{
		Log.d(CLAZZ, "Compress destination param is: " + mSuffix);
		
		setAndExecuteDelayTask(new DelayTask() {
			
			@Override
			void continueTask() {
			
				// The comparison ignores case; any other suffix only logs a warning, and no next
				// task is started.
				if (mSuffix.equalsIgnoreCase(Compress.SUFFIX_AS)) 
				{
					mActivity.nextTask(new CutAndPaste());
				} 
				else if (mSuffix.equalsIgnoreCase(Compress.SUFFIX_AUTO_ONE))
				{
					mActivity.workloadFinished();
				} 
				else
				{
					Log.w(Decompress.class, "Unspecified destination for: " + mSuffix);
				}
			}
		});
	}

	@Override
	void initContentView()
	{

	}

	@Override
	public void cleanup() {
		super.cleanup();
		mFiles = null;
		mSuffix = null;
		mZipFile = null;
	}
}
