/*
 * Builds a Work 3.0 run state by hand from secondary result items, applies the score formulas that
 * the classpath repository holds for a family, and collects the resulting BenchmarkResult values
 * by result-type name. A full run must yield every part score plus an overall score. A run missing
 * the photo save must leave that part and the overall score out, while STRICT evaluation of the
 * same run throws. The battery case adds timed passes and a charge drop and checks the
 * battery-life result.
 */
package com.nornetec.arielle.productdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.scores.EvaluationMode;
import com.nornetec.arielle.model.scores.ScoreEvaluator;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Scores as the run activity computes them: findScoreFormulas, then applyFormulas on the run state. */
public class ScoreFormulasTest {

    /**
     * Used both for the run state and for the repository key, so the formulas come from the 3.0
     * product database.
     */
    private static final Version VERSION = new Version("3.0");

    /**
     * Loaded once for the class, because workV3Run, add and the battery test all resolve result
     * types by name through TestDb.
     */
    @BeforeClass
    public static void loadTestDb() {
        TestDb.load(BenchmarkTestFamily.PCMA_WORK_V3);
        TestDb.load(BenchmarkTestFamily.PCMA_WORK_V3_BATTERY);
    }

    @Test
    public void workV3GetsItsPartScoresAndOverallScore() {
        BenchmarkRunState runState = workV3Run(true);

        applyFormulas(BenchmarkTestFamily.PCMA_WORK_V3, runState);

        Map<String, Integer> scores = scores(runState);
        // The web score is a geometric mean of seven ratios, three of them 0.5 and four of them 1:
        // 1000 × 0.5^(3/7) ≈ 743.
        int web = (int) Math.round(1000 * Math.pow(0.5, 3.0 / 7)); // frame rates at half the reference
        assertEquals(web, (int) scores.get("PCMA_WEB_V3_SCORE"));
        assertEquals(1000, (int) scores.get("PCMA_VIDEO_EDITING_V3_SCORE"));
        assertEquals(1000, (int) scores.get("PCMA_WRITING_V3_SCORE"));
        assertEquals(1500, (int) scores.get("PCMA_PHOTO_EDITING_V3_SCORE")); // 500000 * (1/250 + 1/500) / 2
        assertEquals(1000, (int) scores.get("PCMA_DATA_MANIPULATION_V3_SCORE"));
        // The overall score is the fifth root of the product of the five part scores, with the web
        // part unrounded: (743 × 1500 × 1000³)^(1/5) ≈ 1022.
        double overall = Math.pow(1000 * Math.pow(0.5, 3.0 / 7) * 1500 * 1000 * 1000 * 1000, 1.0 / 5);
        assertEquals((int) Math.round(overall), (int) scores.get("PCMA_WORK_V3_SCORE"));
    }

