/*
 * Each stage of a chain runs its run2 on an AsyncTask background thread, and its result decides
 * what happens next. A null result starts the next stage from onPostExecute on the UI thread,
 * while a non-null string reports failure to the workload and stops the chain. cleanup follows
 * run2 whatever the outcome. cancel and the progress count both walk down the next links.
 */
package com.nornetec.gypsum.phototest;

import android.os.AsyncTask;

import com.nornetec.gypsum.phototest.helpers.Logger;
import com.nornetec.gypsum.phototest.helpers.Results;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public abstract class StageBase {
    private final static Logger Log = new Logger(StageBase.class);

	private final Task task;
    private final StageBase next;
    protected final Results res;
    protected final PhotoWorkload workload;
    protected static final Locale ROOT = Locale.ROOT;

    /**
     * Returns null on success or a message describing the failure.
     */
    protected abstract String run2() throws Exception;
    protected abstract void cleanup();
    protected abstract int getProgressStepsMine_UI();

    StageBase(Results res, final PhotoWorkload photoWorkload, StageBase next) {
        this.res = res;
        this.workload = photoWorkload;
        this.next = next;

        this.task = new Task() {
            @Override
            protected String doInBackground(Void... params) {
                String ret = null;

                Log.d("Worker thread: "+Thread.currentThread().getId());

                try {
                    ret = run2();

                } catch (Logger.FatalException e) {
                    ret = "Fatal exception: " + e.getMessage();

                } catch (Exception ex) {
                    Log.e("Unhandled exception", ex);
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    sw.append("Uncaught exception\n");
                    ex.printStackTrace(pw);
                    // Appends each cause's trace in turn to the report, following getCause until
                    // it is null.
                    Throwable tr = ex;
                    while ((tr = tr.getCause()) != null) {
                        tr.printStackTrace(pw);
                    }
                    ret = sw.toString();
                    Log.e("line: "+ret);
                } finally {
                    // Runs on the worker thread after success or failure; after cancel,
                    // onCancelled calls cleanup again on the UI thread.
                    cleanup();
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    Log.t(String.format("*** Workload FAILED: %s", result));
                    photoWorkload.workloadFailed(result);

                } else {
                    // Stages run one after another, since the next starts only after this one
                    // succeeds.
                    if (StageBase.this.next != null) {
                        StageBase.this.next.run();
                    }
                }
            }

            @Override
            protected void onCancelled() {
                cleanup();
            }

        };
    }

    /**
     * An AsyncTask can be executed only once, so each stage instance runs a single time.
     */
    public final void run() {
        task.execute();
    }

    final void cancel() {
        // Passing true interrupts the worker thread, and the cancel is forwarded to every later
        // stage.
        task.cancel(true);
        if (next != null) {
            next.cancel();
        }
    }

    protected boolean isCancelled() {
        return task.isCancelled();
    }

    //true if everything proceeded as normal (false == cancelled)
    protected boolean waitAndCheckForCancelled(long msDelay) {
        boolean cancelled = task.isCancelled();
        if (false == cancelled) {
            if (msDelay > 0) {
                try {
                    Thread.sleep(msDelay);
                } catch (InterruptedException e) {
                }
                cancelled = task.isCancelled();
            }
        }
        return !cancelled;
    }

    /**
     * Sums recursively down the chain, e.g. stages giving 2, 3 and 0 total 5.
     */
    public int getProgressStepsTotal() {
        int steps = 0;
        if (next != null) {
            steps += next.getProgressStepsTotal();
        }
        steps += getProgressStepsMine_UI();
        return steps;
    }

    private static abstract class Task extends AsyncTask<Void, Void, String> {};
}
