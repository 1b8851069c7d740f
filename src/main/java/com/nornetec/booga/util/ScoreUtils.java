/*
 * Formats benchmark data for reporting: the Android major version string and, in the deprecated
 * helpers, score text and a JSON view of a stored result built from those formatters.
 */
package com.nornetec.booga.util;

import android.os.Build;

import com.nornetec.arielle.util.FormatUtil;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScoreUtils {

    private static final Logger log = LoggerFactory.getLogger(ScoreUtils.class);

    public static String getOSVersionForScore() {
        return extractMajor(Build.VERSION.RELEASE);
    }

    private static String extractMajor(String versionString) {
        if (versionString == null) {
            return "";
        }
        // Split drops trailing empty strings, so "8.1.0" gives "8" and "11" gives "11". An empty
        // string gives its single empty part, and a string of only dots gives no parts, which the
        // length check catches.
        String[] parts = versionString.split("\\.");

        if (parts.length == 0) {
            return "";
        } else {
            return parts[0];
        }
    }

    @Deprecated
    public static String formatSubScore(double score) {
        return FormatUtil.toPlainString(score);
    }

    @Deprecated
    public static String formatScore(double score) {
        // Rounds to the nearest whole number before formatting, so 1234.5 becomes "1235".
        return FormatUtil.toIntegerString(Math.round(score));
    }

    @Deprecated
    public static JSONObject mapResultToJson(BenchmarkResultDbEntry result) {
        JSONObject json = new JSONObject();

        // Any exception while filling stops at that key; the error is logged and the partly filled
        // object is still returned.
        try {

            json.put("id", String.valueOf(result.getId()));
            json.put("score", formatScore(result.getMarkScore()));
            json.put("graphics_score", formatScore(result.getGraphicsScore()));
            json.put("physics_score", formatScore(result.getPhysicsScore()));
            json.put("demo_fps", formatSubScore(result.getDemoFps()));
            json.put("gt1_fps", formatSubScore(result.getGt1Fps()));
            json.put("gt2_fps", formatSubScore(result.getGt2Fps()));
            json.put("physics_fps", formatSubScore(result.getPhysicsFps()));
            json.put("default_settings", result.isDefaultSettingsUsed());
            json.put("benchmark_test",
                    result.getResult().getTestAndPresetType().getJavaConstantName());
            json.put("os", result.getAndroidVersion());
            json.put("benchmark_version", result.getTestVersion());
            // SimpleDateFormat uses the device's default time zone, so the stored UTC date appears
            // in local time.
            json.put("date", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(result.getUtcDate()));

        } catch (Exception ex) {
            log.error("Error converting result to JSON object", ex);
        }

        return json;
    }


}
