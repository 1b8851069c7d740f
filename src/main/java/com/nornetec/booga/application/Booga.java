/*
 * Holds process-wide static services for the app: init stores the file access and product, builds
 * the result serializer and, when given an application, derives the version key, device info,
 * device list service, download directories and JavaScript bridge. The getters and relocation
 * helpers read this shared static state, so most of them depend on init having run with a non-null
 * application. The one-argument init leaves those fields unset and only logs a warning. The nested
 * data provider reads the stored application and file access each time it is called rather than
 * capturing them.
 */
package com.nornetec.booga.application;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.serialization.ResultSerializer;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.booga.application.jsbridge.JavaScriptBridge;
import com.nornetec.booga.application.jsbridge.impl.JavaScriptBridgeImpl;
import com.nornetec.booga.files.FileHandle;
import com.nornetec.booga.files.Files;
import com.nornetec.booga.services.impl.SystemInfoServiceImpl;
import com.nornetec.booga.util.FileUtils;
import com.nornetec.booga.util.SystemUtils;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.sereia.model.MyDeviceInfo;
import com.nornetec.sereia.service.DataProvider;
import com.nornetec.sereia.service.DeviceListService;
import com.nornetec.sereia.service.impl.DeviceListServiceImpl;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Booga {
    private static final Logger log = LoggerFactory.getLogger(Booga.class);

    private static File legacyDlcDirectory;
    private static File dlcDirectory;

    private static ResultSerializer resultSerializer;
    private static DeviceListService deviceListService;
    private static BaseApplication baseApplication;
    private static JavaScriptBridge javaScriptBridge;

    public static ProductVersionKey productVersionKey;
    public static Product product;
    public static ChopsClientConfig chopsConfig;
    public static Files files;

    /**
     * A bridge set before init is kept by init, which then skips building its own
     * ChopsClientConfig, so chopsConfig is not assigned by that call.
     */
    @Deprecated
    public static void setJavaScriptBridge(JavaScriptBridge jsb) {
        javaScriptBridge = jsb;
    }

    public static JavaScriptBridge getJavaScriptBridge() {
        return javaScriptBridge;
    }

    /**
     * Same as the full init with a null application: only files, a null product and the serializer
     * are stored, and the warning branch runs.
     */
    public static void init(Files files) {
        init(files, null, null, null, 0, false);
    }

    public static void init(Files files,
                            BaseApplication app,
                            Product product,
                            File sideloadDir,
                            int verificationLevel,
                            boolean allowNetUsage) {
        // sw times the whole call; devicelist only times construction of the device list service
        // and stays at zero when no application is given.
        Stopwatch sw = Stopwatch.createStarted();
        Stopwatch devicelist = Stopwatch.createUnstarted();

        Booga.files = files;
        // The sling-shot variant is normalized to the plain Android product, so the version key
        // built below and readers of Booga.product see DM_ANDROID instead.
        Booga.product = product == Product.DM_ANDROID_SLING_SHOT ? Product.DM_ANDROID : product;

        resultSerializer = new JavaxDomResultXmlSerializerImpl();

        if (app != null) {
            // If the package lookup fails, getVersionString returns an empty string, and the
            // Version is built from that.
            productVersionKey = new ProductVersionKey(Booga.product, new Version(getVersionString(app)));
            log.info(productVersionKey.toString());

            Booga.baseApplication = app;

            SystemInfoServiceImpl sysInfo = new SystemInfoServiceImpl(app.getApplicationContext());
            MyDeviceInfo myDeviceInfo = new MyDeviceInfo(Build.BRAND,
                                                         Build.MODEL,
                                                         Build.DEVICE,
                                                         Build.MANUFACTURER,
                                                         sysInfo.getCpuModel(),
                                                         sysInfo.getCpuModel2(),
                                                         SystemUtils.getDisplaySize(app),
                                                         Build.VERSION.RELEASE);

            log.info("my device: brand {}, model{}, device {}, manufacturer {}, cpumodel {}",
                     myDeviceInfo.getBrand(),
                     myDeviceInfo.getModel(),
                     myDeviceInfo.getDevice(),
                     myDeviceInfo.getManufacturer(),
                     myDeviceInfo.getCpuModel());

            devicelist.start();
            deviceListService = new DeviceListServiceImpl(product,
                                                          myDeviceInfo,
                                                          new DeviceListDataProvider());
            devicelist.stop();

            // Content is installed under the app's external files directory; the legacy location
            // is a dlc folder inside the application directory, which
            // moveLegacyDirectoryToExternal moves to <external files dir>/dlc.
            dlcDirectory = app.getExternalFilesDir(null);

            legacyDlcDirectory = new File(FileUtils.getApplicationDirectory(app), "dlc");

            // The bridge and its config are built only once: a bridge already present from an
            // earlier init or setJavaScriptBridge is kept, and chopsConfig then keeps its previous
            // value.
            if (javaScriptBridge == null) {
                chopsConfig = new ChopsClientConfig();
                chopsConfig.setProductVersionKey(productVersionKey);
                chopsConfig.setAllowNetUsage(allowNetUsage);
                // Relies on dlcDirectory having been assigned above; moving this block earlier
                // would give the config a null install directory.
                chopsConfig.setInstallDir(getDlcDirectory());
                chopsConfig.setSideloadDir(sideloadDir);

                javaScriptBridge = new JavaScriptBridgeImpl(chopsConfig, verificationLevel);
            }
        } else {
            log.warn("Booga services have not been initialized properly! Affected services: {}, {}, {}",
                     BaseApplication.class.getSimpleName(),
                     DeviceListService.class.getSimpleName(),
                     JavaScriptBridge.class.getSimpleName());
        }
        log.trace("[startup] Booga.init {} ms (device list {} ms)", sw.elapsed(TimeUnit.MILLISECONDS), devicelist.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Independent of init; reads return an empty string until a flavor is set.
     */
    private static String versionFlavor = "";

    public static void setVersionFlavor(String flavor) {
        Booga.versionFlavor = flavor;
    }

    public static String getVersionFlavor() {
        return Booga.versionFlavor;
    }

    /**
     * Supplies device list bytes, preferring a downloaded list over the one bundled with the app.
     */
    private static final class DeviceListDataProvider implements DataProvider {
        private static final String FILE_DLC_DEVICELIST = "/dibbs-devicelist/devicelist4.json";
        private static final String FILE_INITIAL_DEVICELIST = "devicedata/devicelist.json";

        @Override
        public byte[] getData() {
            // Builds <external files dir>/dlc/dibbs-devicelist/devicelist4.json, inside the same
            // dlc folder that moveLegacyDirectoryToExternal fills, and falls back to the bundled
            // list when that file does not exist. Needs init to have stored an application, since
            // baseApplication is read here.
            String externalPath = baseApplication.getExternalFilesDir(null) + "/dlc";
            final String deviceListPath = externalPath + FILE_DLC_DEVICELIST;

            final FileHandle handle = files.absolute(deviceListPath);
            if (handle.exists()) {
                log.info("loading devicelist from {}", deviceListPath);
                return handle.readBytes();
            }
            log.info("loading devicelist from initial source");
            return getLocalData();
        }

        @Override
        public byte[] getLocalData() {
            // Reads the bundled list through files.internal; getData also uses this as its
            // fallback.
            return files.internal(FILE_INITIAL_DEVICELIST).readBytes();
        }

        @Override
        public String getImagePath() {
            return "file:///android_asset/devicedata/";
        }
    }

    private static final String DIR_DLC_DEVICEIMAGES = "/dibbs-deviceimages";

    public static ResultSerializer getResultSerializer() {
        return resultSerializer;
    }

    public static DeviceListService getDeviceListService() {
        return deviceListService;
    }

    private static File getDlcDirectory() {
        return dlcDirectory;
    }

    private static File getLegacyDlcDirectory() {
        return legacyDlcDirectory;
    }

    /**
     * Throws NullPointerException if init was not given an application, because the legacy
     * directory is only assigned in that branch.
     */
    public static boolean isLegacyDirectoryPresent() {
        return getLegacyDlcDirectory().exists();
    }

    public static void moveLegacyDirectoryToExternal() {
        moveLegacyDirectoryToExternal(null);
    }

    public static void moveLegacyDirectoryToExternal(FileUtils.IoProgressCallback progress) {
        log.info("[chops-relocate] relocating dlc");
        // Moves the whole legacy dlc tree into <external files dir>/dlc; the progress callback may
        // be null, as the no-argument overload passes, and a failure is only logged, not returned
        // or thrown.
        boolean success = FileUtils.move(getLegacyDlcDirectory(), new File(getDlcDirectory(), "dlc"), progress);
        if (success) {
            log.info("[chops-relocate] completed");
        } else {
            log.error("[chops-relocate] failed to transfer chops content");
        }
    }

    /**
     * Only valid after init with an application; baseApplication is null otherwise.
     */
    public static NotificationManager getNotificationManager() {
        return (NotificationManager) baseApplication.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String getVersionString(BaseApplication app) {
        String retval = "";
        try {
            // Flags of 0 request no extra package details; a missing package is printed and yields
            // an empty version name instead of an exception.
            retval = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return retval;
    }
}
