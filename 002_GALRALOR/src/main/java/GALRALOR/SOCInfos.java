/*
 * Collects processor details on an Android device into public fields. It counts CPU directories
 * under /sys, reads /proc/cpuinfo with a parser chosen by Build.CPU_ABI, and derives a display
 * name, architecture, process size and logo index. init must run first, because it sizes the
 * per-CPU table and frequency array that the parsers and refresh write into. The ARM parser packs
 * the cpuinfo identifiers into one ID word and then lets Build strings, the cpuinfo Hardware line
 * and the GPU vendor and renderer fields override the name in a fixed order. The x86 parser adds
 * CPUID queries for signature, topology and caches, and refresh later re-reads per-core current
 * clocks and, when enabled, load.
 */
package GALRALOR;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Results are public fields that callers read after init and refresh. Strings start empty and most
 * numbers start at -1, so an unset value can be told apart from a read one.
 */
public class SOCInfos {

	public static final String TAG = "SocInfos";

	public String m_szProcInfoName = "";
	public String m_szName = "";
	public String m_szCodename = "";
	public String m_szSubModel = "";
	public String m_szArchitecture = "";
	public String m_szRevision = "";
	public String m_szGPUVendor = "";
	public String m_szGPURenderer = "";

	/**
	 * Stays -1 until a cpuinfo architecture line decodes; the ARM parser then packs its low four
	 * bits into m_iCPUID_L.
	 */
	public int m_iArchitecture = -1;
	/**
	 * init sets this and m_iNbCores from countCpus; the x86 parser later recounts m_iNbCores from
	 * logical IDs.
	 */
	public int m_iNbCPUs = 1;
	public int m_iNbCores = 1;
	public int m_iNbCompCores = 0;
	/**
	 * Clock bounds in kHz, read from cpu0's cpufreq files; a failed read leaves -1.
	 */
	public int m_iMinClockFrequency = -1;
	public int m_iMaxClockFrequency = -1;
	/**
	 * Process size in nanometres; stays -1 when no table entry below matches.
	 */
	public int m_iProcess = -1;
	public int m_iLogo_ID = 0;
	/**
	 * One current clock per CPU, allocated in init and filled by refresh.
	 */
	public int[] m_iCoreFrequency = null;

	/**
	 * Created in init only when CPUID.m_bDoCPULoad is set; refresh skips load while this is null.
	 */
	public CPULoad m_CPULoad = null;

	public int m_iCPUID_H = 0;
	/**
	 * On ARM this holds the cpuinfo fields packed as implementer, variant, architecture, part and
	 * revision; on x86 it holds the first value returned by CPUID leaf 1.
	 */
	public int m_iCPUID_L = 0;
	/**
	 * Only the x86 parser fills these, from the leaf 1 signature.
	 */
	public int m_iFamily = -1;
	public int m_iModel = -1;
	public int m_iStepping = -1;
	public int m_iNbPhysicalCores;

	/**
	 * One entry per CPU, indexed by the cpuinfo processor number; the x86 parser writes APIC and
	 * topology values into it.
	 */
	public CPU[] m_pCPUTable = null;
	/**
	 * Filled only by the x86 cache walk, one entry per CPUID leaf 4 subleaf that reports cache
	 * instances.
	 */
	public ArrayList<CacheLevel> m_Caches;

	/**
	 * Raw cpuinfo values read with Integer.decode, so hex such as 0x41 and decimal such as 7 both
	 * work; -1 means the line was missing or did not decode.
	 */
	public int m_iImplementerId = -1;
	public int m_iVariant = -1;
	public int m_iPart = -1;
	public int m_iRevision = -1;

	/**
	 * The cache list is created up front so addCache can append to it without a null check.
	 */
	SOCInfos() {
		m_Caches = new ArrayList<CacheLevel>();
	}

	/**
	 * Pattern.matches needs the whole name to match, so entries such as cpufreq or cpuidle are
	 * rejected, and only cpu0 to cpu9 pass; cpu10 and above are not counted.
	 */
	private class CpuDirFilter implements FileFilter {
		public final boolean accept(File pathname) {
			if (Pattern.matches("cpu[0-9]", pathname.getName()))
				return true;
			return false;
		}
	}

	/**
	 * If the directory cannot be listed, listFiles returns null, the length access throws, and the
	 * count stays at 1.
	 */
	private int countCpus() {
		int ncores = 1;
		try {
			File dir = new File("/sys/devices/system/cpu/");
			File[] files = dir.listFiles(new CpuDirFilter());
			ncores = files.length;
		} catch (Exception e) {

		}
		return ncores;
	}

