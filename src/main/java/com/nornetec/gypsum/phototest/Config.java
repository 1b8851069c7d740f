/*
 * Collects the photo test's run options from an optional Properties set; a null set means normal
 * mode, with every option at its built-in default. The constructor reads each key through the
 * three static getters. Each getter falls back to the default when the set or the key is missing.
 * It throws a RuntimeException on a value it cannot parse, so one bad key makes construction fail.
 */
package com.nornetec.gypsum.phototest;

import java.util.Properties;

/**
 * Build and other configuration-related options
 */
public class Config {
    /**
     * Fixed at build time, and it also sets FACE_DETECT_ROUNDS to 1 when true or 3 when false.
     */
    public static final boolean GOLDEN = false;

    public final boolean DEV_MODE;
    public final boolean ENABLE_DUMP;
    public final long DELAY_AFTER_FILTER_MS;
    public final int FILTER_ROUNDS;
    public final int FILTER_ROUNDS_NOPARAM;
    public final int FACE_SUBSAMPLE;
    public final boolean PHASED_EFFECTS;

    public final static int FACE_DETECT_ROUNDS = GOLDEN ? 1 : 3;

    public final boolean LOG_OPENGL;
    public final boolean GLSURFACEVIEW_LOG;
    public final boolean GLSURFACEVIEW_ERRORCHECK;
    public final boolean FULL_SCREEN;
    public final boolean SKIP_SAVE;
    public final String ASSETS_PATH;

    Config(boolean enableDump, Properties p) {
        ENABLE_DUMP    =  enableDump;
        // Development mode is on exactly when a Properties set was supplied, whatever keys it
        // holds.
        DEV_MODE       =  (p != null);
        // A no_idle of true removes the pause; otherwise the pause is 1000 ms.
        DELAY_AFTER_FILTER_MS = getBoolean(p, "no_idle", false)    ?  0L  :  1000L;
        LOG_OPENGL     =  getBoolean(p, "gl_logs", false);
        FILTER_ROUNDS        =  getInt (p, "filter_rounds", 3);
        // Falls back to the value already read into FILTER_ROUNDS, so filter_rounds=5 without
        // filter_rounds_noparam gives 5 for both; this line must stay after the one above.
        FILTER_ROUNDS_NOPARAM      =  getInt(p, "filter_rounds_noparam", FILTER_ROUNDS);
        FACE_SUBSAMPLE       =  getInt (p, "face_subsample", 4);
        SKIP_SAVE      =  getBoolean(p, "skip_save", false);
        FULL_SCREEN    =  getBoolean(p, "full_screen", false);
        GLSURFACEVIEW_LOG        =  getBoolean(p, "glsurfaceview_logs", false);
        GLSURFACEVIEW_ERRORCHECK =  getBoolean(p, "glsurfaceview_errorcheck", false);
        ASSETS_PATH    =  getString(p, "assets", null);
        PHASED_EFFECTS =  getBoolean(p, "phased_effects", true);
    }

    // --------------------------------------------------------------------
    private static boolean getBoolean(Properties p, String name, boolean dflt) {
        if (p == null)
            return dflt;
        String v = p.getProperty(name);
        if (v == null)
            return dflt;
        // Only true or false in any letter case pass; yes or 1 throw here instead of silently
        // becoming false, as Boolean.parseBoolean alone would make them.
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(v);
        }
        throw new RuntimeException(String.format("Bad boolean property: %s=%s", name, v));
    }
    private static int getInt(Properties p, String name, int dflt) {
        if (p == null)
            return dflt;
        String v = p.getProperty(name);
        if (v == null)
            return dflt;
        try {
            // parseInt does not trim, so " 3" fails just like "three" and is reported with its key
            // name.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new RuntimeException(String.format("Bad int property: %s=%s", name, v));
        }
    }
    private static String getString(Properties p, String name, String dflt) {
        if (p == null)
            return dflt;
        String v = p.getProperty(name);
        if (v == null)
            return dflt;
        return v;
    }
}
