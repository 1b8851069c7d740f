/*
 * Static helpers that move benchmark run state and workload data between XML, Android intents and
 * saved-state bundles. Run state is serialized to XML through the shared BenchmarkRunUtil
 * serializer. For a bundle, that XML is packed into a byte array and later unpacked and parsed
 * back; intents instead carry plain XML strings under fixed extra keys. Test type, preset and
 * version requested by an intent are resolved against the test database, falling back to
 * caller-supplied defaults when extras are missing or unknown. Data returned by a workload
 * activity is unpacked, parsed and checked against the activity result code, and every failure
 * becomes an error result rather than an exception.
 */
package com.nornetec.booga.workload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.nornetec.arielle.model.ApplicationInfo;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.UnknownTestAndPresetType;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.util.BenchmarkRunStateBuilder;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.util.SystemInfoUtil;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class BenchmarkUtil {
	private static final Logger logger = LoggerFactory.getLogger(BenchmarkUtil.class);

	/**
	 * Bundle key shared by saveBenchmarkRunStateIntoBundle and
	 * extractSavedBenchmarkRunContextFromBundle; both sides must use it for a restore to find the
	 * packed XML.
	 */
	public static final String SAVED_BMRUN_CONTEXT_KEY = "BENCHMARK_RUN_CONTEXT";

	/**
	 * Reads the whole file at the absolute path as UTF-8 and parses it with the serializer's
	 * deserializeDocumentInvalid, unlike the intent and bundle readers, which go through the
	 * BenchmarkRunUtil helper methods.
	 */
	public static BenchmarkRunState extractBenchmarkRunContextFromFile(String path) {
		String xml = Booga.files.absolute(path).readString("UTF-8");
		logger.info("extractSavedBenchmarkRunContextFromFile got xml string of length:{}", xml.length());
		Document doc = XmlUtil.stringToDocument(xml);
		return BenchmarkRunUtil.SERIALIZER.deserializeDocumentInvalid(doc);
	}

	/**
	 * Builds a run state holding one explicitly requested test, then fills in the rest from test
	 * definitions found on the classpath relative to this class. The processor count given to the
	 * builder is 0 here, while complementBmRunState passes the device's available processors.
	 */
	public static BenchmarkRunState getDefaultSingleTestRunState(Product product, Version apiVersion,
			TestAndPresetType testAndPresetType, Version version, String deviceModel) {
		BenchmarkTestVersion btv = new BenchmarkTestVersion(testAndPresetType, version);
		BenchmarkRunState runState = new BenchmarkRunState(product, apiVersion,
				new BenchmarkTestInfoItem(btv, TestRunType.EXPLICIT));

		BenchmarkRunStateBuilder.complementBenchmarkRunState(runState,
				new ClasspathBenchmarkTestDefRepository(BenchmarkUtil.class), false, 0, deviceModel);
		return runState;
	}

	/**
	 * Requires a non-empty XML string in the BenchmarkRunXml extra; a missing or empty extra
	 * throws IllegalArgumentException before any parsing. Parsing uses the non-strict variant.
	 */
	public static BenchmarkRunState extractBenchmarkRunStateFromIntent(Intent intent) {
		String contextString = intent.getStringExtra("com.nornetec.android.BenchmarkRunXml");
		if (contextString == null || contextString.length() == 0) {
			throw new IllegalArgumentException(
					"Bundle key com.nornetec.android.BenchmarkRunXml should contain Nornetec benchmark run XML.");
		}

		return BenchmarkRunUtil.getBenchmarkRunContextFromXmlNotStrict(contextString);
	}

	/**
	 * Any failure while serializing or packing is logged and swallowed, so the bundle is simply
	 * left without the key.
	 */
	public static void saveBenchmarkRunStateIntoBundle(Bundle toState, BenchmarkRunState runState) {
		try {
			final String contextXml = serializeBenchmarkRunStateToXml(runState);
			byte[] packed = XmlUtil.pack(contextXml);
			toState.putByteArray(SAVED_BMRUN_CONTEXT_KEY, packed);
		} catch (Exception e) {
			logger.warn("failed to create saved state", e);
		}
	}

	/**
	 * Reverse of saveBenchmarkRunStateIntoBundle: takes the packed bytes stored under
	 * SAVED_BMRUN_CONTEXT_KEY, unpacks them to XML and parses it with the strict
	 * getBenchmarkRunContextFromXml.
	 */
	public static BenchmarkRunState extractSavedBenchmarkRunContextFromBundle(Bundle bundle) {

		final byte[] packed = bundle.getByteArray(SAVED_BMRUN_CONTEXT_KEY);
		logger.info("extractSavedBenchmarkRunContextFromBundle got xml string of length:{}", packed.length);
		return BenchmarkRunUtil.getBenchmarkRunContextFromXml(XmlUtil.unpack(packed));
	}

	/**
	 * Completes the run state only for the three products in the set, using classpath test
	 * definitions and the available processor count, then records the application version as an
	 * info item. The version is the package versionName with the build flavor appended after a
	 * space when the flavor is non-empty, e.g. "1.2" with flavor "beta" gives "1.2 beta".
	 */
	public static void complementBmRunState(BenchmarkRunState runState, Context context, String deviceModel) {
		ImmutableList<Object> validationIssues = ImmutableList.of();
		Set<Product> complementables = ImmutableSet.of(Product.DM_ANDROID, Product.PCM_ANDROID, Product.TEST);
		int processors = SystemInfoUtil.getAvailableProcessors();

		logger.info("complementables: {}", complementables);
		logger.info("product to complement: {}", runState.getProduct());
		if (complementables.contains(runState.getProduct())) {
			BenchmarkRunStateBuilder.complementBenchmarkRunState(runState,
					new ClasspathBenchmarkTestDefRepository(BenchmarkUtil.class), false, processors, deviceModel);
			logger.info("validation errors in complement: {}", validationIssues);
		}

		String productVersionNumber = getProductVersion(context);
		if (runState != null && productVersionNumber != null) {
			// Creates the ApplicationInfo holder when absent so setInfo below has a target.
			if (runState.getApplicationInfo() == null) {
				runState.setApplicationInfo(new ApplicationInfo());
			}

			final String application_version;
			final String flavor = Booga.getVersionFlavor();
			if (!flavor.equals("")) {
				application_version = productVersionNumber + " " + flavor;
			} else {
				application_version = productVersionNumber;
			}
			runState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_VERSION, application_version));
		}
	}

	/**
	 * Looks up this app's own package info by its package name; any failure is logged and yields
	 * an empty string, not null.
	 */
	private static String getProductVersion(Context context) {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pinfo.versionName;
		}
		catch (Exception e) {
			logger.error("Getting current application version", e);
			return "";
		}
	}

	/**
	 * Resolves the test to run from intent extras in priority order. A legacy BenchmarkTest extra
	 * is looked up by XML export name and wins outright. With neither type nor preset, the
	 * defaults are used. A preset alone is matched within the default family. A type alone is
	 * joined with the default preset's short name. Both are joined as "type-preset", e.g. "x" and
	 * "y" give "x-y". Unknown combined names fall back to the default test with a warning.
	 */
	public static TestAndPresetType readTestAndPresetType(Intent intent, BenchmarkTestFamily defaultTestType,
			Preset defaultPreset) {
		String oldTtype = intent.getStringExtra("com.nornetec.android.BenchmarkTest");
		if (oldTtype != null) {
			return TestDb.getTestByXmlExportName(oldTtype);
		}

		String testType = intent.getStringExtra("com.nornetec.android.BenchmarkTestType");
		String presetType = intent.getStringExtra("com.nornetec.android.BenchmarkTestPreset");

		if (testType == null && presetType == null) {
			return TestDb.getTest(defaultTestType, defaultPreset);
		}

		if (testType == null && presetType != null) {
			// Returns the first family member whose short name ends in "-" plus the preset, so the
			// iteration order of getTestsByFamily decides between several matches.
			for (TestAndPresetType t : TestDb.getTestsByFamily(defaultTestType)) {
				if (t.getShortName().endsWith("-" + presetType)) {
					return t;
				}
			}
			TestAndPresetType def = TestDb.getTest(defaultTestType, defaultPreset);
			logger.warn("could not parse preset short name {} as a benchmark test type, using default {}", presetType,
					def);
			return def;
		}

		if (testType != null && presetType == null) {
			return getTestAndPresetTypeByShortName(testType + "-" + defaultPreset.getShortName(), defaultTestType,
					defaultPreset);
		}

		return getTestAndPresetTypeByShortName(testType + "-" + presetType, defaultTestType, defaultPreset);

	}

	/**
	 * The UNKNOWN sentinel is compared by identity and replaced by the default test, so this
	 * method never returns it.
	 */
	private static TestAndPresetType getTestAndPresetTypeByShortName(String shortname, BenchmarkTestFamily defaultTestType,
			Preset defaultPreset) {
		TestAndPresetType test = TestDb.findTestByShortName(shortname);
		if (test == UnknownTestAndPresetType.UNKNOWN) {
			TestAndPresetType def = TestDb.getTest(defaultTestType, defaultPreset);
			logger.warn("could not parse {} as a benchmark test type, using default {}", shortname, def);
			return def;
		} else {
			return test;
		}
	}

	/**
	 * Falls back to the default when the extra is absent or fails Version.isValid; an invalid
	 * string is logged rather than thrown.
	 */
	public static Version readVersion(Intent intent, Version defaultVersion) {
		String ver = intent.getStringExtra("com.nornetec.android.BenchmarkTestVersion");

		if (ver == null) {
			return defaultVersion;
		} else {
			if (Version.isValid(ver)) {
				return new Version(ver);
			} else {
				logger.warn("could not parse {} as a benchmark test type, using default {}", ver, defaultVersion.toString());
				return defaultVersion;
			}
		}
	}

	/**
	 * Null in, null out; otherwise the same as serializeBenchmarkRunStateToXml, which fails its
	 * precondition check on null.
	 */
	public static String serializeBenchmarkRunStateToXmlOrNull(BenchmarkRunState runState) {
		if (runState == null) {
			return null;
		}
		return serializeBenchmarkRunStateToXml(runState);
	}

	public static String serializeBenchmarkRunStateToXml(BenchmarkRunState runState) {
		Preconditions.checkNotNull(runState);
		Document doc = BenchmarkRunUtil.SERIALIZER.serializeDocument(runState);
		return XmlUtil.documentToString(doc);
	}

	/**
	 * Only a RuntimeException from parsing is caught; it is logged with the full XML and turned
	 * into null, which getWorkloadResult converts into an error result.
	 */
	public static WorkloadResult extractResultFromWorkloadReturnXml(String xml) {
		try {
			WorkloadResult wlResult = BenchmarkRunUtil.SERIALIZER.deserializeWorkloadResult(xml);
			return wlResult;
		} catch (RuntimeException e) {
			logger.error("Failed to parse xml returned from workload: " + xml, e);
			return null;
		}
	}

	/**
	 * Only the workload's settings are serialized and stored under the SettingsXml extra; the full
	 * XML is logged only at trace level.
	 */
	public static void storeWorkloadToIntent(Workload workload, Intent output) {
		String serialized = BenchmarkRunUtil.SERIALIZER.serializeSettings(workload.getSettings());
		logger.info("serialized workload size {}", serialized.length());
		logger.trace("SETTINGS FOR WORKLOAD {} \n {}", workload.getType(), serialized);
		output.putExtra("com.nornetec.android.SettingsXml", serialized);
	}

	/**
	 * Converts the intent returned by a workload activity into a result by checking each stage
	 * where data can be lost: a null intent, a missing WorkloadResultXml extra, bytes that fail to
	 * unpack, and XML that fails to parse. Each failure becomes an ERROR_WORKLOAD_RETURN_DATA
	 * result carrying the current looping counter, so the caller always receives a non-null
	 * result.
	 */
	public static WorkloadResult getWorkloadResult(BmRunExecutionState executionState, int resultCode, Intent data) {
		if (data == null) {
			return reportErrorInWorkloadReturnedData(executionState,
					"No result from workload: Returned intent is null.");
		}
		byte[] resultBytes = data.getByteArrayExtra("com.nornetec.android.WorkloadResultXml");
		if (resultBytes == null) {
			return reportErrorInWorkloadReturnedData(executionState,
					"No result from workload: Null value for bundle key.");
		}

		String xml = unpackResult(resultBytes);
		if (xml == null) {
			return reportErrorInWorkloadReturnedData(executionState,
					"No result from workload: Failed to uncompress data from bundle key. " +
							"Compressed data length: "+resultBytes.length);
		}

        WorkloadResult wlResult = extractResultFromWorkloadReturnXml(xml);
        if (wlResult == null) {
            logger.error("Problematic XML that was returned from workload: " + xml);
            wlResult = reportErrorInWorkloadReturnedData(executionState,
					"No result from workload: No result element in returned XML data. " +
							"Xml string length: " + xml.length());
        } else {
			// A parsed OK status is overridden when the activity result code is not RESULT_OK; a
			// result that already reports a non-OK status keeps it regardless of the code.
			if(resultCode != Activity.RESULT_OK && wlResult.getStatus() == Status.OK) {
				wlResult = reportErrorInWorkloadReturnedData(executionState,
						"Workload result data seems ok, but resultCode of the returned intent is wrong: " + resultCode);
			}
		}
        return wlResult;
	}

	/**
	 * Logs the message and wraps it in a result carrying the execution state's looping counter and
	 * the ERROR_WORKLOAD_RETURN_DATA status.
	 */
	private static WorkloadResult reportErrorInWorkloadReturnedData(BmRunExecutionState executionState,
			String error) {
		logger.error(error);
		final int l = executionState.getLoopingCounter();
		WorkloadResult r = new WorkloadResult(l, Status.ERROR_WORKLOAD_RETURN_DATA, error);
		return r;
	}

	/**
	 * Unpacks with XmlUtil.unpack and decodes the bytes as UTF-8; a RuntimeException yields null
	 * so the caller can report the compressed length instead.
	 */
	private static String unpackResult(byte[] gzippedUtf8) {
		try {
			byte[] unzipped = XmlUtil.unpack(gzippedUtf8);
			return new String(unzipped, Charsets.UTF_8);
		} catch (RuntimeException e) {
			logger.error("Failed to unpack result", e);
			return null;
		}
	}
}
