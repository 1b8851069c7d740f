/*
 * Base activity for workloads whose rendering and audio run in native code behind a
 * NativeWrapperInterface; subclasses supply the view and the wrapper, and this class drives their
 * lifecycle. onCreate builds the wrapper around a MediaPlayerWrapper, locks landscape orientation
 * and installs the view with keep-screen-on and show-when-locked window flags. onPause, onStop and
 * onUserLeaveHint pause audio, tear down the renderer and ask native code to exit, and onDestroy
 * restores orientation and ends the process. Each logFps call counts one frame and may emit a
 * begin-work event or an FPS sample; buildWorkloadResult turns the native result XML into result
 * items, falling back to the native average FPS on any failure.
 */
package com.nornetec.booga.workload;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.FpsData;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.booga.workload.view.BaseWorkloadView;
import com.nornetec.booga.workload.view.renderer.InvalidatableRenderer;
import com.google.common.collect.ImmutableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides common functionality for Workload Activities that call an Application with native C++ audio and rendering code using
 * Java's Native Interface as a wrapper.
 */

public abstract class BaseNativeWorkloadActivity extends BaseWorkloadActivity {

	private final static Logger logger = LoggerFactory.getLogger(BaseNativeWorkloadActivity.class);
	/**
	 * One mapper serializes every FPS sample; ObjectMapper is safe to share for serialization once
	 * configured.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	private static final String MANUFACTURER_AMAZON = "Amazon";
	/**
	 * Compared exactly and case-sensitively against Build.MODEL.
	 */
	private static final ImmutableList<String> MODELS_KINDLE = ImmutableList
			.of("KFTT", "KFJWI", "KFJWA");

	/**
	 * Handed to the native wrapper in onCreate; onPause pauses its player if playing.
	 */
	private final MediaPlayerWrapper audioPlayer = new MediaPlayerWrapper();

	private NativeWrapperInterface nativeWrapper = null;
	protected BaseWorkloadView glView = null;

	/**
	 * Requested orientation before lockOrientation changes it, restored in onDestroy.
	 */
	private int oldOrientation;

	/**
	 * From the FPS_LOG_INTERVAL setting; when positive it overrides fpsLogInterval and samples are
	 * flagged bdp=true, while 0 falls back to the default interval.
	 */
	private int bdpFpsLogInterval = 0;
	private int fpsLogInterval = 10;
	/**
	 * Number of logFps calls since the last sendBeginWorkloadWorkEvent reset.
	 */
	private int frameCount = 0;

	/**
	 * Gets GLSurfaceView class instance used in this activity.
	 */
	protected abstract BaseWorkloadView getWorkloadView(BaseNativeWorkloadActivity activity);

	/**
	 * Gets native wrapper that should be used with rendering engine
	 */
	protected abstract NativeWrapperInterface getNativeWrapper(MediaPlayerWrapper audioPlayer);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.debug("onCreate");
		super.onCreate(savedInstanceState);

		bdpFpsLogInterval = getIntegerSetting(SettingType.FPS_LOG_INTERVAL);
		nativeWrapper = getNativeWrapper(audioPlayer);
		// Saved before lockOrientation overwrites it.
		oldOrientation = getRequestedOrientation();

		lockOrientation();

		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		glView = getWorkloadView(this);
		setContentView(glView);
		glView.setKeepScreenOn(true);

		// The mask equals the flags, so all four are set: keep the screen on, turn it on, and show
		// over and dismiss the lock screen.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		logger.debug("onPause");
		super.onPause();

		if (audioPlayer.getAudioPlayer() != null && audioPlayer.getAudioPlayer().isPlaying()) {
			audioPlayer.getAudioPlayer().pause();
		}
		// Native code is asked to exit only when the activity is really finishing, not on a plain
		// pause.
		if (isFinishing()) {
			nativeWrapper.requestExit();
		}

		// Pauses the GL rendering thread after audio is paused.
		glView.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		logger.debug("onResume, renderer: {}", glView.getRenderer().toString());
		// The view is made visible and raised before super.onResume and the GL thread resume.
		glView.setVisibility(View.VISIBLE);
		glView.bringToFront();
		glView.setKeepScreenOn(true);

