/*
 * Runs a text-editing benchmark as an Android activity. Starting the run copies one asset image to
 * app-specific external storage, waits a second and then steps through tasks from TaskManager,
 * each executed on the UI thread. When no task remains it shows a PDF render fragment, and the
 * timings it reports finish the workload. Timings build up in the static Results store, and
 * buildWorkloadResult folds them into sums and geometric means reported as secondary items.
 * finalCleanup deletes registered files, drops references, stops the running task and clears
 * Results.
 */
package com.nornetec.haka.textediting;

import android.app.ActivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.haka.textediting.results.Result;
import com.nornetec.haka.textediting.results.Results;
import com.nornetec.haka.textediting.tasks.TaskBase;
import com.nornetec.haka.textediting.tasks.TaskManager;
import com.nornetec.haka.textediting.utils.Config;
import com.nornetec.haka.textediting.utils.Log;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Text editor workload
 */
public class TextEditingWorkload extends BaseWorkloadActivity {
    final static Class<TextEditingWorkload> CLAZZ = TextEditingWorkload.class;
    /**
     * Divisor for the memory logs: each figure is bytes divided once by 1024, so 1048576 bytes
     * logs as 1024.
     */
    private final static long XB = 1024;

    /**
     * Only index 4 is filled here, in startRunningWorkload; finalCleanup sets the whole array to
     * null.
     */
    public File[] mImageLocations = new File[5];
    public File mSourceDocumentLocation;
    public File mDestinationDocumentLocation;
    public TaskBase mRunningTask;
    public Config mConfig;
    public RelativeLayout progress_indicator_layout;

    /**
     * Keyed by path string, so registering the same path twice keeps one entry.
     */
    private final HashMap<String, File> mFileCleanupList = new HashMap<>(15);
    /**
     * Reset to false at the start of every copy and set to true on IOException, so callers read it
     * right after copyAssetToExteranalStorage returns.
     */
    boolean mAssetCopyFailed;


    /**
     * Combined result entry: sum of the component results, each added as a subresult
     */
    private static void createResultCombined(final ImmutableList.Builder<WorkloadResultItem> builder, final String resultName, final List<String> components, final String prefix, final boolean add_subres) {
        // Throws if a component is missing. Each component is also emitted as a "Dbg" subresult
        // with the given prefix. Example: load_first 120 and decompress_first 30 give
        // load_first_comb 150.
        Log.v(CLAZZ, "Creating combined result");
        long totalResult = 0;
        for (String component : components) {
            Result result = Results.getResult(component);
            if (result == null) {
                throw new RuntimeException("result not found: " + component);
            }
            // The long cast drops any fractional part after each addition.
            totalResult = (long) (totalResult + result.getResult());
            addSubResult(builder, result, prefix);
        }

        // Stored with start 0 and the sum as end, the same start/end shape cleanupFiles uses for a
        // timed span. The entry must exist before another combination lists this name as a
        // component.
        Results.add(resultName, 0L, totalResult, add_subres);
    }

    /**
     * Simplified result creation
     */
    private static void createResultCombined(final ImmutableList.Builder<WorkloadResultItem> builder, final String resultName, final List<String> components, final boolean add_subres) {
        createResultCombined(builder, resultName, components, "Sub", add_subres);
    }

    /**
     * Geometric combined result
     */
    private static void createResultCombinedGeom(final ImmutableList.Builder<WorkloadResultItem> builder, final String resultName, final List<String> components, final boolean add_subres) {
        // Same flow as the summing variant, but the stored value comes from
        // Results.getGeometricMean over the component results.
        Log.v(CLAZZ, "Creating combined result geom");
        ArrayList<Result> results = new ArrayList<>(components.size());
        for (String component : components) {
            Result result = Results.getResult(component);
            results.add(result);
            addSubResult(builder, result, "Sub");
        }
        Results.add(resultName, 0L, Results.getGeometricMean(results), add_subres);
    }

    /**
     * Add result to secondary list
     */
    private static WorkloadResultItem addToSecondary(final ImmutableList.Builder<WorkloadResultItem> builder, final String name_res) {
        // Emits the named aggregate itself as a top-level secondary item. Callers ignore the
        // returned item.
        WorkloadResultItem subres = Results.getWorkloadResultItemImpl(name_res);
        builder.add(subres);
        Log.i(CLAZZ, "Add secondary: " + subres.getQuantity() + " value: " + subres.getValue() + " " + subres.getUnit());
        return subres;
    }

    private static WorkloadResultItem addSubResult(ImmutableList.Builder<WorkloadResultItem> builder, final Result res, final String prefix) {
        final WorkloadResultItem subres = Results.getSecondaryWorkloadResultItemImpl(res, "Dbg", prefix);
        builder.add(subres);
        Log.i(CLAZZ, "Add subresult: " + subres.getQuantity() + " value: " + subres.getValue() + " " + subres.getUnit());
        return subres;
    }

