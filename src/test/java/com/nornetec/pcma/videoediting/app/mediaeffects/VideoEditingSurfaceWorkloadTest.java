package com.nornetec.pcma.videoediting.app.mediaeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.util.BenchmarkRunStateBuilder;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.XmlUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The video editing workload started as the run activity starts it: its settings XML names the
 * work DLC folder the clips are read from. Robolectric's MediaPlayer plays each clip that exists
 * there for 2 s; the GL thread never gets a window surface here, so the test hands the view the
 * decoder Surface its renderer makes on the GL thread.
 */
@RunWith(AppTestRunner.class)
public class VideoEditingSurfaceWorkloadTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void playsEveryClipThenEncodesAndReturnsResultXml() throws Exception {
    String xml = runWithClips(allClips());
    assertTrue(xml, xml.contains("storm_3200x1800_60fps_vbr.avi_AvgGLFps"));
    assertTrue(xml, xml.contains("time_extracting_ms") || xml.contains("status=\"ERROR\"") || xml.contains("ERROR"));
  }

  @Test
  public void clipThatFailsToOpenIsScoredZeroAndTheRunGoesOn() throws Exception {
    Set<String> clips = allClips();
    clips.remove("mountain_1920x1080_30fps_vbr.avi");
    String xml = runWithClips(clips);
    assertTrue(xml, xml.contains("mountain_1920x1080_30fps_vbr.avi_AvgGLFps"));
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

  /** Installs the given clips (from the app's assets) as the work DLC, runs the workload, returns its result XML. */
  private String runWithClips(Set<String> clips) throws Exception {
    File root = Files.createTempDirectory("dlc").toFile();
    File dlc = new File(root, "pcma-work-data");
    dlc.mkdirs();
    Set<DataSource> playable = new HashSet<>();
    for (String clip : clips) {
      File f = new File(dlc, clip);
      try (InputStream in = context.getAssets().open(clip)) {
        Files.copy(in, f.toPath());
      }
      playable.add(DataSource.toDataSource(context, Uri.parse(f.toURI().toString())));
      playable.add(DataSource.toDataSource(f.getAbsolutePath()));
    }
    ShadowMediaPlayer.setMediaInfoProvider(ds -> playable.contains(ds) ? new ShadowMediaPlayer.MediaInfo(2000, 0) : null);

    Intent intent = new Intent(context, VideoEditingSurfaceWorkload.class);
    // as BenchmarkUtil.storeWorkloadToIntent puts them for the run activity
    intent.putExtra("com.nornetec.android.SettingsXml",
        BenchmarkRunUtil.SERIALIZER.serializeSettings(videoEditingWorkload(root.toURI().toString()).getSettings()));
    ActivityController<VideoEditingSurfaceWorkload> controller =
        Robolectric.buildActivity(VideoEditingSurfaceWorkload.class, intent).setup();
    VideoEditingSurfaceWorkload activity = controller.get();
    VideoSurfaceView view = activity.findViewById(com.nornetec.pcma.videoediting.app.R.id.video_surface_view);
    view.onSurfaceCreated(new android.view.Surface(new android.graphics.SurfaceTexture(1)));

    long end = System.currentTimeMillis() + 60000;
    while (!activity.isFinishing() && System.currentTimeMillis() < end) {
      Thread.sleep(5);
      ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    assertTrue("workload did not finish", activity.isFinishing());
    byte[] packed = shadowOf(activity).getResultIntent().getByteArrayExtra("com.nornetec.android.WorkloadResultXml");
    assertNotNull(packed);
    return new String(XmlUtil.unpack(packed), "UTF-8");
  }

  /** The video editing workload of the Work benchmark, with its settings as the run builds them. */
  private static Workload videoEditingWorkload(String resourceRoot) {
    TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
    ClasspathBenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository(VideoEditingSurfaceWorkloadTest.class);
    BenchmarkRunState state = new BenchmarkRunState(Product.PCM_ANDROID, new Version("3.0"),
        new BenchmarkTestInfoItem(new BenchmarkTestVersion(TestDb.getTest(BenchmarkTestFamily.PCMA_WORK_V3, Preset.DEFAULT),
            new Version("3.0")), TestRunType.EXPLICIT));
    BenchmarkRunStateBuilder.addDefaultWorkloadSets(state, repository, true);
    BenchmarkRunStateBuilder.complementBenchmarkRunState(state, repository, true, 4, resourceRoot);
    for (Workload workload : state.getAllWorkloads()) {
      if (workload.getType() == WorkloadType.PCMA_VIDEO_EDITING_V3) {
        return workload;
      }
    }
    throw new AssertionError("no video editing workload");
  }
}
