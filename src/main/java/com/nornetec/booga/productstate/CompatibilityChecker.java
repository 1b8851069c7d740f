/*
 * Decides whether a test's compatibility requirements are met on this device. It uses the Android
 * SDK level and the GLES version, driver and extension string given at construction.
 * checkCompatibility runs four checks in a fixed order: SDK, GLES version, extensions, then
 * driver. It returns the shared CompatibilityIssue for the first check that fails, or null when
 * all pass. A check passes when its requirement is null, and the GLES checks also pass when the
 * matching device value is null, so the no-argument constructor effectively checks only the SDK
 * level.
 */
package com.nornetec.booga.productstate;

import android.os.Build;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.productdb.CompatibilityRequirements;

import java.util.Set;

public class CompatibilityChecker {

    private final Version glesVersion;
    private final String glesDriver;
    private final String glesExtensions;

    public CompatibilityChecker() {
        this.glesVersion = null;
        this.glesDriver = null;
        this.glesExtensions = null;
    }

    public CompatibilityChecker(Version glesVersion, String glesDriver, String glesExtensions) {
        this.glesVersion = glesVersion;
        this.glesDriver = glesDriver;
        this.glesExtensions = glesExtensions;
    }


    /**
     * The requirements must not be null because they are dereferenced at once. Because of the
     * fixed order, an SDK failure hides any GLES problem.
     */
    public CompatibilityIssue checkCompatibility(CompatibilityRequirements requirements) {
        if (!checkSdkVersion(requirements.getMinSdkVersion())) {
            return CompatibilityIssue.COMPATIBILITY_ISSUE_SDK_VERSION;
        }
        if (!checkOpenGLVersion(requirements.getMinGlesVersion())) {
            return CompatibilityIssue.COMPATIBILITY_ISSUE_OPENGL_VERSION;
        }
        if (!checkOpenGlExtensions(requirements.getGlesExtensions())) {
            return CompatibilityIssue.COMPATIBILITY_ISSUE_OPENGL_EXTENSIONS;
        }
        if (!checkForValidOpenGlDriver(requirements.getIncompatibleGlesDrivers())) {
            return CompatibilityIssue.COMPATIBILITY_ISSUE_OPENGL_DRIVER;
        }
        return null;
    }


    public boolean checkSdkVersion(Integer requirement) {
        if (requirement == null) {
            return true;
        }
        // For example, a requirement of 21 fails on a device whose SDK_INT is 19.
        return Build.VERSION.SDK_INT >= requirement;
    }

    private boolean checkOpenGLVersion(Version requirement) {
        if (requirement != null && glesVersion != null) {
            return glesVersion.isGreaterThanOrEquals(requirement);
        }
        return true;
    }

    /**
     * The requirement is a set of groups, and each group must have at least one extension present.
     * For example, {{A,B},{C}} passes when the string holds B and C but fails when it holds only
     * A. String.contains matches substrings, so an extension name found inside a longer name also
     * counts. An empty group always fails. A null extension string satisfies any non-empty group.
     */
    private boolean checkOpenGlExtensions(Set<Set<String>> requirement) {
        if (requirement != null && !requirement.isEmpty()) {
            for (Set<String> alternatives : requirement) {
                boolean alternativesMet = false;
                for (String extension : alternatives) {
                    if (glesExtensions == null || glesExtensions.contains(extension)) {
                        alternativesMet = true;
                    }
                }
                if (!alternativesMet) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkForValidOpenGlDriver(Set<String> requirement) {
        if (requirement != null && glesDriver != null) {
            // The driver string must not equal any entry in the set of incompatible drivers; only
            // exact equality counts.
            return !requirement.contains(glesDriver);
        }
        return true;
    }

    public String getGlesDriver() {
        return glesDriver;
    }

    public String getGlesExtensions() {
        return glesExtensions;
    }
}
