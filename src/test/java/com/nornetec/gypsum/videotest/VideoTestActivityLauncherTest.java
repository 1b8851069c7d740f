package com.nornetec.gypsum.videotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.gypsum.webtest.WebTestActivityLauncherTest;
import com.nornetec.haka.webtest.WebTestWorkloadTest;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The video playback workload, as its launcher runs it, and the launcher's score of its result
 * (BaseBenchmarkRunActivity, which hands the result on, does not compile yet). The test is the
 * display and the decoder: it hands each TextureView a surface, gives each clip the length the
 * workload names for it and shows a frame every 33 ms while the player plays.
 */
@Config(application = Application.class)
@RunWith(AppTestRunner.class)
public class VideoTestActivityLauncherTest {

  @Before
  public void testDb() {
    TestDb.load(BenchmarkTestFamily.PCMA_WORK);
    TestDb.load(BenchmarkTestFamily.PCMA_WORK_V3);
  }

  @Test
  public void clipsGiveFrameRateLoadingAndSeekTimesAndTheScore() throws Exception {
    ActivityController<VideoPlaybackWorkload> controller = Robolectric.buildActivity(VideoPlaybackWorkload.class,
        // no workload set of this code holds video playback
        WebTestWorkloadTest.workloadIntent(WorkloadType.PCMA_VIDEO_PLAYBACK, VideoPlaybackWorkload.class,
            new ConcreteSetting(SettingType.SET_NAME, WorkloadSetTypeEnum.UNKNOWN.getName())));
    VideoPlaybackWorkload activity = controller.get();
    ShadowMediaPlayer.setMediaInfoProvider(
        (DataSource source) -> new ShadowMediaPlayer.MediaInfo(activity.mDurationMillis[activity.mVideoPlaying], 30));
    controller.setup();

    TextureView shown = null;
    SurfaceTexture surface = new SurfaceTexture(0);
    long deadline = System.currentTimeMillis() + 150_000;
    while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
      TextureView view = activity.findViewById(0x00000010);
      if (view != null && view != shown) {
        shown = view;
        activity.onSurfaceTextureAvailable(surface, 1080, 1920);
      } else if (activity.mMediaPlayer != null && activity.mMediaPlayer.isPlaying()) {
        activity.onSurfaceTextureUpdated(surface);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
      Thread.sleep(33);
    }
    assertTrue(activity.isFinishing());

    WorkloadResult result = WebTestWorkloadTest.result(activity);
    assertEquals(Status.OK, result.getStatus());
    Map<String, Double> values = new HashMap<>();
    for (WorkloadResultItem item : result.getSecondaryResultItems()) {
      values.put(item.getName(), item.getDoubleValue());
    }
    assertTrue(values.toString(), values.get("PCMA_VIDEO_PLAYBACK_FRAMERATE") > 10);
    assertTrue(values.toString(), values.get("PCMA_VIDEO_PLAYBACK_LOADING_TIME") > 0);
    assertTrue(values.toString(), values.get("PCMA_VIDEO_PLAYBACK_SEEK_TIME") > 0);
    Map<String, Integer> scores = WebTestActivityLauncherTest.launcherScores(WorkloadType.PCMA_VIDEO_PLAYBACK, result,
        "/productdb/pcma/1.2/videotest.fmscore");
    System.out.println("video launcher scores: " + scores);
    assertTrue(scores.toString(), scores.get("PCMA_VIDEO_PLAYBACK_SCORE") > 0);
  }
}
