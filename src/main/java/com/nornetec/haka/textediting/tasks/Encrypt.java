/*
 * Encrypts inputFile into outputFile with the password held by BaseCrypt, times only the encrypt
 * call and records it as encrypt_time. onPreExecute shows a progress message, and onPostExecute
 * waits through a delay task before moving the activity to its next task.
 */
package com.nornetec.haka.textediting.tasks;

import com.nornetec.haka.textediting.R;
import com.nornetec.haka.textediting.TextEditingWorkload;
import com.nornetec.haka.textediting.results.Results;
import com.nornetec.haka.textediting.utils.Log;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Task to encrypt document
 */
public class Encrypt extends BaseCrypt{
    private static final Class<Encrypt> CLAZZ = Encrypt.class;

    public Encrypt(TextEditingWorkload activity, String password, File inputFile, File outputFile) {
        super(activity, password, inputFile, outputFile);
    }

    @Override
    protected void onPreExecute() {
        mActivity.updateProgressIndicator(mActivity.getResources().getString(R.string.encrypt_message));
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // With no input file the workload fails and the method returns before timing, so
            // encrypt_time is not recorded.
            if(!inputFile.exists()) {
                Log.e(CLAZZ, "Cannot find input file", null);
                workloadFailed("Cannot find input file");
                return null;
            }
            // Any existing output is deleted before encrypting, so no earlier content is left in
            // it.
            if(outputFile.exists()) {
                outputFile.delete();
            }

            // Start and stop are wall-clock milliseconds around the encrypt call alone, and both
            // are passed to Results.
            long encryptTimeStart = System.currentTimeMillis();
            encrypt(password, inputFile, outputFile);
            long encryptTimeStop = System.currentTimeMillis();

            Results.add("encrypt_time", encryptTimeStart, encryptTimeStop, true);

            Log.d(CLAZZ, "Encrypt done. time (ms): " + (encryptTimeStop-encryptTimeStart));
        } catch (IOException|GeneralSecurityException e) {
            e.printStackTrace();
            Log.e(CLAZZ, e.getMessage(), e);
            workloadFailed(e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        setAndExecuteDelayTask(new DelayTask() {
            @Override
            void continueTask() {
                Encrypt.this.mActivity.nextTask();
            }
        });
    }
}
