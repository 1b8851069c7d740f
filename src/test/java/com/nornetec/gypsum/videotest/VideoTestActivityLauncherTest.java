/*
 * Runs the video launcher through LauncherRun with four clips and plays the display for the
 * workload. The loop hands a surface to each new TextureView and reports frame updates while the
 * shadow player plays, advancing the main looper in 33 ms steps. The second test builds the
 * workload directly with a speed-run setting and checks that it ends at once with an OK result.
 */
package com.nornetec.gypsum.videotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.gypsum.LauncherRun;
import com.nornetec.haka.webtest.WebTestWorkloadTest;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The video launcher, started by its intent, runs the video playback workload and scores its
 * result. The test is the display and the decoder: it hands each TextureView a surface, gives each
 * clip the length the workload names for it and shows a frame every 33 ms while the player plays.
 */
@RunWith(AppTestRunner.class)
public class VideoTestActivityLauncherTest {

  @Test
  public void clipsGiveFrameRateLoadingAndSeekTimesAndTheScore() throws Exception {
    LauncherRun run = LauncherRun.start(VideoTestActivityLauncher.class, WorkloadSetTypeEnum.PCMA_VIDEO_PLAYBACK,
        "polarbear_walking1.mp4", "polarbear_sniffing.mp4", "polarbear_rolling.mp4", "polarbear_all.mp4");
    ActivityController<VideoPlaybackWorkload> controller = run.workload(VideoPlaybackWorkload.class);
    VideoPlaybackWorkload activity = controller.get();
    // The provider is asked for each data source the player opens and reads the current clip index
    // at that moment, so it is set before setup. The second MediaInfo argument is the player's 30
    // ms preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(
        (DataSource source) -> new ShadowMediaPlayer.MediaInfo(activity.mDurationMillis[activity.mVideoPlaying], 30));
    controller.setup();

    TextureView shown = null;
    // A single surface stands in for every view's texture.
    SurfaceTexture surface = new SurfaceTexture(0);
    long deadline = System.currentTimeMillis() + 150_000;
    while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
      TextureView view = activity.findViewById(0x00000010);
      // A view not seen before gets its surface once; on later passes the same view only gets
      // frame updates.
      if (view != null && view != shown) {
        shown = view;
        activity.onSurfaceTextureAvailable(surface, 1080, 1920);
      } else if (activity.mMediaPlayer != null && activity.mMediaPlayer.isPlaying()) {
        // One frame per pass while the player plays; with 33 ms of looper time per pass that is
        // about 30 frames a second.
        activity.onSurfaceTextureUpdated(surface);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
      // Real time passes alongside the looper step, so work on other threads is not starved; the
      // whole loop is bounded by the 150 s wall-clock deadline.
      Thread.sleep(33);
    }
    assertTrue(activity.isFinishing());

    BenchmarkRunState runState = run.finish(activity);
    Map<String, Double> values = LauncherRun.values(runState);
    // The bound of 10 leaves room below the roughly 30 frames a second the loop feeds.
    assertTrue(values.toString(), values.get("PCMA_VIDEO_PLAYBACK_FRAMERATE") > 10);
    assertTrue(values.toString(), values.get("PCMA_VIDEO_PLAYBACK_LOADING_TIME") > 0);
    assertTrue(values.toString(), values.get("PCMA_VIDEO_PLAYBACK_SEEK_TIME") > 0);
    Map<String, Integer> scores = LauncherRun.scores(runState);
    System.out.println("video launcher scores: " + scores);
    assertTrue(scores.toString(), scores.get("PCMA_VIDEO_PLAYBACK_SCORE") > 0);
  }

  @Test
  public void aSpeedRunFinishesAtOnce() {
    VideoPlaybackWorkload activity = Robolectric.buildActivity(VideoPlaybackWorkload.class,
        WebTestWorkloadTest.workloadIntent(WorkloadType.PCMA_VIDEO_PLAYBACK, VideoPlaybackWorkload.class,
            new ConcreteSetting(SettingType.SPEED_RUN, true))).setup().get();

    // Setup alone finishes a speed run: no surface or looper idling is needed.
    assertTrue(activity.isFinishing());
    assertEquals(Status.OK, WebTestWorkloadTest.result(activity).getStatus());
  }
}
