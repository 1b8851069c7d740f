/*
 * Starts the storage benchmark inside a base run activity. It prepares the application and file
 * access, then tells the base which activity class runs the workload and which test family, preset
 * and version it reports.
 */
package com.nornetec.hasapiko.storagetest;

import android.app.Activity;
import android.os.Bundle;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.files.impl.AndroidFiles;
import com.nornetec.booga.workload.BaseBenchmarkRunActivity;
import com.nornetec.gypsum.GypsumApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageTestActivityLauncher extends BaseBenchmarkRunActivity {
	private static final Logger log = LoggerFactory.getLogger(StorageTestActivityLauncher.class);

	@Override
	protected void onCreate(Bundle savedInstanceState){
		log.debug("onCreate");
		// Started on its own, the app is initialised first, as PcmaWorkActivity does.
		if (!GypsumApplication.getInstance().isFullInitialized()) {
			GypsumApplication.getInstance().fullInitialize();
		}
		// Booga gets the app's assets and external files directory before super.onCreate, so the
		// base activity's setup runs after file access is in place.
		Booga.init(new AndroidFiles(this.getAssets(), this.getBaseContext().getExternalFilesDir(null).getAbsolutePath()));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Class<? extends Activity> getWorkloadActivityClass(Workload workload) {
		log.debug("getWorkloadActivityClass");
		return StorageWorkload.class;
	}

	@Override
	public boolean isWorkloadCleanedUp() {
		log.debug("isWorkloadCleanedUp");
		// Always reports the workload as cleaned up, without any check.
		return true;
	}

	@Override
	protected BenchmarkTestFamily getBenchmarkTestFamily() {
		return BenchmarkTestFamily.PCMA_STORAGE_V2;
	}

	@Override
	protected Preset getPreset() {
		return Preset.DEFAULT;
	}

	@Override
	protected Version getVersion() {
		// The reported version is fixed at 2.0 for every run.
		return new Version("2.0");
	}
}
