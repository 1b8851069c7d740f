/*
 * Static helpers that query Android system services for device state around a benchmark run:
 * screen orientation, the secure device ID, keyguard state, installed packages, battery and power
 * source, memory and display size. Battery data comes from the sticky ACTION_BATTERY_CHANGED
 * broadcast, read by registering a null receiver, which returns the last broadcast intent without
 * subscribing. The only shared state is one static wake lock, created lazily by
 * setDisplayDimPrevention and reused by later calls. extractDebugInfo combines orientation,
 * processor count, free memory and per-process memory text into one string map.
 */
package com.nornetec.booga.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.nornetec.arielle.model.systeminfo.PowerSourceType;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.sereia.model.Dimension;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemUtils {

	/**
	 * Hyphen-separated, zero-padded timestamp with no colons or spaces, so it can sit inside a
	 * file name.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss";

	/**
	 * Shared by every caller; built once from the first activity passed to setDisplayDimPrevention
	 * and never rebuilt.
	 */
	private static PowerManager.WakeLock wakeLock;
	private static final Logger logger = LoggerFactory.getLogger(SystemUtils.class);

	/**
	 * Avoids dimming the display.
	 *
	 * @param enable whether the wake lock should be held
	 */
	@SuppressWarnings("deprecation")
	public static void setDisplayDimPrevention(Activity activity, boolean enable) {
		// Lazy creation means the PowerManager of later activities is never consulted.
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Full Wake Lock");
		}
		if (enable) {
			// Wake locks are reference counted by default, so the isHeld guards keep it to a
			// single acquire that one release undoes, however often enable is repeated.
			if (!wakeLock.isHeld()) {
				// Acquired without a timeout; it stays held until this method is called with
				// enable false.
				wakeLock.acquire();
			}
		} else if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public static String getScreenOrientation(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		// Any value other than landscape, including undefined, is reported as "portrait".
		String ori = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "portrait";
		return ori;
	}

	public static String getUniqueSystemId(Context context) {
		// createResultFileName embeds this value in result file names.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isKeyguardOn(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// A missing keyguard service counts as not locked.
		return keyguardManager != null && keyguardManager.isKeyguardLocked();
	}

	public static boolean appInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed;
		try {
			// Only existence matters and the returned info is discarded; NameNotFoundException is
			// the not-installed signal.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Generates filename string for the benchmark result
	 */
	public static String createResultFileName(Context context) {
		StringBuffer sb = new StringBuffer().append("3dmandroid-")
				.append(SystemUtils.getUniqueSystemId(context));
		Calendar cal = Calendar.getInstance();
		// A new formatter per call, using the default locale and time zone; the name becomes
		// prefix, device ID, "-" and timestamp, then ".xml".
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		sb.append("-" + dateFormat.format(cal.getTime()));
		return sb.append(".xml").toString();
	}

	public static PowerSourceType getPowerSourceType(Context context) {

		// A null receiver registers nothing and just returns the current sticky battery intent.
		Intent batteryChangedIntent = context.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// A missing "plugged" extra passes -1 to fromAndroidPluggedId.
		return PowerSourceType.fromAndroidPluggedId(batteryChangedIntent.getIntExtra("plugged", -1));
	}

	public static void updateSiFromBatteryChangedIntent(Context context, SystemInfo si) {

		// Any exception is logged and swallowed, so si may be partly updated, for example the
		// power type set but the level not.
		try {
			Intent batteryChangedIntent = context.registerReceiver(null,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			PowerSourceType powerSourceType = PowerSourceType.fromAndroidPluggedId(batteryChangedIntent
					.getIntExtra("plugged", -1));

			si.getPowerSource().setType(powerSourceType);
			// The current reading is also stored as the maximum detected type.
			si.getPowerSource().setMaxDetectedType(powerSourceType);

			// Stays -1 when level or scale is missing or invalid.
			int batteryLevelStartValue = -1;
			int level = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if (level >= 0 && scale > 0) {
				// Example: level 45, scale 50 gives 90.0 and so 90; a result of 89.9 truncates to
				// 89.
				double levelF = level * 100.0 / scale;
				batteryLevelStartValue = (int) levelF;
			}
			si.getBattery().setLevel(batteryLevelStartValue);
		} catch (Exception e) {
			logger.error("updateSiFromBatteryChangedIntent failed", e);
		}
	}

	public static long getAvailableMemory(Activity activity) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// Bytes to MiB by integer division: 3221225472 becomes 3072.
		long availableMegs = mi.availMem / 1048576L;
		return availableMegs;
	}

	public static String getAvailableProcessesWithMemoryUsage(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		// TreeMap sorts output by process name; a duplicate name keeps only the last process's
		// figures.
		Map<String, String> processes = new TreeMap<String, String>();

		for (int i = 0; i < procInfos.size(); i++) {
			// One pid per query; the returned figures are in kB.
			Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(new int[] { procInfos.get(i).pid });

			// Integer division truncates before Math.round, so 3500 kB reports as 3.
			String memUsage = "private: " + String.valueOf(Math.round(mi[0].getTotalPrivateDirty() / 1024));
			memUsage += ", pss:" + String.valueOf(Math.round(mi[0].getTotalPss() / 1024));
			memUsage += ", shared:" + String.valueOf(Math.round(mi[0].getTotalSharedDirty() / 1024));

			processes.put(procInfos.get(i).processName, memUsage);
		}

		StringBuilder sb = new StringBuilder();
		for (String key : processes.keySet()) {
			sb.append(key + " - [");
			sb.append(processes.get(key));
			sb.append("], ");
		}
		// Each entry ends with ", ", including the last; no processes give an empty string.
		return sb.toString();
	}

	public static Map<String, String> extractDebugInfo(Activity activity) {
		Map<String, String> debugInfo = new HashMap<String, String>();

		int orientation = activity.getResources().getConfiguration().orientation;
		// Any non-portrait value is reported as landscape, the opposite default from
		// getScreenOrientation.
		String screenOrientation = (orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape";

		debugInfo.put("orientation", screenOrientation);
		debugInfo.put("cpucores", String.valueOf(SystemInfoUtil.getAvailableProcessors()));
		debugInfo.put("availablememory", String.valueOf(getAvailableMemory(activity)));
		debugInfo.put("processes", String.valueOf(getAvailableProcessesWithMemoryUsage(activity)));
		logger.debug("cpucores: " + debugInfo.get("cpucores"));
		logger.debug("availablememory: " + debugInfo.get("availablememory"));
		return debugInfo;
	}

	public static Dimension getDisplaySize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Pixel width and height of the default display, via the deprecated Display getters.
		return new Dimension(display.getWidth(), display.getHeight());
	}
}
