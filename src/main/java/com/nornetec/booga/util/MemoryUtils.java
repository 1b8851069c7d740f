/*
 * Reports memory and storage figures: system-wide available RAM from ActivityManager, the app's
 * Java heap from Runtime, total RAM parsed from /proc/meminfo, and the size of the internal data
 * partition from StatFs. sufficientTotalMemory checks the data partition size, not RAM, against a
 * 1 GiB minimum, and that size is cached in a static field after the first call.
 */
package com.nornetec.booga.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryUtils {

    private static final Logger logger = LoggerFactory.getLogger(MemoryUtils.class);


    /**
     * Zero means not yet measured; getTotalInternalMemoryBytes fills it once and returns the
     * cached value afterwards.
     */
    private static long totalMemoryBytes = 0;
    private static final long REQUIRED_MEMORY_AMOUNT = 1024 * 1024 * 1024;
    /**
     * Fallback of 10 GiB returned by getTotalMemoryBytes when /proc/meminfo cannot be read or
     * parsed.
     */
    private static final long SAFE_MEMORY_AMOUNT = 10L * 1024L * 1024L * 1024L;

    public static long getFreeMemoryBytes(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long result = mi.availMem;

        return result;
    }

    //Returns -1 if error
    public static long getFreeMemoryBytesApp() {
        long result = -1;
        try {
            result = Runtime.getRuntime().freeMemory();
        } catch (Exception e) {
            logger.error("Could not get app memory usage", e);
        }
        return result;
    }

    //Returns -1 if error
    public static long getTotalMemoryBytesApp() {
        long result = -1;
        try {
            result = Runtime.getRuntime().totalMemory();
        } catch (Exception e) {
            logger.error("Could not get app memory usage", e);
        }
        return result;
    }

    public static boolean sufficientTotalMemory() {

        long memBytes = MemoryUtils.getTotalInternalMemoryBytes();
        logger.debug("total memory bytes:" + memBytes + ", required: " + REQUIRED_MEMORY_AMOUNT);
        // 1 GiB is 1,073,741,824 bytes; a partition reporting exactly that passes because the
        // check is inclusive.
        return memBytes >= REQUIRED_MEMORY_AMOUNT;

    }

    public static long getTotalMemoryBytes() {
        long result = SAFE_MEMORY_AMOUNT;

        RandomAccessFile ram = null;

        try {

            ram = new RandomAccessFile("/proc/meminfo", "r");

            // Only the first line is read, and it must match the MemTotal pattern below for the
            // fallback to be replaced.
            String load = ram.readLine();

            ram.close();

            Pattern p = Pattern.compile("\\s*MemTotal\\:\\s*(\\d+)\\s*kB");
            logger.debug("meminfo:" + load);

            Matcher matcher = p.matcher(load);

            if (matcher.matches()) {
                long kb = Long.parseLong(matcher.group(1));
                // The kernel reports kilobytes, so 3,900,000 kB becomes 3,993,600,000 bytes.
                result = kb * 1024L;
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (null != ram) {
                try {
                    ram.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static long getTotalInternalMemoryBytes() {
        if (totalMemoryBytes == 0) {

            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();

            // Total size is block count times block size, so 2,000,000 blocks of 4096 bytes give
            // 8,192,000,000 bytes.
            totalMemoryBytes = totalBlocks * blockSize;
        }

        return totalMemoryBytes;
    }

}