	/**
	 * Keeps the last value of each known cpuinfo key, names the core from the implementer and
	 * part, then lets a series of Build and GPU checks refine the SoC name. It always returns
	 * true; an IOException comes only from opening the file.
	 */
	private boolean parseArmCpuInfo() throws IOException {
		FileInputStream is = new FileInputStream("/proc/cpuinfo");
		Scanner scanner = new Scanner(is);
		System.getProperty("line.separator");
		String strHardware = "";
		String strBuildHardware = Build.HARDWARE.toLowerCase(Locale.ENGLISH);
		String strBuildModel = Build.MODEL.toLowerCase(Locale.ENGLISH);
		String strBuildBoard = Build.BOARD.toLowerCase(Locale.ENGLISH);

		// Default logo index, replaced by the branches below when a vendor or core matches.
		m_iLogo_ID = 1;
		// The clocks are read before parsing because the Tegra and Snapdragon 400 branches compare
		// against the max clock.
		m_iMinClockFrequency = getCPUMinFrequency();
		m_iMaxClockFrequency = getCPUMaxFrequency();

		try {
			while (scanner.hasNextLine()) {
				// Each key includes its tab, so it matches only that layout. findInLine searches
				// only the current line, and nextLine then returns the rest after the colon,
				// leading space included.
				if (scanner.findInLine("Processor	:") != null) {
					String tmp = scanner.nextLine();
					m_szProcInfoName = tmp;
				} else if (scanner.findInLine("model name	:") != null) {
					String tmp = scanner.nextLine();
					m_szProcInfoName = tmp;
				} else if (scanner.findInLine("CPU implementer	:") != null) {
					// next takes one token such as 0x41; if it does not decode, the field keeps
					// -1.
					String tmp = scanner.next();
					try {
						m_iImplementerId = Integer.decode(tmp);
					} catch (Exception e) {

					}
				} else if (scanner.findInLine("CPU variant	:") != null) {
					String tmp = scanner.next();
					try {
						m_iVariant = Integer.decode(tmp);
					} catch (Exception e) {

					}
				} else if (scanner.findInLine("CPU architecture:") != null) {
					String tmp = scanner.next();
					try {
						m_iArchitecture = Integer.decode(tmp);
					} catch (Exception e) {

					}
				} else if (scanner.findInLine("CPU architecture	:") != null) {
					String tmp = scanner.next();
					try {
						m_iArchitecture = Integer.decode(tmp);
					} catch (Exception e) {

					}
				} else if (scanner.findInLine("CPU part	:") != null) {
					String tmp = scanner.next();
					try {
						m_iPart = Integer.decode(tmp);
					} catch (Exception e) {

					}
				} else if (scanner.findInLine("CPU revision	:") != null) {
					String tmp = scanner.next();
					try {
						m_iRevision = Integer.decode(tmp);
					} catch (Exception e) {

					}
				} else if (scanner.findInLine("Hardware	:") != null) {
					strHardware = scanner.nextLine();
				}
				// Moves to the next line after every test, so the loop advances even when no key
				// matched.
				scanner.nextLine();
			}
		} catch (Exception e) {
			// Parsing stops at the first error, the values read so far are kept
		} finally {
			scanner.close();
		}

		// Example: implementer 0x41, variant 2, architecture 7, part 0xc09 and revision 1 give
		// 0x41000000 | 0x200000 | 0x70000 | 0xc090 | 1 = 0x4127C091. A missing field adds nothing,
		// and each value is masked to its field width first.
		m_iCPUID_L = 0;
		if (m_iImplementerId >= 0)
			m_iCPUID_L |= (m_iImplementerId & 0xFF) << 24;
		if (m_iVariant >= 0)
			m_iCPUID_L |= (m_iVariant & 0xF) << 20;
		if (m_iArchitecture >= 0)
			m_iCPUID_L |= (m_iArchitecture & 0xF) << 16;
		if (m_iPart >= 0)
			m_iCPUID_L |= (m_iPart & 0xFFF) << 4;
		if (m_iRevision >= 0)
			m_iCPUID_L |= (m_iRevision & 0x0F);

		// For implementers not handled below, the name falls back to the raw cpuinfo processor
		// text.
		m_szName = m_szProcInfoName;

		// The implementer code selects the vendor branch; an unknown or missing code leaves the
		// name as read.
		switch (m_iImplementerId) {
		case 0x41: // ARM
			m_szName = "ARM";
			switch (m_iPart) {
			case 0x920: // ARM 920T
				m_szName += " ARM920T";
				break;
			case 0x926: // ARM 926EJ
				m_szName += " ARM926EJ";
				break;
			case 0xb36: // ARM 1136
				m_szName += " ARM1136";
				break;
			case 0xb56: // ARM 1156
				m_szName += " ARM1156";
				break;
			case 0xb76: // ARM 1176
				m_szName += " ARM1176";
				break;
			case 0xc05: // ARM Cortex-A5
				m_szName += " Cortex-A5";
				break;
			case 0xc07: // ARM Cortex-A7
				m_szName += " Cortex-A7";
				break;
			case 0xc08: // ARM Cortex-A8
				m_szName += " Cortex-A8";
				break;
			case 0xc09: // ARM Cortex-A9
				m_szName += " Cortex-A9";
				break;
			case 0xc0c: // ARM Cortex-A12
				m_szName += " Cortex-A12";
				break;
			case 0xc0f: // ARM Cortex-A15
				m_szName += " Cortex-A15";
				break;
			case 0xc11: // ARM Cortex-A17
				m_szName += " Cortex-A17";
				break;
			case 0xc14: // ARM Cortex-R4
				m_szName += " Cortex-R4";
				break;
			case 0xc15: // ARM Cortex-R5
				m_szName += " Cortex-R5";
				break;
			case 0xc20: // ARM Cortex-M0
				m_szName += " Cortex-M0";
				break;
			case 0xc21: // ARM Cortex-M1
				m_szName += " Cortex-M1";
				break;
			case 0xc23: // ARM Cortex-M3
				m_szName += " Cortex-M3";
				break;
			case 0xc24: // ARM Cortex-M4
				m_szName += " Cortex-M4";
				break;
			default:
				// Unlisted parts are shown in hex, so part 0xd03 gives "ARM 0xd03".
				m_szName += (" 0x" + Integer.toHexString(m_iPart));
				break;
			}

			// Cortex parts share one logo index, which replaces the default set at the start.
			switch (m_iPart) {
			case 0xc0f: // ARM Cortex-A15
			case 0xc0c: // ARM Cortex-A12
			case 0xc09: // ARM Cortex-A9
			case 0xc08: // ARM Cortex-A8
			case 0xc07: // ARM Cortex-A7
			case 0xc05: // ARM Cortex-A5
			case 0xc14: // ARM Cortex-R4
			case 0xc15: // ARM Cortex-R5
			case 0xc24: // ARM Cortex-M4
			case 0xc23: // ARM Cortex-M3
			case 0xc21: // ARM Cortex-M1
			case 0xc20: // ARM Cortex-M0
				m_iLogo_ID = 4;
				break;
			}
			// The architecture keeps the core name before the SoC checks below overwrite m_szName.
			m_szArchitecture = m_szName;

			//Manufacturer SoC model
			//-----------------------
			if (strBuildHardware.contains("smdkc210") || strBuildHardware.contains("smdk4210")) {
				m_szName = "Samsung Exynos 4210";
				m_iProcess = 45;
				m_iLogo_ID = 6;
			} else if (strBuildHardware.contains("smdk4x12")) {
				// The CPU count from init chooses between the quad-core and dual-core names; any
				// other count keeps the core name but still sets logo and process.
				if (m_iNbCPUs == 4) {
					m_szName = "Samsung Exynos 4412";
				} else if (m_iNbCPUs == 2) {
					m_szName = "Samsung Exynos 4212";
				}
				m_iLogo_ID = 6;
				m_iProcess = 32;
			} else if (strBuildHardware.contains("universal5410")) {
				m_szName = "Samsung Exynos Octa 5410";
				m_szArchitecture = "ARM Cortex-A15 + ARM Cortex-A7";
				m_iNbCompCores = 4;
				m_iLogo_ID = 6;
				m_iProcess = 28;
			} else if (strBuildHardware.contains("universal5420")) {
				m_szName = "Samsung Exynos Octa 5420";
				m_szArchitecture = "ARM Cortex-A15 + ARM Cortex-A7";
				m_iNbCompCores = 4;
				m_iLogo_ID = 6;
				m_iProcess = 28;
			} else if (strBuildHardware.contains("sun4i")) {
				m_szName = "Allwinner A10";
				m_iProcess = 55;
			} else if (strBuildHardware.contains("sun5i")) {
				m_szName = "Allwinner A13";
				m_iProcess = 45;
			} else if (strBuildHardware.contains("sun7i")) {
				m_szName = "Allwinner A20";
				// TODO : Unknown process, find a datasheet
			} else if (strBuildHardware.contains("sun6i")) {
				m_szName = "Allwinner A31";
				m_iProcess = 40;
			} else if (strBuildHardware.contains("mt6517")) {
				m_szName = "MediaTek MT6517";
				m_iProcess = 40;
				m_iLogo_ID = 11;
			} else if (strBuildHardware.contains("mt6572")) {
				m_szName = "MediaTek MT6572";
				m_iProcess = 28;
				m_iLogo_ID = 11;
			} else if (strBuildHardware.contains("mt6575")) {
				m_szName = "MediaTek MT6575";
				m_iProcess = 40;
				m_iLogo_ID = 11;
			} else if (strBuildHardware.contains("mt6577")) {
				m_szName = "MediaTek MT6577";
				m_iProcess = 40;
				m_iLogo_ID = 11;
			} else if (strBuildHardware.contains("mt6582")) {
				m_szName = "MediaTek MT6582";
				m_iProcess = 28;
				m_iLogo_ID = 11;
			} else if (strBuildHardware.contains("mt6588")) {
				m_szName = "MediaTek MT6588";
				m_iProcess = 28;
				m_iLogo_ID = 11;
			} else if (strBuildHardware.contains("mt6589")) {
				m_szName = "MediaTek MT6589";
				m_iProcess = 28;
				m_iLogo_ID = 11;
			} else if (strBuildHardware.contains("mt8377")) {
				m_szName = "MediaTek MT8377";
				m_iProcess = 40;
				m_iLogo_ID = 11;
			}

			// Samsung Exynos 3110
			if (strBuildBoard.contains("herring") || strBuildBoard.contains("aries")) {
				m_szName = "Samsung Exynos 3110";
				m_iLogo_ID = 6;
				m_iProcess = 45;
			}

			// TI OMAP 4 series
			// -----------------------
			else if (strBuildBoard.contains("tuna")) {
				m_szName = "TI OMAP 4460";
				m_iLogo_ID = 7;
				m_iProcess = 45;
			} else if (strBuildBoard.contains("manta")) {
				m_szName = "Samsung Exynos 5250";
				m_iLogo_ID = 6;
				m_iProcess = 32;
			} else if (strBuildBoard.contains("piranha")) {
				m_szName = "TI OMAP 4430";
				m_iLogo_ID = 7;
				m_iProcess = 45;
			} else if (strBuildModel.contains("gt-i9100g")) {
				m_szName = "TI OMAP 4430";
				m_iLogo_ID = 7;
				m_iProcess = 45;
			} else if (strBuildModel.contains("xt910")) {
				m_szName = "TI OMAP 4430";
				m_iLogo_ID = 7;
				m_iProcess = 45;
			}

			// Broadcom
			// -----------------------
			else if (strBuildBoard.contains("capri")) {
				m_szName = "Broadcom BCM28155";
				m_iProcess = 40;
			}
			else if (strBuildBoard.contains("rhea")) {
				m_szName = "Broadcom BCM21654/G";
				m_iProcess = 40;
			}

			// Samsung Exynos
			// -----------------------
			else if (strBuildBoard.contains("smdk4x12")) {
				if (m_iNbCPUs == 4) {
					m_szName = "Samsung Exynos 4412";
				} else if (m_iNbCPUs == 2) {
					m_szName = "Samsung Exynos 4212";
				}
				m_iLogo_ID = 6;
				m_iProcess = 32;
			}

			// STE NovaThor
			// -----------------------
			else if (strBuildBoard.contains("montblanc")) {
				m_szName = "STE NovaThor U8500";
				m_iLogo_ID = 8;
				m_iProcess = 45;
			}

			// Rockchip
			// -----------------------
			if (strBuildBoard.contains("rk32sdk")) {
				m_szName = "Rockchip RK3288";
				m_iLogo_ID = 12;
				m_iProcess = 28;
			} else if (strBuildBoard.contains("rk31sdk")) {
				m_szName = "Rockchip RK31";
				m_iLogo_ID = 12;
				m_iProcess = 28;
				if (m_iNbCPUs == 4) {
					m_szName = "Rockchip RK3188";
				}
				if (m_iNbCPUs == 2) {
					m_szName = "Rockchip RK3168";
				}
			} else if (strBuildBoard.contains("rk30sdk")) {
				m_szName = "Rockchip RK3066";
				m_iLogo_ID = 12;
				m_iProcess = 40;
			} else if (strBuildBoard.contains("rk29sdk")) {
				m_szName = "Rockchip RK29";
				m_iLogo_ID = 12;
				// The part number splits the RK29 boards; any other part keeps the generic name
				// and no process size.
				if (m_iPart == 0xC08) {
					m_szName = "Rockchip RK2928";
					m_iProcess = 40;
				} else if (m_iPart == 0xC09) {
					m_szName = "Rockchip RK2918";
					m_iProcess = 55;
				}
			} else if (strBuildBoard.contains("rk2928sdk")) {
				m_szName = "Rockchip RK2928";
				m_iLogo_ID = 12;
				m_iProcess = 40;
			} else if (strBuildBoard.contains("rk28sdk")) {
				m_szName = "Rockchip RK28";
				m_iLogo_ID = 12;
			}

			// TI OMAP 4430
			// -----------------------
			if (strBuildModel.contains("gt-i9100g")) {
				m_szName = "TI OMAP 4430";
				m_iLogo_ID = 7;
				m_iProcess = 45;
			} else if (strBuildModel.contains("xt910")) {
				m_szName = "TI OMAP 4430";
				m_iLogo_ID = 7;
				m_iProcess = 45;
			}

			// STE NovaThor
			// -----------------------
			else if (strBuildModel.contains("gt-i8190l")) {
				m_szName = "STE NovaThor U8420";
				m_iLogo_ID = 8;
				m_iProcess = 45;
			} else if (strBuildModel.contains("gt-i8190") || strBuildModel.contains("gt-i9070p") || strBuildModel.contains("st25i")) {
				m_szName = "STE NovaThor U8500";
				m_iLogo_ID = 8;
				m_iProcess = 45;
			}

			// Lowercased here so the test ignores case; the Qualcomm branch lowercases its own
			// copy instead.
			strHardware = strHardware.toLowerCase(Locale.ENGLISH);
			if (strHardware.contains("universal5410")) {
				m_szName = "Samsung Exynos Octa 5410";
				m_szArchitecture = "ARM Cortex-A15 + ARM Cortex-A7";
				m_iNbCompCores = 4;
				m_iLogo_ID = 6;
				m_iProcess = 28;
			}

			// The GPU vendor and renderer fields are read as they stand when init runs; when they
			// are empty, no vendor test matches and the name from the checks above stays.
			if (m_szGPUVendor.contains("NVIDIA Corporation")) {
				// The renderer string becomes the default name, and it is replaced below when the
				// part and CPU count match a known case.
				m_szName = m_szGPURenderer;
				m_iLogo_ID = 9;

				switch (m_iPart) {
				case 0xC09: // NVIDIA Tegra
					if (m_iNbCPUs == 4) {
						// NVIDIA Tegra 3 or 4i
						if (m_iVariant == 4) {
							m_szName = "NVIDIA Tegra 4i";
							m_szCodename = "Grey";
							m_iProcess = 28;
						} else {
							m_szName = "NVIDIA Tegra 3";
							m_szCodename = "Kal-El";
							m_iProcess = 40;
							m_iNbCompCores = 1;
							m_iLogo_ID = 10;

							// Thresholds are in kHz. A max clock of 1400000 gives " T30", a clock
							// above 1700000 gets no suffix, and a failed read of -1 falls into the
							// first branch.
							if (m_iMaxClockFrequency <= 1300000) {
								m_szName += " T30L";
							}
							else if (m_iMaxClockFrequency <= 1500000) {
								m_szName += " T30";
							}
							else if (m_iMaxClockFrequency <= 1700000) {
								m_szName += " T33";
							}
						}
					} else {
						// NVIDIA Tegra 2
						m_szName = "NVIDIA Tegra 2";
						m_iProcess = 40;
					}
					break;
				case 0xC0F: // NVIDIA Tegra
					// NVIDIA Tegra K1 or 4
					if (m_iVariant == 3) {
						m_szName = "NVIDIA Tegra K1";
						m_szCodename = "Logan";
						m_iProcess = 28;
					} else {
						m_szName = "NVIDIA Tegra 4";
						m_szCodename = "Wayne";
						m_iNbCompCores = 1;
						m_iProcess = 28;
					}
					break;
				default:
					break;
				}
			}
			else if (m_szGPUVendor.contains("Hisilicon")) {
				switch (m_iPart) {
				case 0xc09: // HiSilicon K3V2
					m_szName = "HiSilicon K3V2";
					break;
				case 0xc0f: // HiSilicon K3V3
					m_szName = "HiSilicon K3V3";
					break;
				}
			}
			break;
		case 0x44: // Digital
			m_szName = "Digital";
			switch (m_iPart) {
			default:
				m_szName += (" 0x" + Integer.toHexString(m_iPart));
				break;
			}
			break;
		case 0x4D: // Motorola
			m_szName = "Motorola";
			switch (m_iPart) {
			default:
				m_szName += (" 0x" + Integer.toHexString(m_iPart));
				break;
			}
			break;
		case 0x51: // Qualcomm
			// Qualcomm parts are named from the GPU renderer text rather than from the core name;
			// an unknown part keeps the raw cpuinfo name.
			switch (m_iPart) {
			case 0x0f: // Qualcomm Scorpion
				m_szArchitecture = "Scorpion";
				m_iLogo_ID = 5;
				if (m_szGPURenderer.contains("205")) {
					m_szName = "Qualcomm Snapdragon S2";
					m_iProcess = 45;
				} else {
					m_szName = "Qualcomm Snapdragon S1";
				}
				break;
			case 0x2d: // Qualcomm Scorpion
				m_szArchitecture = "Scorpion";
				m_iLogo_ID = 5;
				if (m_szGPURenderer.contains("205")) {
					m_szName = "Qualcomm Snapdragon S2";
					m_iProcess = 45;
				} else if (m_szGPURenderer.contains("220")) {
					m_szName = "Qualcomm Snapdragon S3";
					m_iProcess = 45;
				}
				break;
			case 0x4d: // Qualcomm Krait
				m_szArchitecture = "Krait";
				m_szName = "Qualcomm Snapdragon S4";
				m_iLogo_ID = 5;
				if (m_szGPURenderer.contains("203")) {
					m_iProcess = 45;
				} else if (m_szGPURenderer.contains("225") || m_szGPURenderer.contains("305") || m_szGPURenderer.contains("320")) {
					m_iProcess = 28;
				}
				break;
			case 0x6f: // Qualcomm Krait
				m_szName = "Qualcomm Snapdragon";
				m_szArchitecture = "Krait";
				m_iProcess = 28;
				m_iLogo_ID = 5;
				// These are substring tests taken in order, so the first number found in the
				// renderer text sets the name, and a renderer with none of them keeps "Qualcomm
				// Snapdragon".
				if (m_szGPURenderer.contains("430")) {
					m_szName = "Qualcomm Snapdragon 810";
					m_szArchitecture = "Krait 450";
				} else if (m_szGPURenderer.contains("420")) {
					m_szName = "Qualcomm Snapdragon 805";
					m_szArchitecture = "Krait 450";
				} else if (m_szGPURenderer.contains("418")) {
					m_szName = "Qualcomm Snapdragon 808";
					m_szArchitecture = "Krait 450";
				} else if (m_szGPURenderer.contains("330")) {
					// Variant 2 with revision 1 is the only pairing named 801; every other 330
					// renderer is named 800.
					if (m_iVariant == 2 && m_iRevision == 1) {
						m_szName = "Qualcomm Snapdragon 801";
					} else {
						m_szName = "Qualcomm Snapdragon 800";
					}
					m_szArchitecture = "Krait 400";
				} else if (m_szGPURenderer.contains("405")) {
					m_szName = "Qualcomm Snapdragon 610";
				} else if (m_szGPURenderer.contains("320")) {
					if (m_iVariant == 0) {
						m_szName = "Qualcomm Snapdragon S4 Pro";
						m_szSubModel = "APQ8064";
					} else if (m_iVariant == 1) {
						m_szName = "Qualcomm Snapdragon 600";
						m_szArchitecture = "Krait 300";
						m_szSubModel = "APQ8064T";
					}
				} else if (m_szGPURenderer.contains("305")) {
					m_szName = "Qualcomm Snapdragon 400";
					// The value 1650000 kHz splits the architecture: a max clock of 1600000
					// reports Krait 200, and one of 1700000 reports Krait 300.
					if (m_iMaxClockFrequency <= 1650000) {
						m_szArchitecture = "Krait 200";
					} else {
						m_szArchitecture = "Krait 300";
					}
				} else if (m_szGPURenderer.contains("203")) {
					m_szName = "Qualcomm Snapdragon 200";
					m_iProcess = 45;
				}
				break;
			default:
				break;
			}

			if (strBuildBoard.contains("mahimahi"))
				m_szSubModel = "QSD 8250";

			// When no branch set a sub model, a cpuinfo Hardware line that mentions qualcomm, qct
			// or msm is copied in its original case. The lowercased copy is used only for the
			// test.
			if (m_szSubModel == "") {
				String strBuildHW = strHardware.toLowerCase(Locale.ENGLISH);
				if (	strBuildHW.contains("qualcomm") || 
						strBuildHW.contains("qct") || 
						strBuildHW.contains("msm"))
				{
					m_szSubModel = strHardware;
				}
			}
			break;
		case 0x56: // Marvell
			m_szName = "Marvell";
			switch (m_iPart) {
			default:
				m_szName += (" 0x" + Integer.toHexString(m_iPart));
				break;
			}
			break;
		case 0x69: // Intel
			m_szName = "Intel";
			switch (m_iPart) {
			default:
				m_szName += (" 0x" + Integer.toHexString(m_iPart));
				break;
			}
			break;
		default:
			break;
		}

		// Both values are needed; variant 2 and revision 1 give "r2p1".
		if (m_iVariant != -1 && m_iRevision != -1) {
			m_szRevision = (new StringBuilder()).append("r").append(m_iVariant).append("p").append(m_iRevision).toString();
		}

		return true;
	}
	
