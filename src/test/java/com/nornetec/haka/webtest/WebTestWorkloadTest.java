/*
 * Builds workload intents and reads workload results for the workload tests in this and the other
 * files, then tests the web browsing workload with these helpers. start() launches the workload
 * and checks that it loads the bundled page. The tests then call the page's JavaScript bridge
 * directly, in the order the page script would: a started and a finished report per step, then
 * testFinished. They read the result back from the activity's result intent. A complete set of
 * steps yields typed results, while a partial set makes the workload end with no result at all.
 */
package com.nornetec.haka.webtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.testdbloaders.PcmaResultTypes;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.workload.BenchmarkUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * Unlike the text editing test, no native graphics mode is set; this workload only loads a page
 * and takes bridge calls.
 */
@Config(application = Application.class)
@RunWith(AppTestRunner.class)
public class WebTestWorkloadTest {

  /** The workload intent as BaseBenchmarkRunActivity.stateStartWorkload builds it. */
  public static Intent workloadIntent(WorkloadType type, Class<?> activity, ConcreteSetting... settings) {
    // The workload has only a type, given a null second argument, and the settings set one by one
    // below.
    Workload workload = new Workload(type, null);
    // The set name and the workload name both take the type's name.
    workload.setSetting(new ConcreteSetting(SettingType.SET_NAME, type.getName()));
    workload.setSetting(new ConcreteSetting(SettingType.WORKLOAD_NAME, type.getName()));
    // The reported progress range runs from 0 to 20.
    workload.setSetting(new ConcreteSetting(SettingType.WORKLOAD_PROGRESS_START, 0));
    workload.setSetting(new ConcreteSetting(SettingType.WORKLOAD_PROGRESS_END, 20));
    // Monitoring data goes to the app's private files directory.
    workload.setSetting(new ConcreteSetting(SettingType.MONITORING_DATA_FOLDER,
        RuntimeEnvironment.getApplication().getFilesDir().getPath()));
    // Caller settings are applied after the defaults, as in the text editing test's resource root
    // and DLC name.
    for (ConcreteSetting setting : settings) {
      workload.setSetting(setting);
    }
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
    // The whole workload is stored in the intent, so the activity reads its settings from its
    // starting intent.
    BenchmarkUtil.storeWorkloadToIntent(workload, intent);
    return intent;
  }

  /** The result XML the workload sends back, as BenchmarkUtil.getWorkloadResult reads it. */
  public static WorkloadResult result(Activity activity) {
    // Checking the result code first makes a cancelled workload fail here instead of at a null
    // intent below.
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // The result travels as a packed byte array under this extra key.
    byte[] xml = shadowOf(activity).getResultIntent().getByteArrayExtra("com.nornetec.android.WorkloadResultXml");
    // The bytes are unpacked, decoded as UTF-8 and deserialized into the result model.
    return BenchmarkRunUtil.SERIALIZER.deserializeWorkloadResult(new String(XmlUtil.unpack(xml), StandardCharsets.UTF_8));
  }

  private static WebTestWorkload start() {
    WebTestWorkload activity = Robolectric.buildActivity(WebTestWorkload.class,
        workloadIntent(WorkloadType.PCMA_WEB_BROWSING_V3, WebTestWorkload.class)).setup().get();
    // Idling runs the posted work that loads the page into the WebView.
    shadowOf(Looper.getMainLooper()).idle();
    // The shadow records the last URL loaded, which must be the bundled asset index page.
    assertEquals("file:///android_asset/www_jp/index.html", shadowOf(activity.webView).getLastLoadedUrl());
    return activity;
  }

  /** The page's steps, each reported through the bridge as the page's script does. */
  private static final String[][] PAGE_STEPS = {
      {"PcmaWebFrostypinRenderItemsTime", "ms", "38.5"},
      {"PcmaWebFrostypinItemScrollFramerate", "fps", "57.2"},
      {"PcmaWebFrostypinOpenItemFramerate", "fps", "55.0"},
      {"PcmaWebFrostypinOpenSearchTime", "ms", "12.0"},
      {"PcmaWebFrostypinWriteSearchTime", "ms", "21.5"},
      {"PcmaWebFrostypinAddAnimationFramerate", "fps", "49.9"},
      {"PcmaWebFrostypinAddItemTime", "ms", "17.25"}};

  @Test
  public void pageResultsBecomeTypedResults() {
    WebTestWorkload activity = start();
    for (String[] step : PAGE_STEPS) {
      // Each step is first reported as started with value 0 and no unit, then as finished with its
      // value and unit.
      activity.webInterface.addTestInformation(step[0], "started", 0, "");
      // The value is parsed from the table, so for example the last row reports 17.25 with unit
      // "ms".
      activity.webInterface.addTestInformation(step[0], "finished", Double.parseDouble(step[2]), step[1]);
    }
    // Signals the end of the page's run; finishing the activity is posted to the main looper,
    // hence the idle that follows.
    activity.webInterface.testFinished();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(activity.isFinishing());
    WorkloadResult result = result(activity);
    assertEquals(Status.OK, result.getStatus());
    Map<String, Double> values = new HashMap<>();
    for (WorkloadResultItem item : result.getSecondaryResultItems()) {
      values.put(item.getName(), item.getDoubleValue());
    }
    // The page name "PcmaWebFrostypinAddItemTime" comes out under the result type's constant name,
    // keeping 17.25 exactly after the XML round trip.
    assertEquals(17.25, values.get(PcmaResultTypes.PCMA_WEB_FROSTYPIN_ADD_ITEM_TIME.getJavaConstantName()), 0);
    assertEquals(57.2, values.get(PcmaResultTypes.PCMA_WEB_FROSTYPIN_ITEM_SCROLL_FRAMERATE.getJavaConstantName()), 0);
    // The WebView setup time is measured by the workload itself, so only a non-negative value is
    // required.
    assertTrue(values.get("DbgPcmaWebViewInitializationTime") >= 0);
  }

  @Test
  public void pageEndingWithoutAllResultsGivesNoResult() {
    WebTestWorkload activity = start();
    // Only one of the seven steps is reported, and without a started report.
    activity.webInterface.addTestInformation("PcmaWebFrostypinRenderItemsTime", "finished", 38.5, "ms");
    activity.webInterface.testFinished();
    shadowOf(Looper.getMainLooper()).idle();

    // no result XML comes back: the run reads that as a workload error (BenchmarkUtil.getWorkloadResult)
    assertTrue(activity.isFinishing());
    // The activity finishes but sets no result, so the code stays RESULT_CANCELED and no result
    // intent exists.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertNull(shadowOf(activity).getResultIntent());
  }
}
