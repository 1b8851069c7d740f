package com.nornetec.pcma.tensorflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.haka.webtest.WebTestWorkloadTest;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The barcode stage of the computer vision workload, started by its intent: ZXing reads the
 * barcodes made for the purpose and the scanner time goes into the workload result. TensorFlow
 * and Tesseract have no native libraries for this host, so their stages are not started here.
 */
@Config(application = Application.class)
@RunWith(AppTestRunner.class)
public class ComputerVisionWorkloadTest {

	@Test
	public void aDlcWithoutOcrDataFailsTheWorkload() throws Exception {
		File dlc = Files.createTempDirectory("computervision").toFile();
		ComputerVisionWorkload workload = Robolectric.buildActivity(ComputerVisionWorkload.class,
				WebTestWorkloadTest.workloadIntent(WorkloadType.UNKNOWN, ComputerVisionWorkload.class,
						new ConcreteSetting(SettingType.WORKLOAD_RESOURCE_ROOT, dlc.getParentFile().toURI().toString()),
						new ConcreteSetting(SettingType.DLC_NAME, dlc.getName()))).create().get();

		workload.initOCRTest();
		long deadline = System.currentTimeMillis() + 10000;
		while (!workload.isFinishing() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}

		WorkloadResult result = WebTestWorkloadTest.result(workload);
		assertEquals(Status.ERROR, result.getStatus());
		assertTrue(result.getErrorMessage(), result.getErrorMessage().contains("Directory missing"));
	}

	@Test
	public void barcodeStageReadsEachBarcodeAndTimesIt() throws Exception {
		ComputerVisionWorkload workload = Robolectric.buildActivity(ComputerVisionWorkload.class,
				WebTestWorkloadTest.workloadIntent(WorkloadType.UNKNOWN, ComputerVisionWorkload.class)).create().get();
		TextView text = workload.findViewById(R.id.tvResult);

		workload.startNextBarcodeWorlkload(workload.barcodeFileNames[0]);
		String firstText = null;
		long deadline = System.currentTimeMillis() + 30000;
		// The stages hand over between the main looper (animations, results) and the workload's
		// own threads; play the screen's clock until both barcodes are done.
		while (workload.barcodeFileNameIndex < workload.barcodeFileNames.length && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (firstText == null && workload.barcodeFileNameIndex == 0 && text.getText().length() > 0) {
				firstText = text.getText().toString();
			}
			Thread.sleep(20);
		}
		assertEquals(2, workload.barcodeFileNameIndex);
		assertEquals("computer vision test", firstText);

		WorkloadResult result = workload.buildWorkloadResult();
		double scanner = -1;
		double tensorflow = -1;
		for (WorkloadResultItem item : result.getSecondaryResultItems()) {
			if (item.getName().equals("PCMA_COMPUTER_VISION_SCANNER")) {
				scanner = item.getDoubleValue();
			} else if (item.getName().equals("PCMA_COMPUTER_VISION_TENSORFLOW")) {
				tensorflow = item.getDoubleValue();
			}
		}
		assertTrue("scanner time " + scanner, scanner > 0);
		assertEquals(0.0, tensorflow, 0.0);
	}
}
