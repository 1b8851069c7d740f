/*
 * Turns a CSV column header back into the series key that wrote it. The two fixed names are
 * checked first, then a variant prefix, which recurses on the rest of the name. Last come
 * slash-separated device keys, whose first part and part count pick the class. A header that fits
 * none of these, or whose parts fail to parse, becomes an UndefinedKey holding the name, so an
 * unknown or malformed column does not throw.
 */
package com.nornetec.arielle.monitoring;

import com.nornetec.arielle.monitoring.keys.BatterySeriesKey;
import com.nornetec.arielle.monitoring.keys.CpuCoreSeriesKey;
import com.nornetec.arielle.monitoring.keys.CpuLoadSeriesKey;
import com.nornetec.arielle.monitoring.keys.CpuSeriesKey;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.monitoring.keys.GpuSeriesKey;
import com.nornetec.arielle.monitoring.keys.RunTimeSeriesKey;
import com.nornetec.arielle.monitoring.keys.UndefinedKey;
import com.nornetec.arielle.monitoring.keys.VariantSeriesKey;

public final class SeriesKeyUtil {
    private SeriesKeyUtil() {
    }

    /**
     * The key a CSV column header names; an UndefinedKey when no key has that name.
     */
    public static SeriesKey parseByName(String name) {
        if (RunTimeSeriesKey.NAME.equals(name)) {
            return RunTimeSeriesKey.INSTANCE;
        }
        if (EventSeriesKey.NAME.equals(name)) {
            return EventSeriesKey.INSTANCE;
        }
        try {
            int variantEnd = name.indexOf(VariantSeriesKey.VARIANT_SEPARATOR);
            // variantEnd > 0 requires a non-empty variant before the separator. The inner key is
            // parsed from the rest, and an unknown inner key makes the whole name undefined rather
            // than a variant of it.
            if (variantEnd > 0) {
                SeriesKey inner = parseByName(name.substring(variantEnd + 1));
                if (!(inner instanceof UndefinedKey)) {
                    return new VariantSeriesKey(DataVariant.valueOf(name.substring(0, variantEnd)), inner);
                }
                return new UndefinedKey(name);
            }
            // The layout is part/sampling/source/variable plus extras. For example, a CpuCore key
            // needs six parts, the last two being the processor and core indexes. The three shared
            // parts are parsed before the first part is checked, so a bad one gives an
            // UndefinedKey even when the part is known.
            String[] parts = name.split("/");
            if (parts.length >= 4) {
                SamplingInfo sampling = SamplingInfo.parse(parts[1]);
                DataSourceType source = DataSourceType.valueOf(parts[2]);
                VariableType variable = VariableType.valueOf(parts[3]);
                if (parts[0].equals(BatterySeriesKey.PART) && parts.length == 4) {
                    return new BatterySeriesKey(sampling, source, variable);
                } else if (parts[0].equals(CpuSeriesKey.PART) && parts.length == 4) {
                    return new CpuSeriesKey(sampling, source, variable);
                } else if (parts[0].equals(CpuLoadSeriesKey.PART) && parts.length == 5) {
                    return new CpuLoadSeriesKey(sampling, source, variable, Integer.parseInt(parts[4]));
                } else if (parts[0].equals(CpuCoreSeriesKey.PART) && parts.length == 6) {
                    return new CpuCoreSeriesKey(sampling, source, variable, Integer.parseInt(parts[4]),
                            Integer.parseInt(parts[5]));
                } else if (parts[0].equals(GpuSeriesKey.PART) && parts.length == 5) {
                    return new GpuSeriesKey(sampling, source, variable, parts[4]);
                }
            }
        } catch (IllegalArgumentException e) {
            // not a known key
        }
        // Reached when nothing matched, a part count did not fit its part, or valueOf or parseInt
        // threw. Both throw IllegalArgumentException or its NumberFormatException subclass, which
        // the catch above absorbs.
        return new UndefinedKey(name);
    }
}
