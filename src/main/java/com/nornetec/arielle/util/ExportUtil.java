/*
 * Static helpers that turn result types into display captions and XML element names.
 * getXmlExportName chains the other pieces. getUiName picks a caption from a patched-name map, the
 * workload type or the result type's own names. getUniquifyingPrefix adds a test or product
 * qualifier, and removeProductPrefix strips a product name. sanitizeUiNameForXmlElementName then
 * squeezes the caption into a space-free token with its leading non-letters removed.
 */
package com.nornetec.arielle.util;

import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.ResultTypeMapping;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadType;

import java.util.regex.Pattern;

public class ExportUtil {

    public final static String REPLACE_NON_ALNUM_WITH_SPACE_REGEX = "[^\\p{Alnum}]+"; // matches one or more non-alpha-numeric chars (split points for word capitalization)

    public final static Pattern REPLACE_NON_ALNUM_WITH_SPACE_PATTERN = Pattern.compile(REPLACE_NON_ALNUM_WITH_SPACE_REGEX); // used to produce "white spaces around splitting characters" consolidated to one char

    public final static String REMOVE_SPACES_REGEX = "\\s+";

    public final static Pattern REMOVE_SPACES_PATTERN = Pattern.compile(REMOVE_SPACES_REGEX);

    public final static String REMOVE_LEADING_NON_LETTER_REGEX = "^[^\\p{Alpha}]+"; // matches any leading non-alpha characters

    public final static Pattern REMOVE_LEADING_NON_LETTER_PATTERN = Pattern.compile(REMOVE_LEADING_NON_LETTER_REGEX);

    public final static String REPLACE_WITH_UNKNOWN_REGEX = "\\?+";

    // "?" handling ->
    // "Android Battery Life Current Role :: Standby (?)" -
    // should be "Android Battery Life Current Role Standby Unknown"
    public final static Pattern REPLACE_WITH_UNKNOWN_PATTERN = Pattern.compile(REPLACE_WITH_UNKNOWN_REGEX);

    /**
     * Order matters: question marks become 'Unknown' before other punctuation collapses to spaces,
     * or they would be lost. For example, '3D test?' becomes '3D testUnknown', keeps its single
     * space, loses the leading '3', goes through WordUtils.capitalizeWords, and then has all
     * whitespace removed. If nothing is left after these steps, IllegalArgumentException is
     * thrown.
     */
    public static String sanitizeUiNameForXmlElementName(String uiName) {
        String capitalizedUnknown = REPLACE_WITH_UNKNOWN_PATTERN.matcher(uiName).replaceAll("Unknown");
        String spacified = REPLACE_NON_ALNUM_WITH_SPACE_PATTERN.matcher(capitalizedUnknown).replaceAll(" ");
        String capitalized = WordUtils.capitalizeWords(REMOVE_LEADING_NON_LETTER_PATTERN.matcher(spacified).replaceAll(""));
        String sanitized = REMOVE_SPACES_PATTERN.matcher(capitalized).replaceAll(""); // remove all spaces
        if (sanitized.length() == 0) {
            throw new IllegalArgumentException("Nothing left after sanitizing input:" + uiName);
        }
        return sanitized;
    }

    @Deprecated
    public static String removeProductPrefix(String nameWithPossibleProductPrefix) {

        // The 'Pcm85' check is case-sensitive and returns at once with the first five characters
        // cut. Otherwise products are tried in Product.SUPPORTED order. The first case-insensitive
        // match of the short name, or of the short name minus its first character, each followed
        // by a space, is cut. For example, a short name 'Abc' would strip a leading 'abc ' or 'BC
        // '.
        if (nameWithPossibleProductPrefix.startsWith("Pcm85")) {
            return nameWithPossibleProductPrefix.substring(5);
        }

        for (Product product : Product.SUPPORTED) {
            String prefix = product.getShortName() + " ";
            if (nameWithPossibleProductPrefix.toLowerCase().startsWith(prefix.toLowerCase())) {
                nameWithPossibleProductPrefix = nameWithPossibleProductPrefix.substring(prefix.length());
                break;
            }
            prefix = product.getShortName().substring(1) + " ";
            if (nameWithPossibleProductPrefix.toLowerCase().startsWith(prefix.toLowerCase())) {
                nameWithPossibleProductPrefix = nameWithPossibleProductPrefix.substring(prefix.length());
                break;
            }
        }
        return nameWithPossibleProductPrefix;
    }

