/*
 * Writes a finished benchmark run into a zip archive and reads single entries back out of such
 * archives. createResultFile picks the target path, writeResultFileContents fills the archive
 * entry by entry, and the readers open the same archive by entry name, so the names Arielle.xml,
 * Systeminfo.json and Monitoring.csv must match on both sides. After each successful write or
 * copy, a SingleMediaScanner is queued in the shared static scanners list so the file is announced
 * to the Android media scanner. A listener registered through addScanningListener hears when that
 * list has drained. exportLegacyResultXmlIntoFile combines the stored XML and system info into one
 * wrapped document.
 */
package com.nornetec.booga.services;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.nornetec.arielle.export.impl.ExportServiceImpl;
import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Setting;
import com.nornetec.arielle.model.device.DeviceClassifier;
import com.nornetec.arielle.model.device.DeviceIdentifier;
import com.nornetec.arielle.model.device.DeviceOs;
import com.nornetec.arielle.model.device.DeviceOsType;
import com.nornetec.arielle.model.device.MobileSystemInfo;
import com.nornetec.arielle.model.device.MobileSystemInfoImpl;
import com.nornetec.arielle.model.systeminfo.CpuData;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.resultpackage.impl.MobileResultPackageAsModels;
import com.nornetec.arielle.serialization.SystemInfoSerializer;
import com.nornetec.arielle.serialization.json.impl.SystemInfoSerializerImpl;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.StringUtils;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.services.impl.SystemInfoServiceImpl;
import com.nornetec.booga.util.DebugUtil;
import com.nornetec.booga.util.StreamUtil;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.InPlaceRollingLogFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BenchmarkResultStorageUtil {

    private static final Logger logger = LoggerFactory.getLogger(BenchmarkResultStorageUtil.class);
    private static final String RESULT_FILE_SUFFIX = ".zip";
    /**
     * Date pattern used in result file names; hyphens replace the usual time separators so the
     * name is valid on FAT file systems, which reject colons.
     */
    private static final String ISO_TIMESTAMP_FORMAT_FAT_FRIENDLY = "yyyy-MM-dd'T'HH-mm-ss-SSS";
    /**
     * One serializer instance both writes Arielle.xml in writeResultFileContents and parses it
     * back in readBenchmarkRunState.
     */
    private static final JavaxDomResultXmlSerializerImpl reader = new JavaxDomResultXmlSerializerImpl();
    private static final SystemInfoSerializer systemInfoSerializer = new SystemInfoSerializerImpl();
    /**
     * The one listener told when scanners empties; it is stored only by addScanningListener, and
     * only while scans are pending.
     */
    private static ScannerListener scannerListener = null;
    /**
     * Scans started for written result files and not yet completed; every access synchronizes on
     * the list itself.
     */
    private static List<SingleMediaScanner> scanners = new ArrayList<SingleMediaScanner>();

    /**
     * Connects to the media scanner for one file: scan opens the connection,
     * onMediaScannerConnected submits the file, and onScanCompleted disconnects and removes this
     * instance from scanners. The caller must add the instance to scanners before calling scan;
     * otherwise the empty-list check could fire before this scan is counted.
     */
    static class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner() {
        }

        public void scan(Context context, File file) {
            mFile = file;
            mMs = new MediaScannerConnection(context.getApplicationContext(), this);
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // Called once the connection is up; mFile was set by scan before connect, so it is not
            // null here.
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mMs.disconnect();
            // Removes this scan under the list lock, then checkScannerStatus fires the listener if
            // this was the last pending scan.
            synchronized (scanners) {
                scanners.remove(this);
            }
            checkScannerStatus();
        }
    }

    private BenchmarkResultStorageUtil() {
    }

    /**
     * Notifies the registered listener once no scans remain, and does nothing when no listener is
     * set. The listener stays registered, so it is called again each time the list empties later.
     */
    private static void checkScannerStatus() {
        synchronized (scanners) {
            if (scannerListener != null) {
                if (scanners.size() == 0) {
                    scannerListener.scanningFinished();
                }
            }
        }
    }

    /**
     * Calls the listener at once when no scan is pending, without storing it. Otherwise it
     * replaces any earlier listener and waits for checkScannerStatus. A null listener is ignored.
     */
    public static void addScanningListener(ScannerListener listener) {
        if (listener != null) {
            synchronized (scanners) {
                if (scanners.size() == 0) {
                    listener.scanningFinished();
                    return;
                }
                scannerListener = listener;
            }
        }
    }

    /**
     * Row limit that readMonitoringCsv hands to CsvReader.parseMonitoringData; it is set to the
     * largest int value.
     */
    public static final int MAX_MONITORING_DATA_ROWS = Integer.MAX_VALUE;

    /**
     * Parses Arielle.xml from the archive into a BenchmarkRunState, or returns null when the entry
     * is missing. A file that cannot be opened as a zip throws RuntimeException from getZipFile.
     * Parse errors propagate after the finally block has closed the archive.
     */
    public static BenchmarkRunState readBenchmarkRunState(File resultFilePath) {
        ZipFile zipFile = getZipFile(resultFilePath);

        InputStream resultFileStream = getZipStream(zipFile, "Arielle.xml");
        if (resultFileStream == null) {
            logger.error("given zip file did not contain a result file, resultFilePath: {}", resultFilePath);
            closeZipFile(zipFile);
            return null;
        }
        try {
            return reader.deserializeDocument(XmlUtil.streamToDocument(resultFileStream));
        } finally {
            try {
                zipFile.close();
                resultFileStream.close();
            } catch (IOException e) {
                logger.error("failed to close stream", e);
            }
        }
    }

    /**
     * Reads Systeminfo.json as UTF-8 text and deserializes it into a MobileSystemInfo. Returns
     * null when the entry is missing or reading it throws IOException.
     */
    public static MobileSystemInfo readSystemInfo(File resultFilePath) {
        ZipFile zipFile = getZipFile(resultFilePath);

        InputStream systemInfoStream = getZipStream(zipFile, "Systeminfo.json");

        if (systemInfoStream == null) {
            logger.error("given zip file did not contain a result file, resultFilePath: {}", resultFilePath);
            closeZipFile(zipFile);
            return null;
        }

        String systemInfoString = null;
        try {
            byte[] systemInfoBytes = ByteStreams.toByteArray(systemInfoStream);
            systemInfoString = new String(systemInfoBytes, Charsets.UTF_8);
            return systemInfoSerializer.deserialize(systemInfoString);
        } catch (IOException e) {
            logger.error("given zip file did not contain valid system info file, resultFilePath: {}", resultFilePath, e);
            return null;
        } finally {
            try {
                zipFile.close();
                systemInfoStream.close();
            } catch (IOException e) {
                logger.error("failed to close stream", e);
            }
        }
    }

    /**
     * Returns Arielle.xml as a UTF-8 string without parsing it, or null when it is missing or
     * unreadable. exportLegacyResultXmlIntoFile uses this text to build a DOM it can restructure.
     */
    public static String readBenchmarkRunStateXmlIntoString(File resultFilePath) {
        ZipFile zipFile = getZipFile(resultFilePath);

        InputStream resultFileStream = getZipStream(zipFile, "Arielle.xml");
        if (resultFileStream == null) {
            logger.error("given zip file did not contain a result file, resultFilePath: {}", resultFilePath);
            closeZipFile(zipFile);
            return null;
        }

        try {
            byte[] resultFileBytes = ByteStreams.toByteArray(resultFileStream);
            return new String(resultFileBytes, Charsets.UTF_8);
        } catch (IOException e) {
            logger.error("given zip file did not contain valid result file, resultFilePath: {}", resultFilePath, e);
            return null;
        } finally {
            try {
                zipFile.close();
                resultFileStream.close();
            } catch (IOException e) {
                logger.error("failed to close stream", e);
            }
        }
    }

    /**
     * Opens the archive and turns an IOException into an unchecked RuntimeException, so callers
     * never receive null. A null path fails the Guava precondition with NullPointerException.
     */
    private static ZipFile getZipFile(File resultFilePath) {
        Preconditions.checkNotNull(resultFilePath);
        ZipFile zipFile;
        try {
            zipFile = new ZipFile(resultFilePath);
        } catch (IOException e) {
            logger.error("could not open zip path: {}", resultFilePath, e);
            throw new RuntimeException(e);
        }
        return zipFile;
    }

    /**
     * Used on the early-return paths where no entry stream was opened; a close failure is only
     * logged.
     */
    private static void closeZipFile(ZipFile zipFile) {
        try {
            zipFile.close();
        } catch (IOException e) {
            logger.error("failed to close zip file", e);
        }
    }

    /**
     * Throws RuntimeException when an existing entry cannot be opened, so only the missing-entry
     * case reaches callers as a return value.
     */
    private static InputStream getZipStream(ZipFile zipFile, String inZipFilePath) {
        try {
            ZipEntry resultEntry = zipFile.getEntry(inZipFilePath);
            // entry missing from the archive; callers handle null
            if (resultEntry == null) {
                return null;
            }
            return zipFile.getInputStream(resultEntry);
        } catch (IOException e) {
            logger.error("could not read benchmark run state", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses Monitoring.csv into MonitoringData, or returns null when the entry is missing or
     * parsing throws IOException. An archive written without a readable CSV still holds an empty
     * Monitoring.csv entry, so that case reaches the parser rather than the null branch.
     */
    public static MonitoringData readMonitoringCsv(File resultFile) {
        ZipFile zipFile = getZipFile(resultFile);

        InputStream is = getZipStream(zipFile, "Monitoring.csv");
        if (is == null) {
            logger.error("given zip file did not contain a monitoring data file, resultFile: {}", resultFile);
            closeZipFile(zipFile);
            return null;
        }
        try {
            return new CsvReader(is).parseMonitoringData(MAX_MONITORING_DATA_ROWS);
        } catch (IOException e) {
            logger.error("Error reading monitoring data from zip file, resultFile: {}", resultFile, e);
            return null;
        } finally {
            try {
                zipFile.close();
                is.close();
            } catch (IOException e) {
                logger.error("failed to close stream", e);
            }
        }
    }

    /**
     * Resolves the path to its canonical form, so the string prefix test in
     * isDefaultAutomationResultFileLocation compares paths written the same way. An IOException
     * becomes a RuntimeException carrying the path.
     */
    public static File canonicalize(File path) {
        try {
            return path.getCanonicalFile();
        } catch (IOException e) {
            String errorMsg = "Failed to canonicalize file path " + path;
            logger.error(errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * Chooses the target path, writes the archive and starts a media scan on it. A present,
     * non-empty WRITE_BENCHMARK_RUN_XML_PATH setting gives the path; otherwise a timestamped file
     * in the default automation store is used. Returns the written file, or null when checkAccess
     * refused the path or writing threw IOException.
     */
    public static File createResultFile(Context context, BenchmarkRunState benchmarkRunState, File csvPath, final SystemInfo systemInfo) {
        Setting setting = benchmarkRunState.getSettingByType(SettingType.WRITE_BENCHMARK_RUN_XML_PATH);

        String resultFilePath = null;
        if (setting == null) {
            resultFilePath = null;
        } else {
            resultFilePath = setting.getStringValue();
        }

        synchronized (scanners) {
            // Empties the pending-scan list before this run queues its own scans, so the count
            // starts from zero.
            scanners.clear();
        }
        File resultFilePathFile;
        if (StringUtils.isEmptyOrNull(resultFilePath)) {
            resultFilePathFile = getDefaultAutomationResultFile(context, benchmarkRunState.getProduct());
        } else {
            // The canonical form lets ensureResultFileIsAvailableOnSdcard recognise a configured
            // path that already lies in the default store and skip the copy.
            resultFilePathFile = canonicalize(new File(resultFilePath));
        }
        logger.info("storing result to {} with monitoring data from {}", resultFilePathFile, csvPath);

        boolean success = false;
        try {
            success = writeResultFileContents(resultFilePathFile, benchmarkRunState, csvPath, systemInfo, context);

        } catch (IOException e) {
            logger.error("failed to write result file", e);
        }

        if (success) {
            try {
                // Added to scanners before scan starts, so onScanCompleted finds it there and the
                // empty check cannot fire before this scan is counted.
                SingleMediaScanner scanner = new SingleMediaScanner();
                synchronized (scanners) {
                    scanners.add(scanner);

                }
                scanner.scan(context, resultFilePathFile);
                logger.info("exposed file " + resultFilePathFile.getPath());
            } catch (Exception e) {
                logger.error("failed to expose resultfile");
            }

            logger.info("stored result to {}, total size {} bytes", resultFilePathFile, resultFilePathFile.length());
            // Runs even when starting the scan above failed; it copies the archive into the
            // default automation store unless it was already written there.
            ensureResultFileIsAvailableOnSdcard(context, resultFilePathFile, benchmarkRunState.getProduct());
            return resultFilePathFile;
        } else {
            return null;
        }
    }

    /**
     * @return absolute path of a timestamped result zip in the application's private
     * files directory.
     */
    public static String getInternallySavedResultAbsolutePath(Context context) {
        return getInternallySavedResultFile(context).getAbsolutePath();
    }

    /**
     * @return File, a result zip named with the current timestamp, located in the
     * application's private files directory.
     */
    public static File getInternallySavedResultFile(Context context) {
        return getInternallySavedResultFile(context, DateTime.now());
    }

    /**
     * @return File, a result zip named with the given timestamp, located in the
     * application's private files directory.
     */
    public static File getInternallySavedResultFile(Context context, DateTime now) {
        File resultFile = new File(context.getFilesDir(),
                getFatFriendlyTimestamp(now) + RESULT_FILE_SUFFIX);
        return resultFile;
    }

    /**
     * Directory for default result files: the product's name under the app-specific external files
     * directory, canonicalized. getDefaultAutomationResultFile and
     * isDefaultAutomationResultFileLocation build on it.
     */
    public static File getAutomationResultFileStoreCanonical(Context context, Product product) {
        return ensureTrailingSeparator(canonicalize(
                new File(context.getExternalFilesDir(null), product.getName())));
    }

    public static File getDefaultAutomationResultFile(Context context, Product product) {
        return getDefaultAutomationResultFile(context, product, DateTime.now());
    }

    /**
     * The file name is the product's short name, then "-result-", then the timestamp formatted
     * with ISO_TIMESTAMP_FORMAT_FAT_FRIENDLY, then ".zip". Two calls in the same millisecond yield
     * the same name.
     */
    public static File getDefaultAutomationResultFile(Context context, Product product, DateTime timestamp) {
        return new File(getAutomationResultFileStoreCanonical(context, product),
                product.getShortName() + "-result-" +
                        getFatFriendlyTimestamp(timestamp) + RESULT_FILE_SUFFIX);
    }

    private static String getFatFriendlyTimestamp(DateTime now) {
        return now.toString(ISO_TIMESTAMP_FORMAT_FAT_FRIENDLY);
    }

    /**
     * Compares path strings. Appending the separator makes the prefix match only paths inside the
     * store directory, not a sibling directory whose name merely begins with the same text. The
     * file should be canonical, as createResultFile makes it, or an equivalent path written
     * differently will not match.
     */
    private static boolean isDefaultAutomationResultFileLocation(
            Context context, File file, Product product) {
        return file.toString().startsWith(
                getAutomationResultFileStoreCanonical(context, product).toString() + File.separator);
    }

    /**
     * Never returns null: a null, unreadable or unopenable CSV path yields an empty stream. In
     * that case writeResultFileContents still writes a Monitoring.csv entry, just with no bytes.
     */
    private static InputStream getCsvInputStream(File csvFile) {
        InputStream csvInputStream;

        if (csvFile == null) {
            logger.warn("unable to add monitoring data to result.zip, null path given as csvPath");
            return new ByteArrayInputStream(new byte[0]);
        } else if (!csvFile.canRead()) {
            logger.warn(
                    "unable to add monitoring data to result.zip, can not read from paths given, csvPath: {}",
                    csvFile);
            return new ByteArrayInputStream(new byte[0]);
        } else {
            try {
                csvInputStream = new FileInputStream(csvFile);
            } catch (FileNotFoundException e) {
                logger.warn("unable to add monitoring data to result.zip, can not open from path given, csvPath: {}, {}",
                        csvFile, e.getMessage());
                return new ByteArrayInputStream(new byte[0]);
            }
        }
        return csvInputStream;
    }


    /**
     * Fills the archive in a fixed order: Arielle.xml, Result.xml, Monitoring.csv,
     * Systeminfo.json, product-info-level.log and, when SAVE_LOGCAT_LOG_IN_RESULT is true,
     * logcat.log. Returns false without creating anything when checkAccess rejects the path.
     */
    private static boolean writeResultFileContents(File resultFilePath,
                                                   BenchmarkRunState benchmarkRunState, File csvPath, SystemInfo systemInfo, Context c) throws IOException {
        if (!checkAccess(resultFilePath)) {
            return false;
        }
        // Opening the stream creates or truncates the file; from here on the method either returns
        // true or throws.
        FileOutputStream resultFileOutputStream = new FileOutputStream(resultFilePath);
        ZipOutputStream zipOutputStream = new ZipOutputStream(resultFileOutputStream);

        // Each entry has its own catch of Throwable, so a failure in one of them is logged and the
        // remaining entries are still written.
        try {
            writeEntry(zipOutputStream, "Arielle.xml", reader.serializeDocument(benchmarkRunState));
        } catch (Throwable e) {
            logger.error("could not write Arielle.xml", e);
        }

        try
        {
            // Result.xml is a second XML rendering of the same run, produced by ExportServiceImpl
            // from the run wrapped as a result package.
            MobileResultPackageAsModels regularMobileResultPackage = new MobileResultPackageAsModels(benchmarkRunState);
            byte[] bytes = new ExportServiceImpl().exportAsXml(ImmutableList.of(regularMobileResultPackage),
                    null);
            InputStream resultXml = new ByteArrayInputStream(bytes);
            writeEntry(zipOutputStream, "Result.xml", resultXml);
        }
        catch (Throwable e)
        {
            logger.error("could not write Result.xml", e);
        }

        try
        {
            InputStream csvInputStream = getCsvInputStream(csvPath);
            writeEntry(zipOutputStream, "Monitoring.csv", csvInputStream);
        }
        catch (Throwable e)
        {
            logger.error("could not write Monitoring.csv", e);
        }

        try
        {
            InputStream sysinfo = createSI(c);
            writeEntry(zipOutputStream, "Systeminfo.json", sysinfo);
        }
        catch (Throwable e)
        {
            logger.error("could not write Systeminfo.json", e);
        }
        try
        {
            InputStream productLog = InPlaceRollingLogFile.getInPlaceRollingLogFileInputStream();
            writeEntry(zipOutputStream, "product-info-level.log", productLog);
        }
        catch (Throwable e)
        {
            logger.error("could not write product log", e);
        }

        // A missing setting counts as false, so logcat is included only when the setting is
        // present and true.
        Setting saveLogcat = benchmarkRunState.getSettingByType(SettingType.SAVE_LOGCAT_LOG_IN_RESULT);
        boolean saveLogcatBool;
        if (saveLogcat != null)
        {
            saveLogcatBool = saveLogcat.getBooleanValue();
        }
        else
        {
            saveLogcatBool = false;
        }

        if (saveLogcatBool)
        {
            // Unlike the entries above, an IOException from logcat is not swallowed. Both streams
            // are closed and the exception is rethrown; createResultFile logs it and returns null.
            try {
                InputStream logcatInputStream = DebugUtil.getLogcatInputStream();
                writeEntry(zipOutputStream, "logcat.log", logcatInputStream);
            } catch (IOException e) {
                try {
                    zipOutputStream.close();
                } finally {
                    resultFileOutputStream.close();
                }
                throw e;
            }
        }

        // finish writes the archive's central directory, which ZipFile needs to locate entries
        // when the readers open the file.
        zipOutputStream.finish();
        zipOutputStream.flush();
        resultFileOutputStream.flush();
        zipOutputStream.close();
        resultFileOutputStream.close();

        return true;
    }

    /**
     * Each CPU overwrites res with its maximum clock divided by 1000, so the last CPU in the list
     * decides the result. A null system info, a null list or an empty list gives 0.
     */
    private static int getCpuFrequency(SystemInfo systemInfo)
    {
        List<CpuData> cpus;
        int res = 0;
        if (systemInfo == null || systemInfo.getCpus() == null)
        {
            return res;
        }
        cpus = systemInfo.getCpus();
        for (CpuData cpu : cpus)
        {
            res = Math.round(cpu.getMaxClockFrequencyHz() / 1000);
        }
        return res;
    }

    /**
     * Builds the Systeminfo.json content from android.os.Build fields, the CPU model strings and
     * the collected SystemInfo, serialized to JSON. If serialization throws, an empty JSON object
     * is returned so the entry is still written.
     */
    private static InputStream createSI(Context c)
    {
        SystemInfoServiceImpl sysinfoService = new SystemInfoServiceImpl(c);
        SystemInfo systemInfo = sysinfoService.getSystemInfo();

        DeviceClassifier deviceClassifier = new DeviceClassifier(Build.BRAND, Build.MODEL,
                Build.DEVICE, Build.MANUFACTURER, sysinfoService.getCpuModel(), sysinfoService.getCpuModel2(), getCpuFrequency(systemInfo));

        DeviceIdentifier deviceIdentifier = new DeviceIdentifier(Build.BOARD, Build.HARDWARE,
                Build.FINGERPRINT);

        DeviceOs deviceOs = new DeviceOs(DeviceOsType.ANDROID, Build.VERSION.RELEASE);

        MobileSystemInfo msi = new MobileSystemInfoImpl(deviceClassifier, deviceIdentifier, deviceOs, systemInfo);
        String json;

        try {
            json = systemInfoSerializer.serialize(msi);
            return new ByteArrayInputStream(json.getBytes());
        } catch (Exception e) {
            logger.error("creating empty systeminfo", e);
            return StreamUtil.stringToInputStream("{}");
        }
    }

    /**
     * An existing file must itself be writable. For a new file, the parent directory is created if
     * missing and must be writable. Each refusal is logged and returns false.
     */
    private static boolean checkAccess(File resultFilePath) {
        if (!resultFilePath.exists()) {
            // if given path does not exist, check write access based on parent dir
            File parentDir = resultFilePath.getParentFile();
            if (!parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    logger.warn("unable to create result.zip, could not create parent path: {}",
                            parentDir.getAbsolutePath());
                    return false;
                }
            }

            if (!parentDir.canWrite()) {
                logger.warn(
                        "unable to create result.zip, can not write to given path (parent directory write access denied): {}",
                        resultFilePath.getAbsolutePath());
                return false;
            }
        } else // file exists
        {
            if (!resultFilePath.canWrite()) {
                logger.warn("unable to create result.zip, can not write to given path: {}",
                        resultFilePath.getAbsolutePath());
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the whole stream into a new entry and then closes the stream, so callers hand over
     * ownership of data.
     */
    private static void writeEntry(ZipOutputStream zipOutputStream, String zipEntryName,
                                   InputStream data) throws IOException {
        ZipEntry arielleXmlZipEntry = new ZipEntry(zipEntryName);
        zipOutputStream.putNextEntry(arielleXmlZipEntry);
        ByteStreams.copy(data, zipOutputStream);
        zipOutputStream.flush();
        zipOutputStream.closeEntry();
        data.close();
    }

    /**
     * Serializes the DOM to a byte array first, then writes it as one entry; unlike the stream
     * overload, there is no input to close.
     */
    private static void writeEntry(ZipOutputStream zipOutputStream, String zipEntryName,
                                   Document data) throws IOException {
        ZipEntry arielleXmlZipEntry = new ZipEntry(zipEntryName);
        zipOutputStream.putNextEntry(arielleXmlZipEntry);
        byte[] resultBytes = XmlUtil.documentToByteArray(data);
        zipOutputStream.write(resultBytes);
        zipOutputStream.flush();
        zipOutputStream.closeEntry();
    }

    /**
     * Appends File.separator to the path string when it does not already end with one; the path
     * string must be non-empty.
     */
    private static File ensureTrailingSeparator(File p) {
        String str = p.toString();
        if (str.charAt(str.length() - 1) != File.separatorChar) {
            str += File.separator;
        }
        return new File(str);
    }

    /**
     * When the result was written outside the default store, copies it there under a fresh
     * timestamped name and starts a media scan on the copy. Folder and name are built the same way
     * as in getAutomationResultFileStoreCanonical and getDefaultAutomationResultFile. Copy
     * failures are logged, not thrown.
     */
    private static void ensureResultFileIsAvailableOnSdcard(Context context, File resultFile, Product product) {
        if (resultFile == null) {
            logger.error(
                    "Result file path is null. Unable to copy file to sdcard for offline debugging.");
            return;
        }

        if (isDefaultAutomationResultFileLocation(context, resultFile, product)) {
            logger.info("Result file already in default automation folder. Not copying.");
        } else {
            try {
                File outputFolder = ensureTrailingSeparator(canonicalize(
                        new File(context.getExternalFilesDir(null), product.getName())));
                File outputFile = new File(outputFolder,
                        product.getShortName() + "-result-" +
                                getFatFriendlyTimestamp(DateTime.now()) + RESULT_FILE_SUFFIX);

                logger.info("Copying result file to standard automation location {}", outputFile);

                // Creates the store directory if it is missing, so the copy has a folder to land
                // in.
                Files.createParentDirs(outputFile);
                Files.copy(resultFile, outputFile);

                try {
                    SingleMediaScanner scanner = new SingleMediaScanner();
                    synchronized (scanners) {
                        scanners.add(scanner);

                    }
                    scanner.scan(context, outputFile);
                    logger.info("exposed file {}", outputFile.getPath());
                } catch (Exception e) {
                    logger.error("failed to expose resultfile");
                }
            } catch (java.io.IOException e) {
                logger.error("Failed to copy file to sdcard", e);
            }
        }
    }


    /**
     * Writes a document whose new root AndroidMark holds SystemInfo/AndroidBuild, built from
     * Systeminfo.json, followed by the original Arielle.xml root. Returns false when Systeminfo.json
     * cannot be read or writing the output fails.
     */
    public static boolean exportLegacyResultXmlIntoFile(File resultFilePath, File outputFile)
    {
        // Reads the raw XML text so it can be parsed into a DOM and edited in place.
        String statexml = readBenchmarkRunStateXmlIntoString(resultFilePath);
        MobileSystemInfo msi = readSystemInfo(resultFilePath);
        if (msi == null) {
            return false;
        }

        Document doc = XmlUtil.stringToDocument(statexml);

        Element statenode = doc.getDocumentElement();

        Element amark = doc.createElement("AndroidMark");
        Element sysinfo = doc.createElement("SystemInfo");

        Element build = doc.createElement("AndroidBuild");
        Element version = doc.createElement("Version");
        Element release = doc.createElement("Release");
        Element brand = doc.createElement("Brand");
        Element fingerprint = doc.createElement("Fingerprint");
        Element device = doc.createElement("Device");
        Element manufacturer = doc.createElement("Manufacturer");
        Element model = doc.createElement("Model");

        Element cpumodel = doc.createElement("CpuModel");
        Element cpuclock = doc.createElement("CpuClock");

        // CpuClock text is the DeviceClassifier number turned into a string by concatenation.
        // Release sits inside Version, while the other fields are direct children of AndroidBuild.
        release.setTextContent(msi.getDeviceOs().getOsVersion());
        brand.setTextContent(msi.getDeviceClassifier().getBrand());
        fingerprint.setTextContent(msi.getDeviceIdentifier().getFingerprint());
        device.setTextContent(msi.getDeviceClassifier().getDevice());
        manufacturer.setTextContent(msi.getDeviceClassifier().getManufacturer());
        model.setTextContent(msi.getDeviceClassifier().getModel());
        cpumodel.setTextContent(msi.getDeviceClassifier().getCpuModel());
        cpuclock.setTextContent(msi.getDeviceClassifier().getCpuClockFrequency() + "");

        version.appendChild(release);
        build.appendChild(version);
        build.appendChild(brand);
        build.appendChild(fingerprint);
        build.appendChild(device);
        build.appendChild(manufacturer);
        build.appendChild(model);
        build.appendChild(cpumodel);
        build.appendChild(cpuclock);

        sysinfo.appendChild(build);
        amark.appendChild(sysinfo);
        // The root is first swapped out for AndroidMark and only then appended under it. Appending
        // first would move it under the detached AndroidMark, and replaceChild would then fail
        // because it is no longer a child of parent. The original root ends up after SystemInfo
        // inside AndroidMark.
        Node parent = statenode.getParentNode();

        parent.replaceChild(amark, statenode);

        amark.appendChild(statenode);
        try {
            // The stream is closed even if serialization throws; an IOException from opening,
            // writing or closing is logged and the method returns false.
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                XmlUtil.documentToStream(doc, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            logger.error("failed to write xml to file", e);
            return false;
        }

        return true;
    }

    private static InputStream getResultInputStream(Document document)
    {
        return null;
    }
}
