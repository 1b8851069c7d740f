/*
 * Helps with files under the app's data directory and with recursive copy, move and delete of file
 * trees. readJson and calculateCrc32 turn failures into fallback values rather than exceptions.
 * The tree operations go depth-first, subdirectories before files, and stop at the first failing
 * entry. Each entry's length is reported to an UpdateProgressModel; the overloads that take a
 * callback size the tree first with calculateFileSizeCumulativeSum and forward each sample to it.
 */
package com.nornetec.booga.util;

import android.content.Context;

import com.nornetec.booga.application.Booga;
import com.nornetec.chops.progress.UpdateProgressModel;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Progress model whose callbacks do nothing, shared by the copy and delete overloads without a
     * callback so the recursive helpers can report unconditionally.
     */
    private static final UpdateProgressModel IGNORE_UPDATES = new UpdateProgressModel(1) {

        @Override
        protected void onSample() {
        }

        @Override
        public void onProcessedBytes(long bytes) {
        }
    };

    /**
     * Returns the app's private data directory, creating it with mkdirs first if it is missing.
     */
    public static File getApplicationDirectory(Context context) {
        String dataPath = context.getApplicationInfo().dataDir;

        File dataDir = new File(dataPath);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        return dataDir;
    }

    /**
     * Same lookup and creation as getApplicationDirectory, but returns the raw path string from
     * the application info.
     */
    @Deprecated
    public static String getApplicationDirectoryString(Context context) {
        String dataPath = context.getApplicationInfo().dataDir;

        File dataDir = new File(dataPath);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        return dataPath;
    }

    /**
     * Checks whether an entry with the given name exists directly under the data directory; any
     * kind of file counts, not only images.
     */
    public static boolean imagefileExists(Context context, String fileName) {
        File applicationDir = getApplicationDirectory(context);
        File fileToOpen = new File(applicationDir, fileName);

        boolean result = fileToOpen.exists();
        return result;
    }

    /**
     * Loads and parses a JSON object from a file in the data directory. A missing file, a read
     * error, an empty file or malformed JSON all yield an empty JSONObject, so callers see the
     * same result in every failure case.
     */
    public static JSONObject readJson(Context context, String fileName) {

        try {
            logger.debug("getting ready to read JSON file: " + getApplicationDirectory(context) + " : "
                    + fileName);
            File applicationDir = getApplicationDirectory(context);
            File fileToOpen = new File(applicationDir, fileName);

            FileInputStream fis = new FileInputStream(fileToOpen);

            try {
                JSONObject json = new JSONObject(CharStreams.toString(new InputStreamReader(fis)));

                return json;
            } finally {
                safeClose(fis);
            }
        } catch (Exception ex) {
            logger.debug("error reading JSON file: " + fileName, ex);
            return new JSONObject();
        }
    }

    public static long calculateCrc32(Context context, String fileName) {
        return calculateCrc32(getApplicationDirectory(context), fileName);
    }

    /**
     * Computes the CRC32 of a file by streaming it through a checksum. If opening or reading
     * throws, the exception is logged and the value of whatever was read so far is returned, which
     * is 0 when the file could not be opened.
     */
    public static long calculateCrc32(File directory, String fileName) {
        Checksum checksum = new CRC32();

        try {
            logger.debug("getting ready to CRC32 file: " + directory + " : " + fileName);
            File fileToOpen = new File(directory, fileName);

            FileInputStream fis = new FileInputStream(fileToOpen);

            // Reads in 4 KB chunks and feeds only the bytes actually read, so a 10,000-byte file
            // is processed as 4096, 4096 and 1808.
            byte[] bytes = new byte[4 * 1024];

            int readBytes = 0;
            while ((readBytes = fis.read(bytes)) != -1) {
                checksum.update(bytes, 0, readBytes);
            }

            fis.close();

        } catch (Exception ex) {
            logger.debug("error reading JSON file: " + fileName, ex);
        }

        return checksum.getValue();
    }

    public static String readFile(Context context, String fileName) {
        logger.debug("getting ready to read file: " + getApplicationDirectory(context) + " : "
                + fileName);
        // Joins the data directory and the name with the platform separator and reads the result
        // through Booga.files as UTF-8 text; there is no try block here, so whatever the read
        // throws reaches the caller.
        return Booga.files.absolute(
                getApplicationDirectory(context) + File.separator + fileName).readString("UTF-8");
    }

    /**
     * Try to create initial installed device list if it does not exist
     *
     * @param context              to convert resource to stream with
     * @param initialListFilename  file name to be used for the initial list so it
     *                             is compatible with normal list naming
     * @param initialListRawResId  integer with resource id for the raw resource info
     */
    public static void createInitialDeviceListIfNeeded(Context context, String initialListFilename,
            int initialListRawResId) {
        logger.debug("createInitialDeviceListIfNeeded invoked");
        File applicationDir = getApplicationDirectory(context);
        File fileToOpen = new File(applicationDir, initialListFilename);

        // Copies the bundled raw resource only when the target file is absent, so an existing
        // list, even a changed one, is never overwritten.
        if (!fileToOpen.exists()) {
            logger.debug("creating initial device list because it did not exist");
            InputStream inputStream = context.getResources().openRawResource(initialListRawResId);

            FileOutputStream outputStream = null;

            try {
                outputStream = new FileOutputStream(fileToOpen);

                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }

            } catch (Exception e) {
                logger.error("error writing device list to application dir", e);
                // Removes a partly written file so that the next call sees no file and tries the
                // copy again.
                fileToOpen.delete();
            } finally {
                try {
                    inputStream.close();
                    outputStream.close();
                } catch (Exception ex) {
                    logger.error("error closing file streams", ex);
                }
            }
        }
    }

    public static boolean move(File src, File dst) {
        return move(src, dst, null);
    }

    /**
     * Moves a file or directory tree. A rename is tried first; when it fails, for instance across
     * filesystems, the tree is copied and then the source deleted. False is returned as soon as
     * either phase fails, so a failed delete can leave both copies in place.
     */
    public static boolean move(File src, File dst, IoProgressCallback callback) {
        boolean renamed = src.renameTo(dst);

        if (renamed) {
            return true;
        }

        // The size walk is skipped when nobody listens, giving a zero total.
        long size = callback == null ? 0 : calculateFileSizeCumulativeSum(src);

        // The total is doubled because the copy pass and the delete pass report to the same model:
        // a 100-byte file gives a total of 200, with 100 reported by each pass.
        UpdateProgressModel progressModel = new UpdateProgressModel(size * 2) {
            @Override
            protected void onSample() {
                if (callback != null) {
                    callback.onProgress(
                            getReadySample().getPercentage(),
                            getReadySample().getSecondsRemaining(),
                            getReadySample().getEstimatedBytesPerSecond());
                }
            }
        };

        boolean success = copy_(src, dst, progressModel);

        if (!success) {
            return false;
        }

        success = delete_(src, progressModel);

        return success;
    }

    /**
     * Sums the length of an entry and, recursively, of everything beneath it. For a plain file
     * listFiles returns null, both lists come back empty, and the result is just its length.
     */
    public static long calculateFileSizeCumulativeSum(File src) {
        long size = src.length();
        for (File f : directories(src)) {
            size += calculateFileSizeCumulativeSum(f);
        }
        for (File f : files(src)) {
            size += calculateFileSizeCumulativeSum(f);
        }
        return size;
    }

    public static boolean delete(File file) {
        return delete_(file, IGNORE_UPDATES);
    }

    /**
     * Deletes a file or tree, sizing the total first when a callback is given so percentages can
     * be computed.
     */
    public static boolean delete(File file, IoProgressCallback callback) {

        long size = callback == null ? 0 : calculateFileSizeCumulativeSum(file);

        UpdateProgressModel progressModel = new UpdateProgressModel(size) {
            @Override
            protected void onSample() {
                if (callback != null) {
                    callback.onProgress(
                            getReadySample().getPercentage(),
                            getReadySample().getSecondsRemaining(),
                            getReadySample().getEstimatedBytesPerSecond());
                }
            }
        };

        return delete_(file, progressModel);

    }

    /**
     * Deletes depth-first: subdirectories, then files, then the directory itself, since a
     * non-empty directory cannot be deleted. The first failure returns false and leaves the
     * remaining entries in place.
     */
    private static boolean delete_(File src, UpdateProgressModel updateProgressModel) {

        if (src.isDirectory()) {
            // delete all contents of the directory first
            for (File dir : directories(src)) {
                boolean success = delete_(dir, updateProgressModel);
                if (!success) {
                    return false;
                }
            }
            for (File file : files(src)) {
                boolean success = delete_(file, updateProgressModel);
                if (!success) {
                    return false;
                }
            }

            // Length is read before deleting because a deleted entry reports a length of 0.
            int delta = (int) src.length();

            boolean success = src.delete();
            if (!success) {
                logger.error("failed to delete directory {}", src.getPath());
                return false;
            } else {
                logger.trace("deleted directory {}", src.getPath());

                updateProgressModel.onProcessedBytes(delta);

                return true;
            }

        } else {
            // a trivial case of a single file

            int delta = (int) src.length();

            boolean success = src.delete();
            if (!success) {
                logger.error("failed to delete file {}", src.getPath());
                return false;
            } else {
                logger.trace("deleted file {}", src.getPath());

                updateProgressModel.onProcessedBytes(delta);

                return true;
            }
        }

    }

    public static boolean copy(File src, File dst) {
        return copy_(src, dst, IGNORE_UPDATES);
    }

    public static boolean copy(File src, File dst, IoProgressCallback callback) {

        long size = callback == null ? 0 : calculateFileSizeCumulativeSum(src);

        UpdateProgressModel progressModel = new UpdateProgressModel(size) {
            @Override
            protected void onSample() {
                if (callback != null) {
                    callback.onProgress(
                            getReadySample().getPercentage(),
                            getReadySample().getSecondsRemaining(),
                            getReadySample().getEstimatedBytesPerSecond());
                }
            }
        };

        return copy_(src, dst, progressModel);
    }


    /**
     * Recursively copies src into dst. Directories are created as needed and merged into an
     * existing target directory, while files are written over any existing target. Progress is
     * reported for each entry after it has been written, using the length of the copy.
     */
    private static boolean copy_(
            File src,
            File dst,
            UpdateProgressModel updateProgressModel) {

        if (src.isDirectory()) {

            logger.trace("moving directory {}", src.getPath());

            if (!dst.exists()) {
                boolean success = dst.mkdirs();
                if (!success) {
                    logger.error("failed to create target directory {}", dst.getAbsolutePath());
                    return false;
                }
            }

            // Fails when dst already exists as a regular file, since children cannot be placed
            // under it.
            if (!dst.isDirectory()) {
                // can not copy directory to file
                logger.error("can not copy directory to file {}", dst.getAbsolutePath());
                return false;
            }

            for (File srcDir : directories(src)) {
                File dstDir = new File(dst, srcDir.getName());
                boolean success = copy_(srcDir, dstDir, updateProgressModel);
                if (!success) {
                    return false;
                }
            }

            for (File srcFile : files(src)) {
                File dstFile = new File(dst, srcFile.getName());
                boolean success = copy_(srcFile, dstFile, updateProgressModel);
                if (!success) {
                    return false;
                }
            }

            // done
            updateProgressModel.onProcessedBytes((int) dst.length());
            return true;

        } else {
            // regular file

            if (!dst.exists()) {
                try {
                    boolean success = dst.createNewFile();

                    if (!success) {
                        logger.info("overwriting file {}", dst.getAbsolutePath());
                    }
                } catch (IOException e) {
                    logger.error("failed to create file " + dst.getAbsolutePath(), e);
                    return false;
                }
            }

            FileInputStream is = null;

            try {
                is = new FileInputStream(src);
            } catch (IOException e) {
                safeClose(is);
                logger.error("could not copy data from {} to {}", src.getAbsolutePath(),
                        dst.getAbsolutePath());
                return false;
            }

            FileOutputStream os = null;

            try {
                // Opening a FileOutputStream truncates an existing target, so a shorter source
                // leaves no stale bytes at the end.
                os = new FileOutputStream(dst);

                ByteStreams.copy(is, os);

                is.close();
                os.close();

            } catch (IOException e) {
                safeClose(is);
                safeClose(os);
                logger.error("could not copy data from {} to {}", src.getAbsolutePath(),
                        dst.getAbsolutePath());
                return false;
            }

            // everything went smoothly
            updateProgressModel.onProcessedBytes(dst.length());
            return true;

        }
    }

    /**
     * Closes a stream if it is non-null and logs a close failure instead of throwing, so it can
     * run in catch and finally blocks without masking the original error.
     */
    private static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logger.warn("failed to close stream", e);
            }
        }
    }

    /**
     * Lists the immediate subdirectories of src; when src is not a directory or cannot be listed,
     * listFiles returns null and the list is empty.
     */
    private static ImmutableList<File> directories(File src) {

        ImmutableList.Builder<File> builder = ImmutableList.builder();
        File[] files = src.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    builder.add(f);
                }
            }
        }
        return builder.build();
    }

    /**
     * Lists the immediate entries of src that are not directories, with the same empty result for
     * a non-directory or unlistable src.
     */
    public static ImmutableList<File> files(File src) {

        ImmutableList.Builder<File> builder = ImmutableList.builder();
        File[] files = src.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isDirectory()) {
                    builder.add(f);
                }
            }
        }
        return builder.build();
    }

    /**
     * Receives progress from the copy, move and delete overloads each time their model produces a
     * sample: the percentage done, estimated seconds left and measured throughput.
     */
    public interface IoProgressCallback {

        void onProgress(int percentage, double secondsRemaining, double bytesPerSecond);

    }

}
