/*
 * Abstract base for loading a file into the editor and timing the load. doInBackground reads the
 * file named by strings[0] several times into the shared mSSB buffer and reports the batch average
 * under strings[1]. onPostExecute then shows that buffer in the editor.
 */
package com.nornetec.gypsum.textediting.tasks;

import android.text.SpannableStringBuilder;

import com.nornetec.gypsum.textediting.results.Results;
import com.nornetec.gypsum.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.gypsum.textediting.utils.MeasurementList;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Base class for reading original document/files for workload.
 *
 */
public abstract class Read extends TaskBase {

    private static final Class<Read> CLAZZ = Read.class;

    // Common text buffer for Read
    final SpannableStringBuilder mSSB = new SpannableStringBuilder();

    @Override
    protected void onPreExecute() {
        // Ignore now
    }

    /**
     * Expects at least two arguments: the file path and the result name.
     */
    @Override
    protected String doInBackground(String... strings) {
        InputStream is = null;
        BufferedReader br = null;

        try {
            Log.d(CLAZZ, "Do");

            // Sleep a moment before loading
            Thread.sleep(Config.SLEEP_BEFORE_STREAM);

            Log.i(CLAZZ, "Load file ...");
            Log.v(CLAZZ, "Loading file " + strings[0]);

            // Batch timings, reported under the given result name
            MeasurementList stringMaxTime = new MeasurementList(strings[1]);

            Log.d(CLAZZ, "Read stream ...");

            for(int i=0; i < Config.LOAD_LOOPS; i++) {

                if (is != null) is.close();
                if (br != null) br.close();
                // The buffer is cleared on every pass, so only the last pass's content is left for
                // display.
                mSSB.clear();
                // The sleep comes before the timestamp, so only opening and reading the file are
                // timed.
                Thread.sleep(Config.SLEEP_IN_LOOP);

                // Time batch time
                long x = System.nanoTime();

                is = new FileInputStream(strings[0]);
                br = new BufferedReader(new InputStreamReader(is, "UTF-8"), Config.BUFFER);

                String txt;
                // readLine strips line terminators, so one newline is added per line, and a file
                // without a final newline still ends with one.
                while((txt = br.readLine()) != null)
                    mSSB.append(txt).append("\n");

                br.close();
                is.close();

                // measure batch time
                stringMaxTime.add(System.nanoTime() - x);
            }

            // The result is stored with start 0, so its interval equals the average of the passes
            // with the longest and shortest left out.
            stringMaxTime.log();
            // Add final average measure for the batch
            Results.add(strings[1], 0L, stringMaxTime.getAverageIgnoreMaxMin(), true);
            Log.d(CLAZZ, "End read stream ...");

        } catch (InterruptedException e) {
            // After an interruption the method still returns, and onPostExecute shows whatever the
            // buffer holds.
            Log.workloadFailed(CLAZZ, "Sleep interrupted", null);
        } catch (IOException e) {
            Log.workloadFailed(CLAZZ, "Read exception", e);
        } finally {
            if (br != null) {
                try { br.close(); } catch (IOException e) { Log.w(CLAZZ, "Error occured in closing of br", e); }
            }
            if (is != null){
                try { is.close(); } catch (IOException e) { Log.w(CLAZZ, "Error occured in closing of is", e); }
            }

        }

        return "";
    }


    @Override
    protected void onPostExecute(final String myContent) {
        // End task, update screen
        Log.d(CLAZZ, "Update screen");
        mEditText.setText(mSSB);
    }

    @Override
    public void cleanup() {
        super.cleanup();

        // Release the text buffer contents
        mSSB.clearSpans();
        mSSB.clear();
    }

}
