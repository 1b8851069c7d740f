package com.nornetec.gypsum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;
import com.nornetec.booga.workload.BenchmarkUtil;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * A stand-alone launcher started by its intent in a fresh app: the intent carries the launcher's
 * own test (PCMA_WORK at version 0.1) as a run XML that selects the launcher's workload set alone,
 * and the work data DLC is side-loaded once the launcher has initialised the app. The test plays
 * its workload's part with the real workload activity, started by the intent the launcher started
 * it with.
 */
public final class LauncherRun {
    public final Activity launcher;
    public final ShadowActivity.IntentForResult started;

    private LauncherRun(Activity launcher, ShadowActivity.IntentForResult started) {
        this.launcher = launcher;
        this.started = started;
    }

    /**
     * Starts the launcher and waits until it starts its workload for result; the work data DLC
     * holds the named files of the app's assets.
     */
    public static LauncherRun start(Class<? extends Activity> launcherClass, WorkloadSetTypeEnum set, String... data)
            throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RunTest.hostStorage(context);
        TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
        BenchmarkRunState runState = new BenchmarkRunState(Product.PCM_ANDROID, new Version("0.1"), new BenchmarkTestInfoItem(
                new BenchmarkTestVersion(TestDb.getTest(BenchmarkTestFamily.PCMA_WORK, Preset.DEFAULT), new Version("0.1")),
                TestRunType.EXPLICIT));
        runState.setSelectedWorkloadSetTypes(ImmutableSet.of(set));
        Intent intent = new Intent(context, launcherClass)
                .putExtra("com.nornetec.android.BenchmarkRunXml", BenchmarkUtil.serializeBenchmarkRunStateToXml(runState));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass, intent).create();
        RunTest.sideloadWorkData(context, data);
        Activity launcher = controller.start().postCreate(null).resume().visible().get();
        return new LauncherRun(launcher, RunTest.nextStarted(launcher));
    }

    /** The real workload activity, built with the intent the launcher started it with. */
    public <T extends Activity> ActivityController<T> workload(Class<T> workloadClass) {
        assertEquals(workloadClass.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(workloadClass, started.intent);
    }

    /**
     * Hands the finished workload's result back to the launcher, waits for the launcher to finish
     * and returns the run state of the result file it hands on (with the scores finalizeResult added).
     */
    public BenchmarkRunState finish(Activity workload) throws Exception {
        shadowOf(launcher).receiveResult(started.intent, shadowOf(workload).getResultCode(), shadowOf(workload).getResultIntent());
        RunTest.idleUntil(launcher::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        return BenchmarkResultStorageUtil.readBenchmarkRunState(
                new File(shadowOf(launcher).getResultIntent().getStringExtra("com.nornetec.android.BenchmarkResultZip")));
    }

    /** The results the launcher's workload reported, by name; the workload ended OK. */
    public static Map<String, Double> values(BenchmarkRunState runState) {
        WorkloadResult result = runState.getAllWorkloads().get(0).getResults().get(0);
        assertEquals(result.getErrorMessage(), Status.OK, result.getStatus());
        Map<String, Double> values = new HashMap<>();
        for (WorkloadResultItem item : result.getSecondaryResultItems()) {
            values.put(item.getName(), item.getDoubleValue());
        }
        return values;
    }

    /** The overall scores of a result file's run state, by result type. */
    public static Map<String, Integer> scores(BenchmarkRunState runState) {
        Map<String, Integer> scores = new HashMap<>();
        for (BenchmarkResult score : runState.getResults()) {
            scores.put(score.getResultType().getJavaConstantName(), score.getValue());
        }
        return scores;
    }
}