    @Test
    public void aMissingResultLeavesItsPartAndTheOverallScoreOut() {
        BenchmarkRunState runState = workV3Run(false);

        applyFormulas(BenchmarkTestFamily.PCMA_WORK_V3, runState);

        Map<String, Integer> scores = scores(runState);
        assertEquals(1000, (int) scores.get("PCMA_WRITING_V3_SCORE"));
        // The photo part lacks its save input, so it is skipped; the overall score needs all five
        // parts, so it is skipped too, while the writing score is unaffected.
        assertFalse(scores.containsKey("PCMA_PHOTO_EDITING_V3_SCORE"));
        assertFalse(scores.containsKey("PCMA_WORK_V3_SCORE"));

        try {
            // A fresh run state is used because the earlier one already holds scores; under STRICT
            // the missing PCMA_PHOTO_EDITING_SAVE must throw IllegalStateException instead of
            // being skipped.
            new ScoreEvaluator(EvaluationMode.STRICT).evaluate(workV3Run(false), ScoreEvaluator.class,
                    "/productdb/pcma/3.0/PcmaWorkV3/work.fmscore");
            fail("STRICT evaluation of a run without PCMA_PHOTO_EDITING_SAVE");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void batteryLifeStretchesTheRunTimeOfAllPassesToTheWholeCharge() {
        BenchmarkRunState runState = workV3Run(true);
        Workload writing = runState.getAllWorkloadsMap().get(WorkloadType.PCMA_WRITING_V3);
        // Two passes of 300 s each, from 100 to 400 and from 400 to 700, give 600 s of run time.
        for (double[] times : new double[][] {{100, 400}, {400, 700}}) {
            WorkloadResult pass = new WorkloadResult(0, Status.OK);
            pass.addSecondaryResultItem(new CustomWorkloadResultItem("start_time", "s", times[0]));
            pass.addSecondaryResultItem(new CustomWorkloadResultItem("end_time", "s", times[1]));
            writing.addResult(pass);
        }
        runState.addResult(new BenchmarkResult(-1, TestDb.getResultTypeByJavaConstantName("PCMA_BATTERY_CHARGE_AT_BEGIN"), 100));
        // The charge falls from 100 to 80, so the passes used 20 points.
        runState.addResult(new BenchmarkResult(-1, TestDb.getResultTypeByJavaConstantName("PCMA_BATTERY_CHARGE_AT_END"), 80));

        applyFormulas(BenchmarkTestFamily.PCMA_WORK_V3_BATTERY, runState);

        // The 600 s spent on 20 points is stretched to the full 100 points: 600 × 100 / 20 = 3000.
        assertEquals(600 * 100 / 20, (int) scores(runState).get("PCMA_WORK_BATTERY_LIFE"));
    }

    private static void applyFormulas(BenchmarkTestFamily family, BenchmarkRunState runState) {
        // The formulas are looked up by product, version and the family's default-preset test.
        ScoreFormulas formulas = new ClasspathBenchmarkTestDefRepository().findScoreFormulas(
                new BenchmarkTestKey(Product.PCM_ANDROID, VERSION, TestDb.getTest(family, Preset.DEFAULT)));
        formulas.applyFormulas(runState, null);
    }

    private static Map<String, Integer> scores(BenchmarkRunState runState) {
        // Results with the same type name collapse into one entry, and the later value overwrites
        // the earlier one.
        Map<String, Integer> scores = new HashMap<>();
        for (BenchmarkResult result : runState.getResults()) {
            scores.put(result.getResultType().getJavaConstantName(), result.getValue());
        }
        return scores;
    }

    /** Results of the five Work 3.0 workloads, each at its reference but the web frame rates (half). */
    private static BenchmarkRunState workV3Run(boolean withPhotoSave) {
        // withPhotoSave decides only whether PCMA_PHOTO_EDITING_SAVE is included; every other item
        // is the same in both variants.
        BenchmarkRunState runState = new BenchmarkRunState(Product.PCM_ANDROID, VERSION);
        add(runState, WorkloadType.PCMA_WEB_BROWSING_V3, WorkloadSetTypeEnum.PCMA_WEB_BROWSING_V3,
                "PCMA_WEB_FROSTYPIN_ITEM_SCROLL_FRAMERATE", 30, "PCMA_WEB_FROSTYPIN_OPEN_ITEM_FRAMERATE", 30,
                "PCMA_WEB_FROSTYPIN_ADD_ANIMATION_FRAMERATE", 30, "PCMA_WEB_FROSTYPIN_RENDER_ITEMS_TIME", 100,
                "PCMA_WEB_FROSTYPIN_OPEN_SEARCH_TIME", 100, "PCMA_WEB_FROSTYPIN_WRITE_SEARCH_TIME", 100,
                "PCMA_WEB_FROSTYPIN_ADD_ITEM_TIME", 100);
        add(runState, WorkloadType.PCMA_VIDEO_EDITING_V3, WorkloadSetTypeEnum.PCMA_VIDEO_EDITING_V3,
                "PCMA_VIDEO_EDITING_GL_30FPS", 30, "PCMA_VIDEO_EDITING_GL_60FPS", 60,
                "PCMA_VIDEO_EDITING_DECODING_30FPS", 30, "PCMA_VIDEO_EDITING_DECODING_60FPS", 60,
                "PCMA_VIDEO_EDITING_SAVING", 5000);
        add(runState, WorkloadType.PCMA_WRITING_V3, WorkloadSetTypeEnum.PCMA_WRITING_V3,
                "PCMA_WRITING_LOAD", 1000, "PCMA_WRITING_COPY_PASTE", 1000, "PCMA_WRITING_INSERT_PICTURES", 1000,
                "PCMA_WRITING_SAVE", 1000);
        if (withPhotoSave) {
            add(runState, WorkloadType.PCMA_PHOTO_EDITING_V3, WorkloadSetTypeEnum.PCMA_PHOTO_EDITING_V3,
                    "PCMA_PHOTO_EDITING_LOAD", 250, "PCMA_PHOTO_EDITING_SAVE", 500);
        } else {
            add(runState, WorkloadType.PCMA_PHOTO_EDITING_V3, WorkloadSetTypeEnum.PCMA_PHOTO_EDITING_V3,
                    "PCMA_PHOTO_EDITING_LOAD", 250);
        }
        add(runState, WorkloadType.PCMA_DATA_MANIPULATION_V3, WorkloadSetTypeEnum.PCMA_DATA_MANIPULATION_V3,
                "PCMA_DATA_MANIPULATION_LINE_CHART", 60, "PCMA_DATA_MANIPULATION_BAR_CHART", 60,
                "PCMA_DATA_MANIPULATION_PIE_CHART", 60, "PCMA_DATA_MANIPULATION_REALTIME_CHART", 60,
                "PCMA_DATA_MANIPULATION_MULTI_CHART", 60);
        return runState;
    }

    /**
     * Creates one set holding one workload with a single OK result at index 0; namesAndValues
     * alternates a result-type name with a Number, so an odd-length list fails at i + 1.
     */
    private static void add(BenchmarkRunState runState, WorkloadType type, WorkloadSetTypeEnum setType,
            Object... namesAndValues) {
        WorkloadSet set = new WorkloadSet(setType, runState);
        Workload workload = new Workload(type, set);
        WorkloadResult result = new WorkloadResult(0, Status.OK);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            result.addSecondaryResultItem(new TypedWorkloadResultItem(
                    TestDb.getResultTypeByJavaConstantName((String) namesAndValues[i]),
                    ((Number) namesAndValues[i + 1]).doubleValue()));
        }
        workload.addResult(result);
        set.addWorkload(workload);
        // The set is linked to the run state at construction but only becomes part of it here.
        runState.addSet(set);
    }
}
