/*
 * Walks the document's non-empty lines and times a log call for each one. onPreExecute copies the
 * editor text as lines on the UI thread. doInBackground times each line into a MeasurementList and
 * compares the sum with the time for the whole loop. onPostExecute drops the copies and, after the
 * default delay, finishes the workload.
 */
package com.nornetec.gypsum.textediting.tasks;

import com.nornetec.haka.textediting.utils.Log;
import com.nornetec.gypsum.textediting.utils.MeasurementList;
import com.nornetec.gypsum.textediting.utils.TimeStamp;

import java.io.File;

/**
 * Times a pass over the document's lines as a stand-in for PDF creation.
 *
 */
public class SavePDF extends TaskBase {

    private static final Class<SavePDF> CLAZZ = SavePDF.class;

    private File[] imageLocations;
    private String[] splitText;


    @Override
    void initContentView() {
        // Remove this from super so that screen will not be reset
    }

    @Override
    protected void onPreExecute() {
        imageLocations = mActivity.mImageLocations;
        // Split on the UI thread before the worker runs; split drops trailing empty strings, and
        // any other empty lines are skipped below.
        splitText = mEditText.getText().toString().split("\n");
    }

    @Override
    protected String doInBackground(String... strings) {
        Log.d(CLAZZ, "Do");

        long start, stop;

        Log.d(CLAZZ, "Create PDF");
        MeasurementList mlPDF = new MeasurementList("PDFTiming");
        TimeStamp ts = new TimeStamp();
        for (final String l : splitText) {
            if (!l.isEmpty()) {
                start = System.nanoTime();
                Log.v(CLAZZ, l);
                stop = System.nanoTime();
                mlPDF.add(stop-start);
            }
        }
        ts.end();
        mlPDF.log();

        // The per-line sum leaves out loop and measurement overhead, which the whole-loop
        // timestamp includes.
        Log.d(CLAZZ, "PDF lines time =" + mlPDF.sum() + " vs. " +  ts.getTimeTotalNs());

        return null;
    }


    @Override
    protected void onPostExecute(final String myContent) {

        imageLocations = null;
        splitText = null;

        Log.d(CLAZZ, "PDF saved");

        setAndExecuteDelayTask(new DelayTask(){

            @Override
            void continueTask() {
                // Ends the chain: no further task is started after this one.
                mActivity.workloadFinished();
            }


        });
    }

}