	/**
	 * Reads processor indexes, APIC IDs and the model name from /proc/cpuinfo, then queries CPUID
	 * for signature, topology and caches. It needs init to have sized m_pCPUTable, since APIC IDs
	 * are stored by processor index.
	 */
	private boolean parseX86CpuInfo() throws IOException {
		FileInputStream is = new FileInputStream("/proc/cpuinfo");
		Scanner scanner = new Scanner(is);

		int i = 0;
		System.getProperty("line.separator");

		m_iLogo_ID = 3;
		m_iMaxClockFrequency = getCPUMaxFrequency();

		try {
			while (scanner.hasNextLine()) {
				// The processor index is kept so that the apicid line following it is stored in
				// that CPU's slot.
				if (scanner.findInLine("processor	:") != null) {
					String tmp = scanner.next();
					try {
						i = Integer.decode(tmp);
					} catch (Exception e) {

					}
				}
				else if (scanner.findInLine("apicid	:") != null) {
					String tmp = scanner.next();
					try {
						int apicId = Integer.decode(tmp);
						// Indexes beyond the table sized in init are dropped.
						if (i < m_iNbCPUs) {
							m_pCPUTable[i]._apic_id = apicId;
						}
					} catch (Exception e) {
							
					}
				}
				else if (scanner.findInLine("model name	:") != null) {
					String tmp = scanner.nextLine();
					m_szProcInfoName = tmp;
				}
				scanner.nextLine();
			}
		}
		finally {
			scanner.close();
		}

		m_szName = m_szProcInfoName;
		// Cuts the clock suffix, so "Name X @ 1.60GHz" becomes "Name X"; the leading space from
		// nextLine stays.
		m_szName = m_szName.split(" @ ")[0];
		m_szArchitecture = "x86";

		/**
		* Information grab from CPUID
		*/
		int[] CPUInfos = {0, 0, 0, 0};
		int i_Max_Std_inst = 0;
		// Leaf 0 returns the highest standard leaf in its first value, and that value gates the
		// leaf 4 query below.
		CPUID.iCPUID(0x0, 0, CPUInfos);
		i_Max_Std_inst = CPUInfos[0];

		CPUID.iCPUID(0x1, 0, CPUInfos);
		m_iCPUID_L = CPUInfos[0];

		// Combines the extended and base fields. For a signature of 0x00030678, family is (0x00 <<
		// 4) + 6 = 6, model is (3 << 4) + 7 = 55 and stepping is 8, which selects the case 55
		// entry below.
		m_iFamily = (m_iCPUID_L >> 20) & 0xFF;
		int Tmp = (m_iCPUID_L >> 8) & 0x0F;
		m_iFamily <<= 4;
		m_iFamily += Tmp;
		m_iModel = (m_iCPUID_L >> 16) & 0x0F;
		Tmp = (m_iCPUID_L >> 4) & 0x0F;
		m_iModel <<= 4;
		m_iModel += Tmp;
		m_iStepping = m_iCPUID_L & 0x0F;

		// Bit 28 of the fourth value flags multi-thread support. Bits 16-23 of the second value
		// then give the logical processor count per package, which also serves as the core count
		// until leaf 4 refines it.
		int HTT = (CPUInfos[3] >> 28) & 0x01;
		if (HTT == 1 )
		{
			m_pCPUTable[0]._max_log_count = ((CPUInfos[1] >> 16) & 0xFF);
			m_pCPUTable[0]._max_core_count = m_pCPUTable[0]._max_log_count;
		}

		// Bits 31-26: Maximum number of addressable IDs for processor cores in
		// the physical package.
		// Bits 25-14: Maximum number of addressable IDs for logical processors
		// sharing this cache.
		// Bits 13-05: Cache Level.
		// Bits 04-00: Cache Type.
		if (i_Max_Std_inst >= 4)
		{
			CPUID.iCPUID(0x4, 0, CPUInfos);
			// Adds 1 because the field stores the count minus one; this leaf 4 value replaces the
			// HTT estimate.
			m_pCPUTable[0]._max_core_count = ((CPUInfos[0] >> 26) & 0x3F) + 1;
		}

		// Only family 6 has named models; other families keep an empty codename and an unknown
		// process size.
		switch (m_iFamily) {
		case 6: // 06_xxH
			switch (m_iModel) {
			case 37:
				m_szCodename = "Arrandale";
				m_iProcess = 32; // 32nm
				break;
			case 53:	//35
				m_szCodename = "Saltwell";
				m_iProcess = 32; // 32nm
				m_iLogo_ID = 13;
				break;
			case 54:	//36
				m_szCodename = "Cedarview";
				m_iProcess = 32; // 32nm
				m_iLogo_ID = 13;
				break;
			case 55:	//37
			case 77:	//4D
				m_szCodename = "Silvermont";
				m_iProcess = 22; // 22nm
				m_iLogo_ID = 14;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		// Split each APIC ID into socket, core and logical IDs
		for (int proc = 0; proc < m_iNbCPUs; proc++)
		{
			i = m_pCPUTable[proc]._apic_id;
			if (i != -1) {
				// The first loop finds how many low bits hold the in-package index. Example: a max
				// logical count of 4 gives a shift of 2 and a mask of 0x3FC, so APIC ID 5 is
				// socket 1 with in-package ID 1.
				int prev_apic_id_max = 0xFF;
				int apic_id_shift_cnt = 0;
				for (int apic_id_size = 1; apic_id_size < m_pCPUTable[0]._max_log_count; apic_id_size <<= 1)
				{
					prev_apic_id_max <<= 1;
					apic_id_shift_cnt++;
				}
				m_pCPUTable[proc]._socket_id = i >> apic_id_shift_cnt;

				int in_box_id = i & ~prev_apic_id_max; // Extracting ID in Box

				prev_apic_id_max = 0xFF;
				apic_id_shift_cnt = 0;
				// The number of logicals per core sets the second split. With 4 logicals and 2
				// cores the shift is 1, so in-package ID 1 gives core 0 and logical 1.
				int log_in_box_id_size = m_pCPUTable[0]._max_log_count / m_pCPUTable[0]._max_core_count;
				for (int apic_id_size = 1; apic_id_size < log_in_box_id_size;
					apic_id_size <<= 1)
				{
					prev_apic_id_max <<= 1;
					apic_id_shift_cnt++;
				}
				m_pCPUTable[proc]._core_id = in_box_id >> apic_id_shift_cnt;

				m_pCPUTable[proc]._logical_id = in_box_id & ~prev_apic_id_max;
			}
		}

		// Alternate Threads
		m_iNbCores = 0;
		// Counts only entries whose logical ID is 0, one per core, so sibling threads are not
		// counted twice.
		for (int ud = 0; ud < m_iNbCPUs; ud++)
		{
			if (m_pCPUTable[ud]._logical_id != 0)
				continue;
			m_iNbCores++;
		}


		// Cache Info
		int ContextB = 0;
		// Walks the leaf 4 subleaves until the cache type field reads 0.
		while (true) {
			CPUID.iCPUID(0x4, ContextB, CPUInfos);
			if ((CPUInfos[0] & 0x1F) == 0) {
				break;
			}
			ContextB++;
			int cache_level  = (CPUInfos[0] >> 5) & 0x07;
			int cache_type   = (CPUInfos[0] & 0x1F);
			// Each of these fields stores its value minus one, hence the +1 on each.
			int cache_cores  = ((CPUInfos[0] >> 14) & 0xFFF) + 1 ;   // 2^12
			int cache_parts  = ((CPUInfos[1] >> 12) & 0x3FF) + 1 ;   // 2^10
			int cache_ways   = ((CPUInfos[1] >> 22) & 0x3FF) + 1 ;   // 2^10
			int cache_sets   = CPUInfos[2] + 1 ;                // 2^32
			int cache_sLineSize = (CPUInfos[1] & 0xFFF) + 1 ;
			// Size is in KB: 8 ways, 1 partition, 64-byte lines and 64 sets give 8*1*64*64/1024 =
			// 32.
			int cache_size   = cache_ways*cache_parts*cache_sLineSize*cache_sets / 1024;
			addCache(cache_level, cache_type, cache_cores, cache_size);
		}

		return true;
	}

	/**
	 * Sets the name from the cpu model line and the sub model from the processor line. tmp holds
	 * the line read on the previous pass, so each line is tested before the next one is fetched.
	 */
	private boolean parseMipsCpuInfo() throws IOException {
		FileInputStream is = new FileInputStream("/proc/cpuinfo");
		Scanner scanner = new Scanner(is);

		String tmp = "";
		System.getProperty("line.separator");

		m_iLogo_ID = 2;
		m_iMaxClockFrequency = getCPUMaxFrequency();

		try {
			while (scanner.hasNextLine()) {
				// The cpu model test comes first, so a model line that also contains "processor"
				// is taken as the name.
				if(tmp.contains ("cpu model")) {
					try {
						m_szName = tmp;
						// Keeps the text after ": ". Without that separator the split has one
						// element, the index throws, and the whole line stays as the name.
						m_szName = m_szName.split(": ")[1];
					}
					catch (Exception e) {
					}
				}
				else if(tmp.contains ("processor")) {
					try {
						m_szProcInfoName = tmp;
						m_szProcInfoName = m_szProcInfoName.split(": ")[1];
					}
					catch (Exception e) {
					}
				}
				tmp = scanner.nextLine();
			}
		}
		finally {
			scanner.close();
		}

		m_szArchitecture = "MIPS";

		// The "processor" value is an index. A bare index is not kept as a sub model.
		if(!m_szProcInfoName.matches("[0-9]+"))
			m_szSubModel = m_szProcInfoName;

		return true;
	}

	/*
	 * Returns the CPU current clock in kHz.
	 *
	 * @return CPU current clock in kHz
	 */
	public int getCPUCurrentFrequency(int _core_id) {
		// Only cores 0 to 7 have a path; any other ID returns 0, and a read failure returns -1.
		int value = 0;
		try {
			switch (_core_id) {
			case 0:
				value = CPUID.sysUtils.readSystemFileAsInt("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
				break;
			case 1:
				value = CPUID.sysUtils.readSystemFileAsInt("/sys/devices/system/cpu/cpu1/cpufreq/scaling_cur_freq");
				break;
			case 2:
				value = CPUID.sysUtils.readSystemFileAsInt("/sys/devices/system/cpu/cpu2/cpufreq/scaling_cur_freq");
				break;
			case 3:
				value = CPUID.sysUtils.readSystemFileAsInt("/sys/devices/system/cpu/cpu3/cpufreq/scaling_cur_freq");
				break;
			case 4:
				value = CPUID.sysUtils.readSystemFileAsInt("/sys/devices/system/cpu/cpu4/cpufreq/scaling_cur_freq");
				break;
			case 5:
				value = CPUID.sysUtils.readSystemFileAsInt("/sys/devices/system/cpu/cpu5/cpufreq/scaling_cur_freq");
				break;
			case 6:
				value = CPUID.sysUtils.readSystemFileAsInt("/sys/devices/system/cpu/cpu6/cpufreq/scaling_cur_freq");
				break;
			case 7:
				value = CPUID.sysUtils.readSystemFileAsInt("/sys/devices/system/cpu/cpu7/cpufreq/scaling_cur_freq");
				break;
			default:
				value = 0;
				break;
			}
		} catch (Exception e) {
			value = -1;
			e.printStackTrace();
		}
		return value;
	}
	
	/*
	 * Returns the CPU max clock in kHz.
	 *
	 * @return CPU max clock in kHz
	 */
	public int getCPUMaxFrequency() {
		int value = 0;
		try {
			value = CPUID.sysUtils.readSystemFileAsInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		} catch (Exception e) {
			value = -1;
			e.printStackTrace(); 
		}
		return value;
	}
	
	/*
	 * Returns the CPU min clock in kHz.
	 *
	 * @return CPU min clock in kHz
	 */
	public int getCPUMinFrequency() {
		int value = 0;
		try {
			value = CPUID.sysUtils.readSystemFileAsInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
		} catch (Exception e) {
			value = -1;
			e.printStackTrace(); 
		}
		return value;
	}

	/**
	 * Returns "unknown" when the file cannot be opened or read. readLine gives null on an empty
	 * file, and that null is returned as is.
	 */
	public String GetScalingGovernor() {
		String governor = "unknown";
		RandomAccessFile reader = null;
		try {
			reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor", "r");
			governor = reader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return governor;
	}

	/**
	 * Must run before refresh and before any field is read. It sizes the CPU table and frequency
	 * array from the CPU count, then runs the one parser that matches Build.CPU_ABI.
	 */
	public void init() {
		m_iNbCPUs = m_iNbCores = countCpus();
		m_pCPUTable = new CPU[m_iNbCPUs];
		for (int i = 0; i < m_iNbCPUs; i++)
			m_pCPUTable[i] = new CPU();
		m_iCoreFrequency = new int[m_iNbCPUs];

		Log.i(TAG, "init");

		if (CPUID.m_bDoCPULoad) {
			m_CPULoad = new CPULoad();
		}

		try {
			// These are substring tests: armeabi-v7a matches the first and x86_64 the second. An
			// ABI matching none of them, such as arm64-v8a, runs no parser, and the fields keep
			// their defaults.
			if (Build.CPU_ABI.contains("armeabi")) {
				parseArmCpuInfo();
			}
			else if (Build.CPU_ABI.contains("x86")) {
				parseX86CpuInfo();
			}
			else if (Build.CPU_ABI.contains("mips")) {
				parseMipsCpuInfo();
			}
		} catch (IOException ex) {
			// If /proc/cpuinfo cannot be opened, the fields keep whatever was set before the
			// failure.
			ex.printStackTrace();
		}
	}

	/**
	 * Re-reads each core's clock and updates load when enabled; init must run first, since the
	 * array and CPU count come from there.
	 */
	public void refresh() {

		/**
		* Information grab from the OS
		*/
		int i = 0;
		// CPUs numbered 8 and above get 0, since getCPUCurrentFrequency has no path for them.
		for (i = 0; i < m_iNbCPUs; i++) {
			m_iCoreFrequency[i] = getCPUCurrentFrequency(i);
		}

		//Load usage
		if (m_CPULoad != null) {
			m_CPULoad.getUsage();
		}
	}
	
	/**
	 * Counts distinct cache instances by masking each APIC ID with the next power of two of the
	 * sharing count. Example: if 2 cores share the cache and the mask clears bit 0, APIC IDs 0, 1,
	 * 2 and 3 map to 0, 0, 2 and 2, which gives 2 instances.
	 */
	private void addCache(int level, int type, int cores, int size) {
	      // Holds up to 32 distinct masked IDs, with -1 marking unused slots.
	      int[] CID = new int[32];
	      for (int i = 0 ; i < 32 ; i++) {
	          CID[i] = -1;
	      }
	      int Cnt = 0;
	      for (int i = 0 ; i < m_iNbCPUs ; i++) {
	          if (m_pCPUTable[i]._apic_id >= 0) {
	              int Pow2 = CPUID.sysUtils.Next_Highest_Pow2(cores);
	              int Mask = ~(Pow2 - 1);
	              int ID = m_pCPUTable[i]._apic_id & Mask;
	              boolean Found = false;
	              for (int j = 0 ; j < Cnt ; j++) {
	                  if (CID[j] == ID) {
	                      Found = true;
	                  }
	              }
	              if (!Found) {
	                  CID[Cnt] = ID;
	                  Cnt++;
	              }
	          }
	      }
	      // CPUs without an APIC ID are skipped, so when no ID is known no cache level is
	      // recorded.
	      if (Cnt > 0) {
	          CacheLevel cache = new CacheLevel(Cnt, level, type, size);
	          m_Caches.add(cache);
	      }
	}
}
