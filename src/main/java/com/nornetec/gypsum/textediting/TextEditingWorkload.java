/*
 * Runs the text-editing benchmark as an activity and turns the timings it records into a workload
 * result. onCreate builds Config, points Log at this activity, clears the shared Results store and
 * sets up the layout and progress indicator. startRunningWorkload copies an extra image to
 * external storage and starts a Decompress task, and nextTask stops and cleans up the running task
 * before it starts a new one. buildWorkloadResult sums or geometrically averages named timings
 * from Results into combined entries and lists them as secondary items. Files registered through
 * addFileToCleanup are deleted, and all state is dropped, by finalCleanup when the run finishes,
 * is cancelled or has its result built.
 */
package com.nornetec.gypsum.textediting;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.gypsum.textediting.results.Result;
import com.nornetec.gypsum.textediting.results.Results;
import com.nornetec.gypsum.textediting.tasks.Decompress;
import com.nornetec.gypsum.textediting.tasks.TaskBase;
import com.nornetec.gypsum.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TextEditingWorkload extends BaseWorkloadActivity
{
    /**
     * logMemory and logUsedMemory divide their byte counts by this, so a figure of 2097152 bytes
     * is logged as 2048.
     */
    private static final long XB = 1024l;

    static final Class<TextEditingWorkload> CLAZZ = TextEditingWorkload.class;
    /**
     * The task currently executing; nextTask replaces it, and finalCleanup cancels it, cleans it
     * up and clears it.
     */
    public TaskBase mRunningTask;

    public File mSourceDocumentLocation;
    public File mDestinationDocumentLocation;
    /**
     * Index 4 is set in startRunningWorkload to the copied image_5.png; finalCleanup sets the
     * whole array to null.
     */
    public File[] mImageLocations = new File[5];
    /**
     * Keyed by path, so a file registered twice is stored once; cleanupFiles empties it.
     */
    private final HashMap<String, File> mFileCleanupList = new HashMap<String, File>(15);

    public Config mConfig;
    public RelativeLayout progress_indicator_layout;

    @Override
    public WorkloadResult buildWorkloadResult()
    {
        WorkloadResult result;
        // A speed run starts no tasks (see startRunningWorkload), so fixed values are reported
        // instead of measured ones.
        if (getBooleanSettingOrDefault(SettingType.SPEED_RUN, false))
        {
            result = createBogusResult();
        }
        else
        {
            Log.i(CLAZZ, "Creating results");
            result = new WorkloadResult(0, Status.OK);
            ImmutableList.Builder<WorkloadResultItem> secondaryItems = ImmutableList.builder();

            // Each load phase is the plain sum of its load, image and decompress timings, and each
            // part is also listed as a Sub item; true is passed to Results.add as usedInResult.
            createResultCombined(secondaryItems, "load_first_comb",
                    Arrays.asList("load_first", "load_first_img_2", "load_first_img_4", "decompress_first_image_2", "decompress_first_image_4", "decompress_first_source"), true);
            createResultCombined(secondaryItems, "load_second_comb",
                    Arrays.asList("load_second", "load_second_img_1", "load_second_img_3", "decompress_second_image_1", "decompress_second_image_3", "decompress_second_destination"), true);
            // The two load sums must already be stored under these names, so the order of these
            // calls matters: each combined entry is read back by name from Results.
            createResultCombinedGeom(secondaryItems, "load", Arrays.asList("load_first_comb", "load_second_comb"), true);
            // Only the combined name goes through addToSecondary; the parts were already added as
            // tagged sub items.
            addToSecondary(secondaryItems, "load");
            createResultCombined(secondaryItems, "copy_paste",
                    Arrays.asList("copy_select_text", "copy_copy_text", "copy_create_clipdata", "copy_get_clipboard", "copy_set_primary_clipdata", "paste_get_clipboard", "paste_get_clipboard_item",
                            "paste_get_clipboard_item_text", "paste_create_sb", "paste_sb_append_text", "paste_insert_text", "paste_ui"), true);
            addToSecondary(secondaryItems, "copy_paste");
            createResultCombined(secondaryItems, "cut_paste",
                    Arrays.asList("cp_cut_char_sequence", "cp_cut_get_clipdata", "cp_cut_set_primary_clipdata", "cp_cut_delete_text", "cp_cut_reposition_text", "cp_paste_get_clipdata_item", "cp_paste_insert_text", "cp_paste_reposition_text", "cp_ui_response"), true);
            addToSecondary(secondaryItems, "cut_paste");
            // Typing entries pass false for usedInResult, and type_text is added only as a Sub
            // item rather than through addToSecondary like the other groups.
            createResultCombinedGeom(secondaryItems, "type_text_char_comb", Arrays.asList("type_text_char_beg", "type_text_char_mid", "type_text_char_end"), false);
            createResultCombinedGeom(secondaryItems, "type_text_ui_comb", Arrays.asList("type_text_ui_beg", "type_text_ui_mid", "type_text_ui_end"), false);
            // type_text is the sum of the two geometric means just stored.
            createResultCombined(secondaryItems, "type_text", Arrays.asList("type_text_char_comb", "type_text_ui_comb"), false);
            addSubResult(secondaryItems, Results.getResult("type_text"), "Sub");

            createResultCombined(secondaryItems, "insert_img", Arrays.asList("insert_img_create_image", "insert_img_create_span", "insert_img_text", "insert_img_add_to_screen", "insert_img_ui_response"), true);
            addToSecondary(secondaryItems, "insert_img");

            createResultCombined(secondaryItems, "save_as_comb",
                    Arrays.asList("save_as", "compress_as_image_1", "compress_as_image_2", "compress_as_image_3", "compress_as_image_4", "compress_as_TextEditing"), true);
            createResultCombined(secondaryItems, "save_auto_one_comb",
                    Arrays.asList("save_auto_one", "compress_auto_one_image_1", "compress_auto_one_image_2", "compress_auto_one_image_3", "compress_auto_one_image_4", "compress_auto_one_image_5", "compress_auto_one_TextEditingAutoOne"), true);
            createResultCombinedGeom(secondaryItems, "save", Arrays.asList("save_as_comb", "save_auto_one_comb"), true);
            addToSecondary(secondaryItems, "save");
            result.setSecondaryResultItems(secondaryItems.build());

            // Cleanup comes after every Results lookup above, because finalCleanup clears Results.
            finalCleanup();
        }
        return result;
    }

    /**
     * Each of the six writing subtests gets a fixed 150.0, with no timing behind it.
     */
    private static WorkloadResult createBogusResult()
    {
        WorkloadResult result = new WorkloadResult(0, Status.OK);
        ImmutableList.Builder<WorkloadResultItem> secondaryItems = ImmutableList.builder();
        // Fixed value for each subtest
        secondaryItems.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WRITING_LOAD, 150.0));
        secondaryItems.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WRITING_COPY_PASTE, 150.0));
        secondaryItems.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WRITING_SAVE, 150.0));
        secondaryItems.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WRITING_CUT_PASTE, 150.0));
        secondaryItems.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WRITING_TYPE_TEXT, 150.0));
        secondaryItems.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WRITING_INSERT_PICTURES, 150.0));
        result.setSecondaryResultItems(secondaryItems.build());
        return result;
    }

    /**
     * Turns one Result into a secondary item through Results, tagged with "Dbg" and the given tag,
     * then adds it to the list and logs it.
     */
    private static WorkloadResultItem addSubResult(ImmutableList.Builder<WorkloadResultItem> secRes, Result res, String tag)
    {
        WorkloadResultItem item = Results.getSecondaryWorkloadResultItemImpl(res, "Dbg", tag);
        secRes.add(item);
        Log.i(CLAZZ, "Add subresult: " + item.getQuantity() + " value: " + item.getValue() + " " + item.getUnit());
        return item;
    }

    private static WorkloadResultItem addToSecondary(ImmutableList.Builder<WorkloadResultItem> secRes, String name)
    {
        WorkloadResultItem item = Results.getWorkloadResultItemImpl(name);
        secRes.add(item);
        Log.i(CLAZZ, "Add secondary: " + item.getQuantity() + " value: " + item.getValue() + " " + item.getUnit());
        return item;
    }

    /**
     * Adds up the nanosecond totals of the named results and stores the sum under newName, passing
     * 0 as the start and the sum as the end, the same start and end form cleanupFiles uses with
     * nanoTime readings. For example, parts of 2000000 ns and 3000000 ns are stored with an end of
     * 5000000. Each part is also added to the list under tag. The named results are read, so they
     * must be recorded first.
     */
    private static void createResultCombined(ImmutableList.Builder<WorkloadResultItem> secRes, String newName, List<String> resultNames, String tag, boolean usedInResult)
    {
        Log.v(CLAZZ, "Creating combined result");

        long resultNs = 0;
        for (String rn : resultNames)
        {
            Result r = Results.getResult(rn);
            resultNs += r.getResultNs();
            addSubResult(secRes, r, tag);
        }
        Results.add(newName, 0l, resultNs, usedInResult);
    }
    /**
     * Same as the method above, with the tag "Sub".
     */
    private static void createResultCombined(ImmutableList.Builder<WorkloadResultItem> secRes, String newName, List<String> resultNames, boolean usedInResult)
    {
        createResultCombined(secRes, newName, resultNames, "Sub", usedInResult);
    }

    /**
     * Like createResultCombined, but it stores the value from Results.getGeometricMean over the
     * parts in place of a sum, and always tags the parts "Sub".
     */
    private static void createResultCombinedGeom(ImmutableList.Builder<WorkloadResultItem> secRes, String newName, List<String> resultNames, boolean usedInResult)
    {
        Log.v(CLAZZ, "Creating combined result geom");
        ArrayList<Result> resultList = new ArrayList<Result>(resultNames.size());
        for (String rn : resultNames)
        {
            Result r = Results.getResult(rn);
            resultList.add(r);
            addSubResult(secRes, r, "Sub");
        }

        Results.add(newName, 0l, Results.getGeometricMean(resultList), usedInResult);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Fade transitions are applied each time the activity starts.
        setTransitions();
    }

    @Override
    public void onPause()
    {
        Log.i(CLAZZ, "Pause triggered ...");
        super.onPause();
    }

    /**
     * The old task is cancelled and interrupted before its cleanup runs, and only then is the new
     * one stored and executed. task must not be null, since execute is called on it.
     */
    public void nextTask(TaskBase task)
    {
        Log.d(CLAZZ, "Next");

        closeCurrentThread();
        if (mRunningTask != null)
        {
            mRunningTask.cleanup();
        }
        mRunningTask = task;
        mRunningTask.execute();
    }

    /**
     * mRunningTask is left in place here, so callers still run its cleanup and replace or clear
     * it.
     */
    private void closeCurrentThread()
    {
        if (mRunningTask != null)
        {
            Log.v(CLAZZ, "Terminate task: " + mRunningTask.getClass().toString());
            mRunningTask.cancel(true);
            mRunningTask.interrupt(true);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Config is made first because updateProgressIndicator and addFileToCleanup both read
        // mConfig.
        mConfig = new Config(this);
        Log.setWorkload(this);
        // Results is cleared so timings left from an earlier run are not mixed into this one.
        Results.clean();
        setLayout();
        readProgressIndicatorLayout();
        // The indicator's maximum is Config.PROGRESS_STEPS_MAX, and its title joins two string
        // resources.
        initializeProgressIndicator(progress_indicator_layout, getResources().getString(R.string.progress_title) + ": " + getResources().getString(R.string.workload_name_writing), Config.PROGRESS_STEPS_MAX);

        Log.d(CLAZZ, "Create compleeted");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        // The menu is inflated but false is returned, so Android does not show it.
        return false;
    }

    @Override
    public void startRunningWorkload()
    {
        if (getBooleanSettingOrDefault(SettingType.SPEED_RUN, false))
        {
            // A speed run finishes at once; workloadFinished also runs finalCleanup.
            workloadFinished();
        }
        else
        {
            Log.d(CLAZZ, "Start");

            final EditText mTextEditor = (EditText)findViewById(R.id.plain_edit_text);
            // A null key listener stops key input from editing the text.
            mTextEditor.setKeyListener(null);

            // Get output directory, copy the extra image and unzip the source document
            File extDir = getExternalFilesDir(null);
            File imgDir = new File(extDir, "Save/image_5.png");
            // If the image cannot be copied, the method returns and no task is started.
            if (!Decompress.copyAssetToExteranalStorage("image_5.png", imgDir)) {
                return;
            }
            mImageLocations[4] = imgDir;

            try
            {
                Log.v(CLAZZ, "Wait: 1000");
                // One-second pause before the first task; if the sleep is interrupted, the
                // workload is reported as failed and no task starts.
                Thread.sleep(1000l);
                File decompressDir = new File(extDir, "zip_out_");
                // The first task unpacks source_document.zip into zip_out_ under the external
                // files directory, with the suffix _first.
                nextTask(new Decompress("source_document.zip", decompressDir, "_first"));
            }
            catch (InterruptedException e)
            {
                Log.workloadFailed(CLAZZ, "Sleep interrupted", e);
            }
        }
    }

    @Override
    public void workloadFinished()
    {
        super.workloadFinished();
        finalCleanup();
    }

    @Override
    public void workloadCancelled()
    {
        super.workloadCancelled();
        finalCleanup();
    }

    /**
     * This can run more than once: on finish or cancel, and from buildWorkloadResult. cleanupFiles
     * must come before mConfig is set to null, because it checks mConfig; on a later call mConfig
     * is already null, so no files are touched.
     */
    private void finalCleanup()
    {
        Log.d(CLAZZ, "Final cleanup");
        cleanupFiles();

        mSourceDocumentLocation = null;
        mDestinationDocumentLocation = null;
        mImageLocations = null;
        mConfig = null;
        closeCurrentThread();
        if (mRunningTask != null)
        {
            mRunningTask.cleanup();
            mRunningTask = null;
        }
        Results.clean();

        Log.v(CLAZZ, "Final cleanup complete");
    }

    private void cleanupFiles()
    {
        // With no Config or with ENABLE_DUMP set, nothing is deleted and the list is kept.
        if (mConfig != null && !mConfig.ENABLE_DUMP)
        {
            Log.i(CLAZZ, "Cleanup files");
            long time = System.nanoTime();
            for (File f : mFileCleanupList.values())
            {
                if (f.exists())
                {
                    Log.v(CLAZZ, "Remove file: " + f.getPath());
                    f.delete();
                }
            }
            mFileCleanupList.clear();
            long time2 = System.nanoTime();
            // Deletion time is recorded as delete_files with usedInResult false; finalCleanup
            // clears Results right after, so this entry does not outlast that call.
            Results.add("delete_files", time, time2, false);
            Log.v(CLAZZ, "Cleanup files complete");
        }
    }

    /**
     * Add file to cleanup list;
     *
     * @param file File to add to cleanup
     */
    public void addFileToCleanup(File file)
    {
        // mConfig must be set, so this works only between onCreate and finalCleanup.
        if (!mConfig.ENABLE_DUMP)
        {
            final String path = file.getPath();
            // A path already in the list is ignored.
            if (!mFileCleanupList.containsKey(path))
            {
                Log.v(CLAZZ, "Cleanup add file: " + path);
                mFileCleanupList.put(path, file);
            }
        }
    }

    protected void setTransitions()
    {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Logs the memory class, the large memory class and the available and total system memory,
     * divided by XB, then the heap figures.
     */
    private final void logMemory()
    {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        Log.v(Config.class, "MemoryClass: " + activityManager.getMemoryClass() + " (LargeMC: " + activityManager.getLargeMemoryClass() + ") " + "Memory available: " + (mi.availMem / XB)
                + " (total: " + (mi.totalMem / XB) + ")");
        logUsedMemory();
    }

    private final static void logUsedMemory()
    {
        Runtime rt = Runtime.getRuntime();

        // Used heap is the allocated heap minus its free part.
        long memoryUsed = ((rt.totalMemory() - rt.freeMemory()) / XB);
        long free = (rt.freeMemory() / XB);
        long total = (rt.totalMemory() / XB);
        long max = (rt.maxMemory() / XB);
        Log.v(Config.class, "Memory used: " + memoryUsed + " (free: " + free + " total: " + total + " max: " + max + ")");
    }

    public void readProgressIndicatorLayout()
    {
        // The indicator is the first child of the progressIndicatorWrap view, so the content view
        // must be set first, as setLayout does.
        progress_indicator_layout = (RelativeLayout)((RelativeLayout)findViewById(R.id.progressIndicatorWrap)).getChildAt(0);
    }

    public void setLayout()
    {
        setContentView(R.layout.text_editing_workload_layout);
        readProgressIndicatorLayout();
    }

    public void updateProgressIndicator(String state)
    {
        // The bar count comes from Config.getProgress, and the override below then calls
        // increaseProgress, so the next call passes the advanced count.
        updateProgressIndicator(progress_indicator_layout, state, mConfig.getProgress());
    }

    @Override
    public void updateProgressIndicator(RelativeLayout progressIndicatorLayout, String state, int bars)
    {
        super.updateProgressIndicator(progressIndicatorLayout, state, bars);
        Log.i(CLAZZ, "ProgressBar updated: " + state + " progress: " + bars);
        mConfig.increaseProgress();
    }
}