    @Deprecated
    public static String getUniquifyingPrefix(ResultType resultType) {
        TestAndPresetType t;
        // If pickSingleTestAndPreseType throws, the UNKNOWN type and its family are used instead.
        try {
            t = resultType.pickSingleTestAndPreseType();
        } catch (Exception ignored) {
            t = TestAndPresetType.UNKNOWN;
        }
        BenchmarkTestFamily ft = t.getBenchmarkTestFamily();
        String prefix;
        // Modern families use the test-and-preset UI name. DM-prefixed result types use the family
        // test name, with the preset name appended unless the preset is DEFAULT. Any other type
        // uses the name of the first host product the family yields.
        if (BenchmarkTestFamily.MODERN_3DMARK_TEST.contains(ft)) {
            prefix = t.getUiName();
        } else {
            if (resultType.name().startsWith("DM")) {
                String testNamePart = ft.getTestName();
                if (resultType.getPreset() == Preset.DEFAULT) {
                    prefix = testNamePart;
                } else {
                    prefix = ft.getTestName() + " " + resultType.getPreset().getName();
                }
            } else {
                prefix = ft.getHostProducts().iterator().next().getName();
            }
        }
        return prefix;
    }

    @Deprecated
    public static String getUiName(boolean useQualifiedName,
                                   ResultType resultType,
                                   ImmutableMap<ResultType, String> patchedUiNames) {
        String uiCaption;

        TestAndPresetType t;
        try {
            t = resultType.pickSingleTestAndPreseType();
        } catch (Exception ignored) {
            t = TestAndPresetType.UNKNOWN;
        }
        BenchmarkTestFamily ft = t.getBenchmarkTestFamily();

        // Precedence: a patched name wins, then a known workload type's UI name (never qualified),
        // then the result type's own names. The qualified form prepends getUniquifyingPrefix,
        // except for a patched name in a modern family.
        if (patchedUiNames.containsKey(resultType)) {
            if (useQualifiedName) {
                if (BenchmarkTestFamily.MODERN_3DMARK_TEST.contains(ft)) {
                    uiCaption = patchedUiNames.get(resultType);
                } else {
                    uiCaption = getUniquifyingPrefix(resultType) + " " + patchedUiNames.get(resultType);
                }
            } else {
                uiCaption = patchedUiNames.get(resultType);
            }
        } else {
            WorkloadType wt = ResultTypeMapping.getWorkloadType(resultType);
            if (wt == WorkloadType.UNKNOWN) {
                if (BenchmarkTestFamily.MODERN_3DMARK_TEST.contains(ft)) {

                    if (useQualifiedName) {
                        uiCaption = getUniquifyingPrefix(resultType) + " " + resultType.getUiName();
                    } else {
                        uiCaption = resultType.getUiName();
                    }

                } else {
                    if (resultType.name().startsWith("DM")) {
                        if (useQualifiedName) {
                            uiCaption = getUniquifyingPrefix(resultType) + " " + resultType.getUiName();
                        } else {
                            uiCaption = resultType.getUiName();
                        }
                    } else {
                        // Neither modern nor DM: the camel-case name is split into words, and the
                        // product prefix is kept only in the qualified form.
                        uiCaption = WordUtils.camelCaseToWords(resultType.getCamelCaseName());
                        if (!useQualifiedName) {
                            uiCaption = removeProductPrefix(uiCaption);
                        }
                    }
                }
            } else {
                uiCaption = wt.getUiName();
            }
        }

        return uiCaption;
    }

    @Deprecated
    public static String getXmlExportName(ResultType resultType,
                                          ImmutableMap<ResultType, String> patchedUiNames) {

        // This always asks for the qualified caption, so non-modern types carry their test or
        // product prefix.
        boolean qualifyName = true;
        String camelCased = ExportUtil.getUiName(qualifyName, resultType, patchedUiNames);
        String xmlName = sanitizeUiNameForXmlElementName(camelCased);
        return xmlName;
    }

}
