/*
 * Reads, writes and restores a license key kept as UTF-8 text in a file named key.txt.
 * readLicenseKey reads the copy in the app's external files directory, while storeKey and
 * restoreKey write and read the copy in internal files storage. getInstance keeps the first
 * Context it receives in a static singleton. An instance made with the public constructor borrows
 * that singleton's context, so getInstance must have run before storeKey or restoreKey is called
 * on it. Failures are logged and become an empty string or false instead of being thrown.
 */
package com.nornetec.gypsum.util;

import android.content.Context;

import com.nornetec.arielle.license.LicenseKeyFileHandler;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseKeyFileHandlerImpl implements LicenseKeyFileHandler {

    private static LicenseKeyFileHandlerImpl theInstance;
    /**
     * Set only by the Context constructor; the public constructor leaves it null.
     */
    private String EXTERNAL_KEY_FILE_PATH;
    private static final String KEY_FILE_NAME = "key.txt";
    private static final String CHARSET_NAME = "UTF-8";

    private Context context;

    private Logger logger = LoggerFactory.getLogger(LicenseKeyFileHandlerImpl.class);

    /**
     * LicenseManagerFactory creates this one by reflection, without a Context: storeKey and
     * restoreKey then use the context that getInstance was given.
     */
    public LicenseKeyFileHandlerImpl() {
    }

    private Context context() {
        // Falls back to the singleton's context when this instance was built without one.
        return context != null ? context : theInstance.context;
    }

    private LicenseKeyFileHandlerImpl(Context context) {
        this.context = context;
        this.EXTERNAL_KEY_FILE_PATH = context.getExternalFilesDir(null).getPath()
                + File.separator
                + KEY_FILE_NAME;
    }

    public static LicenseKeyFileHandlerImpl getInstance(Context context) {
        // Only the first call creates the instance, so Context arguments passed in later calls are
        // ignored.
        if (theInstance == null) {
            theInstance = new LicenseKeyFileHandlerImpl(context);
        }
        return theInstance;
    }

    public String readLicenseKey() {
        return readLicenseFileFromSdCard();
    }

    private String readLicenseFileFromSdCard() {
        String key = "";
        try {
            logger.debug("readLicenseFileFromSdCard()");
            File externalFile = new File(EXTERNAL_KEY_FILE_PATH);
            InputStream externalFileInputStream = new FileInputStream(externalFile);
            key = readLicenseFile(externalFileInputStream);
        } catch (Exception e) {
            // A missing file or any other error leaves the empty string set above as the result.
            logger.info("Did not find license key file from sdcard: " + e.getMessage());
        }
        return key;
    }


    private String readLicenseFile(InputStream is)
            throws FileNotFoundException, UnsupportedEncodingException, IOException {
        InputStreamReader licenseReader = new InputStreamReader(is, CHARSET_NAME);
        String key = CharStreams.toString(licenseReader);
        // Logs only the length, never the key text.
        logger.debug("License key read, length: {}", key.length());
        licenseReader.close();
        is.close();
        return key;
    }

	@Override
	public boolean storeKey(String key) {
    	try {
	    	File data = new File(context().getFilesDir().getPath());
	    	if(!data.exists()) {
	    		data.mkdir();
	    	}
    		File file = new File(data, KEY_FILE_NAME);
    		// FileOutputStream truncates an existing file, so a stored key replaces the previous
    		// one completely.
    		OutputStream os = new FileOutputStream(file);
    		os.write(key.getBytes(Charset.forName(CHARSET_NAME)));
    		os.close();
    		logger.debug("Wrote license key file");
    		return true;
    	} catch (Exception e) {
    		logger.error("Writing license key file failed: " + e.getMessage());
    	}
		return false;
	}

	@Override
	public String restoreKey() {
		String key = "";
		try {
			File file = new File(context().getFilesDir().getPath() + File.separator + KEY_FILE_NAME);
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis, CHARSET_NAME);
			key = CharStreams.toString(isr);
			isr.close();
			logger.debug("Read license key from file");
		} catch (Exception e) {
			logger.error("License key file reading failed: " + e.getMessage());
		}
		return key;
	}

}
