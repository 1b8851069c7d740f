package com.nornetec.pcma.videoediting.app.mediaeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.haka.webtest.WebTestWorkloadTest;
import com.nornetec.arielle.util.XmlUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The video editing workload started as the run activity starts it: its settings XML names the
 * work DLC folder the clips are read from. Robolectric's MediaPlayer plays each clip that exists
 * there for 2 s; the GL thread never gets a window surface here, so the test hands the view the
 * decoder Surface its renderer makes on the GL thread.
 */
@Config(application = android.app.Application.class)
@RunWith(AppTestRunner.class)
public class VideoEditingSurfaceWorkloadTest {

  private final Context context = RuntimeEnvironment.getApplication();
  /** Time from the first clip's start to the encoding pass. */
  private long playingMs;

  @Test
  public void playsEveryClipThenSetsUpTheEncodingPassAndReturnsResultXml() throws Exception {
    VideoEditingSurfaceWorkload activity = runWithClips(allClips());

    // each clip played to its end (2 s each) and scored, in the order the workload plays them
    assertTrue(playingMs >= 16000);
    assertEquals(clipResultNames(), names(activity.secResults.build()));
    // the encoding pass opened the clip's track and configured the encoder; Robolectric's MediaCodec makes no
    // input Surface for InputSurface's EGL window, so the pass ends in the error result the fragment reports
    String xml = resultXml(activity);
    assertTrue(xml, xml.contains("status=\"ERROR\""));
    assertTrue(xml, xml.contains("<error_message>surface is null</error_message>"));
  }

  @Test
  public void clipThatFailsToOpenEndsAtOnceAndTheRunGoesOn() throws Exception {
    Set<String> clips = allClips();
    clips.remove("mountain_1920x1080_30fps_vbr.avi");
    VideoEditingSurfaceWorkload activity = runWithClips(clips);

    // the failed clip ends through the player's error (not its 13 s timeout), scored 0, and the next plays
    assertTrue(playingMs < 16000);
    assertEquals(clipResultNames(), names(activity.secResults.build()));
    assertTrue(resultXml(activity).contains("<error_message>surface is null</error_message>"));
  }

  private static List<String> clipResultNames() {
    List<String> names = new ArrayList<>();
    for (String[] clips : new String[][] {VideoEditingSurfaceWorkload.VIDEO_SAMPLES_30FPS, VideoEditingSurfaceWorkload.VIDEO_SAMPLES_60FPS}) {
      for (String clip : clips) {
        names.add(clip + "AvgGLFps");
        names.add(clip + "AvgDecFps");
      }
    }
    return names;
  }

  private static List<String> names(List<WorkloadResultItem> items) {
    List<String> names = new ArrayList<>();
    for (WorkloadResultItem item : items) {
      names.add(item.getName());
    }
    return names;
  }

  private static String resultXml(VideoEditingSurfaceWorkload activity) throws Exception {
    byte[] packed = shadowOf(activity).getResultIntent().getByteArrayExtra("com.nornetec.android.WorkloadResultXml");
    assertNotNull(packed);
    return new String(XmlUtil.unpack(packed), "UTF-8");
  }

  private static Set<String> allClips() {
    Set<String> clips = new HashSet<>();
    for (String clip : VideoEditingSurfaceWorkload.VIDEO_SAMPLES_30FPS) {
      clips.add(clip);
    }
    for (String clip : VideoEditingSurfaceWorkload.VIDEO_SAMPLES_60FPS) {
      clips.add(clip);
    }
    return clips;
  }

  /** Installs the given clips (from the app's assets) as the work DLC and runs the workload to its end. */
  private VideoEditingSurfaceWorkload runWithClips(Set<String> clips) throws Exception {
    File root = Files.createTempDirectory("dlc").toFile();
    File dlc = new File(root, "pcma-work-data");
    dlc.mkdirs();
    Set<DataSource> playable = new HashSet<>();
    for (String clip : clips) {
      File f = new File(dlc, clip);
      try (InputStream in = context.getAssets().open(clip)) {
        Files.copy(in, f.toPath());
      }
      // the Uri the workload plays, as BaseWorkloadActivity.getAssetFilePath joins it
      playable.add(DataSource.toDataSource(context, Uri.parse(root.toURI() + "/pcma-work-data/" + clip)));
    }
    // the host's extractor and codecs: the clip's H.264 track, and codecs that pass data through
    DataSource.setFileDescriptorTransform((fd, offset) -> "clip@" + offset);
    MediaFormat track = MediaFormat.createVideoFormat("video/avc", 1280, 720);
    track.setLong(MediaFormat.KEY_DURATION, 2000000L);
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip@0"), track, new byte[4096]);
    ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    ShadowMediaPlayer.setMediaInfoProvider(ds -> playable.contains(ds) ? new ShadowMediaPlayer.MediaInfo(2000, 0) : null);

    // the DLC settings as BenchmarkRunStateBuilder sets them for a run (AbstractMainActivity.getWorkloadDataDirectory)
    Intent intent = WebTestWorkloadTest.workloadIntent(WorkloadType.PCMA_VIDEO_EDITING_V3, VideoEditingSurfaceWorkload.class,
        new ConcreteSetting(SettingType.WORKLOAD_RESOURCE_ROOT, root.toURI().toString()),
        new ConcreteSetting(SettingType.DLC_NAME, "pcma-work-data"));
    ActivityController<VideoEditingSurfaceWorkload> controller =
        Robolectric.buildActivity(VideoEditingSurfaceWorkload.class, intent).setup();
    VideoEditingSurfaceWorkload activity = controller.get();
    VideoSurfaceView view = activity.findViewById(com.nornetec.pcma.videoediting.app.R.id.video_surface_view);
    view.onSurfaceCreated(new android.view.Surface(new android.graphics.SurfaceTexture(1)));

    // the workload starts playing 1 s (real time) after it has the surface
    long end = System.currentTimeMillis() + 60000;
    TextView clip = activity.findViewById(com.nornetec.pcma.videoediting.app.R.id.tvVideo);
    while (clip.getText().length() == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(5);
      ShadowLooper.idleMainLooper();
    }
    long start = SystemClock.uptimeMillis();
    View encoding = activity.findViewById(com.nornetec.pcma.videoediting.app.R.id.flEncodingFragment);
    while (!activity.isFinishing() && System.currentTimeMillis() < end) {
      if (encoding.getVisibility() != View.VISIBLE) {
        playingMs = SystemClock.uptimeMillis() - start;
      }
      Thread.sleep(5);
      ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    assertTrue("workload did not finish", activity.isFinishing());
    return activity;
  }
}
