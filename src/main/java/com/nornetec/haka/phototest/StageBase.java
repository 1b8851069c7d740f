/*
 * Base for a chain of stages, each running run2 on an AsyncTask worker. A null result starts the
 * next stage from onPostExecute, while a non-null string is a failure message that goes to
 * workloadFailed and ends the chain. cleanup runs after run2 in every outcome and again on
 * cancellation, so it can run twice. cancel and getProgressStepsTotal each walk the rest of the
 * chain.
 */
package com.nornetec.haka.phototest;

import android.os.AsyncTask;

import com.nornetec.haka.phototest.helpers.Logger;
import com.nornetec.haka.phototest.helpers.Results;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public abstract class StageBase {
    private static final Logger Log = new Logger(StageBase.class);
    protected static final Locale ROOT = Locale.ROOT;
    private final StageBase next;
    private final Task task;
    protected final Results res;
    protected final PhotoWorkload workload;

    StageBase(Results res, PhotoWorkload workload, StageBase nextStage) {
        this.res = res;
        this.workload = workload;
        task = new Task() {
            @Override
            protected String doInBackground(Void... arg) {
                Log.d("Worker thread: " + Thread.currentThread().getId());
                try {
                    return run2();
                } catch (Logger.FatalException e) {
                    return "Fatal exception: " + e.getMessage();
                } catch (Exception e) {
                    // For any other exception, the trace of e and then of each cause in turn are
                    // collected into the returned message.
                    Throwable ee = e;
                    Log.e("Unhandled exception", ee);
                    StringWriter writer = new StringWriter();
                    writer.append("Uncaught exception\n");
                    ee.printStackTrace(new PrintWriter(writer));
                    while (ee.getCause() != null) {
                        ee = ee.getCause();
                        ee.printStackTrace(new PrintWriter(writer));
                    }
                    String err = writer.toString();
                    Log.e("line: " + err);
                    return err;
                } finally {
                    cleanup();
                }
            }

            @Override
            protected void onCancelled() {
                cleanup();
            }

            @Override
            protected void onPostExecute(String err) {
                // Runs on the UI thread, so each next stage is started from there.
                if (err != null) {
                    Log.t(String.format("*** Workload FAILED: %s", err));
                    StageBase.this.workload.workloadFailed(err);
                } else if (StageBase.this.next != null) StageBase.this.next.run();
            }
        };
        next = nextStage;
    }

    public final void run() {
        task.execute();
    }

    /**
     * Cancels this stage and every later one; cancel(true) also interrupts a running worker.
     */
    final void cancel() {
        StageBase s = this;
        while (true) {
            s.task.cancel(true);
            if (s.next == null) break;
            s = s.next;
        }
    }

    protected boolean isCancelled() {
        return task.isCancelled();
    }

    protected abstract String run2() throws Exception;

    public int getProgressStepsTotal() {
        // Own steps plus those of all later stages; a stage reporting 0, such as ReportStage, adds
        // nothing.
        return (next != null ? next.getProgressStepsTotal() : 0) + getProgressStepsMine_UI();
    }

    protected abstract void cleanup();

    protected abstract int getProgressStepsMine_UI();

    /**
     * Returns true to continue and false when cancelled, checked both before and after sleeping;
     * an interrupt from cancel(true) ends the sleep early, and millis of 0 or less skips it.
     */
    protected boolean waitAndCheckForCancelled(long millis) {
        boolean cancelled = task.isCancelled();
        if (!cancelled && millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
            }
            cancelled = task.isCancelled();
        }
        return !cancelled;
    }

    private abstract static class Task extends AsyncTask<Void, Void, String> {
    }
}
