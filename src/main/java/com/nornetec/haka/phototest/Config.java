/*
 * Turns an optional set of developer properties into fixed settings for a run; with no properties
 * every setting takes its default and DEV_MODE is false. Each property is read through a small
 * typed getter that falls back to the default when the key is absent and throws on a malformed
 * value.
 */
package com.nornetec.haka.phototest;

import java.util.Properties;

public class Config
{
    public final boolean ENABLE_DUMP;

    // devmode
    public final boolean DEV_MODE;
    public final long DELAY_AFTER_FILTER_MS;
    public final boolean LOG_OPENGL;
    public final int FILTER_ROUNDS;
    public final int FILTER_ROUNDS_NOPARAM;
    public final int FACE_SUBSAMPLE;
    public final boolean SKIP_SAVE;
    public final boolean FULL_SCREEN;
    public final boolean GLSURFACEVIEW_LOG;
    public final boolean GLSURFACEVIEW_ERRORCHECK;
    public final String ASSETS_PATH;
    public final boolean PHASED_EFFECTS;
    public static final boolean GOLDEN = Common.GOLDEN;
    public static final int FACE_DETECT_ROUNDS = 3;

    Config(boolean ENABLE_DUMP, Properties dev_prop)
    {
        this.ENABLE_DUMP = ENABLE_DUMP;

        // Any properties object, even an empty one, turns dev mode on.
        this.DEV_MODE = (null != dev_prop);

        // no_idle=true drops the pause after each filter from 1000 ms to 0.
        this.DELAY_AFTER_FILTER_MS = getBoolean(dev_prop, "no_idle", false) ? 0 : 1000;
        this.LOG_OPENGL = getBoolean(dev_prop, "gl_logs", false);

        this.FILTER_ROUNDS = getInt(dev_prop, "filter_rounds", 3);
        // Defaults to whatever FILTER_ROUNDS resolved to, so setting only filter_rounds=5 gives 5
        // for both.
        this.FILTER_ROUNDS_NOPARAM = getInt(dev_prop, "filter_rounds_noparam", this.FILTER_ROUNDS);

        this.FACE_SUBSAMPLE = getInt(dev_prop, "face_subsample", 4);
        this.SKIP_SAVE = getBoolean(dev_prop, "skip_save", false);
        // GOLDEN forces full screen whatever the property says.
        this.FULL_SCREEN = Common.GOLDEN || getBoolean(dev_prop, "full_screen", false);
        this.GLSURFACEVIEW_LOG = getBoolean(dev_prop, "glsurfaceview_logs", false);
        this.GLSURFACEVIEW_ERRORCHECK = getBoolean(dev_prop, "glsurfaceview_errorcheck", false);
        this.ASSETS_PATH = getString(dev_prop, "assets", null);
        // Unlike the other flags, this one defaults to true.
        this.PHASED_EFFECTS = getBoolean(dev_prop, "phased_effects", true);
    }

    private static boolean getBoolean(Properties prop, String key, boolean def)
    {
        if (prop == null)
        {
            return def;
        }

        String s = prop.getProperty(key);
        if (s == null)
        {
            return def;
        }

        // Only "true" or "false", in any letter case, are accepted. A value such as "yes" or "1"
        // throws here instead of being read as false, which Boolean.parseBoolean alone would do.
        if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false"))
        {
            throw new RuntimeException(String.format("Bad boolean property: %s=%s", key, s));
        }

        return Boolean.parseBoolean(s);
    }

    private static int getInt(Properties prop, String key, int def)
    {
        if (prop == null)
        {
            return def;
        }

        String s = prop.getProperty(key);
        if (s != null)
        {
            try
            {
                // Any value Integer.parseInt accepts is taken, including negatives, while "3.5" or
                // "abc" throw.
                def = Integer.parseInt(s);
            } catch (NumberFormatException e)
            {
                throw new RuntimeException(String.format("Bad int property: %s=%s", key, s));
            }
        }
        return def;
    }

    private static String getString(Properties prop, String key, String def)
    {
        if (prop == null)
        {
            return def;
        }

        String str = prop.getProperty(key);
        if (null != str)
        {
            def = str;
        }

        return def;
    }
}
