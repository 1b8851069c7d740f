/*
 * Collects CPU, SoC, GPU, battery, storage, RAM and screen data for the device and turns it into a
 * plain-text report. A single shared instance holds the state: `getInstance()` creates it,
 * `init()` fills the SoC and battery holders, `refresh()` updates them again, and `printReport()`
 * reads them together with `Build` fields and many sysfs files to rebuild `m_szReport`. Battery
 * values reach `batteryinfos` in two ways: through `iGetBatteryData()` and through
 * `batteryInfoReceiver` whenever its `onReceive` runs. Storage, RAM and screen-size helpers are
 * separate queries; they do not touch the report. The class also loads the native library behind
 * the raw `iCPUID` call.
 */
package GALRALOR;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class CPUID {

	/**
	 * Lazily created singleton. It is nulled by `clear()`, so the next `getInstance()` builds a
	 * fresh object with new holders.
	 */
	private static CPUID instance = null;

	/**
	 * Static helper shared by every instance. `printReport` uses it for the CPU info text and for
	 * each sysfs read.
	 */
	public static SystemUtils sysUtils = new SystemUtils();
	
	// Battery
	public BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
		// Copies each extra of a battery-status intent into `batteryinfos`, replacing whatever
		// `iGetBatteryData` or an earlier intent stored there.
		@Override
		public final void onReceive(Context context, Intent intent) {
			// A missing integer extra becomes 0 through the `getIntExtra` default. A missing
			// present flag reads as false and a missing technology as null.
			batteryinfos.m_iHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0); 
			batteryinfos.m_iLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			batteryinfos.m_iPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			batteryinfos.m_bPresent = intent.getExtras().getBoolean(BatteryManager.EXTRA_PRESENT);
			batteryinfos.m_iScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			batteryinfos.m_iStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			batteryinfos.m_szTechnology = intent.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY);
			batteryinfos.m_iTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			batteryinfos.m_iVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
						
			// Sometimes, voltage is received in volts instead of millivolts
			if(batteryinfos.m_iVoltage < 10){
				// A value below 10 is taken as volts and scaled to millivolts, so 4 becomes 4000,
				// while 3850 is kept as is.
				batteryinfos.m_iVoltage = batteryinfos.m_iVoltage * 1000;
			}
		}
	};
	
	static {
		// Runs once when the class is first initialised. If the library cannot be loaded, the
		// `UnsatisfiedLinkError` surfaces at that first use, before any native call can be made.
		System.loadLibrary("cpuid");		
	}

	/**
	 * Generic RAW CPUID native call
	 */
	public static native int iCPUID(int request, int processor, int[] output);

	// Global Variables
	public static boolean m_bDoCPULoad = true;
	public static boolean m_bDoSensors = true;
	public static boolean m_bDoGPU = true;
	public static int m_iTemperatureUnit = 0;

	// Members variables
	public JsonParser jsonParser;
	/**
	 * SoC table and per-CPU frequency data, filled by `socinfos.init()` and updated by
	 * `socinfos.refresh()`.
	 */
	public SocInfos socinfos;
	/**
	 * Battery state. It is written both by `iGetBatteryData()` and by `batteryInfoReceiver`.
	 */
	public BatteryInfos batteryinfos;
	public List<Sensor> sensorList;
	public String m_szOpenGLVersion;

	/**
	 * Output of `printReport`. It is cleared at the start of each call, so it only ever holds the
	 * latest report.
	 */
	public String m_szReport;
	public String m_szVersion;

	// Constructor
	private CPUID() {
		// Creates the holders empty. Nothing is read from the device until `init` is called.
		socinfos = new SocInfos();
		batteryinfos = new BatteryInfos();

		sensorList = null;

		m_szOpenGLVersion = "";

		m_szReport = "";

		m_szVersion = "1.12";
	
	}
	
	public void clear(){
		// Drops only the static reference. Callers still holding this object keep using it, and
		// the next `getInstance()` creates a separate one.
		instance = null;
	}

	public static CPUID getInstance() {
		// The instance is built on the first call and after each `clear()`. Every other call
		// returns the same object.
		if (instance == null) {
			instance = new CPUID();
		}
		return instance;
	}

	public void init(Context context) {
		// SoC data is set up before the battery data. `printReport` expects both holders to be
		// filled by this call first.
		socinfos.init();
		batteryinfos.iGetBatteryData();

		// Leaves the parser unset. Nothing in this class assigns it afterwards.
		jsonParser = null;

	}

	public void printReport(Context context) {
		// The report is rebuilt from scratch by string concatenation: first the SoC sections, then
		// device fields, then battery capacity, then CPU info, then the sysfs debug values.
		m_szReport = "";
		m_szReport += "CPUs : " + socinfos.m_iNbSystemCPUs + "\n";
		m_szReport += "SoCs : " + socinfos.m_SocTable.size() + "\n";

		int iCpuNum = 0;

		// Each SoC gets its own section. `iCpuNum` numbers the sections from 0 in table order.
		for (Iterator<Soc> iterator = socinfos.m_SocTable.iterator(); iterator
				.hasNext();) {
			Soc soc = iterator.next();

			m_szReport += "\nCPU " + iCpuNum + " : " + soc.m_szProcInfoName
					+ "\n";

			// Summary
			String szSummary;

			szSummary = soc.m_szName;
			// When the SoC has no name, the name is built from the core-set names joined by "+",
			// e.g. "X" and "Y" give "X+Y". This path reads `m_CoreSet_0` without a null check, so
			// it needs core set 0 whenever the name is empty.
			if ("".equals(szSummary)) {
				szSummary = soc.m_CoreSet_0.m_szName;
				if (soc.m_CoreSet_1 != null) {
					szSummary += "+";
					szSummary += soc.m_CoreSet_1.m_szName;
				}
				if (soc.m_CoreSet_2 != null) {
					szSummary += "+";
					szSummary += soc.m_CoreSet_2.m_szName;
				}
			}
			m_szReport += "Name : " + szSummary + "\n";

			// The model line is written only for a non-empty sub-model.
			if (!"".equals(soc.m_szSubModel)) {
			m_szReport += "Model : " + soc.m_szSubModel + "\n";
			}
			m_szReport += "CPUs : " + soc.m_iNbCPUs + "\n";
			// Frequencies are divided by 1000 and printed as MHz, e.g. 1800000 becomes "1800 MHz".
			// Integer division drops any remainder.
			m_szReport += "Max Frequency : " + (soc.m_iMaxClockFrequency / 1000)
					+ " MHz\n";
			m_szReport += "\n";

			// CPU set #0
			if (soc.m_CoreSet_0 != null) {
				m_szReport += " Core set 0 : " + soc.m_CoreSet_0.m_szName
						+ "\n";
				m_szReport += " Core set 0 Nb Cores : "
						+ soc.m_CoreSet_0.m_iNbCores + "\n";
				m_szReport += " Core set 0 Max Clock : "
						+ (soc.m_CoreSet_0.m_iMaxClockFrequency / 1000)
						+ " MHz\n";

				// Extra for ArmCpuIdentity
				if (soc.m_CoreSet_0 instanceof ArmCpuIdentity) {
					ArmCpuIdentity set = (ArmCpuIdentity) soc.m_CoreSet_0;
					// The ARM identity fields are printed only when zero or positive, so a
					// negative value hides its line. Implementer, architecture and part are
					// printed in hex; variant and revision are printed in decimal.
					if (set.m_iImplementer >= 0) {
						m_szReport += "Core set 0 Impl.id : 0x"
								+ Integer.toHexString(set.m_iImplementer) + "\n";
					}
					if (set.m_iArchitecture >= 0) {
						m_szReport += "Core set 0 Arch.id : 0x"
								+ Integer.toHexString(set.m_iArchitecture) + "\n";
					}
					if (set.m_iVariant >= 0) {
						m_szReport += "Core set 0 Var.id : " + set.m_iVariant
								+ "\n";
					}
					if (set.m_iPart >= 0) {
						m_szReport += "Core set 0 Part.id : 0x"
								+ Integer.toHexString(set.m_iPart) + "\n";
					}
					if (set.m_iRevision >= 0) {
						m_szReport += "Core set 0 Rev.id : " + set.m_iRevision
								+ "\n";
					}
					if (!"".equals(set.m_szRevision)) {
						m_szReport += "Core set 0 Revision : "
								+ set.m_szRevision + "\n";
					}
				} else if (soc.m_CoreSet_0 instanceof CacheTopology) {
					// For this type only core set 0 prints its three ids, in hex and joined by
					// dots, e.g. 6, 15 and 11 give "6.f.b".
					CacheTopology set = (CacheTopology) soc.m_CoreSet_0;
					m_szReport += "Core set 0 Family.Model.Stepping : "
							+ Integer.toHexString(set.idFirst) + "."
							+ Integer.toHexString(set.idSecond) + "."
							+ Integer.toHexString(set.idThird) + "\n";
				} else if (soc.m_CoreSet_0 instanceof GenericCoreSet) {
					// Nothing
				}

				m_szReport += "\n";
			}

			// CPU set #1
			if (soc.m_CoreSet_1 != null) {
				m_szReport += " Core set 1 : " + soc.m_CoreSet_1.m_szName
						+ "\n";
				m_szReport += " Core set 1 NbCores : "
						+ soc.m_CoreSet_1.m_iNbCores + "\n";
				// Unlike core set 0, whose max clock is always printed, sets 1 and 2 print their
				// clock only when it is above zero.
				if (soc.m_CoreSet_1.m_iMaxClockFrequency > 0) {
					m_szReport += " Core set 1 Max Clock : "
							+ (soc.m_CoreSet_1.m_iMaxClockFrequency / 1000)
							+ " MHz\n";
				}

				// Extra for ArmCpuIdentity
				if (soc.m_CoreSet_1 instanceof ArmCpuIdentity) {
					ArmCpuIdentity set = (ArmCpuIdentity) soc.m_CoreSet_1;
					if (set.m_iImplementer >= 0) {
						m_szReport += "Core set 1 Impl.id : 0x"
								+ Integer.toHexString(set.m_iImplementer) + "\n";
					}
					if (set.m_iArchitecture >= 0) {
						m_szReport += "Core set 1 Arch.id : 0x"
								+ Integer.toHexString(set.m_iArchitecture) + "\n";
					}
					if (set.m_iVariant >= 0) {
						m_szReport += "Core set 1 Var.id : " + set.m_iVariant
								+ "\n";
					}
					if (set.m_iPart >= 0) {
						m_szReport += "Core set 1 Part.id : 0x"
								+ Integer.toHexString(set.m_iPart) + "\n";
					}
					if (set.m_iRevision >= 0) {
						m_szReport += "Core set 1 Rev.id : " + set.m_iRevision
								+ "\n";
					}
					if (!"".equals(set.m_szRevision)) {
						m_szReport += "Core set 1 Revision : "
								+ set.m_szRevision + "\n";
					}
				} else if (soc.m_CoreSet_1 instanceof CacheTopology) {
					// Nothing
				} else if (soc.m_CoreSet_1 instanceof GenericCoreSet) {
					// Nothing
				}

				m_szReport += "\n";
			}

			// CPU set #2
			if (soc.m_CoreSet_2 != null) {
				m_szReport += " Core set 2 : " + soc.m_CoreSet_2.m_szName
						+ "\n";
				m_szReport += " Core set 2 NbCores : "
						+ soc.m_CoreSet_2.m_iNbCores + "\n";
				if (soc.m_CoreSet_2.m_iMaxClockFrequency > 0) {
					m_szReport += " Core set 2 Max Clock : "
							+ (soc.m_CoreSet_2.m_iMaxClockFrequency / 1000)
							+ " MHz\n";
				}

				// Extra for ArmCpuIdentity
				if (soc.m_CoreSet_2 instanceof ArmCpuIdentity) {
					ArmCpuIdentity set = (ArmCpuIdentity) soc.m_CoreSet_2;
					if (set.m_iImplementer >= 0) {
						m_szReport += "Core set 2 Impl.id : 0x"
								+ Integer.toHexString(set.m_iImplementer) + "\n";
					}
					if (set.m_iArchitecture >= 0) {
						m_szReport += "Core set 2 Arch.id : 0x"
								+ Integer.toHexString(set.m_iArchitecture) + "\n";
					}
					if (set.m_iVariant >= 0) {
						m_szReport += "Core set 2 Var.id : " + set.m_iVariant
								+ "\n";
					}
					if (set.m_iPart >= 0) {
						m_szReport += "Core set 2 Part.id : 0x"
								+ Integer.toHexString(set.m_iPart) + "\n";
					}
					if (set.m_iRevision >= 0) {
						m_szReport += "Core set 2 Rev.id : " + set.m_iRevision
								+ "\n";
					}
					if (!"".equals(set.m_szRevision)) {
						m_szReport += "Core set 2 Revision : "
								+ set.m_szRevision + "\n";
					}
				} else if (soc.m_CoreSet_2 instanceof CacheTopology) {
					// Nothing
				} else if (soc.m_CoreSet_2 instanceof GenericCoreSet) {
					// Nothing
				}

				m_szReport += "\n";
			}

			String szArchitecture;

			szArchitecture = soc.m_szArchitecture;
			// With no architecture string, one is built per core set as "<cores>x <name> @<clock>"
			// joined by "+", e.g. "4x X @1.80 GHz+4x Y @800 MHz". The core count and the clock are
			// left out when they are 0.
			if ("".equals(soc.m_szArchitecture)) {
				if (soc.m_CoreSet_0.m_iNbCores > 0) {
					szArchitecture += Integer
							.toString(soc.m_CoreSet_0.m_iNbCores) + "x ";
				}
				szArchitecture += soc.m_CoreSet_0.m_szName;
				if (soc.m_CoreSet_0.m_iMaxClockFrequency > 0) {
					String szClock;
					// From 1000000 up the clock is divided by 1E06 and printed with two decimals,
					// so 1800000 gives "1.80"; below that it is shown in whole MHz.
					// `String.format` uses the default locale, so the decimal mark may be a comma.
					if (soc.m_CoreSet_0.m_iMaxClockFrequency >= 1000000) {
						szClock = String
								.format("%.02f",
										(float) soc.m_CoreSet_0.m_iMaxClockFrequency / 1E06)
								+ " GHz";
					} else {
						szClock = Integer
								.toString(soc.m_CoreSet_0.m_iMaxClockFrequency / 1000)
								+ " MHz";
					}

					szArchitecture += " @" + szClock;
				}

				if (soc.m_CoreSet_1 != null) {
					szArchitecture += "+";

					if (soc.m_CoreSet_1.m_iNbCores > 0) {
						szArchitecture += Integer
								.toString(soc.m_CoreSet_1.m_iNbCores) + "x ";
					}
					szArchitecture += soc.m_CoreSet_1.m_szName;
					if (soc.m_CoreSet_1.m_iMaxClockFrequency > 0) {
						String szClock;
						if (soc.m_CoreSet_1.m_iMaxClockFrequency >= 1000000) {
							szClock = String
									.format("%.02f",
											(float) soc.m_CoreSet_1.m_iMaxClockFrequency / 1E06)
									+ " GHz";
						} else {
							szClock = Integer
									.toString(soc.m_CoreSet_1.m_iMaxClockFrequency / 1000)
									+ " MHz";
						}

						szArchitecture += " @" + szClock;
					}
				}

				if (soc.m_CoreSet_2 != null) {
					szArchitecture += "+";

					if (soc.m_CoreSet_2.m_iNbCores > 0) {
						szArchitecture += Integer
								.toString(soc.m_CoreSet_2.m_iNbCores) + "x ";
					}
					szArchitecture += soc.m_CoreSet_2.m_szName;
					if (soc.m_CoreSet_2.m_iMaxClockFrequency > 0) {
						String szClock;
						if (soc.m_CoreSet_2.m_iMaxClockFrequency >= 1000000) {
							szClock = String
									.format("%.02f",
											(float) soc.m_CoreSet_2.m_iMaxClockFrequency / 1E06)
									+ " GHz";
						} else {
							szClock = Integer
									.toString(soc.m_CoreSet_2.m_iMaxClockFrequency / 1000)
									+ " MHz";
						}

						szArchitecture += " @" + szClock;
					}
				}
			}
			m_szReport += "Arch : " + szArchitecture + "\n";
			m_szReport += "Codename : " + soc.m_szCodename + "\n";

			// The process line appears only for a positive value.
			if (soc.m_iProcess > 0) {
				m_szReport += "Process : " + soc.m_iProcess + " nm\n";
			}

			m_szReport += "GPU Vendor : " + soc.m_szGPUVendor + "\n";
			m_szReport += "GPU Renderer : " + soc.m_szGPURenderer + "\n";

			iCpuNum++;
		}

		m_szReport += "\n";

		m_szReport += "Model : " + Build.MODEL + " (" + Build.PRODUCT + ")\n";
		m_szReport += "Manufacturer : " + Build.MANUFACTURER + "\n";
		m_szReport += "Board : " + Build.BOARD + "\n";
		m_szReport += "Hardware : " + Build.HARDWARE + "\n";
		m_szReport += "Android Ver. : " + Build.VERSION.RELEASE + "\n";
		m_szReport += "Kernel Arch. : " + System.getProperty("os.arch") + "\n";

		// The battery capacity that follows is cast to int, so a value of 2999.9 is printed as
		// 2999.
		m_szReport += "\n";

		// Battery capacity
		m_szReport += "Battery capacity : "
				+ ((int) batteryinfos.fGetBatteryCapacity(context)) + "\n";

		m_szReport += "\n";

		m_szReport += "--- CPUInfos ---\n";
		// Appends the helper's CPU info text as is, under its own heading.
		m_szReport += sysUtils.get_cpu_info() + "\n";

		m_szReport += "--- Debug Infos ---\n";

		// Every probe below shares this one try. An exception stops all later entries, but the
		// lines already appended stay in the report.
		try {
			// Each path is read and written as "<label>=<content>" only when the result is
			// non-empty. The numeric labels identify the path, since the path itself is not
			// printed.
			String szDebug = sysUtils.readSystemFileAsString("/sys/devices/system/gpu/freq_table");
			if (!"".equals(szDebug)) {
				m_szReport += "1=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/misc/gpu_clock_control/gpu_control");
			if (!"".equals(szDebug)) {
				m_szReport += "2=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/devices/system/cpu/cpu0/cpufreq/gpu_cur_freq");
			if (!"".equals(szDebug)) {
				m_szReport += "3=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/kgsl/kgsl-3d0/max_gpuclk");
			if (!"".equals(szDebug)) {
				m_szReport += "4=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/kgsl/kgsl-3d0/gpubusy");
			if (!"".equals(szDebug)) {
				m_szReport += "5=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/module/msm_thermal/parameters/temp_threshold");
			if (!"".equals(szDebug)) {
				m_szReport += "6=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/module/msm_kgsl_core/parameters/up_threshold");
			if (!"".equals(szDebug)) {
				m_szReport += "7=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/kgsl/kgsl-3d0/gpu_available_frequencies");
			if (!"".equals(szDebug)) {
				m_szReport += "8=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/kgsl/kgsl-3d0/kgsl/kgsl-3d0/min_pwrlevel");
			if (!"".equals(szDebug)) {
				m_szReport += "9=" + szDebug + "\n";
			}

			// --- NVIDIA
			szDebug = sysUtils.readSystemFileAsString("/sys/kernel/tegra_gpu/gpu_rate");
			if (!"".equals(szDebug)) {
				m_szReport += "10=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/kernel/tegra_gpu/gpu_available_rates");
			if (!"".equals(szDebug)) {
				m_szReport += "11=" + szDebug + "\n";
			}

			// --- ARM Mali
			szDebug = sysUtils.readSystemFileAsString("/sys/class/misc/mali0/device/clock");
			if (!"".equals(szDebug)) // ARM Mali
			{
				m_szReport += "12=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/misc/mali0/device/utilization");
			if (!"".equals(szDebug)) // ARM Mali
			{
				m_szReport += "12.1=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/devfreq/dfrgx/cur_freq");
			if (!"".equals(szDebug)) {
				m_szReport += "13=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/devfreq/dfrgx/min_freq");
			if (!"".equals(szDebug)) {
				m_szReport += "14=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/devfreq/dfrgx/max_freq");
			if (!"".equals(szDebug)) {
				m_szReport += "14.1=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/devices/platform/gpusysfs/gpu_clock");
			if (!"".equals(szDebug)) {
				m_szReport += "15=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/devfreq/devfreq-vpu.0/cur_freq"); // VPU clock
			if (!"".equals(szDebug)) {
				m_szReport += "15.1=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/devfreq/ddrfreq/cur_freq"); // DDR clock
			if (!"".equals(szDebug)) {
				m_szReport += "16=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/devfreq/ddrfreq/min_freq");
			if (!"".equals(szDebug)) {
				m_szReport += "17=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/devfreq/ddrfreq/max_freq");
			if (!"".equals(szDebug)) {
				m_szReport += "18=" + szDebug + "\n";
			}

			szDebug = sysUtils.readSystemFileAsString("/sys/class/devfreq/ddrfreq/available_frequencies");
			if (!"".equals(szDebug)) {
				m_szReport += "19=" + szDebug + "\n";
			}

			// The thermal entries that follow use the label 20 plus the zone number, so zones 0 to
			// 17 map to labels 20 to 37, written as "<label>=<type>=<temp>".
			m_szReport += "\n";

			// Temperature
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone0/temp");
			// The zone's type file is read only when its temperature read is non-empty. An empty
			// type still produces the line, e.g. "20==45000".
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone0/type");
				m_szReport += "20=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone1/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone1/type");
				m_szReport += "21=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone2/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone2/type");
				m_szReport += "22=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone3/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone3/type");
				m_szReport += "23=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone4/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone4/type");
				m_szReport += "24=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone5/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone5/type");
				m_szReport += "25=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone6/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone6/type");
				m_szReport += "26=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone7/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone7/type");
				m_szReport += "27=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone8/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone8/type");
				m_szReport += "28=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone9/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone9/type");
				m_szReport += "29=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone10/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone10/type");
				m_szReport += "30=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone11/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone11/type");
				m_szReport += "31=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone12/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone12/type");
				m_szReport += "32=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone13/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone13/type");
				m_szReport += "33=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone14/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone14/type");
				m_szReport += "34=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone15/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone15/type");
				m_szReport += "35=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone16/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone16/type");
				m_szReport += "36=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone17/temp");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/thermal/thermal_zone17/type");
				m_szReport += "37=" + szType + "=" + szDebug + "\n";
			}

			// The `soc_temp_input` reads for hwmon0 to hwmon2 use labels 40 to 42, and each takes
			// its name from the device subfolder.
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon0/device/soc_temp_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon0/device/name");
				m_szReport += "40=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon1/device/soc_temp_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon1/device/name");
				m_szReport += "41=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon2/device/soc_temp_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon2/device/name");
				m_szReport += "42=" + szType + "=" + szDebug + "\n";
			}

			// The `temp1_input` reads for hwmon0 to hwmon10 use labels 50 to 60, and each takes
			// its name from the hwmon folder itself.
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon0/temp1_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon0/name");
				m_szReport += "50=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon1/temp1_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon1/name");
				m_szReport += "51=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon2/temp1_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon2/name");
				m_szReport += "52=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon3/temp1_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon3/name");
				m_szReport += "53=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon4/temp1_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon4/name");
				m_szReport += "54=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon5/temp1_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon5/name");
				m_szReport += "55=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon6/temp1_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon6/name");
				m_szReport += "56=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon7/temp1_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon7/name");
				m_szReport += "57=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon8/temp1_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon8/name");
				m_szReport += "58=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon9/temp1_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon9/name");
				m_szReport += "59=" + szType + "=" + szDebug + "\n";
			}
			szDebug = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon10/temp1_input");
			if (!"".equals(szDebug)) {
				String szType = sysUtils.readSystemFileAsString("/sys/class/hwmon/hwmon10/name");
				m_szReport += "60=" + szType + "=" + szDebug + "\n";
			}

			m_szReport += "\n";

			// For each system CPU index from 0 to `m_iNbSystemCPUs` - 1, both frequency lookups
			// are written on separate lines. If the count is 0, nothing is written.
			for (int i = 0; i < socinfos.m_iNbSystemCPUs; i++) {
				m_szReport += "clock "
						+ i
						+ "="
						+ socinfos
								.getCPUMaxFrequency(i) + "\n";
				
				m_szReport += "clock2 "
						+ i
						+ "="
						+ socinfos
								.getCPUMaxFrequency2(i) + "\n";
			}

		} catch (Exception e) {
			// Do nothing
		}

	}

	public float getTotalMemory() {
		// Measures the file system that holds the data directory, not RAM.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize(); // Return block size in bytes
		long totalBlocks = stat.getBlockCount();
		// The product is computed in long, so large volumes cannot overflow int. For example,
		// 4096-byte blocks × 7,800,000 blocks = 31,948,800,000 bytes, which divided by 1024 three
		// times is about 29.75.
		return ((totalBlocks * blockSize) / 1024F / 1024F / 1024F); // Convert
																	// to GigaBytes
	}

	public float getAvailableMemory() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		// `getFreeBlocks` counts every free block, including any blocks the file system reserves.
		long availableBlocks = stat.getFreeBlocks();
		return ((availableBlocks * blockSize) / 1024F / 1024F / 1024F);
	}

	public int getTotalRAM() {
		int totRAM = 0;
		RandomAccessFile reader = null;
		String[] load = null;

		try {
			// Only the first line of `/proc/meminfo` is read, which the kernel gives as the total,
			// e.g. "MemTotal:        3801292 kB".
			reader = new RandomAccessFile("/proc/meminfo", "r");
			// The text before " kB" is split on spaces and the last token is kept. The padding
			// between fields yields empty tokens, but the number is always the final one, here
			// "3801292".
			load = reader.readLine().split(" kB")[0].split(" ");
			totRAM = Integer.parseInt(load[load.length - 1]);
			// `totRAM / 1024` is integer division and happens before the rounding, so 3801292 kB
			// becomes 3712 MB.
			totRAM = Math.round(totRAM / 1024); // Convert from kB to MB
		}
		catch (IOException ex) {
			// On an I/O error the method returns 0. A number that fails to parse throws a
			// `NumberFormatException`, which is not caught here and reaches the caller.
			ex.printStackTrace();
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
		// The reader is closed in the finally block on every path, and a failure to close is
		// ignored.
		return totRAM;
	}

	public int getAvailableRAM(final Context context) {
		// The memory the system reports as available, in bytes.
		final ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		// Converts bytes to whole MiB by long division, e.g. 1,610,612,736 bytes gives 1536.
		return (int) (memInfo.availMem / 1024L / 1024L);
	}

	public void getScreenDimensions(Activity activity, int[] size) {
		// Writes width into `size[0]` and height into `size[1]`, so the caller must pass an array
		// of at least two elements.
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		Method m = null;
		int realWidth = 0;
		int realHeight = 0;

		// The metrics values are the fallback, used when neither reflective lookup below replaces
		// them.
		display.getMetrics(metrics);

		realWidth = metrics.widthPixels;
		realHeight = metrics.heightPixels;

		// Includes window decorations (statusbar bar/menu bar)
		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
			// On API 14 to 16, `getRawWidth` and `getRawHeight` are found by reflection and
			// invoked. Any failure is ignored and the earlier values stay.
			try {
				m = Display.class.getMethod("getRawWidth");
				realWidth = (Integer) m.invoke(display);

				m = Display.class.getMethod("getRawHeight");
				realHeight = (Integer) m.invoke(display);
			} catch (Exception ex) {
			}
		}

		// Includes window decorations (statusbar bar/menu bar)
		if (Build.VERSION.SDK_INT >= 17) {
			try {
				Point realSize = new Point();
				// On API 17 and later, `getRealSize` is called by reflection and fills the
				// `Point`. If it throws, the metrics values are kept.
				Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
				realWidth = realSize.x;
				realHeight = realSize.y;
			} catch (Exception ignored) {
			}
		}

		// API levels below 14 skip both reflective branches and return the metrics size.
		size[0] = realWidth;
		size[1] = realHeight;
	}

	// Infos that can be refreshed without restarting the application
	public void refresh() {
		// An exception in `socinfos.refresh()` skips the battery refresh. It is printed and not
		// passed on to the caller.
		try {
			socinfos.refresh();
			batteryinfos.iGetBatteryData();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
