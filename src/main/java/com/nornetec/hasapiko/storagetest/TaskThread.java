/*
 * Base for benchmark steps that run on a worker thread. run calls executeTask off the UI thread,
 * then posts triggerNextTaskExecution to the activity's UI thread so a subclass can hand control
 * back to the workload.
 */
package com.nornetec.hasapiko.storagetest;

import android.content.Context;

public abstract class TaskThread extends Thread {

    StorageWorkload myContext;

    public StorageWorkload getMyContext() {
        return myContext;
    }

    public TaskThread(Context context) {
        // The context must be a StorageWorkload, or the cast throws; constructing a task also
        // resets the activity's currentRepeatNo.
        myContext = (StorageWorkload)context;
        myContext.currentRepeatNo = 0;
    }

    protected abstract void executeTask();
    protected abstract void triggerNextTaskExecution();

    @Override
    public void run() {
        executeTask();


        myContext.runOnUiThread(new Runnable() {

            @Override
            public void run () {
                triggerNextTaskExecution();
            }
        });
    }
}