    @Override
    public WorkloadResult buildWorkloadResult() {
        // Loaded before the speed-run check, so both paths have the test database.
        TestDb.load(BenchmarkTestFamily.PCMA_WORK);
        // A speed run returns fixed values without reading Results and without calling
        // finalCleanup.
        if (getBooleanSettingOrDefault(SettingType.SPEED_RUN, false)) {
            return createBogusResult();
        }

        Log.i(CLAZZ, "Creating results");
        final WorkloadResult workloadResult = new WorkloadResult(0, Status.OK);
        ImmutableList.Builder<WorkloadResultItem> builder = ImmutableList.builder();

        // The two combined load entries are created first because PCMA_WRITING_LOAD lists them as
        // components.
        createResultCombined(builder, "load_first_comb", Arrays.asList(new String[]{"load_first", "decompress_first"}), true);
        createResultCombined(builder, "load_second_comb", Arrays.asList(new String[]{"load_second", "decompress_second"}), true);
        createResultCombinedGeom(builder, "PCMA_WRITING_LOAD", Arrays.asList(new String[]{"load_first_comb", "load_second_comb"}), true);
        addToSecondary(builder, "PCMA_WRITING_LOAD");

        createResultCombined(builder, "PCMA_WRITING_COPY_PASTE", Arrays.asList(new String[]{"copy", "paste_insert_text", "paste_ui_text", "paste_insert_image", "paste_ui_image"}), true);
        addToSecondary(builder, "PCMA_WRITING_COPY_PASTE");

        createResultCombined(builder, "PCMA_WRITING_INSERT_PICTURES", Arrays.asList(new String[]{"add_img_create_image", "add_img_text", "add_img_ui_response"}), true);
        addToSecondary(builder, "PCMA_WRITING_INSERT_PICTURES");

        // The save combinations pass false for add_subres, unlike the other calls; they exist only
        // as inputs to PCMA_WRITING_SAVE.
        createResultCombined(builder, "save_as_comb", Arrays.asList(new String[]{"save_as", "compress_as_image_1", "compress_as_image_2", "compress_as_image_3", "compress_as_image_4", "compress_as_TextEditing"}), false);
        createResultCombined(builder, "save_auto_one_comb", Arrays.asList(new String[]{"save_auto_one", "compress_auto_one_image_1", "compress_auto_one_image_2", "compress_auto_one_image_3", "compress_auto_one_image_4", "compress_auto_one_image_5", "compress_auto_one_TextEditingAutoOne"}), false);
        createResultCombinedGeom(builder, "PCMA_WRITING_SAVE", Arrays.asList(new String[]{"save_as_comb", "save_auto_one_comb"}), true);
        addToSecondary(builder, "PCMA_WRITING_SAVE");

        // load_pdf_pages and render_pdf_pages come from onPdfRenderCompleted, so the PDF test must
        // have reported before this point.
        createResultCombinedGeom(builder, "PCMA_WRITING_PDF", Arrays.asList(new String[]{"create_pdf", "save_as_pdf", "load_pdf_pages", "render_pdf_pages"}), true);
        addToSecondary(builder, "PCMA_WRITING_PDF");

        createResultCombinedGeom(builder, "PCMA_WRITING_CRYPTOGRAPHY", Arrays.asList(new String[]{"encrypt_time", "decrypt_time"}), true);
        addToSecondary(builder, "PCMA_WRITING_CRYPTOGRAPHY");

        workloadResult.setSecondaryResultItems(builder.build());
        // Results are cleared only after every item has been added to the builder.
        finalCleanup();

        return workloadResult;
    }

