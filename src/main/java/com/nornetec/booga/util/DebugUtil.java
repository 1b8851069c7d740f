/*
 * Captures the device log for diagnostics by running logcat in dump mode with timestamps and
 * returning its output stream. If the command cannot start, the caller gets a stream holding the
 * error text instead.
 */
package com.nornetec.booga.util;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugUtil {

    protected static final Logger log = LoggerFactory.getLogger(DebugUtil.class);

    public static InputStream getLogcatInputStream() {
        try {
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            return process.getInputStream();
        } catch (IOException e) {
            String message = "Failed to run logcat command to get log messages: " + e.getMessage();
            log.warn(message);
            return StreamUtil.stringToInputStream(message);
        }
    }

}
