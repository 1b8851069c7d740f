/*
 * Collects device hardware and software information into one SystemInfo object. It reads from a
 * CPUID instance when that initializes, and otherwise falls back to Android's sticky
 * battery-changed broadcast. The constructor fills the fixed data once: OS, CPU and GPU identity,
 * and battery presence. refresh() then overwrites the changing fields (core frequencies, load,
 * memory, battery, power source) in that same object, which getSystemInfo() returns. resume() and
 * pause() register and unregister the CPUID battery receiver, and the resumed flag decides where
 * refresh reads battery level and plug state from.
 */
package com.nornetec.booga.services.impl;

import GALRALOR.CPUID;
import GALRALOR.CoreSet;
import GALRALOR.Soc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.nornetec.arielle.model.systeminfo.BatteryData;
import com.nornetec.arielle.model.systeminfo.CpuData;
import com.nornetec.arielle.model.systeminfo.GpuData;
import com.nornetec.arielle.model.systeminfo.MemoryData;
import com.nornetec.arielle.model.systeminfo.PowerSourceType;
import com.nornetec.arielle.model.systeminfo.SoftwareData;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.util.StringUtils;
import com.nornetec.booga.services.SystemInfoService;
import com.nornetec.booga.util.SystemUtils;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfoServiceImpl implements SystemInfoService
{
	private static final Logger logger = LoggerFactory.getLogger(SystemInfoServiceImpl.class);

	/**
	 * 30 seconds in nanoseconds (30,000,000,000), compared with SystemInfo's relative nanosecond
	 * timestamps in registerCollect.
	 */
	private static final long LOGGING_INTERVAL = TimeUnit.NANOSECONDS.convert(30, TimeUnit.SECONDS);

	private final Context context;
	private final CPUID cpuid;
	/**
	 * One instance, changed in place by both collect paths and returned by getSystemInfo and
	 * refresh, so callers holding it see later updates.
	 */
	private final SystemInfo systemInfo;

	/** Index of the SoC queried from CPUID */
	private static final int CPU_INDEX = 0;
	/**
	 * True while the CPUID battery receiver is registered; collectVaryingDataInternal reads it to
	 * choose the battery source.
	 */
	private volatile boolean resumed;

	/** Last battery changed sticky intent, used when CPUID is not available */
	private static Intent batteryIntent;

	/**
	 * Order matters: cpuid must be resolved before collectInvariantData runs, because that method
	 * branches on cpuid being null.
	 */
	public SystemInfoServiceImpl(Context context)
	{
		this.context = context;
		this.cpuid = tryGetCpuid(context);
		this.systemInfo = new SystemInfo();
		collectInvariantData();
	}

	private static CPUID tryGetCpuid(Context context)
	{
		try
		{
			logger.info("initializing CPUID, {}", Thread.currentThread().getId());
			CPUID cpuid = CPUID.getInstance();
			cpuid.init(context);
			// Builds the SoC name and a core-set name only for the debug line. A failure anywhere
			// in init or in these lookups lands in the catch.
			String cpudModel2 = "";
			if (cpuid.socinfos.m_SocTable.size() > 0) {
				cpudModel2 = cpuid.socinfos.m_SocTable.get(CPU_INDEX).m_szName;
			}

			String cpuModel2 = cpuid.socinfos.m_SocTable.get(CPU_INDEX).m_CoreSet_0.m_szName;
			if (cpuid.socinfos.m_SocTable.get(CPU_INDEX).m_CoreSet_1 != null) {
				if (cpuid.socinfos.m_SocTable.get(CPU_INDEX).m_CoreSet_1.m_szName.isEmpty() == false) {
					cpuModel2 += "+" + cpuid.socinfos.m_SocTable.get(CPU_INDEX).m_CoreSet_1.m_szName;
				}
			}
			
			logger.debug("CPUID cpuModel: {}, cpudModel2: {}", cpuModel2, cpudModel2);
			return cpuid;
		}
		catch (Throwable e)
		{
			// Returning null sends every later collect through the battery-intent fallback.
			logger.error("initializing CPUID failed.", e);
			return null;
		}
	}
	
	/**
	 * Gives the first SoC table entry's name, or an empty string when CPUID is absent or the table
	 * is empty.
	 */
	public String getCpuModel2()
	{
		String cpudModel2 = "";
		if (cpuid != null && cpuid.socinfos.m_SocTable.size() > 0) {
			cpudModel2 = cpuid.socinfos.m_SocTable.get(CPU_INDEX).m_szName;
		}
		return cpudModel2;
	}

	/**
	 * Builds a name from the core sets only when getCpuModel2 gave an empty SoC name. For example,
	 * core sets "X" and "Y" give "X+Y", and an empty second name leaves just "X". A non-empty SoC
	 * name, a null cpuid or an empty table gives "".
	 */
	public String getCpuModel()
	{
		String cpudModel2 = getCpuModel2();
		if (cpudModel2.isEmpty() == false || cpuid == null || cpuid.socinfos.m_SocTable.isEmpty()) {
			return "";
		}

		String cpuModel2 = cpuid.socinfos.m_SocTable.get(CPU_INDEX).m_CoreSet_0.m_szName;
		if (cpuid.socinfos.m_SocTable.get(CPU_INDEX).m_CoreSet_1 != null) {
			if (cpuid.socinfos.m_SocTable.get(CPU_INDEX).m_CoreSet_1.m_szName.isEmpty() == false) {
				cpuModel2 += "+" + cpuid.socinfos.m_SocTable.get(CPU_INDEX).m_CoreSet_1.m_szName;
			}
		}
		return cpuModel2;
	}
	
	@Override
	public synchronized void resume()
	{
		// The flag prevents a double registration. It is set before registering, so a failed
		// registration still counts as resumed, and pause will later try to unregister.
		if (resumed)
		{
			logger.info("resume: resumed already");
			return;
		}
		resumed = true;

		try
		{
			if (cpuid != null)
			{
				logger.info("resume: registering CPUID battery receiver");
				IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				context.registerReceiver(cpuid.batteryInfoReceiver, ifilter);
			}
		}
		catch (Throwable e)
		{
			logger.error("Registering CPUID battery receiver failed", e);
		}
	}

	@Override
	public synchronized void pause()
	{
		if (!resumed)
		{
			logger.info("pause: already paused");
			return;
		}
		// The flag is cleared before unregistering, so a failed unregister still leaves the
		// service paused.
		resumed = false;

		try
		{
			if (cpuid != null)
			{
				logger.info("pause: Unregistering CPUID battery receiver");
				context.unregisterReceiver(cpuid.batteryInfoReceiver);
			}
		}
		catch (Throwable e)
		{
			logger.error("Uregistering CPUID battery receiver failed", e);
		}
	}

	@Override
	public SystemInfo getSystemInfo()
	{
		return systemInfo;
	}

	/**
	 * Refreshes the internal {@link com.nornetec.arielle.model.systeminfo.SystemInfo} object.
	 */
	@Override
	public synchronized SystemInfo refresh()
	{
		// Shares the lock with resume and pause, so the resumed flag cannot change while the
		// varying data is read.
		collectVaryingData();
		return systemInfo;
	}

	private void collectInvariantData()
	{
		// The start time is taken before collecting, so registerCollect measures the whole run,
		// including runs whose exception was only logged.
		final long start = systemInfo.getRelativeTimestampNs();
		try
		{
			collectInvariantDataInternal();
		}
		catch (Exception e)
		{
			logger.warn("collectInvariantData failed", e);
		}
		registerCollect(start, false);
	}

	private void collectVaryingData()
	{
		final long start = systemInfo.getRelativeTimestampNs();
		try
		{
			collectVaryingDataInternal();
		}
		catch (Exception e)
		{
			logger.warn("collectVaryingData failed", e);
		}
		registerCollect(start, true);
	}

	private void registerCollect(long start, boolean varying)
	{
		// Logs a summary only when the collect took longer than LOGGING_INTERVAL. For example, a
		// start at 0 and a finish at 31 s passes the 30 s mark and logs.
		final long shouldBeReadyloggedTimestamp = start + LOGGING_INTERVAL;
		final long reportDone = systemInfo.getRelativeTimestampNs();

		if (
				shouldBeReadyloggedTimestamp < reportDone
		)
		{
			logger.info("collect done, type:{}, bat level:{}, power src:{}",
					varying ? "varying" : "invariant",
					systemInfo.getBattery().getLevel(),
					systemInfo.getPowerSource().getType());
		}
	}

	private void collectInvariantDataInternal()
	{
		systemInfo.updateTimestamps();
		SoftwareData software = new SoftwareData();
		{
			software.setOsVersion(Build.VERSION.RELEASE);
			software.setKernelArchitecture(System.getProperty("os.arch"));
			software.setKernelVersion(System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")");
		}
		systemInfo.setSoftware(software);

		// Without CPUID, only the software data and battery presence are set, and the CPU and GPU
		// lists are left untouched.
		if (cpuid == null)
		{
			logger.debug("No cpuid. Collecting system info incomplete.");
			updateBatteryIntent();
			systemInfo.getBattery().setPresent(batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false));
			return;
		}

		systemInfo.getBattery().setPresent(cpuid.batteryinfos.m_bPresent);

		CpuData cpu = new CpuData();
		// The CPU and GPU lists hold one entry each, and refresh later reads the CPU entry at
		// CPU_INDEX.
		systemInfo.setCpus(ImmutableList.of(cpu));
		Soc soc = cpuid.socinfos.GetSoc(CPU_INDEX);
		
		final int cpuFrequency = cpuid.socinfos.getCPUMaxFrequency(CPU_INDEX);
		if (cpuFrequency > 0)
		{
			cpu.setMaxClockFrequencyHz(cpuFrequency);
			cpu.setMaximumFrequencyHz(cpuFrequency);
		}

		String socName = (soc != null ? soc.m_szName : null);

		// Each value is copied only when present (a non-empty string or a positive number), so the
		// model's defaults stay otherwise.
		if (!StringUtils.isEmptyOrNull(socName))
			cpu.setModel(socName);

		String subModel = (soc != null ? soc.m_szSubModel : null);
		if (!StringUtils.isEmptyOrNull(subModel))
			cpu.setSubModel(subModel);

		String architecture = (soc != null ? soc.m_szArchitecture : null);
		if (!StringUtils.isEmptyOrNull(architecture))
			cpu.setArchitecture(architecture);

		// Allocates a zeroed array sized to the core count, which refresh fills by index through
		// setCoreFrequency.
		int coreFrequencyLen = (soc != null ? soc.m_iCoreFrequency.length : 0);
		if (coreFrequencyLen > 0)
		{
			cpu.setCoreFrequenciesHz(new int[coreFrequencyLen]);
		}

		// The revision comes from the first cluster only.
		CoreSet coreSet0 = (soc != null ? soc.m_Clusters[0] : null);
		String revision = (coreSet0 != null ? coreSet0.m_szRevision : null);
		if (!StringUtils.isEmptyOrNull(revision))
			cpu.setRevision(revision);

		int cpuProcess = (soc != null ? soc.m_iProcess : 0);
		if (cpuProcess > 0)
			cpu.setManufacturingProcessNm(cpuProcess);

		final int minCpuFrequency = cpuid.socinfos.getCPUMinFrequency(CPU_INDEX);
		if (minCpuFrequency > 0)
			cpu.setMinimumFrequencyHz(minCpuFrequency);

		GpuData gpu = new GpuData();
		systemInfo.setGpus(ImmutableList.of(gpu));

		String gpuVendor = (soc != null ? soc.m_szGPUVendor : null);
		if (!StringUtils.isEmptyOrNull(gpuVendor))
			gpu.setVendor(gpuVendor);

		String gpuRenderer = (soc != null ? soc.m_szGPURenderer : null);
		if (!StringUtils.isEmptyOrNull(gpuRenderer))
			gpu.setRenderer(gpuRenderer);
	}

	private void collectVaryingDataInternal()
	{
		systemInfo.updateTimestamps();
		// Fallback path: presence, level and power source all come from the sticky intent, and the
		// cached intent is dropped afterwards.
		if (cpuid == null)
		{
			logger.debug("No cpuid. Refreshing system info incomplete.");
			updateBatteryIntent();

			BatteryData battery = systemInfo.getBattery();
			battery.setPresent(batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false));

			// Gives 0 when the intent has no usable level or scale.
			int level = getPercentageLevelFromBatteryIntent(batteryIntent);
			logger.trace("Non cpuid battery status code got level: {}%", level);
			battery.setLevel(level);
			final PowerSourceType powerSourceType = getPowerSourceFromBatteryIntent();
			systemInfo.getPowerSource().setType(powerSourceType);
			// The current source is also recorded as the maximum detected type.
			systemInfo.getPowerSource().setMaxDetectedType(powerSourceType);
			// Release the battery intent. We don't need it anymore
			batteryIntent = null;
			return;
		}

		// Makes CPUID take fresh readings before they are copied below.
		cpuid.refresh();
		CpuData cpu = systemInfo.getCpus().get(CPU_INDEX);
		long sumofcpufreqs = 0;

		for (int i = 0; i < cpuid.socinfos.GetSoc(CPU_INDEX).m_iCoreFrequency.length; i++) {
			int iCoreFrequencyHz = cpuid.socinfos.GetSoc(CPU_INDEX).m_iCoreFrequency[i];
			cpu.setCoreFrequency(i, iCoreFrequencyHz);
			sumofcpufreqs += iCoreFrequencyHz;
		}

		// The long sum is divided by the core count, then scaled from Hz to MHz. For example,
		// 1,200,000,000 and 1,800,000,000 Hz sum to 3,000,000,000, average 1,500,000,000, and give
		// 1500.0.
		double avgofcpufreqs = sumofcpufreqs / cpuid.socinfos.GetSoc(CPU_INDEX).m_iCoreFrequency.length;
		avgofcpufreqs = avgofcpufreqs / 1000000D;
		cpu.setAvgOfCoreFrequenciesMhz(avgofcpufreqs);

		if (cpuid.socinfos.m_CPULoad != null) {
			cpu.setLoadPercentage(cpuid.socinfos.m_CPULoad.m_lUsage);
		}

		MemoryData memData = systemInfo.getMemory();
		memData.setTotalRamMB(cpuid.getTotalRAM());
		memData.setAvailableRamMB(cpuid.getAvailableRAM(context));

		BatteryData battery = systemInfo.getBattery();

		// Battery fields are copied only when CPUID reports a positive value, so zero readings
		// keep the earlier values.
		if (cpuid.batteryinfos.m_iVoltage > 0) {
			battery.setVoltage(cpuid.batteryinfos.m_iVoltage);
		}

		// Level and plug state come from CPUID only while its receiver is registered and receiving
		// battery broadcasts.
		if (resumed)
		{
			if (cpuid.batteryinfos.m_iLevel > 0)
				battery.setLevel(cpuid.batteryinfos.m_iLevel);

			// A plugged id of 0 is accepted here, unlike the other battery fields, which need a
			// positive value.
			if (cpuid.batteryinfos.m_iPlugged >= 0) {
				PowerSourceType pst = PowerSourceType.fromAndroidPluggedId(cpuid.batteryinfos.m_iPlugged);
				systemInfo.getPowerSource().setType(pst);
				systemInfo.getPowerSource().setMaxDetectedType(pst);
			}
		}
		else
		{
			// The CPUID battery receiver is not registered while paused, so read the battery changed intent instead
			SystemUtils.updateSiFromBatteryChangedIntent(context, systemInfo);
		}


		if (cpuid.batteryinfos.m_iHealth > 0) {
			battery.setHealth(cpuid.batteryinfos.szGetHealthStatus());
		}

		if (cpuid.batteryinfos.m_iStatus > 0) {
			battery.setStatus(cpuid.batteryinfos.szGetChargeStatus());
		}

		if (cpuid.batteryinfos.m_iTemperature > 0) {
			battery.setTemperature(cpuid.batteryinfos.m_iTemperature);
		}

		if (cpuid.batteryinfos.m_iScale > 0) {
			battery.setScale(cpuid.batteryinfos.m_iScale);
		}
	}

	/**
	 * @return power source from the stored battery intent
	 */
	private PowerSourceType getPowerSourceFromBatteryIntent()
	{
		// Passes -1 when the intent lacks EXTRA_PLUGGED. Its mapping is left to
		// PowerSourceType.fromAndroidPluggedId.
		return PowerSourceType.fromAndroidPluggedId(batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
	}

	/**
	 * Updates the {@link Intent#ACTION_BATTERY_CHANGED} sticky broadcast intent
	 */
	private void updateBatteryIntent()
	{
		IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver returns the current sticky intent without registering
		// anything.
		Intent intent = context.registerReceiver(null, batteryIntentFilter);

		// Keep the previous intent unless the new one has a non-zero battery level.
		if (
				batteryIntent == null
				||
				getPercentageLevelFromBatteryIntent(intent) > 0
		)
			batteryIntent = intent;
	}

	/**
	 * Scales the raw level to a rounded percentage. For example, level 37 of scale 50 gives 74. A
	 * missing level or a non-positive scale gives 0, which updateBatteryIntent treats as no usable
	 * reading.
	 */
	private int getPercentageLevelFromBatteryIntent(Intent batteryIntent)
	{
		int level = -1;
		int scale = -1;
		level = batteryIntent.getIntExtra("level", -1);
		scale = batteryIntent.getIntExtra("scale", -1);

		// Level 0 is allowed, but scale must be positive so the division is defined.
		if (level >= 0 && scale > 0)
		{
			// convert battery level to percentage
			float batteryPct = ((float)level / (float)scale) * 100;
			return Math.round(batteryPct);
		}
		else
		{
			return 0;
		}
	}
}
