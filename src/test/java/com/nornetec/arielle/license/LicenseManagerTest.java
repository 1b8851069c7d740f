/*
 * Checks that the licence manager falls back to BASIC in two cases, using the key file handler of
 * the Robolectric application. The first case has no key file at all. The second has a key.txt
 * holding a well-formed key whose checksum fails. A helper states what a BASIC licence permits and
 * forbids.
 */
package com.nornetec.arielle.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.nornetec.AppTestRunner;
import com.nornetec.arielle.license.model.LicenseInfo;
import com.nornetec.arielle.license.model.LicenseOption;
import com.nornetec.arielle.license.model.LicenseType;
import com.nornetec.gypsum.util.LicenseKeyFileHandlerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The licence as fullInitialize registers it: key.txt read, registered, BASIC without a valid key. */
@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class LicenseManagerTest {

    @Test
    public void missingOrInvalidKeyGivesBasic() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LicenseKeyFileHandlerImpl handler = LicenseKeyFileHandlerImpl.getInstance(app);
        LicenseManager manager = LicenseManagerFactory.getLicenseManager();

        // no key.txt
        assertFalse(manager.registerLicenseKey(handler, handler.readLicenseKey()));
        assertBasic(manager.getLicenseInfo());

        // a well-formed key whose checksum does not match
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "key.txt"))) {
            out.write("PCMA-PRO-22222-22222-22222-22222".getBytes(StandardCharsets.UTF_8));
        }
        // A rejected key must both return false and leave the licence at BASIC.
        assertFalse(manager.registerLicenseKey(handler, handler.readLicenseKey()));
        assertBasic(manager.getLicenseInfo());
    }

    /**
     * BASIC still allows network use but neither automation runs nor custom runs.
     */
    private static void assertBasic(LicenseInfo info) {
        assertEquals(LicenseType.BASIC, info.getLicenseType());
        assertTrue(info.isNetworkUseAllowed());
        assertFalse(info.isOptionAllowed(LicenseOption.AUTOMATION_RUN_ALLOWED));
        assertFalse(info.isCustomRunAllowed());
    }
}
