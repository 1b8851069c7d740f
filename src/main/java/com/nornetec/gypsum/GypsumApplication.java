/*
 * Android application object that exposes itself as a process-wide singleton and runs a heavier
 * start-up when asked. onCreate only records the instance, so getInstance returns null before it
 * runs. fullInitialize loads benchmark test definitions, registers the stored license key, and
 * starts the Booga framework with the license's network permission. It then sets a flag that
 * callers check through isFullInitialized. A separate flag records whether CPU identification has
 * been done, and code outside this class sets it.
 */
package com.nornetec.gypsum;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.booga.application.BaseApplication;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.files.impl.AndroidFiles;
import com.nornetec.gypsum.util.LicenseKeyFileHandlerImpl;
import com.nornetec.pcmark.android.benchmark.R;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GypsumApplication extends BaseApplication {

    private static final Logger logger = LoggerFactory.getLogger(GypsumApplication.class);

    private static GypsumApplication sInstance;

    private boolean fullInitialized = false;
    private boolean isCPUIDInitialized = false;

    public static GypsumApplication getInstance() {
        return sInstance;
    }

    public boolean isFullInitialized() {
        return fullInitialized;
    }

    public void fullInitialize() {
        logger.info("[startup] call to GypsumApplication.fullInitialize");
        long startTime = System.nanoTime();
        loadTestDb();
        // The key is registered before the license info is read, so isNetworkUseAllowed reflects
        // the key just loaded.
        LicenseKeyFileHandlerImpl handler = LicenseKeyFileHandlerImpl.getInstance(this);
        String key = handler.readLicenseKey();
        LicenseManagerFactory.getLicenseManager().registerLicenseKey(handler, key);
        boolean isOnlineTrackingAllowed = LicenseManagerFactory.getLicenseManager().getLicenseInfo()
                .isNetworkUseAllowed();
        Booga.init(
                new AndroidFiles(getAssets(), getBaseContext().getExternalFilesDir(null).getAbsolutePath()),
                this, Product.PCM_ANDROID, getBaseContext().getExternalFilesDir(null),
                R.drawable.icon_notification, isOnlineTrackingAllowed);
        Booga.getDeviceListService().refreshDeviceList();
        // Set only after every earlier step returns, so an exception leaves it false and a later
        // call runs the whole sequence again.
        fullInitialized = true;
        logger.trace(
                "[startup] GypsumApplication.fullInitialize {} ms",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime()
                        - startTime));
    }

    private void loadTestDb() {

        // Loads every family for the product first, then loads the listed families by name as
        // well.
        TestDb.load(BenchmarkTestFamily.getByProduct(com.nornetec.arielle.model.types.Product.PCM_ANDROID));
        /* Preload PCMA v3 test */
        BenchmarkTestFamily currentBmTest = BenchmarkTestFamily.PCMA_WORK_V3;
        TestDb.load(currentBmTest);
        /* Preload PCMA v3 battery test */
        currentBmTest = BenchmarkTestFamily.PCMA_WORK_V3_BATTERY;
        TestDb.load(currentBmTest);

        /* Preload PCMA v2 Storage test */
        currentBmTest = BenchmarkTestFamily.PCMA_STORAGE_V2;
        TestDb.load(currentBmTest);

    }

    @Override
    public void onCreate() {
        logger.info("[startup] call to GypsumApplication.onCreate");
        long startTime = System.nanoTime();
        super.onCreate();
        sInstance = this;
        logger.trace("[startup] GypsumApplication.onCreate {} ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime()
                - startTime));
    }

    public void setCPUIDInitialized(boolean isInitialized) {
        this.isCPUIDInitialized = isInitialized;
    }

    public boolean getCPUIDInitialized() {
        return this.isCPUIDInitialized;
    }

}
