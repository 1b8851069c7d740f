/*
 * Reports version facts for the running app: its package version name, whether the device declares
 * a TV system feature, a work version read from a bundled dependency properties resource, and an
 * OpenGL ES version parsed from a renderer string. Instance methods read through the Context given
 * to the constructor, while getOpenGLVersion is static and needs none. getVersionName,
 * getWorkVersion and getOpenGLVersion fall back to "unknown", an empty string or version 0.0.0
 * respectively instead of throwing.
 */
package com.nornetec.booga.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.Product;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionUtil {

	/**
	 * Returned by getVersionName when the package lookup fails or versionName is null.
	 */
	final public static String UNABLE_TO_DETERMINE_UI_VERSION = "unknown";

	private final static Logger logger = LoggerFactory.getLogger(VersionUtil.class);

	private final Context ctx;

	public VersionUtil(Context ctx) {
		this.ctx = ctx;
	}

	public boolean isAndroidTv() {
		boolean isAndroidTv = ctx.getPackageManager().hasSystemFeature("com.google.android.tv");
		logger.debug("Recognized as android tv: " + isAndroidTv);
		return isAndroidTv;
	}

	public String getVersionName() {
		String versionName;
		try {
			// Flags 0 request only basic package info, which includes versionName.
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionName = packageInfo.versionName;
			if (versionName == null)
				versionName = UNABLE_TO_DETERMINE_UI_VERSION;
		} catch (PackageManager.NameNotFoundException e) {
			logger.error(
					"com.nornetec.dmandroid.application.util.VersionUtil",
					"Unable to get package name for retrieving android application version",
					e);
			versionName = UNABLE_TO_DETERMINE_UI_VERSION;
		}

		return versionName;
	}

	public String getWorkVersion() {
		// Returned empty when no property key matches.
		String workVerString = "";
		Set<String> depSet;
		Properties properties = loadDependencies(Product.PCM_ANDROID);
		// Set iteration order is not defined, so if several keys match, the last one visited wins.
		depSet = properties.stringPropertyNames();

		for (Iterator<String> i = depSet.iterator(); i.hasNext();) {
			String property = i.next();

			// looking for a three-part property whose middle part is 'PCMarkAndroidWork' and which ends with '/version'
			if (property.endsWith("/version")) {
				String split[] = property.split("/");
				// Only keys with exactly three segments count; "a/b/c/version" splits into four
				// and is skipped.
				if (split.length != 3)
					continue;
				if (split[1].equals("PCMarkAndroidWork")) {
					String verString = properties.getProperty(property);
					workVerString = new Version(verString).getVersionString(2);
				}
			}
		}
		return workVerString;
	}

	public static Version getOpenGLVersion(String openGLString) {
		// "OpenGL ES 3.2 build" yields "3.2"; "OpenGL ES-CM 1.1" fails to match because a space
		// must follow "ES".
		Pattern p = Pattern.compile("^OpenGL ES (\\d+\\.\\d+).*$");
		Matcher m = p.matcher(openGLString);
		if (m.matches()) {
			return new Version(m.group(1));
		}
		return new Version("0.0.0");
	}

	private Properties loadDependencies(Product application) {

		ClassLoader classLoader = VersionUtil.class.getClassLoader();
		// The resource name is the product short name plus "-dependencies.properties", looked up
		// at the class loader root.
		InputStream stream = classLoader.getResourceAsStream(application.getShortName() + "-dependencies.properties");
		if (stream == null) {
			logger.error("could not find dependency properties, unable to report dependencies and versions in the result file");
			return new Properties();
		} else {
			Properties properties = new Properties();
			try {
				// On IOException the possibly partly filled Properties is still returned.
				properties.load(stream);
			} catch (IOException e) {
				logger.error(
						"failed to load dependency properties, unable to report dependencies and versions in the result file",
						e);
			} finally {
				try {
					// Closed in finally on both paths; a failed close is logged only at debug
					// level.
					stream.close();
				} catch (IOException e) {
					logger.debug("failed to close dependency properties stream", e);
				}
			}
			return properties;
		}
	}
}