		super.onResume();
		glView.onResume();
	}

	@Override
	protected void onStop() {
		logger.debug("onStop");
		glView.setKeepScreenOn(false);
		// queueEvent runs the teardown on the GL thread, which owns the renderer's GL context.
		glView.queueEvent(new Runnable() {
			@Override
			public void run() {
				glView.getRenderer().tearDown();
			}
		});
		// Called on the UI thread after queuing the teardown and before super.onStop.
		glView.getRenderer().waitForTearDown();
		super.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		logger.debug("onUserLeaveHint");
		super.onUserLeaveHint();
		// Leaving via the home button requests native exit even when the activity is not
		// finishing.
		nativeWrapper.requestExit();
	}

	@Override
	protected void onDestroy() {
		setRequestedOrientation(oldOrientation);
		logger.debug("onDestroy");
		super.onDestroy();
		// Ends the whole process after destruction, so no state survives into a later launch.
		System.exit(0);
	}

	/**
	 * @return The native wrapper
	 */
	public NativeWrapperInterface getNativeWrapper() {
		return nativeWrapper;
	}

	@SuppressWarnings("deprecation")
	private void lockOrientation() {
		logger.info("lockOrientation");

		// The deprecated getOrientation returns the rotation constant, ROTATION_0 to ROTATION_270.
		final int rotation = getWindowManager().getDefaultDisplay().getOrientation();

		// the listed Kindle models get the opposite landscape orientation from other devices
		if (MANUFACTURER_AMAZON.equals(Build.MANUFACTURER) && MODELS_KINDLE.contains(Build.MODEL)) {
			switch (rotation) {
				case Surface.ROTATION_0: //fallthrough
				case Surface.ROTATION_90:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				default:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
			}
		} else {
			// ROTATION_0 and ROTATION_90 lock to landscape; ROTATION_180 and ROTATION_270 to
			// reverse landscape.
			switch (rotation) {
				case Surface.ROTATION_0: //fallthrough
				case Surface.ROTATION_90:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				default:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
			}
		}
	}

	public void logFps() {

		FpsData fpsData = null;

		// Counting starts at 0, so the begin event fires on the second call after a reset; the
		// first call only increments.
		if (frameCount == 1) {
			logger.info("sending event BEGIN_WORKLOAD_WORK");
			onEvent(BenchmarkEventType.BEGIN_WORKLOAD_WORK);
		}

		if (frameCount > 0) {

			// With a setting of 30, samples go out at frames 30, 60 and so on; with 0 and the
			// default 10, at frames 10, 20 and so on.
			if (bdpFpsLogInterval > 0) {

				if (frameCount % bdpFpsLogInterval == 0) {
					fpsData = getFpsData(true, nativeWrapper.getPlayerTime(), nativeWrapper.getCurrentFps());
				}
			} else if (fpsLogInterval > 0) {
				if (frameCount % fpsLogInterval == 0) {
					fpsData = getFpsData(false, nativeWrapper.getPlayerTime(), nativeWrapper.getCurrentFps());
				}
			}
		}

		// With the setting at 0 an extra sample is also sent at frame 1, right after the begin
		// event.
		if (bdpFpsLogInterval == 0 && frameCount == 1) {
			fpsData = getFpsData(false, nativeWrapper.getPlayerTime(), nativeWrapper.getCurrentFps());
		}

		if (fpsData != null) {
			String json = null;
			try {
				json = mapper.writeValueAsString(fpsData);
			} catch (JsonProcessingException e) {
				logger.error("JSON creation error: {}", e.getMessage());
			}
			logger.debug("logging fps: {}", fpsData.getFps());
			workloadEventService.receiveFpsEvent(json);
		}

		// Incremented last, so the checks above see the count of earlier calls.
		frameCount++;
	}

	private FpsData getFpsData(boolean bdp, float time, float fps) {
		logger.trace("getFpsData");
		return new FpsData(bdp, time, roundToOneDecimal(fps));
	}

	private float roundToOneDecimal(float x) {
		// Example: 59.86 becomes 598.6, rounds to 599, and divides back to 59.9.
		return (float) (Math.round(x * 10.0) / 10.0);
	}

	@Override
	public void startRunningWorkload() {
		logger.info("startRunningWorkload");

		// Resuming the GL view starts rendering and so the workload.
		glView.onResume();
	}

	@Override
	public void sendBeginWorkloadWorkEvent() {
		// After this reset the begin event and the sample intervals start over from the next
		// logFps calls.
		frameCount = 0;
	}

	@Override
	public WorkloadResult buildWorkloadResult() {
		// A native error message is only logged; the result is still built with status OK.
		final String error_msg = getNativeWrapper().getErrorMessage();
		if (error_msg != null) {
			logger.warn("workloadresult with error: " + error_msg);
		}

		WorkloadResult workloadResult = new WorkloadResult(1, Status.OK);

		logger.warn("building workload result");

		try {
			String resultXml = getNativeWrapper().getResult();

			logger.info("trying to parse getNativeWrapper().getResult(): " + resultXml);

			parseWorkloadXml(resultXml, workloadResult);

			logger.info("resultxml from workload parsed successfully");

		} catch (Throwable ex) {
			logger.error("FAILED: getNativeWrapper().getResult(): ", ex);

			float fps = getNativeWrapper().getAverageFps();
			logger.warn("Reverting to getNativeWrapper().getAverageFps() " + fps);

			logger.info("Creating workload result with fps: {}", fps);
			// The fallback result type is named by the FPS_RESULT_TYPE setting's string value.
			ResultType resultType = TestDb.getResultTypeByJavaConstantName(getSettingByType(SettingType.FPS_RESULT_TYPE)
					.getStringValue());
			workloadResult.setPrimaryResultItem(new TypedWorkloadResultItem(resultType, fps));
		}

		return workloadResult;
	}

	private void parseWorkloadXml(String xmlString, WorkloadResult workloadResult) {

		Document xmlDocument = XmlUtil.stringToDocument(xmlString);
		NodeList primaryResultNodes = xmlDocument.getElementsByTagName("primary_result");
		NodeList secondResultNodes;
		// The primary item is set only when exactly one primary_result element exists; zero or
		// several leave it unset.
		if (primaryResultNodes != null && primaryResultNodes.getLength() == 1) {
			for (int i = 0; i < primaryResultNodes.getLength(); i++) {
				Node primaryResultNode = primaryResultNodes.item(i);
				double fps = 0;
				// A non-numeric value throws NumberFormatException, which buildWorkloadResult
				// catches.
				fps = Double.parseDouble(primaryResultNode.getTextContent());
				// A missing result_type attribute makes getNamedItem return null, and the
				// resulting exception also reaches the caller's fallback.
				String resultTypeShortName = primaryResultNode.getAttributes().getNamedItem("result_type")
						.getTextContent();

				// Workload xml result type does not have the proper result type name, so adjust the preset suffix.
				if (resultTypeShortName.endsWith(Preset.PERFORMANCE.getShortName()))
					resultTypeShortName = resultTypeShortName
							.substring(0, resultTypeShortName.length() - 1);
				else if (resultTypeShortName.endsWith(Preset.CUSTOM.getShortName()))
					resultTypeShortName = resultTypeShortName + "ustom";

				// The adjusted name drops the last character of a performance suffix or gains
				// "ustom" after a custom suffix before lookup.
				ResultType resultType = TestDb.getResultTypeByCamelCaseName(resultTypeShortName);
				workloadResult.setPrimaryResultItem(new TypedWorkloadResultItem(resultType, fps));
				logger.info("set primaryresult with fps {}", fps);
			}
		}
		// Searched across the whole document; every match is added as a secondary item in document
		// order.
		secondResultNodes = xmlDocument.getElementsByTagName("secondary_result");
		if (secondResultNodes != null) {
			if (secondResultNodes.getLength() > 0) {
				for (int i = 0; i < secondResultNodes.getLength(); i++) {
					Node secondaryResultNode = secondResultNodes.item(i);
					double fps = 0;
					fps = Double.parseDouble(secondaryResultNode.getTextContent());
					String resultTypeShortName = secondaryResultNode.getAttributes().getNamedItem("result_type")
							.getTextContent();

					// Workload xml result type does not have the proper result type name, so adjust the preset suffix.
					if (resultTypeShortName.endsWith(Preset.PERFORMANCE.getShortName()))
						resultTypeShortName = resultTypeShortName.substring(0, resultTypeShortName.length() - 1);
					else if (resultTypeShortName.endsWith(Preset.CUSTOM.getShortName()))
						resultTypeShortName = resultTypeShortName + "ustom";

					ResultType resultType = TestDb.getResultTypeByCamelCaseName(resultTypeShortName);
					workloadResult.addSecondaryResultItem(new TypedWorkloadResultItem(resultType, fps));
					logger.info("added secondaryresult with fps {}", fps);
				}
			}
		}
	}

	/**
	 * quit, invalidate and pumpPendingMessages forward to the renderer of the view from
	 * getWorkloadView(this), cast to InvalidatableRenderer; a renderer of another type throws
	 * ClassCastException.
	 */
	public void quit() {
		((InvalidatableRenderer) getWorkloadView(this).getRenderer()).quit();
	}

	public void invalidate() {
		((InvalidatableRenderer) getWorkloadView(this).getRenderer()).invalidate();
	}

	public void pumpPendingMessages(boolean manuallyTriggered) {
		((InvalidatableRenderer) getWorkloadView(this).getRenderer()).pumpPendingMessages(manuallyTriggered);
	}
}