    /**
     * Four fixed items of 150 each; PDF and cryptography have no entry on this path.
     */
    private static WorkloadResult createBogusResult() {
        final WorkloadResult workloadResult = new WorkloadResult(0, Status.OK);
        ImmutableList.Builder builder = ImmutableList.builder();

        builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WRITING_LOAD, 150.0));
        builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WRITING_COPY_PASTE, 150.0));
        builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WRITING_SAVE, 150.0));
        builder.add(new TypedWorkloadResultItem(PcmaResultTypes.PCMA_WRITING_INSERT_PICTURES, 150.0));

        workloadResult.setSecondaryResultItems(builder.build());

        return workloadResult;
    }


    @Override
    public void onStart(){
        super.onStart();
        setTransitions();
    }

    @Override
    public void onPause(){
        Log.i(CLAZZ, "Pause triggered ...");
        super.onPause();
    }

    public void nextTask() {
        Log.d(CLAZZ, "Next");
        // The previous task is cancelled and cleaned up before System.gc asks the VM to collect
        // what it left behind.
        closeCurrentThread();
        if (mRunningTask != null) {
            mRunningTask.cleanup();
        }

        System.gc();
        // TaskManager receives the finished task to pick the next one. Null means the sequence is
        // done and the PDF test follows.
        mRunningTask = TaskManager.getNextTask(this.getBaseContext(), mRunningTask, this);
        if (mRunningTask == null) {
            startPdfRenderTest();
        } else {
            // runOnUiThread runs the lambda at once on the UI thread, or posts it from any other
            // thread.
            runOnUiThread(
                () -> {
                    mRunningTask.execute();
                }
            );
        }
    }

    /**
     * Skips TaskManager and the gc request and runs the given task directly.
     */
    public void nextTaskExplicit(final TaskBase next) {
        Log.d(CLAZZ, "Next");
        closeCurrentThread();
        if (mRunningTask != null) {
            mRunningTask.cleanup();
        }

        mRunningTask = next;
        runOnUiThread(
            () -> {
                mRunningTask.execute();
            }
        );
    }

    private void closeCurrentThread() {
        if (mRunningTask != null) {
            Log.v(CLAZZ, "Terminate task: " + mRunningTask.getClass().toString());
            // Both cancel and interrupt are called with true on the task before it is replaced or
            // dropped.
            mRunningTask.cancel(true);
            mRunningTask.interrupt(true);
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConfig = new Config(this);
        // Results is static, so entries from an earlier run in the same process are removed before
        // this run records anything.
        Results.clean();
        setLayout();
        readProgressIndicatorLayout();
        initializeProgressIndicator(progress_indicator_layout, getString(R.string.haka_textedit_progress_title), Config.PROGRESS_STEPS_MAX);
        Log.d(CLAZZ, "Create compleeted");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning false keeps Android from showing the inflated menu.
        return false;
    }

    @Override
    public void startRunningWorkload() {

        // A speed run skips the tasks and finishes at once.
        if (getBooleanSettingOrDefault(SettingType.SPEED_RUN, false)) {
            workloadFinished();
            return;
        }

        Log.d(CLAZZ, "Start");
        final EditText et = (EditText)findViewById(R.id.haka_te_plain_edit_text);
        // A null key listener stops the editor from taking keyboard input.
        et.setKeyListener(null);

        // Last images
        final String im5 = "image_5.png";

        // Resolves to Save/image_5.png under the app's external files directory.
        final File image5_save_path = new File(getBaseContext().getExternalFilesDir(null), "Save/" + im5);

        copyAssetToExteranalStorage(im5, image5_save_path);
        // On failure the copy has already called workloadFailed, so this only returns.
        if (mAssetCopyFailed) {
            return;
        }
        mImageLocations[4] = image5_save_path;

        try {
            Log.v(CLAZZ, "Wait: 1000");
            // Blocks the calling thread for one second before the first task. An interrupt fails
            // the workload instead of starting it.
            Thread.sleep(1000);

            nextTask();
        } catch (InterruptedException e) {
            Log.e(CLAZZ, "Sleep interrupted", e);
            workloadFailed("Sleep interrupted");
        }
    }

    /**
     * Start PDF test
     */
    public void startPdfRenderTest() {
        // Hide editor
        findViewById(R.id.edit_text_scroll).setVisibility(View.GONE);

        // Show fragment
        findViewById(R.id.haka_te_fl_fragment).setVisibility(View.VISIBLE);
        // onPdfRenderCompleted is the method that records this test's timings and finishes the
        // workload.
        getFragmentManager().beginTransaction().replace(R.id.haka_te_fl_fragment, new PdfRenderTestFragment()).commit();
    }

    /**
     * Pdf test finished
     */
    public void onPdfRenderCompleted(final long loadPdfTime, final long renderPdfTime) {
        // Durations are stored as end values with start 0.
        Results.add("load_pdf_pages", 0, loadPdfTime, true);
        Results.add("render_pdf_pages", 0, renderPdfTime, true);
        workloadFinished();
    }

    @Override
    public void workloadFinished() {
        // The base class is notified before local cleanup runs.
        super.workloadFinished();
        finalCleanup();
    }

    @Override
    public void workloadCancelled() {
        super.workloadCancelled();
        finalCleanup();
    }

    private void finalCleanup() {
        Log.d(CLAZZ, "Final cleanup");

        // Before loosing ("freeing") the objects clean the files
        cleanupFiles();

        // Must follow cleanupFiles, which returns without deleting anything once mConfig is null.
        mSourceDocumentLocation = null;
        mDestinationDocumentLocation = null;
        mImageLocations = null;
        mConfig = null;

        // A repeated finalCleanup skips file deletion because mConfig is then null.
        closeCurrentThread();

        if (mRunningTask != null) {
            mRunningTask.cleanup();
            mRunningTask = null;
        }

        Results.clean();

        Log.v(CLAZZ, "Final cleanup complete");
    }

    private void cleanupFiles() {
        // With ENABLE_DUMP set, files are kept on disk.
        if (mConfig == null || mConfig.ENABLE_DUMP) {
            return;
        }

        Log.i(CLAZZ, "Cleanup files");
        long timeStart = System.currentTimeMillis();
        for (File path : mFileCleanupList.values()) {
            if (path.exists()) {
                Log.v(CLAZZ, "Remove file: " + path.getPath());
                // The result of delete is not checked; a file that fails to delete is still
                // dropped from the list.
                path.delete();
            }
        }
        mFileCleanupList.clear();

        // Deletion time is recorded as delete_files with add_subres false.
        Results.add("delete_files", timeStart, System.currentTimeMillis(), false);
        Log.v(CLAZZ, "Cleanup files complete");
    }

    public void addFileToCleanup(final File file) {
        // Needs mConfig, so it works only between onCreate and finalCleanup.
        if (mConfig.ENABLE_DUMP) {
            return;
        }

        String filePath = file.getPath();
        if (!mFileCleanupList.containsKey(filePath)) {
            Log.v(CLAZZ, "Cleanup add file: " + filePath);
            mFileCleanupList.put(filePath, file);
        }
    }

    protected void setTransitions() {
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    private final void logMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        int memoryClass = activityManager.getMemoryClass();
        int largeMemoryClass = activityManager.getLargeMemoryClass();
        // Example: 2147483648 bytes available logs as 2097152.
        long avaib = mi.availMem/XB;
        long total = mi.totalMem/XB;
        Log.v(Config.class, "MemoryClass: " + memoryClass + " (LargeMC: " + largeMemoryClass + ") Memory available: " + avaib + " (total: "+ total + ")");

        logUsedMemory();
    }

    private static final void logUsedMemory() {
        final Runtime run = Runtime.getRuntime();

        // Used heap is total minus free, in units of 1024 bytes despite the MB names.
        final long usedMB= (run.totalMemory() - run.freeMemory()) / XB;
        final long freeMB = run.freeMemory() / XB;
        final long maxMB = run.maxMemory() / XB;
        final long totalMB = run.totalMemory() / (1 * XB);

        Log.v(Config.class, "Memory used: " + usedMB + " (free: " + freeMB  + " total: " + totalMB + " max: " + maxMB + ")");
    }

    public void readProgressIndicatorLayout() {
        RelativeLayout piLayout = (RelativeLayout)findViewById(R.id.progressIndicatorWrap);

        // The indicator is the wrapper's first child view.
        progress_indicator_layout = (RelativeLayout) piLayout.getChildAt(0);
    }

    public void setLayout() {
        // Progressindicator
        setContentView(R.layout.haka_text_editing_workload_layout);
        readProgressIndicatorLayout();
    }

    public void updateProgressIndicator(final String msg) {
        // mConfig's current progress is passed as the percentage.
        updateProgressIndicator(progress_indicator_layout, msg, mConfig.getProgress());
    }

    @Override
    public void updateProgressIndicator(RelativeLayout progress_indicator_layout, String currentText, int progressInPercentage) {
        super.updateProgressIndicator(progress_indicator_layout, currentText, progressInPercentage);
        Log.i(CLAZZ, "ProgressBar updated: " + currentText + " progress: " + progressInPercentage);
        // Progress is advanced after each display, so the next call shows the higher value.
        mConfig.increaseProgress();
    }

    public void copyAssetToExteranalStorage(final String of, final File toFile) {
        Log.v(CLAZZ, "Copying (of: " + of + ")");
        mAssetCopyFailed = false;
        InputStream inputStream;
        try {

            final File toFolder = toFile.getParentFile();
            if (! toFolder.exists()) {
                // The mkdirs result is ignored; a missing folder shows up as an IOException when
                // the output stream opens.
                toFolder.mkdirs();
            }

            inputStream = getAssetFile(of);
            OutputStream out = null;
            try {
                out = new FileOutputStream(toFile);
                // Copies in 4096-byte chunks until read returns -1.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                try {
                    // Close errors on the input are only logged. An IOException from closing the
                    // output reaches the outer catch and marks the copy failed.
                    inputStream.close();
                } catch (IOException e) {
                    Log.w(CLAZZ, "Exception in close of in", e);
                }
                if (out != null) {
                    out.close();
                }
            }
        } catch (IOException e) {
            Log.e(CLAZZ, "Exception in copy to external storage", e);
            mAssetCopyFailed = true;
            workloadFailed("Exception in copy to external storage");
        }

        Log.v(CLAZZ, "End copying (to " + toFile + ")");
        // The target is registered for deletion even when the copy failed.
        addFileToCleanup(toFile);
    }
}
