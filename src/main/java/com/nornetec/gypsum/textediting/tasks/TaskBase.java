package com.nornetec.gypsum.textediting.tasks;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.nornetec.gypsum.textediting.R;
import com.nornetec.gypsum.textediting.TextEditingWorkload;
import com.nornetec.gypsum.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;

/**
 * Base for each workload step. Each step is an AsyncTask whose onPostExecute usually starts the
 * next one.
 */
public abstract class TaskBase extends AsyncTask<String, Void, String>{

    private static final Class<TaskBase> CLAZZ = TaskBase.class;

    EditText mEditText;
    ScrollView mScroll;
    /**
     * Field initialisers run before the constructor body, so mActivity is set before
     * initContentView.
     */
    TextEditingWorkload mActivity = Config.getInstance().getActivity();

    // Delay task that runs a continuation of this task after a wait
    private DelayTask mDelayTask;

    /**
     * Releases references held by the task.
     */
    public void cleanup() {
        // Must run only after this task's callbacks are done, since they dereference these fields.
        mActivity = null;
        mEditText = null;
        mScroll = null;

        // Delay task clean up is launched from task clean up
        if(mDelayTask != null) {
            mDelayTask.cleanup();
        }
        mDelayTask = null;
    }


    public TaskBase() {
        super();
        // Order matters: the layout must be set before findViewById in initLinkFields. SaveBase
        // and SavePDF override initContentView to keep the current screen.
        initContentView();
        initLinkFields();

        Log.v(CLAZZ, "Created: " + getClass().toString());
    }


    /**
     * Sets the workload layout and initializes the progress indicator.
     */
    void initContentView() {
        mActivity.setLayout();

        // Initialize progress indicator
        mActivity.initializeProgressIndicator(mActivity.progress_indicator_layout, mActivity.getResources().getString(R.string.progress_title) + " " + mActivity.getResources().getString(R.string.workload_name_writing), Config.PROGRESS_STEPS_MAX);
        mActivity.progress_indicator_layout.invalidate();
    }

    /**
     * Links the EditText and ScrollView of the layout. Called by the constructor at task creation.
     */
    void initLinkFields() {
        mEditText = (EditText) mActivity.findViewById(R.id.plain_edit_text);
        // A null key listener blocks keyboard editing, while setText, insert and setSelection
        // still work.
        mEditText.setKeyListener(null);

        // EDIT_TEXT_PADDING_WIDTH = EditText padding left + right + 2
        Config.EDIT_TEXT_PADDING_WIDTH = mEditText.getPaddingLeft() + mEditText.getPaddingRight() + 2;

        mScroll = (ScrollView) mActivity.findViewById(R.id.edit_text_scroll);
        mScroll.setSmoothScrollingEnabled(true);

        // 0 to 2 select a layer type, 3 leaves it to the activity, and any other value only logs a
        // warning.
        switch (Config.getInstance().VIEW_LAYER_TYPE) {
            case 0: //View.LAYER_TYPE_NONE
                mScroll.setLayerType(View.LAYER_TYPE_NONE, null);
                break;
            case 1: //View.LAYER_TYPE_SOFTWARE:
                mScroll.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                break;
            case 2: //View.LAYER_TYPE_HARDWARE:
                mScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                break;
            case 3:
                // DISABLED -let activity decide
                break;
            default:
                Log.w(CLAZZ, "No layer type defined for value: " + Config.getInstance().VIEW_LAYER_TYPE);
                break;
        }

        Log.v(CLAZZ, "mScroll HW: " + mScroll.isHardwareAccelerated() + " LayerType: " + mScroll.getLayerType());
    }


    /**
     * Cancels the pending delay task when interrupted.
     *
     * @param b defines if interrupted
     */
    public void interrupt(boolean b) {
        // false is ignored. Only the pending delay task is cancelled here.
        if (b) {
            if(mDelayTask != null) {
                mDelayTask.cancel(true);
            }
        } // ignore if set to false
    }

    /**
     * The previous delay task is cleaned up but not cancelled before being replaced.
     */
    protected void setAndExecuteDelayTask(DelayTask task) {

        // Cleanup old task if left over from previous (interupted possibly being executed) delay task.
        if(mDelayTask != null) {
            mDelayTask.cleanup();
        }

        mDelayTask = task;
        mDelayTask.execute();
    }

    abstract class DelayTask extends AsyncTask<String, Void, String> {

        private final Class<DelayTask> CLAZZ_DELAY_TASK = DelayTask.class;

        // Delay after a task
        private int mDelayTime = 2000;

        /**
         * Uses the default delay of 2000 ms.*/
        public DelayTask() {
        }

        /**
         * Used for sorter tasks.
         * @param delay A time to delay the task defined in milliseconds, -1 to continue without waiting and without logging*/
        public DelayTask(int delay) {
            mDelayTime = delay;
        }

        public void cleanup() {
        }

        @Override
        protected String doInBackground(String... strings) {
            // Over 0 sleeps. -1 continues silently. Zero and other negative values log "No delay".
            if (mDelayTime > 0) {

                try {
                    // Delays of 1 to 99 ms sleep without logging.
                    if(mDelayTime > 99) // Log only delays of 100 ms or more
                        Log.v(CLAZZ_DELAY_TASK, "Wait: " + mDelayTime);
                    Thread.sleep(mDelayTime);
                } catch (InterruptedException e) {
                    Log.workloadFailed(CLAZZ_DELAY_TASK, "Sleep interrupted", null);
                }

            } else if (mDelayTime != -1){
                // Announce a delay, unless this is started without any waiting.
                Log.v(CLAZZ_DELAY_TASK, "No delay");
            }
            // else proceed immediately

            return null;
        }

        @Override
        protected void onPostExecute(final String myContent) {
            if (!isCancelled()) {
                continueTask();
            } else {
                Log.workloadFailed(CLAZZ_DELAY_TASK, "Canceled", null);
            }
        }

        /**
         * Runs on the UI thread after the delay, unless the task was cancelled.
         */
        abstract void continueTask();
    }


    /**
     * Executed internal work of the task.
     *
     * @param strings - as needed by the task
     * @return - passed to onPostExecute (as myContent)
     */
    @Override
    abstract protected String doInBackground(String... strings);


    /**
     * Called on UI thread after doInBackground has finished.
     * @param myContent - result of doInBackground
     */
    @Override
    abstract protected void onPostExecute(final String myContent);

    /**
     * Called on UI thread before doInBackground.
     */
    @Override
    abstract protected void onPreExecute();


}
