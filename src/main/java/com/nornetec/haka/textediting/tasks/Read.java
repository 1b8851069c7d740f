/*
 * Base for tasks that load a text file into the edit view. doInBackground reads the file at
 * params[0] as UTF-8, line by line, into a shared builder, repeating Config.LOAD_LOOPS times and
 * timing each pass under the key in params[1]. Only the last pass's text remains, and the summary
 * of the pass times is stored in readBaseResult. onPostExecute then shows the builder's text in
 * the edit view.
 */
package com.nornetec.haka.textediting.tasks;

import android.text.SpannableStringBuilder;

import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.haka.textediting.utils.MeasurementList;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class Read extends TaskBase {
    private static final Class<Read> CLAZZ = Read.class;

    /**
     * Filled on the background thread and read on the UI thread in onPostExecute; it is cleared at
     * the start of every pass.
     */
    final SpannableStringBuilder mSSB = new SpannableStringBuilder();
    /**
     * Stays 0 if loading fails before the summary is taken.
     */
    protected long readBaseResult = 0;

    public Read(TextEditingWorkload activity) {
        super(activity);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {

        InputStream is = null;
        BufferedReader br = null;
        try {
            Log.d(CLAZZ, "Do");
            // Let layout settle.
            Thread.sleep(Config.SLEEP_BEFORE_STREAM);

            Log.i(CLAZZ, "Load file ...");
            // params must hold the file path followed by the measurement key.
            final String path = params[0];
            Log.v(CLAZZ, "Loading file " + path);
            final String readKey = params[1];
            MeasurementList measures = new MeasurementList(readKey);
            Log.d(CLAZZ, "Read stream ...");
            for(int i = 0; i < Config.LOAD_LOOPS; i++) {
                // Closes streams left from an earlier pass; on the normal path they were already
                // closed at the end of that pass.
                if(is != null) {
                    is.close();
                }
                if(br != null) {
                    br.close();
                }
                mSSB.clear();

                Thread.sleep(Config.SLEEP_IN_LOOP);

                // Workload
                long tickStart = System.currentTimeMillis();
                is = new FileInputStream(path);
                br = new BufferedReader(new InputStreamReader(is, "UTF-8"), Config.BUFFER);
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line terminators, so each line gets a new "\n": CRLF input
                    // becomes LF, and a last line without a terminator gains one.
                    mSSB.append(line).append("\n");
                }
                br.close();
                is.close();
                // The time covers opening, reading and closing the file, but not the clear or the
                // sleep.
                measures.add(System.currentTimeMillis() - tickStart);
            }
            measures.log();

            // Summary results
            readBaseResult = measures.getAverageIgnoreMaxMin();

            Log.d(CLAZZ, "End read stream ...");
        } catch (IOException ioe) {
            Log.e(CLAZZ, "Read exception", ioe);
            workloadFailed("Read exception");
        } catch (InterruptedException ie) {
            Log.e(CLAZZ, "Sleep interrupted", ie);
            workloadFailed("Sleep interrupted");
        } finally {
            // Closing again here covers every exit, including a failure partway through a pass.
            if(br != null) {
                try {
                    br.close();
                } catch (IOException ioex) {
                    Log.w(CLAZZ, "Error occured in closing of br", ioex);
                }
            }
            if(is != null) {
                try {
                    is.close();
                } catch (IOException ioex) {
                    Log.w(CLAZZ, "Error occured in closing of is", ioex);
                }
            }
        }
        // An empty string is returned rather than null, even after a failure.
        return "";
    }

    @Override
    protected void onPostExecute(final String names) {
        Log.d(CLAZZ, "Update screen");
        mEditText.setText(mSSB);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        mSSB.clearSpans();
        mSSB.clear();
    }
}
