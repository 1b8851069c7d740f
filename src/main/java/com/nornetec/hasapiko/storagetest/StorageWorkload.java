/*
 * Runs a storage benchmark as an Android activity. It first checks free space on internal and
 * external storage, then loads a task list from PCMA_StorageSettings.txt in the app's external
 * files directory or, when that file is absent, from a bundled raw resource. Tasks run one at a
 * time: triggerNextTask starts the TaskThread for currentTaskNumber, and when that thread
 * finishes, work posted to the UI thread calls triggerNextTask again, until the list is used up
 * and workloadFinished runs. Worker threads report progress through showProgress and
 * changeTaskText, which post their view updates to the UI thread. buildWorkloadResult turns the
 * collected StorageResult entries into result items plus a weighted geometric mean.
 */
package com.nornetec.hasapiko.storagetest;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.hasapiko.R;
import com.nornetec.hasapiko.storagetest.exceptions.EmulatedExternalStorageNotFoundException;
import com.nornetec.hasapiko.storagetest.exceptions.ExternalStorageNotReadableException;
import com.nornetec.hasapiko.storagetest.exceptions.ExternalStorageNotWritableException;
import com.nornetec.hasapiko.storagetest.model.StorageResult;
import com.nornetec.hasapiko.storagetest.settings.parser.SettingsUtils;
import com.nornetec.hasapiko.storagetest.settings.parser.TaskInfo;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageWorkload extends BaseWorkloadActivity {

	private static final Logger log = LoggerFactory.getLogger(StorageWorkload.class);
	static {
		// Loads the native library that the native method declarations below bind to. It runs
		// once, when the class is initialized, before any activity instance exists.
		System.loadLibrary("storage");
	}
	/**
	 * Captured once at class load, so it holds the time the class was first used, not the start of
	 * each run.
	 */
	public static final long beginningOfWorkloadMs = System.currentTimeMillis();
	/**
	 * One step per distinct progress message: write and read on internal and on external storage, then the database.
	 */
	public static final int PROGRESS_STEPS_MAX = 5;

	/**
	 * Recreated empty at the start of each run in startRunningWorkload, and sorted in place by
	 * buildWorkloadResult.
	 */
	public volatile List<StorageResult> results;
	/**
	 * Static and shared across threads; when it is set, workloadFinished deletes the file it
	 * names.
	 */
	static public volatile String readFilePath;

	final String readFileName = "file.txt";

	WriterTaskNative randomWriterTaskNative;
	ReaderTask randomReaderTask;
	WriterTaskNative seqWriterTaskNative;
	ReaderTask seqReaderTask;

    //Whether O_DIRECT access to the SD card is usable; the weighted geomean is only reported when it is
    public static boolean oDirectAccessSDCard = true;

    @SuppressWarnings("unused")
    WriterTask randomWriterTask, seqWriterTask;
	protected native double sequentialWriteFile(String path, int blockSize, int fileSize);
	protected native int clearMemory(String path, int blockSize, int fileSize);
	protected native double sequentialReadFile(String path, int blockSize, int fileSize);
	protected native int initFile(String path, int fileSize);
	protected native double randomWriteFile(String path, int blockSize, int fileSize, int[] blocks);
	protected native double randomReadFile(String path, int blockSize, int fileSize, int[] blocks);
		
	protected native int checkODirectAvailableOnExternalStorage(String path, int blockSize, int fileSize);

	AlphaAnimation inAnimation;
	AlphaAnimation outAnimation;
	
	/**
	 * Number of passes per task; showProgress gives each pass 100/repeatsNo = 20 points of the
	 * donut.
	 */
	int repeatsNo = 5;
	public volatile int currentRepeatNo = 0;
	/**
	 * Index into tasksList of the running task. It starts at -1 so that the first increment in
	 * triggerNextTask selects task 0.
	 */
	public volatile int currentTaskNumber = -1;
	private ArrayList<TaskInfo> tasksList;
	/**
	 * True when tasks come from the settings file on external storage rather than the bundled
	 * resource; it is passed on to SettingsUtils.getNextTask.
	 */
	boolean external = false;

    RelativeLayout progress_indicator_layout;
    String previousProgressIndicatorMessage;
	/**
	 * Counts the distinct progress messages shown so far and is passed to the indicator as its
	 * current step.
	 */
	private int mProgress;

	private DonutProgress donutProgress;

	private TextView tvProgressDescription;

    View progressBarHolder;


	//Settings required for needed memory in app
	static final long internalStorageKBNeeded = 53300;
	/**
	 * Thresholds in KB, compared with the free space that StatFs reports for each partition.
	 */
	static final long externalStorageKBNeeded = 49200;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = this.getWindow();
		// Keeps the display awake while this activity's window is showing, so the screen does not
		// turn off during the benchmark.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.storage_workload_layout);

        progressBarHolder = this.findViewById(R.id.progressBarHolder);

		donutProgress = (DonutProgress) findViewById(R.id.donut_progress);
		donutProgress.setProgress(0);

		tvProgressDescription = (TextView) findViewById(R.id.tvProgressDescription);

        // Starts empty so that the first non-empty message always counts as new and is shown.
        previousProgressIndicatorMessage = "";
	}



	@Override
	public void startRunningWorkload() {
		log.debug("StartRunningWorkload");

		// Both checks run before any setup; a shortage on either partition goes to
		// notifyStorageProblemAndCancel, and no task starts.
		boolean enoughInternal = internalStorageHasEnoughSpace();
		boolean enoughExternal = externalStorageHasEnoughSpace();

		if (enoughInternal && enoughExternal) {
            results = new ArrayList<StorageResult>();

            //enable O_DIRECT by default
            oDirectAccessSDCard = true;

            Context context = this.getBaseContext();
            File externalFilesDir = context.getExternalFilesDir(null);
            File settingsFile = new File(externalFilesDir, "PCMA_StorageSettings.txt");
            FileInputStream settingsStream = null;
            // If the settings file exists on external storage, it takes precedence over the
            // bundled task_settings resource.
            if (settingsFile.exists()) {
                external = true;
                try {
                    settingsStream = new FileInputStream(settingsFile);
                } catch (FileNotFoundException e) {
                    log.error("Error while getting stream for settings file.", e);
                }
                tasksList = SettingsUtils.parseTaskSettings(settingsStream, true, this);
            } else {
                external = false;
                InputStream settingsRawStream = getResources().openRawResource(
                        R.raw.task_settings);
                tasksList = SettingsUtils.parseTaskSettings(settingsRawStream, false, this);
            }


            inAnimation = new AlphaAnimation(0f, 1f);
            inAnimation.setDuration(200);
            progressBarHolder.setAnimation(inAnimation);
            progressBarHolder.setVisibility(View.VISIBLE);

            // Must run before initializeProgressIndicator, because it sets the
            // progress_indicator_layout that is passed in.
            readProgressIndicatorLayout();
            String message = getResources().getString(R.string.progress_title_storage);
            initializeProgressIndicator(progress_indicator_layout, message, PROGRESS_STEPS_MAX);

            mProgress = 0;
            // Reset here so that triggerNextTask starts a new run at task 0 and progress starts at
            // step 0.
            currentTaskNumber = -1;

            triggerNextTask();
		}
		else {
			notifyStorageProblemAndCancel(enoughInternal, enoughExternal);
		}
	}

    private void readProgressIndicatorLayout() {
        RelativeLayout progressIndicatorWrap = (RelativeLayout) findViewById(R.id.progressIndicatorWrap);
        // Takes the first child of the wrapper as the indicator; the cast fails if that child is
        // not a RelativeLayout.
        progress_indicator_layout = (RelativeLayout) progressIndicatorWrap.getChildAt(0);
    }

    /*Call only from UI Thread*/
	public void updateProgressIndicator(String message) {

        // A repeated message is ignored, so mProgress advances once per distinct message. The step
        // is shown before the increment, so the first message displays step 0.
        if(!message.equals(previousProgressIndicatorMessage)) {
            updateProgressIndicator(progress_indicator_layout, message, mProgress);
            log.info("ProgressBar updated: " + message + " progress: " + mProgress);

            mProgress++;
            previousProgressIndicatorMessage = message;
        }
	}



	/**
	 * Synchronized so that the increment and the bounds check happen together. With an empty task
	 * list, the first call goes straight to workloadFinished.
	 */
	public synchronized void triggerNextTask() {
		currentTaskNumber ++;
		if (currentTaskNumber == tasksList.size()) {
			workloadFinished();
		}
		else {
			currentRepeatNo = 0;
			// Resets the donut for the new task; this works only because currentTaskNumber is a
			// valid index on this branch.
			showProgress(0);
			try {
                // Any of the three external-storage exceptions cancels the whole run, and no later
                // task starts.
                TaskThread nextTask = SettingsUtils.getNextTask(tasksList, currentTaskNumber, this, external);
                nextTask.start();
            } catch (EmulatedExternalStorageNotFoundException e) {
                log.error("Error while retrieving external storage location", e);
				workloadCancelled();
            } catch (ExternalStorageNotReadableException e) {
                log.error("Error while retrieving external storage location", e);
                workloadCancelled();
            } catch (ExternalStorageNotWritableException e) {
                log.error("Error while retrieving external storage location", e);
                workloadCancelled();
            }
        }
	}
	
	@Override
	public void workloadFinished() {
        outAnimation = new AlphaAnimation(1f, 0f);
        outAnimation.setDuration(200);
        progressBarHolder.setAnimation(outAnimation);
        // Fades the progress holder out over 200 ms before hiding it.
        progressBarHolder.setVisibility(View.GONE);

        //Cleaning the file, if a read task made one
		if (readFilePath != null && new File(readFilePath).delete()) {
			log.debug("File cleanup performed");
		}
		// Cleanup comes before the base-class call, so the read file is gone before the base class
		// handles completion.
		super.workloadFinished();
	}
	
	@Override
	public WorkloadResult buildWorkloadResult() {
		WorkloadResult result = new WorkloadResult(0, Status.OK);

		// Raw builder, because it collects two item types: CustomWorkloadResultItem and
		// TypedWorkloadResultItem.
		ImmutableList.Builder builder = ImmutableList.builder();
        ArrayList<Double> geoMean = new ArrayList<Double>();

        // Sorting fixes the order of the reported items, using StorageResult's natural ordering.
        Collections.sort(results);
        for (StorageResult sr: results) {
			// SECONDARY entries become custom items keyed by their key string with unit "ms";
			// every other entry becomes a typed item.
			if (sr.getType()==StorageResult.Type.SECONDARY) {
				builder.add(new CustomWorkloadResultItem(sr.getKeyString(), "ms", sr.getValue()));
			}
			else {
				builder.add(new TypedWorkloadResultItem(sr.getKey().getPcmaResultType(), sr.getValue()));
                if(sr.getKey() == StorageResult.Key.SEQ_READ_EXT ||
                        sr.getKey() == StorageResult.Key.RND_WRITE_INT ||
                        sr.getKey() == StorageResult.Key.SQL_INSERT ||
                        sr.getKey() == StorageResult.Key.SQL_UPDATE ||
                        sr.getKey() == StorageResult.Key.SQL_DELETE ||
                        sr.getKey() == StorageResult.Key.SQL_READ) {
                    //Values taken into the weighted geomean
                    geoMean.add(sr.getValue());
                    log.debug("GeoMean Adding twice: " + sr.getKey().name());
                }
            }
		}
        //Add custom geomean result
        double geoMeanValue;
        // When O_DIRECT access to the SD card is unusable, the weighted geomean is reported as 0
        // instead of being computed.
        if(oDirectAccessSDCard) {
            geoMeanValue = calculateGeoMean(geoMean);
        }
        else {
            geoMeanValue = 0;
        }
        builder.add(new CustomWorkloadResultItem("DbgPcma_GeoMean_Weighted", "none", geoMeanValue));

		result.setSecondaryResultItems(builder.build());
		return result;
	}

    /**
     * Takes the n-th root of the product: values 4 and 9 give product 36 and 36^(1/2) = 6. For an
     * empty list the exponent is 1/0 = Infinity, and Math.pow(1, Infinity) is NaN.
     */
    private double calculateGeoMean(ArrayList<Double> geoMean) {
        double product = 1;
        for (int i = 0; i<geoMean.size(); i++)
        {
            product *= geoMean.get(i);
        }
        double mean = Math.pow(product, 1/(double)geoMean.size());
        return mean;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
		log.info("call to BaseWorkload.onConfigurationChanged {}", newConfiguration);
		super.onConfigurationChanged(newConfiguration);
	}
	protected String getWriteFileName() {
		// Resolution is one second, so two calls within the same second return the same name.
		DateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		Date d = new Date();
		return format.format(d) + ".txt";
	}

	public void printMessageFromNative(String message) {
		log.debug("Printing native message: " + message);
	}

	public void showProgress(int progress) {
        //Divide by repeatNo for 5 repeats tasks
        if(tasksList.get(currentTaskNumber).getTaskName().equals("Read") ||
           tasksList.get(currentTaskNumber).getTaskName().equals("WriteNative")) {
            progress = progress/repeatsNo;
        }

        // Final copy for the Runnable; it shadows the mProgress field, which it does not touch.
        final int mProgress = progress + (100/repeatsNo)* currentRepeatNo;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                donutProgress.setProgress(mProgress);
            }
        });
	}

	/**
	 * A null text is ignored; otherwise the update is posted to the UI thread, so worker threads
	 * can call this.
	 */
	public void changeTaskText(final String text) {
		if (text==null) return;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				tvProgressDescription.setText(text);
			}
		});

	}

	public String getTaskText() {
		return tvProgressDescription.getText().toString();
	}

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it. Manufacturer "foo"
        // with model "bar 2" gives "Foo bar 2", because only the manufacturer part is capitalized.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word; non-letters keep the flag
     * set. For example, "foo 2x" becomes "Foo 2X". Null or empty input is returned unchanged.
     */
    private String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    private boolean internalStorageHasEnoughSpace() {

		PartitionFinderUtils p = new PartitionFinderUtils(this);

		File internalDirectory = new File(p.getInternalStoragePath());
		StatFs internalStat = new StatFs(internalDirectory.getPath());
		long blockSize = internalStat.getBlockSize();
		long availableIntBlocks = internalStat.getAvailableBlocks();
		// Computed in long arithmetic. For example, 4096-byte blocks × 20000 free blocks =
		// 81,920,000 bytes / 1024 = 80000 KB, which is at least 53300, so the check passes.
		long availableInternalKB = (blockSize * availableIntBlocks)/1024;
		
		log.debug("Available KB in Internal Storage: " + availableInternalKB);
		
		return (availableInternalKB >= internalStorageKBNeeded);
	}

	private boolean externalStorageHasEnoughSpace() {

        PartitionFinderUtils p = new PartitionFinderUtils(this);

        File externalDirectory = new File(p.getExternalStoragePath());
        StatFs externalStat = new StatFs(externalDirectory.getPath());
        long blockSize = externalStat.getBlockSize();
        long availableExtBlocks = externalStat.getAvailableBlocks();
        long availableExternalKB = (blockSize * availableExtBlocks)/1024;

        log.debug("Available KB in External Storage: " + availableExternalKB);
		
		return (availableExternalKB >= externalStorageKBNeeded);
	}

    private void notifyStorageProblemAndCancel(boolean enoughInternal, boolean enoughExternal) {
		Toast.makeText(getApplicationContext(), 
				   getResources().getString(R.string.NotEnoughSpace), Toast.LENGTH_LONG).show();
		// Picks the failure message from which partitions are short; reaching here means at least
		// one is.
		if (!enoughInternal && !enoughExternal) {
			workloadFailed(getResources().getString(R.string.NotEnoughSpaceInternalExternal));
		}
		else if (!enoughInternal) {
			workloadFailed(getResources().getString(R.string.NotEnoughSpaceInternal));
		}
		else workloadFailed(getResources().getString(R.string.NotEnoughSpaceExternal));	
	}
}
